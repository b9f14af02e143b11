/*
 * Hosts two settings activities as tabs and lets a TabSwitcher control pick between them. Switcher
 * positions 0 and 1 map to the tab tags "tab_1" (general settings) and "tab_2" (messaging
 * preferences). On each tab change, the previous content view gets a 300 ms fade-out and the new
 * one gets a 500 ms fade-in.
 */
package com.nd.sms.activity;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TabHost;

import com.nd.sms.R;
import com.nd.sms.ui.TabSwitcher;

/**
 * Preference Setting Activity
 */
@SuppressWarnings("deprecation")
public class PreferenceSettingActivity extends ThemeBaseTabActivity implements TabHost.OnTabChangeListener {
    private TabSwitcher mSwitcher;
    /**
     * Content view of the tab shown before the latest change, kept so the next change can fade it
     * out; it is null until the first change.
     */
    private View preView;
    private TabHost mTabhost;
    private Context mContext;
    
    /**
     * Positions other than 0 and 1 are ignored. The listener uses mTabhost, which is assigned by
     * createThemeTab during onCreate.
     */
    TabSwitcher.OnItemClickLisener onItemClickLisener = new TabSwitcher.OnItemClickLisener() {
        @Override
        public void onItemClickLisener(View v, int position) {
                switch (position) {
                case 0:
                    mTabhost.setCurrentTabByTag("tab_1");
                    break;
                case 1:
                    mTabhost.setCurrentTabByTag("tab_2");
                    break;
                }
            }
    };

    private LocalActivityManager processManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processManager = new LocalActivityManager(this, false);
        processManager.dispatchCreate(savedInstanceState);
        setContentView("tab_preference");
        mContext = this;
        findViews();
        createThemeTab();
    }
    
    private void findViews() {
        mSwitcher = (TabSwitcher) findViewById(R.id.tabSwitcher);
        mSwitcher.setOnItemClickLisener(onItemClickLisener);
    }
    
    private void createThemeTab() {
        mTabhost = getTabHost();
        mTabhost.setOnTabChangedListener(this);
        Intent tab1Intent = new Intent(mContext, PreferenceGeneralSetting.class);
        Intent tab2Intent = new Intent(mContext, MessagingPreferenceActivity.class);

        mTabhost.addTab(buildTabSpec("tab_1", tab1Intent));
        mTabhost.addTab(buildTabSpec("tab_2", tab2Intent));
    }

    private TabHost.TabSpec buildTabSpec(String tag, Intent content) {
        // The tag serves as both the indicator label and the key that setCurrentTabByTag looks up.
        return mTabhost.newTabSpec(tag).setIndicator(tag).setContent(content);
    }

    @Override
    public void onTabChanged(String tabId) {
        Animation animOut = alphaAnimationOut();
        Animation animIn = alphaAnimationIn();

        // When there is no previous view yet, only the fade-in is applied.
        if (preView != null && animOut != null) {
            preView.setAnimation(animOut);
        }
        View newView = mTabhost.getCurrentView();

        if (animIn != null) {
            newView.setAnimation(animIn);
        }

        preView = newView;
    }

    private Animation alphaAnimationIn() {
        AlphaAnimation in = new AlphaAnimation(0.0f, 1.0f);
        in.setDuration(500);
        return in;
    }

    private Animation alphaAnimationOut() {
        AlphaAnimation out = new AlphaAnimation(1.0f, 0.0f);
        out.setDuration(300);
        return out;
    }
}

/*
 * Ringtone manager screen with two tabs: local rings under "tab_1" and network rings under
 * "tab_2", chosen through a TabSwitcher whose labels come from a string array. onCreate fetches
 * the TabHost and registers itself as the tab listener before createThemeTab adds the tabs and
 * wires the switcher. When the local tab becomes current, its embedded activity is notified if it
 * implements TabVisibilityManager.
 */
package com.nd.sms.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.nd.sms.R;
import com.nd.sms.ui.TabSwitcher;

/**
 * 铃声管理
 * 
 */
public class RingSetMainActivity extends ThemeBaseTabActivity implements TabHost.OnTabChangeListener {
    public static final int NET_RING = 2;
    public static final int LOCAL_RING = 1; 
    private TabSwitcher mSwitcher;
    private TabHost mTabhost;
    private Context mContext;
    
    /**
     * Implemented by a tab's activity that wants a callback when its tab is selected; only "tab_1"
     * triggers the callback here.
     */
    interface TabVisibilityManager {
        void changeTab();
    }
    
    public static Intent createIntent(Context context) {
        return new Intent(context, RingSetMainActivity.class);
    }
    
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
    
    private void createThemeTab() {
        mSwitcher = (TabSwitcher) findViewById(R.id.tabSwitcher);
        mSwitcher.setTexts(getResources().getStringArray(R.array.ring_manager_title));

        Intent tab1Intent = new Intent(this, LocalRingListActivity.class);
        Intent tab2Intent = new Intent(this, NetRingListActivity.class);
        mTabhost.addTab(buildTabSpec("tab_1", tab1Intent));
        mTabhost.addTab(buildTabSpec("tab_2", tab2Intent));
        mSwitcher.setOnItemClickLisener(onItemClickLisener);
    }

    private TabHost.TabSpec buildTabSpec(String tag, Intent content) {
        return mTabhost.newTabSpec(tag).setIndicator(tag).setContent(content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_main);
        mContext = this;
        // mTabhost must be set before createThemeTab, which adds the tabs to it and whose switcher
        // listener switches tabs through it.
        mTabhost = getTabHost();
        mTabhost.setOnTabChangedListener(this);
        createThemeTab();
    }
    
    @Override
    public void onTabChanged(String tabId) {
        if (tabId.equals("tab_1")) {
            // The local activity manager keys embedded activities by tab tag. If the activity is
            // null or does not implement the interface, the instanceof check skips it.
            Activity targetAction = getLocalActivityManager().getActivity(tabId);
            if (targetAction instanceof TabVisibilityManager) {
                TabVisibilityManager manager = (TabVisibilityManager) targetAction;
                manager.changeTab();
            }
        }
    }
}

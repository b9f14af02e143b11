/*
 * Hosts the message plaza as four tabs (recommended, ranking, category, favorites), each running
 * its own activity that receives the SELECT_COMMONUSESMS flag from the launching intent. onCreate
 * builds the tabs, then picks the starting tab from the TAB extra or, when that is absent, from
 * the network state. Every tab switch comes back through onTabChanged. It records an analytics
 * event for the new tab and, for the category tab, hands the tab strip to that tab's activity.
 */
package com.nd.sms.plaza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseTabActivity;
import com.nd.sms.net.HttpDownloader;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;

/**
 * 短信广场按钮的主界面
 * @ClassName: PlazaMainActivity
 */
public class PlazaMainActivity extends ThemeBaseTabActivity implements TabHost.OnTabChangeListener {
    /**
     * Intent extra key holding the index of the tab to open first; when it is absent, onCreate
     * reads -1.
     */
    public static String TAB = "tab";
    private TabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView("plaza_main");

        mTabHost = getTabHost();
        // The listener is registered before any tab is added, so the first addTab, which makes tab
        // 0 current, already reports through onTabChanged.
        mTabHost.setOnTabChangedListener(this);

        Intent intent = this.getIntent();
        // This flag is copied unchanged into every tab's intent below.
        boolean fromWrite = intent.getBooleanExtra("SELECT_COMMONUSESMS", false);
        int tab = intent.getIntExtra(TAB, -1);
        addTab("0", getResources().getString(R.string.plaza_menu_recommend), R.drawable.recommend, new Intent(this,
            RecommendActivity.class).putExtra("SELECT_COMMONUSESMS", fromWrite));
        addTab("1", getResources().getString(R.string.plaza_menu_top), R.drawable.pop_top,
            new Intent(this, PopTopActivity.class).putExtra("SELECT_COMMONUSESMS", fromWrite));
        addTab("2", getResources().getString(R.string.plaza_menu_category), R.drawable.plaza_class, new Intent(this,
            CategoryActivity.class).putExtra("SELECT_COMMONUSESMS", fromWrite));
        addTab("3", getResources().getString(R.string.plaza_menu_locale), R.drawable.favorite, new Intent(this,
            FavoriteMainActivity.class).putExtra("SELECT_COMMONUSESMS", fromWrite));
        // An explicit index wins. With no extra (-1), an online device opens category (2) and an
        // offline one opens favorites (3). A negative value other than -1 on an online device
        // matches no branch and leaves tab 0 current.
        if (tab >= 0) {
            mTabHost.setCurrentTab(tab);
        } else if (tab == -1 && HttpDownloader.hasConnectNet(this)) {
            mTabHost.setCurrentTab(2);
        } else if (!HttpDownloader.hasConnectNet(this)) {
            mTabHost.setCurrentTab(3);
        }

    }

    /**
     * Inflates a fresh indicator for each tab, with the icon drawn above the caption. The id
     * becomes the tab tag, which onTabChanged compares against and also uses to look up the tab's
     * activity.
     */
    private void addTab(String id, String caption, int icon, Intent intent) {
        View v = LayoutInflater.from(this).inflate(R.layout.plaza_tab_indicator, null);
        TextView textView = (TextView) v.findViewById(R.id.indicator_text);
        textView.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        textView.setText(caption);
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(id);
        tabSpec.setIndicator(v);
        tabSpec.setContent(intent);
        mTabHost.addTab(tabSpec);
    }

    public void onTabChanged(String tabId) {
        // Stays -1 for an unknown tag, which skips the analytics event below.
        int functionId = -1;
        if ("0".equals(tabId)) {
            functionId = ProductFuntionConsts.FUNTION_TOOLS_COMMONUSESMS_TOP_RECOMMENDATIONS;
        } else if ("1".equals(tabId)) {
            functionId = ProductFuntionConsts.FUNTION_TOOLS_COMMONUSESMS_RANKING;
        } else if ("2".equals(tabId)) {
            // Tab activities are registered under their tab tag, so this returns the category
            // activity once it has been started and null before that.
            Activity activity = getLocalActivityManager().getActivity(tabId);
            if (null != activity) {
                if (activity instanceof TabVisibilityManager) {
                    TabVisibilityManager localTabVisibilityManager = (TabVisibilityManager) activity;
                    TabWidget tabWidget = getTabWidget();
                    localTabVisibilityManager.setTabView(tabWidget);
                }
            }
            functionId = ProductFuntionConsts.FUNTION_TOOLS_COMMONUSESMS_CLASSIFY;
        } else if ("3".equals(tabId)) {
            functionId = ProductFuntionConsts.FUNTION_TOOLS_COMMONUSESMS_LOCAL_COLLECT;
        }

        // The event name is the function id written as a decimal string.
        if (functionId >= 0) {
            MobclickAgent.onEvent(this, String.valueOf(functionId));
        }
    }

    interface TabVisibilityManager {
        public void setTabView(View tabView);
    }
}

/*
 * Hosts two tabs for one theme scope, with ThemeSelector in the first tab and NetWorkTheme in the
 * second, under a TabSwitcher strip that serves as the visible tab bar. The scope arrives as the
 * "scope" extra and is passed unchanged to both tab activities. It also chooses which title array
 * the switcher shows. A switcher click moves the TabHost, and a change to "tab_2" moves the
 * switcher back into step.
 */
package com.nd.sms.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.nd.sms.R;
import com.nd.sms.ui.TabSwitcher;

public class ThemeMainActivity  extends ThemeBaseTabActivity implements TabHost.OnTabChangeListener{

    private Context mContext;
    private TabHost mTabhost;
    private TabSwitcher mSwitcher;
    private int mThemeScope;
    
    /**
     * Maps switcher position 0 to "tab_1" and 1 to "tab_2", and ignores other positions; these
     * tags must match the ones given to buildTabSpec in createThemeTab.
     */
    TabSwitcher.OnItemClickLisener onItemClickLisener = new TabSwitcher.OnItemClickLisener(){

        @Override
        public void onItemClickLisener(View file, int position) {
            switch(position){
            case 0:
            mTabhost.setCurrentTabByTag("tab_1");
            break;
            case 1:
            mTabhost.setCurrentTabByTag("tab_2");
            break;
            }
        }
    };

    
	public static Intent createIntent(Context context,int themeScope ){
        
        Intent intent = new Intent(context, ThemeMainActivity.class);
        intent.putExtra("scope", themeScope);
        return intent;
    }
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_main);
        mContext = (Context)this;
        // Without the extra the scope falls back to 0, which selects the global theme titles.
        mThemeScope = getIntent().getIntExtra("scope", 0);
        mSwitcher = (TabSwitcher) findViewById(R.id.tabSwitcher);
        mSwitcher.setOnItemClickLisener(onItemClickLisener);
        createThemeTab(mThemeScope);
              
    }
    
   
    private void createThemeTab(int nScope){
        mTabhost = getTabHost();
        mTabhost.setOnTabChangedListener(this);
        String[] globalStrings = getResources().getStringArray(R.array.global_theme_manager_title);
        String[] popupStrings  = getResources().getStringArray(R.array.popup_theme_manager_title);
        // Only scopes 0 and 1 set switcher texts; any other value leaves the switcher texts as
        // they were, though both tabs are still added with that scope.
        switch(nScope){
        case 0:
        	mSwitcher.setTexts(globalStrings);
        	break;
        case 1:
        	mSwitcher.setTexts(popupStrings);
        	break;
        } 
        mTabhost.addTab(buildTabSpec("tab_1", ThemeSelector.createIntent(mContext, nScope)));
        mTabhost.addTab(buildTabSpec("tab_2", NetWorkTheme.createIntent(mContext, nScope)));  
    }
    
    
    private TabHost.TabSpec buildTabSpec(String tag, Intent content) {
        return mTabhost.newTabSpec(tag)
            .setIndicator(tag)
            .setContent(content);
    }
   
    @Override
    public void onTabChanged(String tabId) {
        // Only a move to "tab_2" is mirrored back to the switcher; the position check skips the
        // update when the switcher already shows position 1.
        if (tabId.equals("tab_2") && (mSwitcher.getPosition() != 1)){
            mSwitcher.setSelectedPosition(1);
        }
        
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Any exception from the base save is swallowed, so a failure while saving tab state does
        // not end the activity.
        try{
            super.onSaveInstanceState(outState);
        }catch(Exception e) {
            // Could not call onSaveInstanceState
        }
    }
    

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
            try{
            super.onRestoreInstanceState(savedInstanceState);
            }
            catch(Exception e){
                //Restore Status Failed
            }
    }


}

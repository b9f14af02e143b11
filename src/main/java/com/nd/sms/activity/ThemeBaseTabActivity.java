/*
 * Tab-host version of the themed base activity. It applies the skin before the window is created,
 * routes layouts, inflation and resources through the skin helpers using the scope from
 * getSkinScope, and opens and closes analytics sessions on resume and pause.
 */
package com.nd.sms.activity;

import android.app.TabActivity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.nd.analytics.NdAnalytics;
import com.nd.sms.res.SmsResources;
import com.nd.sms.skin.SkinManager;
import com.nd.sms.skin.ThemeActivityImpl;
import com.umeng.analytics.MobclickAgent;

public class ThemeBaseTabActivity extends TabActivity {
	
	private static final String TAG = "ThemeBaseTabActivity";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the skin's theme takes effect on the window.
        SkinManager.applyTheme(this, getSkinScope());
        
        super.onCreate(savedInstanceState);
    }
    
    protected void setContentView(String name){
    	ThemeActivityImpl.setContentView(this, name, getSkinScope());
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    	NdAnalytics.onStartSession(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    	NdAnalytics.onStopSession(this);
    }

    @Override
	public void setContentView(int layoutResID) {
    	ThemeActivityImpl.setContentView(this, layoutResID, getSkinScope());
	}

    public View inflate(String name) {
    	return ThemeActivityImpl.inflate(this, name, getSkinScope());
    }
    
    public View inflate(int layoutResID) {
    	return ThemeActivityImpl.inflate(this, layoutResID, getSkinScope());
    }
    
    @Override
    public Resources getResources() {
    	Resources r = super.getResources();
    	// Resource lookups return a skin-aware Resources object for the current skin scope.
    	return SmsResources.getResources(r, r.getAssets(), r.getDisplayMetrics(), r.getConfiguration(), getSkinScope());
    }
    
    public int getSkinScope() {
    	// Scope 0 is the default; subclasses override this method to pick another skin scope.
    	return 0;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Exceptions while saving or restoring state are swallowed so the tab activity keeps
        // running.
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception ignored) {
        }
    }
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception ignored) {
        }
    }
}

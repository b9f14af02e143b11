/*
 * Base activity that sets either a popup style or the current skin before the window is created.
 * It routes layout setting, inflation and resource lookups through the skin helpers for the scope
 * returned by getSkinScope. It also starts and stops two analytics sessions as the activity
 * resumes and pauses.
 */
package com.nd.sms.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.jh.wejee;
import com.nd.analytics.NdAnalytics;
import com.nd.sms.R;
import com.nd.sms.res.SmsResources;
import com.nd.sms.skin.SkinManager;
import com.nd.sms.skin.ThemeActivityImpl;
import com.umeng.analytics.MobclickAgent;

public class ThemeBaseActivity extends Activity {
	
	private static final String TAG = "ThemeBaseActivity";
	
	protected boolean mShowDialogAct;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate for it to apply to the window, so subclasses
        // must set mShowDialogAct before calling this method.
        if (mShowDialogAct) {
			setTheme(R.style.SmsPopup);
		} else {
			SkinManager.applyTheme(this, getSkinScope());
		}

        super.onCreate(savedInstanceState);
    }
    
    protected void setContentView(String name){
    	ThemeActivityImpl.setContentView(this, name, getSkinScope());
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
    public Resources getResources() {
    	Resources r = super.getResources();
    	// Every resource lookup is wrapped in a skin-aware Resources object for the current skin
    	// scope.
    	return SmsResources.getResources(r, r.getAssets(), r.getDisplayMetrics(), r.getConfiguration(), getSkinScope());
    }
    
    public int getSkinScope() {
    	// Scope 0 is the default; subclasses override this method to use another skin scope.
    	return 0;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Any exception while saving state is swallowed so the activity keeps running, and the
        // state it failed to save is lost.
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
    
    @Override
    public void onBackPressed() {
    	// Back presses go to wejee.onBackPressed; super is not called here.
    	wejee.onBackPressed(this);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return super.onKeyDown(keyCode, event);
    }
}

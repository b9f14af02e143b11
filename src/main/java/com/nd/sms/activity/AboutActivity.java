/*
 * Shows the installed package's versionName in the about screen's version line.
 */
package com.nd.sms.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.util.Log;

/**
 * 关于: 应用图标、名称和当前版本
 */
public class AboutActivity extends ThemeBaseActivity {
	private static final String TAG = "AboutActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// Stays empty when the package lookup fails, so the line is still shown, with no version
		// in it.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
	}
}

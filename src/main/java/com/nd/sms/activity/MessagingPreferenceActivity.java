package com.nd.sms.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.nd.sms.R;

/**
 * 短信设置(设置界面的第二页): res/xml/preferences.xml 中的各项, 存在默认的 SharedPreferences 里,
 * 由 Recycler 等按同样的键读取
 */
@SuppressWarnings("deprecation")
public class MessagingPreferenceActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}

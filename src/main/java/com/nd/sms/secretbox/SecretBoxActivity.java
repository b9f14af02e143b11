/*
 * Runs the parent theme setup, then sets its content view by an empty layout name.
 */
package com.nd.sms.secretbox;

import android.os.Bundle;

import com.nd.sms.activity.ThemeBaseActivity;

public class SecretBoxActivity extends ThemeBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView("");
	}
}

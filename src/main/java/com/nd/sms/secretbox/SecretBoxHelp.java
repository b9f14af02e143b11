/*
 * Shows the secret box help screen, whose back button only finishes the activity.
 */
package com.nd.sms.secretbox;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;

public class SecretBoxHelp extends ThemeBaseActivity {
	
	private Button backButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView("secret_box_help");
		
		// The button must exist in the secret_box_help layout, or findViewById returns null and
		// the next line throws.
		backButton=(Button)findViewById(R.id.btn_secret_back);
		backButton.setOnClickListener(backListener);
	}
	
	private android.view.View.OnClickListener backListener= new android.view.View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
}

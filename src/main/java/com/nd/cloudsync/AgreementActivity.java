package com.nd.cloudsync;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;

/**
 * 云服务使用协议
 * 
 * Shows the agreement that the backup and sync screens ask the user to accept.
 */
public class AgreementActivity extends ThemeBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_agreement);
		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText(R.string.cloud_agreement_title);
		findViewById(R.id.common_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}

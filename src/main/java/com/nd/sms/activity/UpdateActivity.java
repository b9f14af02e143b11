package com.nd.sms.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.util.SharedPreferencesUtil;

/**
 * 新版本提示(由 UpdateVersion 打开): 版本号、更新内容; 立即更新打开下载页。
 * 自动检查出的版本可选择不再提醒, 记在 spVersion / isPop 中, 由 LocalService 的每日检查读取。
 */
public class UpdateActivity extends ThemeBaseActivity implements View.OnClickListener {

	private String mVersion;
	private CheckBox mIgnore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);

		Intent intent = getIntent();
		mVersion = intent.getStringExtra("version");
		((TextView) findViewById(R.id.update_version)).setText(getString(R.string.update_title, mVersion));
		((TextView) findViewById(R.id.history)).setText(intent.getStringExtra("ver_history"));

		mIgnore = (CheckBox) findViewById(R.id.update_ignore);
		// 手动检查时不提供"不再提醒"
		mIgnore.setVisibility(intent.getBooleanExtra("manual", false) ? View.GONE : View.VISIBLE);

		Button update = (Button) findViewById(R.id.btn_update);
		// 有增量包时按智能升级提示
		update.setText(intent.getBooleanExtra("show_intelligent", false) ? R.string.update_intelligent
				: R.string.update_direct);
		update.setOnClickListener(this);
		findViewById(R.id.btn_update_later).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_update) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.update_download_url))));
		} else if (mIgnore.isChecked()) {
			SharedPreferencesUtil pref = new SharedPreferencesUtil(this);
			pref.putString("spVersion", mVersion);
			pref.putBoolean("isPop", false);
		}
		finish();
	}
}

/*
 * Shows the account header and three backup entries, and requires a cloud login before opening any
 * of them. Each tap goes through loginCloud, which either opens the screen at once or starts
 * NDCloudMgr's login and finishes in its callback; isLogining rejects taps in the meantime.
 * loginShowView switches the header between two looks: the signed-in nickname, logout button and
 * portrait, or the default hint and photo. onResume calls it every time using ND91Mgr's login
 * state, and logout goes through a confirmation dialog to ND91Mgr.
 */
package com.nd.cloudsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.cloudsync.util.SharedPreferencesUtil;
import com.nd.cloudsync.util.Tools;
import com.nd.commplatform.NdCallbackListener;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.entry.NdIcon;
import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;

/**
 * Entry screen for cloud backup. It logs in through NDCloudMgr before opening the SMS, contacts or
 * call-log screen.
 */
public class CloudDataMainActivity extends ThemeBaseActivity {
	private TextView tv_nick;
	private Button btn_cancel;
	private Context mContext;
	/**
	 * Set when a cloud login starts and cleared by each login callback, so taps during a login are
	 * ignored. If no callback ever arrives, every later tap is ignored too.
	 */
	private boolean isLogining = false;
	private ImageView iv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_main_activity);
		mContext = this;
		initView();
		registerListener();
	}

	public void initView() {
		TextView tv_back = (TextView) findViewById(R.id.top_title);
		tv_back.setText(R.string.cloud_backup);
		tv_nick = (TextView) findViewById(R.id.tv_91_nick);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		// Stays hidden until loginShowView(true) runs, normally from onResume.
		btn_cancel.setVisibility(View.GONE);
		iv = (ImageView) findViewById(R.id.iv_uin_icon);
	}

	public void registerListener() {
		tv_nick.setOnClickListener(onClickListener);
		findViewById(R.id.rl_sms_backup).setOnClickListener(onClickListener);
		findViewById(R.id.rl_callrecord_backup).setOnClickListener(onClickListener);
		findViewById(R.id.rl_contacts_backup)
				.setOnClickListener(onClickListener);
		TextView tv_explanation = (TextView) findViewById(R.id.tv_cloud_explanation);
		SpannableString ss = new SpannableString(getResources().getString(
				R.string.cloud_explanation));
		// Characters at indices 2 through 16 of the explanation text become a link. setSpan throws
		// if the string resource is shorter than 17 characters.
		ss.setSpan(new URLSpan("http://i.91.com"), 2, 17,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_explanation.setText(ss);
		// Without LinkMovementMethod the span is drawn but taps on it do nothing.
		tv_explanation.setMovementMethod(LinkMovementMethod.getInstance());
		btn_cancel.setOnClickListener(onClickListener);
		findViewById(R.id.common_back).setOnClickListener(onClickListener);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_sms_backup:// 短信备份
				loginCloud(1);
				break;
			case R.id.rl_callrecord_backup:// 通话记录备份
				loginCloud(3);
				break;
			case R.id.rl_contacts_backup:// 通讯录备份
				loginCloud(2);
				break;
			case R.id.common_back:
				finish();
				break;
			case R.id.tv_91_nick:
				loginCloud(0);
				break;
			case R.id.btn_cancel:
				// Checks the platform login from ND91Mgr, not the cloud login, before offering
				// logout.
				if (ND91Mgr.getInstance().isLogin()) {
					showCancelDialog();// 注销登方法
				} else {
					Tools.getInstance().showTip(mContext, "您还未登录");
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 注销提示
	 */
	public void showCancelDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle("提示")
				.setMessage("确定注销登录？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ND91Mgr.getInstance().logout(mContext);
						// The header is reset only if the logout has taken effect by the time
						// ndLogout returns. Otherwise it keeps the signed-in look until the next
						// onResume.
						if (!ND91Mgr.getInstance().isLogin()) {
							loginShowView(false);
							Tools.getInstance().showTip(mContext, "注销成功");
						}

					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 登录备份
	 * 
	 * @param cloud_type
	 */
	public void loginCloud(int cloud_type) {
		if (!isLogining) {
			// When the cloud session already exists, no login is made and startCloudActivity runs
			// at once. For type 0 that does nothing, because its switch ignores 0.
			if (!NDCloudMgr.getInstance().isLogin()) {
				isLogining = true;
				// The tip is shown only when isAutoLogin reports true.
				if (ND91Mgr.getInstance().isAutoLogin(this)) {
					Tools.getInstance().showTip(this, "正在登录...");
				}
				NDCloudMgr.getInstance().NdCloudLogin(mContext,
						new NDCloudMgr.LoginLister() {

							@Override
							public void onSuccess() {
								isLogining = false;
								Tools.getInstance().showTip(mContext, "登录成功");
								// The platform account id is saved under key_sync_user after each
								// successful cloud login.
								SharedPreferencesUtil.getInstance(mContext)// 保存登录的账号
										.putString(
												"key_sync_user",
												ND91Mgr.getInstance()
														.getLoginUin());
								// Type 0 comes from the nickname tap and only refreshes the
								// header. Types 1, 2 and 3 open the SMS, contacts and call-log
								// screens.
								if (cloud_type == 0) {
									loginShowView(true);
								} else {
									startCloudActivity(cloud_type);
								}
							}

							@Override
							public void onFail() {
								// Every failure path resets isLogining and the header. onFail and
								// onError show the same tip, while onCanle shows none.
								isLogining = false;
								loginShowView(false);
								Tools.getInstance().showTip(mContext,
										"云同步登录失败");
							}

							@Override
							public void onCanle() {
								isLogining = false;// 取消登录
								loginShowView(false);
							}

							@Override
							public void onError(int code) {
								isLogining = false;
								loginShowView(false);
								Tools.getInstance().showTip(mContext,
										"云同步登录失败");
							}
						});
			} else {
				// 直接进入
				startCloudActivity(cloud_type);
			}
		}
	}

	private void startCloudActivity(int cloud_type) {
		switch (cloud_type) {
		case 1:
			Intent intentSms = new Intent(mContext, SMSActivity.class);
			startActivity(intentSms);
			break;
		case 2:
			Intent intentContacts = new Intent(mContext,
					SyncContactsMainActivity.class);
			startActivity(intentContacts);
			break;
		case 3:
			Intent intentCallRecord = new Intent(mContext, CallActivity.class);
			startActivity(intentCallRecord);
			break;
		default:
			break;
		}
	}

	/**
	 * 登录 NDCLOUD，显示91、注销按钮
	 */
	public void loginShowView(boolean flag) {
		// A true flag also requests the portrait asynchronously; setIcon applies the image later.
		if (flag) {
			tv_nick.setText(NdCommplatform.getInstance().getLoginNickName());
			btn_cancel.setVisibility(View.VISIBLE);
			// 获取头像
			getNdGetPortraitEx();
		} else {
			tv_nick.setText(R.string.cloud_nick_hint);
			btn_cancel.setVisibility(View.GONE);
			iv.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.cloud_photo_default));
		}
	}

	@Override
	protected void onResume() {
		// Refreshes the header on every return to this screen, including after coming back from
		// the backup screens.
		loginShowView(ND91Mgr.getInstance().isLogin());
		super.onResume();
	}

	public void getNdGetPortraitEx() {
		NdCommplatform.getInstance()
				.ndGetPortraitEx(NdCommplatform.getInstance().getLoginUin(), 1,
						null, CloudDataMainActivity.this,
						new NdCallbackListener<NdIcon>() {
							@Override
							public void callback(int code,
									NdIcon icon) {
								// Only code 0 sets the image; any other code leaves the current
								// one unchanged.
								switch (code) {
								case 0:
									setIcon(icon);
									break;
								default:
									break;
								}
							}
						});
	}

	public void setIcon(NdIcon icon) {
		Bitmap bitmap = icon.getImg();
		// Falls back to the platform's default photo when the icon carries no bitmap.
		if (bitmap == null)
			bitmap = NdCommplatform.getInstance().ndGetDefaultPhoto(1,
					CloudDataMainActivity.this);
		iv.setBackgroundDrawable(new BitmapDrawable(bitmap));
	}

}

/*
 * Settings screen for the secret box lock, where the user chooses numeric or pattern lock, sets
 * the password and safety question, picks the auto-lock delay and renames the secret notification.
 * Clicks on every row and popup item go to the single onClick, which switches on view id. Password
 * changes are passed on to other activities, and onStart rereads stored state so the labels are
 * current when the user comes back. A changed delay is saved through SecretBoxUtil and restarts
 * the lock timer.
 */
package com.nd.sms.secretbox;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sms.secretbox.lockpattern.ConfirmLockPattern;
import com.nd.sms.secretbox.lockpattern.LockPatternUtils;
import com.nd.sms.ui.CustomDialog;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.util.PromptUtils;

public class SecretBoxSettingActivity extends ThemeBaseActivity implements
		View.OnClickListener {
	private RelativeLayout settingLockType;
	private TextView lockTypeName;
	private PopupWindow mLockTypeWindow;
	private View pwdSafeSet;
	private Spinner spLockTime;
	private Button btnCompleteSet;
	private RelativeLayout rlSetPwd;
	private TextView setPwd;
	/**
	 * Lock type read in onStart: 1 is pattern, and any other value is treated as numeric.
	 */
	private long lockType;

	private RelativeLayout lay_secret_help;
	private RelativeLayout lay_secret_name;
	
	public static final String IS_FIRST_SET = "IS_FIRST_SET";
	private SharedPreferencesUtil sharedPreUtil;
	private TextView mSetSafeQustion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView("secret_box_setting");
		sharedPreUtil = new SharedPreferencesUtil(this);
		pwdSafeSet = findViewById(R.id.set_pwd_safe);
		pwdSafeSet.setOnClickListener(this);
		initSettingLockType();

		spLockTime = (Spinner) findViewById(R.id.sp_lock_time);
		spLockTime
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					
					// Positions map to minutes as 0→1, 1→3, 2→10, 3→30 and 4→0; for example,
					// position 2 stores 10, which later becomes a 600000 ms timer delay. The old
					// value is read first so the timer restarts only on a real change.
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						int oldTime = SecretBoxUtil.getSecretLockTime(SecretBoxSettingActivity.this);
						switch (position) {
						case 0:
							SecretBoxUtil.saveSecretLockTime(SecretBoxSettingActivity.this,
									1);
							break;
						case 1:
							SecretBoxUtil.saveSecretLockTime(SecretBoxSettingActivity.this,
									3);
							break;
						case 2:
							SecretBoxUtil.saveSecretLockTime(SecretBoxSettingActivity.this,
									10);
							break;
						case 3:
							SecretBoxUtil
									.saveSecretLockTime(SecretBoxSettingActivity.this, 30);
							break;
						case 4:
							SecretBoxUtil
									.saveSecretLockTime(SecretBoxSettingActivity.this, 0);
							break;
						}
						if (oldTime != SecretBoxUtil.getSecretLockTime(SecretBoxSettingActivity.this)) {
							timerLock();
						}
					}
					
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		// Reverse mapping that selects the row for the stored minutes (default 3, row 1). That row
		// maps back to the same value, so any listener call it triggers finds no change and leaves
		// the timer alone. A stored value outside 0, 1, 3, 10 and 30 selects nothing.
		int lockTime = SecretBoxUtil.getSecretLockTime(this);
		switch (lockTime) {
		case 0:
			spLockTime.setSelection(4, true);
			break;
		case 1:
			spLockTime.setSelection(0, true);
			break;
		case 3:
			spLockTime.setSelection(1, true);
			break;
		case 10:
			spLockTime.setSelection(2, true);
			break;
		case 30:
			spLockTime.setSelection(3, true);
			break;
		}

		btnCompleteSet = (Button) findViewById(R.id.btn_complete);
		btnCompleteSet.setOnClickListener(this);
		
		lay_secret_help= (RelativeLayout)findViewById(R.id.lay_secret_help);
		lay_secret_help.setOnClickListener(this);
		
		lay_secret_name = (RelativeLayout)findViewById(R.id.relay_secret_name);
		lay_secret_name.setOnClickListener(this);
		mSetSafeQustion = (TextView) findViewById(R.id.set_pwd_safe_tv);
	}

	private void initSettingLockType() {
		settingLockType = (RelativeLayout) findViewById(R.id.rl_setting_lock_type);
		settingLockType.setOnClickListener(this);
		lockTypeName = (TextView) findViewById(R.id.tv_lock_type_name);

		rlSetPwd = (RelativeLayout) findViewById(R.id.rl_set_pwd);
		rlSetPwd.setOnClickListener(this);
		setPwd = (TextView) findViewById(R.id.tv_set_pwd);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_secret_help:
			Intent intent = new Intent(this, SecretBoxHelp.class);
			startActivity(intent);
			break;
		// These ids exist only in the popup, so mLockTypeWindow is already built; the chosen type
		// becomes resetPwd's target.
		case R.id.tv_numeric_lock:
			mLockTypeWindow.dismiss();
			resetPwd(0L);
			break;
		case R.id.tv_pattern_lock:
			mLockTypeWindow.dismiss();
			resetPwd(1L);
			break;
		case R.id.btn_complete:
			// Leaving is refused while no password string is stored; the toast asks the user to
			// set a password.
			if (SecretBoxUtil.getSecretPwd(this) == null) {
				PromptUtils
						.showToast(SecretBoxSettingActivity.this, 0, "请设置密码!");
				return;
			}
			finish();
			break;
		case R.id.rl_setting_lock_type:// 显示锁类型
			showLockTypePopupWindow();
			break;
		case R.id.rl_set_pwd:
			// The target equals the current type, so only the password changes.
			resetPwd(lockType);
			break;
		case R.id.set_pwd_safe:
			Intent sintent = new Intent(this, SecretPwdAnswerSettingActivity.class);
			startActivity(sintent);
			break;
        //修改秘密名称
		case R.id.relay_secret_name:
			final View v0 = View.inflate(this, R.layout.secret_notify_dialog, null);
			final EditText editText = (EditText) v0.findViewById(R.id.secret_notify_edit);
			// The hint shows the saved name, or the default title when none has been saved.
			editText.setHint(sharedPreUtil.getString("secret_sms_name", getResources().getString(R.string.secret_notification_title)));
			
			CustomDialog.Builder cb = new CustomDialog.Builder(this);
			CustomDialog cdlg = cb.setContentView(v0).setTitle(R.string.secret_notify_name)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Empty input keeps the old name; emptiness is checked before
									// trim, so input of only spaces saves an empty string.
									if(!TextUtils.isEmpty(editText.getText())) {
										sharedPreUtil.putString("secret_sms_name", editText.getText().toString().trim());
									}
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();

			cdlg.show();

			break;
		}
	}
	
	/**
	 * 设置锁的定时时间
	 */
	private void timerLock()
	{
		// Clears the has-lock flag, which reads true by default, then reschedules the timer with
		// the newly saved delay.
		SecretBoxUtil.saveHasLock(this, false);
		SecretBoxUtil.StartLockTimer(this);
	}
	private void showLockTypePopupWindow() {
		// Built once and reused; its two items call this activity's onClick.
		if (mLockTypeWindow == null) {
			View v = inflate("popwindow_secret_lock_type");

			mLockTypeWindow = new PopupWindow(this);
			mLockTypeWindow.setFocusable(true);
			mLockTypeWindow.setBackgroundDrawable(new ColorDrawable(
					getResources().getColor(android.R.color.transparent)));
			mLockTypeWindow.setContentView(v);
			mLockTypeWindow.setWidth(LayoutParams.WRAP_CONTENT);
			mLockTypeWindow.setHeight(LayoutParams.WRAP_CONTENT);

			v.findViewById(R.id.tv_numeric_lock).setOnClickListener(this);
			v.findViewById(R.id.tv_pattern_lock).setOnClickListener(this);
		}

		// Drops below the lock-type row, shifted right by that row's right edge.
		mLockTypeWindow.showAsDropDown(settingLockType,
				settingLockType.getRight(), 0);
	}

	private void resetPwd(long targetLockType) {
		Intent intent = null;
		// The screen follows the current type, not the target: pattern users confirm their
		// pattern, numeric users with no password go straight to setting one, and the rest
		// validate theirs first.
		if (lockType == 1L) {
			intent = new Intent(this, ConfirmLockPattern.class);
		} else {
			if (SecretBoxUtil.getSecretPwd(this) == null) {
				intent = new Intent(this, SecretPwdSettingActivity.class);
			} else {
				intent = new Intent(this, SecretPwdValidationActivity.class);
			}
		}

		// Example: switching from numeric to pattern with a password saved opens validation with
		// SECRET_VALIDATE_TO 2 and lock_type 1.
		intent.putExtra("SECRET_VALIDATE_TO", 2);
		intent.putExtra("lock_type", targetLockType);

		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reread on each start with 0 (numeric) as the default, so the labels and resetPwd reflect
		// changes made in the screens launched from here.
		lockType = LockPatternUtils.getSecretLockType(this,
				0L);
		if (lockType == 1L) {
			lockTypeName.setText(R.string.secretbox_pattern_lock);
			setPwd.setText(R.string.secretbox_pattern_lock_setting);
		} else {
			lockTypeName.setText(R.string.secretbox_numeric_lock);
			setPwd.setText(R.string.secretbox_numeric_lock_setting);
		}
		// A null answer means no safety question is set yet, so the row offers to set one rather
		// than modify it.
		if (SecretBoxUtil.getSecretPwdAnswer(this) == null) {
			mSetSafeQustion.setText(R.string.setpwd_safe);
		} else {
			mSetSafeQustion.setText(R.string.modify_password_protected);
		}
	}
	
}

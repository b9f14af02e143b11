/*
 * Checks a drawn pattern against the saved one and, on a match, routes by the validation target
 * taken from the intent. The target is the secret conversation list, a password reset to the lock
 * type given as lock_type, or for any other value just closing. A wrong pattern is shown in red
 * and can be redrawn at once. A forgot-password link, shown only when a security question is
 * saved, leads to password recovery with the same target. Each successful check also clears the
 * locked flag and starts the relock timer.
 */
package com.nd.sms.secretbox.lockpattern;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sms.secretbox.SecretBoxUtil;
import com.nd.sms.secretbox.SecretConversationList;
import com.nd.sms.secretbox.SecretPwdValidationActivity;
import com.nd.sms.secretbox.SecretRegetPwd;

import java.util.List;

/**
 * 加密箱：验证图案锁。图案正确后按 SECRET_VALIDATE_TO 进入私密信箱（1）或重置密码（2，目标锁类型
 * 为 lock_type），并开始计时重新上锁。
 */
public class ConfirmLockPattern extends ThemeBaseActivity implements View.OnClickListener,
		LockPatternView.OnPatternListener {
	private TextView mHeaderText;
	private LockPatternView mLockPatternView;
	//验证后要执行的功能 ID
	private int goFunctionId;
	/**
	 * The lock type to switch to when the target is a password reset; 0 when the intent carries
	 * none.
	 */
	private long resetLockType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView("confirm_lock_pattern");
		goFunctionId = getIntent().getIntExtra(SecretPwdValidationActivity.SECRET_VALIDATE_TO, 0);
		resetLockType = getIntent().getLongExtra("lock_type", 0L);
		mHeaderText = (TextView) findViewById(R.id.headerText);
		mLockPatternView = (LockPatternView) findViewById(R.id.lockPattern);
		mLockPatternView.setOnPatternListener(this);
		TextView forgetPwd = (TextView) findViewById(R.id.forget_pwd);
		// Without a saved question there is nothing to recover with, so the link is hidden rather
		// than wired.
		if (SecretBoxUtil.getSecretPwdQuestion(this) == null) {
			forgetPwd.setVisibility(View.GONE);
		} else {
			forgetPwd.setOnClickListener(this);
		}
		findViewById(R.id.footerLeftButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forget_pwd:
			//转到密码找回界面
			Intent intent = new Intent(this, SecretRegetPwd.class);
			intent.putExtra(SecretPwdValidationActivity.SECRET_VALIDATE_TO, goFunctionId);
			startActivity(intent);
			finish();
			break;
		case R.id.footerLeftButton:
			finish();
			break;
		}
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		// The drawing is turned into its cell digits and compared by MD5 with the stored hash. On
		// a mismatch nothing else changes, so the user can simply draw again.
		if (!LockPatternUtils.checkPattern(this, pattern)) {
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			mHeaderText.setText(R.string.lockpattern_wrong);
			return;
		}
		switch (goFunctionId) {
		case SecretPwdValidationActivity.VALIDATE_2_GO_LIST_UNLOCK: //进入加密箱列表
			Intent intent = new Intent(this, SecretConversationList.class);
			intent.putExtra("SECRET_TYPE", "0");
			startActivity(intent);
			finish();
			break;
		case SecretPwdValidationActivity.VALIDATE_2_RESET_PWD: //重置密码解锁
			// Unlike the other branches, this one leaves finishing to whatever toResetPwd does.
			SecretBoxUtil.toResetPwd(this, resetLockType);
			break;
		default:
			finish();
			break;
		}
		// These run after every target, including the default, but only once the pattern matched.
		SecretBoxUtil.saveHasLock(this, false);
		SecretBoxUtil.StartLockTimer(this);
	}
}

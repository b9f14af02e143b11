/*
 * Lets the user set the secret box's pattern lock by drawing it twice. The first drawing of at
 * least four dots is kept in mChosenPattern and the view is cleared. A second drawing equal to it
 * is saved through LockPatternUtils, and the lock type becomes pattern. A different second drawing
 * discards the first and starts over. After saving, the user goes to the security question setup
 * when none is saved, else to the secret conversation list unless the validation target passed in
 * is a password reset.
 */
package com.nd.sms.secretbox.lockpattern;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sms.secretbox.SecretBoxUtil;
import com.nd.sms.secretbox.SecretConversationList;
import com.nd.sms.secretbox.SecretPwdAnswerSettingActivity;
import com.nd.sms.secretbox.SecretPwdValidationActivity;
import com.nd.util.PromptUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 加密箱：设置图案锁。图案画两遍，一致后保存并改为图案锁，之后同设置数字密码：
 * 未设密保则转入密保设置，否则进入私密信箱（重置密码时除外）。
 */
public class ChooseLockPattern extends ThemeBaseActivity implements View.OnClickListener,
		LockPatternView.OnPatternListener {
	/**
	 * Only the first drawing is held to this minimum; the second only has to equal the first.
	 */
	private static final int MIN_PATTERN_SIZE = 4;

	private TextView mHeaderText;
	private LockPatternView mLockPatternView;
	//第一遍画的图案
	private List<LockPatternView.Cell> mChosenPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView("choose_lock_pattern");
		mHeaderText = (TextView) findViewById(R.id.headerText);
		mHeaderText.setText(R.string.lockpattern_draw_new);
		mLockPatternView = (LockPatternView) findViewById(R.id.lockPattern);
		mLockPatternView.setOnPatternListener(this);
		findViewById(R.id.footerLeftButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.footerLeftButton:
			finish();
			break;
		}
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		// Null means a first drawing is awaited. It is set back to null after a mismatch, so the
		// next drawing counts as a new first one.
		if (mChosenPattern == null) {
			if (pattern.size() < MIN_PATTERN_SIZE) {
				// The short pattern stays on screen in red until the next touch, which clears it
				// inside the view.
				mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				mHeaderText.setText(R.string.lockpattern_too_short);
				return;
			}
			// List equality compares cells in drawing order, and each dot is one shared Cell
			// object. So 1-2-3-6 drawn again matches, but 3-2-1-6 does not.
			mChosenPattern = new ArrayList<LockPatternView.Cell>(pattern);
			mLockPatternView.clearPattern();
			mHeaderText.setText(R.string.lockpattern_draw_again);
		} else if (mChosenPattern.equals(pattern)) {
			savePattern();
		} else {
			mChosenPattern = null;
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			mHeaderText.setText(R.string.lockpattern_not_same);
		}
	}

	private void savePattern() {
		LockPatternUtils.saveLockPattern(this, mChosenPattern);
		// 1 is the pattern type, in the same preference that holds 0 for the numeric password.
		LockPatternUtils.setSecretLockType(this, 1L);
		// 0 when the intent has no target. It decides the next screen here and is passed on
		// unchanged to the question setup.
		int goFunctionId = getIntent().getIntExtra(SecretPwdValidationActivity.SECRET_VALIDATE_TO, 0);
		if (SecretBoxUtil.getSecretPwdAnswer(this) != null) {
			PromptUtils.showToast(this, Toast.LENGTH_SHORT, getString(R.string.save_pwd_ok));
			// On a password reset no list is opened; the activity only finishes.
			if (goFunctionId != SecretPwdValidationActivity.VALIDATE_2_RESET_PWD) {
				Intent intent = new Intent(this, SecretConversationList.class);
				intent.putExtra("SECRET_TYPE", "0");
				startActivity(intent);
			}
		} else {
			Intent intent = new Intent(this, SecretPwdAnswerSettingActivity.class);
			intent.putExtra(SecretPwdValidationActivity.SECRET_VALIDATE_TO, goFunctionId);
			startActivity(intent);
		}
		// Reached on every path, after saving and after any new activity has been started.
		finish();
	}
}

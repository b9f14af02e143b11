/*
 * Lets the user pick a security question from a spinner and type its answer, stores both through
 * SecretBoxUtil, and then either opens the secret conversation list or just closes, depending on
 * the SECRET_VALIDATE_TO extra. onCreate finds the views before setInitQuestionAndAnswer
 * preselects the stored question and shows the stored answer as a hint. A text watcher enables the
 * confirm button only while the answer field holds text. The skip button asks for confirmation in
 * a dialog, then leaves by the same exit path as a save, without storing anything.
 */
package com.nd.sms.secretbox;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sms.ui.CustomDialog;
import com.nd.util.PromptUtils;

/*
 * 加密箱：用户可以选择密码提示问题，以便在用户忘记密码的时候进行身份确认
 */
public class SecretPwdAnswerSettingActivity extends ThemeBaseActivity implements
		View.OnClickListener {

	private Spinner question;
	private EditText etAnswer;
	private Button btnYes,btnNo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView("secret_box_pwd_safe_setting");
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Must run before setInitQuestionAndAnswer, which writes to the spinner and answer fields
		// that stay null until found here.
		initView();
		setInitQuestionAndAnswer();
	}
	
	private void initView(){
		question = (Spinner)findViewById(R.id.pwd_safe_question);
		etAnswer = (EditText)findViewById(R.id.pwd_safe_answer);
		etAnswer.addTextChangedListener(mTextEditorWatcher);
		btnYes = (Button)findViewById(R.id.btn_yes);
		btnNo = (Button)findViewById(R.id.btn_no);
		btnNo.setOnClickListener(this);
		btnYes.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		  case R.id.btn_no :
			   //询问是否要跳过设置
			   CustomDialog.Builder cb = new CustomDialog.Builder(this);
			   // Choosing skip dismisses the dialog and leaves through skipToActivity with nothing
			   // saved; the other button only dismisses it, so the user stays here to enter an
			   // answer.
			   CustomDialog cdlg = cb.setTitle(getString(R.string.prompt))
			                .setMessage(getString(R.string.set_pwd_answer_description))
			                .setPositiveButton(getString(R.string.skip), new DialogInterface.OnClickListener() {
			                	@Override
			                	public void onClick(DialogInterface dialog, int which) {
			                		 dialog.dismiss();
			                		 skipToActivity();
			                	}
			                })
			                .setNegativeButton(getString(R.string.setpwd_safe), new DialogInterface.OnClickListener() {
			                	@Override
			                	public void onClick(DialogInterface dialog, int which) {
			                		 dialog.dismiss();
			                	}
			                })
			                .create();
			    cdlg.show();
			    break;
		  case R.id.btn_yes :
			  // Both values are trimmed before saving, so surrounding spaces are never part of the
			  // answer; SecretRegetPwd trims its input the same way before comparing.
			  SecretBoxUtil.saveSecretPwdQuestion(this, question.getSelectedItem().toString().trim());
			  SecretBoxUtil.saveSecretPwdAnswer(this, etAnswer.getText().toString().trim());
			  PromptUtils.showToast(this, Toast.LENGTH_LONG, getResources().getString(R.string.save_pwdanswer_ok));
			  skipToActivity();
			  break;
		}
	}
	
	private void skipToActivity(){
		 // A missing extra defaults to 0, and only 0 opens the conversation list with SECRET_TYPE
		 // "0". Any other id, such as VALIDATE_2_RESET_PWD (2) forwarded by
		 // SecretPwdSettingActivity, just finishes and returns to the screen beneath.
		 int goFunctionId = getIntent().getIntExtra(SecretPwdValidationActivity.SECRET_VALIDATE_TO,0);
		 if(goFunctionId ==0){
			 Intent intent = new Intent(this, SecretConversationList.class);
		   	 intent.putExtra("SECRET_TYPE", "0");
		   	 startActivity(intent);
		 }
		 finish();
	}
	
	private void setInitQuestionAndAnswer(){
		String safeQuestion = SecretBoxUtil.getSecretPwdQuestion(this);
		if(TextUtils.isEmpty(safeQuestion))
			return;
		//给下拉框设置初始值
		 int position = 0;
		 // Finds the first entry equal to the stored text; for example, a stored question equal to
		 // ary[2] gives position 2 and setSelection(2). No match, or a match at index 0, leaves
		 // position 0, and the spinner is not touched.
		 String[] ary = getResources().getStringArray(R.array.secret_pwd_safe_questions);
		 int length = ary.length;
		 for(int i=0;i<length;i++){
			 if(safeQuestion.equals(ary[i])){
				 position = i;
				 break;
			 }
		 }
		 if(position>0){
			 question.setSelection(position);
		 }
		 // The stored answer is shown only as a hint, so the field stays empty and the confirm
		 // button's state follows what the user types.
		 String safeAnswer = SecretBoxUtil.getSecretPwdAnswer(this);
		 if(!TextUtils.isEmpty(safeAnswer)){
			 etAnswer.setHint(safeAnswer);
		 }
	}
	
	
	/**
	 * Re-evaluated on every edit from the field's current length, so clearing the last character
	 * disables confirm again.
	 */
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(etAnswer.getText().length()>0){
				btnYes.setEnabled(true);
			}else{
				btnYes.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
}

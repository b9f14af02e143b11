/*
 * Recovers access by showing the stored security question and comparing the trimmed typed answer
 * with the stored answer. On a match it opens the reset screen for the current lock type:
 * SecretPwdSettingActivity for type 0, ChooseLockPattern otherwise. It forwards SECRET_VALIDATE_TO
 * and a "name" extra with the value "SecretRegetPwd". A wrong answer shows red error text under
 * the field.
 */
package com.nd.sms.secretbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sms.secretbox.lockpattern.ChooseLockPattern;
import com.nd.sms.secretbox.lockpattern.LockPatternUtils;

/*
 * 加密箱之密码找回
 */
public class SecretRegetPwd extends ThemeBaseActivity implements View.OnClickListener{
    private TextView pwd_question;
    private EditText ed_pwdAnswer;
    private Button   btn_yes,btn_no;
    private TextView tv_pwdAnswerToast;
    private Context ctx;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView("secret_reget_password");
		ctx = this;
		pwd_question = (TextView)findViewById(R.id.pwd_question);
		pwd_question.setText(SecretBoxUtil.getSecretPwdQuestion(this));
		btn_no = (Button)findViewById(R.id.btn_no);
		btn_no.setOnClickListener(this);
		btn_yes = (Button)findViewById(R.id.btn_yes);	
		btn_yes.setOnClickListener(this);
		ed_pwdAnswer = (EditText)findViewById(R.id.pwd1);
		tv_pwdAnswerToast = (TextView)findViewById(R.id.tv_fault_pwdanswer);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		   case R.id.btn_no : finish();
		                      break;
		   case R.id.btn_yes : 
			                   String pwdAnswerStr = ed_pwdAnswer.getText().toString().trim();
			                   // An exact, case-sensitive match; if no answer is stored, equals
			                   // against null is false, so no input passes.
			                   if(pwdAnswerStr.equals(SecretBoxUtil.getSecretPwdAnswer(ctx))){
			                	    //跳转到 密码重新设置或图案锁绘制
			                	    Intent intent =null;
									// Type 0, the default, means a numeric password, as set by
									// SecretPwdSettingActivity.
									long lockType = LockPatternUtils.getSecretLockType(this, 0L);
									if(lockType ==0L){
										intent = new Intent(this, SecretPwdSettingActivity.class);
									}else{
										intent = new Intent(this, ChooseLockPattern.class);
									}			
									// Requires the starting intent to carry extras; if getExtras()
									// returns null, this call throws. SecretPwdValidationActivity
									// always supplies SECRET_VALIDATE_TO.
									int goFunctionId =getIntent().getExtras().getInt(SecretPwdValidationActivity.SECRET_VALIDATE_TO,0);
			                	    intent.putExtra(SecretPwdValidationActivity.SECRET_VALIDATE_TO, goFunctionId);
			                	    intent.putExtra("name","SecretRegetPwd");
			                	    startActivity(intent);
			                	    finish();
			                   }else{
			                	   // The error text is set only the first time; later wrong
			                	   // answers leave it as it is.
			                	   if(!tv_pwdAnswerToast.isShown()){
			                		   tv_pwdAnswerToast.setText(ctx.getResources().getString(R.string.pwd_fault_toast));
			                		   tv_pwdAnswerToast.setTextColor(Color.RED);
			                		   tv_pwdAnswerToast.setVisibility(View.VISIBLE);
			                	   }
			                   }
			                   break;
		}   
	}
}

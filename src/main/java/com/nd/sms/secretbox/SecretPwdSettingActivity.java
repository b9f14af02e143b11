/*
 * Sets or changes the numeric password using two masked fields that are filled only by an
 * on-screen numeric keyboard, with system input disabled. setPwd is reached from the confirm
 * button or keyboard code 10. It requires a non-empty first entry and two matching entries, then
 * saves through SecretBoxUtil and sets the lock type to 0 through LockPatternUtils. If an answer
 * is already stored, it shows a toast and opens the conversation list unless the caller asked for
 * VALIDATE_2_RESET_PWD. Otherwise it goes to SecretPwdAnswerSettingActivity and forwards the same
 * SECRET_VALIDATE_TO value. The insert and delete helpers edit whichever field has focus, at its
 * cursor.
 */
package com.nd.sms.secretbox;

import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sms.secretbox.lockpattern.LockPatternUtils;
import com.nd.util.PromptUtils;

public class SecretPwdSettingActivity extends ThemeBaseActivity implements View.OnClickListener,View.OnFocusChangeListener{
	private EditText pwd1,pwd2;
	private Button btn_yes,btn_no;
	private PasswordEntryKeyboardView keyView;
	private TextView tv_title_pwd,tv_first_pwd,tv_second_pwd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView("secret_pwd_setting");
		// A non-null stored password means this is a change, so both field labels switch to
		// new-password wording; otherwise the layout's own labels stay.
		if(SecretBoxUtil.getSecretPwd(this)!=null){
			tv_title_pwd = (TextView)findViewById(R.id.tv_titile_pwd);
			tv_first_pwd = (TextView)findViewById(R.id.tv_first_pwd);
			tv_second_pwd = (TextView)findViewById(R.id.tv_second_pwd);
			tv_first_pwd.setText("请输入新密码");
			tv_second_pwd.setText("确认密码输入");
		}
		btn_yes = (Button)findViewById(R.id.btn_yes);
		btn_no = (Button)findViewById(R.id.btn_no);
		btn_yes.setOnClickListener(this);
		btn_no.setOnClickListener(this);
		
		pwd1 = (EditText)findViewById(R.id.pwd1);
	    pwd2 = (EditText)findViewById(R.id.pwd2);
	    // Input type 0 stops the system input method from editing these fields, so text arrives
	    // only through onKey below.
	    pwd1.setInputType(0);
	    pwd2.setInputType(0);
	    
	    // Set after setInputType, which can replace the transformation method; this keeps the
	    // digits masked.
	    pwd1.setTransformationMethod(PasswordTransformationMethod.getInstance());
		pwd2.setTransformationMethod(PasswordTransformationMethod.getInstance());
	    
		keyView=(PasswordEntryKeyboardView)findViewById(R.id.pwdKeyView);
		Keyboard keybord=new Keyboard(this, R.xml.password_kbd_numeric);
		keyView.setKeyboard(keybord);
		// Disabling the key preview keeps pressed digits from popping up above the keyboard.
		keyView.setPreviewEnabled(false); 
		keyView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
			@Override
			public void swipeUp() {}
			
			@Override
			public void swipeRight() {} 
			
			@Override
			public void swipeLeft() {}
			
			@Override
			public void swipeDown() {}
			
			@Override
			public void onText(CharSequence text) {}
			
			@Override
			public void onRelease(int primaryCode) {}
			
			@Override
			public void onPress(int primaryCode) {}
			
			@Override
			public void onKey(int primaryCode, int[] keyCodes) {			
		                switch (primaryCode)
		                {
		                // Deletes only when the focused field's cursor is past position 0, so
		                // pressing delete at the start removes nothing.
		                case Keyboard.KEYCODE_DELETE:
		                	if(pwd1.isFocused()){
		                		if(getEditTextCursorIndex(pwd1) >0){
		                			 deleteText(pwd1);
		                		}
		                	}else if(pwd2.isFocused()){
		                		if(getEditTextCursorIndex(pwd2) >0){
		                			 deleteText(pwd2);
		                		}
		                	}
		                    break;
		                // A digit code is inserted as its own text; for example, code 7 with pwd1
		                // focused and its cursor at 2 in "12" gives "127". If neither field is
		                // focused, the key is ignored.
		                case 0:case 1:case 2:case 3:case 4:case 5:case 6:case 7:case 8:case 9:
		                	if(pwd1.isFocused()){
		                		 insertText(pwd1,primaryCode+"");
		                	}else if(pwd2.isFocused()){
		                		 insertText(pwd2,primaryCode+"");
		                	}
		                	break;
		                // Code 10 acts as the keyboard's confirm key and runs the same check as
		                // the confirm button.
		                case 10:
		                   setPwd();
		                	break;
		                }
			}
		});
	}
	/**
	 * 获取EditText光标所在位置索引
	 */
	private int getEditTextCursorIndex(EditText mEditText){
		// Selection start, which is the cursor position when nothing is selected.
		return mEditText.getSelectionStart();
	}
	/**
	 * 文本插入
	 * @param mText
	 */
	private void insertText(EditText mEditText,String mText){
		mEditText.getText().insert(getEditTextCursorIndex(mEditText), mText);
	}
	/**
	 * 删除文本
	 * @param mEditText
	 */
	private void deleteText(EditText mEditText){
		if(!TextUtils.isEmpty(mEditText.getText().toString())){
			// Removes the single character just before the cursor; for example, "123" with the
			// cursor at 3 runs delete(2,3), leaving "12".
			mEditText.getText().delete(getEditTextCursorIndex(mEditText)-1, getEditTextCursorIndex(mEditText));
		}
	}
	@Override
	public void onClick(View v) {
        switch(v.getId()){
        case R.id.btn_no : 
        	 finish();
        	 break;
        case R.id.btn_yes : 
        	 setPwd(); 
        	 break;
        }
	}
	
	private void setPwd(){
		 String pwd1Str = pwd1.getText().toString();
		 String pwd2Str = pwd2.getText().toString();
		 // Only the first entry is tested for emptiness; an empty second entry then fails the
		 // match and shows the mismatch toast instead.
		 if(TextUtils.isEmpty(pwd1Str)){
			 PromptUtils.showToast(this,Toast.LENGTH_SHORT,getString(R.string.two_pwd_not_empty));
			 return;
		 }
		 if(confirmPwd(pwd1Str,pwd2Str)){
			// If saving returns false, nothing else happens and the screen stays open without a
			// message.
			if(SecretBoxUtil.saveSecretPwd(this,pwd1Str)){
				  //保存成功后，若未设置密码回答则转入密码回答设置
			  		     LockPatternUtils.setSecretLockType(this, 0L);
			  		   
			  		     // A missing extra gives 0, so the default path ends in the conversation
			  		     // list.
			  		     int goFunctionId = getIntent().getIntExtra(SecretPwdValidationActivity.SECRET_VALIDATE_TO,0);
		  		     // A null stored answer means none has been set, so the user is sent to set
		  		     // one and the destination id goes with them.
		  		     if(SecretBoxUtil.getSecretPwdAnswer(this)!=null){
		  		    	 PromptUtils.showToast(this, Toast.LENGTH_SHORT,getString(R.string.save_pwd_ok));
		  		    	 // Reset-password callers simply return to the previous screen; every
		  		    	 // other id opens the list.
		  		    	 if(goFunctionId!= SecretPwdValidationActivity.VALIDATE_2_RESET_PWD){
		  		    		Intent intent = new Intent(this, SecretConversationList.class);
		  		          	intent.putExtra("SECRET_TYPE", "0");
		  		          	startActivity(intent);
		  		    	 }
		  		     }else{
		  		    	Intent intent = new Intent(this, SecretPwdAnswerSettingActivity.class);
			  	        intent.putExtra(SecretPwdValidationActivity.SECRET_VALIDATE_TO, goFunctionId);
			  	        startActivity(intent);
		  		     }
		  		     // Runs on both branches, so this screen never stays open after a successful
		  		     // save.
		  		     finish();   
			}
		 }else{//密码不一致
			  PromptUtils.showToast(this,Toast.LENGTH_SHORT,getString(R.string.two_pwd_not_compare));
		 }
	}
	
	private boolean confirmPwd(String pwd1,String pwd2){
		// TextUtils.equals also treats two nulls as equal; the plain text entries are compared
		// before anything is stored.
		return TextUtils.equals(pwd1, pwd2);
	}
	

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		this .closeSystemKeyBoard();
	}
	

	/** 
     * 关闭软键盘 
     */  
    public void closeSystemKeyBoard(){ 
    	// Hides the soft input for the windows of both fields, covering whichever one triggered
    	// it.
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
    	imm.hideSoftInputFromWindow(pwd1.getWindowToken(), 0); // 隐藏键盘 
    	imm.hideSoftInputFromWindow(pwd2.getWindowToken(), 0); // 隐藏键盘 
    } 
    
}

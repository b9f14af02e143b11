/*
 * Gate that checks the typed numeric password and then performs the action the caller chose
 * through the SECRET_VALIDATE_TO extra. The input is hashed with Md5.getMD5Str32 and compared with
 * SecretBoxUtil.getSecretPwd. A mismatch clears the field and shows a toast. A match lets
 * goFunction dispatch on goFunctionId, after which timerLock clears the has-lock flag and starts
 * the lock timer. The forgot-password link appears only when a question is stored and leads to
 * SecretRegetPwd. Cancelling the startup check sends the user to the home screen.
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
import com.nd.sms.activity.ComposeMessageActivity;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.util.Log;
import com.nd.util.Md5;
import com.nd.util.PromptUtils;

public class SecretPwdValidationActivity extends ThemeBaseActivity implements View.OnClickListener,View.OnFocusChangeListener{
	/**
	 * Destination ids read from SECRET_VALIDATE_TO; 0, which is used when the extra is missing,
	 * matches none of them.
	 */
	public static final int VALIDATE_2_GO_LIST_UNLOCK = 1;
	public static final int VALIDATE_2_RESET_PWD = 2;
	public static final int VALIDATE_2_GET_PWD   = 3;
	public static final int VALIDATE_2_POP_LOCK  = 4;
	public static final int VALIDATE_2_OPEN_CONVERSATION = 5;
	public static final int VALIDATE_2_IN_SOFT  = 10; 
	public static final int REQUST_CODE = 110;
	/**
	 * Set as the result when the startup check (VALIDATE_2_IN_SOFT) is cancelled.
	 */
	public static final int RESULT_CODE_BACK = -10;
	public static final String SECRET_VALIDATE_TO ="SECRET_VALIDATE_TO";
	/**
	 * Holds the thread id as a string; VALIDATE_2_OPEN_CONVERSATION parses it with Long.parseLong.
	 */
	public static final String SECRET_CONVERSATION_ID ="SECRET_CONVERSATION_ID";
	//获取 TAG
	private static String TAG = "SecretPwdValidationActivity";
	//验证后要执行的功能 ID
	private int goFunctionId;
	private String mConvId;
	//密码输入框
	private EditText pwd1;
	//确定按钮
	private Button btn_yes;
	//取消按钮
	private Button btn_no;
	//忘记密码
	private TextView forgetPwd;
	/**
	 * Read from the "lock_type" long extra (default 0) and passed to SecretBoxUtil.toResetPwd on
	 * the reset path.
	 */
	private long resetLockType;
	private PasswordEntryKeyboardView keyView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView("secret_pwd_validation");	
		// Without extras, goFunctionId stays 0 and mConvId stays null.
		initActivity();
		forgetPwd = (TextView)findViewById(R.id.forget_pwd);
		// With no stored question there is nothing to recover with, so the link is hidden and gets
		// no listener.
		if(SecretBoxUtil.getSecretPwdQuestion(this) == null){
			forgetPwd.setVisibility(View.GONE);
		}else{
			forgetPwd.setVisibility(View.VISIBLE);
			forgetPwd.setOnClickListener(this);
		}
		btn_yes = (Button)findViewById(R.id.btn_yes);
		btn_no = (Button)findViewById(R.id.btn_no);
		btn_yes.setOnClickListener(this);
		btn_no.setOnClickListener(this);
		pwd1 = (EditText)findViewById(R.id.pwd1);
	    // Blocks the system input method, so only the on-screen keyboard can type; the
	    // transformation is set afterwards to keep the text masked.
	    pwd1.setInputType(0);
	    pwd1.setTransformationMethod(PasswordTransformationMethod.getInstance());
		//由键盘类定义密码输入框
		keyView=(PasswordEntryKeyboardView)findViewById(R.id.pwdKeyView);
		Keyboard keybord=new Keyboard(this, R.xml.password_kbd_numeric);
		keyView.setKeyboard(keybord);
		keyView.setPreviewEnabled(false); 
		//实现键盘事件
		keyView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
			//键盘的回调事件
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
		                // Same handling as on the setting screen, but only pwd1 can receive keys
		                // here.
		                case Keyboard.KEYCODE_DELETE:
		                	if(pwd1.isFocused()){
		                		if(getEditTextCursorIndex(pwd1) >0){
		                			 deleteText(pwd1);
		                		}
		                	}
		                    break;
		                case 0:case 1:case 2:case 3:case 4:case 5:case 6:case 7:case 8:case 9:
		                	if(pwd1.isFocused()){
		                		 insertText(pwd1,primaryCode+"");
		                	}
		                	break;
		                // Code 10 submits the same way the confirm button does.
		                case 10:
		                   goFunction();
		                	break;
		                }
			}
		});
		// A missing extra gives 0L.
		resetLockType  = getIntent().getLongExtra("lock_type", 0L);
	}
	/**
	 * 获取EditText光标所在位置索引
	 */
	private int getEditTextCursorIndex(EditText mEditText){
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
			mEditText.getText().delete(getEditTextCursorIndex(mEditText)-1, getEditTextCursorIndex(mEditText));
		}
	}
	
	private void initActivity(){
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			goFunctionId = bundle.getInt(SECRET_VALIDATE_TO,0);	
			mConvId = bundle.getString(SECRET_CONVERSATION_ID);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		  case R.id.forget_pwd:
			   //转到密码找回界面
			   Intent intent = new Intent(this, SecretRegetPwd.class);
  			   // Forwards the destination id so the recovery flow can pass it on to the reset
  			   // screen.
  			   intent.putExtra(SECRET_VALIDATE_TO, goFunctionId);
  			   startActivity(intent);
  			   finish();
			   break;
		  case R.id.btn_yes : 
			   goFunction(); 
			   break;
		  case R.id.btn_no :
			   //代表是从软件启动之时，弹出的拦截页面的取消按钮，则退出软件
			   if(goFunctionId == SecretPwdValidationActivity.VALIDATE_2_IN_SOFT){
				   Log.v(TAG,"取消进入软件验证");
				   Intent startMain = new Intent(Intent.ACTION_MAIN);
                   startMain.addCategory(Intent.CATEGORY_HOME);
                   startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                   startActivity(startMain);  
                   setResult(RESULT_CODE_BACK);
			   }
			   finish();
			   break;
		}
	}
	
	private void goFunction(){
		    //检测密码
		  	String pwd1Str = Md5.getMD5Str32(pwd1.getText().toString());
		  	if(!(pwd1Str.equals(SecretBoxUtil.getSecretPwd(this)))){
		  		pwd1.setText("");
		  		PromptUtils.showToast(this,Toast.LENGTH_SHORT,"密码有误,请重新输入!");
		  		return; 
		  	}
		  	// VALIDATE_2_GET_PWD, VALIDATE_2_RESET_PWD, 0 and any unlisted id do not finish here,
		  	// so the screen stays open after those.
		  	switch(goFunctionId){
		  	    case VALIDATE_2_GO_LIST_UNLOCK :   //进入加密箱列表
		  	    	 Intent intent = new Intent(this, SecretConversationList.class);
		  	         intent.putExtra("SECRET_TYPE", "0");
		  	    	 startActivity(intent);
		  	    	 finish();
		  	    	 break;
		  	    case VALIDATE_2_RESET_PWD : //重置密码解锁
		  	    	 SecretBoxUtil.toResetPwd(this,resetLockType);
		  	    	 break;
		  	    case VALIDATE_2_GET_PWD   : //查看密码
		  	    
		  	    	 break;
		  	    case VALIDATE_2_POP_LOCK  : //启动锁验证      
		  	    	finish();
		  	    	 break;
		  	    case VALIDATE_2_IN_SOFT  : //软件开机验证      
		  	    	finish();
		  	    	 break;
		  	    case VALIDATE_2_OPEN_CONVERSATION : //打开本次会话 
		  	    	// mConvId must be a numeric string; a null or non-numeric value makes
		  	    	// parseLong throw NumberFormatException.
		  	    	openThread(Long.parseLong(mConvId));
		  	    	finish();
		  	    	break;
		  	}
		  	// Reached after every successful check, whatever the branch; finish() only schedules
		  	// closing, so this still runs.
		  	timerLock();
	}
	
	private void timerLock(){
		 // Clears the has-lock flag before restarting the lock timer.
		 SecretBoxUtil.saveHasLock(this, false);
		 SecretBoxUtil.StartLockTimer(this);
	}
	/**
	 * 打开对话
	 * @param threadId 会话 ID
	 */
	private void openThread(long threadId) {
        Intent intent = ComposeMessageActivity.createIntentForSecretBoxUnlock(this, threadId);
        // The optional "address" extra is copied into the conversation intent only when present.
        String address =  getIntent().getStringExtra("address");
        if(address !=null)intent.putExtra("address", address);//地址
        startActivity(intent);
    }
	

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		this .closeSystemKeyBoard();
	}
	

	/** 
     * 关闭软键盘 
     */  
    public void closeSystemKeyBoard(){ 
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
    	imm.hideSoftInputFromWindow(pwd1.getWindowToken(), 0); // 隐藏键盘 
    } 
    

}

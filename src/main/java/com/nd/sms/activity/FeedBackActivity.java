/*
 * Collects a feedback message and at least one contact (email, QQ number or phone), validates
 * them, and sends them on a background thread as a request URL built by FeedBackUtils. The reply
 * is parsed from JSON into a map and comes back to the UI thread through mHandler as MSG_SUCC or
 * MSG_FAIL. The field text is kept as a draft in SharedPreferencesUtil under the keys bugContent,
 * bugEmail, bugQQ and bugTel. onCreate refills the fields from the draft, the no-contact case and
 * every MSG_FAIL write it, and success clears it before the screen closes.
 */
package com.nd.sms.activity;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nd.sms.R;
import com.nd.sms.util.FeedBackModel;
import com.nd.sms.util.FeedBackUtils;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.util.Log;
import com.nd.util.NetUtils;
import com.nd.util.PromptUtils;

import java.io.InputStream;
import java.util.Map;

public class FeedBackActivity extends ThemeBaseActivity implements android.view.View.OnClickListener{


	private static final String TAG = "FeedBackActivity";
	
	private final static int MSG_SUCC = 1;

	private final static int MSG_FAIL = 2;
	
	private String bugContent; //bug内容
	
	private Button sendBugBtn;

	private EditText  et_BugContent,et_Email,et_qq,et_Tel;

	private SharedPreferencesUtil mPref;
	
	private Resources resources;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_back);
	
		resources=getResources();
		mPref=new SharedPreferencesUtil(this);
		et_BugContent=(EditText)findViewById(R.id.bugContent);
		et_Email=(EditText)findViewById(R.id.email);
		et_qq=(EditText)findViewById(R.id.qq);
		et_Tel=(EditText)findViewById(R.id.tel);
		sendBugBtn = (Button) findViewById(R.id.sendBugBtn);
		sendBugBtn.setOnClickListener(this);
	    // Runs after the fields are looked up, since it writes into them.
	    getBackSuggestion();	
	}

	/**
	 * 填充上次用户填写的数据
	 */
	private void getBackSuggestion() {
		String content=mPref.getString("bugContent");
		String email=mPref.getString("bugEmail");
		String qq=mPref.getString("bugQQ");
		String tel=mPref.getString("bugTel");		
		// Only non-empty saved values are written, so a field with nothing saved keeps its layout
		// default.
		if(!TextUtils.isEmpty(content))
			et_BugContent.setText(content);
		if(!TextUtils.isEmpty(email))
			et_Email.setText(email);
		if(!TextUtils.isEmpty(qq))
			et_qq.setText(qq);
		if(!TextUtils.isEmpty(tel))
			et_Tel.setText(tel);
	}
	
	@Override
	public void onClick(View v) {
		final String url;
		
		Message message = new Message();
		// The contact check runs before the network and content checks and compares trimmed text,
		// so a field holding only spaces counts as empty; with no contact the draft is saved and
		// nothing is sent.
		if(TextUtils.isEmpty(et_Email.getText().toString().trim())&&
			TextUtils.isEmpty(et_qq.getText().toString().trim())&&
			TextUtils.isEmpty(et_Tel.getText().toString().trim()))
		{
			PromptUtils.showToast(this,1,getString(R.string.feed_back_contacts_detail));
			saveSuggestion();
			return;
				
		}
		
		// With no network the failure goes through mHandler like a server error, so the draft is
		// saved and the button, still enabled at this point, is enabled again.
		if (!NetUtils.isNetworkAvailable(this)) {
			message.what = MSG_FAIL;
			message.obj = toastText(R.string.toast_checknet);
			mHandler.sendMessage(message);
		} else {
			bugContent = et_BugContent.getText().toString().trim();
			// An all-space message is rejected and the field is cleared of its spaces.
			if (TextUtils.isEmpty(bugContent)) {
				PromptUtils.showToast(this,1,toastText(R.string.toast_bugcontent));
				et_BugContent.setText("");
				return;
			}
			
			// The limit applies to the trimmed length: 500 characters pass and 501 are rejected.
			if(bugContent.length()>500)
			{
				PromptUtils.showToast(this,1,toastText(R.string.toast_moretext));
				return;
			}
			
			StringBuilder userContactStr=new StringBuilder("");
			if (!TextUtils.isEmpty(et_Email.getText())) {
				String email=et_Email.getText().toString();
				if(!FeedBackUtils.regexStr(email, "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*")){
					PromptUtils.showToast(this,1,toastText(R.string.toast_emailfalse));
					return ;
				}
				userContactStr.append("email:");
				userContactStr.append(email).append(";");
			}
			
			
			if(!TextUtils.isEmpty(et_qq.getText())){
				String qq=et_qq.getText().toString();
				// The pattern asks for a non-zero first digit and at least five digits in all.
				if(!FeedBackUtils.regexStr(qq, "[1-9][0-9]{4,}")){
					PromptUtils.showToast(this,1,toastText(R.string.toast_qqfalse));
					return ;
				}
				userContactStr.append("qq:");
				userContactStr.append(qq).append(";");
			}
			
			
			
			if(!TextUtils.isEmpty(et_Tel.getText()))
			{
				String tel=et_Tel.getText().toString();
				// Accepts 11 digits starting with 1 followed by 3, 5 or 8, e.g. 13812345678.
				if(!FeedBackUtils.regexStr(tel, "^1[358]\\d{9}$")){
					PromptUtils.showToast(this,1,toastText(R.string.toast_telfalse));
					return ;
				}
				userContactStr.append("tel:");
				userContactStr.append(tel);
			}
			
		
			
			String softVersion="";
			String phoneVersion="";
			// If the package lookup throws, Build.MODEL is never read, so both versions are sent
			// as empty strings.
			try {
				softVersion = getPackageManager().getPackageInfo(
						"com.nd.sms", 0).versionName;
				
				phoneVersion = Build.MODEL;
			} catch (Exception e1) {
				Log.v(TAG, "********" + e1.getMessage());	
			}
			
			FeedBackModel feedBackModel = new FeedBackModel(this, "",
					phoneVersion, softVersion, userContactStr.toString(), bugContent);

			final String hostUrl=getResources().getString(R.string.feedback_url);
			url = FeedBackUtils.getUrlForReq(hostUrl, feedBackModel);
			Log.v(TAG, "********" + url);
			// The button stays disabled until a MSG_FAIL enables it again, which blocks a second
			// request while one is running; on success the screen closes instead.
			v.setEnabled(false);
			PromptUtils.showToast(this,1, toastText(R.string.toast_bugsending));

			// The request runs off the UI thread, and the result goes back through mHandler
			// because views may only be touched on the main thread.
			new Thread() {
				@Override
				public void run() {
					InputStream in = FeedBackUtils.getInputStreamFromUrl(url);
					if (in != null) {
						Message msg = new Message();
						try {
							Map<String,String> results= FeedBackUtils.getResultByJson(in);
							
							// A reply with no Code entry makes get return null and throws here;
							// the catch below turns that, like any parse error, into the generic
							// send-failure text.
							if(results.get("Code").equals("0"))
							{
								msg.what = MSG_SUCC;
								String result=results.get("Result");
								msg.obj=result;
							}
							else 
							{
								String errorDesc=results.get("ErrorDesc");
								msg.what = MSG_FAIL;
								msg.obj = errorDesc;
							}
						
						} catch (Exception e) {
							msg.what = MSG_FAIL;
							msg.obj = toastText(R.string.toast_bugsendfalse);
							Log.e(TAG, e.getMessage());
						}
						mHandler.sendMessage(msg);
					} else {
						// A null stream means no response could be read, and it is reported with
						// the same generic failure text.
						mHandler.obtainMessage(MSG_FAIL, toastText(R.string.toast_bugsendfalse)).sendToTarget();
					}
				}

			}.start();
		}
	}
	
	
	/**
	 * Created while the activity is constructed, so the no-argument Handler binds to the main
	 * thread's looper and handleMessage may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCC:
				PromptUtils.showToast(FeedBackActivity.this, 1, msg.obj.toString());	
				// Success clears the draft keys so the next visit starts with empty fields.
				mPref.putString("bugContent", "");
				mPref.putString("bugEmail", "");
				mPref.putString("bugQQ", "");
				mPref.putString("bugTel", "");			
				finish();
				break;
			case MSG_FAIL:
				sendBugBtn.setEnabled(true);
				PromptUtils.showToast(FeedBackActivity.this,1, msg.obj.toString());
				
				// Saving after a failure lets the user reopen the screen and retry with the same
				// text.
				saveSuggestion();
				break;
			}
			super.handleMessage(msg);
		}
	};

	
	private String toastText(int strId) {
		return resources.getString(strId);
	}

	/**
	 * Empty fields are skipped, so a key that already holds an older value keeps it.
	 */
	private void saveSuggestion() {
		if(!TextUtils.isEmpty(et_BugContent.getText().toString()))
			mPref.putString("bugContent", et_BugContent.getText().toString());
		if(!TextUtils.isEmpty(et_Email.getText().toString()))
			mPref.putString("bugEmail", et_Email.getText().toString());
		if(!TextUtils.isEmpty(et_qq.getText().toString()))
			mPref.putString("bugQQ", et_qq.getText().toString());
		if(!TextUtils.isEmpty(et_Tel.getText().toString()))
			mPref.putString("bugTel", et_Tel.getText().toString());			
	}	
}

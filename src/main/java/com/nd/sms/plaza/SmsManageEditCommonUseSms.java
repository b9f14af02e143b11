/*
 * Adds or edits one stored common-use SMS text. onCreate reads the type and action from intent
 * extras; for "Edit" it also reads the row id and prefills the current text. Save trims the text,
 * rejects it if empty, writes it through CommonUseSmsDb and returns RESULT_OK so the caller can
 * reload its list.
 */
package com.nd.sms.plaza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jh.wejee;
import com.nd.sms.R;
import com.nd.sms.database.CommonUseSmsDb;
import com.nd.util.Log;

public class SmsManageEditCommonUseSms extends Activity {

	private static final String TAG = "SmsManageEditCommonUseSms";
	private Button btnSaved;
	private Button btnCancel;
	private EditText txtContent;
	private String action;
	private int smsType;
	private int smsId;

	/**
	 * Extra keys the caller fills; an action of "Edit" selects edit mode, and any other value is
	 * handled as add.
	 */
	public static final String PARAM_SMSID = "SMSID";
	public static final String PARAM_SMSContent = "SMSContent";
	public static final String PARAM_SMSType = "SMSType";
	public static final String PARAM_ACTION = "Action";
	/**
	 * Request codes callers pass to startActivityForResult; the list screen reloads for either one
	 * on RESULT_OK.
	 */
	public static final int REQUESTCODE_EDIT = 1;
	public static final int REQUESTCODE_ADD = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_local_edit);
		Log.d(TAG, "CT");
		btnSaved = (Button) findViewById(R.id.btn_saved);
		btnSaved.setOnClickListener(saveOnClick);

		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		txtContent = (EditText) findViewById(R.id.txt_content);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		TextView titTextView = (TextView)findViewById(R.id.title); 
		smsType = bundle.getInt(PARAM_SMSType);
		action = bundle.getString(PARAM_ACTION);
		if (action.equals("Edit")) {
			// smsId is set only in edit mode; in add mode it stays 0 and is never read.
			smsId = bundle.getInt(PARAM_SMSID);
			txtContent.setText(bundle.getString(PARAM_SMSContent));
			titTextView.setText("编辑快捷回复");
		}else{
			titTextView.setText("新建快捷回复");
		}
	}

	// btnSaved
	private View.OnClickListener saveOnClick = new View.OnClickListener() {
		public void onClick(View arg0) {
			// Trimmed first, so whitespace-only input counts as empty: a toast is shown and the
			// screen stays open.
			String content = txtContent.getText().toString().trim();
			if (content.length() == 0) {
				Toast.makeText(SmsManageEditCommonUseSms.this, "短信内容必须输入!!",
						Toast.LENGTH_LONG).show();
			} else {
				CommonUseSmsDb db = new CommonUseSmsDb(
						SmsManageEditCommonUseSms.this);
				if (action.equals("Edit")) {
					// Editing deletes the old row by id, then inserts the new text with the same
					// type; both branches pass 0 as the third save argument.
					db.delById(smsId);
					db.save(content, smsType, 0);
				} else {
					db.save(content, smsType, 0);
				}
				// Cancel finishes without setting a result, so only a save makes the caller
				// reload.
				setResult(RESULT_OK);
				finish();
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Back is passed to wejee.onBackPressed; the default Activity handling is not called here.
		wejee.onBackPressed(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

}

/*
 * Shows stored common-use SMS texts under two tabs, with switcher position 0 loading type 8 and
 * position 1 loading type 10 from CommonUseSmsDb. The SELECT_COMMONUSESMS extra picks the mode. In
 * select mode, tapping a row returns its text to the caller, and the "more" entry opens
 * PlazaMainActivity and relays its OK result. In manage mode, per-row buttons forward, edit or
 * delete the text. Add and edit go through SmsManageEditCommonUseSms, and on RESULT_OK the tab
 * currently selected in the switcher is reloaded.
 */
package com.nd.sms.plaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.activity.ComposeMessageActivity;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sms.database.CommonUseSmsDb;
import com.nd.sms.plaza.adapter.LocalSmsAdapter;
import com.nd.sms.plaza.adapter.SmsItemHolder;
import com.nd.sms.plaza.adapter.SmsManageSelectCommonUseSmsAdapter;
import com.nd.sms.ui.TabSwitcher;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class SmsManageSelectCommonUseSms extends ThemeBaseActivity {
	private String TAG = "SmsManageSelectCommonUseSms";
	ListView listview_commomsms;
	HorizontalScrollView typeScrollView_commomsms;
	TextView nodata_commomsms;
	ImageView new_sms;
	private View mMoreSms;
	private boolean isSelectCommonUseSms = false;
	private TabSwitcher mSwitcher;

	/**
	 * Maps the tab position to the stored type; positions other than 0 and 1 do nothing.
	 */
	TabSwitcher.OnItemClickLisener onItemClickLisener = new TabSwitcher.OnItemClickLisener() {

		@Override
		public void onItemClickLisener(View v, int position) {
			switch (position) {
			case 0:
				reloadCommonSmsByType(8);
				break;
			case 1:
				reloadCommonSmsByType(10);
				break;
			default:
				break;
			}
		}
	};

	public static final String PARAM_CHANGE = "PARAM_CHANGE_COMMON";

	/**
	 * These keys match the literals SmsListActivity reads and passes on, so a picked text travels
	 * back through either screen under the same key.
	 */
	public static final String PARAM_SELECT_COMMON_SMS = "PARAM_COMMON_SMS";

	public static final String PARAM_SELECT_COMMONUSESMS = "SELECT_COMMONUSESMS";

	public static final int SMS_FORWARD = Menu.FIRST;

	public static final int SMS_DELETE = Menu.FIRST;

	public static final int SMS_EDIT = Menu.FIRST;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.commomusesms);
		
		mSwitcher = (TabSwitcher) findViewById(R.id.tabSwitcher);
		mSwitcher.setOnItemClickLisener(onItemClickLisener);

		listview_commomsms = (ListView) findViewById(R.id.listview_commomsms);
		nodata_commomsms = (TextView) findViewById(R.id.nodata_commomsms);
		new_sms = (ImageView) findViewById(R.id.btn_new);
		new_sms.setOnClickListener(newOnClick);

		// Must run before the first reload, because reloadCommonSmsByType chooses the adapter and
		// row handling from isSelectCommonUseSms.
		getParamFromIntent();

		reloadCommonSmsByType(8);

		mMoreSms = findViewById(R.id.ll_more_sms);
		if (isSelectCommonUseSms) {
			mMoreSms.setVisibility(View.VISIBLE);
		} else {
			mMoreSms.setVisibility(View.GONE);
		}

		mMoreSms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SmsManageSelectCommonUseSms.this,
						PlazaMainActivity.class);
				intent.putExtra(PARAM_SELECT_COMMONUSESMS, true);
				// Request code 20 is handled in onActivityResult only while in select mode.
				startActivityForResult(intent, 20);

				MobclickAgent
						.onEvent(
								SmsManageSelectCommonUseSms.this, String
										.valueOf(ProductFuntionConsts.
												FUNTION_TOOLS_COMMONUSESMS));
			}
		});
	}

	private void getParamFromIntent() {
		Intent intent = getIntent();
		if (intent.hasExtra(PARAM_SELECT_COMMONUSESMS)) {
			isSelectCommonUseSms = intent.getBooleanExtra(
					PARAM_SELECT_COMMONUSESMS, false);
		}
	}

	private View.OnClickListener newOnClick = new View.OnClickListener() {
		public void onClick(View arg0) {
			goAddCommonSmsDialog();
		}
	};

	// 新建常用短信
	private void goAddCommonSmsDialog() {
		Intent intent = new Intent(this, SmsManageEditCommonUseSms.class);
		intent.putExtra(SmsManageEditCommonUseSms.PARAM_ACTION, "Add");
		// The new row's type follows the current tab; at any other position no type extra is
		// added, and the editor's getInt then yields 0.
		if (mSwitcher.getPosition() == 0) {
			intent.putExtra(SmsManageEditCommonUseSms.PARAM_SMSType, 8);
		} else if (mSwitcher.getPosition() == 1) {
			intent.putExtra(SmsManageEditCommonUseSms.PARAM_SMSType, 10);
		}
		startActivityForResult(intent, SmsManageEditCommonUseSms.REQUESTCODE_ADD);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Row buttons sit two levels below the row view, whose tag holds the SmsItemHolder; a
			// button without both parents is ignored.
			if (v.getParent() == null || v.getParent().getParent() == null) {
				return;
			}
			
			SmsItemHolder holder = (SmsItemHolder) ( (ViewGroup)v.getParent().getParent() ).getTag();
			if (holder != null) {
				if (v instanceof Button) {
					Button btn = (Button)v;
					// The action is chosen by the button's label text, which maps to forward, edit
					// and delete in turn; a button with any other label does nothing.
					if ("转发".equals(btn.getText())) {
						forwardMessage(holder.sms);
					} else if ("编辑".equals(btn.getText())) {
						goEditCommonSms(holder.id, holder.type, holder.sms);
					} else if ("删除".equals(btn.getText())) {
						deleteCommonSmsById(holder.id);
					}
				}
			}
		}
	};
	
	// single事件监听器。
	class ManageCommonSmsItemClickHanlder implements AdapterView.OnItemClickListener {
		/**
		 * Opens an options dialog for the row: choice 0 returns the text in select mode and
		 * forwards it otherwise, 1 edits it and 2 deletes it. Id, type and text are read from the
		 * row map under KEY_NAMES 1, 2 and 3, and a non-numeric id or type makes parseInt throw.
		 */
		public void onItemClick(final AdapterView<?> parent, View arg1, final int position, long arg3) {
			new AlertDialog.Builder(
					SmsManageSelectCommonUseSms.this).setItems(
					R.array.commonsms_options,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SmsManageSelectCommonUseSmsAdapter adapter = (SmsManageSelectCommonUseSmsAdapter)parent.getAdapter();
							HashMap<String, String> row = adapter.getItem(position);

							int id = Integer.parseInt(row.get(SmsManageSelectCommonUseSmsAdapter.KEY_NAMES[1]));
							String smstype = row.get(SmsManageSelectCommonUseSmsAdapter.KEY_NAMES[2]);
							String sms = row.get(SmsManageSelectCommonUseSmsAdapter.KEY_NAMES[3]);

							if (which == 0) {
								if(isSelectCommonUseSms){
									returnSelectCommonUseSms(sms);
								}else{
									forwardMessage(sms);
								}
							} else if (1 == which) {
								goEditCommonSms(id,
										Integer.parseInt(smstype), sms);
							} else if (2 == which) {
								deleteCommonSmsById(id);
							}
							dialog.dismiss();
						}
					}).show();
		}

	}

	class SelectCommonSmsItemClickHanlder implements AdapterView.OnItemClickListener {
		/**
		 * Select-mode tap: returns the row's text (KEY_NAMES[3]) at once, without a dialog.
		 */
		public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
			SmsManageSelectCommonUseSmsAdapter adapter = (SmsManageSelectCommonUseSmsAdapter)parent.getAdapter();
			HashMap<String, String> row = adapter.getItem(position);
			String sms = row.get(SmsManageSelectCommonUseSmsAdapter.KEY_NAMES[3]);
			returnSelectCommonUseSms(sms);
		}
	}

	// 转发短信
	private void forwardMessage(String mBody) {
		// Builds a compose intent, then points it at ForwardMessageActivity by class name while
		// keeping the body and forward flags.
		Intent intent = ComposeMessageActivity.createIntent(this, 0);
		intent.putExtra("exit_on_sent", true);
		intent.putExtra("forwarded_message", true);
		intent.putExtra("sms_body", mBody);
		intent.setClassName(this, "com.nd.sms.activity.ForwardMessageActivity");
		startActivity(intent);
	}

	public void goEditCommonSms(int sms_id, int sms_type, String sms) {
		Intent intent = new Intent(this, SmsManageEditCommonUseSms.class);
		intent.putExtra(SmsManageEditCommonUseSms.PARAM_ACTION, "Edit");
		intent.putExtra(SmsManageEditCommonUseSms.PARAM_SMSID, sms_id);
		intent.putExtra(SmsManageEditCommonUseSms.PARAM_SMSType, sms_type);
		intent.putExtra(SmsManageEditCommonUseSms.PARAM_SMSContent, sms);
		startActivityForResult(intent, SmsManageEditCommonUseSms.REQUESTCODE_EDIT);
	}

	public void returnSelectCommonUseSms(String sms) {
		// Reuses the launching intent as result data, so its original extras go back along with
		// the text under PARAM_COMMON_SMS; the parent activity also gets the result when this
		// screen is hosted in one.
		Intent intent = getIntent();
		intent.putExtra(PARAM_SELECT_COMMON_SMS, sms);
		setResult(Activity.RESULT_OK, intent);
		if(getParent() != null){
			getParent().setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}

	// 删除
	public void deleteCommonSmsById(int id) {
		// Deletes without confirmation, then reloads the type for the current tab.
		CommonUseSmsDb db = new CommonUseSmsDb(this);
		db.delById(id);
		if (mSwitcher.getPosition() == 0) {
			reloadCommonSmsByType(8);
		} else if (mSwitcher.getPosition() == 1) {
			reloadCommonSmsByType(10);
		}
	}

	// 当编辑短信成功后刷新短信列表
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Add and edit results reload the current tab only on RESULT_OK. Code 20 in select mode
		// hands the returned data unchanged to this screen's caller and closes; other results are
		// ignored.
		if (SmsManageEditCommonUseSms.REQUESTCODE_ADD == requestCode
				|| SmsManageEditCommonUseSms.REQUESTCODE_EDIT == requestCode) {
			// 修改了数据
			if (Activity.RESULT_OK == resultCode) { 
				if (mSwitcher.getPosition() == 0) {
					reloadCommonSmsByType(8);
				} else if (mSwitcher.getPosition() == 1) {
					reloadCommonSmsByType(10);
				}
			}
		}else if(isSelectCommonUseSms && requestCode == 20){
			if (Activity.RESULT_OK == resultCode) {
				setResult(resultCode, data);
				finish();
			}
			
		}
	}

	private void reloadCommonSmsByType(int type) {
		CommonUseSmsDb db = new CommonUseSmsDb(this);
		ArrayList<HashMap<String, String>> data = db.loadSms(type, "");

		// A null or empty load hides the list and shows the no-data text instead.
		if (data != null && data.size() > 0) {
			if(isSelectCommonUseSms){
				listview_commomsms.setVisibility(View.VISIBLE);
				nodata_commomsms.setVisibility(View.GONE);
				// In select mode the adapter gets a null button listener, and row taps go to
				// SelectCommonSmsItemClickHanlder instead.
				clickListener = null;
				listview_commomsms.setAdapter(new SmsManageSelectCommonUseSmsAdapter(this, data, clickListener));
				listview_commomsms.setOnItemClickListener(new SelectCommonSmsItemClickHanlder());
			}else{
				// Manage mode numbers the rows before building the adapter; the loaded maps are
				// changed in place.
				addIndexForCommonSmsPolist(data);
				SmsManageSelectCommonUseSmsAdapter adapter = new SmsManageSelectCommonUseSmsAdapter(
						this, data, clickListener);
				listview_commomsms.setAdapter(adapter);
				listview_commomsms.setVisibility(View.VISIBLE);
				nodata_commomsms.setVisibility(View.GONE);
			}
		} else {
			//常用短信为空
			listview_commomsms.setVisibility(View.GONE);
			nodata_commomsms.setText("无短语，点击上面的按钮新建吧~");
			nodata_commomsms.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Writes each row's one-based position under LocalSmsAdapter.KEY_NAMES[0]; three rows get "1",
	 * "2" and "3". A null or empty list is left untouched.
	 */
	private void addIndexForCommonSmsPolist(ArrayList<HashMap<String, String>> lst) {
		if (lst == null || lst.size() <= 0) {
			return;
		}
		for (int i = 0; i < lst.size(); i++) {
			lst.get(i).put(LocalSmsAdapter.KEY_NAMES[0], new StringBuilder(String.valueOf(i + 1)).toString());
		}
	}
		
}

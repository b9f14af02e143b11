/*
 * Shows the cloud contact sync settings and stores each toggle as a boolean preference that
 * SyncContactsService and SyncContactsReceiver read. On creation the toggles are loaded from
 * preferences before their listeners are attached, then enabled or locked depending on the
 * agreement extra. Row taps flip the matching toggle, and onCheckedChanged saves the new state;
 * for the auto-sync toggle it also schedules or cancels the alarm through SyncContactsReceiver.
 * The interval row writes key_sync_auto_time_index, the same index SyncContactsReceiver.initTime
 * maps to a delay.
 */
package com.nd.cloudsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.nd.cloudsync.util.SharedPreferencesUtil;
import com.nd.commplatform.NdCommplatform;
import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;

/**
 * 设置页面
 *
 */
public class SyncContactsSettingActivity extends ThemeBaseActivity
		implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Intent extra key read in onCreate; true lets the user change the auto-sync setting, false
	 * locks it and shows a prompt instead.
	 */
	protected static final String	AGREEMENTCHECK	= "SYNCCONTACTSSETTINGACTIVITY_AGREEMENT_CHECK";
	private Context				context;
	private TextView			mAutoSyncTime;
	private ToggleButton		mAutoSyncBtn, mSimUimBtn, mWifiSyncBtn,
			mHeadSyncBtn;

	private View				mAutoSyncLayout, mSimUimLayout, mWifiSyncLayout,
			mHeadSyncLayout, mAutoSyncSettingLayout;
	private View				line;
	private boolean				isAgreementCheck = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_sync_contacts_setting);

		context = this;
		

		// getExtras() returns null when the intent carries no extras, so callers must put at least
		// one extra when starting this screen.
		isAgreementCheck = getIntent().getExtras().getBoolean(AGREEMENTCHECK, false);
	
		initViews();
	}

	private void initViews() {
		initActionBar();
		// Must run before the enable or disable step, which uses the buttons found here; since
		// listeners are already attached, unchecking auto-sync in disableSettingLayout goes
		// through onCheckedChanged, saving false and cancelling the alarm.
		initToggles();
		if(isAgreementCheck){
			enableSettingLayout();
		}else{
			disableSettingLayout();
		}
	}

	private void initToggles() {
		mAutoSyncLayout = findViewById(R.id.relativeLayout1);
		mSimUimLayout = findViewById(R.id.relativeLayout2);
		mWifiSyncLayout = findViewById(R.id.relativeLayout3);
		mHeadSyncLayout = findViewById(R.id.relativeLayout4);
		mAutoSyncSettingLayout = findViewById(R.id.relativeLayout5);
		mAutoSyncTime = (TextView) findViewById(R.id.c_tips);

		mAutoSyncBtn = (ToggleButton) findViewById(R.id.auto_toggle);
		mSimUimBtn = (ToggleButton) findViewById(R.id.su_toggle);
		mWifiSyncBtn = (ToggleButton) findViewById(R.id.wifi_toggle);
		mHeadSyncBtn = (ToggleButton) findViewById(R.id.head_toggle);
		// Initial states are set before any listener is attached, so loading the screen neither
		// rewrites preferences nor touches the alarm.
		mAutoSyncBtn.setChecked(SharedPreferencesUtil.getInstance(context)
				.getBoolean("key_sync_auto", false));
		mSimUimBtn.setChecked(SharedPreferencesUtil.getInstance(context)
				.getBoolean("key_sync_sim_uim", false));
		mWifiSyncBtn.setChecked(SharedPreferencesUtil.getInstance(context)
				.getBoolean("key_sync_wifi", false));
		mHeadSyncBtn.setChecked(SharedPreferencesUtil.getInstance(context)
				.getBoolean("key_sync_head", false));

		mAutoSyncLayout.setOnClickListener(this);
		mSimUimLayout.setOnClickListener(this);
		mWifiSyncLayout.setOnClickListener(this);
		mHeadSyncLayout.setOnClickListener(this);
		mAutoSyncSettingLayout.setOnClickListener(this);

		mAutoSyncBtn.setOnCheckedChangeListener(this);
		mSimUimBtn.setOnCheckedChangeListener(this);
		mWifiSyncBtn.setOnCheckedChangeListener(this);
		mHeadSyncBtn.setOnCheckedChangeListener(this);
		line = findViewById(R.id.l1);
		initAutoSyncTimeTxt();
		changeAutoSyncSettingStyle();
	}

	private void initAutoSyncTimeTxt() {
		int index = SharedPreferencesUtil.getInstance(context).getInt("key_sync_auto_time_index", 1);
		String[] times = getApplication().getResources().getStringArray(
				R.array.sync_auto_setting_items);
		// The stored index must lie inside the sync_auto_setting_items array; it defaults to 1,
		// and in this screen it is only written with a position picked from that same array.
		String time = times[index];
		mAutoSyncTime.setText(time + "\t");
	}

	private void changeAutoSyncSettingStyle() {
		if (mAutoSyncBtn.isChecked()) {
			mAutoSyncSettingLayout.setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);
			SharedPreferencesUtil.getInstance(context).getBoolean("key_agree_cloud", true);
			mAutoSyncLayout.setBackgroundResource(R.drawable.frame_top);
		} else {
			mAutoSyncSettingLayout.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
			mAutoSyncLayout.setBackgroundResource(R.drawable.frame_single);
		}
		// A background resource can replace the view's padding with the drawable's own, so the
		// padding is set again after either background.
		mAutoSyncLayout.setPadding(10, 10, 10, 10);
	}

	private void initActionBar() {
		TextView tv = (TextView) findViewById(R.id.top_title);
		tv.setText(R.string.sync_contacts_great_setting);

		findViewById(R.id.common_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.relativeLayout1 :
				// Only the auto-sync row checks the agreement; the other rows flip their buttons
				// without it.
				if(!isAgreementCheck){
					//提示同意条款
					Toast.makeText(context, R.string.sync_disagree_tips, Toast.LENGTH_LONG).show();
					return;
				}else{
					if (mAutoSyncBtn.isChecked()) {
						// setChecked fires onCheckedChanged, which saves the state and handles the
						// alarm, so this row tap needs no further work.
						mAutoSyncBtn.setChecked(false);
					} else {
						String uin = NdCommplatform.getInstance().getLoginUin();
						String key = "key_sync_last_time" + uin;
						long lastTime = SharedPreferencesUtil.getInstance(context).getLong(key, 0);
						// Zero means no sync has been recorded for the logged-in user; auto-sync
						// is then not switched on, and the dialog offers to start a manual sync
						// instead.
						if (lastTime == 0) {
							AlertDialog.Builder ab = new AlertDialog.Builder(this);
							ab.setMessage(R.string.sync_auto_open_tips);
							ab.setNeutralButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(SyncContactsSettingActivity.this.context, SyncContactsMainActivity.class);
									// As if the sync button had been tapped: SYNC_TYPE carries view ids.
									intent.putExtra("SYNC_TYPE", R.id.sync_btn);
									intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
									SyncContactsSettingActivity.this.context.startActivity(intent);
									// Settings closes so the main screen handles the sync; the
									// toggle stays off.
									finish();
								}
							});
							ab.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							ab.create().show();
						} else {
							mAutoSyncBtn.setChecked(true);
						}
					}
				}
				break;
			case R.id.relativeLayout5 :
				showSelTimeDialog();
				break;
			case R.id.relativeLayout2 :
				mSimUimBtn.setChecked(!mSimUimBtn.isChecked());
				break;
			case R.id.relativeLayout3 :
				mWifiSyncBtn.setChecked(!mWifiSyncBtn.isChecked());
				break;
			case R.id.relativeLayout4 :
				mHeadSyncBtn.setChecked(!mHeadSyncBtn.isChecked());
				break;
			default :
				break;
		}
	}

	private void showSelTimeDialog() {
		int index = SharedPreferencesUtil.getInstance(context).getInt("key_sync_auto_time_index", 1);
		
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setSingleChoiceItems(R.array.sync_auto_setting_items, index,
		    new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
				    // The chosen position is saved right away and the label refreshed; an alarm
				    // already armed keeps its old delay until the service reschedules after its
				    // next run.
				    SharedPreferencesUtil.getInstance(context).putInt("key_sync_auto_time_index", which);
				    initAutoSyncTimeTxt();
				    dialog.dismiss();
			    }
		    });
		ab.setTitle(R.string.sync_auto_setting_title);
		ab.setNeutralButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		ab.show();

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Runs for user taps and for programmatic setChecked calls alike, but only when the
		// checked state actually changes.
		Context context = buttonView.getContext();
		switch (buttonView.getId()) {
			case R.id.auto_toggle :
				SharedPreferencesUtil.getInstance(context).putBoolean("key_sync_auto",isChecked);
				changeAutoSyncSettingStyle();
				if(!isChecked){
					// Cancels the pending alarm by rebuilding the same PendingIntent used to set
					// it.
					SyncContactsReceiver.stopService(context);
					Toast.makeText(getApplication(),
							R.string.sync_close_setting_tip_auto,
							Toast.LENGTH_LONG).show();
				}else{
					// Arms one alarm after the interval for the saved index, e.g. index 0 gives 24
					// * 60 * 60 * 1000 = 86,400,000 ms; the service re-arms it after each run.
					SyncContactsReceiver.setStartServiceTime(context);
				}
				break;
			case R.id.su_toggle :
				SharedPreferencesUtil.getInstance(context).putBoolean("key_sync_sim_uim",isChecked);
				if(!isChecked){
					Toast.makeText(getApplication(),
							R.string.sync_close_setting_tip_su,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.wifi_toggle :
				SharedPreferencesUtil.getInstance(context).putBoolean("key_sync_wifi",isChecked);
				if(!isChecked){
					Toast.makeText(getApplication(),
							R.string.sync_close_setting_tip_wifi,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.head_toggle :
				SharedPreferencesUtil.getInstance(context).putBoolean("key_sync_head",isChecked);
				if(!isChecked){
					Toast.makeText(getApplication(),
							R.string.sync_close_setting_tip_head,
							Toast.LENGTH_LONG).show();
				}
				break;
			default :
				break;
		}
		sendAnylisyEvent(buttonView.getId(),isChecked);
	}

	private void sendAnylisyEvent(int id,boolean isOpen){
		switch (id) {
			default :
				return;
		}
	}

	private void enableSettingLayout(){
		mAutoSyncBtn.setEnabled(true);
		mSimUimBtn.setEnabled(true);
		mWifiSyncBtn.setEnabled(true);
		mHeadSyncBtn.setEnabled(true);
	}
	
	/**
	 * Only the auto-sync toggle is disabled and unchecked; the other toggles keep their saved
	 * state and stay enabled.
	 */
	private void disableSettingLayout(){
		mAutoSyncBtn.setEnabled(false);
		mAutoSyncBtn.setChecked(false);
		
	}

}

/*
 * Confirmation step for one first-sync action chosen on SyncFirstActivity, configured entirely
 * from the ACTION, LOCAL_NUM and CLOUD_NUM extras. initValues sets the title, explanation and
 * button text for the action, hides one of the two arrows for overwrite actions, and renders both
 * counts. Pressing the action button records an analytics event and returns RESULT_OK with
 * SYNC_TYPE set to the same action id. Back closes the screen without setting a result.
 */
package com.nd.cloudsync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;

public class SyncFirstConfirmActivity extends ThemeBaseActivity implements OnClickListener{
	//显示提示文字
	private TextView mSyncTip;
	//显示提示文字
	private TextView mSyncTipTitle;
	//本地联系人数量
	private TextView mLocalContactsNumTxt;
	//云端联系人数量
	private TextView mCloudContactsNumTxt;
	//操作按钮
	private Button mActionBtn;
	//向右箭头
	private ImageView mRightArrow;
	//向左箭头
	private ImageView mLeftArrow;
	
	//本地号码数量
	private int mLocalContactsNum = 0;
	//云端号码数量
	private int mCloudContactsNum = 0;
	//选择的操作
	private int mActionType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_sync_first_confirm);
		// initViews must run first because initValues writes into the views that it looks up.
		initViews();
		initValues();
	}
	
	/**
	 * 初始化界面组件
	 */
	private void initViews() {
		mSyncTip = (TextView) findViewById(R.id.sync_tip);
		mSyncTipTitle = (TextView) findViewById(R.id.tip_title);
		mLocalContactsNumTxt = (TextView) findViewById(R.id.local_num);
		mCloudContactsNumTxt = (TextView) findViewById(R.id.cloud_num);
		mActionBtn = (Button) findViewById(R.id.action);
		mRightArrow = (ImageView) findViewById(R.id.arrow_right);
		mLeftArrow = (ImageView) findViewById(R.id.arrow_left);
		
		mActionBtn.setOnClickListener(this);
		
		initActionBar();
	}
	
	/**
	 * 初始化数值
	 */
	private void initValues() {
		mLocalContactsNum = getIntent().getIntExtra("LOCAL_NUM", 0);
		mCloudContactsNum = getIntent().getIntExtra("CLOUD_NUM", 0);
		// A missing ACTION extra gives 0. That matches no case, so the layout's default text and
		// both arrows remain.
		mActionType = getIntent().getIntExtra("ACTION", 0);
		switch (mActionType) {
		case R.id.merge:
			mSyncTipTitle.setText(R.string.sync_contacts_merge);
			mSyncTip.setText(R.string.sync_contacts_merge_tip);
			mActionBtn.setText(R.string.sync_contacts_merge_confirm);
			break;
		case R.id.upload_cover:
			mSyncTipTitle.setText(R.string.sync_contacts_upload_cover);
			mSyncTip.setText(R.string.sync_contacts_upload_cover_tip);
			mActionBtn.setText(R.string.sync_contacts_upload_cover_confirm);
			// Upload-overwrite hides the left arrow and download-overwrite hides the right one, so
			// a single direction arrow remains; merge keeps both.
			mLeftArrow.setVisibility(View.GONE);
			break;
		case R.id.download_cover:
			mSyncTipTitle.setText(R.string.sync_contacts_down_cover);
			mSyncTip.setText(R.string.sync_contacts_down_cover_tip);
			mActionBtn.setText(R.string.sync_contacts_down_cover_confirm);
			mRightArrow.setVisibility(View.GONE);
			break;
		default :
			break;
		}
		// Counts are rendered the same way as on the previous screen, through the shared helper
		// with the sync_contacts format.
		mLocalContactsNumTxt.setText(SyncContactsHelper.getNumberColorSpannable(this, R.string.sync_contacts, mLocalContactsNum));
		mCloudContactsNumTxt.setText(SyncContactsHelper.getNumberColorSpannable(this, R.string.sync_contacts, mCloudContactsNum));
	}
	
	/**
	 * 初始化标题
	 */
	private void initActionBar() {
		TextView titleTxt = (TextView) findViewById(R.id.top_title);
		titleTxt.setText(R.string.sync_contacts_title);
		findViewById(R.id.common_back).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
        switch (v.getId()) {
        case R.id.common_back:
        	System.out.println("finish");
        	// Back sets no result, so SyncFirstActivity's onActivityResult sees a non-OK code and
        	// closes without forwarding anything.
        	finish();
            break;
        default :
        	// Any other click comes from the action button, the only other view with this
        	// listener. The Intent only carries the SYNC_TYPE extra back to the caller.
        	Intent intent = new Intent("");
        	// If mActionType matches none of the cases, the button does nothing and the screen
        	// stays open.
        	switch (mActionType) {
        	case R.id.merge:
        		// Each branch logs its own analytics event id and then returns the same id that
        		// was passed in as ACTION.
        		MobclickAgent.onEvent(SyncFirstConfirmActivity.this, String.valueOf(ProductFuntionConsts.FUNTION_91CLOUD_CONTACT_MERGE));  
        		intent.putExtra("SYNC_TYPE", R.id.merge);
        		setResult(Activity.RESULT_OK, intent);
        		finish();
        		
        		break;
        	case R.id.upload_cover:
        		MobclickAgent.onEvent(SyncFirstConfirmActivity.this, String.valueOf(ProductFuntionConsts.FUNTION_91CLOUD_CONTACT_UPLOAD_COVER));  
        		intent.putExtra("SYNC_TYPE", R.id.upload_cover);
        		setResult(Activity.RESULT_OK, intent);
        		finish();
        		break;
        	case R.id.download_cover:
        		MobclickAgent.onEvent(SyncFirstConfirmActivity.this, String.valueOf(ProductFuntionConsts.FUNTION_91CLOUD_CONTACT_DOWNLOAD_COVER));  
        		intent.putExtra("SYNC_TYPE", R.id.download_cover);
        		setResult(Activity.RESULT_OK, intent);
        		finish();
        		break;
        	}
        	break;
        }
	}

}

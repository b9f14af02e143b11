/*
 * Dialog-style screen that asks how to resolve a lopsided sync state: an empty cloud, an empty
 * local store, or a large local change. The SHOW_TYPE extra, read once in onCreate, selects the
 * title and the labels of two function buttons. The same value later decides which SYNC_TYPE each
 * button returns. Both function buttons report result code 44, cancel sets no result, and every
 * click finishes the screen.
 */
package com.nd.cloudsync;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;

/**
 * 同步类
 */
public class SyncLargeChangedActivity extends ThemeBaseActivity implements OnClickListener {
	/**
	 * Values of the SHOW_TYPE extra. Any value other than 0 or 2 is treated as a large local
	 * change.
	 */
	public static final int SHOW_TYPE_CLOUD_IS_EMPTY = 0;
	public static final int SHOW_TYPE_LOCAL_LARGE_CHANGED = 1;
	public static final int SHOW_TYPE_LOCAL_IS_EMPTY = 2;
	
	//提示显示
	private TextView mTitle;
	//按钮1
	private Button mFunctionOne;
	//按钮2
	private Button mFunctionTwo;
	//按钮3
	private Button mCancel;
	//显示类型
	private int mShowType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_sync_recovery_dialog);
		
		// A missing extra defaults to 0, which gives the cloud-empty layout.
		mShowType = getIntent().getIntExtra("SHOW_TYPE", 0);

		initViews();
	}
	
	/**
	 * 初始化界面组件
	 */
	private void initViews() {
		mTitle = (TextView) findViewById(R.id.title);
		mFunctionOne = (Button) findViewById(R.id.function);
		mFunctionTwo = (Button) findViewById(R.id.function_1);
		mCancel = (Button) findViewById(R.id.cancel);
		
		mFunctionOne.setOnClickListener(this);
		mFunctionTwo.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		
		if(mShowType == SHOW_TYPE_CLOUD_IS_EMPTY) {
			mTitle.setText(R.string.sync_cloud_empty_tip);
			mFunctionOne.setText(R.string.sync_cloud_empty_cover);
			mFunctionTwo.setText(R.string.sync_cloud_empty_clean);
		} else if(mShowType == SHOW_TYPE_LOCAL_IS_EMPTY) {
			mTitle.setText(R.string.sync_local_empty_tip);
			mFunctionOne.setText(R.string.sync_cloud_cover_local);
			mFunctionTwo.setText(R.string.sync_recovery_clean);
		} else {
			// Only the large-change layout uses DELETE_NUM, formatted into the title; e.g. 30
			// fills the string's format placeholder with 30.
			int number = this.getIntent().getIntExtra("DELETE_NUM", 0);
			mTitle.setText(String.format(getString(R.string.sync_local_huge_changed), number));
			mFunctionOne.setText(R.string.sync_cloud_cover_local);
			mFunctionTwo.setText(R.string.sync_doing_sync);
		}
	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
        case R.id.function:
        	doFunctionOne();
            break;
        case R.id.function_1:
        	doFunctionTwo();
            break;
        default: break;
        }
        // finish runs after either handler. For cancel it runs without any result having been set.
        finish();
	}
	
	/**
	 * 按钮1处理
	 */
	private void doFunctionOne() {
		Intent intent = new Intent();
		// Cloud empty: button one returns upload_cover, and every other type returns
		// download_cover. doFunctionTwo swaps these two ids.
		switch (mShowType) {
		case SHOW_TYPE_CLOUD_IS_EMPTY:
			intent.putExtra("SYNC_TYPE", R.id.upload_cover);
			break;
		default:
			intent.putExtra("SYNC_TYPE", R.id.download_cover);
			break;
		}
		
		// Both function buttons report code 44, not RESULT_OK.
		setResult(44, intent);
	}
	
	/**
	 * 按钮2处理
	 */
	private void doFunctionTwo() {
		Intent intent = new Intent();
		switch (mShowType) {
		case SHOW_TYPE_CLOUD_IS_EMPTY:
			intent.putExtra("SYNC_TYPE", R.id.download_cover);
			break;
		default:
			intent.putExtra("SYNC_TYPE", R.id.upload_cover);
			break;
		}
		
		setResult(44, intent);
	}
	
}

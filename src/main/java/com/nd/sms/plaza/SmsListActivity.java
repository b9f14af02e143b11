/*
 * Pages SMS entries into a list as the user scrolls to its end. onScroll starts a DataThread once
 * the last row is visible and no load is running. The thread calls getSmsPage(mPageNo) off the UI
 * thread and posts the result to mHandler, which appends it to mSmsEntities, advances mPageNo and
 * sets mDownStatus. init() looks up views, so the layout must already be set when a subclass calls
 * it. A common-SMS pick returned by a launched activity is passed on as this activity's result.
 */
package com.nd.sms.plaza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.util.Log;
import com.nd.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

public class SmsListActivity extends ThemeBaseActivity implements AbsListView.OnScrollListener{
	private ListView mListView;
	private SmsAdapter mAdapter;
	private View mCenterProgressBar;
	private View mBottomProgressBar;
	private View mErrorPage;
	private TextView mBtnRef, mBtnSetNet;
	/**
	 * A page shorter than this ends paging; with the default 15, a page of 9 entries sets
	 * mDownStatus to 2.
	 */
	protected int pageSize = DEFAULT_PAGE_SIZE;
	protected static final int DEFAULT_PAGE_SIZE = 15;
	/**
	 * One-based number of the next page to fetch; the handler increments it for every delivered
	 * result, null results included.
	 */
	private int mPageNo;
	// 0: idle, 1: loading, 2: everything loaded
	private int mDownStatus;
	private List<SmsEntity> mSmsEntities;
	private static final int PAGE_GET_MESSAGE = 1;
	/**
	 * Static and only assigned when the extra is present, so a value set by an earlier launch
	 * stays in effect for later ones without the extra.
	 */
	public static boolean isSelectCommonUseSms = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
	/**
	 * Sets isTimeSms first so init() picks the three-argument SmsAdapter constructor.
	 */
	protected void init(boolean isAddHead){
		isTimeSms = isAddHead;
		init();
	}
	
	private boolean isTimeSms = false;
	protected void init() {
		
		Intent intent = getIntent();
		if(intent.hasExtra("SELECT_COMMONUSESMS")){
			isSelectCommonUseSms =  intent.getBooleanExtra("SELECT_COMMONUSESMS", false);
		}
		
		mPageNo = 1;
		mDownStatus = 0;
		// The adapter gets this same list instance, so the handler's addAll and refresh's clear
		// reach the adapter through notifyDataSetChanged.
		mSmsEntities = new ArrayList<SmsEntity>();
		if(isTimeSms){
			Log.v("++++++", "isTimeSms SmsListActivity");
			mAdapter = new SmsAdapter(this, mSmsEntities, isTimeSms);
		}else{
			mAdapter = new SmsAdapter(this, mSmsEntities);
		}
		
		mCenterProgressBar = findViewById(R.id.center_progressbar);
		mBottomProgressBar = findViewById(R.id.bottom_progressbar);
		mErrorPage = findViewById(R.id.error_page);
		mBtnSetNet = (TextView)findViewById(R.id.btn_net_set);
		mBtnRef = (TextView)findViewById(R.id.btnlist_refresh);
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		// The error page reflects connectivity only at init time; the handler later shows or hides
		// it based on fetch results.
		if (!NetUtils.isNetworkAvailable(this)) {
			mErrorPage.setVisibility(View.VISIBLE);
		} else {
			mErrorPage.setVisibility(View.GONE);
		}
		mBtnSetNet.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		mBtnRef.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mErrorPage.setVisibility(View.GONE);
				refresh();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (null != data) {
			String s = data.getStringExtra("PARAM_COMMON_SMS");
			if(!TextUtils.isEmpty(s)){
				Intent intent = new Intent();
				intent.putExtra("PARAM_COMMON_SMS", s);
				setResult(Activity.RESULT_OK, intent);
				if(getParent() != null){
					getParent().setResult(Activity.RESULT_OK, intent);
				}
				finish();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Loads only at the list end while idle; for an empty list 0 + 0 == 0 passes the check.
		// Setting status 1 before starting the thread keeps repeated scroll callbacks from
		// starting a second load.
		if ((firstVisibleItem + visibleItemCount == totalItemCount)
				&& (mDownStatus == 0)) {
			// 滑动到地步切正在下载数据标志为false进入条件
			if (mPageNo == 1) {
				// Page 1 uses the center spinner because the list is empty; the handler hides the
				// same spinner by testing mPageNo before incrementing it.
				mCenterProgressBar.setVisibility(View.VISIBLE);
			} else {
				mBottomProgressBar.setVisibility(View.VISIBLE);
			}
			mDownStatus = 1; // 把正在加载后台信息标志置为真
			new DataThread().start(); // 启动新线程
		}
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and can touch
	 * views and mSmsEntities.
	 */
	private Handler mHandler = new Handler() {
		@Override 
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PAGE_GET_MESSAGE:
				if (mPageNo == 1) {
					mCenterProgressBar.setVisibility(View.GONE);
				} else {
					mBottomProgressBar.setVisibility(View.GONE);
				}
				// Incremented before the result is checked, so mPageNo - 1 is the page just
				// requested; a null first page gives 2 - 1 == 1 and shows the error page.
				mPageNo++;
				@SuppressWarnings("unchecked")
				List<SmsEntity> entities = (List<SmsEntity>) msg.obj;
				if (entities == null) {
					if (mPageNo - 1 == 1) {
						mErrorPage.setVisibility(View.VISIBLE);
					}
					mDownStatus = 2;
					break;
				}
				mErrorPage.setVisibility(View.GONE);
				int len = entities.size();
				// With pageSize 15: 15 entries append and set status 0; 7 entries append and then
				// set 2; 0 entries skip the append and set 2, which stops loading.
				if (len>0) {
					mSmsEntities.addAll(entities);
					mAdapter.notifyDataSetChanged();
					mDownStatus = 0;
				}
				if (len<pageSize) {
					mDownStatus = 2;
				}
				break;
			}
		}
	};

	private class DataThread extends Thread {
		@Override
		public void run() {
			// Reads mPageNo on the worker thread while status is 1; the handler changes it only
			// after this message arrives.
			List<SmsEntity> entities = getSmsPage(mPageNo);
			Message msg = new Message();
			msg.what = PAGE_GET_MESSAGE;
			msg.obj = entities;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * The default null makes the handler treat page 1 as failed and stop paging; overrides may
	 * block, since this runs on the DataThread.
	 */
	protected List<SmsEntity> getSmsPage(int pageNo) {
		return null;
	}

	protected void refresh() {
		// Only resets to page 1, idle, with an empty list and cleared adapter selection; it starts
		// no fetch itself.
		mPageNo = 1;
		mDownStatus = 0;
		mSmsEntities.clear();
		mAdapter.setSelectInfoI(null);
		mAdapter.notifyDataSetChanged();
	}

}

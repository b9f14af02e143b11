/*
 * First-sync screen: it shows local and cloud contact totals, then offers a single upload when the
 * cloud is empty, or a choice of merge, cloud-overwrites-local and local-overwrites-cloud
 * otherwise. Each onResume fetches the cloud count asynchronously, and the success callback stores
 * both counts and calls initAsyncViews to decide which controls are visible. Choosing merge or an
 * overwrite launches SyncFirstConfirmActivity with request code 100, and onActivityResult forwards
 * its result as this screen's own before closing. The chosen sync type travels back to the caller
 * in the SYNC_TYPE extra of the result Intent.
 */
package com.nd.cloudsync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.cloudsync.util.SharedPreferencesUtil;
import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sync.android.listener.GetServiceContactCountLister;
import com.nd.sync.android.manager.NdAddressBookSynchronizer;

public class SyncFirstActivity extends ThemeBaseActivity implements OnClickListener {
	//显示提示文字
	private TextView mSyncTip;
	//显示操作提示文字
	private TextView mSyncBtnTip;
	//显示提示文字
	private TextView mSyncTipTitle;
	//本地联系人数量
	private TextView mLocalContactsNumTxt;
	//云端联系人数量
	private TextView mCloudContactsNumTxt;
	//合并操作按钮
	private Button mMergeBtn;
	//上传本地联系人到云端按钮
	private Button mUploadBtn;
	//云端覆盖本地按钮
	private Button mDownloadCoverBtn;
	//本地覆盖云端按钮
	private Button mUploadCoverBtn;
	//操作区域
	private ViewGroup mControlLayout;
	//系统推荐提示
	private TextView mRecommendTxt;
	//上下文
	private Context context = null;
	//云端是否为空
	private boolean mCloudIsNull = false;
	//本地号码数量
	private int mLocalContactsNum = 0;
	//云端号码数量
	private int mCloudContactsNum = 0;
	
	// 正在加载
	private LinearLayout llLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_sync_first_null);
		
		initViews();
	}
	
	/**
	 * 初始化界面组件
	 */
	private void initViews() {
		mSyncTip = (TextView) findViewById(R.id.sync_tip);
		mSyncBtnTip=(TextView) findViewById(R.id.sync_btn_tips);
		mSyncTipTitle = (TextView) findViewById(R.id.tip_title);
		mLocalContactsNumTxt = (TextView) findViewById(R.id.local_num);
		mCloudContactsNumTxt = (TextView) findViewById(R.id.cloud_num);
		mMergeBtn = (Button) findViewById(R.id.merge);
		mUploadBtn = (Button) findViewById(R.id.upload);
		mDownloadCoverBtn = (Button) findViewById(R.id.download_cover);
		mUploadCoverBtn = (Button) findViewById(R.id.upload_cover);
		mControlLayout = (ViewGroup) findViewById(R.id.action_layout);
		mRecommendTxt = (TextView) findViewById(R.id.recommend_tip);
		llLoading = (LinearLayout) findViewById(R.id.llLoading);
		
		mMergeBtn.setOnClickListener(this);
		mUploadBtn.setOnClickListener(this);
		mDownloadCoverBtn.setOnClickListener(this);
		mUploadCoverBtn.setOnClickListener(this);
		
        String key="key_sync_first_merge";
		// The recommendation hint defaults to visible and is hidden once the user takes the upload
		// path, which writes false under this same key in onClick.
		boolean showRecommend = SharedPreferencesUtil.getInstance(context).getBoolean(key, true);
		if(showRecommend){
			mRecommendTxt.setVisibility(View.VISIBLE);
		}else {
			mRecommendTxt.setVisibility(View.GONE);
		}
		
		initActionBar();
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
	protected void onResume() {
		// Counts are refetched on every resume, so returning to this screen refreshes both totals;
		// initValues also captures the application context used later for preferences and toasts.
		initValues();
		super.onResume();
	}
	
	/**
	 * 初始化同步数据
	 */
	private void initValues() {
		context = getApplicationContext();
		// The loading indicator stays visible until either callback hides it.
		llLoading.setVisibility(View.VISIBLE);
		final NdAddressBookSynchronizer synzer =NdAddressBookSynchronizer.getInstance(context);
        synzer. getServiceContactCount(new GetServiceContactCountLister() {
			
			@Override
	    	public void success(int arg0) {
	    		llLoading.setVisibility(View.GONE);
	    		mCloudContactsNum = arg0;
	    		// The local count is read only after the cloud count succeeds, so the two totals
	    		// shown together come from the same refresh.
	    		mLocalContactsNum = synzer.getLocalContactCount();
	    		// A cloud total of exactly 0 selects the upload-only layout; any other value, e.g.
	    		// 5, selects the three-way choice.
	    		if(mCloudContactsNum == 0) {
					mCloudIsNull = true;
	    		} else {
					mCloudIsNull = false;
	    		}
	    		
	    		initAsyncViews();
	    	}
	    	
			@Override
	    	public void fail() {
	    		llLoading.setVisibility(View.GONE);
	    		// On failure the count fields and button layout are left as they were; only a
	    		// network error toast is shown.
	    		Toast.makeText(context, R.string.state_net_error, Toast.LENGTH_LONG).show();
	    	}
		});  
	}
	
	/**
	 * 初始化异步获取的数据
	 */
	protected void initAsyncViews(){
		mLocalContactsNumTxt.setText(SyncContactsHelper.getNumberColorSpannable(this, R.string.sync_contacts, mLocalContactsNum));
		mCloudContactsNumTxt.setText(SyncContactsHelper.getNumberColorSpannable(this, R.string.sync_contacts, mCloudContactsNum));

		// Empty cloud: only the upload button is offered and the choice area is removed from
		// layout. Otherwise the upload button is removed and the merge and overwrite buttons
		// inside mControlLayout become reachable.
		if(mCloudIsNull) {
			mSyncBtnTip.setVisibility(View.INVISIBLE);
			mUploadBtn.setVisibility(View.VISIBLE);
     		mSyncTipTitle.setVisibility(View.VISIBLE);
     		mSyncTip.setVisibility(View.VISIBLE);
			mControlLayout.setVisibility(View.GONE);
		} else {
			mSyncTip.setText(R.string.sync_contacts_choice_type);
			mUploadBtn.setVisibility(View.GONE);
			mSyncTipTitle.setVisibility(View.INVISIBLE);
			mSyncTip.setVisibility(View.VISIBLE);
			mSyncBtnTip.setVisibility(View.VISIBLE);
			mControlLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
        switch (v.getId()) {
        case R.id.common_back:
        	finish();
            break;
        }
		
		// The back button already finished in the switch above; it is matched here too so it does
		// not fall into the else branch and launch the confirm screen.
		if (v.getId() == R.id.upload || v.getId() == R.id.common_back) {
			if (v.getId() != R.id.common_back) {
				Intent intent = new Intent("");
				// Uploading to an empty cloud is reported to the caller with the merge sync type,
				// not a separate upload id.
				intent.putExtra("SYNC_TYPE", R.id.merge);
				setResult(Activity.RESULT_OK, intent);
				finish();
				String key="key_sync_first_merge";
				// Persisting false hides the recommendation hint on later visits.
				SharedPreferencesUtil.getInstance(context).putBoolean(key, false);
			}
		}else {
			Intent intent = new Intent(getApplicationContext(), SyncFirstConfirmActivity.class);
			// The clicked button's id (merge, download_cover or upload_cover) becomes the action
			// the confirm screen configures itself for. The counts are passed along so it can show
			// them without refetching.
			intent.putExtra("ACTION", v.getId());
			intent.putExtra("LOCAL_NUM", mLocalContactsNum);
			intent.putExtra("CLOUD_NUM", mCloudContactsNum);

			startActivityForResult(intent, 100);
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result with data from the confirm screen is forwarded. The finish below runs
		// in every case, so backing out of the confirm screen also closes this one without setting
		// a result.
		if(requestCode == 100 && data != null && resultCode == Activity.RESULT_OK) {
			//返回操作类型
			setResult(Activity.RESULT_OK, data);
			System.out.println("22222mSyncActionType:"+data.getIntExtra("SYNC_TYPE", 0));
			super.onActivityResult(requestCode, resultCode, data);
		}
		finish();
	}
	
}

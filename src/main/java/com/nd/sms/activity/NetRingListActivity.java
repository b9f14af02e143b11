/*
 * Shows online ring lists under four tabs (good, category, top, new), fetching pages over HTTP on
 * a background DataThread and applying the results on the main thread through mHandler. onScroll
 * starts the next page load when the list bottom is reached, and mDownStatus is what limits it to
 * one load at a time. Tab clicks and refresh() reset the page number and bump mLoadGeneration, so
 * replies from loads started earlier are dropped. The category tab loads its list once and reuses
 * it until refresh() clears it. Tapping a category opens NetRingCategoryDetailActivity.
 */
package com.nd.sms.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.holders.StringHolder;
import com.nd.sms.net.HttpRequestProxy;
import com.nd.sms.net.NetTypeUtil;
import com.nd.sms.netring.NetRingCategory;
import com.nd.sms.netring.NetRingItem;
import com.nd.sms.netring.RingAdapter;
import com.nd.sms.netring.RingCategoryAdapter;
import com.nd.util.NetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own scroll listener for paging the ring list, its own click listener for the
 * four tab views, and its own item listener for the category list.
 */
public class NetRingListActivity extends ThemeBaseActivity implements
		AbsListView.OnScrollListener, View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = "NetRingListActivity";
	private ListView mListView;
	private ListView mListViewCategory;
	private View mCenterProgressBar;
	private View mErrorPage;
	private TextView mBtnRef;
	private TextView mBtnSetNet;
	private TextView mTvJp;
	private TextView mTvCatgory;
	private TextView mTvTop;
	private TextView mTvNew;

	private View mBottomProgressBar;

	// 管理下载情况，状态种类如下：
	// 0-可以继续下载，1-下载处理中，2-无更多
	private int mDownStatus;
	/**
	 * Holds one of the SELECT_* values; each DataThread reads it when created, and mHandler reads
	 * it to ignore replies that belong to another tab.
	 */
	private int selectOption;
	/** Moved on at every tab change and refresh so that replies to requests started before it are dropped. */
	private int mLoadGeneration;
	private static final int SELECT_JP = 1;
	private static final int SELECT_CATEGORY = 2;
	private static final int SELECT_TOP = 3;
	private static final int SELECT_NEW = 4;

	/**
	 * Page number the next DataThread requests, starting at 1; mHandler increments it once for
	 * every page reply it accepts.
	 */
	private int mPageNo;
	private RingAdapter mAdapter;
	private RingCategoryAdapter mCategoryAdapter;
	private static final String ACT_GOOD = "512";
	private static final String ACT_NEW = "510";
	private static final String ACT_TOP = "511";
	private static final String ACT_CATEGORY = "513";
	/**
	 * Public and static, so code outside this class can set it; onScroll clears it and posts
	 * ADAPTER_UPDATE to redraw the ring list.
	 */
	public static boolean isUpate = false;
	private static final int PAGE_GET_MESSAGE = 100;
	private static final int GET_CATEGORY = 101;
	private static final int ADAPTER_UPDATE = 200;
	private List<NetRingItem> netRingItems;
	private List<NetRingCategory> netRingCategories;
	private String imei;
	/**
	 * Last-page flag from the most recently accepted page reply; when true, mDownStatus is set to
	 * 2.
	 */
	private boolean atLastPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_ring_list);
		TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Read once and sent as the imei parameter with every ring and category request.
		imei = phoneMgr.getDeviceId();
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the media player held by the ring adapter.
		mAdapter.releaseMediaPlayer();
	}

	protected void refresh() {
		mPageNo = 1;
		// Status 1 stops onScroll from starting a second load while the thread started by
		// reloadData is still running.
		mDownStatus = 1;
		mLoadGeneration++;
		netRingItems.clear();
		// Categories are cleared as well, so the category tab requests them again instead of
		// showing the cached list.
		netRingCategories.clear();
		mAdapter.notifyDataSetChanged();
		mCategoryAdapter.notifyDataSetChanged();
		reloadData();
	}

	/**
	 * 大小类按钮切换
	 */
	protected void initChange() {
		mPageNo = 1;
		// Status 0 without starting a thread; the caller (onClick) starts the load itself.
		mDownStatus = 0;
		mLoadGeneration++;
		netRingItems.clear();
		mAdapter.notifyDataSetChanged();
	}

	private void init() {
		selectOption = SELECT_JP;
		mPageNo = 1;
		mDownStatus = 0;

		netRingItems = new ArrayList<NetRingItem>();
		mAdapter = new RingAdapter(this, netRingItems);
		// 精品铃声
		mCenterProgressBar = findViewById(R.id.center_progressbar);
		mBottomProgressBar = findViewById(R.id.bottom_progressbar);
		mErrorPage = findViewById(R.id.error_page);
		mBtnSetNet = (TextView) findViewById(R.id.btn_net_set);
		mBtnRef = (TextView) findViewById(R.id.btnlist_refresh);

		mListView = (ListView) findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		// 按分类显示
		netRingCategories = new ArrayList<NetRingCategory>();
		mCategoryAdapter = new RingCategoryAdapter(this, netRingCategories);
		mListViewCategory = (ListView) findViewById(R.id.listview_category);
		mListViewCategory.setAdapter(mCategoryAdapter);
		mListViewCategory.setOnItemClickListener(this);
		// 切换
		mTvJp = (TextView) findViewById(R.id.tv_jp);
		mTvCatgory = (TextView) findViewById(R.id.tv_catgory);
		mTvTop = (TextView) findViewById(R.id.tv_top);
		mTvNew = (TextView) findViewById(R.id.tv_new);
		mTvJp.setSelected(true);
		mTvCatgory.setSelected(false);
		mTvTop.setSelected(false);
		mTvNew.setSelected(false);

		// 点击切换
		mTvJp.setOnClickListener(this);
		mTvCatgory.setOnClickListener(this);
		mTvTop.setOnClickListener(this);
		mTvNew.setOnClickListener(this);

		// Only the error page is toggled here; the first page load is still started by onScroll on
		// the empty list.
		if (!NetUtils.isNetworkAvailable(this))
			mErrorPage.setVisibility(View.VISIBLE);
		else
			mErrorPage.setVisibility(View.GONE);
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

		Log.v(TAG, "reloadData2");
		isUpate = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		/*
		 * 判断是否滚动到底部：firstVisibleItem + visibleItemCount == totalItemCount。
		 * 列表为空时同样满足该条件，从而加载第一页
		 */
		Log.v(TAG, "onScrollonScrollonScroll");
		// Example: the first item shown is 10, 8 rows are visible and there are 18 items, so 10 +
		// 8 == 18 and the next page is requested.
		if ((firstVisibleItem + visibleItemCount == totalItemCount)) {
			if (mDownStatus == 0) {
				if (mPageNo == 1) {
					// 显示刷新界面
					mCenterProgressBar.setVisibility(View.VISIBLE);

				} else {
					// 在底部显示刷新界面
					mBottomProgressBar.setVisibility(View.VISIBLE);
				}
				mDownStatus = 1;
				new DataThread().start();
			}
		} else if (isUpate) {
			// Runs only on scroll events that are not at the bottom; the flag is cleared first so
			// that each set produces one ADAPTER_UPDATE.
			isUpate = false;
			mHandler.sendEmptyMessage(ADAPTER_UPDATE);
		}
	}

	/**
	 * Runs one request on a background thread and posts the result to mHandler as a
	 * PAGE_GET_MESSAGE or GET_CATEGORY message.
	 */
	private class DataThread extends Thread {
		// The tab this thread loads for, taken when it is made: it may run only after the user has
		// switched tabs.
		private final int option = selectOption;
		/**
		 * Field initializers run inside new DataThread() on the main thread, so option and
		 * generation record the state at the moment the load was started.
		 */
		private final int generation = mLoadGeneration;
		// Last-page flag of the page this thread fetched, set by getPageRing.
		private boolean lastPage;

		@Override
		public void run() {

			// Category loads carry no generation; mHandler only checks that the category tab is
			// still selected.
			if (option == SELECT_CATEGORY) {
				List<NetRingCategory> list = getRingCategory();

				Message msg = new Message();
				msg.what = GET_CATEGORY;
				msg.obj = list;
				mHandler.sendMessage(msg);
			} else {
				String act;
				switch (option) {
				case SELECT_JP:
					act = ACT_GOOD;
					break;
				case SELECT_TOP:
					act = ACT_TOP;
					break;
				case SELECT_NEW:
					act = ACT_NEW;
					break;
				default:
					act = ACT_GOOD;
					break;
				}

				// mPageNo is read when the thread runs, not when it was created.
				List<NetRingItem> list = getPageRing(mPageNo, act);
				// 选项已切换时丢弃该结果
				switch (Integer.parseInt(act)) {
				case 510:
					if (selectOption != SELECT_NEW) {
						Log.v(TAG, "返回510");
						return;
					}

					break;

				case 511:
					if (selectOption != SELECT_TOP) {
						Log.v(TAG, "返回511");
						return;
					}
					break;
				case 512:
					if (selectOption != SELECT_JP) {
						Log.v(TAG, "返回512");
						return;
					}
					break;
				}

				Message msg = new Message();
				msg.what = PAGE_GET_MESSAGE;
				msg.obj = list;
				// arg1 carries the last-page flag as 1 or 0; arg2 carries the generation, which
				// mHandler compares with mLoadGeneration.
				msg.arg1 = lastPage ? 1 : 0;
				msg.arg2 = generation;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Created on the main thread with the activity, so handleMessage runs there, and it is the
	 * only place the list data and views change after a load.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PAGE_GET_MESSAGE:
				// A reply from a thread started before the latest tab change or refresh has an
				// older generation and is dropped.
				if (selectOption == SELECT_CATEGORY || msg.arg2 != mLoadGeneration)
					return;
				mListView.setVisibility(View.VISIBLE);
				mListViewCategory.setVisibility(View.GONE);
				// 第一页隐藏中间
				if (mPageNo == 1)
					mCenterProgressBar.setVisibility(View.GONE);
				else
					mBottomProgressBar.setVisibility(View.GONE);

				// After the increment, mPageNo - 1 is the page just loaded: for example, loading
				// page 1 makes mPageNo 2, and 2 - 1 == 1.
				mPageNo++;
				List<NetRingItem> list = (List<NetRingItem>) msg.obj;
				// A null list means the request did not return 200 or the JSON could not be
				// parsed; status 2 stops paging, and the error page appears only when the first
				// page failed.
				if (list == null) {
					if (mPageNo - 1 == 1)
						mErrorPage.setVisibility(View.VISIBLE);
					mDownStatus = 2;
				} else {
					mErrorPage.setVisibility(View.GONE);
					int len = list.size();
					// An empty page leaves mDownStatus unchanged, so paging resumes only if it was
					// already 0.
					if (len > 0) {
						netRingItems.addAll(list);
						mAdapter.notifyDataSetChanged();
						if (mPageNo - 1 == 1)
							mListView.setSelection(0);
						mDownStatus = 0;
					}
					// atLastPage from JSON data
					// mDownStatus set 2
					atLastPage = msg.arg1 == 1;
					if (atLastPage == true)
						mDownStatus = 2;
				}
				break;
			case GET_CATEGORY:
				// Category replies are dropped if the user has left the category tab.
				if (selectOption != SELECT_CATEGORY)
					return;
				mCenterProgressBar.setVisibility(View.GONE);
				mBottomProgressBar.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
				mListViewCategory.setVisibility(View.VISIBLE);
				List<NetRingCategory> listCategory = (List<NetRingCategory>) msg.obj;
				if (listCategory == null) {
					mErrorPage.setVisibility(View.VISIBLE);
				} else {
					mErrorPage.setVisibility(View.GONE);
					// The list is replaced rather than appended, because categories come as one
					// full list.
					netRingCategories.clear();
					netRingCategories.addAll(listCategory);
					Log.v(TAG, "netRingCategories****"
							+ netRingCategories.size());
					mCategoryAdapter.notifyDataSetChanged();

				}
				break;
			case ADAPTER_UPDATE:
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * 分页加载铃声
	 * 
	 * @param pageIndex
	 * @param act
	 * @return
	 */
	private List<NetRingItem> getPageRing(int pageIndex, String act) {

		// Builds the query parameters and performs a blocking GET, so it must run off the main
		// thread. It returns the parsed items, or null on a non-200 status or a JSONException.
		JSONArray items;
		List<NetRingItem> list = null;

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mt", "8");// 请求铃声
		params.put("act", act);// 请求大分类
		params.put("Iv", "2");// 接口版本
		params.put("pi", pageIndex);// 页码
		// 铃声类型
		params.put("ringType", "1");
		params.put("imei", imei);// IMEI码
		params.put("pid", getString(R.string.chanel_product_id));// 产品ID
		params.put("nt", NetTypeUtil.getNetworkType(this));// 网络类型
		// If the package lookup fails, the sv parameter is simply left out of the request.
		try {
			String s = "V"
					+ this.getPackageManager().getPackageInfo("com.nd.sms", 0).versionName;
			params.put("sv", s);// s=版本号
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.v(TAG, "网络类型....." + NetTypeUtil.getNetworkType(this));

		StringHolder response = new StringHolder();
		StringHolder eMsg = new StringHolder();
		int status = HttpRequestProxy.doGet(this.getString(R.string.net_ring_url),
				params, "UTF-8", response, eMsg);

		if (status == 200) {
			JSONObject jor;
			try {
				jor = new JSONObject(response.value);
				jor = jor.getJSONObject("Result");
				boolean last = jor.getBoolean("atLastPage");
				// Passes the last-page flag back to the calling DataThread through its field,
				// because the return value carries only the list; other callers ignore it.
				if (Thread.currentThread() instanceof DataThread)
					((DataThread) Thread.currentThread()).lastPage = last;
				items = jor.getJSONArray("items");
				list = NetRingItem.from(items);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * 获取铃声分类
	 * 
	 * @return
	 */
	private List<NetRingCategory> getRingCategory() {

		// Same parameters and blocking GET as getPageRing but without a page number. It returns
		// null on a non-200 status or any exception.
		List<NetRingCategory> list = null;

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mt", "8");// 请求铃声
		params.put("act", ACT_CATEGORY);// 请求大分类
		params.put("Iv", "2");// 接口版本
		// 铃声类型
		params.put("ringType", "1");
		params.put("imei", imei);// IMEI码
		params.put("pid", getString(R.string.chanel_product_id));// 产品ID
		params.put("nt", NetTypeUtil.getNetworkType(this));// 网络类型
		try {
			String s = "V"
					+ this.getPackageManager().getPackageInfo("com.nd.sms", 0).versionName;
			params.put("sv", s);// s=版本号
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.v(TAG, "网络类型....." + NetTypeUtil.getNetworkType(this));

		StringHolder response = new StringHolder();
		StringHolder eMsg = new StringHolder();
		int status = HttpRequestProxy.doGet(
				this.getString(R.string.net_ring_category_url), params,"UTF-8",
				response, eMsg);

		if (status == 200) {
			JSONObject jor;
			JSONArray items;
			try {
				Log.v(TAG, "**Category*response.value" + response.value);

				jor = new JSONObject(response.value);
				// Here Result is an array of categories, whereas in the page reply it is an object
				// that holds items and atLastPage.
				items = jor.getJSONArray("Result");
				list = NetRingCategory.fromJSONArray(items);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	private void reloadData() {
		// Does not change mDownStatus; refresh sets it to 1 before calling this, while initChange
		// leaves it at 0.
		new DataThread().start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_jp:
			setViewUnselect();
			mTvJp.setSelected(true);
			mListView.setVisibility(View.GONE);
			mListViewCategory.setVisibility(View.GONE);
			selectOption = SELECT_JP;
			initChange();
			break;
		case R.id.tv_catgory:
			setViewUnselect();
			mTvCatgory.setSelected(true);
			mListView.setVisibility(View.GONE);
			mListViewCategory.setVisibility(View.VISIBLE);
			selectOption = SELECT_CATEGORY;
			// 已有分类数据时直接显示，不再请求
			if ((netRingCategories != null) && netRingCategories.size() > 0) {
				mCenterProgressBar.setVisibility(View.GONE);
				mBottomProgressBar.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
				mListViewCategory.setVisibility(View.VISIBLE);
				return;
			}
			break;
		case R.id.tv_top:
			setViewUnselect();
			mTvTop.setSelected(true);
			mListView.setVisibility(View.GONE);
			mListViewCategory.setVisibility(View.GONE);
			selectOption = SELECT_TOP;
			initChange();
			break;
		case R.id.tv_new:
			setViewUnselect();
			mTvNew.setSelected(true);
			mListView.setVisibility(View.GONE);
			mListViewCategory.setVisibility(View.GONE);
			selectOption = SELECT_NEW;
			initChange();
			break;

		}
		// Every tab click reaches here except the cached-category case, and each one starts a load
		// for the newly selected tab.
		mCenterProgressBar.setVisibility(View.VISIBLE);
		Log.v(TAG, "reloadData1");
		reloadData();
	}

	/**
	 * 设置未选中
	 */
	private void setViewUnselect() {
		mTvCatgory.setSelected(false);
		mTvJp.setSelected(false);
		mTvTop.setSelected(false);
		mTvNew.setSelected(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the detail screen for the tapped category, passing its tags and name.
		NetRingCategory category = (NetRingCategory) mCategoryAdapter
				.getItem(position);
		Intent intent = NetRingCategoryDetailActivity.createIntent(this,
				category.getTags(), category.getName());
		startActivity(intent);
	}

}

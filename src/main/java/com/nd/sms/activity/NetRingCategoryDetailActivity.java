/*
 * Shows a paged ringtone list for one category, with three tabs, each backed by a URL from the
 * intent that createIntent builds. A DataThread starts when onScroll sees the list's end or a tab
 * is clicked. It fetches the selected tab's current page over HTTP and posts the items, a load
 * generation and a last-page flag to mHandler. On the UI thread the handler drops stale replies,
 * appends items to the list shared with the adapter, advances mPageNo and sets mDownStatus, which
 * gates further loads.
 */
package com.nd.sms.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.holders.StringHolder;
import com.nd.sms.net.HttpRequestProxy;
import com.nd.sms.netring.CategoryListTag;
import com.nd.sms.netring.NetRingItem;
import com.nd.sms.netring.RingAdapter;
import com.nd.util.NetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetRingCategoryDetailActivity extends ThemeBaseActivity implements
		AbsListView.OnScrollListener,
		View.OnClickListener {
	private static final String TAG = "NetRingCategoryDetailActivity";
	/**
	 * Intent extra keys that createIntent writes and initView reads.
	 */
	private static final String CATEGORY_JP = "CATEGORY_JP";
	private static final String CATEGORY_TOP = "CATEGORY_TOP";
	private static final String CATEGORY_NEW = "CATEGORY_NEW";
	private static final String CATEGORY_NAME = "CATEGORY_NAME";
	private TextView mTvTop;
	private TextView mTvNew;
	private TextView mTvJp;
	private TextView mTitle;
	private TextView mBtnRef;
	private String categoryName;
	private String categoryUrlJp; // 精品铃声
	private String categoryUrlTop;
	private String categoryUrlNew;

	private RingAdapter mAdapter;
	/**
	 * Shared with mAdapter and changed only on the UI thread (handler, refresh, initChange), each
	 * time followed by notifyDataSetChanged; getPageRing's local of the same name is a separate
	 * list.
	 */
	private List<NetRingItem> netRingItems;

	private ListView mListView;
	private View mBottomProgressBar;
	private View mCenterProgressBar;
	private View mErrorPage;

	private TextView mBtnSetNet;
	/**
	 * 0 lets onScroll start a fetch, 1 means a fetch is in flight, 2 means loading stopped after a
	 * failure or the last page.
	 */
	private int mDownStatus;

	/**
	 * Next page to fetch, 1-based; the handler increments it for each accepted reply.
	 */
	private int mPageNo;

	private boolean atLastPage;

	private static final int SELECT_JP = 1; // 精品铃声
	private static final int SELECT_TOP = 2; // top排行
	private static final int SELECT_NEW = 3; // 最新更新

	/**
	 * Written by onClick on the UI thread and read by DataThread on its worker thread.
	 */
	private int selectOption = SELECT_JP;

	/** Moved on at every tab change so that replies to requests started before it are dropped. */
	private int mLoadGeneration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_ring_category_detail_list);

		initView();
	}

	private void initView() {
		Intent intent = getIntent();
		if (intent != null) {
			this.categoryUrlJp = intent.getStringExtra(CATEGORY_JP);
			this.categoryUrlNew = intent.getStringExtra(CATEGORY_NEW);
			this.categoryUrlTop = intent.getStringExtra(CATEGORY_TOP);
			this.categoryName = intent.getStringExtra(CATEGORY_NAME);
		}
		// 标题
		mTitle = (TextView) this.findViewById(R.id.title);
		mTitle.setText(categoryName);

		selectOption = SELECT_JP;
		mPageNo = 1;
		mDownStatus = 0;
		netRingItems = new ArrayList<NetRingItem>();
		mAdapter = new RingAdapter(this, netRingItems);

		mCenterProgressBar = findViewById(R.id.center_progressbar);
		mBottomProgressBar = findViewById(R.id.bottom_progressbar);
		mErrorPage = findViewById(R.id.error_page);

		mBtnSetNet = (TextView) findViewById(R.id.btn_net_set);

		mBtnRef = (TextView) findViewById(R.id.btnlist_refresh);

		mListView = (ListView) findViewById(R.id.listview);

		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);

		mTvJp = (TextView) findViewById(R.id.tv_jp);
		mTvTop = (TextView) findViewById(R.id.tv_top);
		mTvNew = (TextView) findViewById(R.id.tv_new);
		mTvJp.setSelected(true);
		mTvTop.setSelected(false);
		mTvNew.setSelected(false);
		mTvJp.setOnClickListener(this);
		mTvTop.setOnClickListener(this);
		mTvNew.setOnClickListener(this);

		if (!NetUtils.isNetworkAvailable(this)) {
			mErrorPage.setVisibility(View.VISIBLE);
		}

		else {
			mErrorPage.setVisibility(View.GONE);
		}

		mBtnSetNet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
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

	/**
	 * Resets paging so the next end-of-list onScroll fetches page 1; unlike initChange it leaves
	 * mLoadGeneration alone, so a reply already in flight is still accepted.
	 */
	protected void refresh() {
		mPageNo = 1;
		mDownStatus = 0;
		netRingItems.clear();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Also notifies the adapter; the tab handlers hide the list until the first page of the new
	 * tab arrives.
	 */
	protected void initChange() {
		mPageNo = 1;
		mDownStatus = 0;
		// Replies from threads created before this point now fail the handler's generation check.
		mLoadGeneration++;
		netRingItems.clear();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		Log.v(TAG, "onScrollonScrollonScroll");
		// Also true for an empty list (0 + 0 == 0); with 20 items, first visible 12 and 8 visible,
		// 12 + 8 == 20 triggers a load.
		if (firstVisibleItem + visibleItemCount == totalItemCount) // 是否到最底端
		{
			if (mDownStatus != 0) {
				return;
			}

			if (mPageNo == 1) {
				mCenterProgressBar.setVisibility(View.VISIBLE);
			} else {
				mBottomProgressBar.setVisibility(View.VISIBLE);
			}

			// Set before starting the thread so later scroll callbacks don't start a second fetch.
			mDownStatus = 1;
			new DataThread().start();

		}
	}

	/**
	 * Built on the UI thread with the default constructor, so handleMessage runs there and may
	 * touch views and netRingItems.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PAGE_GET_MESSAGE:
				if (msg.arg1 != mLoadGeneration) {
					return;
				}

				mListView.setVisibility(View.VISIBLE);

				if (mPageNo == 1) {
					mCenterProgressBar.setVisibility(View.GONE);
				} else {
					mBottomProgressBar.setVisibility(View.GONE);
				}

				// Incremented before the null check, so mPageNo - 1 below is the page this reply
				// held: the first reply moves 1 to 2, and 2 - 1 == 1.
				mPageNo++;

				List<NetRingItem> entities = (List<NetRingItem>) msg.obj;

				// A null list means the tab has no URL, the HTTP status was not 200 or the JSON could
				// not be parsed; loading stops, and the error page is shown only if nothing has loaded
				// yet.
				if (entities == null) {
					if (mPageNo - 1 == 1) {
						mErrorPage.setVisibility(View.VISIBLE);
					}

					mDownStatus = 2;
					return;
				}

				mErrorPage.setVisibility(View.GONE);

				int len = entities.size();

				// An empty page leaves mDownStatus unchanged; only a non-empty page sets it back
				// to 0.
				if (len > 0) {
					netRingItems.addAll(entities);
					mAdapter.notifyDataSetChanged();

					// first page just loaded
					if (mPageNo - 1 == 1) {
						mListView.setSelection(0);
					}

					mDownStatus = 0;
				}

				// The last-page flag of the page this reply holds, set by getPageRing.
				atLastPage = msg.arg2 == 1;
				// Overrides the 0 set above, so the final page stops further scroll loads.
				if (atLastPage) {
					mDownStatus = 2;
				}

				break;
			}
		}
	};

	private class DataThread extends Thread {
		/**
		 * Captured when the thread object is constructed on the UI thread, not when run starts.
		 */
		private final int mGeneration = mLoadGeneration;
		// Last-page flag of the page this thread fetched, set by getPageRing.
		private boolean lastPage;
		@Override
		public void run() {
			String categoryUrl_chose;
			switch (selectOption) {
			case SELECT_JP:
				categoryUrl_chose = categoryUrlJp;
				break;
			case SELECT_TOP:
				categoryUrl_chose = categoryUrlTop;
				break;
			case SELECT_NEW:
				categoryUrl_chose = categoryUrlNew;
				break;
			default:
				categoryUrl_chose = categoryUrlJp;
				break;
			}

			// A category without this tab's list has no URL for it: the tab shows the error page.
			if (categoryUrl_chose == null) {
				// A null obj with arg2 0 makes the handler treat this as a failed page.
				mHandler.sendMessage(mHandler.obtainMessage(PAGE_GET_MESSAGE, mGeneration, 0));
				return;
			}

			// mPageNo is read here on the worker thread, after the thread has started.
			List<NetRingItem> entities = getPageRing(mPageNo,
					categoryUrl_chose);

			// make sure we are at the same page, if we are quickly switch
			// between different categories
			if (!((SELECT_JP != selectOption || categoryUrl_chose
					.equals(categoryUrlJp))
					&& (SELECT_TOP != selectOption || categoryUrl_chose
							.equals(categoryUrlTop))
					&& (SELECT_NEW != selectOption || categoryUrl_chose
							.equals(categoryUrlNew)))) {
				return;
			}

			Message msg = new Message();
			msg.what = PAGE_GET_MESSAGE;
			msg.obj = entities;
			msg.arg1 = mGeneration;
			// lastPage was written by getPageRing on this same thread.
			msg.arg2 = lastPage ? 1 : 0;

			mHandler.sendMessage(msg);
		}
	}

	private void reloadData() {
		new DataThread().start();
	}

	private List<NetRingItem> getPageRing(int pageIndex, String categoryUrl) {
		List<NetRingItem> netRingItems = null;

		Map map = new HashMap();
		map.put("mt", "8");
		map.put("pi", pageIndex);

		StringHolder response = new StringHolder();
		StringHolder error = new StringHolder();
		int code = HttpRequestProxy.doGet(categoryUrl, map, "UTF-8", response,
				error);

		// The result stays null unless the status is 200 and the body parses as JSON with a Result
		// object holding atLastPage and an items array.
		if (code == 200) {
			try {
				JSONObject jsonObj = new JSONObject(response.value);
				JSONObject jsonResult = jsonObj.getJSONObject("Result");
				boolean last = jsonResult.getBoolean("atLastPage");
				// The list is the only return value, so the flag reaches the calling DataThread
				// through its field; on any other thread it is dropped.
				if (Thread.currentThread() instanceof DataThread)
					((DataThread) Thread.currentThread()).lastPage = last;
				JSONArray jsonArray = jsonResult.getJSONArray("items");
				netRingItems = NetRingItem.from(jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return netRingItems;
	}

	private static final int PAGE_GET_MESSAGE = 100;

	/**
	 * 设置所有TextView未被选中
	 * */
	private void setViewUnselect() {
		mTvJp.setSelected(false);
		mTvTop.setSelected(false);
		mTvNew.setSelected(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_jp:
			setViewUnselect();
			mTvJp.setSelected(true);
			mListView.setVisibility(View.GONE);
			selectOption = SELECT_JP;
			initChange();
			break;
		case R.id.tv_top:
			setViewUnselect();
			mTvTop.setSelected(true);
			mListView.setVisibility(View.GONE);
			selectOption = SELECT_TOP;
			initChange();
			break;
		case R.id.tv_new:
			setViewUnselect();
			mTvNew.setSelected(true);
			mListView.setVisibility(View.GONE);
			initChange();
			selectOption = SELECT_NEW;
			break;

		default:
			break;
		}
		// Loads the new tab's first page at once instead of waiting for onScroll; mPageNo is 1
		// after initChange, so the handler hides this centered spinner.
		mCenterProgressBar.setVisibility(View.VISIBLE);
		Log.v(TAG, "reloadData1");
		reloadData();
	}

	public static Intent createIntent(Context pContext, List<CategoryListTag> categorys, String categoryName) {
		Intent intent = new Intent(pContext, NetRingCategoryDetailActivity.class);
		// Tags matching none of the three labels are ignored, a repeated label keeps the later
		// URL, and an absent label leaves that extra unset, which DataThread reads as null.
		for(CategoryListTag bean : categorys) {
			String name = bean.getTagName();
			if(name.equals("精品铃声")) {
				intent.putExtra(CATEGORY_JP, bean.getUrl());
			} else if(name.equals("最近更新")) {
				intent.putExtra(CATEGORY_NEW, bean.getUrl());
			} else if(name.equals("排行榜")) {
				intent.putExtra(CATEGORY_TOP, bean.getUrl());
			}
		}
		intent.putExtra(CATEGORY_NAME, categoryName);
		return intent;
	}
}

/*
 * Shows a paged grid of downloadable themes fetched from a web service, and downloads the chosen
 * theme packages, stores them and hands them to the system installer. refreshNetSkinlist requests
 * list pages on a background thread and delivers them to mHandler, which appends them to
 * mThemeList and advances mPageNo. mDownStatus gates these requests so only one page load runs at
 * a time. A download click goes through onClick and downloadStyle, which record the skin in the
 * shared mDownloadings map and start a DownloadThread that posts progress, success or failure
 * messages back to mHandler. ThemeAdapter reads mDownloadings when binding, so an item keeps
 * showing its progress after its view is rebuilt.
 */
package com.nd.sms.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.sms.R;
import com.nd.sms.database.SkinDataTable;
import com.nd.sms.net.WebServicesHandler;
import com.nd.sms.skin.NetSkin;
import com.nd.sms.ui.CustomDialog;
import com.nd.sms.util.AsyncImageLoader;
import com.nd.util.Log;
import com.nd.util.PromptUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

/**
 * 联网下载主题活动类
 */
public class NetWorkTheme extends ThemeBaseActivity implements View.OnClickListener {

	// 日志标签
	private static final String TAG = "NetworkTheme";

	// 创建意图
	public static Intent createIntent(Context context, int scope) {
		// onCreate reads the scope extra back into mThemeScope; a missing extra yields 0.
		Intent intent = new Intent(context, NetWorkTheme.class);
		intent.putExtra("scope", scope);
		return intent;
	}

	// 下载中的主题项
	static class DownloadingItem {
		/**
		 * style is the skin being fetched. progressHint holds the last progress text shown and
		 * stays null until the first progress message. bindView refreshes position each time the
		 * item is bound.
		 */
		public NetSkin style;
		public String progressHint;
		public int position;

		public DownloadingItem(NetSkin style, int position) {
			this.style = style;
			this.position = position;
		}
	};

	// 主题视图场景
	private int mThemeScope;
	// 下载中的主题列表
	private static HashMap<Integer, DownloadingItem> mDownloadings = new HashMap<Integer, DownloadingItem>();
	// 主题列表
	private List<NetSkin> mThemeList;
	// 主题数据更新适配器
	private ThemeAdapter mAdapter;
	// 当前页码
	private int mPageNo = 1;
	// 每页的主题数目
	private static final int PAGE_SIZE = 8;
	// 缩放图显示页的布局填充器
	private LayoutInflater mInflater;
	/**
	 * The center bar shows while the first page loads and the bottom bar while a later page loads;
	 * see showDownloadView.
	 */
	private View mCenterProgressBar;
	private View mBottomProgressBar;

	private GridView mGridView;
	// 数据库操作工具
	private SkinDataTable skinDbUtil;
	// 下载状态
	private int mDownStatus;
	// 下载完成
	private static final int DOWN_STYLES_COMPLETE = 100;
	// 下载失败
	private static final int DOWN_STYLES_FAILED = 101;
	// 下载中
	private static final int DOWN_STYLE_PROGRESS = 102;

	// 单条主题下载成功
	private static final int DOWN_STYLE_SUCCESS = 103;
	private static final int DOWN_STYLE_FAILED = 104;
	/**
	 * Single-download results carry the skin id in the message Bundle under this key, because obj
	 * already holds the download button view.
	 */
	private static final String HANDLE_SKIN_ID = "HANDLE_SKIN_ID";

	// 当前主题类型
	protected int mType = 1;

	// 按钮 控件类
	private TextView noDataText;
	private View gridViewParent;
	private View noDataView;
	private Button btn_new;
	private Button btn_downcount;

	// 设置显示数据视图
	private void setShowView(boolean hasData, String text) {
		// refreshNetSkinlist always calls this with true, so a new load brings the grid back after
		// an empty result.
		if (hasData) {
			gridViewParent.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		} else {
			gridViewParent.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			noDataText.setText(text);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.theme_net_download);
		// 主题存储数据库实例化
		skinDbUtil = new SkinDataTable(this);
		// 获取意图中的主题场景
		mThemeScope = getIntent().getIntExtra("scope", 0);
		// 中间的进度条和底部的进度条
		mCenterProgressBar = findViewById(R.id.center_progressbar);
		mBottomProgressBar = findViewById(R.id.bottom_progressbar);
		// 获取控件,设置相应的监听器
		btn_new = (Button) findViewById(R.id.btn_new);
		// Switching to this tab restarts at page 1. A status of 2 (last page reached or last load
		// failed) is cleared so the reload can start. A status of 1 is left as it is, so the
		// running request's stale reply triggers the reload in mHandler.
		btn_new.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mType = 1;
				mPageNo = 1;
				if (mDownStatus == 2) {
					mDownStatus = 0;
				}
				btn_new.setSelected(mType == 1);
				btn_downcount.setSelected(mType == 2);
				refreshNetSkinlist();
			}
		});
		btn_downcount = (Button) findViewById(R.id.btn_downcount);
		// Works like the other tab but with type 2; mType and the page number are sent as sType
		// and pNo.
		btn_downcount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mType = 2;
				mPageNo = 1;
				if (mDownStatus == 2) {
					mDownStatus = 0;
				}
				btn_new.setSelected(mType == 1);
				btn_downcount.setSelected(mType == 2);
				refreshNetSkinlist();
			}
		});
		// 设置按钮选中状态
		btn_new.setSelected(mType == 1);
		btn_downcount.setSelected(mType == 2);

		gridViewParent = findViewById(R.id.theme_grid);
		noDataView = findViewById(R.id.no_data_view);
		noDataText = (TextView) findViewById(R.id.no_data_text);

		// Page 1 and status 0 let the first refresh show the center bar and start a request.
		mPageNo = 1;
		mDownStatus = 0;
		// 填充器初始化
		mInflater = LayoutInflater.from(this);
		mGridView = (GridView) findViewById(R.id.skinlist);
		// 设置滑动监听器
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			// 滑动到底部时加载下一页
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires when the last item is visible; an empty grid also matches, since 0 + 0 ==
				// 0. onCreate never calls refreshNetSkinlist itself. Repeated calls start nothing
				// extra, because a request only starts while mDownStatus is 0.
				if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
					refreshNetSkinlist();
				}
			}
		});

		mThemeList = new ArrayList<NetSkin>();
		mAdapter = new ThemeAdapter();

		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A toolbar's tag is true while its skin downloads. Tapping an item opens its
				// toolbar with the download button and closes the other open toolbars, but
				// toolbars tagged true are never closed here.
				View toolbar = view.findViewById(R.id.skinitem_option);
				if (toolbar.getVisibility() != View.VISIBLE) {
					for (int i = 0; i < parent.getChildCount(); i++) {
						View child = parent.getChildAt(i);
						View v = child.findViewById(R.id.skinitem_option);
						if (v.getVisibility() == View.VISIBLE) {
							if (!((Boolean) v.getTag())) {
								v.setVisibility(View.GONE);
							}
						}
					}

					toolbar.setVisibility(View.VISIBLE);
					toolbar.findViewById(R.id.skin_progress).setVisibility(
							View.GONE);
					toolbar.findViewById(R.id.download_button).setVisibility(
							View.VISIBLE);
				} else {
					// A second tap closes the item's own toolbar unless a download is running.
					if (!((Boolean) toolbar.getTag())) {
						toolbar.setVisibility(View.GONE);
					}
				}
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, Menu.FIRST + 1, 1,
				getResources().getString(R.string.refresh));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		boolean ret = false;
		switch (aItem.getItemId()) {
		case Menu.FIRST + 1:
			// Refresh reloads from page 1 like the tabs, keeping the current type.
			mPageNo = 1;
			if (mDownStatus == 2) {
				mDownStatus = 0;
			}
			refreshNetSkinlist();
			break;
		default:
			break;
		}
		return ret;
	}

	// 刷新网络主题列表
	private void refreshNetSkinlist() {
		setShowView(true, "");
		// mDownStatus is 0 when idle with more pages possible, 1 while a request runs, and 2 after
		// the last page or a failed load; only 0 starts a new request.
		if (0 == mDownStatus) {
			mDownStatus = 1;
			showDownloadView();
			// type and page are captured now and echoed back in arg1 and arg2, so mHandler can
			// tell whether the reply still matches mType and mPageNo.
			final int type = mType;
			final int page = mPageNo;
			new Thread(new Runnable() {
				// 在后台线程中请求主题列表
				public void run() {
					try {
						// 参数为键值对
						LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
						// Scope 0 sends pId 7 and any other scope sends 8; cId is always 0.
						if (0 == mThemeScope) {
							parameters.put("pId", 7);
						} else {
							parameters.put("pId", 8);
						}
						parameters.put("cId", 0);
						parameters.put("pNo", page);
						parameters.put("pSize", PAGE_SIZE);
						parameters.put("sType", type);
						Log.v(TAG, "FindSkinList" + parameters.toString());
						String response = WebServicesHandler.query(
								"FindSkinListV2", parameters);
						Log.v(TAG, "FindSkinList response:" + response);
						// A null or empty reply is reported as a completed page with a null obj,
						// which mHandler treats as no more data. A JSON parse error goes to the
						// catch and reports failure.
						if (null != response && !response.equals("")) {
							Message msg = new Message();
							// 获取JSON数组
							JSONArray jsonstyles = new JSONArray(response);
							msg.what = DOWN_STYLES_COMPLETE;
							msg.arg1 = type;
							msg.arg2 = page;
							msg.obj = NetSkin.from(jsonstyles);
							mHandler.sendMessage(msg);
						} else {
							mHandler.sendMessage(mHandler.obtainMessage(
									DOWN_STYLES_COMPLETE, type, page));
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						e.fillInStackTrace();
						mHandler.sendMessage(mHandler.obtainMessage(
								DOWN_STYLES_FAILED, type, page));
					}
				}
			}).start();
		}
	}

	// 点击监听
	public void onClick(View view) {
		if (view.getId() == R.id.download_button) {
			final View v = view;
			// The button carries its NetSkin and grid position as tags set in bindView.
			final NetSkin style = (NetSkin) v
					.getTag(R.id.skind_download_tag_first);
			final int position = (Integer) v
					.getTag(R.id.skind_download_tag_second);

			Log.v(TAG, "******EnName" + style.getTitle());
			// If the skin is already recorded for this scope, the user must confirm before it is
			// downloaded again; No just closes the dialog.
			if (skinDbUtil.skinExists(this, style, mThemeScope)) {
				CustomDialog.Builder cb = new CustomDialog.Builder(this);
				CustomDialog cdlg = cb.setTitle(getString(R.string.prompt))
						.setMessage(
								String.format(getString(R.string.theme_exist),
										style.getDescription()))
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										downloadStyle(v, style, position);
										dialog.dismiss();
									}
								})
						.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create();
				cdlg.show();
			} else {
				downloadStyle(v, style, position);
			}
		}
	}

	// 下载样式
	private void downloadStyle(View v, NetSkin style, int position) {
		// v is the download button, so its parent is the item toolbar that holds the progress
		// views.
		View toolbar = (View) v.getParent();
		View progress = toolbar.findViewById(R.id.skin_progress);
		// 当前进度设置
		TextView progressHint = (TextView) progress
				.findViewById(R.id.current_progress);
		progressHint.setText(String.format(getString(R.string.download_percent),
				"0"));
		// 控件可见性设置
		progress.setVisibility(View.VISIBLE);
		v.setVisibility(View.GONE);
		// Tag true keeps the toolbar open against item clicks and marks it as downloading.
		toolbar.setTag(Boolean.valueOf(true));
		// The map entry is added before the thread starts, so progress messages for this id find
		// it.
		synchronized (mDownloadings) {
			mDownloadings.put(Integer.valueOf(style.getId()),
					new DownloadingItem(style, position));
		}
		new DownloadThread(v, style).start();
	}

	// 主题更新Adapter
	class ThemeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mThemeList.size();
		}

		@Override
		public Object getItem(int position) {
			return mThemeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mThemeList.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every call inflates a fresh item view and never reuses convertView, so each view
			// gets its listener and tags set anew.
			View view = mInflater.inflate(R.layout.theme_selector_net_item,
					null);
			ViewHolder holder = new ViewHolder();
			holder.toolbar = view.findViewById(R.id.skinitem_option);
			holder.captionView = (TextView) view
					.findViewById(R.id.info_skinitem);
			holder.imageView = (ImageView) view.findViewById(R.id.img_skinitem);
			holder.priceView = (TextView) view.findViewById(R.id.txt_price);
			holder.downloadButton = (TextView) view
					.findViewById(R.id.download_button);
			holder.progressBar = view.findViewById(R.id.skin_progress);
			holder.progressHint = (TextView) view
					.findViewById(R.id.current_progress);
			holder.downloadButton.setOnClickListener(NetWorkTheme.this);
			view.setTag(holder);
			bindView(position, holder);
			return view;
		}

		private void bindView(int pos, final ViewHolder holder) {
			NetSkin style = mThemeList.get(pos);
			if (null != style) {
				holder.captionView.setText(style.getDescription());
				String url = style.getPrevImageFile();

				AsyncImageLoader.getInstance().loadDrawable(NetWorkTheme.this,
						url, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								if (imageDrawable != null) {
									holder.imageView
											.setImageDrawable(imageDrawable);
								}
							}
						});

				// A price above 0 is shown formatted; 0 or less shows the no-price text.
				if (style.getPrice() > 0) {
					String price = String.format(getString(R.string.price),
							String.valueOf(style.getPrice()));
					holder.priceView.setText(price);
				} else {
					holder.priceView.setText(getString(R.string.noprice));
				}

				holder.downloadButton.setTag(R.id.skind_download_tag_first,
						style);
				holder.downloadButton.setTag(R.id.skind_download_tag_second,
						Integer.valueOf(pos));

				// An item whose skin id is in mDownloadings is drawn in its downloading state with
				// the last progress text, and its stored position is updated to the new index.
				// Other items get a closed toolbar with tag false, which the item-click listener
				// casts to Boolean.
				DownloadingItem downloading = null;
				synchronized (mDownloadings) {
					downloading = mDownloadings.get(style.getId());
				}
				if (null != downloading) {
					holder.toolbar.setVisibility(View.VISIBLE);
					holder.toolbar.setTag(Boolean.valueOf(true));
					holder.downloadButton.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.progressHint.setText(downloading.progressHint);

					downloading.position = pos;
				} else {
					holder.toolbar.setVisibility(View.GONE);
					holder.toolbar.setTag(Boolean.valueOf(false));
				}
			}
		}
	}

	// 信息持有器
	static class ViewHolder {
		public View toolbar;
		public ImageView imageView;
		public TextView captionView;
		public TextView priceView;
		public TextView downloadButton;
		public TextView progressHint;
		public View progressBar;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Example: a page-1 request for type 1 is running when the user picks type 2. The
			// reply arrives with arg1 1 while mType is 2, so it is dropped, mDownStatus returns to
			// 0 and type 2 page 1 is requested.
			if ((msg.what == DOWN_STYLES_COMPLETE || msg.what == DOWN_STYLES_FAILED)
					&& (msg.arg1 != mType || msg.arg2 != mPageNo)) {
				// 已过时的列表结果，按当前类型和页码重新请求
				mBottomProgressBar.setVisibility(View.GONE);
				mDownStatus = 0;
				refreshNetSkinlist();
				return;
			}
			if (msg.what == DOWN_STYLES_COMPLETE) {
				// Page 1 replaces the list instead of appending to it. dismissDownloadView runs
				// before mPageNo grows, so it hides the same bar that showDownloadView showed.
				if (mPageNo == 1) {
					mThemeList.clear();
				}
				dismissDownloadView();
				mPageNo += 1;
				@SuppressWarnings("unchecked")
				List<NetSkin> styles = (List<NetSkin>) msg.obj;
				if (null == styles) {
					mDownStatus = 2;
					// 页码已加一，2 表示刚加载的是首页
					if (mPageNo == 2) {
						setShowView(false, getString(R.string.no_theme_data));
					}
					return;
				}
				int size = styles.size();
				if (size > 0) {
					mThemeList.addAll(styles);
					mAdapter.notifyDataSetChanged();
				} else if (mPageNo == 2) {
					setShowView(false, getString(R.string.no_theme_data));
				}
				// Only a full page of PAGE_SIZE items allows another request. Example: 8 items on
				// page 1 leave mPageNo at 2 and status 0; 3 items on page 2 set status 2, and
				// scrolling stops loading.
				if (PAGE_SIZE == size) {
					mDownStatus = 0;
				} else {
					mDownStatus = 2;
				}
			} else if (msg.what == DOWN_STYLES_FAILED) {
				dismissDownloadView();
				// A failed load sets 2, so scrolling does not retry; the tabs or the refresh menu
				// reset it.
				mDownStatus = 2;
				PromptUtils.showToast(NetWorkTheme.this, Toast.LENGTH_SHORT,
						getResources().getString(R.string.download_failed));
			} else if (msg.what == DOWN_STYLE_PROGRESS) {
				int skinid = msg.arg1;
				int progress = msg.arg2;
				DownloadingItem item = null;
				synchronized (mDownloadings) {
					item = mDownloadings.get(Integer.valueOf(skinid));
				}
				if (null != item) {
					// obj is the download button, and its parent toolbar holds the progress text.
					// Keeping the text in item.progressHint lets bindView restore it on a rebuilt
					// view.
					View child = (View) msg.obj;
					View parent = (View) child.getParent();
					View dview = parent.findViewById(R.id.skin_progress);
					TextView progressHint = (TextView) dview
							.findViewById(R.id.current_progress);
					// 100 means all expected bytes arrived, so the text switches to installing
					// while the package is handed over.
					if (progress < 100) {
						item.progressHint = String.format(
								getString(R.string.download_percent), progress);
					} else {
						item.progressHint = getResources().getString(
								R.string.installing);
					}
					progressHint.setText(item.progressHint);
				}
			} else if (msg.what == DOWN_STYLE_SUCCESS) {
				// -10 is the default when the key is absent, and such messages are ignored.
				int skinid = msg.getData().getInt(HANDLE_SKIN_ID, -10);
				if (skinid != -10) {
					final LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
					parameters.put("skinId", skinid);
					// 网络请求不能在主线程
					new Thread() {
						public void run() {
							Boolean response = WebServicesHandler.execute(
									"DownloadSkinNum", parameters);
							Log.v(TAG, "下载完成向服务端发送下载统计数据=" + response);
						}
					}.start();
					synchronized (mDownloadings) {
						DownloadingItem item = mDownloadings.get(Integer
								.valueOf(skinid));
						if (null != item) {
							View child = (View) msg.obj;
							View parent = (View) child.getParent();
							// Hides the toolbar, clears its downloading tag and drops the map
							// entry, so rebinding shows the item as idle.
							parent.setVisibility(View.GONE);
							parent.setTag(Boolean.valueOf(false));
							mDownloadings.remove(Integer.valueOf(skinid));
						}
					}
				}
			} else if (msg.what == DOWN_STYLE_FAILED) {
				int skinid = msg.getData().getInt(HANDLE_SKIN_ID, -10);
				synchronized (mDownloadings) {
					DownloadingItem item = mDownloadings.get(Integer
							.valueOf(skinid));
					if (null != item) {
						View child = (View) msg.obj;
						View parent = (View) child.getParent();
						parent.setVisibility(View.GONE);
						parent.setTag(Boolean.valueOf(false));

						// The partial file is named by the last path segment of the style URL, the
						// same name DownloadThread writes before renaming. Example: a URL ending
						// in /blue.apk gives blue.apk under the skin path.
						String apkname = item.style.getStyleFile().substring(
								item.style.getStyleFile().lastIndexOf(
										File.separator) + 1,
								item.style.getStyleFile().length());
						String skinpath = getSkinPath();
						File skinfile = new File(skinpath, apkname);
						Log.v(TAG, "skin file =" + skinfile.getPath());
						if (skinfile.exists()) {
							Log.v(TAG, "delete file =" + skinfile.getPath());
							skinfile.delete();
						}
						mDownloadings.remove(Integer.valueOf(skinid));

						PromptUtils.showToast(NetWorkTheme.this,
								Toast.LENGTH_LONG, item.style.getDescription()
										+ getResources().getString(
												R.string.download_failed));
					}
				}
			}
			super.handleMessage(msg);
		}
	};

	// 下载线程
	class DownloadThread extends Thread {

		/**
		 * v is the clicked download button; it goes back in every message so mHandler can reach
		 * the item toolbar.
		 */
		private NetSkin mStyle;
		private View v;

		public DownloadThread(View v, NetSkin style) {
			mStyle = style;
			this.v = v;
		}

		public void run() {
			String url = mStyle.getStyleFile();
			Log.v(TAG, "styleurl=" + url);
			String skinpath = getSkinPath();
			String file;
			Log.v(TAG, "************skinPath:" + skinpath);
			try {
				// The slice keeps the leading separator, so the file lands directly under
				// skinpath. A URL with no separator makes substring throw, and the catch reports
				// failure.
				file = skinpath + url.substring(url.lastIndexOf(File.separator));
				Log.v(TAG, file);
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet hg = new HttpGet(url);
				HttpResponse response = httpclient.execute(hg);
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						FileOutputStream output = null;
						InputStream is = null;
						try {
							int length = 0;
							File f = new File(file);
							// An old file of the same name is removed before writing.
							if (f.exists()) {
								f.delete();
							}
							output = new FileOutputStream(f);
							is = entity.getContent();
							long filesize = entity.getContentLength();
							Log.v(TAG, "fileSize=" + filesize);
							// Without a usable Content-Length, the size from the skin's metadata
							// is used.
							if (filesize <= 0) {
								filesize = (long) mStyle.getFileSize();
							}
							byte[] b = new byte[1024];
							long total = 0;
							int progress = 0;
							while ((length = is.read(b)) != -1) {
								output.write(b, 0, length);
								// 计算当前的下载进度
								total += length;
								// Example: a filesize of 4096 with reads of 1024 bytes gives 25,
								// 50, 75 and 100. A message is sent only when the whole percent
								// rises, not on every read.
								int progress2 = (int) (total * 100.0 / filesize);
								if (progress2 > progress) {
									progress = progress2;
									Log.v(TAG, "progress=" + progress);
									Message msg = new Message();
									msg.what = DOWN_STYLE_PROGRESS;
									msg.arg1 = mStyle.getId();
									msg.arg2 = progress;
									msg.obj = v;
									mHandler.sendMessage(msg);
								}
							}
							output.flush();
							output.close();
							is.close();
						} finally {
							// The streams are closed again here, so they are released even when a
							// read or write throws, and the entity is consumed even if closing the
							// output fails.
							try {
								if (output != null) {
									output.close();
								}
							} finally {
								if (is != null) {
									is.close();
								}
								entity.consumeContent();
							}
						}
					}
				} else {
					// Any status other than 200 ends in the catch below and a DOWN_STYLE_FAILED
					// message.
					throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
				}
				File f = new File(file);
				// The finished file is renamed to title_id.apk before install. Example: title Blue
				// and id 12 give Blue_12.apk in skinpath.
				file = skinpath + File.separator + mStyle.getTitle() + "_"
						+ mStyle.getId() + ".apk";
				f.renameTo(new File(file));

				// The install is started before the success message is sent.
				installStyle(file);
				Message m = new Message();
				m.what = DOWN_STYLE_SUCCESS;
				m.obj = v;
				Bundle bundle = new Bundle();
				bundle.putInt(HANDLE_SKIN_ID, mStyle.getId());
				m.setData(bundle);
				mHandler.sendMessage(m);
			} catch (Exception e) {
				Message m = new Message();
				m.what = DOWN_STYLE_FAILED;
				m.obj = v;
				Bundle bundle = new Bundle();
				bundle.putInt(HANDLE_SKIN_ID, mStyle.getId());
				m.setData(bundle);
				mHandler.sendMessage(m);
				e.printStackTrace();
			}
		}
	}

	// 显示下载视图
	private void showDownloadView() {
		// Page 1 uses the center bar and later pages the bottom bar, matching dismissDownloadView.
		if (mPageNo == 1) {
			mCenterProgressBar.setVisibility(View.VISIBLE);
		} else {
			mBottomProgressBar.setVisibility(View.VISIBLE);
		}
	}

	// 隐藏下载视图
	private void dismissDownloadView() {
		if (mPageNo == 1) {
			mCenterProgressBar.setVisibility(View.GONE);
		} else {
			mBottomProgressBar.setVisibility(View.GONE);
		}
	}

	// 获取主题存储路径
	private String getSkinPath() {
		File file = null;
		String skinpath = "";
		// With external storage mounted, the path is the AndSms folder there, created if absent;
		// otherwise it is the app's private theme directory. DownloadThread and the failure
		// handler each call this, so both resolve the same folder while the storage state stays
		// unchanged.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			skinpath = Environment.getExternalStorageDirectory().getPath();
			skinpath += File.separator + "AndSms";
			file = new File(skinpath);
			if (!file.exists()) {
				file.mkdirs();
			}
		} else {
			File dir = getDir("theme", Context.MODE_PRIVATE);
			skinpath = dir.getPath();
		}
		return skinpath;
	}

	// 安装样式
	private void installStyle(String filename) {
		Log.d(TAG, "install file=" + filename);
		// chmod 644 makes the file readable by other apps, so the installer can open it even in
		// the private directory. The process is started but not waited for.
		String[] args = { "chmod", "644", filename };
		ProcessBuilder builder = new ProcessBuilder(args);
		try {
			builder.start();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// ACTION_VIEW with the package archive type opens the system package installer on the
		// file.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.parse("file://" + filename),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
}

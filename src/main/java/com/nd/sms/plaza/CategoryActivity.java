/*
 * Shows message categories from a web service in a two-tab grid, where tapping a category opens
 * its detail screen; the screen also lets the user edit category subscriptions and start a web
 * search. Network calls run on plain background threads that store results in fields and post a
 * message code to mHandler, which changes views on the main thread. The tab listener and
 * firstClick pick a pid of 4 or 5, and initgridview loads that tab's list once; later switches
 * reuse the stored list. In subscription mode, the subscription button fetches current
 * subscriptions into hasRssList, grid taps edit that list, and the yes button uploads it, while
 * cashRss keeps the last known subscriptions that getView marks. The handler's subscription cases
 * use tabWidget, which only setTabView assigns.
 */
package com.nd.sms.plaza;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.sms.R;
import com.nd.sms.SmsApp;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sms.net.WebServicesHandler;
import com.nd.sms.ui.TabSwitcher;
import com.nd.sms.util.AsyncImageLoader;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.util.Log;
import com.nd.util.PromptUtils;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements TabVisibilityManager so the hosting plaza screen can hand over its tab bar through
 * setTabView, which this screen hides while subscriptions are being edited.
 */
public class CategoryActivity extends ThemeBaseActivity implements
		PlazaMainActivity.TabVisibilityManager {
	private static final String TAG = "CategoryActivity";
	/** 传统分类更新数据 */
	private static final int TRADITIONAL_UPDATEVIEW_SUCCESS = 11;
	/** 节日祝福分类更新数据 */
	private static final int GREETINGS_UPDATEVIEW_SUCCESS = 12;
	/** 更新数据出错 */
	private static final int UPDATEVIEW_FALSE = 10;
	/** rss成功获取订阅类 **/
	private static final int GET_RSS_SUCCESS = 15;
	/** rss获取订阅类失败 **/
	private static final int GET_RSS_FAILE = 16;
	/** rss订阅跟新 **/
	private static final int UPDATE_RSS_SUCCESS = 17;
	/** rss订阅失败 **/
	private static final int UPDATE_RSS_FAILE = 18;
	/** rss首次获取重新复制 **/
	private static final int RESTARTRSS = 19;
	/** 返回 **/
	public static final int CATEGORYDETL = 20;

	private Context context;
	private GridView gridview;
	private CategoryAdapter adapter;
	private List<Category> categoryList;
	private List<Category> traditional_categorylist;
	private List<Category> greetings_categorylist;
	private TabWidget tabWidget;
	private RelativeLayout mlayout;
	private TextView progressHint;
	private View progressView;
	/**
	 * The pid of the tab on screen, 4 or 5. The refresh button reuses it, and getView hides the
	 * subscription checkboxes when it is 5.
	 */
	private int cataInt;
	private View mBottomPanel;
	private Button mYes, mNo, mSubscription;
	private LinearLayout mCaErrorPage;
	private TextView mBtnNetSet, mBtnRefresh;
	private JSONArray array;
	/**
	 * hasRssList is the working selection while subscriptions are edited; cashRss is the
	 * subscribed list last confirmed by the server, used only to draw the subscribed marker.
	 */
	private List<Category> hasRssList, cashRss;
	private EditText et_easou_search_text;
	private Button btn_easou_search;
	private LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();

	/**
	 * True while the bottom yes/no panel is shown; it switches grid taps from opening a category
	 * to toggling its checkbox.
	 */
	private boolean isSubscriptionState = false;
	private TabSwitcher mSwitcher;

	/**
	 * Created while the activity is constructed, so it posts to the main thread, and every view
	 * change requested by the worker threads goes through here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shows the error page, whose refresh button retries with the current cataInt.
			case UPDATEVIEW_FALSE:
				mCaErrorPage.setVisibility(View.VISIBLE);
				dismissDownloadView();
				break;
			case TRADITIONAL_UPDATEVIEW_SUCCESS:
				mCaErrorPage.setVisibility(View.GONE);
				// A load can finish after the user has switched tabs; the list is only shown when
				// the greetings tab is not the one on screen, so a late reply cannot replace the
				// other tab's grid.
				if (mSwitcher.getPosition() != 1) {
					adapter.setList(traditional_categorylist);
					gridview.setVisibility(View.VISIBLE);
				}
				if (!mSubscription.isEnabled()) {
					mSubscription.setEnabled(true);
				}
				adapter.notifyDataSetChanged();
				dismissDownloadView();
				break;
			case GREETINGS_UPDATEVIEW_SUCCESS:
				mCaErrorPage.setVisibility(View.GONE);
				if (mSwitcher.getPosition() != 0) {
					adapter.setList(greetings_categorylist);
					gridview.setVisibility(View.VISIBLE);
				}
				if (!mSubscription.isEnabled()) {
					mSubscription.setEnabled(true);
				}
				adapter.notifyDataSetChanged();
				dismissDownloadView();
				break;
			// hasRssList has just been filled with the current subscriptions, so redrawing ticks
			// their checkboxes before the bottom panel opens.
			case GET_RSS_SUCCESS:
				dismissDownloadView();
				adapter.notifyDataSetChanged();
				mBottomPanel.setVisibility(View.VISIBLE);
				tabWidget.setVisibility(View.GONE);
				isSubscriptionState = true;
				break;
			// Leaves subscription mode only if the panel had been opened, then always tells the
			// user the fetch failed.
			case GET_RSS_FAILE:
				dismissDownloadView();
				if (mBottomPanel.getVisibility() == View.VISIBLE) {
					mBottomPanel.setVisibility(View.GONE);
					tabWidget.setVisibility(View.VISIBLE);
					isSubscriptionState = false;
				}
				PromptUtils.showToast(context, Toast.LENGTH_SHORT,
						getString(R.string.get_rss_failed));
				break;
			// The upload was accepted, so the edited selection becomes the confirmed subscribed
			// list and the markers are redrawn from it.
			case UPDATE_RSS_SUCCESS:
				dismissDownloadView();
				isSubscriptionState = false;
				cashRss.clear();
				cashRss.addAll(hasRssList);
				adapter.notifyDataSetChanged();
				tabWidget.setVisibility(View.VISIBLE);
				mBottomPanel.setVisibility(View.GONE);
				PromptUtils.showToast(context, Toast.LENGTH_SHORT,
						getString(R.string.add_rss_success));
				break;
			case UPDATE_RSS_FAILE:
				dismissDownloadView();
				tabWidget.setVisibility(View.VISIBLE);
				mBottomPanel.setVisibility(View.GONE);
				isSubscriptionState = false;
				PromptUtils.showToast(context, Toast.LENGTH_SHORT,
						getString(R.string.add_rss_failed));
				break;
			// Sent by onStart with the server's subscribed list in msg.obj; it replaces cashRss so
			// the markers follow the server.
			case RESTARTRSS:
				cashRss.clear();
				cashRss.addAll((List<Category>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs when a tab is tapped. Position 0 loads or shows the pid-4 list and position 1 the pid-5
	 * list.
	 */
	TabSwitcher.OnItemClickLisener onItemClickLisener = new TabSwitcher.OnItemClickLisener() {			
			@Override
			public void onItemClickLisener(View view, final int postion) {
				switch (postion) {
				case 0:
					// The view cache is keyed by grid position, so it must be emptied before
					// another list is shown at the same positions.
					lstPosition.clear();
					lstView.clear();
					cataInt = 4;
					// The first visit to this tab fetches the list; later visits reuse the stored
					// list without a network call.
					if (traditional_categorylist == null) {
						gridview.setVisibility(View.GONE);
						showDownloadView(mlayout, getResources().getString(R.string.toast_loading));
						initgridview(4);
					} else {
						if (mCaErrorPage.isShown()){
							mCaErrorPage.setVisibility(View.GONE);
						}
						adapter.setList(traditional_categorylist);
						adapter.notifyDataSetChanged();
						gridview.setVisibility(View.VISIBLE);
					}
					mSubscription.setVisibility(View.VISIBLE);
					break;
				case 1:
					lstPosition.clear();
					lstView.clear();
					cataInt = 5;
					if (greetings_categorylist == null) {
						gridview.setVisibility(View.GONE);
						showDownloadView(mlayout, getResources().getString(R.string.toast_loading));
						initgridview(5);
					} else {
						if (mCaErrorPage.isShown()){
							mCaErrorPage.setVisibility(View.GONE);
						}
						adapter.setList(greetings_categorylist);
						adapter.notifyDataSetChanged();
						gridview.setVisibility(View.VISIBLE);
					}
					// Subscribing is offered only on the first tab, which matches getView never
					// showing checkboxes when cataInt is 5.
					mSubscription.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView("plaza_class");
		// Starts on the first tab, which firstClick below loads.
		cataInt = 4;
		adapter = new CategoryAdapter(this);
		// Starts empty so getView can call contains before onStart's reply arrives.
		cashRss = new ArrayList<Category>();

		mSwitcher =  (TabSwitcher) findViewById(R.id.tabSwitcher);
		mSwitcher.setOnItemClickLisener(onItemClickLisener);
		mlayout = (RelativeLayout) findViewById(R.id.category_progress_layout);
		mBottomPanel = findViewById(R.id.bottom_panel);
		gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(adapter);
		gridview.setVisibility(View.VISIBLE);
		mYes = (Button) findViewById(R.id.btn_yes);
		mYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Does nothing until a subscription fetch has filled hasRssList, since the yes
				// button acts on that selection.
				if (hasRssList != null) {
					showDownloadView(mlayout, getResources().getString(
							R.string.toast_subscrip_loading));
					Log.v(TAG, "添加以下:");
					new Thread(new Runnable() {
						@Override
						public void run() {
							SharedPreferencesUtil sp = new SharedPreferencesUtil(
									context);
							LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
							parameters.put("imsei", SmsApp.getIMSI());
							// Joins the selected ids with commas. For ids 3 and 7 the builder
							// holds "3,7," and the substring trims it to "3,7"; with nothing
							// selected an empty cid is sent, which clears the subscriptions.
							StringBuilder cids = new StringBuilder("");

							for (Category c : hasRssList) {
								cids.append(c.getId()).append(",");
							}
							if (hasRssList.size() > 0) {
								parameters.put("cid", cids.substring(0, cids
										.length() - 1));
							} else {
								parameters.put("cid", cids);
							}
							Log.v(TAG, cids + "");
							try {
								boolean result = WebServicesHandler.execute(
										"BatchRssMessage", parameters);
								// On success, stores 100 in HASSUBSCRIPTION when anything stays
								// subscribed and 0 when nothing does, then logs one analytics
								// event per chosen category name.
								if (result) {
									if (hasRssList.size() > 0) {
										sp.putInt("HASSUBSCRIPTION", 100);
									} else {
										sp.putInt("HASSUBSCRIPTION", 0);
									}
									for (Category c : hasRssList) {
										MobclickAgent
												.onEvent(
														context,
														String
																.valueOf(ProductFuntionConsts.FUNTION_TOOLS_COMMONUSESMS_CLASSIFY_SUBSCRIPTION),
														c.getName());
									}
									mHandler.sendEmptyMessage(UPDATE_RSS_SUCCESS);
									Log.v(TAG, "订阅分类更新成功");

								} else {
									mHandler.sendEmptyMessage(UPDATE_RSS_FAILE);
									Log.v(TAG, "订阅分类更新失败");
								}
							} catch (Exception e) {
								Log.v(TAG, e + "");
								mHandler.sendEmptyMessage(UPDATE_RSS_FAILE);
							}
						}
					}).start();
				}
			}
		});
		// Cancels editing without sending anything; the unsent selection in hasRssList stays in
		// memory until the next fetch replaces it.
		mNo = (Button) findViewById(R.id.btn_no);
		mNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabWidget.setVisibility(View.VISIBLE);
				mBottomPanel.setVisibility(View.GONE);
				isSubscriptionState = false;
				adapter.notifyDataSetChanged();
			}
		});
		
		mSubscription = (Button) findViewById(R.id.btn_subscription);
		mSubscription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button opens and closes subscription mode. While the panel is hidden it
				// fetches the current subscriptions first, and the handler opens the panel when
				// that fetch succeeds.
				if (mBottomPanel.getVisibility() == View.GONE) {
					showDownloadView(mlayout, getResources().getString(
							R.string.toast_loading));
					getHasRssList();
					MobclickAgent.onEvent(CategoryActivity.this, String
							.valueOf(ProductFuntionConsts.FUNTION_TOOLS_COMMONUSESMS_SUBSCRIPTION));
				} else {
					// Closing by this button discards the edit in the same way as the no button.
					dismissDownloadView();
					tabWidget.setVisibility(View.VISIBLE);
					mBottomPanel.setVisibility(View.GONE);
					isSubscriptionState = false;
					adapter.notifyDataSetChanged();
				}
			}
		});
		// On first creation the pid-4 list is still null, so this shows the loading view and
		// starts the fetch. That also gives dismissDownloadView its progress views before any
		// handler message can call it.
		firstClick();
		mCaErrorPage = (LinearLayout)findViewById(R.id.ca_error_page);
		mBtnNetSet = (TextView)findViewById(R.id.btn_ca_net_set);
		mBtnRefresh = (TextView)findViewById(R.id.btn_ca_refresh);
		mBtnNetSet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));		
			}
		});
		
		// Retries the load for the tab on screen without showing the loading view again.
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCaErrorPage.setVisibility(View.GONE);
				initgridview(cataInt);
			}
		});
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long arg3) {
				// In subscription mode a tap toggles the cell's checkbox and keeps hasRssList in
				// step with it. getView rebuilds each checkbox from that list, so the list is what
				// holds the selection.
				if (isSubscriptionState) {

					CheckBox cb = (CheckBox) view
							.findViewById(R.id.cb_subscription);

					// The checkbox is hidden outside subscription mode and on the pid-5 tab, and
					// such cells ignore the tap.
					if (cb.getVisibility() != View.GONE) {
						cb.setChecked(!cb.isChecked());
						adapter.notifyDataSetChanged();
						if (cb.isChecked()) {
							if (!hasRssList.contains(categoryList.get(pos))) {
								hasRssList.add(categoryList.get(pos));
								Log.v(TAG, "add:"
										+ categoryList.get(pos).getName());
							}
						} else {
							if (hasRssList.contains(categoryList.get(pos))) {
								hasRssList.remove(categoryList.get(pos));
								Log.v(TAG, "remove:"
										+ categoryList.get(pos).getName());
							}
						}
					}

				} else {
					// Outside subscription mode the tap opens the detail screen with the category
					// id and name and fixed paging values.
					Category cat = (Category) parent.getAdapter().getItem(pos);
					Intent intent = new Intent(CategoryActivity.this,
							CategorySmsDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("cid", cat.getId());
					bundle.putString("cname", cat.getName());
					bundle.putString("pno", "1");
					bundle.putString("psize", "3");
					bundle.putString("stype", "3");

					intent.putExtras(bundle);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The analytics event id is the base constant plus the category id, so each
					// category is counted apart; with base B and category 12 the event is B+12.
					MobclickAgent
							.onEvent(
									context,
									String
											.valueOf(ProductFuntionConsts.FUNTION_CS_CLICK_CTG
													.intValue()
													+ cat.getId()));// 点击不同分类用umeng统计
					// The detail screen may return a chosen SMS to onActivityResult.
					startActivityForResult(intent, CATEGORYDETL);

				}
			}
		});
		
		btn_easou_search = (Button) findViewById(R.id.btn_easou_search);
		et_easou_search_text = (EditText) findViewById(R.id.et_easou_search_text);
		btn_easou_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(CategoryActivity.this, String
						.valueOf(ProductFuntionConsts.FUNTION_TOOLS_COMMONUSESMS_EASOU_SEARCH));
				// Trims the text, then an empty key only shows a toast. Any other key is
				// URL-encoded with the platform default charset and appended to the easou_url
				// string before it opens in a viewer.
				String key = et_easou_search_text.getText().toString().trim();
				if (TextUtils.isEmpty(key)) {
					Toast.makeText(CategoryActivity.this,
							getString(R.string.easou_search_no_key),Toast.LENGTH_SHORT).show();
				} else {
					Uri uri = Uri
					.parse(new StringBuilder(getString(R.string.easou_url)).
							append(URLEncoder.encode(key)).toString());   
					Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
					startActivity(intent); 
				}
				
			}
		});
	
		
	}
	/**
	 * Does the same work as tab position 0 of onItemClickLisener.
	 */
	private void firstClick(){
		lstPosition.clear();
		lstView.clear();
		cataInt = 4;
		if (traditional_categorylist == null) {
			gridview.setVisibility(View.GONE);
			showDownloadView(mlayout, getResources().getString(R.string.toast_loading));
			initgridview(4);
		} else {
			if (mCaErrorPage.isShown()){
				mCaErrorPage.setVisibility(View.GONE);
			}
			adapter.setList(traditional_categorylist);
			adapter.notifyDataSetChanged();
			gridview.setVisibility(View.VISIBLE);
		}
		mSubscription.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Fetches the subscribed list on every start so the markers stay current. A null reply or
		// a JSON error leaves cashRss as it was, with no message shown.
		new Thread(new Runnable() {
			@Override
			public void run() {
				LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
				parameters.put("imsei", SmsApp.getIMSI());
				String response = WebServicesHandler.query(
						"FindRssCategoryList", parameters);
				try {
					if (response != null) {
						JSONArray array = new JSONArray(response);
						List<Category> list = Category.from(array);
						mHandler.obtainMessage(RESTARTRSS, list).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Fetches the current subscriptions into hasRssList on a worker thread and reports success or
	 * failure through the handler. Both a null reply and bad JSON count as failure.
	 */
	private void getHasRssList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
				parameters.put("imsei", SmsApp.getIMSI());
				String response = WebServicesHandler.query(
						"FindRssCategoryList", parameters);
				try {
					if (response != null) {
						JSONArray array = new JSONArray(response);
						hasRssList = Category.from(array);
						for (Category c : hasRssList) {
							Log.v(TAG, "已订阅的:" + c.getId() + ",name:"
									+ c.getName());
						}
						// Sent only after hasRssList is assigned, so the redraw in the handler
						// sees the new list.
						mHandler.sendEmptyMessage(GET_RSS_SUCCESS);
					} else {
						Log.v(TAG, "获取订阅类失败!!!");
						mHandler.sendEmptyMessage(GET_RSS_FAILE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(GET_RSS_FAILE);
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a non-empty PARAM_COMMON_SMS from the detail screen ends this screen, and the
		// result code is not checked. The text is passed back as the result of this activity and,
		// when it runs inside a parent such as a tab host, also of the parent, before finishing.
		if (data != null) {
			String commonSms = data.getStringExtra("PARAM_COMMON_SMS");
			if (!TextUtils.isEmpty(commonSms)) {
				Intent intent = new Intent();
				intent.putExtra("PARAM_COMMON_SMS", commonSms);
				setResult(RESULT_OK, intent);
				if (getParent() != null) {
					getParent().setResult(RESULT_OK, intent);
				}
				finish();
			}
		}
	}

	/**
	 * Loads the category list for pid on a worker thread. A reply for pid 4 fills the traditional
	 * list; any other pid fills the greetings list. A null reply or bad JSON posts
	 * UPDATEVIEW_FALSE.
	 */
	private void initgridview(final int pidnum) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Every request fills its own parameters map, so no keys from an earlier or
				// concurrent call are sent.
				LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
				// Only 4 and 5 add a pid. Any other value sends the query with no parameters.
				switch (pidnum) {
				case 4:

					parameters.put("pid", pidnum);
					break;

				case 5:

					parameters.put("pid", pidnum);
					break;

				default:
					break;
				}
				String response = WebServicesHandler.query(
						"FindMsCategoryList", parameters);

				try {
					if (response != null) {
						JSONArray array = new JSONArray(response);
						// The list field is assigned before its message is sent, so the handler
						// never reads a stale list.
						if (pidnum == 4) {

							traditional_categorylist = Category.from(array);
							mHandler.sendEmptyMessage(TRADITIONAL_UPDATEVIEW_SUCCESS);
						} else {
							greetings_categorylist = Category.from(array);
							mHandler.sendEmptyMessage(GREETINGS_UPDATEVIEW_SUCCESS);
						}
					} else {
						mHandler.sendEmptyMessage(UPDATEVIEW_FALSE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(UPDATEVIEW_FALSE);
				}
			}
		}).start();
	}

	/**
	 * Looks up the progress bar and hint inside the given container and keeps them in fields for
	 * dismissDownloadView. That method can only work after this has run once.
	 */
	private void showDownloadView(View v, String text) {
		progressView = v.findViewById(R.id.category_progress);
		progressView.setVisibility(View.VISIBLE);
		progressHint = (TextView) v.findViewById(R.id.categrory_tex_progress);
		progressHint.setText(text);
		progressHint.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the views found by the last showDownloadView call.
	 */
	private void dismissDownloadView() {
		progressView.setVisibility(View.GONE);
		progressHint.setVisibility(View.GONE);
	}

	/**
	 * 分类列表适配器
	 */
	public class CategoryAdapter extends BaseAdapter {

		/**
		 * Stores the given context in the activity's context field, which the handler's toasts and
		 * the analytics calls later use.
		 */
		public CategoryAdapter(Context c) {
			context = c;
		}

		/**
		 * Declared with four view slots, but getView looks its views up directly and never fills
		 * this holder.
		 */
		public class HolderView {
			public ImageView appImag;
			public TextView appText;
			public CheckBox appCheckBox;
			public ImageView subscibe;
		}

		/**
		 * Only swaps the list that getCount, getItem and getView read. Callers must call
		 * notifyDataSetChanged themselves.
		 */
		public void setList(List<Category> clist) {
			categoryList = clist;
		}

		@Override
		public int getCount() {
			return categoryList != null ? categoryList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return categoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id because the lists carry no other stable key here.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final View view;
			// Item views are cached per position, keeping at most about 76 of them
			if (!lstPosition.contains(position)) {
				// The cache ignores convertView and evicts the oldest cached entry once more than
				// 75 are held. lstPosition and lstView are parallel lists, so both drop index 0
				// together.
				if (lstPosition.size() > 75) {
					lstPosition.remove(0);
					lstView.remove(0);
				}
				// A new cell first shows the default icon while the real one loads. The URL in the
				// tag lets the callback apply a drawable only if it was loaded for this icon.
				view = inflate(R.layout.plaza_class_gridview_item);
				final ImageView icon = (ImageView) view
						.findViewById(R.id.plaza_class_img);
				TextView text = (TextView) view
						.findViewById(R.id.plaza_class_text);

				text.setText(categoryList.get(position).getName());
				icon.setImageResource(R.drawable.category_icon);
				final String url = categoryList.get(position).getIconUrl();
				icon.setTag(url);
				AsyncImageLoader.getInstance().loadDrawable(
					CategoryActivity.this, url,
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							if (imageDrawable != null) {

								String url = (String) icon.getTag();
								if (url.equals(imageUrl)) {
									icon.setImageDrawable(imageDrawable);
								}
							}
						}
					});
				lstPosition.add(position);
				lstView.add(view);
			} else {
				// A cached cell is reused as is, with its name and icon, and only the subscription
				// widgets below are refreshed.
				view = lstView.get(lstPosition.indexOf(position));
			}
			CheckBox cb = (CheckBox) view.findViewById(R.id.cb_subscription);

			ImageView subscibe = (ImageView) view
					.findViewById(R.id.bg_sms_subscibe);

			// Checkboxes show only in subscription mode on the pid-4 tab and are ticked from
			// hasRssList. Otherwise the subscribed marker shows for categories in cashRss, matched
			// by Category's equals.
			if (isSubscriptionState && cataInt != 5) {
				cb.setVisibility(View.VISIBLE);
				subscibe.setVisibility(View.GONE);

				Category curCategory = categoryList.get(position);
				if (hasRssList != null && hasRssList.contains(curCategory)) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
			} else {
				cb.setVisibility(View.GONE);
				Category curCategory = categoryList.get(position);
				if (cashRss != null && cashRss.contains(curCategory)) {
					subscibe.setVisibility(View.VISIBLE);
				} else {
					subscibe.setVisibility(View.GONE);
				}
			}
			return view;
		}
	}

	@Override
	protected void onResume() {
		// Clears the search box every time the screen comes back, including after returning from
		// the browser.
		et_easou_search_text.setText("");
		super.onResume();
	}

	@Override
	public void setTabView(View paremView) {
		// Keeps the host's tab bar for the handler and the no and subscription buttons to hide and
		// show. It then calls onStart directly so the subscribed markers are fetched again.
		tabWidget = (TabWidget) paremView;
		onStart();
	}

	/**
	 * Positions of the cached cells; index i matches index i in lstView.
	 */
	List<Integer> lstPosition = new ArrayList<Integer>();

	/**
	 * The cached cell views for the positions in lstPosition. Both lists are emptied on each tab
	 * switch.
	 */
	List<View> lstView = new ArrayList<View>();
}

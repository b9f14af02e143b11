/*
 * Shows a grid of message categories fetched from a web service, lets the user pick one, and
 * passes the chosen wish text back to whoever started this screen. onCreate wires up the grid,
 * error page and buttons, and initgridview runs the query on a worker thread. The worker posts a
 * result code to mHandler, which fills the adapter or shows the error page on the UI thread.
 * Tapping a category opens CategorySmsDetailActivity with request code 22, and onActivityResult
 * forwards its "wishcontent" extra as this activity's own result. The adapter reads the outer
 * field categoryList, which is set only from greetings_categorylist after a successful load.
 */
package com.nd.sms.timesms;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sms.net.WebServicesHandler;
import com.nd.sms.plaza.Category;
import com.nd.sms.plaza.CategorySmsDetailActivity;
import com.nd.sms.util.AsyncImageLoader;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TimeSmsToolWishActivity extends ThemeBaseActivity {

	/**
	 * Message codes posted from the loader thread to mHandler, one for failure and one for
	 * success.
	 */
	private static final int UPDATEVIEW_FALSE = 10;
	private static final int GREETINGS_UPDATEVIEW_SUCCESS = 12;

	private GridView gridview;
	private CategoryAdapter adapter;

	private Context context;

	private List<Category> categoryList;
	private List<Category> greetings_categorylist;
	private View progressView;
	private TextView progressHint;
	private JSONArray array;
	private RelativeLayout mlayout;
	private LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
	private String response;

	private LinearLayout mCaErrorPage;
	private TextView mBtnNetSet;
	private TextView mBtnRefresh;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timesms_wish_activity);
		mlayout = (RelativeLayout) findViewById(R.id.category_progress_layout);
		gridview = (GridView) findViewById(R.id.gridview);
		// Loading starts before the adapter and error page are assigned. This works because the
		// result is handled by mHandler on the main thread, which runs only after onCreate has
		// returned.
		initgridview();
		adapter = new CategoryAdapter(this);
		// 加载错误页面显示
		mCaErrorPage = (LinearLayout) findViewById(R.id.ca_error_page);
		gridview.setAdapter(adapter);
		gridview.setVisibility(View.VISIBLE);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long arg3) {
				Category cat = (Category) parent.getAdapter().getItem(pos);
				Intent intent = new Intent(TimeSmsToolWishActivity.this, CategorySmsDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("timesms", true);
				bundle.putInt("cid", cat.getId());
				bundle.putString("cname", cat.getName());
				// Paging values are sent as strings, along with a "timesms" flag that marks the
				// request as coming from this screen.
				bundle.putString("pno", "1");
				bundle.putString("psize", "3");
				bundle.putString("stype", "3");
				intent.putExtras(bundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The analytics event id is the category-click base constant plus the category id,
				// so each category reports under its own event.
				MobclickAgent.onEvent(TimeSmsToolWishActivity.this, String.valueOf(ProductFuntionConsts.FUNTION_CS_CLICK_CTG.intValue() + cat.getId()));
				// Request code 22 is the only code onActivityResult acts on.
				startActivityForResult(intent, 22);
			}
		});

		// 初始化控件列表
		mBtnNetSet = (TextView) findViewById(R.id.btn_ca_net_set);
		mBtnRefresh = (TextView) findViewById(R.id.btn_ca_refresh);
		mBtnNetSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimeSmsToolWishActivity.this.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCaErrorPage.setVisibility(View.GONE);
				initgridview();
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, including a cancelled detail screen, leaves this activity open on the
		// grid.
		if (requestCode == 22 && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			Intent backAddTimeSmsIntent = new Intent();
			backAddTimeSmsIntent.putExtra("wishcontent", bundle.getString("wishcontent"));
			setResult(RESULT_OK, backAddTimeSmsIntent);
			this.finish();
		}
	}

	/**
	 * Created on the main thread, so handleMessage runs there and can touch views that the loader
	 * thread must not.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPDATEVIEW_FALSE:
					mCaErrorPage.setVisibility(View.VISIBLE);
					dismissDownloadView();
					break;

				case GREETINGS_UPDATEVIEW_SUCCESS:
					mCaErrorPage.setVisibility(View.GONE);
					adapter.setList(greetings_categorylist);
					gridview.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
					dismissDownloadView();
					break;
			}
		}
	};

	private void initgridview() {
		showDownloadView(mlayout, getResources().getString(R.string.toast_loading));
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The map is shared across refreshes, so putting "pid" again overwrites the
				// earlier value instead of adding a duplicate.
				parameters.put("pid", 5);
				response = WebServicesHandler.query("FindMsCategoryList", parameters);
				try {
					// A null response, like a JSON parse failure below, shows the error page. Its
					// refresh button runs this method again.
					if (response != null) {
						array = new JSONArray(response);
						greetings_categorylist = Category.from(array);
						mHandler.sendEmptyMessage(GREETINGS_UPDATEVIEW_SUCCESS);// 加载完成后发送消息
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
	 * Looks up the progress views inside the given layout on every call. dismissDownloadView uses
	 * the fields stored here, so this method must run first.
	 */
	private void showDownloadView(View v, String text) {
		progressView = v.findViewById(R.id.category_progress);
		progressView.setVisibility(View.VISIBLE);
		progressHint = (TextView) v.findViewById(R.id.categrory_tex_progress);
		progressHint.setText(text);
		progressHint.setVisibility(View.VISIBLE);
	};

	private void dismissDownloadView() {
		progressView.setVisibility(View.GONE);
		progressHint.setVisibility(View.GONE);
	}

	public class CategoryAdapter extends BaseAdapter {

		public CategoryAdapter(Context c) {
			// Stores the context in the outer activity's field, where getView passes it to the
			// image loader.
			context = c;
		}

		public void setList(List<Category> clist) {
			categoryList = clist;
		}

		public int getCount() {
			// Returns 0 until the first successful load, so the grid starts empty instead of
			// failing on a null list.
			return categoryList != null ? categoryList.size() : 0;
		}

		public Object getItem(int position) {
			// Only called after a load, because getCount is 0 before one.
			return categoryList.get(position);
		}

		public long getItemId(int position) {
			// Uses the row position as the id because categories supply no separate stable key
			// here.
			return position;
		}

		// inflate a new item view for each category and load its icon asynchronously
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = inflate(R.layout.plaza_class_gridview_item);
			final ImageView icon = (ImageView) view.findViewById(R.id.plaza_class_img);
			TextView text = (TextView) view.findViewById(R.id.plaza_class_text);
			text.setText(categoryList.get(position).getName());
			// Shows a placeholder icon until the remote image arrives.
			icon.setImageResource(R.drawable.category_icon);
			String url = categoryList.get(position).getIconUrl();
			// The URL is stored on the view so the callback can tell whether this image view still
			// wants that image.
			icon.setTag(url);

			AsyncImageLoader.getInstance().loadDrawable(context, url, new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					if (imageDrawable != null) {
						String url = (String) icon.getTag();
						// For example, a callback for URL A that arrives after the view was
						// retagged with URL B is ignored, which keeps a stale icon off the view.
						if (url.equals(imageUrl)) {
							icon.setImageDrawable(imageDrawable);
						}
					}
				}
			});
			return view;
		}

	}
}

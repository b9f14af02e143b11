/*
 * Binds a list of SMS entries to list rows showing a category icon, the text, a forward count and
 * a slide-out toolbar whose buttons forward, favorite, share, subscribe to the category or open
 * the first http link. The button listeners are shared by all rows and find their SmsEntity in
 * view tags that getView refreshes on every bind. Network and disk work runs on plain threads that
 * report back through mHandler, which shows toasts, toggles the progress overlay, or redraws once
 * initgridview has fetched the category list. preSelectInfo remembers which row's slider is open,
 * so only one row stays open and that state survives view recycling.
 */
package com.nd.sms.plaza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.sms.R;
import com.nd.sms.SmsApp;
import com.nd.sms.activity.ComposeMessageActivity;
import com.nd.sms.database.CommonUserCollectSmsDb;
import com.nd.sms.net.HttpDownloader;
import com.nd.sms.net.WebServicesHandler;
import com.nd.sms.ui.ShareDialog;
import com.nd.sms.ui.TwoViewSlider;
import com.nd.sms.util.AsyncImageLoader;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.util.Log;
import com.nd.util.PromptUtils;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SmsAdapter extends BaseAdapter {
	/**
	 * Written by the initgridview thread and null until that query succeeds; while null, getView
	 * leaves each subscription button's enabled state as it was.
	 */
	private List<Category> greetings_categorylist = null; 
	/**
	 * Message codes that worker threads send to mHandler; they only need to be distinct.
	 */
	private static final int STORESMSSUCCESS 	= 1;
	private static final int STORESMSFALSE	 	= 0;
	private static final int SUBSCRIPTIONSUCCESS 	= 3;
	private static final int SUBSCRIPTIONFAILED 	= 4;
	private static final int SHOWPROGRESS 			= 5;
	private static final int GET_Category			= 9;
	
	protected static final String TAG = "SmsAdapter";
	/**
	 * When true, opening a row returns its text to the caller as "wishcontent" and finishes the
	 * activity instead of opening the toolbar.
	 */
	private boolean isTimeSms = false;
	static class ViewHolder {
		public TwoViewSlider sliderView;
		public View layHolder;
		public ImageView categoryIconiImageView;
		public TextView categoryNameTextView;
		public TextView contentTextView;
		public TextView forwordTimestTextView;
		public View favorButton;
		public View shareButton;
		public View forwardButton;
		public View subscriptionButton;
		public View openUrl;
		public View toolbar;
	}

	private List<SmsEntity> mSmsEntities;

	private Context mContext;

	private Resources mResources;

	private LayoutInflater mInflater;

	private View progress;

	private TextView tvProgress;
	
	private Drawable icon;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the adapter, so
	 * toasts, progress changes and notifyDataSetChanged run there even when posted from worker
	 * threads.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SmsAdapter.STORESMSSUCCESS:
				PromptUtils.showToast(mContext,Toast.LENGTH_SHORT, mResources.getString(R.string.toast_save_success));
				break;
			case SmsAdapter.STORESMSFALSE:
				PromptUtils.showToast(mContext,Toast.LENGTH_SHORT, mResources.getString(R.string.toast_hassave));
				break;
			case SmsAdapter.SUBSCRIPTIONSUCCESS:
				dismissProgress();
				PromptUtils.showToast(mContext,Toast.LENGTH_SHORT, mResources.getString(R.string.toast_subscrip_success));
				break;
			case SmsAdapter.SUBSCRIPTIONFAILED:
				dismissProgress();
				PromptUtils.showToast(mContext,Toast.LENGTH_SHORT, mResources.getString(R.string.toast_subscrip_false));
				break;
			case SmsAdapter.SHOWPROGRESS:
				showProgress();
				break;
			case SmsAdapter.GET_Category:
				// Redraws so each subscription button is re-evaluated against the newly loaded
				// greetings_categorylist.
				notifyDataSetChanged();
				break;
			}
		}
	};

	private View.OnClickListener shareOnclick = new View.OnClickListener() {
		public void onClick(View view) {
			SmsEntity entity = (SmsEntity) view.getTag();
			ShareDialog shareDialog = new ShareDialog(mContext,
					R.style.SmsDialog);
			shareDialog.setSmsEntity(entity);
			shareDialog.show();
			MobclickAgent.onEvent(mContext, String
					.valueOf(ProductFuntionConsts.UMENG_SHARE_DIALOG_SHOW_BY_SQUARE));
		}
	};
	
	private CommonUserCollectSmsDb db;
	
	private View.OnClickListener urlClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Both keyed tags are set by getView only when a link was found; otherwise the button
			// is hidden.
			SmsEntity entity = (SmsEntity)view.getTag(R.id.tao_entity);
			String url = (String) view.getTag(R.id.tao_url);
			Intent taobao = new Intent(Intent.ACTION_VIEW);
			taobao.setData(Uri.parse(url));
			mContext.startActivity(taobao);
			
		}
	};

	private View.OnClickListener forwardClickListener = new View.OnClickListener() {

		@Override
		public void onClick(android.view.View v) {
			final SmsEntity entity = (SmsEntity) v.getTag();
			MobclickAgent.onEvent(mContext, String
					.valueOf(ProductFuntionConsts.FUNTION_CS_FORWARD_CTG
							+ entity.getCategory().getId()));
			// Reports the forward to "SendMessageNum" off the UI thread; its result is ignored and
			// the forward screen opens without waiting.
			new Thread() {
				public void run() {
					LinkedHashMap<String, Object> parameterMap = new LinkedHashMap<String, Object>();
					parameterMap.put("smsId", entity.getId());
					WebServicesHandler.execute(
							"SendMessageNum", parameterMap);
				}
			}.start();
			forwardMessage(entity.getContent());

		}
	};

	private View.OnClickListener subscriptionClickListener = new View.OnClickListener() {

		public void onClick(android.view.View v) {
			// The overlay appears at once here; subscriptionMessage also posts SHOWPROGRESS, which
			// shows it again.
			showProgress();
			SmsEntity entity = (SmsEntity) v.getTag();
			MobclickAgent.onEvent(mContext, String
					.valueOf(ProductFuntionConsts.FUNTION_TOOLS_COMMONUSESMS_CLASSIFY_SUBSCRIPTION),entity.getCategory().getName());
			com.nd.util.Log.v(TAG,"subscriptionMessageCategory():"+entity.getCategory().getId()+",entityName:"+entity.getCategory().getName());
			subscriptionMessage(String.valueOf(entity.getCategory().getId()));
		}
	};
	
	private View.OnClickListener favorClickListener = new View.OnClickListener() {

		@Override
		public void onClick(android.view.View v) {
			final SmsEntity entity = (SmsEntity) v.getTag();
			MobclickAgent.onEvent(mContext, String
					.valueOf(ProductFuntionConsts.FUNTION_CS_COLLECT_CTG
							+ entity.getCategory().getId()));
			
			// Runs off the UI thread: takes the icon from the loader's cache or downloads it,
			// stores it as a category image if none exists yet, then saves the SMS unless its id
			// is already in db.
			new Thread() {
				public void run() {
					String ICON_WEBSITE = entity.getCategory().getIconUrl();
					Drawable icon = AsyncImageLoader.getInstance().getCachedDrawable(
							ICON_WEBSITE);
					if (icon == null) {
						icon = HttpDownloader.getDrawableFromUrl(entity
								.getCategory().getIconUrl());
					}
					// Skipped when the image file exists; a name that resolves outside the image
					// folder is also never written, as getCategoryImageFile returns null for it.
					if (!isHaveNativeImage(entity.getCategory().getName())) {
						if (icon != null)
							saveCategoryImage(icon, entity.getCategory()
									.getName());
					}
					// A duplicate id produces the "already saved" toast instead of a second
					// record.
					if (!db.isHaveSms(entity.getId())) {
						saveFavoriteSms(String.valueOf(entity.getId()), entity
								.getContent(), entity.getCategory().getName());
						
						mHandler.sendEmptyMessage(SmsAdapter.STORESMSSUCCESS);
					} else {
						mHandler.sendEmptyMessage(SmsAdapter.STORESMSFALSE);
					}
					
				}
			}.start();

		}
	};

	/**
	 * The context must be an Activity whose layout holds center_progressbar; otherwise the cast or
	 * the next findViewById call throws.
	 */
	public SmsAdapter(Context context, List<SmsEntity> smsEntities) {
		mSmsEntities = smsEntities;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		progress = ((Activity) context).findViewById(R.id.center_progressbar);
		tvProgress = (TextView) progress.findViewById(R.id.tv_progress);
		db = new CommonUserCollectSmsDb(mContext);
		// Folder for cached category images; isHaveNativeImage creates it on demand.
		path = "/sdcard" + File.separator + "CategoryImages";
		mResources = context.getResources();
		// Starts the category query as soon as the adapter exists, so early rows may bind before
		// the list arrives.
		initgridview();
	}
	
	/**
	 * Same setup as the other constructor, plus the isTimeSms mode.
	 */
	public SmsAdapter(Context context, List<SmsEntity> smsEntities, boolean isTimeSms) {
		this.isTimeSms = isTimeSms;
		mSmsEntities = smsEntities;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		progress = ((Activity) context).findViewById(R.id.center_progressbar);
		tvProgress = (TextView) progress.findViewById(R.id.tv_progress);
		db = new CommonUserCollectSmsDb(mContext);
		path = "/sdcard" + File.separator + "CategoryImages";
		mResources = context.getResources();
		initgridview();
	}

	private SelectInfo preSelectInfo;

	/**
	 * Replaces the selection record that getView and the slider callbacks read and update.
	 */
	public void setSelectInfoI(SelectInfo preinfo) {
		preSelectInfo = preinfo;
	}

	public int getCount() {
		return mSmsEntities.size();
	}

	public Object getItem(int position) {
		return mSmsEntities.get(position);
	}

	public long getItemId(int position) {
		return mSmsEntities.get(position).getId();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// Listeners are attached once per new row; since they read the entity from tags, recycled
		// rows only need their tags refreshed below.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.plaza_sms_item, null);
			holder = new ViewHolder();
			holder.sliderView = (TwoViewSlider) convertView.findViewById(R.id.slide_view);
			holder.layHolder=(RelativeLayout) convertView.findViewById(R.id.lay_sms_item_holder);
			holder.categoryIconiImageView = (ImageView) convertView.findViewById(R.id.category_icon);
			// Inside the category detail screen the icon is not clickable, so that screen never
			// opens itself again.
			if(mContext instanceof CategorySmsDetailActivity){
				holder.categoryIconiImageView.setOnClickListener(null);
			}else{
				holder.categoryIconiImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SmsEntity entity = (SmsEntity)v.getTag();
						Intent intent = new Intent(mContext, CategorySmsDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("cid", entity.getCategory().getId());
						bundle.putString("cname", entity.getCategory().getName());
						// Asks the category screen for page "1" with size "3" and type "3", all as
						// strings, with request code 20.
						bundle.putString("pno", "1");
						bundle.putString("psize", "3");
						bundle.putString("stype", "3");
						
						intent.putExtras(bundle);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						MobclickAgent.onEvent(mContext,String.valueOf(ProductFuntionConsts.FUNTION_CS_CLICK_CTG + entity.getCategory().getId()));
						((Activity)mContext).startActivityForResult(intent, 20);
					}
				});
			}
			
			holder.categoryNameTextView = (TextView) convertView.findViewById(R.id.category_name);
			holder.contentTextView = (TextView) convertView.findViewById(R.id.sms_content);
			holder.forwordTimestTextView = (TextView) convertView
					.findViewById(R.id.forword_times);
			holder.toolbar = convertView.findViewById(R.id.toolbar);
			holder.forwardButton = convertView.findViewById(R.id.forword_button);
			holder.forwardButton.setOnClickListener(forwardClickListener);
			holder.favorButton = convertView.findViewById(R.id.favor_button);
			holder.favorButton.setOnClickListener(favorClickListener);
			holder.shareButton = convertView.findViewById(R.id.share_button);
			holder.shareButton.setOnClickListener(shareOnclick);
			holder.subscriptionButton = convertView.findViewById(R.id.subscription_button);
			holder.subscriptionButton.setOnClickListener(subscriptionClickListener);
			holder.openUrl = convertView.findViewById(R.id.plaza_open_button);
			holder.openUrl.setOnClickListener(urlClickListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final SmsEntity entity = mSmsEntities.get(position);
		// The tag is refreshed before the async load so the callback can tell which entity the row
		// now shows; the placeholder stays until a matching icon arrives.
		holder.categoryIconiImageView.setTag(entity);
		holder.categoryIconiImageView
				.setImageResource(R.drawable.category_icon);
		final ViewHolder itemHolder = holder;
		AsyncImageLoader.getInstance().loadDrawable(mContext,
				entity.getCategory().getIconUrl(),
				new AsyncImageLoader.ImageCallback() {

					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {

						if (imageDrawable != null) {
							// 获取在此位置上的entity,
							String tempUrl = ((SmsEntity) itemHolder.categoryIconiImageView.getTag())
									.getCategory().getIconUrl();
							// A recycled row may have moved on: if it was rebound from category A
							// to category B before A's icon finished, A's URL no longer matches
							// and the late drawable is dropped.
							if (tempUrl.equals(imageUrl)) {
								itemHolder.categoryIconiImageView
										.setImageDrawable(imageDrawable);
							}
						}

					}

				});
		holder.categoryNameTextView.setText(entity.getCategory().getName());
		holder.contentTextView.setText(entity.getContent());
		String openUrl = firstHttpUrl(entity);
		
		// The open button appears only when firstHttpUrl found a link; its URL and entity travel
		// in keyed tags.
		if(openUrl!=null&&openUrl.length()>0){
			holder.openUrl.setVisibility(View.VISIBLE);
			holder.openUrl.setTag(R.id.tao_url,openUrl);
			holder.openUrl.setTag(R.id.tao_entity,entity);
		}else{
			holder.openUrl.setVisibility(View.GONE);
		}
		
		holder.forwordTimestTextView.setText(String.valueOf(entity
				.getForwardTimes()));
		holder.forwardButton.setTag(entity);
		holder.shareButton.setTag(entity);
		holder.favorButton.setTag(entity);
		holder.subscriptionButton.setTag(entity);
		// Rows whose category is already in the fetched list get a disabled subscription button.
		if (greetings_categorylist != null)
		holder.subscriptionButton.setEnabled(!greetings_categorylist.contains(entity.getCategory()));
		((View) holder.contentTextView.getParent()).setTag(entity);
		// Rows draw closed unless their position matches preSelectInfo.selectIndex with state
		// true; the matching row's slider also becomes preSlider, so the reference follows the
		// view that now shows that position.
		int toolbarVisibility = View.GONE;
		boolean sliderViewOpen = false;
		if (preSelectInfo != null) {
			if (preSelectInfo.selectIndex == position) {
				if (preSelectInfo.state) {
					toolbarVisibility = View.VISIBLE;
					sliderViewOpen = true;
				}
				preSelectInfo.preSlider = holder.sliderView;
			}
		}
		holder.toolbar.setVisibility(toolbarVisibility);
		holder.sliderView.setState(sliderViewOpen);
		holder.sliderView
				.setOnAnimationListener(new TwoViewSlider.OnAnimationListener() {

					// In both picking modes the row's current text is returned as the activity
					// result and the method returns false; in normal mode it returns true.
					public boolean OnPreOpenAnimat() {
						if (isTimeSms) {
							Activity act = (Activity)mContext;
		                    Intent intent = new Intent();
	    					intent.putExtra("wishcontent",itemHolder.contentTextView.getText().toString());
	    					act.setResult(Activity.RESULT_OK, intent);
	    					act.finish();
	    					return false;
	    				} else {
	    					if (SmsListActivity.isSelectCommonUseSms) {
		                        Activity activity = (Activity) mContext;
		                        Intent intent = new Intent();
		                        intent.putExtra("PARAM_COMMON_SMS", itemHolder.contentTextView.getText()
		                                        .toString());
		                        activity.setResult(Activity.RESULT_OK, intent);
		                        // The result is also set on the parent activity, when there is
		                        // one.
		                        if(activity.getParent() != null){
		                        	activity.getParent().setResult(Activity.RESULT_OK, intent);
		                        }
		                        // The favor button's tag holds the entity currently bound to this
		                        // row.
		                        final SmsEntity entity = (SmsEntity) itemHolder.favorButton.getTag();
		    					new Thread() {
		    						public void run() {
		    							LinkedHashMap<String, Object> parameterMap = new LinkedHashMap<String, Object>();
		    							parameterMap.put("smsId", entity.getId());
		    							WebServicesHandler.execute(
		    									"SendMessageNum", parameterMap);
		    						}
		    					}.start();
		                        activity.finish();
		                        return false;
		                    } else if (preSelectInfo != null) {
		                        // Opening a different row closes the previously open slider,
		                        // keeping at most one open.
		                        if (position != preSelectInfo.selectIndex) {
		                            preSelectInfo.preSlider.close();
		                        }
		                    }
		                    return true;
	    				}
						
						
						
					}

					// Records the row and its slider state after the animation, creating the
					// record on first use.
					public void OnAfterOpenAnimat(TwoViewSlider sliderView) {
						
						if (preSelectInfo == null) {
							preSelectInfo = new SelectInfo();
						}
						preSelectInfo.selectIndex = position;
						preSelectInfo.state = sliderView.getState();
						preSelectInfo.preSlider=sliderView;
					}

				});
		return convertView;
	}
	/**
	 * Does nothing when there is no progress view.
	 */
	private void showProgress() {
		if (progress != null) {
			tvProgress.setText(mResources.getString(R.string.toast_subscrip_loading));
			progress.setVisibility(View.VISIBLE);
		}
	}

	private void dismissProgress() {
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
	}

	/**
	 * selectIndex -1 means no row has been selected yet.
	 */
	class SelectInfo {
		public int selectIndex = -1;
		public boolean state;
		public TwoViewSlider preSlider;
	}
	
	private String firstHttpUrl(SmsEntity sms){
		String url = null;
		TextView contentTextTemp = new TextView(mContext);
		contentTextTemp.setText(sms.getContent());
		contentTextTemp.setAutoLinkMask(Linkify.WEB_URLS);
		contentTextTemp.setLinksClickable(false);
		contentTextTemp.setMovementMethod(LinkMovementMethod.getInstance());
		
		Spannable spanTemp = (Spannable) contentTextTemp.getText();
		URLSpan urlsTemp[] = spanTemp.getSpans(0, sms.getContent().length(), URLSpan.class);

		for (URLSpan urlspan : urlsTemp) {
			if(urlspan.getURL().startsWith("http://")){
				url = urlspan.getURL().toString();
				break;
			}
		}
		return url;
	}
	
	/**
	 * Builds the compose intent, then points it at ForwardMessageActivity with the body and
	 * forwarding flags.
	 */
	private void forwardMessage(String mBody) {
		Intent intent = ComposeMessageActivity.createIntent(mContext,
				0);
		intent.putExtra("exit_on_sent", true);
		intent.putExtra("forwarded_message", true);
		intent.putExtra("sms_body", mBody);
		intent.setClassName(mContext, "com.nd.sms.activity.ForwardMessageActivity");
		mContext.startActivity(intent);
	}
	
	/**
	 * Sends the subscription for category cid with the device IMSI on a worker thread and reports
	 * the outcome to mHandler, which hides the overlay either way.
	 */
	private void subscriptionMessage(final String cid) {
		new Thread(new Runnable() {
			public void run() {
				try {
					mHandler.sendEmptyMessage(SHOWPROGRESS);
					LinkedHashMap<String, Object> parameterMap = new LinkedHashMap<String, Object>();
					parameterMap.put("imsei", SmsApp.getIMSI());
					parameterMap.put("cid", cid);
					boolean isok = WebServicesHandler.execute(
							"AddRssMessage", parameterMap);
					if (isok) {
						// Stores 100 under "HASSUBSCRIPTION" to record that a subscription
						// succeeded.
						new SharedPreferencesUtil(mContext).putInt("HASSUBSCRIPTION", 100);
						mHandler.sendEmptyMessage(SUBSCRIPTIONSUCCESS);
						com.nd.util.Log.v(TAG, "订阅成功");
					} else {
						mHandler.sendEmptyMessage(SUBSCRIPTIONFAILED);
						com.nd.util.Log.v(TAG, "订阅失败");
					}
					
				} catch (Exception e) {
					com.nd.util.Log.v(TAG, "" + e);
					// Any exception counts as failure, so the overlay is still dismissed.
					mHandler.sendEmptyMessage(SUBSCRIPTIONFAILED);
				}
			}
		}).start();
	}
	
	//判断本地有没有图片
	private String path ;
	/**
	 * Creates the image folder if missing (one level only), then checks for the category's image
	 * file.
	 */
	private boolean isHaveNativeImage(String imagename) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdir();
		}
		File file = getCategoryImageFile(imagename);
		return file != null && file.exists();
	}

	/**
	 * Resolves path/name.png canonically and returns null unless the result lies inside the
	 * folder, e.g. a name of "../x" resolves to a sibling of the folder and yields null; an
	 * IOException also yields null.
	 */
	private File getCategoryImageFile(String imagename) {
		try {
			File dir = new File(path).getCanonicalFile();
			File file = new File(path + File.separator + imagename + ".png").getCanonicalFile();
			if (!file.getPath().startsWith(dir.getPath() + File.separator)) {
				return null;
			}
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// 保存图片
	private void saveCategoryImage(Drawable img, String imagename) {

		Bitmap bitmap = Bitmap.createBitmap(img.getIntrinsicWidth(), img
				.getIntrinsicHeight(), img.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565);
		// The drawable must be a BitmapDrawable; its bitmap is what gets written as a PNG at
		// quality 100.
		BitmapDrawable d = (BitmapDrawable)img;
		bitmap = d.getBitmap();
		FileOutputStream os;
		try {
			File file = getCategoryImageFile(imagename);
			// Nothing is written when the name resolves outside the image folder.
			if (file == null) {
				return;
			}
			os = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			try {
				os.flush();
				os.close();
      } catch (IOException e) {
	      e.printStackTrace();
      }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stamps the record with today's date: a four-digit year, then two-digit month and day, each
	 * followed by the Chinese year, month or day character.
	 */
	private void saveFavoriteSms(String smsid, String content, String typename) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
		Date curDate = new Date(System.currentTimeMillis());
		String time = formatter.format(curDate);
		db.save(smsid, content, typename, time);
	}


	/**
	 * Queries "FindMsCategoryList" with pid 5; a null or empty reply, or bad JSON, leaves the list
	 * null and triggers no redraw.
	 */
	private void initgridview() {
		new Thread(new Runnable() {
			public void run() {
				LinkedHashMap<String, Object> parameterMap = new LinkedHashMap<String, Object>();
				parameterMap.put("pid", Integer.valueOf(5));
				String json = WebServicesHandler.query(
						"FindMsCategoryList",
						parameterMap);
				if (json != null&&!json.equals("")) {
					try {
						// Assigned on the worker thread; the GET_Category message posted next
						// makes the UI thread redraw with it.
						greetings_categorylist = Category.from(new JSONArray(json));
						mHandler.sendEmptyMessage(GET_Category);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
}

/*
 * Shows one banner ad fetched from a web service. The attribute constructor inflates the banner,
 * builds the expand and collapse animations and calls getAds. getAds runs a background thread that
 * asks for one page holding one ad, then posts either the parsed list or a failure code to
 * mHandler. The handler loads the ad's image and unrolls the banner, unless the ad's id equals the
 * one stored under "adsId". Clicking the image or the close icon collapses the banner and stores
 * that id under "adsId".
 */
package com.nd.sms.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nd.sms.R;
import com.nd.sms.activity.WebActivity;
import com.nd.sms.net.WebServicesHandler;
import com.nd.sms.util.AsyncImageLoader;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.util.Log;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AdsBannerView extends LinearLayout {

	private static String TAG = "AdsBannerView";
	private Context mContext;
	private static final int PAGE_SIZE = 1;
	/**
	 * Page number sent as pNo; with PAGE_SIZE of 1, each query asks for a single ad.
	 */
	private int mPageNo = 1;
	private String adsUri = null;
	private String imageUri = null;
	/**
	 * The ad currently shown, set by the handler from the first list element and read by the click
	 * listener for its link, text and id.
	 */
	private AdsEntity adsEntity = null;
	private SharedPreferencesUtil sharePre;

	private FrameLayout adsFrameLayout;
	private ImageView adsImageView;
	private ImageView adsCloseView;

	private AnimationSet expandAnimation, collapseAnimation;

	public AdsBannerView(Context context) {
		super(context);
		mContext = context;
	}

	public AdsBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		sharePre = new SharedPreferencesUtil(mContext);
		init(attrs);
		initAnimation();
		// getAds can run here because field initializers, including mHandler and adsImageListener,
		// have already run before this constructor body.
		getAds();
	}

	/**
	 * Created on the thread that builds the view, normally the UI thread, so handleMessage may
	 * touch views; the fetch thread only sends messages here.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_ADS_COMPLETE:
				List<AdsEntity> adsList = (List<AdsEntity>) msg.obj;

				// msg.obj is null when the response was not valid JSON, and the list is empty when
				// the array had no items.
				if (adsList == null || adsList.size() == 0) {
					return;
				}

				adsEntity = adsList.get(0);

				// Skip an ad the user has already clicked or closed
				int lastAdsId = sharePre.getInt("adsId", -1);

				if (lastAdsId != adsEntity.getId()) {
					AsyncImageLoader.getInstance().loadDrawable(mContext,
							adsEntity.getImgUri(), new AsyncImageLoader.ImageCallback() {

								@Override
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									// A null drawable means the image could not be loaded, and the
									// banner is then left unchanged.
									if (imageDrawable != null) {
										adsImageView
												.setImageDrawable(imageDrawable);

										// isShown is false while the banner is GONE, so an already
										// visible banner only gets the new image and does not
										// replay the expand animation.
										if (!adsFrameLayout.isShown()) {
											adsFrameLayout.clearAnimation();
											adsFrameLayout
													.startAnimation(expandAnimation);
											adsFrameLayout
													.setVisibility(VISIBLE);
										}
									}
								}
							});

				}

				break;

			case DOWN_ADS_FAILED:
				// Reached when the service returns null or an empty string; the banner is hidden
				// at once, without the collapse animation.
				if (adsFrameLayout.isShown()) {
					adsFrameLayout.setVisibility(GONE);
				}
				break;
			}
		}
	};

	private void init(AttributeSet attrs) {
		FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				80);

		// Inflated with no parent, then given full width and a fixed height of 80 pixels before
		// being added to this layout.
		adsFrameLayout = (FrameLayout) inflate(mContext, R.layout.adsbannerview, null);
		adsFrameLayout.setLayoutParams(fParams);
		adsImageView = (ImageView) adsFrameLayout.findViewById(R.id.ads_img);
		adsCloseView = (ImageView) adsFrameLayout.findViewById(R.id.ads_close);

		// One listener serves both views and branches on the clicked view's id.
		adsImageView.setOnClickListener(adsImageListener);
		adsCloseView.setOnClickListener(adsImageListener);

		addView(adsFrameLayout);
	}

	/**
	 * Codes for messages sent from the fetch thread to mHandler.
	 */
	private static final int DOWN_ADS_COMPLETE = 100;
	private static final int DOWN_IMAGE_COMPLETE = 102;
	private static final int DOWN_ADS_FAILED = 101;

	private OnClickListener adsImageListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			switch (view.getId()) {
			case R.id.ads_img:
				WebActivity.loadUrl(mContext, adsEntity.getAdsUri(), adsEntity.getContent());

				// The ad is recorded as dismissed only if the banner was visible. Visibility is
				// set to GONE when collapseAnimation ends.
				if (adsFrameLayout.isShown()) {
					adsFrameLayout.clearAnimation();
					adsFrameLayout.startAnimation(collapseAnimation);

					sharePre.putInt("adsId", adsEntity.getId());
				}
				break;
			// Closing collapses the banner and records the id just as a click on the image does,
			// but opens no page.
			case R.id.ads_close:
				if (adsFrameLayout.isShown()) {
					adsFrameLayout.clearAnimation();
					adsFrameLayout.startAnimation(collapseAnimation);

					sharePre.putInt("adsId", adsEntity.getId());
				}
				break;
			default:
				break;
			}

		}
	};

	public void getAds() {

		// Runs the blocking web service call off the UI thread; its results reach the views only
		// through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				LinkedHashMap<String, Object> parmas = new LinkedHashMap<String, Object>();
				parmas.put("pNo", mPageNo);
				parmas.put("pSize", PAGE_SIZE);
				String response = WebServicesHandler.query("FindBannerList",
						parmas);

				Log.v(TAG, "FindSkinList response:" + response);

				// Any non-empty response counts as success even if parsing fails; msg.obj then
				// stays null and the handler returns early.
				if (response != null && !response.equals("")) {
					Message msg = new Message();
					msg.what = DOWN_ADS_COMPLETE;

					try {
						msg.obj = AdsEntity.from(new JSONArray(response));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(DOWN_ADS_FAILED);
				}
			}
		}).start();
	}

	private void initAnimation() {
		// Scales height from 0 to 1 with the pivot at the top centre, so the banner unrolls
		// downward over 400 ms. collapseAnimation is the reverse.
		ScaleAnimation myAnimation_Scale = new ScaleAnimation(1.0f, 1.0f, 0.0f,
				1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0f);
		myAnimation_Scale.setInterpolator(new AccelerateInterpolator());
		expandAnimation = new AnimationSet(true);
		expandAnimation.addAnimation(myAnimation_Scale);
		expandAnimation.setDuration(400);

		ScaleAnimation myAnimation_Scale2 = new ScaleAnimation(1.0f, 1.0f,
				1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0f);
		myAnimation_Scale2.setInterpolator(new AccelerateInterpolator());
		collapseAnimation = new AnimationSet(true);
		collapseAnimation.addAnimation(myAnimation_Scale2);
		collapseAnimation.setDuration(400);
		// The banner is hidden only after the shrink ends, so the collapse stays visible until
		// then; isShown turns false only at that point.
		collapseAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				adsFrameLayout.setVisibility(GONE);
			}
		});
	}
}

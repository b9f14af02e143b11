/*
 * Hosts the app's main tab screen and also acts as the shared endpoint for social-platform
 * authorization and sharing. In onCreate it may apply a theme from a package name, either from the
 * "from" extra or from a one-shot text file, before calling super.onCreate. It then may open a
 * holiday screen or a password check, builds the tabs and loads all skins on a background thread.
 * The bottom buttons drive the TabHost through onClick, the saved tab index brings back the right
 * tab after re-creation, and a strong shake cycles to the next skin and restarts the activity. The
 * authorize and share calls go through the one static UMSocialService that initUmSocialService
 * creates lazily.
 */
package com.nd.sms.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TabHost;
import android.widget.Toast;

import com.nd.sms.R;
import com.nd.sms.secretbox.SecretBoxUtil;
import com.nd.sms.secretbox.SecretPwdValidationActivity;
import com.nd.sms.skin.Skin;
import com.nd.sms.skin.SkinManager;
import com.nd.sms.ui.CustomDialog;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.util.Log;
import com.nd.ws.utils.ProductFuntionConsts;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.MultiStatus;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.UMShareMsg;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMInfoAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.soexample.socialize.SocialDemoConfig;
import com.umeng.soexample.socialize.authorizeInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Besides the tab, click, sensor and tab-change callbacks, it implements authorizeInterface, so
 * the settings screens can send authorize and share requests here.
 */
public class MainActivity extends ThemeBaseTabActivity implements View.OnClickListener, SensorEventListener,
		TabHost.OnTabChangeListener, authorizeInterface {
	// 微信开放平台的app_id
	public static final String APP_ID = "YOUR_WX_APP_ID";
	protected static final String TAG = "MainActivity";
	private TabHost mTabHost;
	private View preView;
	// 导航按钮
	private View mTabView1;
	private View mTabView2;
	private View mTabView3;
	private View mTabView4;
	private View mTabView5;

	/**
	 * Holds this activity, set in onCreate and used in onClick to build the restart intent.
	 */
	private Context ctx;
	/**
	 * The display model read at creation; onClick compares it with the current preference to see
	 * whether the first tab must switch between its two list activities.
	 */
	private int firstModel;
	private int secondModel;
	private SharedPreferencesUtil prefUtil;

	// 摇晃相关
	private SensorManager mSensorManager;
	private Vibrator mVibrator;
	/**
	 * Per-axis accelerometer threshold in m/s²; the readings include gravity, so an axis only
	 * passes it during a sharp movement.
	 */
	private int mDefineSensor = 14;
	/**
	 * Index of the tab to select at start; 0 unless it was restored from the "tabflag" entry that
	 * onSaveInstanceState writes.
	 */
	private int tabFlag = 0;
	private List<Skin> mSkins = new ArrayList<Skin>();
	/**
	 * Written on the skin-loading thread after mSkins is assigned and read in onSensorChanged;
	 * being volatile, a true value also makes the new list visible to the sensor callback.
	 */
	private volatile boolean isAllSkinsComplete = false;
	/**
	 * 用于标记当前摇晃换肤的主题
	 */
	private static int mSkinIndex = 0;
	
	/**
	 * Preference key holding the yyyyMMdd date on which the holiday screen was last shown.
	 */
	private final String NEWS_YEAR_RECORD_KEY = "news_year_record";

	private String SHARE_ANDROID_SMS;
	
	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI api;
	/**
	 * Shared by every instance and filled once by initUmSocialService; the authorize and share
	 * methods use it.
	 */
	public static UMSocialService umSocialService;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Link text appended to shared content when the share call receives a platform list.
		SHARE_ANDROID_SMS = getString(R.string.share_our_appurl);
		regToWx();
		
		// Restores the tab index that onSaveInstanceState stored, so initRadios reselects the same
		// tab after re-creation.
		if (savedInstanceState != null && savedInstanceState.containsKey("tabflag")) {
			tabFlag = savedInstanceState.getInt("tabflag");
		}
		
		// 根据传入的包名或主题文件设置主题
		SharedPreferencesUtil mSharePref = new SharedPreferencesUtil(this);
		boolean isFirstHelp = mSharePref.getBoolean("first_help", false);
		Intent intent =getIntent();
		String pkgName=intent.getStringExtra("from");
        // A "from" extra takes priority; the theme file is only read when it is absent and
        // first_help is false.
        if (!TextUtils.isEmpty(pkgName)) {
        	setThemeByPackageName(intent,pkgName);
        } else if(!isFirstHelp){
        	// The first line of this file names a theme package; the file is deleted once read, so
        	// the theme is applied only on one launch.
        	File file = new File("/sdcard/AndSms/curTheme.txt");
        	InputStream fis = null;
            BufferedReader reader = null;
        	try {
            	if (file.exists()) {
            		fis = new FileInputStream(file);
					reader = new BufferedReader(new InputStreamReader(fis));
		    		String themePkg = reader.readLine();
		    		if (!TextUtils.isEmpty(themePkg)) {
	            		setThemeByPackageName(intent, themePkg);
		    		}
		    		file.delete();
                }
        	} catch (Exception e) {
				// Read errors are only logged, and startup goes on with the current skin.
				Log.e(TAG, e.toString());
			} finally {
				try {
	                if (reader != null) {
	                    reader.close();
	                }
	                if (fis != null) {
	                	fis.close();
	                }
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
			}
        }
        
		// Everything above runs before the superclass onCreate, so any skin chosen here is already
		// set when the base class's onCreate runs.
		super.onCreate(savedInstanceState);

		setContentView("main");
		ctx = this;
		prefUtil = new SharedPreferencesUtil(MainActivity.this);
		// Captured once here; onClick later compares it with the live preference.
		firstModel = prefUtil.getInt("display_model", 0);
		
		if(isFirstHelp){
			//新年主题图片
			int currentDate = prefUtil.getInt(NEWS_YEAR_RECORD_KEY, 0);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			// Formatting the date as yyyyMMdd and parsing it gives an integer whose order matches
			// calendar order, so plain comparisons test the date window.
			int date = Integer.parseInt(dateFormat.format(new Date()));
			
			//判断当前日期是否在日期范围内
			//节日范围是2013.01.30 ~ 2013.02.15
			if(date > 20130129 && date < 20130216 && date > currentDate){
				// Saving today's value makes date > currentDate false for the rest of the day, so
				// the holiday screen opens at most once per day inside the window.
				prefUtil.putInt(NEWS_YEAR_RECORD_KEY, date);
				Intent skinReceiver = new Intent(this,NewsYearActivity.class);
				startActivity(skinReceiver);
			}else{
				// 私密箱软件锁：先验证密码
				if(SecretBoxUtil.getIsInSoftLock(this) && SecretBoxUtil.getHasLock(this)){
					intent = new Intent(this,SecretPwdValidationActivity.class);
					intent.putExtra("SECRET_VALIDATE_TO", 10);
					// Request code 110 is matched in onActivityResult, which closes this activity
					// if validation reports failure.
					startActivityForResult(intent, 110);
				}
				
			}
		}
		
		// 初始化Tab切换
		setupTabHost();
		// 初始化导航
		initRadios();

		// 摇晃相关
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Loading every skin runs off the main thread; until it finishes, shaking is ignored
		// through isAllSkinsComplete.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mSkins = SkinManager.getInstance().getAllSkins(0);
				isAllSkinsComplete = true;
			}
		}).start();
		
		// Sets up the shared social service before the settings screens can call back into
		// authorize or share.
		initUmSocialService(this);
		// 设置界面通过本Activity完成授权和分享
		PreferenceGeneralSetting.setAuthorize(this);
		SharePlatformActivity.setAuthorize(this);
	}

	/**
	 * Tab切换，并设置导航按钮
	 */
	private void setupTabHost() {
		// Four tabs are added in this order, so the tab index 0..3 maps to tags tab_1, tab_2,
		// tab_4 and tab_5; the third button has no tab.
		mTabHost = this.getTabHost();
		mTabHost.setOnTabChangedListener(this);
		// The display_model preference picks the activity shown in the first tab: 0 gives
		// ConversationList, any other value gives TradMessageActivity.
		if (prefUtil.getInt("display_model", 0) == 0) {
			mTabHost.addTab(buildTabSpec("tab_1", new Intent(this, ConversationList.class)));
		} else {
			mTabHost.addTab(buildTabSpec("tab_1", new Intent(this, TradMessageActivity.class)));
		}
		mTabHost.addTab(buildTabSpec("tab_2", new Intent(this, ContactsListActivity.class)));

		mTabHost.addTab(buildTabSpec("tab_4", new Intent(MainActivity.this, ToolBoxActivity.class)));
		mTabHost.addTab(buildTabSpec("tab_5", new Intent(MainActivity.this, PreferenceSettingActivity.class)));
	}

	/**
	 * 设置TabHost
	 * 
	 * @param tag
	 * @param content
	 */
	private TabHost.TabSpec buildTabSpec(String tag, Intent content) {
		// The tag also serves as the indicator text; the visible navigation comes from the buttons
		// set up in initRadios.
		return this.mTabHost.newTabSpec(tag).setIndicator(tag).setContent(content);
	}

	/**
	 * 初始化导航
	 */
	private void initRadios() {
		mTabView1 = findViewById(R.id.btn_main_tab_1);
		mTabView2 = findViewById(R.id.btn_main_tab_2);
		mTabView3 = findViewById(R.id.btn_main_tab_3);
		mTabView4 = findViewById(R.id.btn_main_tab_4);
		mTabView5 = findViewById(R.id.btn_main_tab_5);

		mTabView1.setOnClickListener(this);
		mTabView2.setOnClickListener(this);
		mTabView3.setOnClickListener(this);
		mTabView4.setOnClickListener(this);
		mTabView5.setOnClickListener(this);

		// tabFlag is a TabHost index, so 2 selects the fourth button and 3 the fifth; for example
		// a saved index of 2 reopens the tab_4 tool screen.
		switch (tabFlag) {
		case 0:
			onClick(mTabView1);
			break;
		case 1:
			onClick(mTabView2);
			break;
		case 2:
			onClick(mTabView4);
			break;
		case 3:
			onClick(mTabView5);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int productFunctionId = -1;
		switch (v.getId()) {
		case R.id.btn_main_tab_1:
			// If the display model changed since creation, the activity is started again with
			// CLEAR_TOP so the first tab is rebuilt with the other list activity.
			secondModel = prefUtil.getInt("display_model", 0);
			if (firstModel != secondModel) {
				Intent i = new Intent(ctx, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			mTabHost.setCurrentTabByTag("tab_1");
			mTabView1.setSelected(true);
			mTabView2.setSelected(false);
			mTabView3.setSelected(false);
			mTabView4.setSelected(false);
			mTabView5.setSelected(false);
			productFunctionId = ProductFuntionConsts.FUNTION_SMS;
			break;
		case R.id.btn_main_tab_2:
			mTabHost.setCurrentTabByTag("tab_2");
			mTabView1.setSelected(false);
			mTabView2.setSelected(true);
			mTabView3.setSelected(false);
			mTabView4.setSelected(false);
			mTabView5.setSelected(false);
			productFunctionId = ProductFuntionConsts.FUNTION_CONTACT;
			break;
		case R.id.btn_main_tab_3:
			// This button never switches tabs; it only opens the compose screen, and the selected
			// state of the other buttons is left as it was.
			Intent i = new Intent(MainActivity.this, ComposeMessageActivity.class);
			startActivity(i);
			productFunctionId = ProductFuntionConsts.FUNTION_NEWMESSAGE;
			break;
		case R.id.btn_main_tab_4:
			mTabHost.setCurrentTabByTag("tab_4");
			mTabView1.setSelected(false);
			mTabView2.setSelected(false);
			mTabView3.setSelected(false);
			mTabView4.setSelected(true);
			mTabView5.setSelected(false);
			productFunctionId = ProductFuntionConsts.FUNTION_TOOLS;
			break;
		case R.id.btn_main_tab_5:
			mTabHost.setCurrentTabByTag("tab_5");
			mTabView1.setSelected(false);
			mTabView2.setSelected(false);
			mTabView3.setSelected(false);
			mTabView4.setSelected(false);
			mTabView5.setSelected(true);
			productFunctionId = ProductFuntionConsts.FUNTION_SETTING;
			break;
		default:
			break;
		}
		// Views with no matching id keep the value -1, so no analytics event is sent for them.
		if (productFunctionId >= 0) {
			MobclickAgent.onEvent(this, String.valueOf(productFunctionId));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 私密箱密码验证未通过时退出
		if (requestCode == 110 && resultCode == -10) {
			// A result code of -10 on request 110 means the password check failed, so the whole
			// main screen is closed.
			finish();
		}
	}

	@Override
	protected void onResume() {
		// The accelerometer is registered only while the activity is in the foreground and is
		// unregistered again in onPause.
		super.onResume();
		// 注册重力感应
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		// 解除重力感应
		mSensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.v(TAG, "onSaveInstanceState...");
		Log.v(TAG, mTabHost.getCurrentTab() + "");
		// Stores the TabHost index, not a button id; initRadios converts it back to a button.
		outState.putInt("tabflag", mTabHost.getCurrentTab());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float[] f = event.values;

			// Any single axis beyond the threshold counts as a shake; for example a reading of 15
			// on x passes because 15 > 14.
			if (Math.abs(f[0]) > mDefineSensor || Math.abs(f[1]) > mDefineSensor
					|| Math.abs(f[2]) > mDefineSensor) {

				if (isAllSkinsComplete == false) {
					return;
				}
				// The shake_change_skin preference is read on every qualifying event, so turning
				// it off takes effect at once.
				SharedPreferencesUtil prefUtil = new SharedPreferencesUtil(MainActivity.this);
				boolean bShakeChangeSkin = prefUtil.getBoolean("shake_change_skin", false);
				if (bShakeChangeSkin == false) {
					return;
				}
				// The index is static, so it survives the restart below; with three skins it goes
				// 1, 2, then wraps from 3 back to 0.
				mSkinIndex++;
				if (mSkinIndex >= mSkins.size()) {
					mSkinIndex = 0;
				}
				Skin skin = mSkins.get(mSkinIndex);
				SkinManager.getInstance().setSkin(skin);

				// Starting this activity again with CLEAR_TOP rebuilds the screen under the newly
				// set skin.
				Intent skinReceiver = new Intent(this, MainActivity.class);
				skinReceiver.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// intent跳转
				startActivity(skinReceiver);

				// Vibrates for 300 ms to confirm the change.
				mVibrator.vibrate(300);
			}
		}

	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onTabChanged(String tabId) {
		// The outgoing view fades over 300 ms and the incoming one over 500 ms.
		Animation previousAnimation = alphaAnimationOut();
		Animation currentAnimation = alphaAnimationIn();
		if (preView != null && previousAnimation != null) {
			preView.setAnimation(previousAnimation);
		}

		View cureView = this.mTabHost.getCurrentView();

		if (currentAnimation != null) {
			cureView.setAnimation(currentAnimation);
		}

		// Remembering the current view lets the next tab change fade it out.
		preView = cureView;
	}

	/**
	 * 淡入动画
	 * 
	 * @return
	 */
	private Animation alphaAnimationIn() {
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
		return animation;
	}

	/**
	 * 淡出动画
	 * 
	 * @return
	 */
	private Animation alphaAnimationOut() {
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(300);
		return animation;
	}

	private void setThemeByPackageName(Intent intent,String packageName) {
		// The optional "scope" extra defaults to 0 and is passed into the Skin unchanged.
		int scope = intent.getIntExtra("scope", 0);

		PackageManager pm = this.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);

			String version = packageInfo.versionName; // 版本号
			// The skin name is the installed package's app label, and the version is its
			// versionName.
			String skinName = packageInfo.applicationInfo.loadLabel(pm).toString();

			Skin skin = new Skin(0, packageName, 2, skinName, version, scope);
			SkinManager.getInstance().setSkin(skin);

		} catch (PackageManager.NameNotFoundException e) {
			// When the package is not installed, only a log entry is written and the current skin
			// stays.
			Log.e(TAG, "Change theme failed,package not found:" + packageName);

		}
	}

	/**
	 * Starts OAuth for the given platform; success is judged only by a non-empty "uid" in the
	 * returned bundle.
	 */
	public void authorize_add(final SHARE_MEDIA TYPE) {
		// 添加授权
		umSocialService.doOauthVerify(this, TYPE, new SocializeListeners.UMAuthListener() {
			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
			}

			@Override
			public void onComplete(Bundle data, SHARE_MEDIA platform) {
				if (data != null && !TextUtils.isEmpty(data.getString("uid"))) {
					// 授权成功后，发送广播给应用帐号关联界面（PreferenceAccountSetting）
					Intent intentResponse = new Intent("auchorize_status_change");
					// Operate code 1 means an authorization was added; the object code is 1 for
					// SINA, 2 for QZONE and 3 for TENCENT, and other platforms get no object
					// extra.
					intentResponse.putExtra("auchorize_intent_operate", 1);
					if (TYPE == SHARE_MEDIA.SINA) {
						intentResponse.putExtra("auchorize_intent_object", 1);
					} else if (TYPE == SHARE_MEDIA.TENCENT) {
						intentResponse.putExtra("auchorize_intent_object", 3);
					} else if (TYPE == SHARE_MEDIA.QZONE) {
						intentResponse.putExtra("auchorize_intent_object", 2);
					}
					sendBroadcast(intentResponse); // 发送广播

					Toast.makeText(MainActivity.this, getString(R.string.authorize_success) + ".", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(MainActivity.this, getString(R.string.authorize_fail), Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {

			}

			@Override
			public void onStart(SHARE_MEDIA platform) {

			}
		});

	}

	/**
	 * Removes the stored authorization for a platform and shows a progress dialog while the
	 * request runs.
	 */
	private void authorize_delete(final SHARE_MEDIA TYPE) {
		final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
		progressDialog.setMessage(getString(R.string.authorize_canceling));
		progressDialog.setCancelable(true);

		umSocialService.deleteOauth(this, TYPE, new SocializeListeners.SocializeClientListener() {
			@Override
			public void onStart() {
				progressDialog.show();
			}

			@Override
			public void onComplete(int status, SocializeEntity entity) {
				// 取消授权后，发送广播给应用帐号关联界面（PreferenceAccountSetting）
				Intent intentResponse = new Intent("auchorize_status_change");
				// Operate code 2 marks a removal; it is broadcast in onComplete whatever the
				// returned status is, and the dialog is then dismissed.
				intentResponse.putExtra("auchorize_intent_operate", 2);
				if (TYPE == SHARE_MEDIA.SINA) {
					intentResponse.putExtra("auchorize_intent_object", 1);
				} else if (TYPE == SHARE_MEDIA.TENCENT) {
					intentResponse.putExtra("auchorize_intent_object", 3);
				} else if (TYPE == SHARE_MEDIA.QZONE) {
					intentResponse.putExtra("auchorize_intent_object", 2);
				}
				sendBroadcast(intentResponse); // 发送广播

				progressDialog.dismiss();
			}
		});
	}

	@Override
	public void authorize(SHARE_MEDIA TYPE) {
		initUmSocialService(this);
		if (!isAuthorize(TYPE)) {
			authorize_add(TYPE);
		} else
			cancel_authorize(TYPE);
	}

	/**
	 * Only the positive button leads to authorize_delete; the negative button just closes the
	 * dialog.
	 */
	private void cancel_authorize(final SHARE_MEDIA TYPE) {
		// 已授权弹出提示框
		CustomDialog timesms_circle_dialog = new CustomDialog.Builder(this).setTitle(R.string.authorize_cancel)
				.setMessage(R.string.authorize_cancel_warning)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.authorize_delete(TYPE);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		timesms_circle_dialog.show();
	}

	/**
	 * 判断平台是否已经授权
	 * 
	 * @param type
	 * @return
	 */
	private boolean isAuthorize(SHARE_MEDIA type) {
		// Asks UMInfoAgent whether a stored OAuth exists for this platform.
		return UMInfoAgent.isOauthed(this, type);
	}

	/**
	 * Posts text to one platform; who is appended to the start and success messages to name the
	 * target.
	 */
	private void postshare(SHARE_MEDIA TYPE, String message, final String who) {

		initUmSocialService(this);
		UMShareMsg umsg = new UMShareMsg();
		umsg.text = message;
		umSocialService.postShare(getApplicationContext(), TYPE, umsg, new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {
				Toast.makeText(MainActivity.this, getString(R.string.share_begin) + who, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// Code 200 is success; for other codes the code is shown in brackets, and -101
				// also adds the not-authorized message.
				if (eCode == 200) {
					Toast.makeText(MainActivity.this, getString(R.string.share_success) + who, Toast.LENGTH_SHORT)
							.show();
				} else {
					String eMsg = "";
					if (eCode == -101) {
						eMsg = getString(R.string.authorize_no);
					}
					Toast.makeText(MainActivity.this, getString(R.string.share_fail) + "[" + eCode + "] " + eMsg,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Posts one message to several platforms in a single call and reports the outcome of each one
	 * in one toast.
	 */
	private void postMulshare(SHARE_MEDIA[] TYPE, String message) {
		UMShareMsg umsg = new UMShareMsg();
		umsg.text = message;
		umSocialService.postShareMulti(getApplicationContext(), umsg, new SocializeListeners.MulStatusListener() {
			@Override
			public void onStart() {
				Toast.makeText(getApplicationContext(), getString(R.string.share_begin) + ".", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onComplete(MultiStatus snsStatus, int status, SocializeEntity entity) {
				// The status map is keyed by platform names; only "tencent", "qzone" and "sina"
				// are read, and other keys are ignored.
				Map<String, Integer> map = snsStatus.getAllChildren();
				StringBuffer sbuSuccess = new StringBuffer();
				StringBuffer sbuFail = new StringBuffer();
				StringBuffer sbToast = new StringBuffer();
				if (map.get("tencent") != null) {
					append_Toast(map.get("tencent"), getString(R.string.tencent), sbuSuccess, sbuFail);
				}
				if (map.get("qzone") != null) {
					append_Toast(map.get("qzone"), "qzone",sbuSuccess, sbuFail);
				}
				if (map.get("sina") != null) {
					append_Toast(map.get("sina"), getString(R.string.sina),sbuSuccess, sbuFail);
				}
				// For example, tencent = 200 and sina = 400 give the Tencent name plus the success
				// text, a comma, then the Sina name plus the failure text.
				if (sbuSuccess.length() > 0) {
					sbToast.append(sbuSuccess + getString(R.string.share_success));
				}
				if (sbuFail.length() > 0) {
					if (sbToast.length() > 0) {
						sbToast.append("," + sbuFail + getString(R.string.share_fail));
					} else {
						sbToast.append(sbuFail + getString(R.string.share_fail));
					}
				}
				// When none of the three keys is present, the toast falls back to the all-failed
				// message.
				if (sbToast.length() == 0) {
					sbToast.append(getString(R.string.share_all_fail));
				}
				Toast.makeText(getApplicationContext(), sbToast, Toast.LENGTH_LONG).show();
			}

		}, TYPE);

	}

	/**
	 * Adds name to the success list when code is 200 and to the failure list otherwise, putting
	 * "、" before every name except the first.
	 */
	private void append_Toast(int code, String name, StringBuffer success, StringBuffer fail) {
		if (200 == code) {
			if (success.length() > 0)
				success.append("、" + name);
			else
				success.append(name);
		} else {
			if (fail.length() > 0)
				fail.append("、" + name);
			else
				fail.append(name);
		}
	}
	
	@Override
	public void share(List<SHARE_MEDIA> semList, String content, String who) {
		// A null list shares to SINA without the app link; one entry posts singly and several post
		// together, both with the link appended; an empty list does nothing.
		if (semList == null) {
			postshare(SHARE_MEDIA.SINA, content, who);// 调用新浪微博分享
		} else {
			if (semList.size() == 1) {
				 postshare(semList.get(0), content +SHARE_ANDROID_SMS,who);
			} else if (semList.size() > 1) {
				SHARE_MEDIA[] TYPE = new SHARE_MEDIA[semList.size()];
				for (int i = 0; i < semList.size(); i++)
					TYPE[i] = semList.get(i);
				postMulshare(TYPE, content + SHARE_ANDROID_SMS);
			}
		}
		
	}
	
	// 注册到微信
	private void regToWx() {
		// Creates the WXAPI with APP_ID and registers that id with it, once for each onCreate.
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		api.registerApp(APP_ID);
	}
	
	// 初始化ShareAPI 友盟
	public static void initUmSocialService(Context context) {
		// Runs only while the static field is null: the global config is first set on the
		// "android_test" descriptor, then the service is fetched under a second descriptor and
		// kept for all later calls.
		if (umSocialService == null) {
			// config for dev
			UMServiceFactory.getUMSocialService("android_test", RequestType.SOCIAL)
					.setGlobalConfig(SocialDemoConfig.getSocialConfig(context));
			// the param is your custom string.
			umSocialService = UMServiceFactory.getUMSocialService("no private config", RequestType.SOCIAL);
		}
	}
}

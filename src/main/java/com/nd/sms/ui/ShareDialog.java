/*
 * Shows a dialog of share targets for one message, taken from a MessageItem or an SmsEntity set
 * before the user clicks. Each constructor builds one click listener, and onCreate attaches it to
 * the five buttons of the inflated layout. A click runs the matching share path and dismisses the
 * dialog; for any known button it also sends an analytics event keyed by a function id. The IWXAPI
 * path checks the installed package and its API level before sending a text request. The Tencent
 * path fills the shared shareParams bundle and sends it from a new thread. The other path starts
 * SharePlatformActivity, first saving non-text messages as MMS drafts.
 */
package com.nd.sms.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.nd.google.android.mms.MmsException;
import com.nd.google.android.mms.pdu.EncodedStringValue;
import com.nd.google.android.mms.pdu.PduPersister;
import com.nd.google.android.mms.pdu.SendReq;
import com.nd.sms.R;
import com.nd.sms.activity.SharePlatformActivity;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.plaza.SmsEntity;
import com.nd.sms.secretbox.provider.NdTelephony;
import com.nd.ws.utils.ProductFuntionConsts;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * 分享对话框
 * 
 */
public class ShareDialog extends Dialog {

	// QQ 注册参数
	private static final String APP_ID = "YOUR_QQ_APP_ID";
	// 微信注册参数
	private static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
	/**
	 * Sent as the targetUrl of every Tencent share, with the message text as summary.
	 */
	private final String QQ_FRIEND_SHARE_URL = "http://share.example/download.html";
	/**
	 * Built in either constructor and attached in onCreate, so it exists before the dialog is
	 * first shown.
	 */
	private View.OnClickListener click;
	private Context mContext;
	/**
	 * Created once per dialog in the constructors; send_weixin sends through it, while
	 * isShareWeixinFriends creates its own instance for the version check.
	 */
	private IWXAPI api;
	private Tencent mTencent;
	/**
	 * Content source: a non-null messageItem wins over entity in every share path. If both are
	 * null, the Tencent and IWXAPI paths send an empty body and the other path starts nothing.
	 */
	private MessageItem messageItem;
	private SmsEntity entity;
	/**
	 * Chooses which draft provider shareMessage(MessageItem) saves an MMS into; it is only set
	 * together with messageItem.
	 */
	private boolean isSecretSms;

	/**
	 * Reused across clicks and read on a worker thread by shareThread; each call to
	 * onClickShareToQQ overwrites the same three keys before starting that thread.
	 */
	private Bundle shareParams = new Bundle();

	public void setMessageItem(MessageItem messageItem, boolean isSecretSms) {
		this.messageItem = messageItem;
		this.isSecretSms = isSecretSms;
	}

	public void setSmsEntity(SmsEntity entity) {
		this.entity = entity;
	}

	/**
	 * Builds the same listener as the one-argument constructor but applies the given theme;
	 * callers pick content with setMessageItem or setSmsEntity before a click.
	 */
	public ShareDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays -1 for unknown view ids, which suppresses the analytics event below.
				int clickFunctionId = -1;//当前点击操作的ID

				switch (v.getId()) {
				case R.id.dialog_share_weixin_friend:
					// Scene 2 is a direct chat and scene 1 the timeline; beforesend_weixin_ checks
					// support before sending.
					ShareDialog.this.beforesend_weixin_(2);
					ShareDialog.this.dismiss();
					clickFunctionId = ProductFuntionConsts.UMENG_SHARE_ONCLICK_WEIXIN_A_FRIEND;
					break;
				case R.id.dialog_share_weixin_friends:
					ShareDialog.this.beforesend_weixin_(1);
					ShareDialog.this.dismiss();
					clickFunctionId = ProductFuntionConsts.UMENG_SHARE_ONCLICK_WEIXIN_FRIENDS;
					break;
				case R.id.dialog_share_tencent_friend:
					ShareDialog.this.onClickShareToQQ();
					ShareDialog.this.dismiss();
					clickFunctionId = ProductFuntionConsts.UMENG_SHARE_ONCLICK_QZONE;
					break;
				case R.id.dialog_share_other:

					// Starts SharePlatformActivity from whichever content is set, checking
					// messageItem first.
					if (messageItem != null) {
						shareMessage(messageItem);
					} else if (entity != null) {
						shareMessage(entity);
					}
					ShareDialog.this.dismiss();
					clickFunctionId = ProductFuntionConsts.UMENG_SHARE_ONCLICK_WEIBO;
					break;

				case R.id.dialog_share_cancel:
					ShareDialog.this.dismiss();
					clickFunctionId = ProductFuntionConsts.UMENG_SHARE_ONCLICK_CANCEL;
					break;
				default:
					break;
				}
				//友盟统计
				if (clickFunctionId >= 0) {
					// The event id is the numeric constant turned into a string, so a constant of
					// 7 is logged as "7".
					MobclickAgent.onEvent(mContext, String.valueOf(clickFunctionId));
				}
			}

		};

		// Both SDK handles are created per dialog instance, so every new ShareDialog creates them
		// again.
		api = WXAPIFactory.createWXAPI(mContext, WEIXIN_APP_ID);
		mTencent = Tencent.createInstance(APP_ID, context);
	}

	/**
	 * Same listener and SDK setup as the themed constructor, but with the default dialog theme.
	 */
	public ShareDialog(Context context) {
		super(context);
		mContext = context;
		click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int clickFunctionId = -1;//当前点击操作的ID

				switch (v.getId()) {
				case R.id.dialog_share_weixin_friend:
					ShareDialog.this.beforesend_weixin_(2);
					ShareDialog.this.dismiss();
					clickFunctionId = ProductFuntionConsts.UMENG_SHARE_ONCLICK_WEIXIN_A_FRIEND;
					break;
				case R.id.dialog_share_weixin_friends:
					ShareDialog.this.beforesend_weixin_(1);
					ShareDialog.this.dismiss();
					clickFunctionId = ProductFuntionConsts.UMENG_SHARE_ONCLICK_WEIXIN_FRIENDS;
					break;
				case R.id.dialog_share_tencent_friend:
					ShareDialog.this.onClickShareToQQ();
					ShareDialog.this.dismiss();
					clickFunctionId = ProductFuntionConsts.UMENG_SHARE_ONCLICK_QZONE;

					break;
				case R.id.dialog_share_other:

					if (messageItem != null) {
						shareMessage(messageItem);
					} else if (entity != null) {
						shareMessage(entity);
					}
					ShareDialog.this.dismiss();
					clickFunctionId = ProductFuntionConsts.UMENG_SHARE_ONCLICK_WEIBO;

					break;

				case R.id.dialog_share_cancel:
					ShareDialog.this.dismiss();
					clickFunctionId = ProductFuntionConsts.UMENG_SHARE_ONCLICK_CANCEL;

					break;
				default:
					break;
				}
				//友盟统计
				if (clickFunctionId >= 0) {
					MobclickAgent.onEvent(mContext, String.valueOf(clickFunctionId));
				}
			}

		};

		api = WXAPIFactory.createWXAPI(mContext, WEIXIN_APP_ID);
		mTencent = Tencent.createInstance(APP_ID, context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated with a null parent, so the root's XML layout parameters are not applied;
		// setContentView then makes it the dialog body.
		View view = ((LayoutInflater) mContext
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dialog_share, null);
		view.findViewById(R.id.dialog_share_tencent_friend).setOnClickListener(
				click);
		view.findViewById(R.id.dialog_share_weixin_friend).setOnClickListener(
				click);
		view.findViewById(R.id.dialog_share_weixin_friends)
				.setOnClickListener(click);
		view.findViewById(R.id.dialog_share_other).setOnClickListener(click);
		view.findViewById(R.id.dialog_share_cancel).setOnClickListener(click);
		setContentView(view);
	}

	/**
	 * 点击QQ空间分享
	 */
	public void onClickShareToQQ() {
		String sendBody = "";
		// Builds the summary: the body for sms and wpm items, otherwise only the subject, which
		// gives an empty string when the subject is null. mType must be non-null, since equals is
		// called on it.
		if (messageItem != null) {
			if (messageItem.mType.equals("sms")
					|| messageItem.mType.equals("wpm")) {
				sendBody = messageItem.mBody;
			} else {
				if (messageItem.mSubject != null) {
					sendBody += messageItem.mSubject;
				}
			}
		} else if (entity != null) {
			sendBody = entity.getContent();
		}

		shareParams.putString("title",
				mContext.getString(R.string.share_qzone_title));
		shareParams.putString("targetUrl", QQ_FRIEND_SHARE_URL);
		shareParams.putString("summary", sendBody);

		// The share call is made from a new thread on each click, through the shareThread
		// runnable, which reads the shared bundle.
		Thread thread = new Thread(shareThread);
		thread.start();
	}

	Runnable shareThread = new Runnable() {

		@Override
		public void run() {
			doShareToQQ(shareParams);
		}
	};

	private void doShareToQQ(Bundle params) {
		// mContext must be an Activity here or the cast throws ClassCastException; BaseUiListener
		// ignores every result.
		mTencent.shareToQQ((Activity) mContext, params,
				new BaseUiListener());
	}

	/**
	 * Receives the outcome of shareToQQ; all three callbacks do nothing, so success, error and
	 * cancel look the same to the user.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
		}

		@Override
		public void onCancel() {

		}
	}

	// ====================================================================================
	/*
	 * weixin
	 */
	/**
	 * 点击微信
	 * 
	 * @param scene
	 *            1表示分享到朋友圈，2表示分享给好友
	 */
	private void beforesend_weixin_(int scene) {
		// If the com.tencent.mm package is missing, either scene shows the install warning. Scene
		// 1 also needs isShareWeixinFriends, or the user gets the version warning. Any scene other
		// than 1 or 2 does nothing.
		if (isWeixinInstall()) {
			if (scene == 2) {
				this.send_weixin(2);

			}
			if (scene == 1) {
				if (isShareWeixinFriends()) {
					this.send_weixin(1);

				} else {
					Toast.makeText(mContext, R.string.weixin_version_warning,
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(mContext, R.string.weixin_install_warning,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void send_weixin(int scene) {
		// Same body rule as onClickShareToQQ: the body for sms and wpm, the subject otherwise, and
		// the entity content as a fallback.
		String sendBody = "";
		if (messageItem != null) {
			if (messageItem.mType.equals("sms")
					|| messageItem.mType.equals("wpm")) {
				sendBody = messageItem.mBody;
			} else {
				if (messageItem.mSubject != null) {
					sendBody += messageItem.mSubject;
				}
			}
		} else if (entity != null) {
			sendBody = entity.getContent();
		}

		WXTextObject textObj = new WXTextObject();
		textObj.text = sendBody;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		// The same text goes into both the text object and the description.
		msg.description = sendBody;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id joins two millisecond timestamps as strings; for example "1000" plus
		// 1001 gives "10001001", so it changes with each call.
		req.transaction = this.buildTransaction(String.valueOf(System
				.currentTimeMillis()));
		req.message = msg;
		// Any other scene leaves req.scene unset by this code.
		if (scene == 1) {
			// 分享给朋友圈
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else if (scene == 2) {
			// 分享给朋友
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		api.sendReq(req);
	}

	private String buildTransaction(final String type) {
		// A null type falls back to the bare timestamp; send_weixin never passes null.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * 判断微信是否安装
	 */
	private boolean isWeixinInstall() {
		// Returns false only when the package manager throws NameNotFoundException for
		// com.tencent.mm; flags 0 asks for no extra package data.
		PackageInfo info = null;
		try {
			info = mContext.getPackageManager()
					.getPackageInfo("com.tencent.mm", 0);
		} catch (PackageManager.NameNotFoundException e) {
			info = null;
			e.printStackTrace();
		}
		return !(info == null);
	}

	/**
	 * 判断微信是否支持分享到朋友圈
	 */
	private boolean isShareWeixinFriends() {
		// Compares the API level reported by the installed app with a fixed threshold; any value
		// below it returns false, and the timeline share is refused.
		IWXAPI api = WXAPIFactory.createWXAPI(mContext, WEIXIN_APP_ID);
		int wxSdkVersion = api.getWXAppSupportAPI();
		if (wxSdkVersion >= 553779201) {
			return true;
		} else {
			return false;
		}
	}

	// ====================================================================================
	/*
	 * forward
	 */

	private void shareMessage(SmsEntity entity) {
		// Passes only the entity text as sms_body; unlike the MessageItem overload, no intent
		// flags are set here.
		Intent intent = new Intent(mContext, SharePlatformActivity.class);
		intent.putExtra("sms_body", entity.getContent());
		mContext.startActivity(intent);
	}

	/**
	 * 转发短信/彩信到分享平台；彩信先保存为草稿再传递其 URI。
	 */
	private void shareMessage(MessageItem msgItem) {

		Intent intent = new Intent(mContext, SharePlatformActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when mContext is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (msgItem.mType.equals("sms") || msgItem.mType.equals("wpm")) {
			intent.putExtra("sms_body", msgItem.mBody);
		} else {
			// Non-text items are copied into a new SendReq. Its subject is the forward prefix plus
			// the item's subject, if any, and its body is a copy of the item's slideshow.
			SendReq sendReq = new SendReq();
			String subject = mContext.getString(R.string.forward_prefix);
			if (msgItem.mSubject != null) {
				subject += msgItem.mSubject;
			}
			sendReq.setSubject(new EncodedStringValue(subject));
			sendReq.setBody(msgItem.mSlideshow.makeCopy(mContext));
			Uri uri = null;
			try {
				PduPersister persister = PduPersister
						.getPduPersister(mContext);
				// Secret messages go to the NdTelephony draft table and others to the standard
				// Telephony one; the returned URI is what the target activity receives.
				if (isSecretSms) {
					uri = persister.persist(sendReq,
							NdTelephony.Mms.Draft.CONTENT_URI);
				} else {
					uri = persister.persist(sendReq,
							Telephony.Mms.Draft.CONTENT_URI);
				}
			} catch (MmsException e) {
				// On failure the activity is not started and the user sees a toast; the caller
				// still dismisses the dialog.
				Toast.makeText(mContext, R.string.cannot_save_message,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// msg_uri points to the saved draft, and subject repeats the prefixed subject built
			// above.
			intent.putExtra("msg_uri", uri);
			intent.putExtra("subject", subject);
		}
		mContext.startActivity(intent);
	}
}

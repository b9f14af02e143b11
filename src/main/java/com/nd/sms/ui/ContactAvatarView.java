/*
 * Renders a contact's avatar as the background of an inner RelativeLayout and, when a layout
 * attribute enables it, shows a drop-down PopupWindow of actions on click. bind sets the current
 * Contact and group flag, registers this view as a Contact update listener, and calls
 * updateAvatar. onUpdate later re-runs updateAvatar on the view's Handler when a contact with the
 * same number changes. The fallback drawables are static and shared by every instance: the
 * constructor fills any that are still null from the active skin or the bundled resources, and a
 * skin-change listener registered in the static block replaces them. Popup clicks start activities
 * or dialogs and log an analytics event keyed by a function id.
 */
package com.nd.sms.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.nd.sms.R;
import com.nd.sms.SmsApp;
import com.nd.sms.activity.ComposeMessageActivity;
import com.nd.sms.activity.MessagePopup;
import com.nd.sms.data.Contact;
import com.nd.sms.data.ContactList;
import com.nd.sms.database.SecretContactDbUtil;
import com.nd.sms.secretbox.MoveSecretHandler;
import com.nd.sms.secretbox.MoveSecretListener;
import com.nd.sms.secretbox.SecretBoxUtil;
import com.nd.sms.skin.Skin;
import com.nd.sms.skin.SkinManager;
import com.nd.sms.skin.SkinResources;
import com.nd.tms.SimCardUtil;
import com.nd.tms.phoneManager;
import com.nd.util.Log;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * @Description: 联系人头像以及点击该头像时弹出的PopupWindow菜单视图。
 * 
 * PopupWindow窗口上的按钮包括：查看详情或添加到通讯录、发送名片、打电话、
 * 添加保密联系人与添加黑名单。
 */
public class ContactAvatarView extends LinearLayout implements Contact.UpdateListener {
    private static final String TAG = "ContactAvatarView";

    /**
     * Full-size child container whose background is the avatar drawable.
     */
    private RelativeLayout rl;

    /**
     * True when bind received a list of more than one contact; it selects the group image and
     * blocks the popup.
     */
    private boolean mIsGroupChat;
    /**
     * Read from index 0 of R.styleable.ContactAvatarView and false when unset; while false, clicks
     * never open the popup.
     */
    private boolean mNeedPopupContextMenu;

    private Contact mContact; //联系人实例
    /**
     * Created on the constructing thread, so the Runnable posted by onUpdate runs on that thread's
     * looper, normally the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Built lazily on the first popup and reused after that; its buttons are shown or hidden again
     * on every popup.
     */
    private PopupWindow mPopupWindow; //PopupWindow对象，用于展示操作按钮的View视图
    private Button mContactDetail; //查看详情view_contact或添加到通讯录add_contact
    private Button mAddSecretPerson; //添加到保密箱联系人add_secret_person
    private Button mAddBlackPerson; //添加到黑名单add_black_person

	//按钮点击事件的监听器对象
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		// Shared by every popup button. callId stays -1 unless a case sets it, and a negative
		// callId is never sent to MobclickAgent.
		public void onClick(View v) {
			if (mContact == null) {
				return;
			}
			Intent intent;
			Context context = getContext();
			int callId = -1;
			switch (v.getId()) {
				case R.id.iv_contact_detail:
					{
						intent = new Intent();

						// A stored contact is opened for viewing; a contact not in the database
						// opens an insert-or-edit screen with its number prefilled under the
						// "phone" extra.
						if (mContact.existsInDatabase()) {
							intent.setAction(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.setData(mContact.getUri());
						} else {
							intent.setAction(Intent.ACTION_INSERT_OR_EDIT);
							intent.setData(mContact.getUri());
							intent.putExtra("phone", mContact.getNumber());
						}

						// If no activity resolves the intent, nothing starts, the popup stays open
						// and no event is logged.
						List<ResolveInfo> list = context.getPackageManager()
								.queryIntentActivities(intent, 1);
						if (list.size() > 0) {
							context.startActivity(intent);
							callId = ProductFuntionConsts.FUNTION_CONTACT_AVATAR_CONTACT;
							if (null != mPopupWindow) {
								mPopupWindow.dismiss();
							}
						}
					}
					break;
				case R.id.iv_contact:
					{
						// Puts the contact's calling-card text in as a forwarded message body;
						// setClassName then redirects the intent to the forward screen instead of
						// plain compose.
						intent = ComposeMessageActivity.createIntent(context, 0);
						intent.putExtra("exit_on_sent", true);
						intent.putExtra("forwarded_message", true);
						intent.putExtra("sms_body", mContact.getCallingCard());
						// 跳转到转发页面
						intent.setClassName(context, "com.nd.sms.activity.ForwardMessageActivity");
						context.startActivity(intent);
						callId = ProductFuntionConsts.FUNTION_CONTACT_AVATAR_CARD;
						if (null != mPopupWindow) {
							mPopupWindow.dismiss();
						}
					}
					break;
				case R.id.iv_call:
					{
						// A null number skips the call, but the call event is still logged and the
						// popup still closes.
						if (mContact.getNumber() != null) {
							// Dual-mode phones get a SIM choice dialog instead of a direct
							// ACTION_CALL.
							if (phoneManager.getInstance(context).isDualModePhone()) {
								SimCardUtil.showCallDialog(context, mContact.getNumber());
							} else {
								intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", mContact
										.getNumber(), null));
								// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the
								// context is not an Activity.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							}
						}
						callId = ProductFuntionConsts.FUNTION_CONTACT_AVATAR_CALL;
						if (null != mPopupWindow) {
							mPopupWindow.dismiss();
						}
					}
					break;
				case R.id.iv_sms: 
					{
						intent = ComposeMessageActivity.createIntent(context, 0);
						intent.putExtra("address", mContact.getNumber());
						context.startActivity(intent);
						callId = ProductFuntionConsts.FUNTION_CONTACT_AVATAR_SMS;
						if (null != mPopupWindow) {
							mPopupWindow.dismiss();
						}
					}
					break;
				case R.id.iv_add_secret_person:
					{
						// The secret-box and black-list cases build the same progress dialog,
						// handler and listener, and differ only in the last listener argument and
						// the confirmation text. The listener performs the move after the user
						// confirms. Neither case sets callId, so neither logs an event.
						String number = mContact.getNumber();
						if (number != null) {
							ProgressDialog1 mProgressBar = new ProgressDialog1(
									context);
							mProgressBar
									.setProgressStyle(1);
							MoveSecretHandler mMoveHandler = new MoveSecretHandler(
									mProgressBar);
							MoveSecretListener secreListener = new MoveSecretListener(
									context, mMoveHandler, mProgressBar,
									number, true, "0");
							// 确定是否要移动该号码至保密箱
							SecretBoxUtil
									.showCustomDialog(
											context,
											R.string.yes_no_add_secret_person,
											R.string.yes, R.string.no,
											secreListener);
							// 弹出框消失
							if (null != mPopupWindow) {
								mPopupWindow.dismiss();
							}
						}
					}
					break;
				case R.id.iv_add_black_person: 
					{
						String number = mContact.getNumber();
						if (number != null) {
							ProgressDialog1 mProgressBar = new ProgressDialog1(
									context);
							mProgressBar
									.setProgressStyle(1);
							MoveSecretHandler mMoveHandler = new MoveSecretHandler(
									mProgressBar);
							MoveSecretListener secreListener = new MoveSecretListener(
									context, mMoveHandler, mProgressBar,
									number, true, "1");
							// 确定是否要将该号码加入黑名单
							SecretBoxUtil
									.showCustomDialog(
											context,
											R.string.yes_no_add_black_person,
											R.string.yes, R.string.no,
											secreListener);
							// 弹出框消失
							if (null != mPopupWindow) {
								mPopupWindow.dismiss();
							}
						}
					}
					break;
			}

			// Example: tapping the SMS button sets callId to FUNTION_CONTACT_AVATAR_SMS, and that
			// value is sent as a string event id.
			if (callId >= 0) {
				MobclickAgent.onEvent(ContactAvatarView.this.getContext(), String.valueOf(callId));
			}
		}
	};

    /**
     * Delegates with null attributes, so mNeedPopupContextMenu stays false and the popup is
     * disabled.
     */
    public ContactAvatarView(Context context) {
        this(context, null);
    }

    public ContactAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The TypedArray must be recycled after reading because it is a pooled resource.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ContactAvatarView, 0, 0);
        mNeedPopupContextMenu = a.getBoolean(0,
                false);
        a.recycle();

        // Each static image is loaded only while it is still null, first from the skin resources
        // and then from the app's bundled drawable. An exception aborts the remaining loads and
        // can leave later statics null until a skin change sets them.
        try {
            SkinResources skinResources = SkinManager.getInstance().getSkinResources(
                    0);
            Drawable temp;
            if (sDefaultContactImage == null) {
                temp = skinResources.getDrawable("ic_contact_picture");
                if (temp == null) {
                    temp = SmsApp.getApplication().getResources().getDrawable(
                            R.drawable.ic_contact_picture);
                }
                sDefaultContactImage = temp;
            }
            if (sMultipleContactImage == null) {
                temp = skinResources.getDrawable("ic_groupchat");
                if (temp == null) {
                    temp = SmsApp.getApplication().getResources()
                            .getDrawable(R.drawable.ic_groupchat);
                }
                sMultipleContactImage = temp;
            }
            if (sUnknowContactImage == null) {
                temp = skinResources.getDrawable("ic_unknow_contact");
                if (temp == null) {
                    temp = SmsApp.getApplication().getResources().getDrawable(
                            R.drawable.ic_unknow_contact);
                }
                sUnknowContactImage = temp;
            }

            if (null == sChatOtherDefaultContactImage) {
                temp = skinResources.getDrawable("ic_chat_other");
                if (temp == null) {
                    temp = SmsApp.getApplication().getResources().getDrawable(
                            R.drawable.ic_chat_other);
                }
                sChatOtherDefaultContactImage = temp;
            }

            if (null == sChatSelfDefaultContactImage) {
                temp = skinResources.getDrawable("ic_chat_self");
                if (temp == null) {
                    temp = SmsApp.getApplication().getResources().getDrawable(
                            R.drawable.ic_chat_self);
                }
                sChatSelfDefaultContactImage = temp;
            }

            // The popup image comes from the second skin resource set and falls back to
            // sDefaultContactImage, which is why that field is loaded first.
            if (sPopupDefaultContactImage == null) {
                skinResources = SkinManager.getInstance().getSkinResources(
                        1);
                temp = skinResources.getDrawable("ic_contact_picture");
                if (temp == null) {
                    temp = sDefaultContactImage;
                }
                sPopupDefaultContactImage = temp;
            }
        } catch (Exception e) {
            // 皮肤资源加载失败时直接跳过
            e.printStackTrace();
        }

        // MATCH_PARENT with centred gravity makes the avatar background fill the whole view.
        rl = new RelativeLayout(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(lp);
        rl.setGravity(Gravity.CENTER);

        addView(rl);
    }

    @Override
    public boolean performClick() {
        // The avatar event is logged even when popupContextMenu returns early; super then runs the
        // normal click listener.
        popupContextMenu();

        MobclickAgent.onEvent(getContext(), String
                .valueOf(ProductFuntionConsts.FUNTION_CONTACT_AVATAR));
        return super.performClick();
    }

    /**
     * 
     * @Description: 用于展示系统PopupWindow组件，该PopupWindow组件上面含有若干按钮，一般用于对用户的头像Icon的响应，提供
     * 点击后的菜单操作接口。如，查看详情，打电话等。
     */
    private void popupContextMenu() {
        // No popup when the attribute disables it, for group chats, or before a contact is bound.
        if (!mNeedPopupContextMenu || mIsGroupChat || mContact == null) {
            return;
        }

        if (null == mPopupWindow) {

            //Popupwind上的View视图对象
			View popupView = inflate(getContext(), R.layout.avatar_option_box, null);
            //PopupWindow对象
			mPopupWindow = new PopupWindow(getContext());
            mPopupWindow.setFocusable(true);
			mPopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			mPopupWindow.setContentView(popupView);
            mPopupWindow.setWidth(LayoutParams.WRAP_CONTENT);
            mPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
            mContactDetail = (Button) popupView.findViewById(R.id.iv_contact_detail);
            mContactDetail.setOnClickListener(mOnClickListener);
            // 发送名片
            popupView.findViewById(R.id.iv_contact).setOnClickListener(mOnClickListener);
            // 打电话
            popupView.findViewById(R.id.iv_call).setOnClickListener(mOnClickListener);
            // 发短信
            popupView.findViewById(R.id.iv_sms).setOnClickListener(mOnClickListener);
			// 添加保密联系人
            mAddSecretPerson = (Button) popupView.findViewById(R.id.iv_add_secret_person);
            mAddSecretPerson.setOnClickListener(mOnClickListener);
			// 添加黑名单
            mAddBlackPerson = (Button) popupView.findViewById(R.id.iv_add_black_person);
            mAddBlackPerson.setOnClickListener(mOnClickListener);
        }

        Context context = getContext();
		// 当设置保密密码之后显示（添加到保密箱），当联系人在保密箱中不显示添加到保密箱
        if (SecretBoxUtil.isSetSecretPwd(context)
                && !SecretBoxUtil.isExistSecretNumber(context, mContact.getNumber())) {
            mAddSecretPerson.setVisibility(View.VISIBLE);
        } else {
            mAddSecretPerson.setVisibility(View.GONE);
        }

		// 当联系人存在于黑名单之中不显示黑名单
        SecretContactDbUtil secretContactDbUtil = new SecretContactDbUtil(
                context);
        // The number is looked up in the secret contact database each time; a match hides the
        // black-list button.
        if (secretContactDbUtil.isExistsPhoneNumber(mContact.getNumber())) {
            mAddBlackPerson.setVisibility(View.GONE);
        } else {
            mAddBlackPerson.setVisibility(View.VISIBLE);
        }

        Log.v(TAG, "popup context menu" + mContact.getNameAndNumber());

		//如果数据库中的有联系人数据展示“查看详情”，没有停留在“添加到通讯录”
        if (mContact.existsInDatabase()) {
            mContactDetail.setText(getResources().getString(R.string.menu_view_contact));
        } else {
            mContactDetail.setText(getResources().getString(R.string.menu_add_to_contacts));
        }

		//将mPopupWindow窗口展示于this视图下方
		mPopupWindow.showAsDropDown(this);
    }

	//---------------------对于传来的ContactList对象，展开联系人头像Icon------------------------
    public void bind(Context context, ContactList list) {
        // Example: a list of three contacts sets mIsGroupChat true and mContact to the first, so
        // updateAvatar shows sMultipleContactImage. An empty list leaves mContact null and shows
        // sDefaultContactImage without registering a listener.
        mIsGroupChat = list.size() > 1;
        mContact = list.size() > 0 ? list.get(0) : null;
        if (mContact != null) {
            Contact.addListener(this);
            updateAvatar(context);
        } else {
            rl.setBackgroundDrawable(sDefaultContactImage);
        }
    }

	//---------------------对于其他模块传来的Contact对象，展开联系人头像View------------------------
    public void bind(Context context, Contact contact) {
        // Binding a single contact always clears the group flag.
        mContact = contact;
        mIsGroupChat = false;
        if (mContact != null) {
			//加载监听器，若有新的联系人信息变更，则进行展开头像Icon的重新加载
            Contact.addListener(this);
            updateAvatar(context);
        } else {
            rl.setBackgroundDrawable(sDefaultContactImage);
        }
    }

    /**
     * 
     * @Description: 展开联系人头像View
     */
    public void updateAvatar(Context context) {
        // Without a contact there is no avatar to pick, and the background is left as it was.
        if (mContact == null) { //非法值的输入进行直接返回
            return;
        }

        Drawable avatarDrawable;
        if (!mIsGroupChat) {
			//如果该Contact有头像则显示，没有用默认头像sDefaultContactImage进行展开。
			avatarDrawable = mContact.getAvatar(getContext(), context instanceof MessagePopup ? sPopupDefaultContactImage
                    : sDefaultContactImage);

            // 如果该头像为空，且该联系人存在于sqlite数据库之中
            if (avatarDrawable == null && mContact.existsInDatabase()) {
                // 来自于短信弹出框
                if (context instanceof MessagePopup) {
                    avatarDrawable = sPopupDefaultContactImage;
                } else { // 来自于其他地方
                    avatarDrawable = sUnknowContactImage;
                }
            }
        } else {
            // Group chats ignore the first contact's own avatar.
            avatarDrawable = sMultipleContactImage;
        }
        // Fills the chat-self image when the constructor's skin load left it null.
        if (sChatSelfDefaultContactImage == null) {
            sChatSelfDefaultContactImage = context.getResources().getDrawable(R.drawable.ic_chat_self);
        }

        // A null drawable clears the background.
        rl.setBackgroundDrawable(avatarDrawable);
    }

    /**
     * Call this when the view is reused or discarded so Contact stops notifying it; bind adds the
     * listener again.
     */
    public void unbind() {
        Contact.removeListener(this);
    }

	//如果出现该联系人的联系人管理信息更新，将同步当前View中的mContact
    public void onUpdate(final Contact updated) {
        // Every listener is notified for every contact, so only a matching number triggers a
        // reload. The check runs inside the Runnable against whatever contact is bound when it
        // executes.
        mHandler.post(new Runnable() {
            public void run() {
                if (mContact != null && updated.getNumber().equals(mContact.getNumber())) {
                    updateAvatar(getContext());
                }
            }
        });
    }

	//----------------------------------- 皮肤变换过程的实现响应接口 -----------------------------
    public static Drawable sDefaultContactImage;
    public static Drawable sMultipleContactImage;
    private static Drawable sPopupDefaultContactImage;
    public static Drawable sChatOtherDefaultContactImage;
    public static Drawable sChatSelfDefaultContactImage;
    public static Drawable sUnknowContactImage;

    static {
        //注册皮肤更换接口
        SkinManager.addThemeChanagedListener(new SkinManager.ThemeChangeListener() {
            public void onThemeChange(Skin oldSkin, Skin currentSkin) {
                if (0 == currentSkin.getScope()) {
                    SkinResources skinResources = SkinManager.getInstance().getSkinResources(
                            0);
                    Drawable temp;
                    temp = skinResources.getDrawable("ic_contact_picture");
                    if (temp != null) {
                        sDefaultContactImage = temp;
                    }
                    temp = skinResources.getDrawable("ic_chat_other");
                    if (temp != null) {
                        sChatOtherDefaultContactImage = temp;
                    }
                    temp = skinResources.getDrawable("ic_chat_self");
                    if (temp != null) {
                        sChatSelfDefaultContactImage = temp;
                    }
                    temp = skinResources.getDrawable("ic_groupchat");
                    if (temp != null) {
                        sMultipleContactImage = temp;
                    }
                    temp = skinResources.getDrawable("ic_unknow_contact");
                    if (temp != null) {
                        sUnknowContactImage = temp;
                    }
                } else if (1 == currentSkin.getScope()) {
                    SkinResources skinResources = SkinManager.getInstance().getSkinResources(
                            1);
                    Drawable temp;
                    temp = skinResources.getDrawable("ic_contact_picture");
                    if (temp != null) {
                        sPopupDefaultContactImage = temp;
                    }
                }
            }
        });
    }
}

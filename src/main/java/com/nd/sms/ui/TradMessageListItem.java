/*
 * Renders one message row. After inflation the row caches its child views. bind then fills them
 * from a MessageItem, shows or hides the unread, draft, attachment and error indicators, and
 * re-anchors the sender, attachment and subject views so each one sits left of whichever neighbour
 * is visible. The three contact placeholder drawables are static, so they are shared by all rows.
 * bind registers the row as a Contact listener, and unbind removes that registration before
 * releasing the avatar.
 */
package com.nd.sms.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.google.android.mms.MmsException;
import com.nd.sms.R;
import com.nd.sms.data.Contact;

public class TradMessageListItem extends RelativeLayout implements
		Contact.UpdateListener {
	private TextView mSubjectView, mFromView, mDateView, mLocationView;
	private ImageView mUnreadView, mAttachmentView;
	private View mHasDraftView, mErrorIndicator;
	private ContactAvatarView mAvatarView;

	static private Drawable sDefaultContactImage;
	static private Drawable sMultipleContactImage;
	static private Drawable sUnknowContactImage;

	private Context mContext;

	private TradMessageListItemData mTradData;
	private Contact contact;

	public TradMessageListItem(Context context) {
		super(context);
		mContext = this.getContext();
	}

	/**
	 * The null checks mean that only the first construction loads the shared drawables; later rows
	 * reuse them.
	 */
	public TradMessageListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = this.getContext();
		if (sDefaultContactImage == null) {
			sDefaultContactImage = context.getResources().getDrawable(
					R.drawable.ic_contact_picture);
		}

		if (sMultipleContactImage == null) {
			sMultipleContactImage = context.getResources().getDrawable(
                    R.drawable.ic_groupchat);
		}
		if (sUnknowContactImage == null) {
			sUnknowContactImage = context.getResources().getDrawable(
					R.drawable.ic_unknow_contact);
		}
	}

	/**
	 * Children can be looked up only once inflation has finished, and bind dereferences every one
	 * of these fields, so bind must run after this method.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mSubjectView = (TextView) findViewById(R.id.tv_subject);
		mDateView = (TextView) findViewById(R.id.tv_date);
		mFromView = (TextView) findViewById(R.id.tv_from);
		mAttachmentView = (ImageView) findViewById(R.id.iv_attachment);
		mLocationView = (TextView) findViewById(R.id.tv_location);
		mAvatarView = (ContactAvatarView) findViewById(R.id.iv_avatar);
		mUnreadView = (ImageView) findViewById(R.id.iv_unread);
		mHasDraftView = findViewById(R.id.tv_hasdraft);
		mErrorIndicator = findViewById(R.id.iv_error);
	}

	public void setPresenceIcon(int icon) {
	}

	/**
	 * A failed init is only printed, and binding continues with whatever state the item already
	 * holds.
	 */
	public final void bind(Context context, MessageItem msgObject) {
		try {
			msgObject.init();
		} catch (MmsException e) {
			e.printStackTrace();
		}

		// Unread indicator...
		int state = msgObject.getRead();
		// Only a read value of 0 counts as unread; any other value hides the marker.
		if (state == 0) {
			mUnreadView.setVisibility(View.VISIBLE);
		} else {
			mUnreadView.setVisibility(View.GONE);
		}

		mHasDraftView.setVisibility(msgObject.isDraft() ? View.VISIBLE
				: View.GONE);

		// addRule replaces the earlier LEFT_OF anchor of the same view, so a recycled row takes
		// the anchor for the current message. The sender sits left of the draft tag for drafts and
		// left of the location otherwise.
		RelativeLayout.LayoutParams fromLp = (android.widget.RelativeLayout.LayoutParams) mFromView
				.getLayoutParams();
		if (msgObject.isDraft()) {
			fromLp.addRule(RelativeLayout.LEFT_OF, R.id.tv_hasdraft);
		} else {
			fromLp.addRule(RelativeLayout.LEFT_OF, R.id.tv_location);
		}

		// These are the attachment icon's params: the icon sits left of the error icon when the
		// message failed, and left of the date otherwise.
		RelativeLayout.LayoutParams dateLp = (android.widget.RelativeLayout.LayoutParams) mAttachmentView
				.getLayoutParams();
		// Drafts never show the error state, even when isFailedMessage is true.
		final boolean error = !msgObject.isDraft()
				&& msgObject.isFailedMessage();
		if (error) {
			dateLp.addRule(RelativeLayout.LEFT_OF, R.id.iv_error);
		} else {
			dateLp.addRule(RelativeLayout.LEFT_OF, R.id.tv_date);
		}

		// Attachment icon
		final boolean hasAttachment = msgObject.mAttachmentType >= 1;
		// Types 1, 2 and 3 select the image, video and voice icons; a type of 0 or less hides the
		// icon.
		if (msgObject.mAttachmentType == 1) {
			mAttachmentView.setImageResource(R.drawable.img_atta);
		}
		if (msgObject.mAttachmentType == 2) {
			mAttachmentView.setImageResource(R.drawable.vidio_atta);
		}
		if (msgObject.mAttachmentType == 3) {
			mAttachmentView.setImageResource(R.drawable.voice_atta);
		}
		mAttachmentView.setVisibility(hasAttachment ? View.VISIBLE : View.GONE);

		mDateView.setText(msgObject.getDate());
		if (msgObject.isSms()) {
			mFromView.setText(msgObject.getContact());
		} else if (msgObject.isMms()) {
			Contact contact = msgObject.getContactObject();
			// An MMS whose contact number is null or empty is shown as anonymous instead of by
			// name.
			if (contact.getNumber() != null && contact.getNumber().length() > 0) {
				mFromView.setText(contact.getName());
			} else {
				mFromView.setText(R.string.anonymous_recipient);
			}
		}
		// 设置号码归属地
		contact = msgObject.getContactObject();
		// With no contact, the location text keeps the value from an earlier bind; an empty number
		// clears it.
		if (contact != null) {
			Contact.addListener(this);
			if (contact.getNumber().length() > 0) {
				mLocationView.setText(contact.getLocation());
			} else {
				mLocationView.setText("");
			}
		}
		if (msgObject.isMms()) {
			mSubjectView.setText(msgObject.getSubject());
		} else {
			mSubjectView.setText(msgObject.getBody());
		}

		// The subject stretches up to the nearest visible indicator, checked in the order
		// attachment, error, date. For example, a failed message with an image anchors the subject
		// to the attachment, which in turn sits left of the error icon.
		RelativeLayout.LayoutParams subjectLp = (android.widget.RelativeLayout.LayoutParams) mSubjectView
				.getLayoutParams();
		final int nearRightIndicatorRule;
		if (hasAttachment) {
			nearRightIndicatorRule = R.id.iv_attachment;
		} else if (error) {
			nearRightIndicatorRule = R.id.iv_error;
		} else {
			nearRightIndicatorRule = R.id.tv_date;
		}
		subjectLp.addRule(RelativeLayout.LEFT_OF, nearRightIndicatorRule);
		mErrorIndicator.setVisibility(error ? View.VISIBLE : View.GONE);
		mAvatarView.bind(context, contact);
		mAvatarView.setVisibility(View.VISIBLE);
	}

	public final void unbind() {
		// Stop listening for contact updates before releasing the avatar.
		Contact.removeListener(this);

		mAvatarView.unbind();
	}

	@Override
	public void onUpdate(Contact updated) {
	}
}

/*
 * Renders one row of a draft box list from a MessageItem. bind sets the unread and draft markers,
 * picks an attachment icon by attachment type, fills in sender, location, subject and date, and
 * binds the avatar. It also re-anchors the sender, attachment and subject views to their
 * right-hand neighbours. Placeholder contact images are shared statically by all rows. The row
 * registers as a Contact listener in bind and unregisters in unbind, and its onUpdate does
 * nothing.
 */
package com.nd.sms.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.data.Contact;
import com.nd.util.Log;

public class DraftBoxListItem extends RelativeLayout implements Contact.UpdateListener {

	/**
	 * Each is loaded at most once, by the first instance built through the AttributeSet
	 * constructor, and then reused by every row.
	 */
	private static Drawable sDefaultContactImage;
	private static Drawable sMultipleContactImage ;
	private TextView mSubjectView;
	private TextView mFromView;
	private Context mContext = getContext();
	private TextView mLocationView;

	private ImageView mAttachmentView;
	private ImageView mUnreadView;
	private TextView mDateView;
	private View mHasDraftView;
	private View mErrorIndicator;

	private TradMessageListItemData mTradData;
	private Contact contact;
	private ContactAvatarView mAvatarView;

	private static Drawable sUnknowContactImage;

	public DraftBoxListItem(Context context) {
		super(context);
	}

	public DraftBoxListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (sDefaultContactImage == null) {
		sDefaultContactImage =
			context.getResources().getDrawable(R.drawable.ic_contact_picture);
		}
		if(sMultipleContactImage == null){
			sMultipleContactImage =
				context.getResources().getDrawable(R.drawable.ic_groupchat);
		}
		if(sUnknowContactImage == null){
			sUnknowContactImage =
			context.getResources().getDrawable(R.drawable.ic_unknow_contact);
		}
	}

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

	public void setPresenceIcon(int iconId) {
	}

	public final void bind(Context context, MessageItem mms) {
		 int i = mms.getRead();
		 Log.v("bind read/"," "+i);
		// A read value of 0 marks the message unread and shows the unread marker.
		mUnreadView.setVisibility(mms.getRead()==0 ? View.VISIBLE : View.GONE);
		mHasDraftView.setVisibility(mms.isDraft() ? View.VISIBLE : View.GONE);

		RelativeLayout.LayoutParams layoutParams = (LayoutParams) mFromView
				.getLayoutParams();
		if(mms.isDraft()){
			layoutParams.addRule(LEFT_OF, R.id.tv_hasdraft);
		} else {
			layoutParams.addRule(LEFT_OF,
					R.id.tv_location);
		}

		layoutParams = (LayoutParams) mAttachmentView.getLayoutParams();
		// Fixed at false, so the attachment and subject are anchored left of the date and the
		// error indicator is hidden.
		final boolean hasError =false;
		if (hasError) {
			layoutParams.addRule(LEFT_OF, R.id.iv_error);
		}else {
			layoutParams.addRule(LEFT_OF, R.id.tv_date);
		}

		// Attachment
		boolean asum = false;
		// Any type of 1 or more shows the attachment view. Types 1, 2 and 3 select the image,
		// video and voice icons, and any other positive type shows the view with the image it
		// already had.
		if(mms.mAttachmentType >= 1)
			asum = true;

		if(mms.mAttachmentType == 1)
		{
			mAttachmentView.setImageResource(R.drawable.img_atta);
		}
		if(mms.mAttachmentType == 2)
		{
		mAttachmentView.setImageResource(R.drawable.vidio_atta);
		}
		if(mms.mAttachmentType == 3)
		{
		mAttachmentView.setImageResource(R.drawable.voice_atta);
		}

		mAttachmentView.setVisibility((asum) ? View.VISIBLE : View.GONE);
		mDateView.setText(mms.getDate());

		// From: show only phone/name
		if (mms.getContactObject() == null) {
			// Without a contact object the raw address is shown as is, and a Contact is fetched
			// for it to supply presence.
			mFromView.setText(mms.getContact());
			contact = Contact.get(mms.getContact(), false);
		} else {
			Contact mmsContact = mms.getContactObject();
			// With a contact object the name is shown only when its number is non-empty; otherwise
			// the anonymous recipient string is shown.
			if (mmsContact.getNumber() != null && mmsContact.getNumber().length() > 0)
				mFromView.setText(mmsContact.getName());
			else
				mFromView.setText(R.string.anonymous_recipient);

			contact = mms.getContactObject();
		}

		Contact.addListener(this);
		setPresenceIcon(contact.getPresenceResId());
	
		 // Location is set only when the message carries a contact object; otherwise the location
		 // view keeps its earlier text.
		 if(mms.getContactObject()!=null )
		 {
		if(mms.getContactObject().getNumber().length()>0 )
			mLocationView.setText( contact.getLocation());
		   else 
			 mLocationView.setText(  "" );
		 }
 
		// Lay out the subject(s)
		if (mms.isMms())
		{
			// MMS rows show the subject, SMS rows the body.
			mSubjectView.setText(mms.getSubject());
		}
		else
		{
			mSubjectView.setText( mms.getBody());
		}
		
		RelativeLayout.LayoutParams layoutParam = (LayoutParams) mSubjectView
				.getLayoutParams();
		layoutParam.addRule(LEFT_OF, (asum) ? R.id.iv_attachment
				: (hasError ? R.id.iv_error : R.id.tv_date));
		mErrorIndicator.setVisibility(hasError ? View.VISIBLE : View.GONE);

		if(mms.getContactObject()==null )
		{
			// The avatar gets the contact only when it has a number; with no contact object or an
			// empty number it is bound to null.
			mAvatarView.bind(context, mms.getContactObject());
		}
		
		else if(contact.getNumber().length()>0)
		{
			mAvatarView.bind(context, contact);
		}
		else 
		{
			Contact c = null;
			mAvatarView.bind(context,  c);
		}
		mAvatarView.setVisibility(View.VISIBLE);
	}
	
	public final void unbind() {
		Contact.removeListener(this);
		mAvatarView.unbind();
	}

	public void onUpdate(Contact updated) {

	}
}

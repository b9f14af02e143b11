/*
 * Row view for one scheduled SMS, showing the recipients' avatar and names, the body, the
 * formatted action time and a status line. Inflating through the two-argument constructor loads
 * three default contact drawables once into static fields shared by all rows. onFinishInflate then
 * looks up the child views, so bind works only on a row inflated from its layout.
 */
package com.nd.sms.timesms;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.data.Contact;
import com.nd.sms.data.ContactList;
import com.nd.sms.ui.ContactAvatarView;
import com.nd.sms.ui.MessageUtils;

public class TimeSmsListItem extends RelativeLayout implements
		Contact.UpdateListener {
	private TextView mSubjectView;
	private TextView mFromView;
	private TextView mDateView;
	private TextView mSendState;
	private ContactAvatarView mAvatarView;
	private Context mContext;
	private Contact contact;
	private static Drawable sDefaultContactImage;
	private static Drawable sMultipleContactImage;
	private static Drawable sUnknowContactImage;

	public TimeSmsListItem(Context context) {
		super(context);
		this.mContext = context;
	}

	public TimeSmsListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = getContext();
		// Each drawable is loaded only while its static field is null, so later rows reuse the
		// first row's drawables. The one-argument constructor skips this step.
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

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mAvatarView = (ContactAvatarView) findViewById(R.id.iv_avatar);
		mFromView = (TextView) findViewById(R.id.tv_from);
		mSubjectView = (TextView) findViewById(R.id.tv_subject);
		mDateView = (TextView) findViewById(R.id.tv_date);
		mSendState = (TextView) findViewById(R.id.timesms_state);
	}

	public final void bind(Context context, TimeSmsEntity entity) {
		ContactList contactListhas = new ContactList();
		String address = entity.getAddress();
		// Recipients are stored as one string separated by semicolons, e.g. "123;456" yields two
		// contacts. A null address throws here.
		String[] addressdata = address.split(";");
		Contact contacts;
		for (int i = 0; i < addressdata.length; i++) {
			contacts = Contact.get(addressdata[i], false);
			contactListhas.add(contacts);
		}
		mAvatarView.bind(context, contactListhas);
		mAvatarView.setVisibility(View.VISIBLE);
		mFromView.setText(contactListhas.formatNames(", "));
		mSubjectView.setText(entity.getBody());
		mDateView.setText(MessageUtils.formatTimeStampString(mContext,
				entity.getActionTime()));
		// 周期：0 一次，1 每天，2 每周，3 每月，4 每年
		switch (entity.getCircle()) {
		case 0:
			if (entity.getState() == 0) {
				mSendState.setText(context.getString(R.string.timesms_waitsend));
			} else if (entity.getState() == 1) {
				mSendState.setText(context.getString(R.string.timesms_sended));
			} else if (entity.getState() == 2) {
				mSendState.setText(context.getString(R.string.timesms_outtime));
			}
			break;
		// Repeating messages show their period instead of the state; a cycle outside 0 to 4 sets
		// no text.
		case 1:
			mSendState.setText(context.getString(R.string.timesms_day));
			break;
		case 2:
			mSendState.setText(context.getString(R.string.timesms_week));
			break;
		case 3:
			mSendState.setText(context.getString(R.string.timesms_month));
			break;
		case 4:
			mSendState.setText(context.getString(R.string.timesms_year));
			break;
		}
	}

	public final void unbind() {
		// Removes this view as a Contact update listener and releases the avatar's binding.
		Contact.removeListener(this);
		mAvatarView.unbind();
	}

	@Override
	public void onUpdate(Contact updated) {

	}

}

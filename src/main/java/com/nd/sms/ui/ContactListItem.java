/*
 * List row that shows a contact's name, number and location beside a ContactAvatarView. bind
 * stores the contact, registers for Contact updates and fills both the texts and the avatar.
 * onUpdate fills the texts again on the row's Handler, and unbind removes this row's listener and
 * the avatar's listener.
 */
package com.nd.sms.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.data.Contact;

/**
 * 
 * @Description: an item in the contact list.
 */
public class ContactListItem extends RelativeLayout implements Contact.UpdateListener {
    private static final String TAG = "ContactListItem";

    private TextView mNameView;
    private TextView mNumberView;
    private TextView mLocationView;
    private ContactAvatarView mAvatarView;
    private Contact mContact;
    private Handler mHandler = new Handler();

    public ContactListItem(Context context) {
        super(context);
    }

    public ContactListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any contact change refreshes the row from mContact, not from the updated argument.
     */
    public void onUpdate(final Contact updated) {
        mHandler.post(new Runnable() {
            public void run() {
                updateView();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // bind and updateView depend on these child views, resolved once inflation has finished.
        mNameView = (TextView) findViewById(R.id.tv_name);
        mNumberView = (TextView) findViewById(R.id.tv_number);
        mAvatarView = (ContactAvatarView) findViewById(R.id.iv_avatar);
        mLocationView = (TextView) findViewById(R.id.tv_location);
    }

	private void updateView() {
        mNameView.setText(mContact.getName());
        mNumberView.setText( mContact.getNumber());
        mLocationView.setText(mContact.getLocation());
    }

    public final void bind(Context context, Contact contact) {
        // A null contact is ignored, so the row keeps its previous contact and text.
        if (contact != null) {
            mContact = contact;
			//记录该Contact对象的监听器对象
			Contact.addListener(this);
            updateView();
            mAvatarView.bind(context, contact);
        }
    }

    public final void unbind() {
        Contact.removeListener(this);
        mAvatarView.unbind();
    }
    
    public Contact getContact(){
    	return this.mContact;
    }
}

/*
 * Copies a TradMessage's display fields at construction and formats the timestamp once, so later
 * reads need no Context; only the recipients can be refreshed afterwards, through
 * updateRecipients.
 */
package com.nd.sms.ui;

import android.content.Context;

import com.nd.sms.data.ContactList;
import com.nd.sms.data.TradMessage;

public class TradMessageListItemData {

	private TradMessage mTradMessage;
	private String mAddress;
	private int mReadFlag;
	private boolean mHasError;
	private boolean mHasAttachment;
	private long mThreadId;
	private String mDate;
	private String mBody;
	private ContactList mRecipients;
	private String mRecipientString;
	private int mMessageCount;
	private boolean mHasDraft;

	public TradMessageListItemData(Context context, TradMessage tradMessage) {
		mTradMessage = tradMessage;
		mThreadId = tradMessage.getThreadId();
		mBody = tradMessage.getBody();
		mDate = MessageUtils.formatTimeStampString(context, tradMessage.getDate());
		mAddress = tradMessage.getAddress();
		// Holds the read column from getReadFlag(), returned unchanged.
		mReadFlag = tradMessage.getReadFlag();
		mHasError = tradMessage.hasError();
		mHasAttachment = tradMessage.hasAttachment();
		updateRecipients();
	}

	/**
	 * Re-reads the recipients from the wrapped message and rebuilds their names joined by ", ".
	 */
	public void updateRecipients() {
		mRecipients = mTradMessage.getRecipients();
		mRecipientString = mRecipients.formatNames(", ");
	}

	/**
	 * Returns the raw address, not the formatted recipient names.
	 */
	public String getFrom() {
		return mAddress;
	}

	public String getDate() {
		return mDate;
	}

	public String getBody() {
		return mBody;
	}

	public ContactList getContacts() {
		return mRecipients;
	}

	public int getReadFlag() {
		return mReadFlag;
	}

	public boolean hasError() {
		return mHasError;
	}

	public boolean hasAttachment() {
		return mHasAttachment;
	}
}

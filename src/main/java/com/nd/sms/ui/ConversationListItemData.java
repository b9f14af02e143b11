package com.nd.sms.ui;

import android.content.Context;

import com.nd.sms.data.ContactList;
import com.nd.sms.data.Conversation;

/**
 * What one conversation row shows, taken from a Conversation when the row is bound. Only the
 * recipients are read again later, through updateRecipients().
 */
public class ConversationListItemData {

	private Conversation mConversation;
	private String mSubject;
	private String mDate;
	private boolean mIsRead;
	private boolean mHasError;
	private boolean mHasDraft;
	private boolean mHasAttachment;
	private int mMessageCount;
	private ContactList mRecipients;
	private String mRecipientString;

	public ConversationListItemData(Context context, Conversation conv) {
		mConversation = conv;
		mSubject = conv.getSnippet();
		// Formatted once here, so the text does not change while this object lives.
		mDate = MessageUtils.formatTimeStampString(context, conv.getDate());
		mIsRead = !conv.hasUnreadMessages();
		mHasError = conv.hasError();
		mHasDraft = conv.hasDraft();
		mHasAttachment = conv.hasAttachment();
		mMessageCount = conv.getMessageCount();
		updateRecipients();
	}

	/**
	 * Re-reads the recipients and joins their names with ", ", for example "Ann, Bob". A contact
	 * without a name shows its number.
	 */
	public void updateRecipients() {
		mRecipients = mConversation.getRecipients();
		mRecipientString = mRecipients.formatNames(", ");
	}

	public String getFrom() {
		return mRecipientString;
	}

	public ContactList getContacts() {
		return mRecipients;
	}

	public String getSubject() {
		return mSubject;
	}

	public String getDate() {
		return mDate;
	}

	public int getMessageCount() {
		return mMessageCount;
	}

	public boolean isRead() {
		return mIsRead;
	}

	public boolean hasError() {
		return mHasError;
	}

	public boolean hasDraft() {
		return mHasDraft;
	}

	public boolean hasAttachment() {
		return mHasAttachment;
	}
}

/*
 * Renders one conversation row in a list: bind copies a ConversationListItemData into the child
 * views found in onFinishInflate. It decides which sibling each text and icon sits left of from
 * the draft, error and attachment flags. bind also registers the row as a Contact update listener,
 * and each update posts a refresh of the sender line onto this view's Handler. unbind must be
 * called before the row is reused or dropped, to remove that listener and release the avatar.
 */
package com.nd.sms.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.data.Contact;
import com.nd.sms.data.ContactList;
import com.nd.sms.util.SmileyParser;

public class ConversationListItem extends RelativeLayout implements
		Contact.UpdateListener {
	private static final String TAG = "ConversationListItem";
	private static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);
	private TextView mFromView;
	private TextView mSubjectView;
	private TextView mDateView;
	private View mAttachmentView;
	private View mErrorIndicator;
	private ImageView mUnreadView;
	private ConversationListItemData mConversationHeader;
	private ContactAvatarView mAvatarView;
	private TextView mLocationView;
	private View mHasDraftView;
	/**
	 * Created when the view is constructed, so runnables posted from onUpdate run on the looper of
	 * the thread that built the view.
	 */
	private Handler mHandler = new Handler();

	public ConversationListItem(Context context) {
		super(context);
	}

	public ConversationListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mFromView = (TextView) findViewById(R.id.tv_from);
		mSubjectView = (TextView) findViewById(R.id.tv_subject);
		mDateView = (TextView) findViewById(R.id.tv_date);
		mAttachmentView = findViewById(R.id.iv_attachment);
		mErrorIndicator = findViewById(R.id.iv_error);
		mAvatarView = (ContactAvatarView) findViewById(R.id.iv_avatar);
		mUnreadView = (ImageView) findViewById(R.id.iv_unread);
		mLocationView = (TextView) findViewById(R.id.tv_location);
		mHasDraftView = findViewById(R.id.tv_hasdraft);
	}

	public void setPresenceIcon(int iconId) {
	}

	public ConversationListItemData getConversationHeader() {
		return mConversationHeader;
	}

	private void setConversationHeader(ConversationListItemData header) {
		mConversationHeader = header;
	}

	/**
	 * Builds the sender line from the from text and appends the message count only when it is
	 * above one; for "Alice" with a count of 3 the result is "Alice (3) ", and with a count of 1
	 * just "Alice".
	 */
	private CharSequence formatMessage(ConversationListItemData ch) {
		final String from = ch.getFrom();

		SpannableStringBuilder buf = new SpannableStringBuilder(from);
		if (ch.getMessageCount() > 1) {
			buf.append(" (" + ch.getMessageCount() + ") ");
		}

		return buf;
	}

	private void updateFromView() {
		ConversationListItemData ch = mConversationHeader;
		// Recipients are refreshed first so the sender line reflects the contact data that
		// triggered this update.
		ch.updateRecipients();
		CharSequence cs = formatMessage(ch);
		// An empty sender line falls back to the anonymous recipient string.
		if (cs != null && cs.toString() != null && cs.toString().length() > 0)
			mFromView.setText(cs);
		else
			mFromView.setText(R.string.anonymous_recipient);
		setPresenceIcon(ch.getContacts().getPresenceResId());
	}

	public void onUpdate(Contact updated) {
		mHandler.post(new Runnable() {
			public void run() {
				updateFromView();
			}
		});
	}

	/**
	 * Must run after onFinishInflate, since every child view reference used here is set there.
	 */
	public final void bind(Context context, ConversationListItemData ch) {
		setConversationHeader(ch);
		mUnreadView.setVisibility(ch.isRead() ? View.GONE : View.VISIBLE);
		mHasDraftView.setVisibility(ch.hasDraft() ? View.VISIBLE : View.GONE);
		RelativeLayout.LayoutParams layoutParams = (LayoutParams) mFromView
				.getLayoutParams();
		// addRule with LEFT_OF replaces any anchor set by an earlier bind, so a recycled row
		// re-points the sender text to the draft marker when a draft exists and to the location
		// text otherwise.
		if (ch.hasDraft()) {
			layoutParams.addRule(LEFT_OF, R.id.tv_hasdraft);
		} else {
			layoutParams.addRule(LEFT_OF, R.id.tv_location);
		}

		layoutParams = (LayoutParams) mAttachmentView.getLayoutParams();
		final boolean hasError = ch.hasError();
		if (hasError) {
			layoutParams.addRule(LEFT_OF, R.id.iv_error);
		} else {
			layoutParams.addRule(LEFT_OF, R.id.tv_date);
		}
		final boolean hasAttachment = ch.hasAttachment();
		mAttachmentView
				.setVisibility(hasAttachment ? View.VISIBLE : View.GONE);

		mDateView.setText(ch.getDate());
		// Lay out the conversation senders
		CharSequence cs = formatMessage(ch);
		if (cs != null && cs.toString() != null && cs.toString().length() > 0)
			mFromView.setText(cs);
		else
			mFromView.setText(R.string.anonymous_recipient);
		ContactList contacts = ch.getContacts();
		// Registration here is undone only by unbind, and each bind adds the listener again.
		Contact.addListener(this);
		setPresenceIcon(contacts.getPresenceResId());
		// Location text is cleared when the contact list has no numbers, so a recycled row does
		// not keep an earlier place.
		if (contacts != null && contacts.getNumbers().length > 0)
			mLocationView.setText(contacts.getLocation());
		else
			mLocationView.setText("");
		// Lay out the subject
		SmileyParser parser = SmileyParser.getInstance();
		mSubjectView.setText(parser.addSmileySpans(ch.getSubject()));

		RelativeLayout.LayoutParams layoutParam = (LayoutParams) mSubjectView
				.getLayoutParams();
		// The subject ends at the nearest visible right-hand icon: the attachment if present,
		// otherwise the error icon, otherwise the date.
		layoutParam.addRule(LEFT_OF, hasAttachment ? R.id.iv_attachment
				: (hasError ? R.id.iv_error : R.id.tv_date));
		mErrorIndicator.setVisibility(hasError ? View.VISIBLE : View.GONE);

		// bind the avatar.
		mAvatarView.bind(context, contacts);
		mAvatarView.setVisibility(View.VISIBLE);

	}

	/**
	 * Pairs with bind: removes the contact listener and releases the avatar.
	 */
	public final void unbind() {
		Contact.removeListener(this);
		mAvatarView.unbind();
	}

}

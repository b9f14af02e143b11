/*
 * Binds search-result rows from a cursor to views inflated through the current skin. Each row
 * shows the contact name for the address (or the anonymous label), the date in milliseconds and
 * the body with every non-overlapping match of mSearchString coloured. setSearchString only stores
 * the string, and rows pick it up the next time they are bound.
 */
package com.nd.sms.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.data.Contact;
import com.nd.sms.skin.SkinManager;

/**
 * Results of a message search (columns of ConversationList.querySearchCloumn: _id, thread_id,
 * address, body, date): the other side, the date and the text, with each occurrence of the searched
 * string marked.
 */
public class SearchListAdapter extends CursorAdapter {
    /**
     * When this is null or empty, bodies are shown without marks.
     */
    private String mSearchString;

    public SearchListAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    public void setSearchString(String searchString) {
        mSearchString = searchString;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return SkinManager.getInstance().getSkinResources().getView(context, "search_list_item",
                parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView from = (TextView) view.findViewById(R.id.tv_from);
        TextView date = (TextView) view.findViewById(R.id.tv_date);
        TextView body = (TextView) view.findViewById(R.id.tv_subject);

        String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        if (TextUtils.isEmpty(address)) {
            from.setText(R.string.anonymous_recipient);
        } else {
            from.setText(Contact.get(address, false).getName());
        }
        // Values below 100,000,000,000 are taken as seconds, so 1,300,000,000 becomes
        // 1,300,000,000,000 ms, while a millisecond value of that time is already far above the
        // threshold.
        long when = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
        // The MMS half of the search gives the date in seconds.
        if (when < 100000000000L) {
            when *= 1000;
        }
        date.setText(MessageUtils.formatTimeStampString(context, when));
        body.setText(markSearchString(context,
                cursor.getString(cursor.getColumnIndexOrThrow("body"))));
    }

    private CharSequence markSearchString(Context context, String text) {
        if (text == null || TextUtils.isEmpty(mSearchString)) {
            return text;
        }
        SpannableString marked = new SpannableString(text);
        int color = context.getResources().getColor(R.color.accent_1);
        // length is at least 1 here because an empty string returned above, so the skip below
        // never moves start backwards.
        int length = mSearchString.length();
        // Matched regardless of case, as the search's LIKE does for Latin letters.
        for (int start = 0; start + length <= text.length(); start++) {
            if (text.regionMatches(true, start, mSearchString, 0, length)) {
                marked.setSpan(new ForegroundColorSpan(color), start, start + length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // With the loop's own increment, the search resumes right after the match, so
                // matches never overlap: searching "aa" in "aaaa" marks 0–2 and 2–4, not 1–3.
                start += length - 1;
            }
        }
        return marked;
    }
}

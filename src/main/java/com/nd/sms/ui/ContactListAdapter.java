/*
 * Cursor adapter that turns each row into a Contact and binds it into a ContactListItem inflated
 * from the active skin. Rows moved to the scrap heap are unbound so their contact listeners are
 * removed, and content changes are passed to an optional listener instead of triggering a requery.
 */
package com.nd.sms.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import com.nd.sms.data.Contact;
import com.nd.sms.skin.SkinManager;
import com.nd.sms.skin.SkinResources;
import com.nd.util.Log;

public class ContactListAdapter extends CursorAdapter implements AbsListView.RecyclerListener {
    private static final String TAG = "ContactListAdapter";

    private OnContentChangedListener mOnContentChangedListener;
    /**
     * Fetched once at construction, so this adapter does not see a later skin change.
     */
    private SkinResources mSkinResources = SkinManager.getInstance().getSkinResources();

    public ContactListAdapter(Context context, Cursor c) {
        super(context, c, false /* auto-requery */);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Guards against a skin layout whose root is not a ContactListItem; such rows are logged
        // and left unbound.
        if (!(view instanceof ContactListItem)) {
            Log.e(TAG, "Unexpected bound view: " + view);
            return;
        }

        ContactListItem headerView = (ContactListItem) view;

        // Contact.get builds the contact from the cursor's current row.
        Contact contact = Contact.get(cursor);

        headerView.bind(context, contact);
    }

    public void onMovedToScrapHeap(View view) {
        ContactListItem headerView = (ContactListItem) view;
        headerView.unbind();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mSkinResources.getView(context, "contact_list_item", parent, false);
    }

    public void setOnContentChangedListener(OnContentChangedListener l) {
        mOnContentChangedListener = l;
    }

    @Override
    protected void onContentChanged() {
        // Notifies only when a listener is set and the cursor is still open; with auto-requery
        // off, that listener decides whether to reload.
        Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed()) {
            if (mOnContentChangedListener != null) {
                mOnContentChangedListener.onContentChanged(this);
            }
        }
    }

    public interface OnContentChangedListener {
        void onContentChanged(ContactListAdapter adapter);
    }
}

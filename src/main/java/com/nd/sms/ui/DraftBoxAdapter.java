/*
 * Shows the screen's MessageItem list as rows built through the skin's resources. It holds the
 * list rather than copying it, so the count and the items follow whatever the screen puts there.
 * getView binds each row to its item, and a row is unbound before it is reused and again when the
 * list moves it to its scrap heap.
 */
package com.nd.sms.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.nd.sms.skin.SkinManager;

import java.util.List;

/**
 * Rows of drafts (DraftBoxListItem) over the screen's own list of MessageItems: the screen fills
 * that list and calls notifyDataSetChanged. A row is unbound when the list recycles it.
 */
public class DraftBoxAdapter extends BaseAdapter implements AbsListView.RecyclerListener {
    private final Context mContext;
    private final List<MessageItem> mItems;

    public DraftBoxAdapter(Context context, List<MessageItem> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id changes when items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DraftBoxListItem view;
        if (convertView == null) {
            // The cast requires the skin layout's root to be a DraftBoxListItem.
            view = (DraftBoxListItem) SkinManager.getInstance().getSkinResources().getView(
                    mContext, "draftbox_list_item", parent, false);
        } else {
            view = (DraftBoxListItem) convertView;
            // The old binding is undone before the new item is bound.
            view.unbind();
        }
        view.bind(mContext, mItems.get(position));
        return view;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        if (view instanceof DraftBoxListItem) {
            ((DraftBoxListItem) view).unbind();
        }
    }
}

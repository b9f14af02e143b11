package com.nd.sms.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.nd.sms.skin.SkinManager;

import java.util.List;

/**
 * Rows of single messages (TradMessageListItem) over a list of MessageItems that the screen swaps
 * in with setObjects. A row is unbound when the list recycles it, so it stops listening for contact
 * changes.
 */
public class TradMessageAdapter extends BaseAdapter implements AbsListView.RecyclerListener {
    private final Context mContext;
    private List<MessageItem> mObjects;

    /**
     * objects may be null: the list is then empty until setObjects.
     */
    public TradMessageAdapter(Context context, List<MessageItem> objects) {
        mContext = context;
        mObjects = objects;
    }

    public void setObjects(List<MessageItem> objects) {
        mObjects = objects;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mObjects == null ? 0 : mObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TradMessageListItem view;
        if (convertView == null) {
            // Rows are inflated through the current skin.
            view = (TradMessageListItem) SkinManager.getInstance().getSkinResources().getView(
                    mContext, "trad_message_list_item", parent, false);
        } else {
            view = (TradMessageListItem) convertView;
            view.unbind();
        }
        view.bind(mContext, mObjects.get(position));
        return view;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        if (view instanceof TradMessageListItem) {
            ((TradMessageListItem) view).unbind();
        }
    }
}

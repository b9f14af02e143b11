/*
 * Adapts a list of ring categories to a ListView, showing each one as "name (count)" with its
 * summary below.
 */
package com.nd.sms.netring;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nd.sms.R;

/**
 * 铃声分类列表: name, count and summary of each category.
 */
public class RingCategoryAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final List<NetRingCategory> mCategories;

    public RingCategoryAdapter(Context context, List<NetRingCategory> categories) {
        mInflater = LayoutInflater.from(context);
        // The list is kept as given, not copied, so changes to it appear after
        // notifyDataSetChanged.
        mCategories = categories;
    }

    @Override
    public int getCount() {
        return mCategories.size();
    }

    @Override
    public Object getItem(int position) {
        return mCategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the category ids, so a click listener's id argument is the category's id.
        return mCategories.get(position).getCategoryId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Views are inflated only when none is recycled; both texts are set on every call so
            // reused rows never show stale data.
            convertView = mInflater.inflate(R.layout.net_ring_category_item, null);
        }
        NetRingCategory category = mCategories.get(position);
        ((TextView) convertView.findViewById(R.id.tv_category_name)).setText(category.getName() + " (" + category.getCount() + ")");
        ((TextView) convertView.findViewById(R.id.tv_category_summary)).setText(category.getSummary());
        return convertView;
    }
}

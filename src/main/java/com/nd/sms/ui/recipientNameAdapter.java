/*
 * Shows a list of recipient strings, one row per entry, each with a check box whose state is read
 * from a map keyed by row position. The map is static and is replaced by each new adapter, so
 * getIsSelected returns the map of the most recently constructed adapter. Rows keep their views in
 * a ViewHolder tag so recycled rows skip the lookups.
 */
package com.nd.sms.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nd.sms.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of recipients (name and number), each with a check box. Which rows are checked is kept by
 * position in {@link #getIsSelected()}; a new adapter starts with none checked.
 */
public class recipientNameAdapter extends BaseAdapter {

    /**
     * Maps a position to its checked flag. It is filled with false for 0 to size-1, and a position
     * missing from it also reads as unchecked in getView.
     */
    private static HashMap<Integer, Boolean> isSelected;

    private final ArrayList<String> mList;
    private final LayoutInflater mInflater;

    public recipientNameAdapter(ArrayList<String> list, Context context) {
        mList = list;
        mInflater = LayoutInflater.from(context);
        isSelected = new HashMap<Integer, Boolean>();
        for (int i = 0; i < list.size(); i++) {
            isSelected.put(i, false);
        }
    }

    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.recipients_list_item, parent, false);
            holder = new ViewHolder();
            holder.tv = (TextView) convertView.findViewById(R.id.tv_recipient);
            holder.cb = (CheckBox) convertView.findViewById(R.id.cb_recipient);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv.setText(mList.get(position));
        // Boolean.TRUE.equals treats a missing or null entry as unchecked instead of failing on
        // unboxing.
        holder.cb.setChecked(Boolean.TRUE.equals(isSelected.get(position)));
        return convertView;
    }

    public static class ViewHolder {
        public TextView tv;
        public CheckBox cb;
    }
}

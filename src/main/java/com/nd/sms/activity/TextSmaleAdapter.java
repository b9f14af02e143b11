package com.nd.sms.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nd.sms.util.DipUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the text smileys: pageSize cells from index page * pageSize; cells past the end of
 * the list are empty. Each cell carries its text as its tag.
 */
public class TextSmaleAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<String> mList = new ArrayList<String>();

	public TextSmaleAdapter(Context context, List<String> list, int page, int pageSize) {
		mContext = context;
		resetList(list, page, pageSize);
	}

	public void resetList(List<String> list, int page, int pageSize) {
		mList.clear();
		for (int i = page * pageSize; i < (page + 1) * pageSize; i++) {
			mList.add(i < list.size() ? list.get(i) : null);
		}
		notifyDataSetChanged();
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
		TextView view = (TextView) convertView;
		if (view == null) {
			view = new TextView(mContext);
			view.setGravity(Gravity.CENTER);
			view.setSingleLine(true);
			int padding = DipUtil.dp2px(mContext, 6);
			view.setPadding(padding, padding, padding, padding);
		}
		String text = mList.get(position);
		view.setText(text);
		view.setTag(text);
		return view;
	}
}

package com.nd.sms.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nd.sms.R;
import com.nd.sms.util.DipUtil;
import com.nd.sms.util.SmileyParser;

/**
 * The picture smileys, one page of them. Each cell carries its smiley's text as its tag.
 */
public class DefaultSmaleAdapter extends BaseAdapter {
	private final Context mContext;
	private final String[] mTexts;
	private int mCount;

	public DefaultSmaleAdapter(Context context) {
		mContext = context;
		mTexts = context.getResources().getStringArray(R.array.default_smiley_texts);
		mCount = mTexts.length;
	}

	/**
	 * Shows at most pageSize smileys.
	 */
	public void resetList(int pageSize) {
		mCount = Math.min(pageSize, mTexts.length);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		return mTexts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = (ImageView) convertView;
		if (view == null) {
			view = new ImageView(mContext);
			int padding = DipUtil.dp2px(mContext, 6);
			view.setPadding(padding, padding, padding, padding);
		}
		int[] resIds = SmileyParser.DEFAULT_SMILEY_RES_IDS;
		if (resIds != null && position < resIds.length && resIds[position] != 0) {
			view.setImageResource(resIds[position]);
		}
		view.setTag(mTexts[position]);
		return view;
	}
}

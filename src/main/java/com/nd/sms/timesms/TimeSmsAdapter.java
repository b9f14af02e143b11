/*
 * Adapts a list of TimeSmsEntity to a ListView. For each position it inflates a timesms_list_item
 * row, binds the entity into it and stores the entity as the row's tag for click handlers. setList
 * must be called before rows are drawn, because it also creates the inflater.
 */
package com.nd.sms.timesms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nd.sms.R;

import java.util.List;

public class TimeSmsAdapter extends BaseAdapter {

	private Context context;
	private List<TimeSmsEntity> timeSmsList;
	private LayoutInflater mInflater;

	public TimeSmsAdapter(Context c) {
		this.context = c;
	}

	public void setList(List<TimeSmsEntity> timeSmsList) {
		this.timeSmsList = timeSmsList;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return timeSmsList != null ? timeSmsList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return timeSmsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the position; the database id is read from the entity instead.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view = mInflater.inflate(R.layout.timesms_list_item, parent,
				false);
		// The layout's root must be a TimeSmsListItem, or this cast throws ClassCastException.
		TimeSmsListItem timeSmsView = (TimeSmsListItem) view;
		timeSmsView.bind(context, timeSmsList.get(position));
		view.setTag(timeSmsList.get(position));
		return view;
	}

}

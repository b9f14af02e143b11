/*
 * Feeds a selection list of SIM card icons. Up to four icon and name pairs sit in a map keyed 0 to
 * 3, and getView binds one pair per row into a recycled checkbox, icon and name holder. Key 0
 * holds a GSM or CDMA icon chosen by the card type; the other three are fixed. The row whose
 * position equals the card's icon index is checked, and getSimCard returns the SimCard passed in.
 */
package com.nd.sms.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.tms.SimCard;

import java.util.HashMap;

/**
 * 选择SIM卡图标面板
 * 
 * 
 */
public class SimCardIconAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Keys run from 0 to 3; capacity 4 matches the most entries the constructor puts.
	 */
	private HashMap<Integer, SimIconEntity> data;
	private Context context;
	private SimCard simCard;

	public SimCardIconAdapter(Context context, SimCard simCard) {
		this.context = context;
		this.simCard = simCard;
		mInflater = LayoutInflater.from(context);
		// getView shifts positions by one when key 0 is absent, so rows show keys 1..3. Key 0 is filled
		// only for card types 1 and 2.
		data = new HashMap<Integer, SimIconEntity>(4);

		// 卡类型 1: GSM, 2: CDMA
		if (simCard.getCardType() == 1) {

			data.put(0,  new SimIconEntity(
					 R.drawable.dualstandby_icon_gsm,
							context.getResources().getString(
									R.string.icon_gsm)));
		} else if (simCard.getCardType() == 2) {

			data.put(0,  new SimIconEntity(
					 R.drawable.dualstandby_icon_cdma,
							context.getResources().getString(
									R.string.icon_cdma)));
		}

		// Keys 1 to 3 are always filled, so getCount is never below 3.
		data.put(1,  new SimIconEntity(
				 R.drawable.dualstandby_icon_home,
						context.getResources().getString(R.string.icon_home)));
		data.put(2,  new SimIconEntity(
				 R.drawable.dualstandby_icon_heart,
						context.getResources().getString(R.string.icon_heard)));
		data.put(3,  new SimIconEntity(
				 R.drawable.dualstandby_icon_office,
						context.getResources().getString(R.string.icon_office)));

	}

	@Override
	public int getCount() {
		// With a card type other than 1 or 2 this returns 3, and the rows show keys 1..3.
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row inflates the layout and finds its views once; recycled rows reuse the holder
		// stored as their tag at the end of this method.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.dialog_list_simcard_icon_item, null);
			holder = new ViewHolder();

			holder.cbox = (CheckBox) convertView.findViewById(R.id.cb_selected);
			holder.icon = (ImageView) convertView.findViewById(R.id.sim_icon);
			holder.name = (TextView) convertView.findViewById(R.id.icon_name);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// With card type 1, position 0 shows key 0 (GSM); with type 3, position 0 shows key 1
		// (home).
		int key = data.containsKey(0) ? position : position + 1;
		SimIconEntity entity  = data.get(key);
		holder.icon.setImageResource(entity.getIcon());
		holder.icon.setTag(entity.getIcon());
		holder.name.setText(entity.getName());
		// The check compares the raw row position, not the shifted key, with the card's icon
		// index.
		if (simCard.getCardIconIndex() == position) {
			holder.cbox.setChecked(true);
		} else {
			holder.cbox.setChecked(false);
		}
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Holds a row's three views and is stored as the row's tag, so findViewById runs only when a
	 * row is inflated.
	 */
	public static class ViewHolder {
		public CheckBox cbox;
		public ImageView icon;
		public TextView name;
	}

	public SimCard getSimCard() {
		return simCard;
	}

	/**
	 * Immutable pair of a drawable resource id and a display name, both set only in the
	 * constructor.
	 */
	@SuppressWarnings("unused")
	private class SimIconEntity {

		private int iconRes;
		private String name;

		public SimIconEntity(int img, String name) {
			this.iconRes = img;
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public int getIcon() {
			return iconRes;
		}

	}

}

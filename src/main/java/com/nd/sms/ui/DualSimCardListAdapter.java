/*
 * Lists SIM cards in a dialog, either for picking one (SELECT_MODE) with check boxes or for
 * choosing a card to call with (CALL_MODE) without them. In select mode with more than one card,
 * an extra row is added that offers asking each time. Its check box is ticked when no selected id
 * is set or when the selected id matches none of the cards. getView stores each row's subscriber
 * id and a mode value in a ViewHolder set as the row's tag, so callers can read them from the row.
 */
package com.nd.sms.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.tms.SimCard;

import java.util.ArrayList;

public class DualSimCardListAdapter extends BaseAdapter {

	public static final int SELECT_MODE = 1;
	public static final int CALL_MODE = 2;

	private int mMode = SELECT_MODE;
	private Context mContext;
	private LayoutInflater mInflater;

	public DualSimCardListAdapter(Context context, ArrayList<SimCard> data, int mode) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.data = data;
		this.mMode = mode;
	}

	private ArrayList<SimCard> data;
	private String mSelectedSimId;

	/**
	 * With two cards in SELECT_MODE this returns 3, the third row being the ask row; in CALL_MODE,
	 * or with one card or none, it returns the card count.
	 */
	public int getCount() {
		if (data == null) {
			return 0;
		}
		if (data.size() <= 1) {
			return data.size();
		} else {
			if (mMode == SELECT_MODE) {
				return data.size() + 1;
			} else {
				return data.size();
			}

		}
	}

	public Object getItem(int position) {

		return data.get(position);
	}

	public long getItemId(int position) {

		return position;
	}

	/**
	 * Selection style copied to each row's holder.mode in select mode; values 1 and 2 check a row
	 * by the same rule.
	 */
	private int mSelectMode;

	public void setSelectMode(int mode) {
		mSelectMode = mode;
	}

	public String getSelectedSimId() {
		return mSelectedSimId;
	}

	public void setSelectedSimId(String simId) {
		mSelectedSimId = simId;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.dialog_list_dual_sim_item, null);
			holder = new ViewHolder();
			holder.cbx = (CheckBox) convertView.findViewById(R.id.cb_selected);
			holder.type = (TextView) convertView.findViewById(R.id.text_item1);
			holder.name = (TextView) convertView.findViewById(R.id.text_item2);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Position 2 is the ask row, which exists only with two cards in SELECT_MODE, and its
		// simId is null.
		if (position == 2) {
			holder.simId = null;
			holder.type.setText(R.string.dual_sim_ask);
			holder.name.setText("");
			if (!TextUtils.isEmpty(mSelectedSimId)) {
				if (TextUtils.isEmpty(mSelectedSimId) || isCurrentSimCards(mSelectedSimId)) {
					holder.cbx.setChecked(false);
				} else {
					holder.cbx.setChecked(true);
				}

			} else {
				holder.cbx.setChecked(true);
			}
		} else {
			final SimCard entity = data.get(position);
			holder.simId = entity.getCardSubscriberId();
			// Card type 1 is labelled GSM, and any other type CDMA.
			if (entity.getCardType() == 1) {
				holder.type.setText("GSM");
			} else {
				holder.type.setText("CDMA");
			}
			final String name = entity.getCardName();
			if (!TextUtils.isEmpty(name)) {
				holder.name.setText(name);
			} else {
				holder.name.setText("");
			}

			final String simId = entity.getCardSubscriberId();

			if (mMode == SELECT_MODE) {
				holder.cbx.setVisibility(View.VISIBLE);
				if (mSelectMode == 1) {
					if (simId.equals(mSelectedSimId)) {
						holder.cbx.setChecked(true);
					} else {
						holder.cbx.setChecked(false);
					}
				} else if (mSelectMode == 2) {

					if (simId.equals(mSelectedSimId)) {
						holder.cbx.setChecked(true);
					} else {
						holder.cbx.setChecked(false);
					}
				}
			} else {
				holder.cbx.setVisibility(View.GONE);
				// In call mode a row's mode is its 1-based position, so the first card gives 1.
				holder.mode = position + 1;
			}

		}

		if (mMode == SELECT_MODE) {
			// In select mode every row, the ask row included, carries the selection style instead.
			holder.mode = mSelectMode;
		}

		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * True when any card's subscriber id equals simId.
	 */
	private boolean isCurrentSimCards(String simId) {
		boolean current = false;
		for (SimCard card : data) {
			if (card.getCardSubscriberId().equals(simId)) {
				current = true;
			}
		}
		return current;
	}

	public static class ViewHolder {
		public CheckBox cbx;
		public TextView type;
		public TextView name;
		public int mode;
		public String simId;
	}
}

/*
 * Lists SMS rows in which at most one row is selected and shows an option bar with forward, edit
 * and delete buttons. Tapping a row's text updates selectedIndex and posTag, then calls
 * notifyDataSetChanged. getView then expands the selected row's bar, plays a collapse animation on
 * the row in posTag, and hides the bar on every other row. Tap handling and the buttons are wired
 * only if a listener exists when a row is inflated.
 */
package com.nd.sms.plaza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.nd.sms.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * show customer(local) sms data list  adapter
 *
 */
public class SmsManageSelectCommonUseSmsAdapter extends BaseAdapter {

	public static final String[] KEY_NAMES  = {"index", "id", "smstype", "sms"};
	Context ctx;
	ArrayList<HashMap<String, String>>  data;

	LayoutInflater  inflater;

	
	public SmsManageSelectCommonUseSmsAdapter(Context ctx, ArrayList<HashMap<String, String>> data, OnClickListener  listener) {
		super();
		this.ctx = ctx;
		this.data = data;
		inflater = LayoutInflater.from(ctx);
		clickListener = listener;
	}


	public int getCount() {
		int cnt = 0;
		if(data != null)
			cnt = data.size();
		return cnt;
	}


	public HashMap<String, String> getItem(int index) {
		return data.get(index);
	}


	public long getItemId(int index) {
		return index;
	}

	private AnimationSet expandAnimation,collapseAnimation;
	/**
	 * -2 means no row is collapsing; any other value is the position whose bar should shrink on
	 * its next bind.
	 */
	private int posTag = -2;
	/**
	 * -1 means no row is selected.
	 */
	private int selectedIndex = -1;
	public View getView(int index, View view, ViewGroup parent) {
		SmsItemHolder  holder;
		if(view == null) {
			view = inflater.inflate(R.layout.sms_list_item, null);
			holder = new SmsItemHolder();
			holder.text = (TextView)view.findViewById(R.id.text1);
			holder.bar = view.findViewById(R.id.sms_list_option_box);
			if(null != clickListener) {
				// Example: with nothing open, tapping row 3 sets selectedIndex to 3 and its bar
				// expands. Tapping row 3 again sets posTag to 3 and selectedIndex to -1, so the
				// bar shrinks. Tapping row 5 while row 3 is open sets selectedIndex to 5 and hides
				// row 3 at once, with no collapse.
				holder.text.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// The position comes from the tag that is set on each bind below.
						int p = (Integer)v.getTag();
						if(p == selectedIndex) {
							posTag = p;
							selectedIndex = -1;
						} else {
							posTag = -2;
							selectedIndex = p;
						}
						notifyDataSetChanged();
					}
				});
				((Button)holder.bar.findViewById(R.id.btn_forward)).setOnClickListener(clickListener);
				((Button)holder.bar.findViewById(R.id.btn_edit)).setOnClickListener(clickListener);
				((Button)holder.bar.findViewById(R.id.btn_delete)).setOnClickListener(clickListener);
			}
			view.setTag(holder);
		}else {
			holder = (SmsItemHolder)(view.getTag());
		}
		
		// Both sets are rebuilt on every bind. Each scales Y from the top edge over 400 ms: expandAnimation
		// grows the bar from 0 to 1, collapseAnimation shrinks it from 1 to 0.
		ScaleAnimation myAnimation_Scale = new ScaleAnimation(1.0f, 1.0f, 0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
		myAnimation_Scale.setInterpolator(new AccelerateInterpolator());
		expandAnimation = new AnimationSet(true);
		expandAnimation.addAnimation(myAnimation_Scale);
		expandAnimation.setDuration(400);
		
		ScaleAnimation myAnimation_Scale2 = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
		myAnimation_Scale2.setInterpolator(new AccelerateInterpolator());
		collapseAnimation = new AnimationSet(true);
		collapseAnimation.addAnimation(myAnimation_Scale2);
		collapseAnimation.setDuration(400);
		
		
		//begin show data
		HashMap<String, String> dd = getItem(index);
		int id = Integer.parseInt(dd.get(KEY_NAMES[1]));
		int smstype = Integer.parseInt(dd.get(KEY_NAMES[2]));
		holder.id = id;
		holder.type = smstype;
		holder.sms = dd.get(KEY_NAMES[3]);
		holder.text.setText(holder.sms);
		// Set on every bind because recycled views change position.
		holder.text.setTag(index);
		if(index == selectedIndex) {
			// clearAnimation first drops any collapse animation still attached to this recycled
			// bar.
			holder.bar.clearAnimation();
			holder.bar.setVisibility(View.VISIBLE);
			holder.bar.setAnimation(expandAnimation);
		} else if(posTag == index) {
			holder.bar.setVisibility(View.VISIBLE);
			// The bar stays visible while it shrinks. The listener below hides it and resets
			// posTag to -2 when the 400 ms run ends, so later binds leave the row collapsed.
			holder.bar.startAnimation(collapseAnimation);
			final SmsItemHolder holder1 = holder;
			collapseAnimation.setAnimationListener(new AnimationListener()  {
				
				public void onAnimationStart(Animation arg0) {
					holder1.bar.setVisibility(View.VISIBLE);
				}
				
				public void onAnimationRepeat(Animation arg0) {
					
				}
				
				public void onAnimationEnd(Animation arg0) {
					holder1.bar.setVisibility(View.GONE);
					posTag = -2;
				}
			});
		} else {
			// Every other row, including one whose collapse has finished, stays hidden.
			holder.bar.setVisibility(View.GONE);
		}
		return view;
	}

	private OnClickListener clickListener;
	public OnClickListener getClickListener() {
		return clickListener;
	}

	public void setClickListener(OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

}

/*
 * Row cache that holds an item's parsed fields and its text and option-bar views.
 */
package com.nd.sms.plaza.adapter;

import android.view.View;
import android.widget.TextView;

public class SmsItemHolder {
	public int id;
	public int type;
	public String sms;
	public TextView text;
	public View bar;
	View layHolder;
}

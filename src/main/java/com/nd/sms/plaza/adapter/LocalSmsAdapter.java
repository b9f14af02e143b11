/*
 * Binds a list of string maps to rows that show "index、sms", with the map keys given by KEY_NAMES.
 * When a non-empty search string is given, every case-insensitive literal occurrence of it in the
 * body is wrapped in a green font tag, and the row text is rendered through Html.fromHtml. Row
 * views are reused through a SmsItemHolder stored as the row's tag. Tapping the text toggles the
 * option bar, whose forward button calls the listener passed in.
 */
package com.nd.sms.plaza.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.nd.sms.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Show local sms data list adapter
 *
 */
public class LocalSmsAdapter extends BaseAdapter {

	/**
	 * Map keys, in order: display prefix, numeric id, numeric type, body text.
	 */
	public static final String[] KEY_NAMES  = {"index", "id", "smstype", "sms"};
	Context ctx;
	ArrayList<HashMap<String, String>>  data;
	String search_txt;
	
	LayoutInflater  inflater;
	
	/**
	 * init a local sms adapter
	 * @param ctx
	 * @param data
	 * @param search_txt
	 * @param listener
	 */
	public LocalSmsAdapter(Context ctx, ArrayList<HashMap<String, String>> data, 
			String search_txt, OnClickListener  listener) {
		super();
		this.ctx = ctx;
		this.data = data;
		this.search_txt = search_txt;
		inflater = LayoutInflater.from(ctx);
		clickListener = listener;
	}

	@Override
	public int getCount() {
		int cnt = 0;
		if(data != null)
			cnt = data.size();
		return cnt;
	}

	@Override
	public HashMap<String, String> getItem(int index) {
		return data.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		SmsItemHolder  holder;
		if(view == null) {
			view = inflater.inflate(R.layout.local_sms_list_item, null);
			holder = new SmsItemHolder();
			holder.text = (TextView)view.findViewById(R.id.text1);
			// The handler reads the holder from the tag of the text view's parent, so it finds one
			// only when that parent is the row view that receives setTag below.
			holder.text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(v.getParent() != null) {
						ViewGroup  g = (ViewGroup)v.getParent();
						SmsItemHolder holder = (SmsItemHolder)g.getTag();
						if(holder != null) {
							if(holder.bar.getVisibility() ==  View.GONE) {
								holder.bar.setVisibility(View.VISIBLE);
							}else {
								holder.bar.setVisibility(View.GONE);
							}
						}
					}
				}
			});
			// The forward button gets the listener held when the row is inflated, so a later
			// setClickListener does not reach rows already inflated.
			holder.bar = view.findViewById(R.id.sms_list_option_box);
			((Button)holder.bar.findViewById(R.id.btn_forward)).setOnClickListener(clickListener);
			view.setTag(holder);
		}else {
			holder = (SmsItemHolder)(view.getTag());
		}
		HashMap<String, String>  dd = getItem(index);
		// The id and smstype values must parse as decimal integers, or Integer.parseInt throws.
		int id = Integer.parseInt(dd.get(KEY_NAMES[1]));
		int smstype = Integer.parseInt(dd.get(KEY_NAMES[2]));
		holder.id = id;
		holder.type = smstype;
		holder.sms = dd.get(KEY_NAMES[3]);
		TextView t = holder.text;
		if(search_txt != null && !"".equals(search_txt)) {
			//search match part 
			Pattern p = Pattern.compile("(".concat(Pattern.quote(search_txt)).concat(")"), Pattern.CASE_INSENSITIVE);
			// Pattern.quote makes the search text match literally. For example, body "Hi hi" with
			// search "hi" gives <font color='green'>Hi</font> <font color='green'>hi</font>.
			String body = dd.get(KEY_NAMES[3]);
			Matcher m = p.matcher(body);
			StringBuffer sbuf = new StringBuffer();
			int last = 0;
			while(m.find()) {
				// The body text is escaped so that it is shown as written once parsed as HTML.
				sbuf.append(toHtmlText(body.substring(last, m.start())));
				sbuf.append("<font color='green'>").append(toHtmlText(m.group())).append("</font>");
				last = m.end();
			}
			// Appends the escaped text after the last match, or the whole body when nothing
			// matched.
			sbuf.append(toHtmlText(body.substring(last)));
			
			t.setText(Html.fromHtml(dd.get(KEY_NAMES[0]).concat("、").concat(sbuf.toString())));
		}else {
			t.setText(dd.get(KEY_NAMES[0]).concat("、").concat(dd.get(KEY_NAMES[3])));
		}
		return view;
	}

	/**
	 * Escapes HTML special characters, then turns each newline into <br> so that line breaks
	 * survive Html.fromHtml.
	 */
	private static String toHtmlText(String s) {
		return TextUtils.htmlEncode(s).replace("\n", "<br>");
	}

	private OnClickListener clickListener;
	public OnClickListener getClickListener() {
		return clickListener;
	}

	public void setClickListener(OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

}

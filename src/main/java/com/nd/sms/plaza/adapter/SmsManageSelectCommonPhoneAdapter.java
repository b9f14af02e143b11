/*
 * Shows rows as "index、name[phone]" and, when the search text is non-empty, highlights its
 * literal, case-insensitive matches in green.
 */
package com.nd.sms.plaza.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nd.sms.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsManageSelectCommonPhoneAdapter extends BaseAdapter {
	
	public static final String[] KEY_NAMES  = {"index", "id", "type", "name", "phone"};
	Context ctx;
	ArrayList<HashMap<String, String>>  data;
	String search_txt;
	
	LayoutInflater  inflater;
	
	
	public SmsManageSelectCommonPhoneAdapter(Context ctx, ArrayList<HashMap<String, String>> data, String search_txt) {
		super();
		this.ctx = ctx;
		this.data = data;
		this.search_txt = search_txt;
		inflater = LayoutInflater.from(ctx);
		
	}


	public int getCount() {
		int cnt = 0;
		if(data != null)
			cnt = data.size();
		return cnt;
	}


	public Object getItem(int index) {
		return data.get(index);
	}


	public long getItemId(int index) {
		return index;
	}


	public View getView(int index, View view, ViewGroup parent) {
		HashMap<String, String>  dd = data.get(index);
		// A new row is inflated on every call and the recycled view is ignored; the root of the
		// layout must be a TextView for the cast below.
		View v = inflater.inflate(R.layout.listcommon, null);
		TextView t = (TextView)v;
		String phnohead = dd.get(KEY_NAMES[3]);
		phnohead = phnohead.concat("[").concat(dd.get(KEY_NAMES[4]).concat("]"));
		if(search_txt != null && !"".equals(search_txt)) {
			Pattern p = Pattern.compile("(".concat(Pattern.quote(search_txt)).concat(")"), Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(phnohead);
			StringBuffer sbuf = new StringBuffer();
			while(m.find()) {
				// quoteReplacement keeps any $ and \ in the matched text literal. For example,
				// name "Ann", phone "12" and search "N" yield A<font color='green'>n</font><font
				// color='green'>n</font>[12].
				m.appendReplacement(sbuf, Matcher.quoteReplacement("<font color='green'>".concat(m.group()).concat("</font>")));
			}
			// Copies the text after the last match, or all of it when there was no match.
			m.appendTail(sbuf);
			
			t.setText(Html.fromHtml(dd.get(KEY_NAMES[0]).concat("、").concat(sbuf.toString())));
		}else {
			t.setText(dd.get(KEY_NAMES[0]).concat("、").concat(phnohead));
		}
		return v;
	}

}

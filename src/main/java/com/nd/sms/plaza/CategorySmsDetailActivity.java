/*
 * Lists the SMS messages of one category, using the paging of SmsListActivity. onCreate reads the
 * category id and the time-SMS flag from the intent extras, then starts loading through init.
 * getSmsPage is then asked for each page and queries the web service with the current action, page
 * size and sType. The order button swaps the action between the default and the random listing,
 * changes the page size and calls refresh, so later pages use the new settings.
 */
package com.nd.sms.plaza;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nd.sms.R;
import com.nd.sms.net.WebServicesHandler;
import com.nd.util.Log;
import com.nd.util.PromptUtils;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CategorySmsDetailActivity extends SmsListActivity implements View.OnClickListener {

	private int cid;
	private ImageView imgOrder;
	/**
	 * Name of the web-service method that getSmsPage calls. onCreate sets it, and onClick swaps it
	 * between the two list actions.
	 */
	private String action;
	/**
	 * Sent as sType. onCreate and onClick both set it to 1, so its initial 2 is replaced before
	 * any query this class makes.
	 */
	private int stype = 2;
	private boolean isTimeSms = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plaza_class_detail);
		Intent mintent = this.getIntent();
		Bundle b = mintent.getExtras();
		// The flag picks the init overload. A missing "timesms" extra means false. A missing "cid"
		// extra gives 0.
		isTimeSms = b.getBoolean("timesms", false);
		cid = b.getInt("cid");
		
		imgOrder = (ImageView) findViewById(R.id.order);
		imgOrder.setOnClickListener(this);
		
		action = "FindMessageList";
		stype = 1;
		if (isTimeSms) {
			Log.v("++++++", "isTimeSms CategorySmsDetailActivity");
			init(isTimeSms);
		} else {
			init();
		}
	}

	@Override
	protected List<SmsEntity> getSmsPage(int page) {
		List<SmsEntity> list = null;
	
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("cId", cid);
		params.put("pNo", page);
		params.put("pSize", this.pageSize);
		params.put("sType", stype);
		String result = WebServicesHandler.query(action, params);
		if (result != null && !result.equals("")) {
			try {
				JSONArray array = new JSONArray(result);
				list = SmsEntity.from(array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Log.v("CateGorySmsDetailActivity", "download sms, page no:" + page + ", count:" + (list != null ? list.size() : 0));

		return list;
	}

	@Override
	public void onClick(View v) {
		// Each tap flips between two modes. The default order asks for 15 messages per page, and
		// the random order asks for 50. The toast confirms the new mode, and refresh reloads from
		// the first request with these values.
		if(action.equals("FindMessageList")) {
			imgOrder.setImageResource(R.drawable.order);
			action = "FindRandomMessageList";
			pageSize = 50;
			PromptUtils.showToast(this, 1, "已切换到随机排序");
		} else {
			imgOrder.setImageResource(R.drawable.disorder);
			action = "FindMessageList";
			pageSize = 15;
			PromptUtils.showToast(this, 1, "已切换到默认排序");
		}
		stype = 1;
		refresh();
	}
}

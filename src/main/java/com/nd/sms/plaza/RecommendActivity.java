/*
 * Shows the plaza's recommended messages in two modes: an ordered list from FindReMessageList and
 * a random selection from FindRandomReMessageList. The switcher swaps the web-service action and
 * page size, then refreshes the inherited list, which fetches its pages through getSmsPage using
 * mAction. A search box opens the trimmed, URL-encoded keyword in a viewer through an intent built
 * from a string resource.
 */
package com.nd.sms.plaza;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.nd.sms.R;
import com.nd.sms.net.WebServicesHandler;
import com.nd.sms.ui.TabSwitcher;
import com.nd.util.Log;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 首页推荐
 * @ClassName: RecommendActivity
 */
public class RecommendActivity extends SmsListActivity {
    /**
     * 首页推荐的tab
     */
    private TabSwitcher mSwitcher;
    /**
     * 首页推荐的api
     */
    private String      mAction;
    /**
     * 首页推荐的方式
     */
    private int         mSortType;
    /**
     * 所属搜索引擎的按钮
     */
    private Button      btn_easou_search;
    /**
     * 搜索关键字
     */
    private EditText    et_easou_search_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.plaza_recommend);

        mSwitcher = (TabSwitcher) findViewById(R.id.tabSwitcher);
        mSwitcher.setOnItemClickLisener(onItemClickLisener);

        // Starts in ordered mode. mAction and mSortType are set before init() so that getSmsPage
        // sees them if init() loads a page. pageSize keeps its inherited value until a switcher
        // click changes it.
        mAction = "FindReMessageList";
        mSortType = 1;
        init();

        // The search views are looked up after init(). onResume depends on et_easou_search_text
        // being assigned here.
        btn_easou_search = (Button) findViewById(R.id.btn_easou_search);
        et_easou_search_text = (EditText) findViewById(R.id.et_easou_search_text);
        btn_easou_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The event is counted even when the key turns out to be empty.
                MobclickAgent.onEvent(RecommendActivity.this,
                    String.valueOf(ProductFuntionConsts.FUNTION_TOOLS_COMMONUSESMS_EASOU_SEARCH));
                String key = et_easou_search_text.getText().toString().trim();
                if (TextUtils.isEmpty(key)) {
                    Toast.makeText(RecommendActivity.this, getString(R.string.easou_search_no_key), Toast.LENGTH_SHORT)
                        .show();
                    return;
                }
                // Encoding turns spaces into "+", so "a b" becomes "a+b". The one-argument encode
                // uses the platform default charset.
                Uri uri = Uri.parse(getString(R.string.easou_url) + URLEncoder.encode(key));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        // The keyword is cleared on each return to the foreground, such as after the search viewer
        // closes.
        et_easou_search_text.setText("");
        super.onResume();
    }

    TabSwitcher.OnItemClickLisener onItemClickLisener = new TabSwitcher.OnItemClickLisener() {

        @Override
        public void onItemClickLisener(View view, int index) {
            // Index 0 restores ordered mode at 15 per page, and index 1 switches to random mode at
            // 50 per page; sType stays 1 in both. All fields change before refresh() so the reload
            // uses them. Any other index is ignored.
            switch (index) {
                case 0:
                    mAction = "FindReMessageList";
                    pageSize = 15;
                    mSortType = 1;
                    refresh();
                    break;
                case 1:
                    mAction = "FindRandomReMessageList";
                    pageSize = 50;
                    mSortType = 1;
                    refresh();
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected List<SmsEntity> getSmsPage(int pageNo) {
        List<SmsEntity> results = null;

        // download from the server
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
        // The LinkedHashMap preserves the insertion order cId, pNo, pSize, sType; cId is always 0
        // here.
        params.put("cId", 0);
        params.put("pNo", pageNo);
        params.put("pSize", pageSize);
        params.put("sType", mSortType);
        String responses = WebServicesHandler.query(mAction, params);
        if (null != responses && !responses.equals("")) {
            try {
                JSONArray jArray = new JSONArray(responses);
                results = SmsEntity.from(jArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A count of 0 stands for a null result.
        Log.v("RecommendActivity", "download sms, page no:" + pageNo + ", count:" + (results != null ? results.size()
                : 0));
        return results;
    }

}

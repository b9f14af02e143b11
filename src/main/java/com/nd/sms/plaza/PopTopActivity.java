/*
 * Shows the plaza's ranked message list, paging it from the FindMessageRankingList web service
 * with a daily, weekly or monthly sort type. A tab switcher changes the sort type and refreshes
 * the inherited list, which fetches its data through getSmsPage. A search box opens the typed
 * keyword in a viewer through an intent built from a URL string resource.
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
 * 短信排行
 * @ClassName: PopTopActivity
 */
public class PopTopActivity extends SmsListActivity {
    /**
     * 周短信广场
     */
    private static final int WEEK_POPTOP = 3;
    /**
     * 日短信广场
     */
    private static final int DAY_POPTOP = 2;
    /**
     * 月短信广场
     */
    private static final int MONTH_POPTOP = 4;
    /**
     * 短信排行的tab
     */
    private TabSwitcher     mSwitcher;
    /**
     * 短信排行的方式
     */
    private int             mSortType;
    /**
     * 所属搜索引擎的按钮
     */
    private Button          btn_easou_search;
    /**
     * 搜索的关键字
     */
    private EditText        et_easou_search_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.plaza_pop_top);

        mSwitcher = (TabSwitcher) findViewById(R.id.tabSwitcher);
        mSwitcher.setOnItemClickLisener(onItemClickLisener);

        btn_easou_search = (Button) findViewById(R.id.btn_easou_search);
        et_easou_search_text = (EditText) findViewById(R.id.et_easou_search_text);
        btn_easou_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The search event is recorded before the key is validated, so empty searches are
                // counted too.
                MobclickAgent.onEvent(PopTopActivity.this,
                    String.valueOf(ProductFuntionConsts.FUNTION_TOOLS_COMMONUSESMS_EASOU_SEARCH));
                String key = et_easou_search_text.getText().toString().trim();
                if (TextUtils.isEmpty(key)) {
                    Toast.makeText(PopTopActivity.this, getString(R.string.easou_search_no_key), Toast.LENGTH_SHORT)
                        .show();
                    return;
                }
                // The key is URL-encoded before it is appended, so "a b" becomes "a+b". The
                // one-argument encode uses the platform default charset.
                Uri uri = Uri.parse(getString(R.string.easou_url) + URLEncoder.encode(key));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        // Day ranking is the start state. It is set before init() so that getSmsPage already sends
        // sType 2 if init() loads a page.
        mSortType = DAY_POPTOP;
        init();
    }

    @Override
    protected void onResume() {
        // Clears the keyword each time the activity returns to the foreground, for example after
        // the viewer opened by a search.
        et_easou_search_text.setText("");
        super.onResume();
    }

    TabSwitcher.OnItemClickLisener onItemClickLisener = new TabSwitcher.OnItemClickLisener() {

        @Override
        public void onItemClickLisener(View view, int index) {
            // Switcher index 0, 1 and 2 map to week (3), day (2) and month (4). The new sort type
            // is stored before refresh() so the reloaded pages use it. Any other index does
            // nothing.
            switch (index) {
                case 0:
                    mSortType = WEEK_POPTOP;
                    refresh();
                    break;
                case 1:
                    mSortType = DAY_POPTOP;
                    refresh();
                    break;
                case 2:
                    mSortType = MONTH_POPTOP;
                    refresh();
                    break;
            }

        }
    };

    @Override
    protected List<SmsEntity> getSmsPage(int pageNo) {
        List<SmsEntity> results = null;

        // download from the server
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

        params.put("cId", 0);
        params.put("pNo", pageNo);
        // pageSize is the inherited field. sType carries 2, 3 or 4, as chosen by the switcher.
        params.put("pSize", pageSize);
        params.put("sType", mSortType);

        String action = "FindMessageRankingList";
        String responses = WebServicesHandler.query(action, params);
        if (null != responses && !responses.equals("")) {
            try {
                JSONArray jArray = new JSONArray(responses);
                results = SmsEntity.from(jArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Logs a count of 0 when nothing was parsed.
        Log.v("PopTopActivity", "download sms, page no:" + pageNo + ", count:" + (results != null ? results.size() : 0));

        return results;
    }
}

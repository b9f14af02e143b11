/*
 * Hosts one of two child screens, FavoriteActivity or LocalSmsActivity, inside its content area
 * through a LocalActivityManager. It also offers a search box that opens a web query. Lifecycle
 * callbacks are forwarded to the manager so the hosted child follows this activity's state. Each
 * resume loads the FavoriteActivity child again and empties the search box. The select flag taken
 * from the launching intent is passed on to whichever child is started.
 */
package com.nd.sms.plaza;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sms.ui.LeftSliding;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;

/**
 * 常用短信主Activity
 */
public class FavoriteMainActivity extends ThemeBaseActivity implements View.OnClickListener {
    private LocalActivityManager processManager;

    private RelativeLayout mCategoryLayout;

    private TextView mMyFavoriteButton;
    private LinearLayout mContentView;
    private ImageView mCategoryVisibleButton;
    private LeftSliding mLeftSliding;
    private Button btn_easou_search;
    private EditText et_easou_search_text;
    private boolean isSelectCommonUseSms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created and given the saved state before any child is started, since every child
        // launched from onClick runs under this manager.
        processManager = new LocalActivityManager(this, false);
        processManager.dispatchCreate(savedInstanceState);

        setContentView(R.layout.favorite_main);

        Intent intent = getIntent();
        // The flag is copied only when the extra is present, so otherwise it stays false when
        // passed to the children.
        if (intent.hasExtra(LocalSmsActivity.PARAM_SELECT_COMMONUSESMS)) {
            isSelectCommonUseSms = intent.getBooleanExtra(LocalSmsActivity.PARAM_SELECT_COMMONUSESMS, false);
        }


        mMyFavoriteButton = (TextView)findViewById(R.id.my_favorite);
        mMyFavoriteButton.setOnClickListener(this);
        findViewById(R.id.local_sms_storage).setOnClickListener(this);

        mCategoryVisibleButton = (ImageView)findViewById(R.id.shortcut_img_sms);
        mLeftSliding = new LeftSliding();
        mLeftSliding.setHandle(mCategoryVisibleButton);

        mContentView = (LinearLayout)findViewById(R.id.content);

        btn_easou_search = (Button)findViewById(R.id.btn_easou_search);
        et_easou_search_text = (EditText)findViewById(R.id.et_easou_search_text);
        btn_easou_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                MobclickAgent.onEvent(FavoriteMainActivity.this,
                        String.valueOf(ProductFuntionConsts.FUNTION_TOOLS_COMMONUSESMS_EASOU_SEARCH));
                // 用户点击搜索按钮
                String editKey = et_easou_search_text.getText().toString().trim();
                // Input that is only whitespace trims to empty, so it just shows a prompt and
                // opens nothing.
                if (TextUtils.isEmpty(editKey)) {
                    Toast.makeText(FavoriteMainActivity.this, getString(R.string.easou_search_no_key), Toast.LENGTH_SHORT)
                            .show();

                } else {
                    // 宜搜搜索
                    Uri uri = Uri.parse(getString(R.string.easou_url) + URLEncoder.encode(editKey));
                    // The key is URL-encoded and appended to the base URL string resource, so "a
                    // b" becomes "a+b"; the VIEW intent hands the address to whatever app handles
                    // it.
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                }
            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        processManager.dispatchResume();
        // The simulated tap runs onClick with the my_favorite view, so every resume starts the
        // FavoriteActivity child again, whichever child was shown before.
        mMyFavoriteButton.performClick();
        et_easou_search_text.setText("");
    }

    @Override
    protected void onPause() {
        super.onPause();
        processManager.dispatchPause(isFinishing());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        processManager.dispatchDestroy(isFinishing());
    }

    @Override
    public void onClick(View v) {
        // Any clicked view other than local_sms_storage, including the my_favorite view tapped
        // from onResume, starts FavoriteActivity.
        Intent intent =
            new Intent(this, v.getId() == R.id.local_sms_storage ? LocalSmsActivity.class : FavoriteActivity.class).putExtra(LocalSmsActivity.PARAM_SELECT_COMMONUSESMS,
                    isSelectCommonUseSms);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContentView.removeAllViews();
        // Both children run under the same id, so a new start takes the place of the previous
        // child instead of adding a second one.
        Window localActivity = processManager.startActivity("MessagingPreferenceActivity", intent);
        View view = localActivity.getDecorView();
        mContentView.addView(view);
        // The view is looked up in the child's decor view, not in this activity's layout.
        mCategoryLayout = (RelativeLayout)view.findViewById(R.id.layout_type);
        mLeftSliding.setContent(mCategoryLayout, false);

    }
}

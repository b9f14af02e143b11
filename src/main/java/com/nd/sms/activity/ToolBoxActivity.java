/*
 * Shows a grid of fourteen tools and opens the matching screen when one is tapped. initToolBox
 * pairs each icon with a name from the tools_name array to build the list, and GridAdapter renders
 * that list. A tap is dispatched by grid position, so icon order, name order and the switch cases
 * must agree. After a tool is started, its analytics event is reported. If the position has a key
 * in NEW_FUNCTION_HINT_PREF_KEYS, that preference is recorded, and the adapter then hides the
 * item's new-feature hint for good.
 */
package com.nd.sms.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.cloudsync.CloudDataMainActivity;
import com.nd.sms.R;
import com.nd.sms.SmsApp;
import com.nd.sms.plaza.PlazaMainActivity;
import com.nd.sms.plaza.SmsManageSelectCommonUseSms;
import com.nd.sms.secretbox.SecretBoxUtil;
import com.nd.sms.secretbox.SecretConversationList;
import com.nd.sms.secretbox.SecretPwdSettingActivity;
import com.nd.sms.secretbox.SecretPwdValidationActivity;
import com.nd.sms.secretbox.lockpattern.ConfirmLockPattern;
import com.nd.sms.secretbox.lockpattern.LockPatternUtils;
import com.nd.sms.timesms.TimeSmsActivity;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ToolBoxActivity extends ThemeBaseActivity{
    /**
     * Maps a grid position to the preference key that records whether the new-feature hint for
     * that tool has been dismissed; positions without a key never show a hint.
     */
    public static final HashMap<Integer, String> NEW_FUNCTION_HINT_PREF_KEYS = new HashMap<Integer, String>();
    
    private GridView mGridView;

    private GridAdapter gridAdapter;
    private List<ToolCategory> mToolList;
    
    private SharedPreferencesUtil mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView("toolbox");
        mSharedPreferences = new SharedPreferencesUtil(this);
        findViews();
        // The tool list must be built before the adapter is created, because the adapter keeps the
        // list it is given.
        initToolBox();
        gridAdapter = new GridAdapter(this, mToolList);
        mGridView.setAdapter(gridAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Stays -1 for a position outside cases 0 to 13, so no analytics event is sent for
                // it.
                int funcId = -1;
                switch (position) {
                case 0://主题切换
                    // Positions 0 and 1 open the same tab screen, with scope 0 and scope 1
                    // respectively.
                    startActivity(ThemeMainActivity.createIntent(ToolBoxActivity.this, 0));
                    funcId = ProductFuntionConsts.FUNTION_TOOLS_SKINMAIN;
                    break;
                case 1://弹窗管理
                    startActivity(ThemeMainActivity.createIntent(ToolBoxActivity.this, 1));
                    funcId = ProductFuntionConsts.FUNTION_TOOLS_POPUP;
                    break;
                case 2://来电设置
                    startActivity(RingSetMainActivity.createIntent(ToolBoxActivity.this));
                    funcId = ProductFuntionConsts.FUNTION_TOOLS_RING_SET;
                    break;
                case 3://活动专区
                    WebActivity.loadUrl(ToolBoxActivity.this, "https://events.example/i/index.shtml?devid="+ SmsApp.getIMSI(), 
                            getString(R.string.activity_area_title));
                    funcId = ProductFuntionConsts.FUNTION_TOOLS_ACTIVITY;
                    break;
                case 4://常用短信广场
                    Intent commonUseIntent = new Intent(ToolBoxActivity.this, PlazaMainActivity.class);
                    startActivity(commonUseIntent);
                    funcId = ProductFuntionConsts.FUNTION_TOOLS_COMMONUSESMS;
                    break;
                case 5://应用推荐
                    WebActivity.loadUrl(
                            ToolBoxActivity.this,
                            "http://apps.example/View/SoftRecommend/Excellent.aspx",
                            getString(R.string.app_commend_title));
                    funcId = ProductFuntionConsts.FUNTION_TOOLS_APPLICATION;
                    break;
                case 6://草稿箱
                    Intent draftBoxCommonUseIntent = new Intent(ToolBoxActivity.this, DraftBoxActivity.class);
                    funcId = ProductFuntionConsts.FUNTION_TOOLS_DRAFT_BOX;
                    startActivity(draftBoxCommonUseIntent);
                    break;
                case 7://私密信箱
                    // With lock type 1, a locked box is first confirmed with a lock pattern and an
                    // unlocked box opens the conversation list directly. With any other type, the
                    // user sets a password if none exists yet, enters it if the box is locked, or
                    // goes straight to the list.
                    if (LockPatternUtils.getSecretLockType(ToolBoxActivity.this, 0L) == 1L) {
                        if (SecretBoxUtil.getHasLock(ToolBoxActivity.this)) {
                        Intent confirmLockPatternIntent = new Intent(ToolBoxActivity.this, ConfirmLockPattern.class);
                        confirmLockPatternIntent.putExtra("SECRET_VALIDATE_TO", 1 );
                        startActivity(confirmLockPatternIntent);
                        } else {
                        Intent secretConversationListIntent = new Intent(ToolBoxActivity.this, SecretConversationList.class);
                        // SECRET_TYPE "0" selects the private conversation list; the black list
                        // below uses the same activity with "1".
                        secretConversationListIntent.putExtra("SECRET_TYPE",  "0" );
                        startActivity(secretConversationListIntent);
                        }
                    } else {
                        if (SecretBoxUtil.getSecretPwd(ToolBoxActivity.this) == null){
                        Intent secretPwdSettingIntent = new Intent(ToolBoxActivity.this, SecretPwdSettingActivity.class);
                        startActivity(secretPwdSettingIntent);
                        } else {
                            if (SecretBoxUtil.getHasLock(ToolBoxActivity.this)) {
                            Intent secretPwdValidationIntent = new Intent(ToolBoxActivity.this, SecretPwdValidationActivity.class);
                            secretPwdValidationIntent.putExtra("SECRET_VALIDATE_TO", 1 );
                            startActivity(secretPwdValidationIntent);
                            } else {
                                Intent secretPwdListIntent = new Intent(ToolBoxActivity.this, SecretConversationList.class);
                                secretPwdListIntent.putExtra("SECRET_TYPE",  "0" );
                                startActivity(secretPwdListIntent);
                            }
                        }
                    }
                    funcId = ProductFuntionConsts.FUNTION_TOOLS_PRIVATE;
                    break;
                case 8://定时短信
                    Intent timeMsgIntent = new Intent(ToolBoxActivity.this, TimeSmsActivity.class);
                    startActivity(timeMsgIntent);
                    funcId = ProductFuntionConsts.FUNTION_TOOLS_TIME_SMS;
                    break;
                case 9://短信收藏箱
                    Intent smsFavoriteBoxIntent = new Intent(ToolBoxActivity.this, SmsFavoritesBoxActivity.class);
                    startActivity(smsFavoriteBoxIntent);
                    funcId = ProductFuntionConsts.FUNTION_TOOLS_COLLECT;
                    break;
                case 10://常用电话本
                    Intent commonPhonebookIntent = new Intent(ToolBoxActivity.this, CommonPhonebook.class);
                    startActivity(commonPhonebookIntent);
                    funcId = ProductFuntionConsts.FUNTION_TOOLS_COMMONTELEPHONE;
                    break;
                case 11://常用语管理
                    Intent selectCommonUseSmsIntent = new Intent(ToolBoxActivity.this, SmsManageSelectCommonUseSms.class);
                    startActivity(selectCommonUseSmsIntent);
                    funcId = ProductFuntionConsts.FUNTION_TOOLS_USEFUL_EXPRESSIONS;
                    break;
                case 12://黑名单
                    Intent secretBlackListConversationListIntent = new Intent(ToolBoxActivity.this, SecretConversationList.class);
                    secretBlackListConversationListIntent.putExtra("SECRET_TYPE",  "1" );
                    funcId = ProductFuntionConsts.FUNTION_TOOLS_BLACK_LIST;
                    startActivity(secretBlackListConversationListIntent);
                    break;
                case 13://云备份
                    Intent cloudBackupIntent = new Intent(ToolBoxActivity.this, CloudDataMainActivity.class);
                    funcId = ProductFuntionConsts.FUNTION_TOOLS_91CLOUD;
                    startActivity(cloudBackupIntent);
                    break;
                }
                
                // The event is reported after the activity is started, and only when a case above
                // set funcId.
                if(funcId >= 0) {
                    MobclickAgent.onEvent(ToolBoxActivity.this, String.valueOf(funcId));
                }
                
                // Writing the key makes the adapter's contains check true from then on, so the
                // hint stays hidden. The visible row is also hidden directly, because the adapter
                // is not told to rebind.
                if (NEW_FUNCTION_HINT_PREF_KEYS.containsKey(position)) {
                	mSharedPreferences.putBoolean(NEW_FUNCTION_HINT_PREF_KEYS.get(position), 
                        true);
                	GridAdapter.Holder holder = (GridAdapter.Holder) view.getTag();
                	holder.newFunctionHint.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // 初始化ToolBox
    private void initToolBox() {
        mToolList = new ArrayList<ToolCategory>();

        // Icon order fixes the grid position, so it must follow the switch in onCreate: index 0 is
        // the theme tool and index 13 the cloud tool.
        int[] toolsImgs = {R.drawable.ico_theme, R.drawable.ico_smspopup
                           , R.drawable.ico_ringtone, R.drawable.activity_area,
                           R.drawable.ico_plaza,
                           R.drawable.app_commend, R.drawable.ico_draft_box,
                           R.drawable.secret_icon,
                           R.drawable.tool_timesms,
                           R.drawable.favorite_box, R.drawable.ico_sms_favorite,
                           R.drawable.ico_common_sms, R.drawable.tool_black, R.drawable.cloud_icon};
        

        // tools_name needs at least as many entries as toolsImgs, fourteen here, because the loop
        // indexes it with the same i.
        String[] toolsName = getResources().getStringArray(R.array.tools_name);

        for (int i = 0; i < toolsImgs.length; i++) {
            ToolCategory tCategory = new ToolCategory(getResources().getDrawable(toolsImgs[i]), toolsName[i]);
            mToolList.add(tCategory);
        }
    }

    private void findViews() {
        mGridView = (GridView) findViewById(R.id.toolbox_gridview);
    }

    public class GridAdapter extends BaseAdapter {
        private List<ToolCategory> mList;

        public GridAdapter(Context context, List<ToolCategory> list) {

            mList = list;
        }

        @Override
        public int getCount() {
            // A null list is treated as empty, so the grid shows nothing instead of failing.
            return (mList != null ? mList.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = inflate("toolbox_grid_item");
                holder = new Holder();
                holder.toolImag = (ImageView)convertView
                        .findViewById(R.id.img_toolbox_classify);
                holder.toolText = (TextView)convertView
                        .findViewById(R.id.txt_toolbox_name);
                holder.newFunctionHint = (ImageView) convertView.findViewById(R.id.new_fun_toolbox_item);
                // The holder is cached in the tag so recycled views skip the lookups; onItemClick
                // also reads it to reach the hint image.
                convertView.setTag(holder); // 设置tag
            } else {
                holder = (Holder)convertView.getTag();
            }
            holder.toolImag.setImageDrawable(mList.get(position).getToolImage());
            holder.toolText.setText(mList.get(position).getName());
            // The hint is shown only when the position has a key and that key has never been
            // written to preferences; its stored value is not checked.
            if (NEW_FUNCTION_HINT_PREF_KEYS.containsKey(position)
            		&& !mSharedPreferences.contains(NEW_FUNCTION_HINT_PREF_KEYS.get(position))) {
                holder.newFunctionHint.setVisibility(View.VISIBLE);
            } else {
            	holder.newFunctionHint.setVisibility(View.GONE);
            }
            return convertView;
        }

        public class Holder {
            public ImageView toolImag;
            public TextView toolText;
            public ImageView newFunctionHint;
        }
    }

    /**
     * Immutable pair of an icon and a display name for one grid cell, created once in initToolBox.
     */
    private class ToolCategory {

        private String mCategoryName;
        private Drawable mCategoryImage;

        public ToolCategory(Drawable img, String toolName) {
            mCategoryImage = img;
            mCategoryName = toolName;
        }

        public String getName() {
            return mCategoryName;
        }

        public Drawable getToolImage() {
            return mCategoryImage;
        }
    }
}

/*
 * Shows the skins of one theme scope in a grid and lets the user open a small per-item panel to
 * apply or delete a skin. loadSkins fetches the list on a background thread and posts it to the UI
 * thread, where a fresh ThemeAdapter replaces the old one. A SKIN_LIST_RELOAD_ACTION broadcast
 * repeats that load. mItemIndex, the grid position whose panel is open or -1 for none, is shared
 * by the grid click listener, the touch handler, adapter binding and the apply and delete buttons,
 * and each of them keeps it consistent with the visible panel.
 */
package com.nd.sms.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.skin.Skin;
import com.nd.sms.skin.SkinManager;
import com.nd.util.Log;
import com.nd.ws.utils.ProductFuntionConsts;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ThemeSelector extends ThemeBaseActivity {
    public static final String SKIN_LIST_RELOAD_ACTION = "com.nd.sms.action.SKIN_LIST_RELOAD";

    private final static String TAG = "ThemeSelector";
    private static final int DIALOG_APPLY_PROGRESS = 1;
    private static final int DIALOG_LOAD_PROGRESS = 0;

    private Skin mOrigSkin;
    private int mThemeScope;
    private GridView mSkinsView;
    private Handler mHandler;
    /**
     * Adapter position of the item whose option panel is open, or -1 when none is open.
     */
    private int mItemIndex;

    private ThemeAdapter mAdapter;
    private BroadcastReceiver mSkinChangeReceiver = null;

    private static class ViewHolder {
        public TextView caption;
        public ImageView image;
        public ImageView usedIndicator;
        
        public View optionView;
        public TextView applyButton;
        public TextView deleteButton;
    }

    /**
     * Also serves as the click listener for every row's apply and delete buttons, and tells them
     * apart by view id.
     */
    private class ThemeAdapter extends BaseAdapter implements View.OnClickListener {
        List<Skin> mSkins;
        LayoutInflater mInflater;

        public ThemeAdapter(List<Skin> skins) {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mSkins = skins;
        }

        @Override
        public int getCount() {
            return mSkins.size();
        }

        @Override
        public Object getItem(int position) {
            return mSkins.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder vh;
            if (convertView == null) {
                // The apply and delete listeners are attached only once per inflated row; recycled
                // rows keep them, and bindView re-tags the buttons each time.
                convertView = mInflater.inflate(R.layout.theme_selector_item, null);
                vh = new ViewHolder();
                vh.caption = (TextView) convertView.findViewById(R.id.info_skinitem);
                vh.image = (ImageView)convertView.findViewById(R.id.img_skinitem);
                vh.usedIndicator = (ImageView)convertView.findViewById(R.id.used_indicator_image);
                
                vh.applyButton = (TextView)convertView.findViewById(R.id.apply_button);
                vh.deleteButton = (TextView)convertView.findViewById(R.id.delete_button);
                vh.applyButton.setOnClickListener(this);
                vh.deleteButton.setOnClickListener(this);
                vh.optionView = convertView.findViewById(R.id.skinitem_option);
                
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            bindView(position, vh);
            return convertView;
        }

        private void bindView(int position, final ViewHolder vh) {

            Skin skin = mSkins.get(position);
            if (skin != null) {
                vh.caption.setText(skin.getDisplayName());
                // Compared against the skin currently active for this scope, so the indicator
                // follows whatever SkinManager reports at bind time.
                if (skin.equals(SkinManager.getInstance().getSkin(mThemeScope))) {
                    vh.usedIndicator.setVisibility(View.VISIBLE);
                } else {
                    vh.usedIndicator.setVisibility(View.GONE);
                }

                Drawable preDrawable = SkinManager.getInstance().getPreviewDrawable(skin);

                Log.logWithTrace(TAG,  "skin:" + skin.getDisplayName() + "-" + skin.getName() 
                                       + " preview:" + (preDrawable == null ? "" : preDrawable.toString()));
                if (preDrawable != null) {
                    vh.image.setImageDrawable(preDrawable);
                } else {
                    vh.image.setImageResource(R.drawable.skin_prev_default);
                }
                
                // Rebinding restores the panel state from mItemIndex, so a recycled or
                // scrolled-back row shows its panel only if it is the open item.
                if (position == mItemIndex) {
                    vh.optionView.setVisibility(View.VISIBLE);
                } else {
                    vh.optionView.setVisibility(View.GONE);
                }
                
                if (skin.equals(SkinManager.getInstance().getSkin(mThemeScope))) {
                    vh.applyButton.setEnabled(false);
                } else {
                    vh.applyButton.setEnabled(true);
                }
                // The button tag carries the skin for onClick, and it is reset on every bind so
                // that a recycled row acts on its current skin.
                vh.applyButton.setTag(skin);
                
                // the skin in use and skins of type 0 and 1 cannot be deleted
                if (skin.equals(SkinManager.getInstance().getSkin(mThemeScope)) 
                     || skin.getType() == 0  || skin.getType() == 1) {
                    vh.deleteButton.setEnabled(false);
                } else {
                    vh.deleteButton.setEnabled(true);
                }
                vh.deleteButton.setTag(skin);
            }
        }
        
        @Override
        public void onClick(View v) {
            
            // Both buttons store a Skin in their tag during bindView, so this cast holds for the
            // two ids handled below.
            final Skin skin = (Skin) v.getTag();
            if (v.getId() == R.id.apply_button) {
                // Apply the skin
                MobclickAgent.onEvent(ThemeSelector.this, String.valueOf(ProductFuntionConsts.FUNC_APPLY_THEME), skin.getName());
                
                SkinManager.getInstance().setSkin(skin);
                // When the activity runs inside a host such as a tab activity, the result goes to
                // that parent, because the host is the one started for a result.
                if (getParent() != null) {
                    getParent().setResult(RESULT_OK);
                } else {
                    setResult(RESULT_OK);
                }
                // Closing the panel and refreshing every row moves the in-use indicator and
                // re-enables or disables the apply and delete buttons for the new skin.
                mItemIndex = -1;
                mAdapter.notifyDataSetChanged();
            } else if (v.getId() == R.id.delete_button){
                // The panel is closed here, but the grid is not reloaded; a new list appears only
                // after loadSkins runs, for example on the reload broadcast.
                SkinManager.getInstance().removeSkin(ThemeSelector.this, skin);
                hideOptionPanel();
            }
        }
    }

    public static Intent createIntent(Context context, int themeScope) {
        Intent intent = new Intent(context, ThemeSelector.class);
        intent.putExtra("scope", themeScope);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_selector);
        // Scope 0 is used when the extra is absent.
        mThemeScope = getIntent().getIntExtra("scope", 0);

        mHandler = new Handler();
        mOrigSkin = SkinManager.getInstance().getSkin(mThemeScope);
        mSkinsView = (GridView) findViewById(R.id.skinlist);
        mSkinsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the ViewHolder set in getView, so this works for any row view the
                // grid passes in.
                ViewHolder vh = (ViewHolder) view.getTag();
                // Tapping the open item again closes its panel; tapping another item first closes
                // the old panel and then opens this one.
                if (position == mItemIndex) {
                    vh.optionView.setVisibility(View.GONE);
                    mItemIndex = -1;
                } else {
                    hideOptionPanel();

                    vh.optionView.setVisibility(View.VISIBLE);
                    mItemIndex = position;
                }
            }

        });

        loadSkins();

        // register the receiver for skin list reload
        IntentFilter filter = new IntentFilter(SKIN_LIST_RELOAD_ACTION);
        mSkinChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadSkins();
            }};
            // The receiver is not exported, so only broadcasts sent from within this app trigger a
            // reload; it is unregistered in onDestroy.
            registerReceiver(mSkinChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mSkinChangeReceiver);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Builds an indeterminate, cancelable progress dialog for either id; any other id yields
        // null.
        if (id == DIALOG_APPLY_PROGRESS) {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getText(R.string.apply_theme));
            pd.setIndeterminate(true);
            pd.setCancelable(true);
            dialog = pd;
        } else if (id == DIALOG_LOAD_PROGRESS) {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getText(R.string.load_themes));
            pd.setIndeterminate(true);
            pd.setCancelable(true);
            dialog = pd;
        }
        return dialog;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        // A touch outside the grid items while a panel is open only closes the panel and consumes
        // the event; every other touch goes to the default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN && mItemIndex != -1) {
            hideOptionPanel();
        } else {
            ret = super.onTouchEvent(event);
        }

        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadSkins(){
        new Thread(){
            @Override
            public void run() {
                // The skin list is fetched off the UI thread, and only the finished list is handed
                // to the UI thread.
                final List<Skin> skins = SkinManager.getInstance().getAllSkins(mThemeScope);

                mHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        // Resetting the index is needed because the new adapter may order items
                        // differently, so an old position no longer names the same skin.
                        mItemIndex = -1;
                        mAdapter = new ThemeAdapter(skins);
                        mSkinsView.setAdapter(mAdapter);
                    }
                });

            }
        }.start();
    }

    /**
     * Converts the adapter position to a child index by subtracting the first visible position;
     * with mItemIndex 7 and first visible 4, child 3 is hidden.
     */
    private void hideOptionPanel() {
        if (mItemIndex != -1) {
            int first = mSkinsView.getFirstVisiblePosition();

            View view = mSkinsView.getChildAt(mItemIndex - first);
            // A null child means the item has scrolled off screen; only the index is reset, and
            // bindView hides the panel when the row is shown again.
            if (view != null) {
                ViewHolder vh= (ViewHolder) view.getTag();
                vh.optionView.setVisibility(View.GONE);
            }
            mItemIndex = -1;
        }
    }
}

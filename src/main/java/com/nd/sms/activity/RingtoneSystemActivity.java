/*
 * Lets the user pick the system notification sound for messages, or jump to a storage-card music
 * picker. onCreate reads the saved "music_id" preference and the device's default notification URI
 * to find which cursor row is current. It then builds a list of title/position maps whose first
 * item is the storage-card entry and hands it to RingtoneAdapter. Tapping a row previews that
 * ringtone and records its URI and cursor position in fields the adapter also reads. Save writes
 * the URI as the device default and clears the app's stored music choice, Cancel only stops the
 * preview, and a successful return from the file picker also closes this screen.
 */
package com.nd.sms.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.util.PromptUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 短信通知铃声设置 系统铃声选取
 */
public class RingtoneSystemActivity extends ThemeBaseActivity {

    private static final String TAG = "SetSmsNoticeRingtoneActivity";

    /**
     * Request code used when starting RingtoneFileActivity; onActivityResult matches on it to
     * close this screen after a storage-card pick.
     */
    private static final int RINGTONECODE = 11;

    /**
     * Ringtone being previewed, kept so that Save, Cancel and the storage-card button can stop it
     * before leaving.
     */
    private Ringtone currRingtone = null;
    /**
     * URI that Save writes as the default notification sound; it starts as the current default and
     * is replaced by each tapped row's URI.
     */
    private Uri currentUri;
    private SharedPreferencesUtil prefUtill;
    /**
     * Holds a RingtoneManager cursor row, not a list row; getView compares it with each row's
     * stored position to decide where the check image shows.
     */
    private int currRingPosition = -1; // 当前选中的铃声的位置
    /**
     * Value of the "music_id" preference; anything other than -1 leaves currRingPosition at -1, so
     * no system row is marked as current.
     */
    private int systemRingId;
    private RingtoneAdapter adapter;

    private Button saveBtn, cancerBtn;
    private ListView ringListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView("setting_sms_ringtone");

        prefUtill = new SharedPreferencesUtil(RingtoneSystemActivity.this);
        systemRingId = prefUtill.getInt("music_id", -1);

        RingtoneManager mRingtoneManager = new RingtoneManager(RingtoneSystemActivity.this);
        // All later position lookups go through this same manager, so cursor rows, getRingtone and
        // getRingtoneUri agree on positions.
        mRingtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);

        // 得到当前选中的铃声的位置
        if (systemRingId == -1) {
            currentUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
            // getRingtonePosition gives -1 when the default URI is not in the notification list,
            // and then no row is marked.
            currRingPosition = mRingtoneManager.getRingtonePosition(currentUri);
        } else {
            currRingPosition = -1;
        }
        ringtoneList = new ArrayList<HashMap<String, String>>();
        // 第一项为选择存储卡音乐的入口
        HashMap<String, String> checkMP3 = new HashMap<String, String>();
        checkMP3.put("title", "mp3FileMusic");
        // -2 can never equal a cursor position or currRingPosition, so this entry row is never
        // shown as selected.
        checkMP3.put("position", "-2");
        ringtoneList.add(checkMP3);

        Cursor ringtoneCursor = mRingtoneManager.getCursor();
        if (ringtoneCursor != null) {
            while (ringtoneCursor.moveToNext()) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("title", ringtoneCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                // The cursor row index is stored because it is the key for getRingtone and
                // getRingtoneUri, and list order differs from cursor order.
                map.put("position", String.valueOf(ringtoneCursor.getPosition()));
                // 使当前选中置顶显示
                if ((Integer.valueOf(map.get("position")).intValue()) == currRingPosition) {
                    // Inserting at index 1 keeps the storage-card entry first: with cursor rows 0,
                    // 1, 2 and current row 2, the list grows [entry, 0], [entry, 0, 1], then
                    // [entry, 2, 0, 1].
                    ringtoneList.add(1, map);
                } else {
                    ringtoneList.add(map);
                }
            }
        }

        ringListView = (ListView) findViewById(R.id.list_smsringtone);

        adapter = new RingtoneAdapter(this, ringtoneList);
        ringListView.setAdapter(adapter);
        // The adapter keeps this index, but getView marks rows by comparing with currRingPosition.
        adapter.setSelectedIndex(currRingPosition);
        ringListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped list row is mapped to its stored cursor position, because the current
                // ringtone's row was moved up and list indexes no longer match cursor rows.
                HashMap<String, String> map = (HashMap<String, String>) parent.getAdapter().getItem(position);
                if (map.get("title").equals("mp3FileMusic")) {

                } else {
                    // Plays the tapped sound as a preview; currentUri is updated even if
                    // getRingtone returns null, but currRingPosition, and so the check image,
                    // moves only when a Ringtone was obtained.
                    currRingtone = mRingtoneManager.getRingtone(Integer.valueOf(map.get("position")).intValue());
                    // 得到铃声的的Uri
                    currentUri = mRingtoneManager.getRingtoneUri(Integer.valueOf(map.get("position")));
                    if (currRingtone != null) {
                        currRingtone.play();
                        currRingPosition = Integer.valueOf(map.get("position"));
                    }
                    if (adapter.getSelectedIndex() == position) {
                        adapter.setSelectedIndex(position);
                    } else {
                        adapter.setSelectedIndex(position);
                    }
                    // Redraws so getView moves the check image to the new currRingPosition.
                    adapter.notifyDataSetChanged();
                }
            }
        });

        saveBtn = (Button) findViewById(R.id.btn_ringtone_select);
        saveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // currentUri is null when a stored "music_id" skipped reading the default and no
                // row was tapped; otherwise Save writes it, even if unchanged.
                if (currentUri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(RingtoneSystemActivity.this, RingtoneManager.TYPE_NOTIFICATION,
                            currentUri);
                    // Resetting "music_id" to -1 and clearing "music_uri" makes the next visit
                    // read the device default and mark its row.
                    prefUtill.putInt("music_id", -1);
                    prefUtill.putString("music_uri", null);
                    PromptUtils.showToast(getApplicationContext(), 1, getResources().getString(R.string.toast_ringtone_save));
                }
                // Stops the preview before finishing so the sound does not keep playing after the
                // screen closes.
                if (currRingtone != null && currRingtone.isPlaying()) {
                    currRingtone.stop();
                }
                RingtoneSystemActivity.this.finish();
            }
        });

        cancerBtn = (Button) findViewById(R.id.btn_ringtone_select_cancel);
        cancerBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currRingtone != null && currRingtone.isPlaying()) {
                    currRingtone.stop();
                }
                RingtoneSystemActivity.this.finish();
            }
        });
    }

    /**
     * Rows shown by the list: each map has a "title" and a "position" holding the cursor row as a
     * string, or -2 for the storage-card entry.
     */
    private ArrayList<HashMap<String, String>> ringtoneList;

    /**
     * Adapter over ringtoneList; getView reads the outer list and currRingPosition directly rather
     * than mRingList or mSelectedIndex.
     */
    private class RingtoneAdapter extends BaseAdapter {

        private Context ctx;
        private ArrayList<HashMap<String, String>> mRingList;
        private LayoutInflater mInflater;
        private int mSelectedIndex;

        public RingtoneAdapter(Context context, ArrayList<HashMap<String, String>> ringtoneData) {
            ctx = context;
            mRingList = ringtoneData;
            mInflater = LayoutInflater.from(ctx);
        }

        public int getSelectedIndex() {
            return mSelectedIndex;
        }

        public void setSelectedIndex(int index) {
            mSelectedIndex = index;
        }

        @Override
        public int getCount() {
            return mRingList != null ? mRingList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mRingList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view and holder are made on every call and convertView is not reused, so
            // each row starts from the layout's own visibility settings.
            ViewHolder holder = new ViewHolder();
            View view = null;

            view = inflate("setsms_item_ringtone");

            holder.title = (TextView) view.findViewById(R.id.ringtone_title);
            holder.ringtone_img = (ImageView) view.findViewById(R.id.ringtone_img);
            view.setTag(holder);

            holder = (ViewHolder) view.getTag();
            holder.cursorPosition = ringtoneList.get(position).get("position");
            holder.tag = ringtoneList.get(position).get("title");
            // Ordinary ringtone rows show the check image only when their cursor position string
            // equals currRingPosition.
            if (holder.tag != "mp3FileMusic") {
                if (String.valueOf(currRingPosition).equals(holder.cursorPosition)) {
                    holder.ringtone_img.setVisibility(View.VISIBLE);
                } else {
                    holder.ringtone_img.setVisibility(View.INVISIBLE);
                }
                holder.title.setText(ringtoneList.get(position).get("title"));
            } else if (holder.tag == "mp3FileMusic") {
                // The storage-card row hides the ringtone layout and shows a button in its place.
                holder.layout_ringtone = (LinearLayout) view.findViewById(R.id.layout_ringtone);
                holder.layout_ringtone.setVisibility(View.GONE);
                holder.btnFilemusic = (Button) view.findViewById(R.id.btn_fileringtone);
                holder.btnFilemusic.setVisibility(View.VISIBLE);
                holder.btnFilemusic.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (currRingtone != null && currRingtone.isPlaying()) {
                            currRingtone.stop();
                        }
                        // The picker opens only when external storage is mounted; otherwise a
                        // toast reports that no card is present.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            // 跳转到选择存储卡音乐的界面
                            Intent intent = new Intent(RingtoneSystemActivity.this, RingtoneFileActivity.class);
                            startActivityForResult(intent, RINGTONECODE);
                        } else {
                            PromptUtils.showToast(ctx, 1, getResources().getString(R.string.toast_ringtone_nosdcard));
                        }
                    }
                });
            }
            return view;
        }
    }

    /**
     * Holds the views and row data for one list row; tag holds the row's title and cursorPosition
     * its cursor row string.
     */
    public class ViewHolder {
        public LinearLayout layout_ringtone;

        public TextView title;
        public ImageView ringtone_img;
        public int id;
        public String tag;
        public String cursorPosition;

        public Button btnFilemusic;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the file picker closes this screen; a cancel there returns the user
        // to this list.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RINGTONECODE:
                    // 从文件选择界面选好铃声返回后，关闭本界面
                    this.finish();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

/*
 * Lists audio files from external storage so the user can preview one and pick it as the message
 * ringtone. onCreate queries the media store, puts the currently saved ringtone first, and binds
 * the rows to RingtoneAdapter. Tapping a row saves its content URI and id to shared preferences
 * and sets RESULT_OK without closing the screen. Each row's play button toggles playback of that
 * file through the player from InternalMediaPlayer.getInstance, and the adapter's selectItemId
 * marks which row shows the pause icon. onDestroy detaches the completion listener and stops any
 * playback.
 */
package com.nd.sms.activity;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.sms.R;
import com.nd.sms.netring.InternalMediaPlayer;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.util.NdCursorWrapper;
import com.nd.util.PromptUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 铃音列表页
 * 
 */
public class RingtoneFileActivity extends ThemeBaseActivity {

    private RingtoneAdapter adapter;
    private ArrayList<HashMap<String, String>> ringtoneList;
    private InternalMediaPlayer player;
    private ListView ringListView;
    private Uri rtUri, currRingUri;
    private int currRingId, newId, currPosition;
    private SharedPreferencesUtil prefUtil;
    private RingtoneManager mRingtoneManager;
    private Ringtone oldRt = null, newRt = null;
    private Uri newFileUri = null;
    private int curPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView("setting_sms_ringtone");
        prefUtil = new SharedPreferencesUtil(this);
        // The value is -1 when nothing has been saved, so no row is moved to the front.
        currRingId = prefUtil.getInt("music_id", -1);

        mRingtoneManager = new RingtoneManager(this);

        // Only tracks with a positive duration whose path does not contain /AndSms/ are listed,
        // sorted by title key.
        Cursor mCursor = NdCursorWrapper.createCursor(getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "duration>? and _data NOT LIKE '%/AndSms/%'",
                new String[] { "0" }, "title_key"));

        ringtoneList = new ArrayList<HashMap<String, String>>();
        // A null cursor leaves the list empty, so the adapter shows no rows.
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("title", mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                map.put("time", String.valueOf(mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))));
                map.put("id", String.valueOf(mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))));
                map.put("singer", mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
                // This is the row index in the sorted query, not in ringtoneList, because the
                // saved ringtone is moved to index 0 below.
                map.put("position", String.valueOf(mCursor.getPosition()));
                // For example, if the query returns ids 7, 12, 30 and the saved id is 30, the list
                // becomes 30, 7, 12.
                if (Integer.valueOf(map.get("id")) == currRingId) {
                    ringtoneList.add(0, map);
                } else {
                    ringtoneList.add(map);
                }
            }
            mCursor.close();
        }

        adapter = new RingtoneAdapter(this, ringtoneList);
        ringListView = (ListView) this.findViewById(R.id.list_smsringtone);
        ringListView.setAdapter(adapter);
        adapter.setSelectedIndex(currRingId);

        ringListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> item = (HashMap<String, String>) ((Adapter) parent.getAdapter()).getItem(position);
                String title = item.get("title");
                currRingId = Integer.valueOf(item.get("id"));
                String uristr;
                String[] strings = new String[]{item.get("id")};
                rtUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // Appending the media id to the external audio URI gives the per-file content URI
                // that is stored as music_uri.
                currRingUri = Uri.parse(rtUri.toString() + "/" + item.get("id"));
                uristr = currRingUri.toString();

                prefUtil.putString("music_uri", uristr);
                prefUtil.putInt("music_id", currRingId);
                String toastStr = String.format(getString(R.string.set_ring_name), title);
                PromptUtils.showToast(RingtoneFileActivity.this, Toast.LENGTH_SHORT, toastStr);
                // Only the result is set; the activity stays open, and the caller receives
                // RESULT_OK when it finishes.
                RingtoneFileActivity.this.setResult(RESULT_OK);
            }

        });
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            // Detaches the completion listener, which refers to this screen's adapter, before
            // stopping playback.
            player.setOnCompletionListener(null);
            if (player.isPlaying()) {
                player.stop();
            }
        }
        super.onDestroy();
    }

    /**
     * Formats a millisecond duration as mm:ss with hours dropped. For example, 125000 ms gives
     * secs 5 and mins 2, shown as "02:05", and 3725000 ms also gives "02:05".
     */
    private String timeUtil(Long duration) {
        long secs = (duration / 1000) % 60;
        long mins = (duration % 3600000) / 60000;

        StringBuilder strBld = new StringBuilder();

        if (mins < 10)
            strBld.append("0" + mins + ":");
        else
            strBld.append(mins + ":");

        if (secs == 0)
            strBld.append("01");
        else if (secs < 10)
            strBld.append("0" + secs);
        else
            strBld.append(secs);

        return strBld.toString();
    }

    private class RingtoneAdapter extends BaseAdapter {
        private Context ctx;
        private ArrayList<HashMap<String, String>> mRingList;
        private LayoutInflater mInflater;
        private Ringtone mRingtone;
        private int mSelectedIndex;
        /**
         * Media id of the row currently playing, or -1 when nothing is playing; getView shows the
         * pause icon for that row.
         */
        private int selectItemId = -1;

        public RingtoneAdapter(Context context, ArrayList<HashMap<String, String>> ringtoneData) {
            this.ctx = context;
            this.mRingList = ringtoneData;
            mInflater = LayoutInflater.from(this.ctx);
        }

        public int getSelectedIndex() {
            return mSelectedIndex;
        }

        public void setSelectedIndex(int position) {
            mSelectedIndex = position;
        }

        public int getCount() {
            return mRingList != null ? mRingList.size() : 0;
        }

        public Object getItem(int position) {
            return mRingList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.local_ring_item, null);

                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.playBtn = (ImageView) convertView.findViewById(R.id.sms_ring_icon);
                holder.tvRingName = (TextView) convertView.findViewById(R.id.tv_ring_name);
                holder.tvSize = (TextView) convertView.findViewById(R.id.tv_size);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvRingName.setText(mRingList.get(position).get("title"));
            Long time = Long.valueOf(mRingList.get(position).get("time"));
            holder.tvSize.setText(timeUtil(time));
            // Reset to the play icon first, because a recycled view may still show a pause icon
            // from another row.
            holder.playBtn.setImageResource(R.drawable.locale_play);
            final int id = Integer.parseInt(mRingList.get(position).get("id"));

            if (selectItemId == id) {
                holder.playBtn.setImageResource(R.drawable.locale_pause);
            }

            final ViewHolder holder1 = holder;
            holder.playBtn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Log.v("111", "selectItemId***" + selectItemId);
                    Log.v("111", "id***" + id);
                    // Tapping the playing row stops it. Tapping any other row replaces the current
                    // playback, because the player is reset before the new file is loaded.
                    if (selectItemId == id) {
                        selectItemId = -1;
                        if (player != null) {
                            player.stop();
                        }
                    } else {
                        selectItemId = id;
                        rtUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        currRingUri = Uri.parse(rtUri.toString() + "/" + id);
                        mRingtone = RingtoneManager.getRingtone(getApplicationContext(), currRingUri);
                        player = InternalMediaPlayer.getInstance();
                        try {
                            player.reset();
                            player.setDataSource(ctx, currRingUri);
                            player.prepare();
                            player.start();
                            // When the file ends on its own, clear the selection and refresh so
                            // the row's icon returns to play.
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    selectItemId = -1;
                                    mp.stop();
                                    notifyDataSetChanged();
                                }
                            });
                        } catch (Exception e) {
                            selectItemId = -1;
                            e.printStackTrace();
                        }

                    }

                    // Redraw every row so the pause icon moves to the new selection or disappears.
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }
    }

    /**
     * Caches a row's child views in its tag, so getView avoids findViewById on recycled rows.
     */
    static class ViewHolder {
        public ImageView icon;
        public ImageView playBtn;
        public TextView tvRingName;
        public TextView tvSize;
    }

}

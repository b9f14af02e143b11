/*
 * Backs a three-group expandable list of notification sounds: the ring currently chosen, audio
 * files under an AndSms folder found through MediaStore, and the system notification ringtones.
 * Both ring lists are re-read from the content providers in initData, once on construction and
 * again on every notifyDataSetChanged. The current ring is looked up afresh each time a group-0
 * count or row is asked for. Each row can preview its sound through InternalMediaPlayer, with
 * selectGroupId and selectChildId marking the row whose button shows pause. Downloaded rings can
 * be deleted from disk and MediaStore, and a popup can store a ring's URI in shared preferences as
 * the chosen ring.
 */
package com.nd.sms.localering;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.sms.R;
import com.nd.sms.activity.NetRingListActivity;
import com.nd.sms.netring.InternalMediaPlayer;
import com.nd.sms.ui.CustomDialog;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.util.NdCursorWrapper;
import com.nd.util.PromptUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows carry a type string that views and actions branch on: "0" for system notification
 * ringtones, whose id is a cursor position; "1" for downloaded files, whose id is a MediaStore
 * _ID; and "100" for the current ring resolved from a URI.
 */
public class LocaleExAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "LocaleExAdapter";

    /**
     * Group header titles; their indexes 0, 1 and 2 are the group positions that every other
     * method tests for current, custom and system rings.
     */
    private List<String> groupData;

    /**
     * Downloaded rings for group 1 and system notification rings for group 2; either may be null
     * when its query yields no cursor, which getChildrenCount treats as zero rows.
     */
    private List<LocaleRingEntity> listCustomRing;
    private List<LocaleRingEntity> listSystemRing;

    private Context mContext;
    private LayoutInflater mInflater;

    //选择的组ID
    private int selectGroupId = -1;
    /**
     * Together with selectGroupId this names the row being previewed, and -1 in both means nothing
     * plays. The group is part of the key because system ring ids are cursor positions and can
     * equal a MediaStore id in another group.
     */
    private int selectChildId = -1;
    //播放对象
    private InternalMediaPlayer player;
    //弹出窗口
    private PopupWindow mPopupWindow;

    /**
     * Holds the chosen ring under "music_uri" and "music_id"; getCurRingtone reads the URI back.
     */
    private SharedPreferencesUtil prefUtil;

    public LocaleExAdapter(Context context) {
        this.mContext = context;
        groupData = new ArrayList<String>();
        groupData.add(0, context.getString(R.string.cur_ring));
        groupData.add(1, context.getString(R.string.custom_ring));
        groupData.add(2, context.getString(R.string.system_ring));
        mInflater = LayoutInflater.from(context);
        prefUtil = new SharedPreferencesUtil(context);
        // Loads both ring lists right away so counts and children are ready before the list first
        // asks for them.
        initData();
    }

    private void initData() {
        listCustomRing = getAllCustomDownLoadRing();
        listSystemRing = getAllSystemNotifyRing();
    }

    @Override
    public int getGroupCount() {
        return groupData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Group 0 holds at most one row, present only if getCurRingtone resolves a stored or
        // default URI to a provider row.
        if (groupPosition == 0) {
            return getCurRingtone() == null ? 0 : 1;
        } else {
            return groupPosition == 1 ? (listCustomRing == null ? 0 : listCustomRing.size()) : (listSystemRing == null ? 0
                    : listSystemRing.size());
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Group 0 ignores childPosition and returns the freshly looked-up current ring, which may
        // be null.
        return groupPosition == 0 ? getCurRingtone() : groupPosition == 1 ? listCustomRing.get(childPosition)
                : listSystemRing.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are the entity ids: MediaStore _ID for groups 0 and 1, and cursor position for group
        // 2. A current ring that cannot be resolved gets 0.
        return groupPosition == 0 ? getCurRingtone() == null ? 0 : getCurRingtone().getId() : groupPosition == 1 ? listCustomRing
                .get(childPosition).getId() : listSystemRing.get(childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Reports stable ids, relying on the ids from getChildId staying the same across the
        // reloads done by notifyDataSetChanged.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled header views are reused as they are; only the title text is rebound.
            convertView = mInflater.inflate(R.layout.ring_group, null);
        }

        TextView groupNameTextView = (TextView) convertView.findViewById(R.id.group_name);
        groupNameTextView.setText(getGroup(groupPosition).toString());
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        ViewHolder holder = null;
        // The ViewHolder caches the row's child views in the view tag, so recycled rows skip the
        // findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.local_ring_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.playBtn = (ImageView) convertView.findViewById(R.id.sms_ring_icon);
            holder.deleteBtn = (ImageView) convertView.findViewById(R.id.delete_icon);
            holder.tvRingName = (TextView) convertView.findViewById(R.id.tv_ring_name);
            holder.tvSize = (TextView) convertView.findViewById(R.id.tv_size);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final LocaleRingEntity entity;
        // Picks the entity from the same sources as getChild; for group 0 this queries the
        // providers again.
        if (groupPosition == 0) {
            entity = getCurRingtone();
        } else if (groupPosition == 1) {
            entity = listCustomRing.get(childPosition);
        } else {
            entity = listSystemRing.get(childPosition);
        }

        if (entity != null) {
            final ViewHolder holder1 = holder;
            holder.tvRingName.setText(entity.getName());
            // System rings (type "0") show no length; the other types show their duration column.
            if (entity.getType().equals("0")) {
                holder.tvSize.setVisibility(View.GONE);
            } else {
                holder.tvSize.setVisibility(View.VISIBLE);
                if (entity.getSize() != null && entity.getSize() != "") {
                    try {
                        // The size field holds a duration in milliseconds, formatted by timeUtil:
                        // for example "125000" becomes "02:05". Text that fails to parse is shown
                        // raw.
                        holder.tvSize.setText(timeUtil(Long.valueOf(Long.parseLong(entity.getSize()))));
                    } catch (Exception e) {
                        holder.tvSize.setText(entity.getSize());
                    }
                }
            }
            // Resets the button to play first, because a recycled view may still show pause from
            // another row.
            holder.playBtn.setImageResource(R.drawable.locale_play);
            if (selectGroupId == groupPosition && selectChildId == entity.getId()) {
                holder.playBtn.setImageResource(R.drawable.locale_pause);
            }

            holder.playBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the row that is already playing stops it and clears the selection.
                    // Any other tap selects this row and starts it.
                    if (selectGroupId == groupPosition && selectChildId == entity.getId()) {
                        selectGroupId = -1;
                        selectChildId = -1;
                        notifyDataSetChanged();
                        if (player != null)
                            player.stop();
                    } else {
                        selectGroupId = groupPosition;
                        selectChildId = entity.getId();
                        // notifyDataSetChanged reloads both lists and redraws, so the pause icon
                        // moves to this row before playback starts.
                        notifyDataSetChanged();
                        Uri mRingUri;
                        if (selectGroupId == 0) {
                            mRingUri = Uri.parse(entity.getUri());
                        } else if (selectGroupId == 1) {
                            // Downloaded rings are played from their MediaStore content URI: id
                            // 42, for example, gives the external audio media URI ending in /42.
                            // Groups 0 and 2 use the URI stored on the entity.
                            mRingUri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/" + entity.getId());
                        } else {
                            mRingUri = Uri.parse(entity.getUri());
                        }
                        if (mRingUri != null) {
                            player = InternalMediaPlayer.getInstance();
                            try {
                                // reset lets the player take a new source whatever state the last
                                // preview left it in. The ring stream type has to be set before
                                // prepare for MediaPlayer to use it, and prepare runs
                                // synchronously, so start can follow at once.
                                player.reset();
                                player.setDataSource(mContext, mRingUri);
                                player.setAudioStreamType(AudioManager.STREAM_RING);
                                player.prepare();
                                player.start();

                                // When the sound ends, the selection is cleared and the list
                                // redrawn, so the row shows play again.
                                player.setOnCompletionListener(new OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        selectGroupId = -1;
                                        selectChildId = -1;
                                        holder1.playBtn.setImageResource(R.drawable.locale_play);
                                        notifyDataSetChanged();
                                        mp.stop();
                                    }
                                });
                            } catch (Exception e) {
                                // Any failure to load or start the source clears the selection, so
                                // no row keeps a pause icon, and tells the user with a toast.
                                e.printStackTrace();
                                selectGroupId = -1;
                                selectChildId = -1;
                                notifyDataSetChanged();
                                PromptUtils.showToast(mContext, Toast.LENGTH_SHORT, R.string.error_ring_play);
								}
							}
						}
					}
				});
            // Only downloaded files (type "1") get a delete button; system rings and the
            // current-ring row do not.
            if (entity.getType().equals("1")) {
                holder.deleteBtn.setVisibility(View.VISIBLE);
                holder.deleteBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Asks for confirmation with the ring name inserted into the prompt; the
                        // negative button only closes the dialog.
                        String text = String.format(mContext.getString(R.string.confirm_delete_ring), entity.getName());
                        CustomDialog.Builder cb = new CustomDialog.Builder(mContext);
                        cb.setMessage(text).setTitle(mContext.getString(R.string.prompt))
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Deletion runs only while external storage is mounted; otherwise
                                // the confirmed dialog just closes.
                                if (Environment.getExternalStorageState().equals(
                                        Environment.MEDIA_MOUNTED)) {
                                    Uri deleteUri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                                            .toString()
                                            + "/" + entity.getId());
                                    // The file path is read from MediaStore before deleteMusic
                                    // removes the row, since afterwards the DATA column could no
                                    // longer be looked up.
                                    String uriStr = getPathFromUri(deleteUri);
                                    deleteMusicFile(uriStr);
                                    deleteMusic(entity.getId());
                                    // Reloads the lists so the deleted ring is no longer shown.
                                    notifyDataSetChanged();
                                    NetRingListActivity.isUpate = true;
                                }
                            }
                        }).create().show();
                    }
                });
            } else {
                holder.deleteBtn.setVisibility(View.GONE);
            }

        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // ------------------popup对话框------------------------------
    private void getPopupWindow(LocaleRingEntity entity) {
        // Toggles the option popup: a showing popup is dismissed, otherwise a new one is built for
        // the entity.
        if (null != mPopupWindow && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        } else {
            mPopupWindow = null;
            initPopuptWindow(entity);
        }
    }

    public void fileScan(String file) {

        Log.v(TAG, "file=====:" + file);
        // Asks the media scanner, through a broadcast carrying the file's file: URI, to index the
        // file so it can appear in MediaStore queries such as getAllCustomDownLoadRing.
        Uri data = Uri.fromFile(new File(file));

        Log.v(TAG, "file====data=:" + data);
        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
    }

    public void folderScan(String path) {
        File file = new File(path);
        Log.v(TAG, "path==========>" + file.getPath());
        Log.v(TAG, "file.isDirectory()" + file.isDirectory());

        // Only files directly inside the folder are scanned, not subfolders, and any name
        // containing ".mp3" counts, for example "a.mp3.bak". A path that is not a directory does
        // nothing.
        if (file.isDirectory()) {
            File[] array = file.listFiles();
            Log.v(TAG, "arraylength:" + array.length);
            for (int i = 0; i < array.length; i++) {
                File fi = array[i];
                if (fi.isFile() && fi.getName().contains(".mp3")) {
                    fileScan(fi.getAbsolutePath());
                }
            }
        }
    }

    private void initPopuptWindow(final LocaleRingEntity entity) {

        View popView = LayoutInflater.from(mContext).inflate(R.layout.ring_option_box, null);
        // A transparent background and wrap-content sizes make the popup exactly as large as its
        // layout.
        mPopupWindow = new PopupWindow(mContext);
        mPopupWindow.setContentView(popView);
        // 设置背景
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(android.R.color.transparent)));
        mPopupWindow.setWidth(LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);

        // 系统铃声不可删除
        View deleteView = popView.findViewById(R.id.delete);
        // System ring entries have no delete option. All other entries get one that deletes
        // without a confirmation dialog, unlike the row button.
        if (entity.getType().equals("0")) {
            deleteView.setVisibility(View.GONE);
        } else {
            deleteView.setVisibility(View.VISIBLE);
            deleteView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Follows the same order as the row delete: resolve the path, delete the file,
                    // drop the MediaStore row, reload, then close the popup. With no mounted
                    // storage, a toast explains why nothing was done.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Uri deleteUri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()
                                + "/" + entity.getId());
                        String uriStr = getPathFromUri(deleteUri);
                        deleteMusicFile(uriStr);
                        deleteMusic(entity.getId());
                        notifyDataSetChanged();
                        hidenPopupWindow();
                    } else {
                        PromptUtils.showToast(mContext, Toast.LENGTH_SHORT,
                                mContext.getString(R.string.toast_ringtone_nosdcard));
                    }
                }
            });
        }

        View btnView = popView.findViewById(R.id.set_ring);
        btnView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Uri uri;
                // A system ring's id is its position in the notification ringtone cursor, so its
                // URI is resolved through RingtoneManager. File rings get their MediaStore URI
                // built from the id.
                if (entity.getType().equals("0")) {

                    RingtoneManager rm = new RingtoneManager(mContext);
                    rm.setType(RingtoneManager.TYPE_NOTIFICATION);
                    rm.getRingtone(entity.getId());
                    uri = rm.getRingtoneUri(entity.getId());

                } else {
                    uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/"
                            + entity.getId());
                }

                // The URI is what getCurRingtone reads back. "music_id" is the MediaStore id of a
                // file ring, -1 for a system ring (whose id is a position).
                prefUtil.putString("music_uri", uri.toString());
                prefUtil.putInt("music_id", entity.getType().equals("0") ? -1 : entity.getId());
                // Redrawing rebuilds group 0, which now resolves the new URI through
                // getCurRingtone.
                notifyDataSetChanged();
                mPopupWindow.dismiss();
                Log.v(TAG, "**********entity.getName():" + entity.getName());
            }
        });

        View cancelView = popView.findViewById(R.id.cancel);
        cancelView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel only dismisses; mPopupWindow keeps its reference.
                mPopupWindow.dismiss();
            }
        });

    }

    // ----------------api----------------

    @Override
    public void notifyDataSetChanged() {
        // Every refresh re-queries both providers before redrawing, so play toggles, deletions and
        // ring changes all show fresh lists.
        initData();
        super.notifyDataSetChanged();
    }

    /*****
     * 删除铃声文件
     *******/
    private void deleteMusicFile(String path) {
        // Deletes the file if it exists; otherwise it shows a toast saying there is no such file.
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        } else {
            PromptUtils.showToast(mContext, Toast.LENGTH_SHORT, mContext.getString(R.string.no_file_exists));
        }
    }

    private String getPathFromUri(Uri uri) {
        String uriStr = null;

        if (uri != null) {
            // Returns the DATA column (the file path) of the first row the URI yields. It returns
            // null when the URI is null or the query gives no cursor or no rows, and it closes the
            // cursor in every case.
            Cursor currRingCursor = NdCursorWrapper.createCursor(mContext.getContentResolver().query(uri, null, null,
                    null, null));
            if (currRingCursor != null) {
                try {
                    if (currRingCursor.moveToNext()) {
                        uriStr = currRingCursor.getString(currRingCursor
                                .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    }
                } finally {
                    currRingCursor.close();
                }
            }
        }
        return uriStr;
    }

    public void hidenPopupWindow() {
        // Dismisses and drops the popup only when one is showing; otherwise nothing changes.
        if (null != mPopupWindow && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    private List<LocaleRingEntity> getAllSystemNotifyRing() {
        List<LocaleRingEntity> list = null;

        // Lists the system notification ringtones in cursor order. Each item's id is its cursor
        // position, and its URI comes from getRingtoneUri for that position, which reads from this
        // open cursor and so must run before the finally block closes it.
        RingtoneManager rm = new RingtoneManager(mContext);
        rm.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor ringtoneCursor = null;

        try {
            ringtoneCursor = rm.getCursor();

            if (ringtoneCursor != null) {
                // Returns null when RingtoneManager gives no cursor; an exception partway through
                // stops the scan and keeps the rings read so far.
                list = new ArrayList<LocaleRingEntity>();
                while (ringtoneCursor.moveToNext()) {

                    LocaleRingEntity item = new LocaleRingEntity();
                    item.setName(ringtoneCursor.getString(ringtoneCursor.getColumnIndex(MediaStore.MediaColumns.TITLE)));
                    int id = ringtoneCursor.getPosition();
                    item.setId(id);
                    item.setType("0");
                    Uri uri = rm.getRingtoneUri(id);
                    item.setUri(uri.toString());
                    list.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ringtoneCursor != null) {
                ringtoneCursor.close();
            }
        }

        return list;
    }

    private List<LocaleRingEntity> getAllCustomDownLoadRing() {
        List<LocaleRingEntity> list = null;

        // Selects external audio with a positive duration whose path contains /AndSms/, sorted by
        // title key; the "0" is bound to the duration placeholder.
        Cursor mCursor = NdCursorWrapper.createCursor(mContext.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Audio.Media.DURATION + ">? and _data like '%/AndSms/%'",
                new String[] {
                    "0"
                }, MediaStore.Audio.Media.TITLE_KEY));

        if (mCursor != null) {
            try {
                // An empty list means the query ran but matched nothing, while null means there
                // was no cursor. An exception keeps the rows added before it.
                list = new ArrayList<LocaleRingEntity>();
                while (mCursor.moveToNext()) {

                    LocaleRingEntity item = new LocaleRingEntity();
                    item.setName(mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                    int id = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                    String _data = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    // Rows whose file no longer exists on disk are skipped, so stale MediaStore
                    // entries do not show up.
                    if (new File(_data).exists()) {
                        item.setId(id);
                        item.setSize(mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
                        item.setType("1");
                        Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/" + id);
                        item.setUri(uri.toString());
                        list.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }
        }
        return list;
    }

    private LocaleRingEntity getCurRingtone() {
        LocaleRingEntity entity = null;
        // Resolution order is the URI stored by the popup first, then the system default
        // notification URI if the stored one is missing or yields no row; the result is null if
        // neither resolves.
        Uri def_sms_ring = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
        String uriStr = prefUtil.getString("music_uri", null);
        if (uriStr != null) {
            entity = getDetailForUri(Uri.parse(uriStr));
            if (entity == null) {
                if (def_sms_ring != null) {
                    entity = getDetailForUri(def_sms_ring);
                }
            }
        } else {
            if (def_sms_ring != null) {
                entity = getDetailForUri(def_sms_ring);
            }
        }
        return entity;
    }

    private LocaleRingEntity getDetailForUri(Uri uri) {
        LocaleRingEntity entity = null;
        if (uri != null) {
            // Builds a type "100" entity from the first row the URI yields, keeping the URI itself
            // so group 0 can play it directly; the result is null when there is no row. The
            // provider must return TITLE, _ID and DURATION columns, since getColumnIndexOrThrow
            // throws without them.
            Cursor currRingCursor = NdCursorWrapper.createCursor(mContext.getContentResolver().query(uri, null, null,
                    null, null));
            if (currRingCursor != null) {
                try {
                    if (currRingCursor.moveToNext()) {
                        entity = new LocaleRingEntity();
                        entity.setName(currRingCursor.getString(currRingCursor
                                .getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                        entity.setId(currRingCursor.getInt(currRingCursor
                                .getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
                        entity.setSize(currRingCursor.getString(currRingCursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
                        entity.setType("100");
                        entity.setUri(uri.toString());
                    }
                } finally {
                    NdCursorWrapper.closeCursor(currRingCursor);
                }
            }
        }
        return entity;
    }

    private String timeUtil(Long time) {
        String timeStr = "00:01";
        StringBuilder sb = new StringBuilder();
        // s is the seconds within the minute and m the minutes within the hour, each padded to two
        // digits: 125000 ms gives s 5 and m 2, so "02:05". An hour or more wraps, so 3725000 ms
        // also gives "02:05".
        long s = time / 1000 % 60;
        long m = time % (1000 * 3600) / (1000 * 60);

        if (m < 10) {
            sb.append("0" + m + ":");
        } else {
            sb.append(m + ":");
        }
        // A zero seconds part prints as 01, so a whole-minute length such as 120000 ms shows
        // "02:01".
        if (s == 0) {
            sb.append("01");
        } else if (s < 10) {
            sb.append("0" + s);
        } else {
            sb.append(s);
        }
        timeStr = sb.toString();
        return timeStr;
    }

    private void deleteMusic(int id) {
        // Removes the external MediaStore audio row whose _ID matches; the file on disk is handled
        // separately by deleteMusicFile.
        mContext.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns._ID + "=?", new String[] {
                    String.valueOf(id)
                });
    }

    /**
     * Per-row view cache that getChildView keeps in the row's tag.
     */
    static class ViewHolder {
        public ImageView icon;
        public ImageView playBtn;
        public ImageView deleteBtn;
        public TextView tvRingName;
        public TextView tvSize;
    }

}

/*
 * Lists local ringtones in an expandable list backed by LocaleExAdapter, and a tap on a child
 * chooses that ring. The add entry opens RingtoneFileActivity when external storage is mounted.
 * When that activity returns RESULT_OK, or when changeTab is called, the adapter is refreshed and
 * every group is expanded. The choice is stored in SharedPreferencesUtil as music_uri and
 * music_id, and onDestroy stops the shared InternalMediaPlayer. fileScan and folderScan ask the
 * system media scanner to index .mp3 files.
 */
package com.nd.sms.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.nd.sms.R;
import com.nd.sms.localering.LocaleExAdapter;
import com.nd.sms.localering.LocaleRingEntity;
import com.nd.sms.netring.InternalMediaPlayer;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.util.Log;
import com.nd.util.PromptUtils;

import java.io.File;

public class LocalRingListActivity extends ThemeBaseActivity implements
		AbsListView.OnScrollListener, RingSetMainActivity.TabVisibilityManager ,ExpandableListView.OnChildClickListener {
	
	private static final String TAG = "LocalRingListActivity";

	public static final String ACTION_MEDIA_SCANNER_SCAN_DIR = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";
	
	private View mAddLocaleRing;
	
	private ExpandableListView exListView;

	private LocaleExAdapter mAdapter;

	private static final int REQUEST_RINGTONEFILE_CODE = 10;

	private MediaScannerConnection mediaScannerConnection;

	private SharedPreferencesUtil prefUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_ring_list);
		init();
	}

	private void init() {

		prefUtil = new SharedPreferencesUtil(this);
		mAddLocaleRing = findViewById(R.id.add_locale_ring);
		mAddLocaleRing.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Browsing is offered only when the external storage state is MEDIA_MOUNTED; any
				// other state shows a toast.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Intent intent = new Intent(LocalRingListActivity.this,
							RingtoneFileActivity.class);
					startActivityForResult(intent, REQUEST_RINGTONEFILE_CODE);
				} else {
					PromptUtils.showToast(LocalRingListActivity.this,
							0, getResources()
									.getString(
											R.string.toast_ringtone_nosdcard));
				}
			}
		});
		exListView = (ExpandableListView) findViewById(R.id.ex_list_view);
		exListView.setOnScrollListener(this);
		exListView.setOnChildClickListener(this);
		mAdapter = new LocaleExAdapter(this);
		exListView.setAdapter(mAdapter);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// The scroll listener is registered before mAdapter is assigned in init, and registering
		// it already triggers a call, so mAdapter can be null here.
		if (mAdapter != null)
			mAdapter.hidenPopupWindow();
	}

	@Override
	protected void onDestroy() {
		// The adapter plays on the shared player; a ring still playing stops with the screen.
		InternalMediaPlayer player = InternalMediaPlayer.getInstance();
		// Clearing the listener leaves the shared player holding no callback into this screen
		// after it is gone.
		player.setOnCompletionListener(null);
		if (player.isPlaying()) {
			player.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_RINGTONEFILE_CODE
				&& resultCode == Activity.RESULT_OK) {
			// The refresh runs before the loop so the expansion covers every group the adapter now
			// reports.
			mAdapter.notifyDataSetChanged();
			for (int i = 0; i < mAdapter.getGroupCount(); i++) {

				exListView.expandGroup(i);
			}
		}
	}

	@Override
	public void changeTab() {

		mAdapter.notifyDataSetChanged();

		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
			exListView.expandGroup(i);
		}
	}

	public void fileScan(String file) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.parse("file://" + file);
		intent.setData(uri);
		sendBroadcast(intent);
	}

	public void folderScan(File file) {

		Log.v(TAG, "path==========>" + file.getPath());

		Log.v(TAG, "file.isDirectory()" + file.isDirectory());
		// Only the directory's direct children are scanned, subfolders are not entered, and an
		// argument that is not a directory does nothing.
		if (file.isDirectory()) {

			File[] files = file.listFiles();
			// listFiles returns null when the directory cannot be read, and then nothing is
			// scanned.
			if(files==null)
				return;
			Log.v(TAG, "arraylength:" + files.length);
			
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (f.isFile()) {
					String name = f.getName();
					Log.v(TAG, "name===>" + name);

					// The test is case-sensitive and matches anywhere in the name, so song.MP3 is
					// skipped while a.mp3.bak is sent to the scanner.
					if (name.contains(".mp3")) {
						fileScan(f.getAbsolutePath());
					}
				}
			}
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		// Clicks in group 0 are ignored. For other groups the ring's URI is stored as the chosen
		// music, with music_id as below.
		if (groupPosition != 0) {
			LocaleRingEntity entity = (LocaleRingEntity) mAdapter.getChild(groupPosition, childPosition);
			String uri = entity.getUri();
			prefUtil.putString("music_uri", uri);
			// music_id holds a storage file's MediaStore id, or -1 for a system ring (id = position).
			prefUtil.putInt("music_id", entity.getType().equals("0") ? -1 : entity.getId());
			String str = String.format(getString(R.string.set_ring_name), entity.getName());
			PromptUtils.showToast(LocalRingListActivity.this, 
					0,
					str);
			// Redraws the list after the choice is stored; returning false leaves the click to the
			// list's default handling.
			mAdapter.notifyDataSetChanged();
		}
		return false;
	}
}

/*
 * Shows the saved favorite SMS entries in a list and lets the user open, forward, call, or delete
 * them. Entries are loaded from the favorites database on a worker thread and bound on the main
 * thread through a handler post. Tapping a row either opens its detail screen or, in batch mode,
 * toggles the row in a shared selection list. That selection list drives the checkboxes, the
 * select-all label and the delete count. Batch deletion runs an AsyncTask over a copy of the
 * selection behind a progress dialog, while single deletion from the context menu uses a plain
 * thread and reports back through a message handler. Every path that changes stored rows ends by
 * calling initListAdapter, which reloads everything and builds a new adapter.
 */
package com.nd.sms.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.sms.R;
import com.nd.sms.data.Contact;
import com.nd.sms.database.SmsFavoritesBoxDb;
import com.nd.sms.model.SmsFavoriteEntity;
import com.nd.sms.transaction.MessagingNotification;
import com.nd.sms.ui.ContactAvatarView;
import com.nd.sms.ui.MessageUtils;
import com.nd.util.Log;
import com.nd.util.PromptUtils;

import java.util.ArrayList;
import java.util.List;

public class SmsFavoritesBoxActivity extends ThemeBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = "SmsFavoritesBoxActivity";
	
	/**
	 * Intent extra key under which a row's database id is passed, as a string, to the detail
	 * screen.
	 */
	protected static final String FAVORITE_DETAIL_ID = "FAVORITE_DETAIL_ID";

    // Saved Favorite List from the DB
    private List<SmsFavoriteEntity> mEntityLists;
    
    /**
     * Entries picked for batch deletion. The adapter checks each box with contains(), so
     * membership follows SmsFavoriteEntity.equals. The delete task hands its removals back through
     * a main-thread post rather than editing this list from its worker thread.
     */
    private List<SmsFavoriteEntity> mDeleteList;
    
    /**
     * 是否处于批量操作状态
     */
    private boolean isBatchOperation = false;
    
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * worker threads run on the main thread.
     */
    private Handler mHandler = new Handler();
    
    //UI
    private ListView mListView;
    /**
     * Placeholder shown in place of the list when no favorites are loaded.
     */
    private View mLinearLayout;
    private View mBatchBottom;
    private Button mBatchButton;
    private Button mDeleteButton;
    private Button mSelectAllButton;
    
    /**
     * 删除按钮上的文字，需要格式化
     * 全选按钮上的文字
     * 取消全选按钮上的文字
     */
    private String mDeleteString;
    private String mSelectAllString;
    private String mSelectNoneString;

    //adapter
    private SmsFavoritesBoxAdapter mListAdapter;
    
    // define for the deleting
    private static final int DELETE_SUCCESS = 1;
    private static final int DELETE_FAILED = 2;
    
    //menu
    private static final int REQUEST_CODE_DETAIL = 10;
    private static final int MENU_DELETE = 20;
    private static final int MENU_FORWARD = 21;
    private static final int MENU_CALL = 22;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView("sms_favorites_box_list");
        
        mLinearLayout = findViewById(R.id.lay_null_favorite);
        
        mDeleteList = new ArrayList<SmsFavoriteEntity>();
        
        mListView = (ListView) findViewById(R.id.lv_favorites);
        mListView.setOnItemClickListener(this);
        mListView.setOnCreateContextMenuListener(mListMenuCreateListener);
        
        mBatchBottom = findViewById(R.id.batch_bottom);
        
        // The %d lets String.format append the selection size; for example, a size of 3 gives the
        // delete label followed by "(3)".
        mDeleteString = getString(R.string.delete) + "(%d)";
        mSelectAllString = getString(R.string.select_all);
        mSelectNoneString = getString(R.string.select_none);
        
        mSelectAllButton = (Button) findViewById(R.id.btn_selectAll);
        mSelectAllButton.setOnClickListener(this);
        
        mDeleteButton = (Button) findViewById(R.id.btn_delete);
        mDeleteButton.setOnClickListener(this);
        
        mBatchButton = (Button) findViewById(R.id.btn_batch_operation);
        mBatchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flipping batch mode always resets the select-all label. Leaving batch mode also
				// drops the selection; entering it shows the bottom bar with the current count.
				isBatchOperation = !isBatchOperation;
				if(!isBatchOperation){
					//退出批量操作模式
					mBatchBottom.setVisibility(View.GONE);
					mSelectAllButton.setText(mSelectAllString);
					mDeleteList.clear();
				}else{
					mBatchBottom.setVisibility(View.VISIBLE);
					mSelectAllButton.setText(mSelectAllString);
					mDeleteButton.setText(String.format(mDeleteString, mDeleteList.size()));
				}
				// The adapter is null until the first background load posts back, so a tap before
				// then only flips the flag. When it exists, the refresh makes getView show or hide
				// the checkboxes.
				if (mListAdapter != null) {
					mListAdapter.notifyDataSetChanged();
				}
			}
		});
        
        initListAdapter();
    }
    
    /**
     * 装载所有的数据
     */
    protected List<SmsFavoriteEntity> loadData() {
    	// Called on a worker thread by initListAdapter. Each cursor row becomes one entity, read
    	// by column name, and a null cursor gives an empty list.
    	List<SmsFavoriteEntity> entityList = new ArrayList<SmsFavoriteEntity>();
    	SmsFavoritesBoxDb db = new SmsFavoritesBoxDb(SmsFavoritesBoxActivity.this);
		Cursor cursor = db.loadAll();
		if(cursor != null) {
			try{
				while(cursor.moveToNext()){
					SmsFavoriteEntity entity = new SmsFavoriteEntity();
					entity.setId(cursor.getLong(cursor.getColumnIndex("_id")));
					entity.setMsgid(cursor.getInt(cursor.getColumnIndex("msgid")));
					entity.setAddress(cursor.getString(cursor.getColumnIndex("address")));
					entity.setSmsContent(cursor.getString(cursor.getColumnIndex("smscontent")));
					entity.setType(cursor.getInt(cursor.getColumnIndex("type")));
					entity.setSendtime(cursor.getString(cursor.getColumnIndex("sendtime")));
					entityList.add(entity);
				}
			}finally {
				// Runs in finally so the helper and the cursor are closed even if reading a column
				// throws partway through.
				if(db.getDBOpenHelper() != null){
					db.getDBOpenHelper().close();
				}
				cursor.close();
			}
		}
		return entityList;
    }

    /**
     * Set the ListAdapter
     */
    private void initListAdapter() {
    	// Reads the rows on a new thread, then switches to the main thread through mHandler to
    	// replace mEntityLists, attach a fresh adapter and pick between the list and the empty
    	// placeholder.
    	new Thread(){
    		@Override
    		public void run() {
    			final List<SmsFavoriteEntity> items = loadData();
    			mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Assigned only inside this main-thread runnable, so the adapter and the
						// click handlers, which also run on the main thread, never see a
						// half-built list.
						mEntityLists = items;
						// The select-all button is enabled here only when at least one entry was
						// loaded.
						if(mEntityLists.size()>0){
							mSelectAllButton.setEnabled(true);
						}
				        mListAdapter = new SmsFavoritesBoxAdapter();
				        mListView.setAdapter(mListAdapter);
				        if(mEntityLists.size() == 0){
				        	mLinearLayout.setVisibility(View.VISIBLE);
				        	mListView.setVisibility(View.GONE);
				        }else{
				        	mLinearLayout.setVisibility(View.GONE);
				        	mListView.setVisibility(View.VISIBLE);
				        }
					}
				});
    		}
    	}.start();
    }
    
    /**
     * Delete A Favorite Sms
     * @param entity SmsFavoriteEntity
     */
    private void deleteFavoriteSms(final SmsFavoriteEntity entity){
    	// Deletes one row by id on a worker thread and reports the outcome to mDeleteHandler,
    	// which reloads the list on success.
    	new Thread(){
    		@Override
    		public void run() {
    			SmsFavoritesBoxDb dbUtil = new SmsFavoritesBoxDb(SmsFavoritesBoxActivity.this);
    			if (dbUtil.delById(entity.getId())){
    	            mDeleteHandler.sendEmptyMessage(DELETE_SUCCESS);
    	        }else{
    	        	mDeleteHandler.sendEmptyMessage(DELETE_FAILED);
    	        }
    		}
    	}.start();
    }
    
    /**
     * Forward a favorite sms
     * @param entity SmsFavoriteEntity
     */
    private void forwardMessage(SmsFavoriteEntity entity) {
    	// The intent is built for thread id 0 and then retargeted by class name, so the extras,
    	// including the message text as sms_body, reach the forwarding screen.
    	Intent intent = ComposeMessageActivity.createIntent(this, 0L);
        intent.putExtra("exit_on_sent", true);
        intent.putExtra("forwarded_message", true);
        intent.putExtra("sms_body", entity.getSmsContent());
        intent.setClassName(SmsFavoritesBoxActivity.this, "com.nd.sms.activity.ForwardMessageActivity");
        startActivity(intent);
	}

    /**
     * 点击一项时
     */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
        // The holder was attached as the row's tag in getView.
        ViewHolder holder = (ViewHolder) view.getTag();
		if(isBatchOperation) {
			// The checkbox is flipped first, and its new state decides whether the entity is added
			// to or removed from the selection.
			holder.checkBox.setChecked(!holder.checkBox.isChecked());
			if(holder.checkBox.isChecked()) {
				mDeleteList.add(mEntityLists.get(position));
				Log.v(TAG,"**********************ADD"+mEntityLists.get(position).getId());
			}else {
				mDeleteList.remove(mEntityLists.get(position));
				Log.v(TAG,"**********************DELETE"+mEntityLists.get(position).getId());
			}
			if(mDeleteList.size()>0){
				mDeleteButton.setEnabled(true);
				// With 5 entries loaded and all 5 selected, the button offers "select none"; with
				// 4 of 5 selected, it offers "select all" again.
				if(mDeleteList.size() == mEntityLists.size()){
					mSelectAllButton.setText(mSelectNoneString);
				}else{
					mSelectAllButton.setText(mSelectAllString);
				}
			}else{
				mDeleteButton.setEnabled(false);
				mSelectAllButton.setText(mSelectAllString);
			}
			mDeleteButton.setText(String.format(mDeleteString, mDeleteList.size()));
		}else{
			// The database id is turned into a string by concatenation. The screen is started for
			// a result so that a RESULT_OK return triggers a reload in onActivityResult.
			String mid = mEntityLists.get(position).getId()+"";
			Intent intent = new Intent(this,SmsFavoriteDetailActivity.class);
			intent.putExtra(FAVORITE_DETAIL_ID, mid);
			startActivityForResult(intent, REQUEST_CODE_DETAIL);
		}
	}
    
    /** 
     * Confirm before deleting messages.
     */
    private void confirmDeleteDialog(final List<SmsFavoriteEntity> list) {
        // Receives mDeleteList itself; the task copies it before deleting.
        View contents = inflate(R.layout.delete_favorit_dialog_view);
        TextView msg = (TextView)contents.findViewById(R.id.tv_message);
        msg.setText(R.string.confirm_delete_selected_messages);
        
        // The positive button closes the dialog and starts the batch delete, and the negative
        // button just closes it.
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_dialog_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(true)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The argument 0 is not read by doInBackground.
                        new DeleteAsyncTask(list).execute(0);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .setView(contents)
                .show();
    }
    
    // 更新size和ListView
    protected void doAfterDelete(int deleteMessageCount){
    	// Called from both onPostExecute and onCancelled, so after a cancel the count covers only
    	// the rows deleted before the loop stopped. It refreshes the notification state, reloads
    	// the list, and resets the buttons from whatever selection remains.
    	MessagingNotification.nonBlockingUpdateNewMessageIndicator(this, false, false);
        MessagingNotification.updateSendFailedNotification(this);
        
        initListAdapter();
        // On normal completion, the removal posted at the end of doInBackground is queued on the
        // main looper ahead of the task's result. So by now, mDeleteList holds only the entries
        // that were not deleted.
        mDeleteButton.setText(String.format(mDeleteString, mDeleteList.size()));
        if(mDeleteList.size() <= 0){
			mDeleteButton.setEnabled(false);
			mSelectAllButton.setText(mSelectAllString);
		}
    	PromptUtils.showToast(this, Toast.LENGTH_SHORT, getString(R.string.delete_favorite_complete, deleteMessageCount));
    }
    
    /**
     * Deletes a snapshot of the selected entries one by one off the main thread, showing progress
     * and allowing cancellation from the dialog.
     */
    private class DeleteAsyncTask extends AsyncTask<Integer, Integer, Integer> {
    	
    	private List<SmsFavoriteEntity> list;
    	private ProgressDialog dialog;
    	private List<SmsFavoriteEntity> removedList;
    	private int mDeletedCount;
    	
    	public DeleteAsyncTask(List<SmsFavoriteEntity> list) {
			// Working on a copy keeps the loop stable while the main thread edits mDeleteList.
			this.list = new ArrayList<SmsFavoriteEntity>(list);
		}
    	
    	@Override
    	protected void onPreExecute() {
    		dialog = new ProgressDialog(SmsFavoritesBoxActivity.this);
			// The maximum equals the number of entries, so progress reads as deleted out of total.
			// Cancelling the dialog calls cancel(true), which the loop notices at its next
			// isCancelled check.
			dialog.setMax(list.size());
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.show();
    	}
    	
    	@Override
    	protected Integer doInBackground(Integer... params) {
    		mDeletedCount = 0;
    		removedList = new ArrayList<SmsFavoriteEntity>();
			for (int i = 0; i < list.size(); i++) {
				Log.v(TAG, "****delete:" + i + ":" + list.get(i).getId());
				// Checked before each delete, so a row already being deleted finishes and
				// removedList holds exactly the rows that were deleted.
				if (isCancelled())
					break;
				
				delete(list.get(i));
				removedList.add(list.get(i));
				mDeletedCount++;
				publishProgress(mDeletedCount);
			}
			// mDeleteList belongs to the main thread, so the deleted entries are handed over
			// through a post. The local reference keeps the list alive after the field is cleared.
			final List<SmsFavoriteEntity> processed = removedList;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDeleteList.removeAll(processed);
				}
			});
			removedList = null;

			return mDeletedCount;
    	}
    	
    	@Override
    	protected void onProgressUpdate(Integer... values) {
    		// values[0] is the running count published after each delete.
    		dialog.setProgress(values[0]);
    	}
    	
    	@Override
    	protected void onPostExecute(Integer result) {
    		dialog.dismiss();
    		// mDeletedCount holds the same value as result.
    		doAfterDelete(mDeletedCount);
    	}
    	
    	@Override
    	protected void onCancelled() {
    		// On cancel, the list is still reloaded and the partial count is reported.
    		doAfterDelete(mDeletedCount);
    	}
    }
    
    /**
     * Opens a new database helper for each entity and deletes its row by id; it is called once per
     * entity from the task's background loop.
     */
    private void delete(SmsFavoriteEntity entity) {
    	SmsFavoritesBoxDb db = new SmsFavoritesBoxDb(SmsFavoritesBoxActivity.this);
        db.delById(entity.getId());
    }
    
    private final View.OnCreateContextMenuListener mListMenuCreateListener =
        new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The entity is looked up by its adapter position now and stored in the listener,
                // so the chosen action applies to that row.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                int pos = info.position;
                Log.v(TAG, "POS**********"+pos);
                menu.setHeaderTitle(R.string.message_options);

                ListMenuClickListener l =  new ListMenuClickListener((SmsFavoriteEntity) mListAdapter.getItem(pos));

                menu.add(0, MENU_CALL, 0, R.string.menu_call)
                        .setOnMenuItemClickListener(l);

                menu.add(0, MENU_FORWARD, 0, R.string.menu_forward)
                        .setOnMenuItemClickListener(l);
   
                menu.add(0, MENU_DELETE, 0, R.string.menu_delete_messages)
                        .setOnMenuItemClickListener(l);
            }
        };
        
    /**
     * Handles the call, forward and delete menu items for the one entity it was created with.
     */
    private final class ListMenuClickListener implements MenuItem.OnMenuItemClickListener {

    private SmsFavoriteEntity entity;
    	public ListMenuClickListener(SmsFavoriteEntity entity) {
    		this.entity = entity;
    	}

        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
            case MENU_FORWARD: {
            	//Forward
            	forwardMessage(entity);
                break;
            }
            case MENU_DELETE: {
            	//Delete
            	deleteFavoriteSms(entity);
                break;
            }
            case MENU_CALL: {
            	//Call
            	String number = entity.getAddress();
            	// ACTION_CALL dials the stored address right away as a tel: URI, without going
            	// through the dialer screen.
            	Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri
            			.parse("tel:" + number));
            	startActivity(dialIntent);
                break;
            }
            default:
                // Unknown item ids return false so that other handlers can take them.
                return false;
            }

            return true;
        }
    }
    
    /**
     * Receives the outcome of a single-row delete from deleteFavoriteSms. Because it is created on
     * the main thread, initListAdapter is started from there.
     */
    Handler mDeleteHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DELETE_SUCCESS:
        			//Update the ListAdapter
                	initListAdapter();
                break;
            }
        }
    };

    // ListView's Adapter
    private class SmsFavoritesBoxAdapter extends BaseAdapter {
        public int getCount() {
            return mEntityLists.size();
        }

        public Object getItem(int position) {
            return mEntityLists.get(position);
        }

        /**
         * The id is the position, not the database id; onItemClick looks up the entity by position
         * instead.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // When convertView is not null, we can reuse it directly, there is no need to re-inflate
            // it. We only inflate a new View when the convertView supplied by ListView is null.
            if (convertView == null) {
                // Inflated through the themed base-class helper, so the row follows the current
                // skin.
                convertView = inflate(R.layout.sms_favorites_box_list_item);
                
                // Creates a ViewHolder and stores references to the child views
                ViewHolder holder = new ViewHolder();
                holder.addressView = (TextView) convertView.findViewById(R.id.tv_from);
                holder.avatar = (ContactAvatarView) convertView.findViewById(R.id.iv_avatar);
                holder.contentView = (TextView) convertView.findViewById(R.id.tv_subject);
                holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_batch);
                holder.locationView = (TextView) convertView.findViewById(R.id.tv_location);

                convertView.setTag(holder);
            }

            // Bind the data efficiently with the holder
            ViewHolder holder = (ViewHolder) convertView.getTag();
            
            SmsFavoriteEntity entity = mEntityLists.get(position);
            
            // Set on every bind because recycled rows may have been built in the other mode.
            if(isBatchOperation){
    			holder.checkBox.setVisibility(View.VISIBLE);
    		}else{
    			holder.checkBox.setVisibility(View.GONE);
    		}
            
            //得到联系人全部地址
             String addr = SmsFavoriteEntity.getAllAddress(entity.getAddress());

            // The avatar uses the first contact in the entity's contact list.
            Contact c = entity.getContacts().get(0);
            holder.avatar.bind(SmsFavoritesBoxActivity.this, c);

            holder.addressView.setText(addr);
            
            holder.contentView.setText(entity.getSmsContent());

            String location = SmsFavoriteEntity.getLocation(entity.getAddress());
            holder.locationView.setText(location);

            // sendtime is stored as text and parsed into a long timestamp before it is formatted.
            String date = MessageUtils.formatTimeStampString(SmsFavoritesBoxActivity.this,
            		Long.parseLong(entity.getSendtime()));
            holder.dateView.setText(date);
            
            // The checked state is recomputed from the selection on each bind, so a recycled row
            // does not keep the check mark of the row it showed before.
            holder.checkBox.setChecked(mDeleteList.contains(entity));
   
            SmsFavoriteEntity.getRecipients(entity.getAddress()).size();
            return convertView;
        }
    }
    
    /**
     * Cached child views of one list row, stored as the row's tag to avoid repeated findViewById
     * calls.
     */
    private static class ViewHolder {
        private TextView addressView;
        private ContactAvatarView avatar;
        private TextView contentView;
        private TextView dateView;
        private CheckBox checkBox;
        private TextView locationView;
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_delete :{
			confirmDeleteDialog(mDeleteList);
			break;
		}
		case R.id.btn_selectAll :{
			// The button's current label picks the branch: the select-all text selects every
			// loaded entry, and any other text clears the selection.
			if(((Button)v).getText().equals(mSelectAllString)){
				mDeleteList.clear();
				mDeleteList.addAll(mEntityLists);
				mSelectAllButton.setText(mSelectNoneString);
				mDeleteButton.setEnabled(true);
			}else{
				mDeleteList.clear();
				mSelectAllButton.setText(mSelectAllString);
				mDeleteButton.setEnabled(false);
			}
			mDeleteButton.setText(String.format(mDeleteString, mDeleteList.size()));
			mListAdapter.notifyDataSetChanged();
			break;
		}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return from the detail screen reloads the list.
		if(resultCode == RESULT_OK && requestCode == REQUEST_CODE_DETAIL){
			initListAdapter();
		}
	}
}

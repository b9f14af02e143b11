/*
 * Base screen for choosing several list rows and deleting them in one pass. A subclass supplies
 * the rows (loadData), reports whether any chosen row is locked (haveLockedMessages) and removes
 * one row (delete), and all three run off the UI thread. Rows load on a worker thread and reach
 * the UI thread through mHandler before the adapter is built. Taps and the select-all button keep
 * each ItemData.isSelected in step with mSelectedCount. The delete button snapshots the chosen
 * rows and asks for confirmation, then DeleteAsyncTask removes them one by one under a progress
 * dialog, and doAfterDelete closes the screen.
 */
package com.nd.sms.activity;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.sms.R;
import com.nd.sms.transaction.MessagingNotification;
import com.nd.sms.ui.CustomDialog;
import com.nd.sms.ui.ProgressDialog1;
import com.nd.util.PromptUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BatchOperation extends ThemeBaseActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * Created with the activity on the main thread, so the Runnables that worker threads post
     * through it run on the UI thread, where views may be touched.
     */
    private Handler mHandler = new Handler();

    /**
     * Null until the load in initListAdapter finishes. The adapter and both click handlers index
     * it, and each row's isSelected flag is what decides its checkbox state.
     */
    private List<ItemData> mItems;
    private ListView mListView;
    private BatchOperationAdapter mAdapter;

    private Button mSelectAllButton;
    private Button mDeleteButton;
    private String mSelectAllString;

    private String mSelectNoneString;

    private String mDeleteString;
    /**
     * Number of rows with isSelected set. It drives the delete button's enabled state and label
     * and the select-all label, and it is only changed on the UI thread.
     */
    private int mSelectedCount;

    private TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batch_operation);

        mListView = (ListView) findViewById(R.id.lv_messages);
        mListView.setOnItemClickListener(this);

        mSelectAllButton = (Button) findViewById(R.id.btn_selectAll);
        mSelectAllButton.setOnClickListener(this);
        mDeleteButton = (Button) findViewById(R.id.btn_delete);
        mDeleteButton.setOnClickListener(this);

        // Both buttons stay disabled until data arrives. Select-all is enabled only when the load
        // returns at least one row, and delete only while something is selected.
        mSelectAllButton.setEnabled(false);
        mDeleteButton.setEnabled(false);

        mSelectedCount = 0;

        mTitleTextView = (TextView) findViewById(R.id.tv_title);

        mSelectAllString = getString(R.string.select_all);
        mSelectNoneString = getString(R.string.select_none);
        // Format string for the delete label; with two rows selected, updateDeleteButton shows the
        // delete text followed by (2).
        mDeleteString = getString(R.string.delete) + "(%d)";

        initListAdapter();

        // Runs before the load finishes, so the button starts disabled and shows a count of 0.
        updateDeleteButton();
    }

    private void initListAdapter() {
        new Thread() {

            @Override
            public void run() {
                // loadData runs on this worker thread and must return a non-null list, because its
                // size is read on the UI thread.
                final List<ItemData> items = loadData();
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The list is assigned on the UI thread, so the click handlers never see a
                        // half-built list.
                        mItems = items;
                        mSelectedCount = 0;
                        if (mItems.size() > 0) {
                            mSelectAllButton.setEnabled(true);
                        }
                        mAdapter = new BatchOperationAdapter();
                        mListView.setAdapter(mAdapter);
                    }
                });
            }
        }.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The holder comes from the tapped row view. The checkbox is flipped first, and its new
        // state is copied into the matching ItemData so a recycled view redraws it correctly.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.checkBox.toggle();

        boolean isSelected = holder.checkBox.isChecked();
        mItems.get(position).isSelected = isSelected;
        if (isSelected) {
            mSelectedCount++;
        } else {
            mSelectedCount--;
        }
        updateDeleteButton();

        // The label changes only at the two ends. With three rows, the third selection brings the
        // count to 3 and shows select-none, and clearing the last one shows select-all again;
        // counts in between keep the current label.
        if (mSelectedCount == mItems.size()) {
            mSelectAllButton.setText(mSelectNoneString);
        } else if (mSelectedCount == 0) {
            mSelectAllButton.setText(mSelectAllString);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete:
                // Snapshot of the selected rows in list order. The same list later feeds the
                // locked check, the dialog and the delete task.
                final List<ItemData> ids = new ArrayList<ItemData>();
                for (int i = 0; i < mItems.size(); i++) {
                    if (mItems.get(i).isSelected) {
                        ids.add(mItems.get(i));
                    }
                }

                // check for locked messages off the UI thread, then ask for confirmation
                new Thread() {

                    @Override
                    public void run() {
                        final boolean haveLocked = haveLockedMessages(ids);

                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                confirmDeleteDialog(ids, haveLocked);
                            }
                        });

                    }
                }.start();
                break;

            case R.id.btn_selectAll:
                // The current label decides the direction: if it shows select-all, every row is
                // selected; any other label clears every row.
                boolean select = mSelectAllButton.getText().equals(mSelectAllString);
                if (select) {
                    mSelectAllButton.setText(mSelectNoneString);
                    mSelectedCount = mItems.size();
                } else {
                    mSelectAllButton.setText(mSelectAllString);
                    mSelectedCount = 0;
                }
                int i;
                for (i = 0; i < mItems.size(); i++) {
                    mItems.get(i).isSelected = select;
                }

                // Only views currently on screen are updated here; rows scrolled off pick up the
                // flag from ItemData when getView rebinds them.
                for (i = 0; i < mListView.getChildCount(); i++) {
                    ViewHolder holder = (ViewHolder) mListView.getChildAt(i).getTag();
                    holder.checkBox.setChecked(select);
                }

                updateDeleteButton();

                break;
        }
    }

    /**
     * Called after every change to mSelectedCount, so the button is never enabled for zero rows.
     */
    private void updateDeleteButton() {
        mDeleteButton.setEnabled(mSelectedCount > 0);
        mDeleteButton.setText(String.format(mDeleteString, mSelectedCount));
    }

    /**
     * Reads mItems directly, so it is only created once the list is loaded; the position doubles
     * as the item id.
     */
    private class BatchOperationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates the row layout only when no recycled view is passed in, and caches its three
         * child views in a ViewHolder tag that onItemClick and the select-all loop also read.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflate(R.layout.batch_operation_list_item);

                holder = new ViewHolder();
                holder.addressView = (TextView) convertView.findViewById(R.id.tv_address);
                holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_selected);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ItemData item = mItems.get(position);
            // An empty or missing address (a draft with no recipient) shows the
            // anonymous-recipient label instead of a blank line.
            if (item.address != null && item.address.length() > 0) {
                holder.addressView.setText(item.address);
            } else {
                holder.addressView.setText(R.string.anonymous_recipient);
            }
            holder.contentView.setText(item.content);
            // Always reset from the model, because a recycled view may still carry another row's
            // checkbox state.
            holder.checkBox.setChecked(item.isSelected);

            return convertView;
        }
    }

    /**
     * Cached child views of one row, stored as the row view's tag.
     */
    private static class ViewHolder {
        private TextView addressView;
        private TextView contentView;
        private CheckBox checkBox;
    }

    /**
     * ids and haveLocked are computed on the worker thread started in onClick. The delete-locked
     * checkbox is hidden when none of the selected rows is locked.
     */
    private void confirmDeleteDialog(final List<ItemData> ids, final boolean haveLocked) {
        View contents = inflate(R.layout.delete_thread_dialog_view);
        final CheckBox checkbox = (CheckBox) contents.findViewById(R.id.cb_delete_locked);
        if (!haveLocked) {
            checkbox.setVisibility(View.GONE);
        }

        CustomDialog.Builder cb = new CustomDialog.Builder(this);
        cb.setContentView(contents).setTitle(R.string.confirm_delete_selected_messages)
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Locked rows are deleted only when some were found and the user
                                // ticked the box, so the state of a hidden checkbox never counts.
                                // The argument given to execute is not read by doInBackground.
                                new DeleteAsyncTask(ids, haveLocked && checkbox.isChecked()).execute(0);
                            }
                        }).create().show();
    }

    private class DeleteAsyncTask extends AsyncTask<Integer, Integer, Integer> {

        private List<ItemData> mIds;
        private boolean mDeleteLockedMessage;
        private int mDeletedCount;

        private ProgressDialog1 dialog;

        public DeleteAsyncTask(List<ItemData> ids, boolean deleteLockedMessage) {
            mIds = ids;
            mDeleteLockedMessage = deleteLockedMessage;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog1(BatchOperation.this, R.style.SmsDialog);
            // horizontal progress bar
            dialog.setProgressStyle(1);
            // One progress step per selected row, matching the publishProgress calls in
            // doInBackground.
            dialog.setMax(mIds.size());
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(true) requests interruption, but the loop in doInBackground checks
                    // isCancelled only before each row, so the row being deleted is finished
                    // first.
                    DeleteAsyncTask.this.cancel(true);
                }
            });
            dialog.show();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Each delete call runs here on the background thread, and the count rises only after
            // a call returns. If the user cancels while the third of five rows is being deleted,
            // that call still finishes, so the count stops at 3.
            mDeletedCount = 0;
            for (int i = 0; i < mIds.size() && !isCancelled(); i++) {
                delete(mIds.get(i), mDeleteLockedMessage);
                ++mDeletedCount;
                publishProgress(mDeletedCount);
            }

            return mDeletedCount;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            dialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            dialog.dismiss();
            // Uses the field rather than result; both hold the same count.
            doAfterDelete(mDeletedCount);
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancellation and still reports how many rows
            // were removed before the loop stopped.
            doAfterDelete(mDeletedCount);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        mTitleTextView.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the resource text and routes it through the CharSequence overload, so both
        // overloads update the custom title view.
        setTitle(getText(titleId));
    }

    /**
     * Called once per selected row on the DeleteAsyncTask background thread.
     */
    protected abstract void delete(ItemData itemData, boolean deleteLockedMessage);

    /**
     * Called on a worker thread with the selected rows; returning true makes the confirmation
     * dialog show the delete-locked checkbox.
     */
    protected abstract boolean haveLockedMessages(List<ItemData> itemDatas);

    /**
     * Called on a worker thread once, when the screen is created.
     */
    protected abstract List<ItemData> loadData();

    /**
     * Refreshes the message notifications, closes the screen and reports how
     * many items were deleted.
     */
    protected void doAfterDelete(int deletedCount) {
        MessagingNotification.nonBlockingUpdateNewMessageIndicator(this, false,
                        false);
        MessagingNotification.updateSendFailedNotification(this);
        finish();
        // The completion text has the deleted count formatted into it.
        PromptUtils.showToast(this, 0, getString(R.string.delete_complete, deletedCount));
    }

    /**
     * Row model produced by loadData and passed back to delete and haveLockedMessages; this class
     * itself reads only address, content and isSelected.
     */
    protected static class ItemData {
        protected long id;
        protected long threadId;
        protected String content;
        protected String address;
        protected boolean isSelected;
        protected boolean isMms;
    }

}

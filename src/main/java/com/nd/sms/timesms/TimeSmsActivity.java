/*
 * Lists the scheduled SMS records held by the TimeSms content provider, newest action time first,
 * and shows an empty-state layout when there are none. onCreate registers a ContentObserver on the
 * provider URI. Every provider change then posts TIMESMSLIST_UPDATE to mHandler, which reloads
 * mTimeSmsList in place and notifies the adapter. Tapping a row opens TimeSmsAddActivity with the
 * entity's fields as extras, and the add buttons open it with no extras. The context menu sends a
 * pending record at once or deletes a record; the observer refreshes the list after either change.
 */
package com.nd.sms.timesms;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nd.sms.R;
import com.nd.sms.activity.ThemeBaseActivity;
import com.nd.sms.timesms.TimeSmsTable.TimeSms;

import java.util.ArrayList;
import java.util.List;

public class TimeSmsActivity extends ThemeBaseActivity implements
		View.OnClickListener {

	private LinearLayout mlayNullTimeSms;
	private ImageButton btn_add;
	private Button addTimeSmsFirst;

	private ListView mTimeSmsListView;
	private TimeSmsAdapter mTimeSmsAdapter;

	/**
	 * Shared with the adapter by reference; initData clears and refills this same instance, so the
	 * adapter never needs a new setList call.
	 */
	private List<TimeSmsEntity> mTimeSmsList;

	private TimeSmsObserver mObserver;
	/**
	 * Message code that mHandler handles by reloading the list.
	 */
	private static final int TIMESMSLIST_UPDATE = 100;

	private Context context;

	/**
	 * 查询的列
	 */
	private String[] columns;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timesmslist);
		registerObserver();
		context = this;
		mTimeSmsList = new ArrayList<TimeSmsEntity>();
		columns = new String[] { TimeSms._ID, TimeSms.COL_ACTIONC_TIME,
				TimeSms.COL_LAST_TIME, TimeSms.COL_ADDRESS, TimeSms.COL_BODY,
				TimeSms.COL_STATE, TimeSms.COL_TIME_RESEND, TimeSms.COL_CIRCLE,
				TimeSms.COL_SIM_SLOT, TimeSms.COL_SIM_ID };

		// findViews must run before initData, because initData toggles the visibility of the list
		// and the empty layout.
		findViews();
		initData();

		mTimeSmsAdapter = new TimeSmsAdapter(this);
		mTimeSmsAdapter.setList(mTimeSmsList);
		mTimeSmsListView.setAdapter(mTimeSmsAdapter);

		mTimeSmsListView.setOnCreateContextMenuListener(contextMenuListener);
		mTimeSmsListView.setOnItemClickListener(timesmsListItemClickListener);

		mTimeSmsAdapter.notifyDataSetChanged();
	}

	/**
	 * This Handler is built while the activity is constructed on the main thread and uses that
	 * Looper, so reloading and adapter notification run on the UI thread.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMESMSLIST_UPDATE:
				initData();
				mTimeSmsAdapter.notifyDataSetChanged();
				break;
			}
		}

	};

	AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			long deleteId = ((TimeSmsEntity) ((Adapter) parent.getAdapter())
					.getItem(position)).getId();
			TimeSmsUtil.deleteTimeSms(context, deleteId);
			return false;
		}
	};

	/**
	 * 初始化数据
	 */

	private void initData() {

		// Clearing first makes a reload replace the rows rather than append to them.
		mTimeSmsList.clear();
		// Sorted by action_time descending, so the latest scheduled time comes first.
		final Cursor cursor = getContentResolver().query(TimeSms.CONTENT_URI, columns, null,
				null, "action_time desc");
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				// Column indices come from columns, so positions 0 to 9 must match the array built
				// in onCreate. thread_id is not queried and is passed as 0.
				TimeSmsEntity enty = new TimeSmsEntity(cursor.getLong(cursor
						.getColumnIndex(columns[0])), cursor.getLong(cursor
						.getColumnIndex(columns[1])), cursor.getLong(cursor
						.getColumnIndex(columns[2])), 0, cursor
						.getString(cursor.getColumnIndex(columns[3])),
						cursor.getString(cursor.getColumnIndex(columns[4])),
						cursor.getInt(cursor.getColumnIndex(columns[5])),
						cursor.getInt(cursor.getColumnIndex(columns[6])),
						cursor.getInt(cursor.getColumnIndex(columns[7])));
				// slot and simId are set after construction because the constructor takes no
				// parameters for them.
				enty.setSlot(cursor.getInt(cursor.getColumnIndex(columns[8])));
				enty.setSimId(cursor.getString(cursor.getColumnIndex(columns[9])));
				mTimeSmsList.add(enty);
				cursor.moveToNext();
			}
		}
		// An empty result hides the list and shows the layout with the first-add button.
		if (mTimeSmsList.size() == 0) {
			mTimeSmsListView.setVisibility(View.GONE);
			mlayNullTimeSms.setVisibility(View.VISIBLE);
		} else {
			mTimeSmsListView.setVisibility(View.VISIBLE);
			mlayNullTimeSms.setVisibility(View.GONE);
		}

		if (cursor != null) {
			cursor.close();
		}

	}

	private void findViews() {
		mlayNullTimeSms = (LinearLayout) findViewById(R.id.lay_null_timesms);
		btn_add = (ImageButton) findViewById(R.id.btn_add_timesms);
		btn_add.setOnClickListener(this);
		mTimeSmsListView = (ListView) findViewById(R.id.lv_timesms);
		addTimeSmsFirst = (Button) findViewById(R.id.btn_add_timesms_first);
		addTimeSmsFirst.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add_timesms:
		case R.id.btn_add_timesms_first:
			Intent intent = new Intent(this, TimeSmsAddActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the observer from onCreate so the provider stops notifying this destroyed
		// activity.
		getContentResolver().unregisterContentObserver(mObserver);
	}

	/**
	 * @Description: 注册内容解析者的观察者
	 */
	private void registerObserver() {
		mObserver = new TimeSmsObserver(new Handler());
		// With notifyForDescendants set to true, changes to URIs below CONTENT_URI also trigger
		// onChange.
		getContentResolver().registerContentObserver(TimeSms.CONTENT_URI, true,
				mObserver);
	}

	/**
	 * 列表项的上下文菜单：待发送的定时信可立即发送，所有定时信可删除
	 */
	private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			menu.setHeaderTitle(getString(R.string.timesms_option));
			// Only state 0, not yet sent, gets the send item; every record can be deleted.
			if (mTimeSmsList.get(info.position).getState() == 0)
				menu.add(0, MENU_SEND, 0, getString(R.string.timesms_send));
			menu.add(0, MENU_DELETE, 0, getString(R.string.timesms_delete));
		}
	};

	/**
	 * Item ids matched in onContextItemSelected.
	 */
	public static final int MENU_SEND = 0;
	public static final int MENU_DELETE = 1;

	/**
	 * Called when the user clicks on a context menu item.
	 * 
	 * @param item
	 *            The MenuItem selected
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// info.position indexes mTimeSmsList directly; this matches the adapter's rows because
		// both use the same list.
		TimeSmsEntity entity = mTimeSmsList.get(info.position);
		switch (item.getItemId()) {
		case MENU_SEND:
			// The state becomes 1 (sent) only when sendTimeSmsNow reports success.
			if (TimeSmsUtil.sendTimeSmsNow(context, mTimeSmsList.get(info.position)))
				TimeSmsUtil.updateTimeSmsState(context, String.valueOf(entity.getId()),1);
			break;
		case MENU_DELETE:
			TimeSmsUtil.deleteTimeSms(context, mTimeSmsList.get(info.position)
					.getId());
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	class TimeSmsObserver extends ContentObserver {

		/**
		 * Creates a content observer.
		 * 
		 * @param handler
		 *            The handler to run {@link #onChange} on, or null if none.
		 */
		public TimeSmsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// The reload is deferred to mHandler instead of querying inside onChange.
			mHandler.sendEmptyMessage(TIMESMSLIST_UPDATE);
		}

	}

	private AdapterView.OnItemClickListener timesmsListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The entity is taken from the row's tag, which TimeSmsAdapter.getView sets, rather
			// than from the position.
			TimeSmsEntity entity = (TimeSmsEntity) view.getTag();
			Intent intent = new Intent(context, TimeSmsAddActivity.class);
			// The extras carry the record id and its editable fields; slot, simId and state are
			// not passed.
			Bundle bundle = new Bundle();
			bundle.putLong("id", entity.getId());
			bundle.putString("address", entity.getAddress());
			bundle.putLong("actiontime", entity.getActionTime());
			bundle.putInt("circle", entity.getCircle());
			bundle.putString("body", entity.getBody());
			bundle.putInt("resend", entity.getResend());
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

}

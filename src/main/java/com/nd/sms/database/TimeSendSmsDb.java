/*
 * Stores scheduled text messages (target time, last send time, thread id, address, body, state,
 * resend flag, cycle, SIM slot and SIM id) in one table. Each instance method opens a writable
 * database from its own helper, runs one statement with bound arguments and closes it in finally.
 * There is no catch, so a failed statement propagates to the caller.
 */
package com.nd.sms.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.nd.sms.timesms.TimeSmsEntity;
import com.nd.util.Log;

/**
 * 定时短信的数据库
 */
public class TimeSendSmsDb {

	private static final String TAG = "TimeSendSmsDb";

	private static final String TABLE_NAME = "timesmstable";

	private static final String COL_ID = "_id";

	/** 目标时间  */
	private static final String COL_ACTIONC_TIME = "action_time";

	/** 上一次发送时间   */
	private static final String COL_LAST_TIME = "last_time";

	/** 联系人线程的Id  */
	private static final String COL_THREAD_ID = "thread_id";
	
	/** 联系人地址  */
	private static final String COL_ADDRESS = "address";
	
	/** 短信 内容  */
	private static final String COL_BODY = "body";
	
	/** 状态  */
	private static final String COL_STATE = "state";
	
	/** 是否重发 */
	private static final String COL_TIME_RESEND = "time_resend";
	
	/** 周期 */
	private static final String COL_CIRCLE = "circle";
	
	/** SIM卡槽 */
	private static final String COL_SIM_SLOT = "slot";
	
	private static final String COL_SIM_ID = "sim_id";

	private static final String SQL_CREATE_TABLE =
		"CREATE TABLE IF NOT EXISTS "   	+ TABLE_NAME + "(" + 
		 COL_ID 			+ " INTEGER PRIMARY KEY autoincrement," +//0
		 COL_ACTIONC_TIME 	+ " INTEGER," +//1
		 COL_LAST_TIME 		+ " INTEGER," +//2
		 COL_THREAD_ID 		+ " INTEGER," +//3
		 COL_ADDRESS 		+ " TEXT,"	+//4
		 COL_BODY 			+ " TEXT,"	+//5
		 COL_STATE 			+ " INTEGER DEFAULT 0," +//6
		 COL_TIME_RESEND 	+ " INTEGER DEFAULT 1,"	+//7
		 COL_CIRCLE 		+ " INTEGER DEFAULT 0," +//8
		 COL_SIM_SLOT 		+ " INTEGER DEFAULT 0,"	+//9
		 COL_SIM_ID 		+ " TEXT"+//10
		 ");";
	
	private SmsSQLiteOpenHelper dbOpenHelper;

	public SmsSQLiteOpenHelper getDBOpenHelper() {
		return dbOpenHelper;
	}
	
	public TimeSendSmsDb(Context context) {
		dbOpenHelper = new SmsSQLiteOpenHelper(context);
	}

	/**
	 * IF NOT EXISTS makes a repeat call harmless when the table is already present.
	 */
	public static void onCreateTable(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE);
	}
	
	/**
	 * Upgrades from versions below 19 drop the table along with every scheduled message; from 19
	 * onward the table is kept as is.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 19) {
			db.execSQL("DROP TABLE IF EXISTS ".concat(TABLE_NAME));
			onCreateTable(db);
		}
	}
	
	public void addTimeSms(TimeSmsEntity smsEntity){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// last_time is not listed, so new rows store NULL there; state, time_resend, circle and
		// slot are always bound, so their column defaults are not used by this insert.
		String sql = "insert into " + TABLE_NAME + "(" 
				+ COL_ACTIONC_TIME + ", " 
				+ COL_THREAD_ID + ", "
				+ COL_ADDRESS + ", "
				+ COL_BODY	+ ", " 
				+ COL_STATE + ", "
				+ COL_TIME_RESEND + ", "
				+ COL_CIRCLE + ", "
				+ COL_SIM_SLOT + ", "
				+ COL_SIM_ID + ")"
				+ " values(?,?,?,?,?,?,?,?,?)";
		try {
			// Numbers are bound as strings; INTEGER affinity turns numeric text such as "42" back
			// into integers.
			db.execSQL(sql, new String[] {
				String.valueOf(smsEntity.getActionTime()), 
				String.valueOf(smsEntity.getThreadId()), 
				smsEntity.getAddress(), 
				smsEntity.getBody(),
				String.valueOf(smsEntity.getState()),
				String.valueOf(smsEntity.getResend()),
				String.valueOf(smsEntity.getCircle()),
				String.valueOf(smsEntity.getSlot()),
				smsEntity.getSimId()});
			Log.v(TAG, " insert data for "+ TABLE_NAME);
		}finally {
			if (db != null)
				db.close();
		}
	}
	
	/**
	 * Changes only the target time of the row with this _id; an id that matches no row changes
	 * nothing.
	 */
	public void updateTimeSms(long time,String id){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "update " + TABLE_NAME 
				+ " set " + COL_ACTIONC_TIME + "=?"
				+ " where " + COL_ID + "=?";
		try {
			db.execSQL(sql, new String[] {
				String.valueOf(time), 
				id});
			Log.v(TAG, " update data for "+ TABLE_NAME);
		}finally {
			if (db != null)
				db.close();
		}
	}
	
	/**
	 * 根据ID删除短信
	 * @param id
	 */
	public void deleteSecretPhoneNumber(String id) {
		// Deletes the scheduled message whose _id equals the given string.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "delete from " + TABLE_NAME 
			+ " where " + COL_ID + "=?";
		try{
			db.execSQL(sql, new String[]{id});
			Log.v(TAG, " delete data for "+ TABLE_NAME);
		}
		finally {
			if(db != null)
				db.close();
		}
	}
}

/*
 * Mirrors the device's SIM cards in simcardtable, one row per card, holding slot, subscriber id,
 * name, type, icon, state and the default-card flag. On add and update, SimCard objects are
 * written column by column. On read they are rebuilt through a fixed projection whose order the
 * COL_ index constants mirror. Update, remove, single lookup and hasSimCards locate cards by
 * subscriber id. The list reads return cards in a given state, or every card, ordered by slot.
 * Each method opens a connection from its own SmsSQLiteOpenHelper and closes it in a finally
 * block.
 */
package com.nd.sms.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nd.tms.SimCard;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

import java.util.ArrayList;

public class SimCardDb {

	private static final String TAG = "SimCardDb";
	private static final String TABLE_NAME = "simcardtable";

	/**
	 * These are positions within projection; reordering either the array or these constants
	 * without the other makes every read take the wrong columns.
	 */
	private static final int COL_CARD_ID = 0;
	private static final int COL_CARD_SLOT = 1;
	private static final int COL_CARD_SUBSCRIBERID = 2;
	private static final int COL_CARD_NAME = 3;
	private static final int COL_CARD_TYPE = 4;
	private static final int COL_CARD_ICON = 5;
	private static final int COL_CARD_ICON_INDEX = 6;
	private static final int COL_CARD_STATE = 7;
	private static final int COL_CARD_PREF = 8;

	private static final String CARD_ID = "_id";
	private static final String CARD_SLOT = "card_slot";
	private static final String CARD_SUBSCRIBERID = "card_subscriberId";
	private static final String CARD_NAME = "card_name";
	private static final String CARD_TYPE = "card_type";
	private static final String CARD_ICON = "card_icon";
	private static final String CARD_ICON_INDEX = "card_icon_index";
	private static final String CARD_STATE = "card_state";
	private static final String CARD_PREF = "card_pref"; // 是否为默认使用卡
	
	private static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
			+ CARD_ID + " INTEGER PRIMARY KEY autoincrement" 
			//卡槽ID
	        + "," + CARD_SLOT + " INTEGER" 
	        //卡的subscriberId
	        + "," + CARD_SUBSCRIBERID + " TEXT" 
	        //卡名称
	        + "," + CARD_NAME + " TEXT" 
	        //卡运营商类型
	        + "," + CARD_TYPE + " INTEGER" 
	        //卡的自定义图标
	        + "," + CARD_ICON + " BLOB" 
	        //系统图标index
	        + "," + CARD_ICON_INDEX + " INTEGER" 
	        //卡的状态
	        + "," + CARD_STATE + " INTEGER" 
	        //是否为默认使用卡
	        + "," + CARD_PREF + " INTEGER DEFAULT 0"
	        + ");";
	
	/**
	 * The order must stay in step with the COL_ constants, e.g. COL_CARD_ICON 5 reads the sixth
	 * entry, card_icon.
	 */
	private String[] projection = new String[] { CARD_ID, CARD_SLOT, CARD_SUBSCRIBERID, CARD_NAME, CARD_TYPE,
			CARD_ICON, CARD_ICON_INDEX, CARD_STATE, CARD_PREF };

	private SmsSQLiteOpenHelper dbOpenHelper;

	public SimCardDb(Context context) {
		dbOpenHelper = new SmsSQLiteOpenHelper(context);
	}

	/**
	 * 创建数据表
	 * 
	 * @param db
	 */
	public static void onCreateTable(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE);
	}

	/**
	 * 更新数据库
	 * 
	 * @param db
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//版本号小于21并且 不存在相关表，则需要创建相关表
		if (oldVersion < 21 && !SmsSQLiteOpenHelper.tabbleIsExist(db, TABLE_NAME)) {
			// Reached only when tabbleIsExist reports the table missing, so an existing table and
			// its rows are kept.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreateTable(db);
		}
	}

	/**
	 * 获取dbhelper
	 * 
	 * @return SmsSQLiteOpenHelper
	 */
	public SmsSQLiteOpenHelper getDBOpenHelper() {
		return dbOpenHelper;
	}

	/**
	 * 插入sim card
	 * 
	 * @param simcard
	 *            SimCard
	 */
	public void addSimCard(SimCard simcard) {

		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

		// 6 is only an initial capacity; the eight values below still fit because ContentValues
		// grows.
		ContentValues values = new ContentValues(6);
		values.put(CARD_SLOT, simcard.getCardSlot());
		values.put(CARD_SUBSCRIBERID, simcard.getCardSubscriberId());
		values.put(CARD_NAME, simcard.getCardName());
		values.put(CARD_TYPE, simcard.getCardType());
		values.put(CARD_ICON, simcard.getCardIconByte());
		values.put(CARD_ICON_INDEX, simcard.getCardIconIndex());
		values.put(CARD_STATE, simcard.getCardState());
		values.put(CARD_PREF, simcard.getCardPrefer());
		try {
			// There is no check for an existing row with the same subscriber id, so adding a card
			// twice stores two rows, which later makes hasSimCards return false.
			db.insert(TABLE_NAME, null, values);
			Log.v(TAG, " insert data for " + TABLE_NAME);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * 更新sim card
	 * 
	 * @param simcard
	 *            SimCard
	 */
	public void updateSimCard(SimCard simcard) {

		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		StringBuilder where = new StringBuilder();
		where.append(CARD_SUBSCRIBERID).append(" =? ");

		ContentValues values = new ContentValues(6);
		values.put(CARD_SLOT, simcard.getCardSlot());
		values.put(CARD_SUBSCRIBERID, simcard.getCardSubscriberId());
		values.put(CARD_NAME, simcard.getCardName());
		values.put(CARD_TYPE, simcard.getCardType());
		values.put(CARD_ICON, simcard.getCardIconByte());
		values.put(CARD_ICON_INDEX, simcard.getCardIconIndex());
		values.put(CARD_STATE, simcard.getCardState());
		values.put(CARD_PREF, simcard.getCardPrefer());
		try {
			// Matches on subscriber id, so a card with no stored row is not inserted, and every
			// row sharing the id is overwritten with the same values.
			db.update(TABLE_NAME, values, where.toString(), new String[] { simcard.getCardSubscriberId() });
			Log.v(TAG, " update data for " + TABLE_NAME);
		} finally {
			if (db != null)
				db.close();
		}
	}
	/**
	 * 删除simcard
	 * 
	 * @param simcard
	 *            SimCard
	 */
	public void removeSimCard(SimCard simcard) {

		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

		StringBuilder where = new StringBuilder();
		where.append(CARD_SUBSCRIBERID).append(" =? ");

		try {
			// Deletes all rows with the card's subscriber id, duplicates included.
			db.delete(TABLE_NAME, where.toString(), new String[] { simcard.getCardSubscriberId() });
			Log.v(TAG, " delete data for " + TABLE_NAME);
		} finally {
			if (db != null)
				db.close();
		}
	}
	/**
	 * 获取sim card
	 * 
	 * @param subscriberId
	 *            String
	 */
	public SimCard getSimCards(String subscriberId) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		StringBuilder selection = new StringBuilder();
		selection.append(CARD_SUBSCRIBERID).append(" =? ");
		
		Cursor cursor = null;
		SimCard simCard = null;
		try {
			cursor = NdCursorWrapper.createCursor(db.query(TABLE_NAME, projection, selection.toString(),
					new String[] { subscriberId }, null, null, null));
			// Only the first matching row is used; with none, or on any exception, null is
			// returned.
			if (cursor != null && cursor.moveToFirst()) {
				// The constructor takes slot, subscriber id, name, type and state; icon, icon
				// index and the default flag are applied by setters afterwards.
				simCard = new SimCard(cursor.getInt(COL_CARD_SLOT), cursor.getString(COL_CARD_SUBSCRIBERID),
						cursor.getString(COL_CARD_NAME), cursor.getInt(COL_CARD_TYPE),cursor.getInt(COL_CARD_STATE));
				byte[] b = cursor.getBlob(COL_CARD_ICON);
				// setCardIcon is never called with a null blob.
				if (b != null)
					simCard.setCardIcon(b);
				simCard.setCardIconIndex(cursor.getInt(COL_CARD_ICON_INDEX));
			 
				simCard.setCardPrefer(cursor.getInt(COL_CARD_PREF));
			}
		} catch (Exception e) {
			// Errors are logged, not thrown, so callers cannot tell a failed read from a missing
			// card.
			Log.e(TAG, "getSimCards", e);
		} finally {
			if (cursor != null) {	
				cursor.close();
			}
			db.close();
		}
		return simCard;
	}
	
	/**
	 * 获取所有可用的sim卡信息
	 * 
	 * @return
	 */
	public ArrayList<SimCard> getAllReadySimCards() {
		// The list is never null; no matches give an empty list, unlike getSimCards, which returns
		// null.
		ArrayList<SimCard> simCardList = new ArrayList<SimCard>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		StringBuilder selection = new StringBuilder();
		selection.append(CARD_STATE).append(" =? ");

		Cursor cursor = null;
		SimCard simCard = null;
		try {
			// 状态值5表示可用
			cursor = NdCursorWrapper.createCursor(db.query(TABLE_NAME, projection, selection.toString(),
					new String[] { String.valueOf(5) }, null, null, CARD_SLOT + " ASC"));
			// Rows come in ascending card_slot order, so slot 0 precedes slot 1 in the list; on an
			// exception, the cards read so far stay in the returned list.
			if (cursor != null) {
				while (cursor.moveToNext()) {
					simCard = new SimCard(cursor.getInt(COL_CARD_SLOT), cursor.getString(COL_CARD_SUBSCRIBERID),
							cursor.getString(COL_CARD_NAME), cursor.getInt(COL_CARD_TYPE),cursor.getInt(COL_CARD_STATE));
					byte[] b = cursor.getBlob(COL_CARD_ICON);
					if (b != null)
						simCard.setCardIcon(b);
					simCard.setCardIconIndex(cursor.getInt(COL_CARD_ICON_INDEX));
					simCard.setCardPrefer(cursor.getInt(COL_CARD_PREF));
					simCardList.add(simCard);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getSimCards", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return simCardList;
	}
	
	/**
	 * 获取所有的sim卡信息
	 * 
	 * @return
	 */
	public ArrayList<SimCard> getAllSimCards() {
		ArrayList<SimCard> simCardList = new ArrayList<SimCard>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

		Cursor cursor = null;
		SimCard simCard = null;
		try {
			// Uses the same row mapping as getAllReadySimCards but with no state filter, so cards
			// in any state are returned.
			cursor = NdCursorWrapper.createCursor(db.query(TABLE_NAME, projection, null,
					null, null, null, CARD_SLOT + " ASC"));
			if (cursor != null) {
				while (cursor.moveToNext()) {
					simCard = new SimCard(cursor.getInt(COL_CARD_SLOT), cursor.getString(COL_CARD_SUBSCRIBERID),
							cursor.getString(COL_CARD_NAME), cursor.getInt(COL_CARD_TYPE), cursor.getInt(COL_CARD_STATE));
					byte[] b = cursor.getBlob(COL_CARD_ICON);
					if (b != null)
						simCard.setCardIcon(b);
					simCard.setCardIconIndex(cursor.getInt(COL_CARD_ICON_INDEX));
					simCard.setCardPrefer(cursor.getInt(COL_CARD_PREF));
					simCardList.add(simCard);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getSimCards", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return simCardList;
	}
	
	/**
	 * Checks presence through a projection of only _id, so no icon blob is read.
	 */
	public boolean hasSimCards(String subscriberId) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		StringBuilder selection = new StringBuilder();
		selection.append(CARD_SUBSCRIBERID).append(" =? ");
		
		Cursor cursor = null;
		try {
			cursor = NdCursorWrapper.createCursor(db.query(TABLE_NAME, new String[] { CARD_ID }, selection.toString(),
					new String[] { subscriberId }, null, null, null));
			// A null cursor from the wrapper counts as no card.
			if (cursor == null) {
				return false;
			}
			// True only for exactly one row; zero rows, or two rows left by a repeated addSimCard,
			// both give false.
			return (cursor.getCount() == 1)?true:false;
		} catch (Exception e) {
			Log.e(TAG, "hasSimCards", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		// Reached after an exception, which is logged and reported as false.
		return false;
	}
	
}

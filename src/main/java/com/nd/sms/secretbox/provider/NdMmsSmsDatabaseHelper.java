/*
 * The database of an SMS/MMS store laid out as the phone's own (the telephony provider's
 * mmssms.db): tables sms, pdu, part, addr, threads and canonical_addresses with the platform's
 * column names, plus what the platform's triggers do: each thread's message count, date, snippet,
 * read, error and attachment state, and threads found or created for a set of recipients through
 * canonical_addresses. getInstance is the secret box's store (ndmmssms.db), which also keeps the
 * SIM of each message in simfield; NdMmsSmsProvider serves it.
 */
package com.nd.sms.secretbox.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Collection;
import java.util.TreeSet;

public class NdMmsSmsDatabaseHelper extends SQLiteOpenHelper {

    /** The secret box's store. */
    public static final String DATABASE_NAME = "ndmmssms.db";

    private static NdMmsSmsDatabaseHelper sInstance;

    /** The text-only part types; any other part of a message is an attachment. */
    private static final String NOT_ATTACHMENT = "('text/plain','application/smil')";

    /** MMS message types that are counted and shown: send-req, notification-ind, retrieve-conf. */
    static final String MMS_SHOWN_TYPES = "(m_type=128 OR m_type=130 OR m_type=132)";

    private final Context mContext;

    public NdMmsSmsDatabaseHelper(Context context, String name) {
        super(context, name, null, 1);
        mContext = context;
    }

    /** The secret box's store: one helper per application. */
    public static synchronized NdMmsSmsDatabaseHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new NdMmsSmsDatabaseHelper(app, DATABASE_NAME);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
        if (DATABASE_NAME.equals(getDatabaseName())) {
            db.execSQL("ALTER TABLE sms ADD COLUMN simfield INTEGER DEFAULT -1");
            db.execSQL("ALTER TABLE pdu ADD COLUMN simfield INTEGER DEFAULT -1");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
                + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER,"
                + " read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
                + " reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
                + " locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0,"
                + " creator TEXT, seen INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER,"
                + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT,"
                + " sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT,"
                + " m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER,"
                + " resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT,"
                + " retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT,"
                + " d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                + " seen INTEGER DEFAULT 0, creator TEXT, text_only INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0,"
                + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT,"
                + " ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, contact_id INTEGER,"
                + " address TEXT, type INTEGER, charset INTEGER)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0, recipient_ids TEXT,"
                + " snippet TEXT, snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1,"
                + " archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
                + " has_attachment INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " address TEXT)");
    }

    /**
     * The thread of exactly these recipients, created when there is none. Each address maps to
     * one canonical address: a phone number matches an earlier one that names the same number
     * (PHONE_NUMBERS_EQUAL), an e-mail address matches ignoring case.
     */
    public static long getOrCreateThreadId(SQLiteDatabase db, Collection<String> recipients) {
        TreeSet<Long> ids = new TreeSet<Long>();
        for (String address : recipients) {
            if (!TextUtils.isEmpty(address)) {
                ids.add(getOrCreateAddressId(db, address));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(id);
        }
        String recipientIds = sb.toString();
        Cursor c = db.rawQuery("SELECT _id FROM threads WHERE recipient_ids=?",
                new String[] { recipientIds });
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("recipient_ids", recipientIds);
        values.put("message_count", 0);
        values.put("type", ids.size() > 1 ? 1 : 0);
        return db.insert("threads", null, values);
    }

    private static long getOrCreateAddressId(SQLiteDatabase db, String address) {
        boolean isEmail = address.indexOf('@') > 0;
        String refined = isEmail ? address.toLowerCase() : address;
        Cursor c;
        if (!isEmail && PhoneNumberUtils.isWellFormedSmsAddress(refined)) {
            c = db.rawQuery("SELECT _id FROM canonical_addresses WHERE address=?"
                    + " OR PHONE_NUMBERS_EQUAL(address, ?, 0)", new String[] { refined, refined });
        } else {
            c = db.rawQuery("SELECT _id FROM canonical_addresses WHERE address=?",
                    new String[] { refined });
        }
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("address", refined);
        return db.insert("canonical_addresses", null, values);
    }

    /**
     * Brings one thread in line with its messages: gone when it holds none (drafts count as
     * messages here), else its count (drafts and unshown MMS types not counted), the date and
     * snippet of its newest message, and its read, error and attachment marks.
     */
    public static void updateThread(SQLiteDatabase db, long threadId) {
        if (threadId <= 0) {
            return;
        }
        String[] arg = new String[] { String.valueOf(threadId) };
        if (db.delete("threads", "_id=? AND _id NOT IN (SELECT thread_id FROM sms WHERE thread_id"
                + " IS NOT NULL UNION SELECT thread_id FROM pdu WHERE thread_id IS NOT NULL)", arg) > 0) {
            db.execSQL("DELETE FROM canonical_addresses WHERE NOT EXISTS (SELECT 1 FROM threads"
                    + " WHERE ' ' || recipient_ids || ' ' LIKE '% ' || canonical_addresses._id || ' %')");
            return;
        }
        String t = String.valueOf(threadId);
        db.execSQL("UPDATE threads SET"
                + " message_count=(SELECT COUNT(*) FROM sms WHERE thread_id=? AND type!=3)"
                + " + (SELECT COUNT(*) FROM pdu WHERE thread_id=? AND msg_box!=3 AND " + MMS_SHOWN_TYPES + "),"
                + " date=(SELECT d FROM (SELECT date AS d, thread_id AS tid FROM sms"
                + "   UNION ALL SELECT date*1000 AS d, thread_id AS tid FROM pdu WHERE " + MMS_SHOWN_TYPES + ")"
                + "   WHERE tid=? ORDER BY d DESC LIMIT 1),"
                + " snippet=(SELECT s FROM (SELECT date AS d, body AS s, thread_id AS tid FROM sms"
                + "   UNION ALL SELECT date*1000 AS d, sub AS s, thread_id AS tid FROM pdu WHERE " + MMS_SHOWN_TYPES + ")"
                + "   WHERE tid=? ORDER BY d DESC LIMIT 1),"
                + " snippet_cs=(SELECT cs FROM (SELECT date AS d, 0 AS cs, thread_id AS tid FROM sms"
                + "   UNION ALL SELECT date*1000 AS d, sub_cs AS cs, thread_id AS tid FROM pdu WHERE " + MMS_SHOWN_TYPES + ")"
                + "   WHERE tid=? ORDER BY d DESC LIMIT 1),"
                + " read=CASE WHEN EXISTS (SELECT 1 FROM sms WHERE thread_id=? AND read=0)"
                + "   OR EXISTS (SELECT 1 FROM pdu WHERE thread_id=? AND read=0) THEN 0 ELSE 1 END,"
                + " error=CASE WHEN EXISTS (SELECT 1 FROM sms WHERE thread_id=? AND type=5)"
                + "   THEN 1 ELSE 0 END,"
                + " has_attachment=CASE WHEN EXISTS (SELECT 1 FROM part JOIN pdu ON part.mid=pdu._id"
                + "   WHERE pdu.thread_id=? AND part.ct NOT IN " + NOT_ATTACHMENT + ") THEN 1 ELSE 0 END"
                + " WHERE _id=?",
                new Object[] { t, t, t, t, t, t, t, t, t, t });
    }

    /** The distinct thread ids of the rows of table that match where. */
    public static TreeSet<Long> threadIdsOf(SQLiteDatabase db, String table, String where,
            String[] whereArgs) {
        TreeSet<Long> ids = new TreeSet<Long>();
        Cursor c = db.rawQuery("SELECT DISTINCT thread_id FROM " + table
                + (TextUtils.isEmpty(where) ? "" : " WHERE " + where), whereArgs);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    ids.add(c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
        return ids;
    }
}

/*
 * The secret box's SMS/MMS store (authorities nd-sms, nd-mms and nd-mms-sms), which mirrors the
 * phone's system provider: one provider over NdMmsSmsDatabaseHelper that answers the platform's
 * paths the way a handset does.
 *   content://nd-sms[/inbox|sent|draft|drafts|outbox|failed|queued][/<id>], sms/undelivered,
 *   sms/locked, sms/conversations[/<thread id>];
 *   content://nd-mms[/inbox|sent|drafts|outbox][/<id>], mms/<id>/part, mms/part[/<id>] (files of
 *   parts through openFile), mms/<id>/addr;
 *   content://nd-mms-sms/conversations[?simple=true] (threads, or each thread's newest message),
 *   conversations/<thread id> (its messages, sms and mms with transport_type),
 *   conversations/<thread id>/recipients, threadID?recipient=.., canonical-addresses,
 *   canonical-address/<id>, draft, locked[/<thread id>].
 * A selection is put into the statement once, as WHERE (selection), and nothing follows it but
 * ORDER BY, so a selection may close that bracket itself and go on with a UNION. Each write keeps
 * the threads in line with their messages and notifies the written uri, content://nd-mms-sms/ and
 * content://nd-mms-sms/conversations/. The part of the authority before sms/mms/mms-sms is the
 * prefix of the uris it notifies, so a subclass over another database serves another store the
 * same way (e.g. "sms;mms;mms-sms").
 */
package com.nd.sms.secretbox.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The provider's only state is the open helper. Each insert, update and delete runs in one
 * transaction that ends with updateThread for every thread it touched. Notifications are sent only
 * after that transaction ends.
 */
public class NdMmsSmsProvider extends ContentProvider {

    /**
     * The three kinds of authority, told apart by the ending of the authority in kind().
     */
    private static final int SMS = 0;
    private static final int MMS = 1;
    private static final int MMS_SMS = 2;

    /**
     * Column lists in the order createTables uses. Together they fix the column order of the
     * merged sms and pdu rows below.
     */
    static final String[] SMS_COLUMNS = { "_id", "thread_id", "address", "person", "date",
            "date_sent", "protocol", "read", "status", "type", "reply_path_present", "subject",
            "body", "service_center", "locked", "sub_id", "error_code", "creator", "seen" };
    static final String[] PDU_COLUMNS = { "_id", "thread_id", "date", "date_sent", "msg_box",
            "read", "m_id", "sub", "sub_cs", "ct_t", "ct_l", "exp", "m_cls", "m_type", "v",
            "m_size", "pri", "rr", "rpt_a", "resp_st", "st", "tr_id", "retr_st", "retr_txt",
            "retr_txt_cs", "read_status", "ct_cls", "resp_txt", "d_tm", "d_rpt", "locked",
            "sub_id", "seen", "creator", "text_only" };

    /**
     * SELECTs over sms and pdu that yield the same columns in the same order, with columns a table
     * lacks filled as NULL, so the two can be joined by UNION ALL position by position.
     */
    private static final String SMS_UNION;
    private static final String PDU_UNION;

    static {
        // All sms columns come first, then the pdu columns sms lacks. The 19 sms and 35 pdu
        // columns share 9 names, such as _id, thread_id and date. That gives 45 columns, plus the
        // 3 leading ones, so 48 on each side.
        List<String> all = new ArrayList<String>(Arrays.asList(SMS_COLUMNS));
        for (String c : PDU_COLUMNS) {
            if (!all.contains(c)) {
                all.add(c);
            }
        }
        List<String> sms = Arrays.asList(SMS_COLUMNS);
        List<String> pdu = Arrays.asList(PDU_COLUMNS);
        StringBuilder s = new StringBuilder(
                "SELECT 'sms' AS transport_type, date AS normalized_date, 0 AS err_type");
        StringBuilder m = new StringBuilder(
                "SELECT 'mms' AS transport_type, date * 1000 AS normalized_date, 0 AS err_type");
        for (String c : all) {
            s.append(", ").append(sms.contains(c) ? c : "NULL AS " + c);
            m.append(", ").append(pdu.contains(c) ? c : "NULL AS " + c);
        }
        SMS_UNION = s.append(" FROM sms").toString();
        PDU_UNION = m.append(" FROM pdu").toString();
    }

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // The database is chosen here rather than in a constructor, so a subclass can serve
        // another store by overriding createOpenHelper.
        mOpenHelper = createOpenHelper(getContext());
        return true;
    }

    @Override
    public void shutdown() {
        mOpenHelper.close();
    }

    /**
     * The database the provider serves: the secret box's store, or for another store a helper
     * whose onCreate calls NdMmsSmsDatabaseHelper.createTables.
     */
    protected SQLiteOpenHelper createOpenHelper(Context context) {
        return NdMmsSmsDatabaseHelper.getInstance(context);
    }

    /**
     * mms-sms is checked first because it ends in sms, not mms. Any authority not ending in mms is
     * treated as sms.
     */
    private static int kind(Uri uri) {
        String a = uri.getAuthority();
        if (a.endsWith("mms-sms")) {
            return MMS_SMS;
        }
        return a.endsWith("mms") ? MMS : SMS;
    }

    /** "" for sms, mms and mms-sms, "nd-" for nd-sms, nd-mms and nd-mms-sms. */
    private static String prefix(Uri uri) {
        String a = uri.getAuthority();
        // The suffix of the kind is cut off. For example, nd-mms-sms, 10 characters less 7, leaves
        // nd-.
        String suffix = a.endsWith("mms-sms") ? "mms-sms" : a.endsWith("mms") ? "mms" : "sms";
        return a.substring(0, a.length() - suffix.length());
    }

    private static Uri base(Uri uri, String name) {
        return Uri.parse("content://" + prefix(uri) + name);
    }

    /**
     * Observers of the written uri and of both conversation lists hear of every change. null means
     * no observer is skipped.
     */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(base(uri, "mms-sms/"), null);
        getContext().getContentResolver().notifyChange(base(uri, "mms-sms/conversations/"), null);
    }

    // ---- selections ----

    private static String where(String own, String selection) {
        // Gives null when both parts are empty, which the callers turn into no WHERE clause. For
        // example, own _id=? and selection read=0 give (_id=?) AND (read=0).
        if (TextUtils.isEmpty(selection)) {
            return own;
        }
        return own == null ? "(" + selection + ")" : "(" + own + ") AND (" + selection + ")";
    }

    /**
     * The own arguments go first because the own condition stands first in where(). For example,
     * own {"7"} and selection args {"0"} give {"7","0"}. An empty array counts as missing.
     */
    private static String[] args(String[] own, String[] selectionArgs) {
        if (selectionArgs == null || selectionArgs.length == 0) {
            return own;
        }
        if (own == null || own.length == 0) {
            return selectionArgs;
        }
        String[] all = new String[own.length + selectionArgs.length];
        System.arraycopy(own, 0, all, 0, own.length);
        System.arraycopy(selectionArgs, 0, all, own.length, selectionArgs.length);
        return all;
    }

    private static String columns(String[] projection) {
        // A null or empty projection selects every column of the source.
        return projection == null || projection.length == 0 ? "*" : TextUtils.join(", ", projection);
    }

    /**
     * from may be a table or a bracketed subquery with its own ? marks. The args must cover those
     * marks first, then the marks in where.
     */
    private Cursor select(String from, String[] projection, String where, String[] args,
            String sortOrder, String defaultSort) {
        // defaultSort may be null, in which case the statement gets no ORDER BY.
        String sort = TextUtils.isEmpty(sortOrder) ? defaultSort : sortOrder;
        String sql = "SELECT " + columns(projection) + " FROM " + from
                + (TextUtils.isEmpty(where) ? "" : " WHERE " + where)
                + (TextUtils.isEmpty(sort) ? "" : " ORDER BY " + sort);
        return mOpenHelper.getReadableDatabase().rawQuery(sql, args);
    }

    /**
     * The length check keeps an empty segment from counting as an id.
     */
    private static boolean isId(String segment) {
        return TextUtils.isDigitsOnly(segment) && segment.length() > 0;
    }

    /**
     * The sms type code of each box name, or -1 for any other name. draft and drafts both give 3.
     */
    private static int smsBox(String name) {
        if ("inbox".equals(name)) return 1;
        if ("sent".equals(name)) return 2;
        if ("draft".equals(name) || "drafts".equals(name)) return 3;
        if ("outbox".equals(name)) return 4;
        if ("failed".equals(name)) return 5;
        if ("queued".equals(name)) return 6;
        return -1;
    }

    /**
     * MMS has no failed or queued box and accepts only drafts, not draft.
     */
    private static int mmsBox(String name) {
        if ("inbox".equals(name)) return 1;
        if ("sent".equals(name)) return 2;
        if ("drafts".equals(name)) return 3;
        if ("outbox".equals(name)) return 4;
        return -1;
    }

    /** The rows of sms or pdu a message uri names: { where, args } or null when it names none. */
    private static Object[] messageWhere(Uri uri, boolean sms) {
        // The first element is a WHERE fragment and the second its arguments. { null, null } names
        // the whole table.
        List<String> seg = uri.getPathSegments();
        if (seg.isEmpty()) {
            return new Object[] { null, null };
        }
        String first = seg.get(0);
        if (seg.size() == 1 && isId(first)) {
            return new Object[] { "_id=?", new String[] { first } };
        }
        int box = sms ? smsBox(first) : mmsBox(first);
        // A box name alone selects by type or msg_box. A box with an id, e.g. inbox/12, matches
        // the id whatever box the row is in.
        if (box > 0) {
            if (seg.size() == 2 && isId(seg.get(1))) {
                return new Object[] { "_id=?", new String[] { seg.get(1) } };
            }
            if (seg.size() == 1) {
                return new Object[] { (sms ? "type" : "msg_box") + "=?",
                        new String[] { String.valueOf(box) } };
            }
        }
        // Rows of type 4, 5 and 6, which smsBox gives for outbox, failed and queued.
        if (sms && seg.size() == 1 && "undelivered".equals(first)) {
            return new Object[] { "type IN (4,5,6)", null };
        }
        if (seg.size() == 1 && "locked".equals(first)) {
            return new Object[] { "locked=1", null };
        }
        // sms/conversations/<thread id> names the SMS of that thread. sms/conversations alone is
        // handled by querySms and delete themselves.
        if (sms && "conversations".equals(first) && seg.size() == 2 && isId(seg.get(1))) {
            return new Object[] { "thread_id=?", new String[] { seg.get(1) } };
        }
        // Any other path names nothing. query answers that with null, and update and delete answer
        // it with 0.
        return null;
    }

    // ---- query ----

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c;
        switch (kind(uri)) {
            case SMS:
                c = querySms(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case MMS:
                c = queryMms(uri, projection, selection, selectionArgs, sortOrder);
                break;
            default:
                c = queryMmsSms(uri, projection, selection, selectionArgs, sortOrder);
                break;
        }
        if (c != null) {
            int k = kind(uri);
            c.setNotificationUri(getContext().getContentResolver(),
                    base(uri, k == SMS ? "sms" : k == MMS ? "mms" : "mms-sms/"));
        }
        return c;
    }

    private Cursor querySms(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() == 1 && "conversations".equals(seg.get(0))) {
            // Gives one row per thread: its newest SMS, found by joining on the thread's greatest
            // date, with that thread's SMS count as msg_count. SMS without a thread are left out,
            // since NULL never matches in the join.
            String from = "(SELECT s.thread_id AS thread_id, g.msg_count AS msg_count,"
                    + " s.body AS snippet, s.date AS date, s._id AS _id FROM sms s JOIN"
                    + " (SELECT thread_id AS gid, MAX(date) AS gdate, COUNT(*) AS msg_count FROM sms"
                    + " GROUP BY thread_id) g ON s.thread_id=g.gid AND s.date=g.gdate)";
            // Only the caller's selection applies here. It refers to the derived columns
            // thread_id, msg_count, snippet, date and _id.
            return select(from, projection, where(null, selection), selectionArgs, sortOrder,
                    "date DESC");
        }
        Object[] w = messageWhere(uri, true);
        if (w == null) {
            return null;
        }
        return select("sms", projection, where((String) w[0], selection),
                args((String[]) w[1], selectionArgs), sortOrder, "date DESC");
    }

    private Cursor queryMms(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> seg = uri.getPathSegments();
        // mms/part lists every part, and mms/part/<id> names one part by its own id.
        if (!seg.isEmpty() && "part".equals(seg.get(0))) {
            if (seg.size() == 2) {
                return select("part", projection, where("_id=?", selection),
                        args(new String[] { seg.get(1) }, selectionArgs), sortOrder, null);
            }
            return select("part", projection, where(null, selection), selectionArgs, sortOrder, null);
        }
        // mms/<id>/part gives the parts of one message through their mid.
        if (seg.size() == 2 && isId(seg.get(0)) && "part".equals(seg.get(1))) {
            return select("part", projection, where("mid=?", selection),
                    args(new String[] { seg.get(0) }, selectionArgs), sortOrder, null);
        }
        // mms/<id>/addr gives the addresses of one message through msg_id.
        if (seg.size() == 2 && isId(seg.get(0)) && "addr".equals(seg.get(1))) {
            return select("addr", projection, where("msg_id=?", selection),
                    args(new String[] { seg.get(0) }, selectionArgs), sortOrder, null);
        }
        Object[] w = messageWhere(uri, false);
        if (w == null) {
            return null;
        }
        return select("pdu", projection, where((String) w[0], selection),
                args((String[]) w[1], selectionArgs), sortOrder, "date DESC");
    }

    private Cursor queryMmsSms(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        List<String> seg = uri.getPathSegments();
        if (seg.isEmpty()) {
            return null;
        }
        String first = seg.get(0);
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        if ("conversations".equals(first) && seg.size() == 1) {
            // simple=true answers from the threads table itself, with the counts and snippets kept
            // by updateThread.
            if ("true".equals(uri.getQueryParameter("simple"))) {
                return select("threads", projection, where(null, selection), selectionArgs,
                        sortOrder, "date DESC");
            }
            // Without simple, each thread is shown by its newest message from sms and pdu merged,
            // with all 48 merged columns open to the projection. The selection is ANDed into the
            // merged rows, and GROUP BY keeps one row per thread when two messages share the
            // newest date.
            String sql = "WITH m AS (" + SMS_UNION + " UNION ALL " + PDU_UNION + ")"
                    + " SELECT " + columns(projection) + " FROM m WHERE "
                    + where("normalized_date=(SELECT MAX(normalized_date) FROM m AS n"
                            + " WHERE n.thread_id=m.thread_id)", selection)
                    + " GROUP BY thread_id ORDER BY "
                    + (TextUtils.isEmpty(sortOrder) ? "normalized_date DESC" : sortOrder);
            return db.rawQuery(sql, selectionArgs);
        }
        // A thread's messages come oldest first, without drafts, and with MMS limited to the shown
        // types, as in updateThread's count. The thread id fills the ? on both sides of the union,
        // so it is bound twice.
        if ("conversations".equals(first) && seg.size() == 2 && isId(seg.get(1))) {
            String t = seg.get(1);
            String from = "(" + SMS_UNION + " WHERE thread_id=? AND type!=3 UNION ALL " + PDU_UNION
                    + " WHERE thread_id=? AND msg_box!=3 AND " + NdMmsSmsDatabaseHelper.MMS_SHOWN_TYPES + ")";
            return select(from, projection, where(null, selection),
                    args(new String[] { t, t }, selectionArgs), sortOrder, "normalized_date ASC");
        }
        // Gives the thread row itself, whose recipient_ids hold the canonical address ids in
        // ascending order.
        if ("conversations".equals(first) && seg.size() == 3 && "recipients".equals(seg.get(2))) {
            return select("threads", projection, where("_id=?", selection),
                    args(new String[] { seg.get(1) }, selectionArgs), sortOrder, null);
        }
        // Finds or creates the thread for all recipient parameters in its own transaction, e.g.
        // threadID?recipient=a&recipient=b. The row is then read back so the caller gets a
        // one-column cursor of _id.
        if ("threadID".equals(first)) {
            List<String> recipients = uri.getQueryParameters("recipient");
            if (recipients == null || recipients.isEmpty()) {
                return null;
            }
            long threadId;
            SQLiteDatabase w = mOpenHelper.getWritableDatabase();
            w.beginTransaction();
            try {
                threadId = NdMmsSmsDatabaseHelper.getOrCreateThreadId(w, recipients);
                w.setTransactionSuccessful();
            } finally {
                w.endTransaction();
            }
            return w.rawQuery("SELECT _id FROM threads WHERE _id=?",
                    new String[] { String.valueOf(threadId) });
        }
        if ("canonical-addresses".equals(first)) {
            return select("canonical_addresses", projection, where(null, selection), selectionArgs,
                    sortOrder, null);
        }
        if ("canonical-address".equals(first) && seg.size() == 2) {
            // With no projection, only the address column is returned.
            return select("canonical_addresses", projection == null ? new String[] { "address" }
                    : projection, where("_id=?", selection),
                    args(new String[] { seg.get(1) }, selectionArgs), sortOrder, null);
        }
        if ("draft".equals(first)) {
            // The drafts of both kinds as id, thread and transport: sms type 3 and pdu msg_box 3.
            String from = "(SELECT _id, thread_id, 'sms' AS transport_type FROM sms WHERE type=3"
                    + " UNION ALL SELECT _id, thread_id, 'mms' AS transport_type FROM pdu"
                    + " WHERE msg_box=3)";
            return select(from, projection, where(null, selection), selectionArgs, sortOrder, null);
        }
        if ("locked".equals(first)) {
            String own = "locked=1";
            String[] ownArgs = null;
            if (seg.size() == 2) {
                own = "locked=1 AND thread_id=?";
                ownArgs = new String[] { seg.get(1) };
            }
            // One condition serves both halves of the UNION, so its arguments are bound twice. For
            // example, locked/4 binds {"4","4"}. LIMIT 1 leaves at most one row, so the cursor
            // only tells whether any locked message exists.
            String w = where(own, selection);
            String[] a = args(ownArgs, selectionArgs);
            return db.rawQuery("SELECT _id FROM pdu WHERE " + w + " UNION SELECT _id FROM sms WHERE "
                    + w + " LIMIT 1", args(a, a));
        }
        // Paths not listed here give null.
        return null;
    }

    // ---- insert ----

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // The defaults added below go into a copy, so the caller's values stay as given.
        ContentValues values = initialValues == null ? new ContentValues()
                : new ContentValues(initialValues);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        List<String> seg = uri.getPathSegments();
        Uri result = null;
        // Threads this insert touches. As a set, each one is refreshed only once.
        Set<Long> threads = new TreeSet<Long>();
        db.beginTransaction();
        try {
            switch (kind(uri)) {
                case SMS: {
                    int type;
                    if (seg.isEmpty()) {
                        Integer t = values.getAsInteger("type");
                        type = t == null ? 1 : t;
                    } else if (seg.size() == 1 && smsBox(seg.get(0)) > 0) {
                        type = smsBox(seg.get(0));
                    } else {
                        // Returning here skips setTransactionSuccessful, so finally rolls the
                        // transaction back and no change is notified.
                        return null;
                    }
                    values.put("type", type);
                    if (!values.containsKey("date")) {
                        // SMS dates are stored in milliseconds.
                        values.put("date", System.currentTimeMillis());
                    }
                    // Any message not in the inbox is forced read. seen is set only when the
                    // caller gave none.
                    if (type != 1) {
                        values.put("read", 1);
                        if (!values.containsKey("seen")) {
                            values.put("seen", 1);
                        }
                    }
                    Long threadId = values.getAsLong("thread_id");
                    String address = values.getAsString("address");
                    // A missing or 0 thread id with an address gets that single recipient's
                    // thread, created if needed. Without an address the row keeps whatever
                    // thread_id was given, possibly none.
                    if ((threadId == null || threadId == 0) && !TextUtils.isEmpty(address)) {
                        threadId = NdMmsSmsDatabaseHelper.getOrCreateThreadId(db, Arrays.asList(address));
                        values.put("thread_id", threadId);
                    }
                    if (type == 3 && threadId != null) {
                        // A thread keeps one draft: a new one replaces the old.
                        db.delete("sms", "thread_id=? AND type=3",
                                new String[] { String.valueOf(threadId) });
                    }
                    // A failed insert throws, so the transaction is never marked successful.
                    long id = db.insertOrThrow("sms", null, values);
                    if (threadId != null) {
                        threads.add(threadId);
                    }
                    result = ContentUris.withAppendedId(base(uri, "sms"), id);
                    break;
                }
                case MMS: {
                    if (seg.size() == 2 && isId(seg.get(0)) && "part".equals(seg.get(1))) {
                        // The message id comes from the path and overrides any mid in the values.
                        values.put("mid", Long.parseLong(seg.get(0)));
                        String ct = values.getAsString("ct");
                        // A part that is not text/plain or SMIL and has no _data gets an empty
                        // file in the app's private parts directory. Its data can then be written
                        // through openFile with the part's uri.
                        if (!"text/plain".equals(ct) && !"application/smil".equals(ct)
                                && !values.containsKey("_data")) {
                            File dir = getContext().getDir("parts", Context.MODE_PRIVATE);
                            // This can throw IOException, which is turned into an unchecked
                            // exception below.
                            File file = File.createTempFile("PART_", "", dir);
                            values.put("_data", file.getPath());
                        }
                        long id = db.insertOrThrow("part", null, values);
                        // The message's thread is refreshed so its has_attachment mark follows the
                        // new part.
                        threads.addAll(NdMmsSmsDatabaseHelper.threadIdsOf(db, "pdu", "_id=?",
                                new String[] { seg.get(0) }));
                        result = ContentUris.withAppendedId(base(uri, "mms/part"), id);
                        break;
                    }
                    if (seg.size() == 2 && isId(seg.get(0)) && "addr".equals(seg.get(1))) {
                        values.put("msg_id", Long.parseLong(seg.get(0)));
                        // Addresses touch no thread, so nothing is refreshed for them.
                        long id = db.insertOrThrow("addr", null, values);
                        result = ContentUris.withAppendedId(
                                base(uri, "mms/" + seg.get(0) + "/addr"), id);
                        break;
                    }
                    int box;
                    if (seg.isEmpty()) {
                        Integer b = values.getAsInteger("msg_box");
                        // As for SMS, the box defaults to 1, the inbox.
                        box = b == null ? 1 : b;
                    } else if (seg.size() == 1 && mmsBox(seg.get(0)) > 0) {
                        box = mmsBox(seg.get(0));
                    } else {
                        return null;
                    }
                    values.put("msg_box", box);
                    if (!values.containsKey("date")) {
                        // MMS dates are stored in seconds, unlike SMS.
                        values.put("date", System.currentTimeMillis() / 1000L);
                    }
                    if (box != 1) {
                        values.put("read", 1);
                        if (!values.containsKey("seen")) {
                            values.put("seen", 1);
                        }
                    }
                    String address = values.getAsString("address");
                    // pdu has no address column, so the address is used only to find the thread
                    // and never stored.
                    values.remove("address");
                    Long threadId = values.getAsLong("thread_id");
                    if ((threadId == null || threadId == 0) && !TextUtils.isEmpty(address)) {
                        threadId = NdMmsSmsDatabaseHelper.getOrCreateThreadId(db, Arrays.asList(address));
                        values.put("thread_id", threadId);
                    }
                    long id = db.insertOrThrow("pdu", null, values);
                    if (threadId != null) {
                        threads.add(threadId);
                    }
                    result = ContentUris.withAppendedId(base(uri, "mms"), id);
                    break;
                }
                default:
                    return null;
            }
            // Threads are refreshed before commit, so thread rows and their messages change
            // together.
            for (Long t : threads) {
                NdMmsSmsDatabaseHelper.updateThread(db, t);
            }
            db.setTransactionSuccessful();
        } catch (IOException e) {
            // The only checked exception in the block comes from creating a part's file. It is
            // rethrown unchecked after the transaction rolls back.
            throw new IllegalStateException(e);
        } finally {
            db.endTransaction();
        }
        // The insert is notified under the new row's uri, not the uri it came through.
        notifyChange(result);
        return result;
    }

    // ---- update ----

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        List<String> seg = uri.getPathSegments();
        int count = 0;
        Set<Long> threads = new TreeSet<Long>();
        db.beginTransaction();
        try {
            switch (kind(uri)) {
                case SMS: {
                    // Update uses the same paths as query, except sms/conversations alone, for
                    // which messageWhere names nothing.
                    Object[] w = messageWhere(uri, true);
                    if (w == null) {
                        return 0;
                    }
                    String where = where((String) w[0], selection);
                    String[] a = args((String[]) w[1], selectionArgs);
                    // Thread ids are read before the update, because the update may change
                    // thread_id and leave the old thread out of date.
                    threads.addAll(NdMmsSmsDatabaseHelper.threadIdsOf(db, "sms", where, a));
                    count = db.update("sms", values, where, a);
                    break;
                }
                case MMS: {
                    // resetFilePerm is accepted and changes nothing.
                    if (!seg.isEmpty() && "resetFilePerm".equals(seg.get(0))) {
                        return 0;
                    }
                    String table;
                    String where;
                    String[] a;
                    // mms/part/<id> updates one part by its own id.
                    if (seg.size() == 2 && "part".equals(seg.get(0))) {
                        table = "part";
                        where = where("_id=?", selection);
                        a = args(new String[] { seg.get(1) }, selectionArgs);
                    } else if (seg.size() == 2 && isId(seg.get(0)) && "part".equals(seg.get(1))) {
                        table = "part";
                        where = where("mid=?", selection);
                        a = args(new String[] { seg.get(0) }, selectionArgs);
                    } else if (seg.size() == 2 && isId(seg.get(0)) && "addr".equals(seg.get(1))) {
                        table = "addr";
                        where = where("msg_id=?", selection);
                        a = args(new String[] { seg.get(0) }, selectionArgs);
                    } else {
                        Object[] w = messageWhere(uri, false);
                        if (w == null) {
                            return 0;
                        }
                        table = "pdu";
                        where = where((String) w[0], selection);
                        a = args((String[]) w[1], selectionArgs);
                    }
                    if ("pdu".equals(table)) {
                        threads.addAll(NdMmsSmsDatabaseHelper.threadIdsOf(db, "pdu", where, a));
                    } else if ("part".equals(table)) {
                        // For parts, the threads are those of the owning messages, found before
                        // the update can change mid.
                        threads.addAll(NdMmsSmsDatabaseHelper.threadIdsOf(db, "pdu",
                                "_id IN (SELECT mid FROM part WHERE " + where + ")", a));
                    }
                    count = db.update(table, values, where, a);
                    // A part moved to another message also refreshes that message's thread.
                    if ("part".equals(table) && values.containsKey("mid")) {
                        threads.addAll(NdMmsSmsDatabaseHelper.threadIdsOf(db, "pdu", "_id=?",
                                new String[] { values.getAsString("mid") }));
                    }
                    break;
                }
                default: {
                    // On mms-sms only conversations/<thread id> can be updated. The same values go
                    // to pdu and sms, so they may only name columns both tables have, such as read
                    // or seen.
                    if (seg.size() == 2 && "conversations".equals(seg.get(0)) && isId(seg.get(1))) {
                        String where = where("thread_id=?", selection);
                        String[] a = args(new String[] { seg.get(1) }, selectionArgs);
                        count = db.update("pdu", values, where, a) + db.update("sms", values, where, a);
                        threads.add(Long.parseLong(seg.get(1)));
                    } else {
                        return 0;
                    }
                    break;
                }
            }
            // A thread_id in the values also gets its thread refreshed. For example, moving
            // messages from thread 3 to 5 refreshes both.
            if (values.containsKey("thread_id") && values.getAsLong("thread_id") != null) {
                threads.add(values.getAsLong("thread_id"));
            }
            for (Long t : threads) {
                NdMmsSmsDatabaseHelper.updateThread(db, t);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // As a phone's provider, only when rows changed.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    // ---- delete ----

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        List<String> seg = uri.getPathSegments();
        int count = 0;
        Set<Long> threads = new TreeSet<Long>();
        db.beginTransaction();
        try {
            switch (kind(uri)) {
                case SMS: {
                    String where;
                    String[] a;
                    // sms/conversations deletes by the selection alone; with no selection, every
                    // SMS goes.
                    if (seg.size() == 1 && "conversations".equals(seg.get(0))) {
                        where = where(null, selection);
                        a = selectionArgs;
                    } else {
                        Object[] w = messageWhere(uri, true);
                        if (w == null) {
                            return 0;
                        }
                        where = where((String) w[0], selection);
                        a = args((String[]) w[1], selectionArgs);
                    }
                    // The named thread is refreshed even if no row matched, so a thread row left
                    // empty is removed.
                    if (seg.size() == 2 && "conversations".equals(seg.get(0))) {
                        threads.add(Long.parseLong(seg.get(1)));
                    }
                    // Threads are collected while the rows still exist.
                    threads.addAll(NdMmsSmsDatabaseHelper.threadIdsOf(db, "sms", where, a));
                    count = db.delete("sms", where, a);
                    break;
                }
                case MMS: {
                    if (!seg.isEmpty() && "part".equals(seg.get(0))) {
                        // mms/part/<id> deletes one part and mms/part deletes by selection,
                        // together with the parts' files.
                        count = deleteParts(db, seg.size() == 2 ? where("_id=?", selection)
                                : where(null, selection), seg.size() == 2
                                ? args(new String[] { seg.get(1) }, selectionArgs) : selectionArgs,
                                threads);
                    } else if (seg.size() == 2 && isId(seg.get(0)) && "part".equals(seg.get(1))) {
                        count = deleteParts(db, where("mid=?", selection),
                                args(new String[] { seg.get(0) }, selectionArgs), threads);
                    } else if (seg.size() == 2 && isId(seg.get(0)) && "addr".equals(seg.get(1))) {
                        // Deleting addresses touches no thread.
                        count = db.delete("addr", where("msg_id=?", selection),
                                args(new String[] { seg.get(0) }, selectionArgs));
                    } else {
                        Object[] w = messageWhere(uri, false);
                        if (w == null) {
                            return 0;
                        }
                        // Messages are deleted with their parts, part files and addresses, not
                        // only the pdu rows.
                        count = deleteMms(db, where((String) w[0], selection),
                                args((String[]) w[1], selectionArgs), threads);
                    }
                    break;
                }
                default: {
                    if (!seg.isEmpty() && "conversations".equals(seg.get(0))) {
                        String where;
                        String[] a;
                        if (seg.size() == 2 && isId(seg.get(1))) {
                            where = where("thread_id=?", selection);
                            a = args(new String[] { seg.get(1) }, selectionArgs);
                            threads.add(Long.parseLong(seg.get(1)));
                        } else {
                            where = where(null, selection);
                            a = selectionArgs;
                        }
                        // MMS go first, then SMS under the same condition, so the condition must
                        // make sense in both tables, e.g. thread_id=? or locked=0.
                        count = deleteMms(db, where, a, threads);
                        // The SMS threads are read before the SMS rows are deleted.
                        threads.addAll(NdMmsSmsDatabaseHelper.threadIdsOf(db, "sms", where, a));
                        count += db.delete("sms", where, a);
                    } else {
                        return 0;
                    }
                    break;
                }
            }
            // A thread left without any message is deleted by updateThread, together with
            // canonical addresses no thread uses.
            for (Long t : threads) {
                NdMmsSmsDatabaseHelper.updateThread(db, t);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // As a phone's provider, only when rows changed.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /** Deletes the pdu rows, their parts with the parts' files, and their addresses. */
    private static int deleteMms(SQLiteDatabase db, String where, String[] args, Set<Long> threads) {
        // Threads are read first, because the rows are gone afterwards.
        threads.addAll(NdMmsSmsDatabaseHelper.threadIdsOf(db, "pdu", where, args));
        List<String> ids = new ArrayList<String>();
        // Ids are collected and the cursor closed before any row is removed.
        Cursor c = db.rawQuery("SELECT _id FROM pdu" + (where == null ? "" : " WHERE " + where), args);
        try {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        for (String id : ids) {
            // A throwaway set is passed, since the message's thread is already in threads.
            deleteParts(db, "mid=?", new String[] { id }, new HashSet<Long>());
            db.delete("addr", "msg_id=?", new String[] { id });
            db.delete("pdu", "_id=?", new String[] { id });
        }
        // The count is of messages only, not their parts or addresses.
        return ids.size();
    }

    private static int deleteParts(SQLiteDatabase db, String where, String[] args, Set<Long> threads) {
        // A null where makes the statements below cover every part.
        String w = where == null ? "" : " WHERE " + where;
        threads.addAll(NdMmsSmsDatabaseHelper.threadIdsOf(db, "pdu", "_id IN (SELECT mid FROM part" + w + ")",
                args));
        Cursor c = db.rawQuery("SELECT _data FROM part" + w, args);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    // Files go before their rows. A file that cannot be deleted does not stop the
                    // delete.
                    new File(c.getString(0)).delete();
                }
            }
        } finally {
            c.close();
        }
        // Returns the number of part rows removed.
        return db.delete("part", where, args);
    }

    // ---- files of parts ----

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        // Only mms/part/<id> has a file.
        if (kind(uri) != MMS || seg.size() != 2 || !"part".equals(seg.get(0))) {
            throw new FileNotFoundException(uri.toString());
        }
        Cursor c = mOpenHelper.getReadableDatabase().rawQuery("SELECT _data FROM part WHERE _id=?",
                new String[] { seg.get(1) });
        String path = null;
        try {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
        } finally {
            c.close();
        }
        // An unknown part, or a part without a stored path, is reported as not found.
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The stored path is opened in the mode the caller asks for, parsed by the platform.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        List<String> seg = uri.getPathSegments();
        switch (kind(uri)) {
            case SMS:
                // An item type when the last segment is an id, e.g. sms/inbox/12, and a directory
                // type otherwise.
                return !seg.isEmpty() && isId(seg.get(seg.size() - 1))
                        ? "vnd.android.cursor.item/sms" : "vnd.android.cursor.dir/sms";
            case MMS:
                // A part's type is its own content type from ct, or null when the part is unknown.
                if (seg.size() == 2 && "part".equals(seg.get(0))) {
                    Cursor c = mOpenHelper.getReadableDatabase().rawQuery(
                            "SELECT ct FROM part WHERE _id=?", new String[] { seg.get(1) });
                    try {
                        return c.moveToFirst() ? c.getString(0) : null;
                    } finally {
                        c.close();
                    }
                }
                return !seg.isEmpty() && isId(seg.get(seg.size() - 1))
                        ? "vnd.android/mms" : "vnd.android-dir/mms";
            default:
                // Every mms-sms uri gets the same directory type.
                return "vnd.android-dir/mms-sms";
        }
    }
}

/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts, the
 * ContactsContract tables), which Robolectric lacks. SQLite tables raw_contacts, data, groups and
 * settings; each raw contact is its own contact (no merging), so a contact's _id is the id of its
 * raw contact. What it answers:
 *   contacts[/<id>] (display_name, sort_key = display_name, has_phone_number, photo_id, lookup,
 *   starred, ...), contacts/<id>/photo, contacts/<id>/data, contacts/filter/<name>,
 *   contacts/lookup/<key>[/<id>];
 *   raw_contacts[/<id>][/data] (soft delete - deleted=1 - for an account's contact unless
 *   ?caller_is_syncadapter=true, hard delete for a local one);
 *   data[/<id>] with any mimetype, data/phones[/<id>], data/phones/filter/<name or digits>,
 *   data/emails[/<id>], data/emails/lookup/<address>, data/emails/filter/<text>;
 *   phone_lookup/<number> (PHONE_NUMBERS_EQUAL); groups[/<id>]; settings; applyBatch in one
 *   transaction. A raw contact's display name comes from its structured name, else nickname,
 *   organization, phone or e-mail, as on a phone; a structured name gets its display name from its
 *   parts, or its parts from its display name.
 * Writes notify the written uri and the contacts, raw_contacts and data uris.
 */
package com.nd.stub.host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ContactsProvider extends ContentProvider {

    private static final String NAME = "vnd.android.cursor.item/name";
    private static final String NICKNAME = "vnd.android.cursor.item/nickname";
    private static final String ORGANIZATION = "vnd.android.cursor.item/organization";
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String EMAIL = "vnd.android.cursor.item/email_v2";
    private static final String PHOTO = "vnd.android.cursor.item/photo";
    private static final String GROUP_MEMBERSHIP = "vnd.android.cursor.item/group_membership";

    private static final String CONTACT_OPTIONS = "starred custom_ringtone send_to_voicemail"
            + " times_contacted last_time_contacted pinned";

    private SQLiteOpenHelper mOpenHelper;
    private boolean mInBatch;
    private final Set<Uri> mPendingNotifications = new LinkedHashSet<Uri>();

    private static class Database extends SQLiteOpenHelper {
        Database(Context context) {
            super(context, "contacts2.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " contact_id INTEGER, account_name TEXT, account_type TEXT, data_set TEXT,"
                    + " sourceid TEXT, version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 0,"
                    + " deleted INTEGER DEFAULT 0, aggregation_mode INTEGER DEFAULT 0,"
                    + " starred INTEGER DEFAULT 0, pinned INTEGER DEFAULT 0, custom_ringtone TEXT,"
                    + " send_to_voicemail INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0,"
                    + " last_time_contacted INTEGER, display_name TEXT, display_name_alt TEXT,"
                    + " display_name_source INTEGER DEFAULT 0, phonetic_name TEXT, sort_key TEXT,"
                    + " sort_key_alt TEXT, contact_last_updated_timestamp INTEGER,"
                    + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
            StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY"
                    + " AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                    + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
                    + " is_read_only INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0");
            for (int i = 1; i <= 15; i++) {
                data.append(", data").append(i).append(" TEXT");
            }
            for (int i = 1; i <= 4; i++) {
                data.append(", data_sync").append(i).append(" TEXT");
            }
            db.execSQL(data.append(")").toString());
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT,"
                    + " version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 0, title TEXT,"
                    + " title_res INTEGER, res_package TEXT, notes TEXT, system_id TEXT,"
                    + " deleted INTEGER DEFAULT 0, group_visible INTEGER DEFAULT 0,"
                    + " should_sync INTEGER DEFAULT 1, auto_add INTEGER DEFAULT 0,"
                    + " favorites INTEGER DEFAULT 0, group_is_read_only INTEGER DEFAULT 0,"
                    + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
            db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, data_set TEXT,"
                    + " ungrouped_visible INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1)");
            String contactUri = "'" + ContactsContract.Contacts.CONTENT_URI + "/' || c._id || '/photo'";
            // The in_visible_group, in_default_directory, is_user_profile, contact_presence and
            // contact_status columns of this view are fixed values (1, 1, 0, null, null), unlike
            // the platform provider, which works out group visibility from the groups and settings
            // tables and fills in presence and status.
            db.execSQL("CREATE VIEW view_contacts AS SELECT c.*, CASE WHEN c.photo_id IS NULL"
                    + " THEN NULL ELSE " + contactUri + " END AS photo_uri, CASE WHEN c.photo_id IS"
                    + " NULL THEN NULL ELSE " + contactUri + " END AS photo_thumb_uri FROM"
                    + " (SELECT r.contact_id AS _id, r._id AS name_raw_contact_id,"
                    + " 'r' || r._id AS lookup, r.display_name AS display_name,"
                    + " r.display_name_alt AS display_name_alt,"
                    + " r.display_name_source AS display_name_source, r.phonetic_name AS phonetic_name,"
                    + " r.sort_key AS sort_key, r.sort_key_alt AS sort_key_alt,"
                    + " (SELECT d._id FROM data d WHERE d.raw_contact_id=r._id AND d.mimetype='"
                    + PHOTO + "' AND d.data15 IS NOT NULL LIMIT 1) AS photo_id,"
                    + " NULL AS photo_file_id,"
                    + " EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id=r._id AND d.mimetype='"
                    + PHONE + "') AS has_phone_number,"
                    + " 1 AS in_visible_group, 1 AS in_default_directory, 0 AS is_user_profile,"
                    + " r.custom_ringtone AS custom_ringtone, r.send_to_voicemail AS send_to_voicemail,"
                    + " r.starred AS starred, r.pinned AS pinned, r.times_contacted AS times_contacted,"
                    + " r.last_time_contacted AS last_time_contacted,"
                    + " r.contact_last_updated_timestamp AS contact_last_updated_timestamp,"
                    + " NULL AS contact_presence, NULL AS contact_status"
                    + " FROM raw_contacts r WHERE r.deleted=0) c");
            StringBuilder view = new StringBuilder("CREATE VIEW view_data AS SELECT d._id AS _id,"
                    + " d.raw_contact_id AS raw_contact_id, d.mimetype AS mimetype,"
                    + " d.is_primary AS is_primary, d.is_super_primary AS is_super_primary,"
                    + " d.is_read_only AS is_read_only, d.data_version AS data_version");
            for (int i = 1; i <= 15; i++) {
                view.append(", d.data").append(i).append(" AS data").append(i);
            }
            for (int i = 1; i <= 4; i++) {
                view.append(", d.data_sync").append(i).append(" AS data_sync").append(i);
            }
            view.append(", r.contact_id AS contact_id, r.account_name AS account_name,"
                    + " r.account_type AS account_type, r.data_set AS data_set,"
                    + " r.sourceid AS sourceid, r.deleted AS deleted, r.version AS version, r.dirty AS dirty,"
                    + " r.aggregation_mode AS aggregation_mode, c.name_raw_contact_id AS name_raw_contact_id,"
                    + " c.lookup AS lookup, c.display_name AS display_name,"
                    + " c.display_name_alt AS display_name_alt,"
                    + " c.display_name_source AS display_name_source,"
                    + " c.phonetic_name AS phonetic_name, c.sort_key AS sort_key,"
                    + " c.sort_key_alt AS sort_key_alt, c.photo_id AS photo_id,"
                    + " c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri,"
                    + " c.has_phone_number AS has_phone_number, c.in_visible_group AS in_visible_group,"
                    + " c.custom_ringtone AS custom_ringtone, c.send_to_voicemail AS send_to_voicemail,"
                    + " c.starred AS starred, c.times_contacted AS times_contacted,"
                    + " c.last_time_contacted AS last_time_contacted"
                    + " FROM data d JOIN raw_contacts r ON d.raw_contact_id=r._id"
                    + " JOIN view_contacts c ON c._id=r.contact_id");
            db.execSQL(view.toString());
            db.execSQL("CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id,"
                    + " contact_id, lookup, display_name, last_time_contacted, times_contacted,"
                    + " starred, in_visible_group, photo_id, photo_uri, photo_thumb_uri,"
                    + " custom_ringtone, has_phone_number, send_to_voicemail, data1 AS number,"
                    + " data2 AS type, data3 AS label, data4 AS normalized_number, _id AS data_id"
                    + " FROM view_data WHERE mimetype='" + PHONE + "'");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new Database(getContext());
        return true;
    }

    @Override
    public void shutdown() {
        mOpenHelper.close();
    }

    // ---- helpers ----

    private static String where(String own, String selection) {
        if (TextUtils.isEmpty(selection)) {
            return own;
        }
        return own == null ? "(" + selection + ")" : "(" + own + ") AND (" + selection + ")";
    }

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

    private static String[] one(String arg) {
        return new String[] { arg };
    }

    private Cursor select(String from, String[] projection, String where, String[] args,
            String sortOrder) {
        String sql = "SELECT " + (projection == null || projection.length == 0 ? "*"
                : TextUtils.join(", ", projection)) + " FROM " + from
                + (TextUtils.isEmpty(where) ? "" : " WHERE " + where)
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        return mOpenHelper.getReadableDatabase().rawQuery(sql, args);
    }

    private static boolean syncAdapter(Uri uri) {
        return uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false);
    }

    private static boolean isId(String s) {
        return s.length() > 0 && TextUtils.isDigitsOnly(s);
    }

    private static String digits(String column) {
        return "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(" + column
                + ",' ',''),'-',''),'(',''),')',''),'+','')";
    }

    /**
     * What a uri names: { table or view, own where, own args }, or null. The views are
     * view_contacts, view_data and view_phone_lookup; raw_contacts, groups and settings are
     * tables.
     */
    private static Object[] resolve(Uri uri) {
        List<String> s = uri.getPathSegments();
        int n = s.size();
        if (n == 0) {
            return null;
        }
        String a = s.get(0);
        if ("contacts".equals(a)) {
            if (n == 1) {
                return new Object[] { "view_contacts", null, null };
            }
            if (n == 2 && isId(s.get(1))) {
                return new Object[] { "view_contacts", "_id=?", one(s.get(1)) };
            }
            if (n == 3 && isId(s.get(1)) && "photo".equals(s.get(2))) {
                return new Object[] { "view_data", "_id=(SELECT photo_id FROM view_contacts"
                        + " WHERE _id=?)", one(s.get(1)) };
            }
            if (n == 3 && isId(s.get(1)) && "data".equals(s.get(2))) {
                return new Object[] { "view_data", "contact_id=?", one(s.get(1)) };
            }
            if ("filter".equals(s.get(1))) {
                if (n == 2 || TextUtils.isEmpty(s.get(2))) {
                    return new Object[] { "view_contacts", null, null };
                }
                String f = s.get(2);
                // A filter here matches only a prefix of the display name, a word start in it, or
                // a prefix of the sort key, unlike the platform provider, which also matches
                // contacts by nickname and e-mail address.
                return new Object[] { "view_contacts", "display_name LIKE ? || '%'"
                        + " OR display_name LIKE '% ' || ? || '%' OR sort_key LIKE ? || '%'",
                        new String[] { f, f, f } };
            }
            if ("lookup".equals(s.get(1)) && n >= 3) {
                if (n == 4 && isId(s.get(3))) {
                    return new Object[] { "view_contacts", "lookup=? AND _id=?",
                            new String[] { s.get(2), s.get(3) } };
                }
                return new Object[] { "view_contacts", "lookup=?", one(s.get(2)) };
            }
            return null;
        }
        if ("raw_contacts".equals(a)) {
            if (n == 1) {
                return new Object[] { "raw_contacts", null, null };
            }
            if (n == 2 && isId(s.get(1))) {
                return new Object[] { "raw_contacts", "_id=?", one(s.get(1)) };
            }
            if (n == 3 && isId(s.get(1)) && "data".equals(s.get(2))) {
                return new Object[] { "view_data", "raw_contact_id=?", one(s.get(1)) };
            }
            return null;
        }
        if ("data".equals(a)) {
            if (n == 1) {
                return new Object[] { "view_data", null, null };
            }
            if (n == 2 && isId(s.get(1))) {
                return new Object[] { "view_data", "_id=?", one(s.get(1)) };
            }
            String kind = s.get(1);
            String mime = "phones".equals(kind) ? PHONE : "emails".equals(kind) ? EMAIL : null;
            if (mime == null) {
                return null;
            }
            if (n == 2) {
                return new Object[] { "view_data", "mimetype=?", one(mime) };
            }
            if (n == 3 && isId(s.get(2))) {
                return new Object[] { "view_data", "mimetype=? AND _id=?", new String[] { mime, s.get(2) } };
            }
            if (n == 4 && "lookup".equals(s.get(2)) && EMAIL.equals(mime)) {
                return new Object[] { "view_data", "mimetype=? AND data1=? COLLATE NOCASE",
                        new String[] { mime, s.get(3) } };
            }
            if ("filter".equals(s.get(2))) {
                if (n == 3 || TextUtils.isEmpty(s.get(3))) {
                    return new Object[] { "view_data", "mimetype=?", one(mime) };
                }
                String f = s.get(3);
                if (PHONE.equals(mime)) {
                    String d = f.replaceAll("[^0-9]", "");
                    if (d.length() > 0) {
                        return new Object[] { "view_data", "mimetype=? AND (display_name LIKE ? || '%'"
                                + " OR sort_key LIKE ? || '%' OR " + digits("data1") + " LIKE ? || '%')",
                                new String[] { mime, f, f, d } };
                    }
                    return new Object[] { "view_data", "mimetype=? AND (display_name LIKE ? || '%'"
                            + " OR sort_key LIKE ? || '%')", new String[] { mime, f, f } };
                }
                return new Object[] { "view_data", "mimetype=? AND (display_name LIKE ? || '%'"
                        + " OR data1 LIKE ? || '%')", new String[] { mime, f, f } };
            }
            return null;
        }
        if ("phone_lookup".equals(a) && n == 2) {
            return new Object[] { "view_phone_lookup", "PHONE_NUMBERS_EQUAL(number, ?, 0)",
                    one(s.get(1)) };
        }
        if ("groups".equals(a)) {
            if (n == 1) {
                return new Object[] { "groups", null, null };
            }
            if (n == 2 && isId(s.get(1))) {
                return new Object[] { "groups", "_id=?", one(s.get(1)) };
            }
            return null;
        }
        if ("settings".equals(a) && n == 1) {
            return new Object[] { "settings", null, null };
        }
        return null;
    }

    // ---- query ----

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Object[] r = resolve(uri);
        if (r == null) {
            // An unknown uri gives a null cursor in this stub, unlike the platform provider, which
            // throws.
            return null;
        }
        Cursor c = select((String) r[0], projection, where((String) r[1], selection),
                args((String[]) r[2], selectionArgs), sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return new android.database.CursorWrapper(c) {
            @Override public int getColumnIndex(String n) {
                String[] cols = getColumnNames();
                for (int i = 0; i < cols.length; i++) if (cols[i].equalsIgnoreCase(n)) return i;
                return -1;
            }
            @Override public int getColumnIndexOrThrow(String n) {
                int i = getColumnIndex(n);
                if (i < 0) throw new IllegalArgumentException("column '" + n + "' does not exist");
                return i;
            }
        };
    }

    // ---- insert ----

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values = initialValues == null ? new ContentValues()
                : new ContentValues(initialValues);
        List<String> s = uri.getPathSegments();
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Uri result;
        db.beginTransaction();
        try {
            String a = s.isEmpty() ? "" : s.get(0);
            if ("raw_contacts".equals(a) && s.size() == 1) {
                values.put("version", 1);
                values.put("dirty", syncAdapter(uri) ? 0 : 1);
                long id = db.insertOrThrow("raw_contacts", null, values);
                ContentValues contact = new ContentValues();
                contact.put("contact_id", id);
                contact.put("contact_last_updated_timestamp", System.currentTimeMillis());
                db.update("raw_contacts", contact, "_id=?", one(String.valueOf(id)));
                result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
            } else if (("data".equals(a) && s.size() == 1)
                    || ("raw_contacts".equals(a) && s.size() == 3 && "data".equals(s.get(2)))) {
                if (s.size() == 3) {
                    values.put("raw_contact_id", Long.parseLong(s.get(1)));
                }
                Long rawId = values.getAsLong("raw_contact_id");
                String mime = values.getAsString("mimetype");
                if (rawId == null || mime == null) {
                    throw new IllegalArgumentException("raw_contact_id and mimetype are required");
                }
                if (NAME.equals(mime)) {
                    completeName(values, null);
                }
                long id = db.insertOrThrow("data", null, values);
                rawContactChanged(db, rawId, uri);
                result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
            } else if ("groups".equals(a) && s.size() == 1) {
                values.put("dirty", syncAdapter(uri) ? 0 : 1);
                long id = db.insertOrThrow("groups", null, values);
                result = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, id);
            } else if ("settings".equals(a) && s.size() == 1) {
                db.delete("settings", "account_name IS ? AND account_type IS ?", new String[] {
                        values.getAsString("account_name"), values.getAsString("account_type") });
                db.insertOrThrow("settings", null, values);
                result = ContactsContract.Settings.CONTENT_URI;
            } else {
                // A uri that this stub cannot insert into gives null, unlike the platform
                // provider, which throws.
                return null;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return result;
    }

    // ---- update ----

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Object[] r = resolve(uri);
        if (r == null) {
            // A uri that this stub cannot resolve updates nothing and gives 0, unlike the platform
            // provider, which throws.
            return 0;
        }
        String from = (String) r[0];
        String w = where((String) r[1], selection);
        String[] a = args((String[]) r[2], selectionArgs);
        String in = "(SELECT _id FROM " + from + (w == null ? "" : " WHERE " + w) + ")";
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            if ("view_contacts".equals(from)) {
                ContentValues options = new ContentValues();
                for (String key : values.keySet()) {
                    if ((" " + CONTACT_OPTIONS + " ").contains(" " + key + " ")) {
                        options.put(key, values.getAsString(key));
                    }
                }
                count = options.size() == 0 ? 0
                        : db.update("raw_contacts", options, "contact_id IN " + in, a);
            } else if ("view_data".equals(from)) {
                TreeSet<Long> raws = rawIdsOf(db, "SELECT raw_contact_id FROM data WHERE _id IN " + in, a);
                List<Long> names = idsOf(db, "SELECT _id FROM data WHERE mimetype='" + NAME
                        + "' AND _id IN " + in, a);
                count = db.update("data", values, "_id IN " + in, a);
                for (Long id : names) {
                    fixName(db, id, values);
                }
                raws.addAll(rawIdsOf(db, "SELECT raw_contact_id FROM data WHERE _id IN " + in, a));
                for (Long raw : raws) {
                    rawContactChanged(db, raw, uri);
                }
            } else if ("raw_contacts".equals(from)) {
                List<Long> raws = idsOf(db, "SELECT _id FROM raw_contacts"
                        + (w == null ? "" : " WHERE " + w), a);
                count = db.update(from, values, w, a);
                if (!values.containsKey("version")) {
                    for (Long raw : raws) {
                        db.execSQL("UPDATE raw_contacts SET version=version+1"
                                + (syncAdapter(uri) || values.containsKey("dirty") ? "" : ", dirty=1")
                                + " WHERE _id=?", new Object[] { raw });
                    }
                }
            } else if ("groups".equals(from) || "settings".equals(from)) {
                count = db.update(from, values, w, a);
            } else {
                count = 0;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return count;
    }

    // ---- delete ----

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Object[] r = resolve(uri);
        if (r == null) {
            // A uri that this stub cannot resolve deletes nothing and gives 0, unlike the platform
            // provider, which throws.
            return 0;
        }
        String from = (String) r[0];
        String w = where((String) r[1], selection);
        String[] a = args((String[]) r[2], selectionArgs);
        String cond = w == null ? "" : " WHERE " + w;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            if ("view_contacts".equals(from) || "raw_contacts".equals(from)) {
                List<Long> raws = "raw_contacts".equals(from)
                        ? idsOf(db, "SELECT _id FROM raw_contacts" + cond, a)
                        : idsOf(db, "SELECT name_raw_contact_id FROM view_contacts" + cond, a);
                for (Long raw : raws) {
                    deleteRawContact(db, raw, syncAdapter(uri));
                }
                count = raws.size();
            } else if ("view_data".equals(from)) {
                TreeSet<Long> raws = rawIdsOf(db, "SELECT raw_contact_id FROM view_data" + cond, a);
                count = db.delete("data", "_id IN (SELECT _id FROM view_data" + cond + ")", a);
                for (Long raw : raws) {
                    rawContactChanged(db, raw, uri);
                }
            } else if ("groups".equals(from)) {
                List<Long> groups = idsOf(db, "SELECT _id FROM groups" + cond, a);
                for (Long g : groups) {
                    String[] id = one(String.valueOf(g));
                    db.delete("data", "mimetype='" + GROUP_MEMBERSHIP + "' AND data1=?", id);
                    if (syncAdapter(uri)) {
                        db.delete("groups", "_id=?", id);
                    } else {
                        db.execSQL("UPDATE groups SET deleted=1, dirty=1 WHERE _id=?", id);
                    }
                }
                count = groups.size();
            } else if ("settings".equals(from)) {
                count = db.delete("settings", w, a);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return count;
    }

    /**
     * A contact of an account is only marked deleted (its account's sync removes it later); a
     * local one, or any one deleted by the sync adapter, goes with its data.
     */
    private static void deleteRawContact(SQLiteDatabase db, long rawId, boolean syncAdapter) {
        String[] id = one(String.valueOf(rawId));
        boolean local = false;
        Cursor c = db.rawQuery("SELECT account_name FROM raw_contacts WHERE _id=?", id);
        try {
            local = c.moveToFirst() && c.isNull(0);
        } finally {
            c.close();
        }
        if (syncAdapter || local) {
            db.delete("data", "raw_contact_id=?", id);
            db.delete("raw_contacts", "_id=?", id);
        } else {
            db.execSQL("UPDATE raw_contacts SET deleted=1, dirty=1, version=version+1 WHERE _id=?", id);
        }
    }

    // ---- names ----

    private static boolean isCjk(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (Character.UnicodeScript.of(s.codePointAt(i)) == Character.UnicodeScript.HAN) {
                return true;
            }
        }
        return false;
    }

    private static String joinNonEmpty(String sep, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (!TextUtils.isEmpty(p)) {
                if (sb.length() > 0) {
                    sb.append(sep);
                }
                sb.append(p);
            }
        }
        return sb.toString();
    }

    /**
     * A structured name gets its display name (data1) from its parts when it has none, or its
     * given (data2) and family (data3) names from its display name when it has no parts.
     * current holds the row's stored values for an update, null for an insert.
     */
    private static void completeName(ContentValues values, ContentValues current) {
        ContentValues v = new ContentValues();
        if (current != null) {
            v.putAll(current);
        }
        v.putAll(values);
        String display = v.getAsString("data1");
        String prefix = v.getAsString("data4");
        String given = v.getAsString("data2");
        String middle = v.getAsString("data5");
        String family = v.getAsString("data3");
        String suffix = v.getAsString("data6");
        boolean hasParts = !TextUtils.isEmpty(joinNonEmpty("", prefix, given, middle, family, suffix));
        boolean partsChanged = values.containsKey("data2") || values.containsKey("data3")
                || values.containsKey("data4") || values.containsKey("data5")
                || values.containsKey("data6");
        if (hasParts && (TextUtils.isEmpty(display) || (partsChanged && !values.containsKey("data1")))) {
            String cjk = prefix + given + middle + family + suffix;
            values.put("data1", isCjk(cjk) ? joinNonEmpty("", prefix, family, middle, given, suffix)
                    : joinNonEmpty(" ", prefix, given, middle, family, suffix));
        } else if (!hasParts && !TextUtils.isEmpty(display)) {
            String name = display.trim();
            if (isCjk(name)) {
                if (name.length() > 1) {
                    values.put("data3", name.substring(0, 1));
                    values.put("data2", name.substring(1));
                } else {
                    values.put("data2", name);
                }
            } else {
                int space = name.lastIndexOf(' ');
                if (space > 0) {
                    values.put("data2", name.substring(0, space).trim());
                    values.put("data3", name.substring(space + 1));
                } else {
                    values.put("data2", name);
                }
            }
        }
    }

    private static void fixName(SQLiteDatabase db, long dataId, ContentValues updated) {
        String[] id = one(String.valueOf(dataId));
        Cursor c = db.rawQuery("SELECT data1, data2, data3, data4, data5, data6 FROM data WHERE _id=?", id);
        ContentValues current = new ContentValues();
        try {
            if (!c.moveToFirst()) {
                return;
            }
            for (int i = 0; i < 6; i++) {
                current.put(c.getColumnName(i), c.getString(i));
            }
        } finally {
            c.close();
        }
        ContentValues fixed = new ContentValues();
        for (String key : updated.keySet()) {
            if (key.matches("data[1-6]")) {
                fixed.put(key, updated.getAsString(key));
            }
        }
        if (fixed.size() == 0) {
            return;
        }
        ContentValues before = new ContentValues(fixed);
        completeName(fixed, current);
        if (!fixed.equals(before)) {
            db.update("data", fixed, "_id=?", id);
        }
    }

    /** Recomputes a raw contact's display name and sort key and counts its change. */
    private static void rawContactChanged(SQLiteDatabase db, long rawId, Uri uri) {
        String[] id = one(String.valueOf(rawId));
        String name = null;
        String alt = null;
        int source = 0;
        String[][] order = { { NAME, "40" }, { NICKNAME, "35" }, { ORGANIZATION, "30" },
                { PHONE, "20" }, { EMAIL, "10" } };
        for (String[] kind : order) {
            Cursor c = db.rawQuery("SELECT data1, data2, data3 FROM data WHERE raw_contact_id=?"
                    + " AND mimetype=? AND data1 IS NOT NULL AND data1!='' ORDER BY is_primary DESC, _id"
                    + " LIMIT 1", new String[] { id[0], kind[0] });
            try {
                if (c.moveToFirst()) {
                    name = c.getString(0);
                    alt = name;
                    if (NAME.equals(kind[0]) && !isCjk(name) && !TextUtils.isEmpty(c.getString(1))
                            && !TextUtils.isEmpty(c.getString(2))) {
                        alt = c.getString(2) + ", " + c.getString(1);
                    }
                    source = Integer.parseInt(kind[1]);
                }
            } finally {
                c.close();
            }
            if (name != null) {
                break;
            }
        }
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("display_name_alt", alt);
        v.put("display_name_source", source);
        v.put("sort_key", name);
        v.put("sort_key_alt", alt);
        v.put("contact_last_updated_timestamp", System.currentTimeMillis());
        db.update("raw_contacts", v, "_id=?", id);
        db.execSQL("UPDATE raw_contacts SET version=version+1"
                + (syncAdapter(uri) ? "" : ", dirty=1") + " WHERE _id=?", id);
    }

    private static List<Long> idsOf(SQLiteDatabase db, String sql, String[] args) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = db.rawQuery(sql, args);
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

    private static TreeSet<Long> rawIdsOf(SQLiteDatabase db, String sql, String[] args) {
        return new TreeSet<Long>(idsOf(db, sql, args));
    }

    // ---- batches and notifications ----

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        mInBatch = true;
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
            mInBatch = false;
            flushNotifications();
        }
    }

    private void notifyChange(Uri uri) {
        mPendingNotifications.add(uri.buildUpon().clearQuery().build());
        mPendingNotifications.add(ContactsContract.AUTHORITY_URI);
        mPendingNotifications.add(ContactsContract.Contacts.CONTENT_URI);
        mPendingNotifications.add(ContactsContract.RawContacts.CONTENT_URI);
        mPendingNotifications.add(ContactsContract.Data.CONTENT_URI);
        if (!mInBatch) {
            flushNotifications();
        }
    }

    private void flushNotifications() {
        List<Uri> uris = new ArrayList<Uri>(mPendingNotifications);
        mPendingNotifications.clear();
        for (Uri u : uris) {
            getContext().getContentResolver().notifyChange(u, null);
        }
    }

    @Override
    public String getType(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.isEmpty()) {
            return null;
        }
        // A type is chosen only from the first segment and from whether the last segment is all
        // digits. So contacts/lookup/<key>, whose key here is never all digits, gives the
        // directory type, unlike the platform provider, which gives the item type. Also,
        // phone_lookup and settings fall through to null, unlike the platform provider, which
        // gives their content types.
        boolean item = isId(s.get(s.size() - 1));
        String a = s.get(0);
        if ("contacts".equals(a)) {
            return item ? ContactsContract.Contacts.CONTENT_ITEM_TYPE : ContactsContract.Contacts.CONTENT_TYPE;
        }
        if ("raw_contacts".equals(a)) {
            return item ? ContactsContract.RawContacts.CONTENT_ITEM_TYPE
                    : ContactsContract.RawContacts.CONTENT_TYPE;
        }
        if ("groups".equals(a)) {
            return item ? ContactsContract.Groups.CONTENT_ITEM_TYPE : ContactsContract.Groups.CONTENT_TYPE;
        }
        if ("data".equals(a) && s.size() >= 2 && "phones".equals(s.get(1))) {
            return item ? PHONE : ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE;
        }
        if ("data".equals(a) && s.size() >= 2 && "emails".equals(s.get(1))) {
            return item ? EMAIL : ContactsContract.CommonDataKinds.Email.CONTENT_TYPE;
        }
        if ("data".equals(a) && item) {
            Cursor c = mOpenHelper.getReadableDatabase().rawQuery(
                    "SELECT mimetype FROM data WHERE _id=?", one(s.get(s.size() - 1)));
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        }
        return null;
    }
}

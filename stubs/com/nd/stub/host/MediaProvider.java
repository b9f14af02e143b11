/*
 * Stand-in for the phone's media provider (authority media, MediaStore.Audio), which Robolectric
 * lacks: the audio tables of the two volumes, each one SQLite table with the platform's column
 * names.
 *   media/external/audio/media[/<id>]  what is on the storage card (external_primary alike);
 *   media/internal/audio/media[/<id>]  the phone's own sounds, which come with it: notification
 *                                       sounds, a ringtone, an alarm; as on a phone, the first
 *                                       notification sound is made the default one (Settings.System)
 *                                       when none is set.
 * A new row takes its display name, title, title key, mime type, size and date from its _data
 * path unless its values give them, as the media scanner would (the duration only when given).
 * getType is the row's mime type, which RingtoneManager checks. Writes notify the table's uri.
 * Scanner answers the media scanner's broadcast for a file (ACTION_MEDIA_SCANNER_SCAN_FILE) as
 * the phone's scanner does: the file's row of external audio, with the duration of MPEG audio
 * read from the file by mp3agic.
 */
package com.nd.stub.host;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class MediaProvider extends ContentProvider {

    /** The phone's default notification sound: the first of its own. */
    public static final Uri DEFAULT_NOTIFICATION_SOUND =
            ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, 1);

    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, title_key TEXT,"
            + " artist TEXT, album TEXT, duration INTEGER, is_ringtone INTEGER NOT NULL DEFAULT 0,"
            + " is_notification INTEGER NOT NULL DEFAULT 0, is_alarm INTEGER NOT NULL DEFAULT 0,"
            + " is_music INTEGER NOT NULL DEFAULT 0, date_added INTEGER, date_modified INTEGER";

    /** { file name, duration ms, kind column } of the sounds a phone comes with. */
    private static final Object[][] SYSTEM_SOUNDS = {
        { "Argon.ogg", 1200, MediaStore.Audio.Media.IS_NOTIFICATION },
        { "Beryllium.ogg", 900, MediaStore.Audio.Media.IS_NOTIFICATION },
        { "Helium.ogg", 1500, MediaStore.Audio.Media.IS_NOTIFICATION },
        { "Tethys.ogg", 2100, MediaStore.Audio.Media.IS_NOTIFICATION },
        { "Andromeda.ogg", 28000, MediaStore.Audio.Media.IS_RINGTONE },
        { "Cesium.ogg", 6000, MediaStore.Audio.Media.IS_ALARM },
    };

    private SQLiteOpenHelper mOpenHelper;

    /**
     * The scanner, for file: uris: a file's row is made, or brought up to date when the file has
     * one, with the values the file gives (path, title, size, mime type, the duration of MPEG
     * audio).
     */
    public static class Scanner extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            File file = new File(intent.getData().getPath());
            if (!file.isFile()) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            values = scanned(values);
            values.remove(MediaStore.MediaColumns.DATE_ADDED);
            if ("audio/mpeg".equals(values.getAsString(MediaStore.MediaColumns.MIME_TYPE))) {
                try {
                    values.put(MediaStore.Audio.Media.DURATION,
                            new Mp3File(file.getPath()).getLengthInMilliseconds());
                } catch (Exception e) {
                    // no audio frames: no duration
                }
            }
            ContentResolver cr = context.getContentResolver();
            if (cr.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.MediaColumns.DATA + "=?", new String[] { file.getPath() }) == 0) {
                cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
    }

    private static class Database extends SQLiteOpenHelper {
        Database(Context context) {
            super(context, "media.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE external_audio (" + COLUMNS + ")");
            db.execSQL("CREATE TABLE internal_audio (" + COLUMNS + ")");
            for (Object[] sound : SYSTEM_SOUNDS) {
                String kind = (String) sound[2];
                String folder = kind.equals(MediaStore.Audio.Media.IS_NOTIFICATION) ? "notifications"
                        : kind.equals(MediaStore.Audio.Media.IS_RINGTONE) ? "ringtones" : "alarms";
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA,
                        "/system/media/audio/" + folder + "/" + sound[0]);
                values.put(MediaStore.Audio.Media.DURATION, (Integer) sound[1]);
                values.put(kind, 1);
                db.insertOrThrow("internal_audio", null, scanned(values));
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new Database(getContext());
        ContentResolver cr = getContext().getContentResolver();
        if (Settings.System.getString(cr, Settings.System.NOTIFICATION_SOUND) == null) {
            Settings.System.putString(cr, Settings.System.NOTIFICATION_SOUND,
                    DEFAULT_NOTIFICATION_SOUND.toString());
        }
        return true;
    }

    @Override
    public void shutdown() {
        mOpenHelper.close();
    }

    /** { table, own where, own arg } of the rows a uri names, or null. */
    private static String[] resolve(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 3 || !"audio".equals(s.get(1)) || !"media".equals(s.get(2))) {
            return null;
        }
        String table = "internal".equals(s.get(0)) ? "internal_audio"
                : "external".equals(s.get(0)) || "external_primary".equals(s.get(0))
                        ? "external_audio" : null;
        if (table == null || s.size() > 4) {
            return null;
        }
        if (s.size() == 4) {
            return TextUtils.isDigitsOnly(s.get(3)) ? new String[] { table, "_id=?", s.get(3) } : null;
        }
        return new String[] { table, null, null };
    }

    private static Uri tableUri(Uri uri) {
        return "internal".equals(uri.getPathSegments().get(0))
                ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    private static String where(String own, String selection) {
        if (TextUtils.isEmpty(selection)) {
            return own;
        }
        return own == null ? "(" + selection + ")" : "(" + own + ") AND (" + selection + ")";
    }

    private static String[] args(String own, String[] selectionArgs) {
        if (own == null) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[n + 1];
        all[0] = own;
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, all, 1, n);
        }
        return all;
    }

    /** The values completed from the file path, as the media scanner fills them in. */
    private static ContentValues scanned(ContentValues initialValues) {
        ContentValues values = initialValues == null ? new ContentValues()
                : new ContentValues(initialValues);
        String data = values.getAsString(MediaStore.MediaColumns.DATA);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (name == null && data != null) {
            name = new File(data).getName();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        }
        if (!values.containsKey(MediaStore.MediaColumns.TITLE) && name != null) {
            int dot = name.lastIndexOf('.');
            values.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        }
        String title = values.getAsString(MediaStore.MediaColumns.TITLE);
        if (!values.containsKey(MediaStore.Audio.Media.TITLE_KEY) && title != null) {
            values.put(MediaStore.Audio.Media.TITLE_KEY, title.toLowerCase(Locale.ROOT));
        }
        if (!values.containsKey(MediaStore.MediaColumns.MIME_TYPE) && name != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        }
        if (!values.containsKey(MediaStore.MediaColumns.SIZE) && data != null) {
            values.put(MediaStore.MediaColumns.SIZE, new File(data).length());
        }
        if (!values.containsKey(MediaStore.Audio.Media.ARTIST)) {
            values.put(MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
        }
        long now = System.currentTimeMillis() / 1000;
        if (!values.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            values.put(MediaStore.MediaColumns.DATE_ADDED, now);
        }
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
        return values;
    }

    private static String mimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
        case "mp3":
            return "audio/mpeg";
        case "ogg":
            return "audio/ogg";
        case "wav":
            return "audio/x-wav";
        case "amr":
            return "audio/amr";
        case "m4a":
            return "audio/mp4";
        case "mid":
        case "midi":
            return "audio/midi";
        default:
            return "application/octet-stream";
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] r = resolve(uri);
        if (r == null) {
            return null;
        }
        Cursor c = mOpenHelper.getReadableDatabase().query(r[0], projection, where(r[1], selection),
                args(r[2], selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), tableUri(uri));
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        String[] r = resolve(uri);
        if (r == null || r[1] != null) {
            return null;
        }
        long id = mOpenHelper.getWritableDatabase().insertOrThrow(r[0], null, scanned(initialValues));
        getContext().getContentResolver().notifyChange(tableUri(uri), null);
        return ContentUris.withAppendedId(tableUri(uri), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] r = resolve(uri);
        if (r == null) {
            return 0;
        }
        int count = mOpenHelper.getWritableDatabase().update(r[0], values, where(r[1], selection),
                args(r[2], selectionArgs));
        getContext().getContentResolver().notifyChange(tableUri(uri), null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] r = resolve(uri);
        if (r == null) {
            return 0;
        }
        int count = mOpenHelper.getWritableDatabase().delete(r[0], where(r[1], selection),
                args(r[2], selectionArgs));
        getContext().getContentResolver().notifyChange(tableUri(uri), null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String[] r = resolve(uri);
        if (r == null) {
            return null;
        }
        if (r[1] == null) {
            return "vnd.android.cursor.dir/audio";
        }
        Cursor c = mOpenHelper.getReadableDatabase().query(r[0],
                new String[] { MediaStore.MediaColumns.MIME_TYPE }, r[1], new String[] { r[2] },
                null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}

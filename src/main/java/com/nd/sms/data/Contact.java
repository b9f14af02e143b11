package com.nd.sms.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.nd.sms.android.provider.Telephony;
import com.nd.sms.place.PlaceWrapper;
import com.nd.util.HanziToPinyin;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A phone number (or e-mail address) and the contact it belongs to, if any. Contacts are cached
 * per number: get gives the same instance for the same number, so lists compare them by
 * identity. Name, contact id and photo id come from the contacts provider by PhoneLookup. A
 * lookup that must not block runs on a worker thread; listeners hear of every contact whose
 * data changed, on that thread.
 */
public class Contact {
    private static final String TAG = "Contact";

    public interface UpdateListener {
        void onUpdate(Contact updated);
    }

    private static final String[] CALLER_ID_PROJECTION = new String[] {
            PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_ID
    };

    private static final String[] PHONES_PROJECTION = new String[] {
            Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.PHOTO_ID, Phone.NUMBER
    };

    private static final HashSet<UpdateListener> sListeners = new HashSet<UpdateListener>();
    private static final HashMap<String, Contact> sCache = new HashMap<String, Contact>();
    private static Context sContext;
    private static ExecutorService sLoader;

    private String mNumber;
    private String mName;
    private long mPersonId;
    private long mPhotoId;
    private long mRecipientId;
    private String mSortKey;
    private String mLocation;
    private Drawable mAvatar;
    private boolean mAvatarLoaded;
    private boolean mIsStale = true;
    private boolean mQueryPending;

    private Contact(String number) {
        mNumber = number;
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        sContext = app != null ? app : context;
    }

    /**
     * The cached contact of number. A contact not yet looked up (or invalidated since) is looked
     * up now when canBlock, otherwise on the worker thread, and shows its number until then.
     */
    public static Contact get(String number, boolean canBlock) {
        Contact contact = getCached(number);
        if (contact.isStale()) {
            if (canBlock) {
                contact.load();
            } else {
                contact.asyncLoad();
            }
        }
        return contact;
    }

    /**
     * The cached contact of the cursor's phone row (Phone.NUMBER), taking its name, contact id
     * and photo id from the same row where the cursor has them.
     */
    public static Contact get(Cursor cursor) {
        Contact contact = getCached(getString(cursor, Phone.NUMBER));
        int nameIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
        int idIndex = cursor.getColumnIndex(Phone.CONTACT_ID);
        int photoIndex = cursor.getColumnIndex(Phone.PHOTO_ID);
        if (nameIndex >= 0 && idIndex >= 0) {
            contact.update(cursor.getString(nameIndex), cursor.getLong(idIndex),
                    photoIndex >= 0 ? cursor.getLong(photoIndex) : 0);
        } else if (contact.isStale()) {
            contact.asyncLoad();
        }
        return contact;
    }

    /**
     * Every number in the contacts provider, one contact per number (the first contact holding
     * it), in the provider's order. The contacts are cached and up to date afterwards.
     */
    public static List<Contact> getContactsInDatabase() {
        List<Contact> contacts = new ArrayList<Contact>();
        Context context = sContext;
        if (context == null) {
            return contacts;
        }
        HashSet<Contact> seen = new HashSet<Contact>();
        Cursor c = NdCursorWrapper.createCursor(context.getContentResolver().query(
                Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null));
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String number = c.getString(3);
                    if (TextUtils.isEmpty(number)) {
                        continue;
                    }
                    Contact contact = getCached(number);
                    if (seen.add(contact)) {
                        contact.update(c.getString(1), c.getLong(0), c.getLong(2));
                        contacts.add(contact);
                    }
                }
            } finally {
                c.close();
            }
        }
        return contacts;
    }

    /**
     * Reads all contacts' numbers into the cache at once.
     */
    public static void cacheAllContacts() {
        getContactsInDatabase();
    }

    /**
     * Marks every cached contact for a new lookup; the instances stay the same.
     */
    public static void invalidateCache() {
        synchronized (sCache) {
            for (Contact contact : sCache.values()) {
                contact.markStale();
            }
        }
    }

    public static void addListener(UpdateListener l) {
        synchronized (sListeners) {
            sListeners.add(l);
        }
    }

    public static void removeListener(UpdateListener l) {
        synchronized (sListeners) {
            sListeners.remove(l);
        }
    }

    /** The name, or the number for someone not in the contacts. */
    public synchronized String getName() {
        return TextUtils.isEmpty(mName) ? mNumber : mName;
    }

    public synchronized String getNumber() {
        return mNumber;
    }

    synchronized void setNumber(String number) {
        if (!TextUtils.equals(mNumber, number)) {
            mNumber = number;
            mLocation = null;
            mSortKey = null;
        }
    }

    /** "Ann <13800138000>", or only the number when there is no other name. */
    public synchronized String getNameAndNumber() {
        if (!TextUtils.isEmpty(mName) && !mName.equals(mNumber)) {
            return mName + " <" + mNumber + ">";
        }
        return mNumber;
    }

    /** The calling card sent as message text: the name if there is one, and the number. */
    public synchronized String getCallingCard() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(mName) && !mName.equals(mNumber)) {
            sb.append("姓名：").append(mName).append("\n");
        }
        sb.append("电话：").append(mNumber);
        return sb.toString();
    }

    /** The number's home region, or "" when it is not known. */
    public String getLocation() {
        synchronized (this) {
            if (mLocation != null) {
                return mLocation;
            }
        }
        String number = getNumber();
        String place = PlaceWrapper.findPlace(number);
        if (place == null) {
            return "";
        }
        synchronized (this) {
            if (TextUtils.equals(number, mNumber)) {
                mLocation = place;
            }
        }
        return place;
    }

    /**
     * The name as upper-case words for sorting and the A-Z index: the pinyin of each Han
     * character, other runs of letters and digits as they are. A name that doesn't start with a
     * letter gets "#" as its first word, e.g. "张三" gives "ZHANG SAN", "10086" gives "# 10086".
     */
    public synchronized String getSortKey() {
        if (mSortKey == null) {
            mSortKey = buildSortKey(getName());
        }
        return mSortKey;
    }

    private static String buildSortKey(String name) {
        StringBuilder sb = new StringBuilder();
        boolean inWord = false;
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.isWhitespace(cp)) {
                inWord = false;
                continue;
            }
            boolean han = Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN;
            if (han || !inWord) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
            }
            sb.append(HanziToPinyin.getPinYin(new String(Character.toChars(cp))));
            inWord = !han;
        }
        String key = sb.toString();
        if (key.length() == 0 || key.charAt(0) < 'A' || key.charAt(0) > 'Z') {
            key = key.length() == 0 ? "#" : "# " + key;
        }
        return key;
    }

    public synchronized boolean existsInDatabase() {
        return mPersonId > 0;
    }

    /** The contact's Uri in the contacts provider (id 0 when the number is not a contact). */
    public synchronized Uri getUri() {
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, mPersonId);
    }

    /**
     * The contact's photo, read once from the contacts provider, or defaultValue when there is
     * none.
     */
    public Drawable getAvatar(Context context, Drawable defaultValue) {
        long photoId;
        synchronized (this) {
            if (mAvatarLoaded) {
                return mAvatar != null ? mAvatar : defaultValue;
            }
            photoId = mPhotoId;
        }
        Drawable avatar = loadAvatar(context, photoId);
        synchronized (this) {
            if (photoId == mPhotoId) {
                mAvatar = avatar;
                mAvatarLoaded = true;
            }
        }
        return avatar != null ? avatar : defaultValue;
    }

    /** No presence (online state) is read for contacts, so there is no presence icon. */
    public int getPresenceResId() {
        return 0;
    }

    /** The id of the number in the canonical addresses of the threads it was read from, or 0. */
    public synchronized long getRecipientId() {
        return mRecipientId;
    }

    synchronized void setRecipientId(long recipientId) {
        mRecipientId = recipientId;
    }

    @Override
    public String toString() {
        return getNameAndNumber();
    }

    private synchronized boolean isStale() {
        return mIsStale;
    }

    private synchronized void markStale() {
        mIsStale = true;
        mAvatarLoaded = false;
        mAvatar = null;
    }

    /**
     * Takes the contact data; listeners hear of it when it differs from what was there.
     */
    private void update(String name, long personId, long photoId) {
        boolean changed;
        synchronized (this) {
            changed = !TextUtils.equals(name, mName) || personId != mPersonId
                    || photoId != mPhotoId;
            if (changed) {
                mName = name;
                mPersonId = personId;
                mSortKey = null;
            }
            if (photoId != mPhotoId) {
                mPhotoId = photoId;
                mAvatarLoaded = false;
                mAvatar = null;
            }
            mIsStale = false;
        }
        if (changed) {
            notifyListeners(this);
        }
    }

    private void asyncLoad() {
        synchronized (this) {
            if (mQueryPending || sContext == null) {
                return;
            }
            mQueryPending = true;
        }
        getLoader().execute(new Runnable() {
            public void run() {
                try {
                    load();
                } finally {
                    synchronized (Contact.this) {
                        mQueryPending = false;
                    }
                }
            }
        });
    }

    /**
     * Looks the number up by PhoneLookup. E-mail addresses and empty numbers belong to no
     * contact. Does nothing before init.
     */
    private void load() {
        Context context = sContext;
        if (context == null) {
            return;
        }
        String number = getNumber();
        String name = null;
        long personId = 0;
        long photoId = 0;
        if (!TextUtils.isEmpty(number) && !Telephony.Mms.isEmailAddress(number)) {
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor c = NdCursorWrapper.createCursor(context.getContentResolver().query(uri,
                    CALLER_ID_PROJECTION, null, null, null));
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        personId = c.getLong(0);
                        name = c.getString(1);
                        photoId = c.getLong(2);
                    }
                } finally {
                    c.close();
                }
            }
        }
        update(name, personId, photoId);
    }

    private static Drawable loadAvatar(Context context, long photoId) {
        if (photoId <= 0) {
            return null;
        }
        Cursor c = NdCursorWrapper.createCursor(context.getContentResolver().query(
                Data.CONTENT_URI, new String[] { Photo.PHOTO }, Data._ID + "=?",
                new String[] { String.valueOf(photoId) }, null));
        if (c == null) {
            return null;
        }
        try {
            if (c.moveToFirst()) {
                byte[] data = c.getBlob(0);
                if (data != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        return new BitmapDrawable(context.getResources(), bitmap);
                    }
                }
            }
        } finally {
            c.close();
        }
        return null;
    }

    private static Contact getCached(String number) {
        if (number == null) {
            number = "";
        }
        String key = cacheKey(number);
        synchronized (sCache) {
            Contact contact = sCache.get(key);
            if (contact == null) {
                contact = new Contact(number);
                sCache.put(key, contact);
            }
            return contact;
        }
    }

    /** "138-0013 8000" and "13800138000" are one number. */
    private static String cacheKey(String number) {
        StringBuilder sb = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            char ch = number.charAt(i);
            if (ch != ' ' && ch != '-' && ch != '(' && ch != ')') {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getString(index) : null;
    }

    private static void notifyListeners(Contact updated) {
        UpdateListener[] listeners;
        synchronized (sListeners) {
            listeners = sListeners.toArray(new UpdateListener[sListeners.size()]);
        }
        Log.v(TAG, "updated " + updated.getNumber() + ", " + listeners.length + " listeners");
        for (UpdateListener l : listeners) {
            l.onUpdate(updated);
        }
    }

    private static synchronized ExecutorService getLoader() {
        if (sLoader == null) {
            sLoader = Executors.newSingleThreadExecutor(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "Contact.load");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return sLoader;
    }
}

/*
 * Routes SMS, MMS, call and data-connection work to one of two SIM slots on a dual-standby device.
 * Construction uses reflection to look up the phone and isms services for slot 1, and the suffixed
 * services for slot 2. Each working pair is wrapped in a SimManager keyed by subscriber ID, and
 * two maps are recorded: slot to ID, and ID to SimCard. Later lookups go from slot to ID, then
 * from ID to manager or card. It also probes the SMS, thread and call-log providers for the column
 * that marks which slot a row belongs to, and picks MMS settings and network types by substring
 * matches on the model string.
 */
package com.nd.tms.dualsim;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ITelephony;
import com.nd.sms.CompatibilitySmsManager;
import com.nd.sms.R;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.data.Conversation;
import com.nd.sms.database.SimCardDb;
import com.nd.sms.database.SqliteWrapper;
import com.nd.tms.ISimManager;
import com.nd.tms.PhoneParam;
import com.nd.tms.SimCard;
import com.nd.tms.SimCardUtil;
import com.nd.tms.SimManager;
import com.nd.tms.phoneManager;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class SamsungDualSim implements ISimManager {
    private static final String TAG = "SamsungDualSim";
    private static final int CDMA_MMSC = 0;
    private static final int GSM_MMSC = 1;
    protected Context context;
    /**
     * Keyed by the live subscriber ID, or by the ID saved for that slot when the live one is
     * unreadable; two slots that yield the same key share one entry, so getSimNum can report fewer
     * than two.
     */
    protected HashMap<String, SimManager> mphones;
    protected HashMap<String, SimCard> mSimCards;
    /**
     * Slot number (1 or 2) to subscriber ID; a slot gets an entry only when some ID is known, so
     * slot lookups can return null.
     */
    protected HashMap<Integer, String> mSimIds;
    /**
     * Base service names for slot 1; slot 2 appends mSubServiceName to each.
     */
    protected String mPhoneServer = "phone";
    protected String mIsmsServer = "isms";
    /**
     * Column names found by initSmsField; each stays null when no probe matches, and a null
     * mSmsField turns addAdtionSmsField into a no-op and makes getSlotByPhoneType return 0.
     */
    protected String mSmsField = null;
    protected String mThreadField = null;
    protected String mCallsField = null;
    protected String mSubServiceName;
    protected ContentResolver mResolver;
    protected String mModel;
    private SharedPreferences preferences;
    private ConnectivityManager mConnMgr;

    /**
     * setSubServiceName and the preferences must be set before init, because binding slot 2 builds
     * the suffixed service names and getSimManager reads and writes the saved IDs.
     */
    public SamsungDualSim(Context context, String model) {
        this.context = context;
        this.mModel = model;
        this.mConnMgr = (ConnectivityManager)context.getSystemService("connectivity");
        this.mResolver = context.getContentResolver();
        this.setSubServiceName();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.init();
    }

    /**
     * Each query uses the always-false selection 1=0, so only the column set comes back and no
     * rows are read. The SMS and thread probes check phonetype before band, so a provider with
     * both columns records phonetype. Only the call-log probe catches exceptions; a failure in the
     * first two queries propagates out of init.
     */
    protected void initSmsField() {
        Object c = null;

        try {
            c = NdCursorWrapper.createCursor(this.mResolver.query(Telephony.Sms.CONTENT_URI, (String[])null, "1=0", (String[])null, (String)null));
            if(c != null) {
                if(((Cursor)c).getColumnIndex("phonetype") != -1) {
                    this.mSmsField = "phonetype";
                } else if(((Cursor)c).getColumnIndex("band") != -1) {
                    this.mSmsField = "band";
                }
            }
        } finally {
            if(c != null) {
                ((Cursor)c).close();
                c = null;
            }

        }

        try {
            c = NdCursorWrapper.createCursor(this.mResolver.query(Conversation.sAllThreadsUri, (String[])null, "1=0", (String[])null, (String)null));
            if(c != null) {
                if(((Cursor)c).getColumnIndex("phonetype") != -1) {
                    this.mThreadField = "phonetype";
                } else if(((Cursor)c).getColumnIndex("band") != -1) {
                    this.mThreadField = "band";
                }
            }
        } finally {
            if(c != null) {
                ((Cursor)c).close();
                c = null;
            }

        }

        try {
            c = NdCursorWrapper.createCursor(this.mResolver.query(CallLog.Calls.CONTENT_URI, (String[])null, "1=0", (String[])null, (String)null));
            if(c != null && ((Cursor)c).getColumnIndex("simnum") != -1) {
                this.mCallsField = "simnum";
            }
        } catch (Exception e) {
            // call log column stays unknown
        } finally {
            if(c != null) {
                ((Cursor)c).close();
            }

        }

    }

    /**
     * The maps are cleared before rebinding, so a second call drops cards from the earlier pass.
     * Slot 1 is bound before slot 2, and both before the column probes.
     */
    protected void init() {
        if(this.mphones == null) {
            this.mphones = new HashMap();
        }

        if(this.mSimCards == null) {
            this.mSimCards = new HashMap();
        }

        if(this.mSimIds == null) {
            this.mSimIds = new HashMap();
        }

        this.mphones.clear();
        this.mSimCards.clear();
        this.mSimIds.clear();
        this.getSimManager(1);
        this.getSimManager(2);
        this.initSmsField();
    }

    public SmsMessage createFromPdu(byte[] pdu, PhoneParam phone) {
        // Chain is phone type to slot, slot to ID, ID to manager; if any link is missing
        // (getSlotByPhoneType returns 0 when no ready card matches), sim is null and the platform
        // parser is used.
        String phoneID = this.mSimIds.get(Integer.valueOf(this.getSlotByPhoneType(phone.phoneType)));
        SimManager sim = this.mphones.get(phoneID);
        return sim != null?sim.createFromPdu(pdu):SmsMessage.createFromPdu(pdu);
    }

    /**
     * phoneID is used as a slot key. Action type 2 uses the platform split, and type 1 calls the
     * two-argument divideMessage with the input mode, or the platform split where the platform lacks
     * that overload. Any other type returns null.
     */
    public ArrayList<String> divideMessage(String text, int phoneID) {
        Object msgList = null;
        SmsManager smsManager = SmsManager.getDefault();
        SimManager sManager = null;
        // An unbound slot leaves sManager null, which sends the text to the platform split in the
        // else branch.
        String simId = this.mSimIds.get(Integer.valueOf(phoneID));
        if(!TextUtils.isEmpty(simId)) {
            sManager = this.mphones.get(simId);
        }

        if(sManager != null) {
            int type = sManager.getActionType();
            if(type == 2) {
                msgList = smsManager.divideMessage(text);
            } else if(type == 1) {
                try {
                    // vendor overload that takes the input mode
                    Class classSmsManager = Class.forName("android.telephony.SmsManager");
                    Class[] params = new Class[]{String.class, Integer.TYPE};
                    // getMethod throws NoSuchMethodException instead of returning null, so a
                    // missing overload reaches the catch below rather than the null check.
                    Method method = classSmsManager.getMethod("divideMessage", params);
                    if(method != null) {
                        // Mode is 0, 1 or 2 as chosen by getInputmode from the stored preference.
                        Object[] args = new Object[]{text, Integer.valueOf(getInputmode(this.context))};
                        msgList = (ArrayList)method.invoke(smsManager, args);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    msgList = smsManager.divideMessage(text);
                }
            }
        } else {
            msgList = smsManager.divideMessage(text);
        }

        return (ArrayList)msgList;
    }

    /**
     * A null manager makes this do nothing, so the sent and delivery intents are never handed on.
     */
    private void sendMultipartText(SimManager sManager, String destinationAddress, String scAddress, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        if(sManager != null) {
            sManager.sendMultipartText(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        }

    }

    private void sendTextMessage(SimManager sManager, String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        if(sManager != null) {
            sManager.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        }

    }

    /**
     * Does not use mphones: the platform SmsManager sends, through CompatibilitySmsManager with
     * phoneID when that reports the route available, otherwise through the plain single-SIM call.
     */
    public void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents, int phoneID) {
        SmsManager smsManager = SmsManager.getDefault();
        if(CompatibilitySmsManager.isAvailable(phoneID)) {
            CompatibilitySmsManager.sendMultipartTextMessage(smsManager, destinationAddress, scAddress, parts, sentIntents, deliveryIntents, phoneID);
        } else {
            smsManager.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        }

    }

    /**
     * Counts bound slots, from 0 to 2; a slot whose binders are missing adds nothing.
     */
    public int getSimNum() {
        return this.mphones.size();
    }

    public boolean isDualModePhone() {
        return true;
    }

    public String getSmsField() {
        return this.mSmsField;
    }

    public String getCallsField() {
        return this.mCallsField;
    }

    /**
     * With the base names, slot 2 looks up phone2 and isms2.
     */
    protected void setSubServiceName() {
        this.mSubServiceName = "2";
    }

    /**
     * A SimManager is registered only when both binders resolve. With a live subscriber ID, the
     * stored card gets this slot, or a new card is created, and the ID is saved for later runs.
     * With only a saved ID, the card is loaded as is from the database. Remote and reflection
     * errors are printed and leave the slot partly or fully unbound.
     */
    protected void getSimManager(int slot) {
        String phoneServer = null;
        String smsServer = null;
        if(slot == 1) {
            phoneServer = this.mPhoneServer;
            smsServer = this.mIsmsServer;
        } else {
            phoneServer = this.mPhoneServer + this.mSubServiceName;
            smsServer = this.mIsmsServer + this.mSubServiceName;
        }

        // May be null for an unknown service name; every subscriber-ID read below checks it first.
        TelephonyManager teleMgr = (TelephonyManager)this.context.getSystemService(phoneServer);

        try {
            // getServiceMethod is invoked statically with the service name; a null binder makes
            // asInterface return null, which skips this slot.
            ITelephony itele = ITelephony.Stub.asInterface((IBinder)phoneManager.getServiceMethod.invoke((Object)null, new Object[]{phoneServer}));
            ISms isms = ISms.Stub.asInterface((IBinder)phoneManager.getServiceMethod.invoke((Object)null, new Object[]{smsServer}));
            if(itele != null && isms != null) {
                String simIdString = null;

                try {
                    if(teleMgr != null) {
                        simIdString = teleMgr.getSubscriberId();
                    }

                    if(TextUtils.isEmpty(simIdString)) {
                        // Example: slot 2 with no readable ID reads the key simcard2, written on
                        // an earlier pass when the ID was readable.
                        simIdString = this.preferences.getString("simcard" + slot, " ");
                    }

                    // Registered before the card lookup, so the slot has a manager even when no
                    // card record is found.
                    this.mphones.put(simIdString, new SimManager(itele, isms, teleMgr));
                    SimCardDb scDb = new SimCardDb(this.context);
                    if(teleMgr != null && !TextUtils.isEmpty(teleMgr.getSubscriberId())) {
                        SimCard iccCard = scDb.getSimCards(teleMgr.getSubscriberId());
                        if(iccCard != null) {
                            // The stored row is rewritten with the present slot, so a card moved
                            // to the other slot since it was saved is recorded where it now sits.
                            iccCard.setCardSlot(slot);
                            scDb.updateSimCard(iccCard);
                            this.mSimCards.put(teleMgr.getSubscriberId(), iccCard);
                        } else {
                            // Name joins the label from SimCardUtil for the active phone type with
                            // the slot digit.
                            String deviceName = SimCardUtil.getActionPhoneType(itele.getActivePhoneType()) + slot;
                            Bitmap deviceIcon = null;
                            // Active types other than 1 and 2 leave deviceIcon null, and the card
                            // is saved without an icon.
                            if(itele.getActivePhoneType() == 1) {
                                deviceIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.dualstandby_icon_gsm);
                            } else if(itele.getActivePhoneType() == 2) {
                                deviceIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.dualstandby_icon_cdma);
                            }

                            SimCard simCard = new SimCard(slot, teleMgr.getSubscriberId(), deviceName, teleMgr.getPhoneType(), teleMgr.getSimState());
                            if(deviceIcon != null) {
                                simCard.setCardIcon(deviceIcon);
                                simCard.setCardIconIndex(0);
                            }

                            scDb.addSimCard(simCard);
                            this.mSimCards.put(teleMgr.getSubscriberId(), simCard);
                        }

                        this.mSimIds.put(Integer.valueOf(slot), teleMgr.getSubscriberId());
                        // commit writes synchronously, so the ID is already saved as the fallback
                        // when init runs again.
                        this.preferences.edit().putString("simcard" + slot, teleMgr.getSubscriberId()).commit();
                    } else if(!TextUtils.isEmpty(simIdString)) {
                        SimCard scard = scDb.getSimCards(simIdString);
                        this.mSimCards.put(simIdString, scard);
                        this.mSimIds.put(Integer.valueOf(slot), simIdString);
                    }
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            }
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        } catch (IllegalAccessException iace) {
            iace.printStackTrace();
        } catch (InvocationTargetException ite) {
            ite.printStackTrace();
        }

    }

    /**
     * Stores the slot's zero-based value, slot minus one: a phone type that resolves to slot 2
     * stores 1. When no ready card matches, slot 0 stores -1. Secret messages use the simfield
     * column instead of the probed one.
     */
    public void addAdtionSmsField(ContentValues values, SmsMessage sm, PhoneParam phone, boolean isSecret) {
        if(this.mSmsField != null) {
            int slot = this.getSlotByPhoneType(phone.phoneType);
            if(isSecret) {
                values.put("simfield", Integer.valueOf(this.getSmsValueBySlot(slot)));
            } else {
                values.put(this.mSmsField, Integer.valueOf(this.getSmsValueBySlot(slot)));
            }
        }

    }

    public String getThreadField() {
        return this.mThreadField;
    }

    public String getSimIdBySlot(int slot) {
        return this.mSimIds.get(Integer.valueOf(slot));
    }

    /**
     * An unbound slot gives a null ID, which finds no card here.
     */
    public SimCard getSimCardBySlot(int slot) {
        String simCardId = this.mSimIds.get(Integer.valueOf(slot));
        return this.mSimCards.get(simCardId);
    }

    public SimCard getSimCardByCardId(String cardId) {
        return this.mSimCards.get(cardId);
    }

    /**
     * Returns only non-null cards whose manager reports ready; the order follows HashMap
     * iteration, not slot order.
     */
    public ArrayList<SimCard> getSimCards() {
        ArrayList simCards = new ArrayList();
        Iterator iterator = this.mSimCards.keySet().iterator();

        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            SimCard sc = this.mSimCards.get(key);
            if(sc != null && this.isReady(sc.getCardSubscriberId())) {
                simCards.add(sc);
            }
        }

        return simCards;
    }

    /**
     * Precondition: cardId must be a key of mphones, or the get returns null and the call throws
     * NullPointerException.
     */
    public boolean isReady(String cardId) {
        return this.mphones.get(cardId).isReady();
    }

    public boolean hasIccCard(int slot) {
        String phoneID = this.getSimIdBySlot(slot);
        SimManager sim = this.mphones.get(phoneID);
        return sim != null?sim.hasIccCard():false;
    }

    public int getPhoneTypeByID(int phoneID) {
        // Maps 1 to 1, 0 to 2 and any other value to 0.
        return phoneID == 1?1:(phoneID == 0?2:0);
    }

    public void phone(Context context, String number, int phondID) {
        Intent intent = new Intent("android.intent.action.CALL");
        intent.setData(Uri.fromParts("tel", number, (String)null));
        // The simnum extra, the same name probed on the call log, is added only for a real slot;
        // -1 places the call without choosing one.
        if(phondID != -1) {
            intent.putExtra("simnum", phondID);
        }

        intent.setFlags(335544320);
        context.startActivity(intent);
    }

    /**
     * Asks every bound manager in turn, so each slot's missed-call notification is cancelled.
     */
    public void cancelMissedCallsNotification() {
        Collection c = this.mphones.values();
        Iterator iterator = c.iterator();

        while(iterator.hasNext()) {
            SimManager sManager = (SimManager)iterator.next();
            sManager.cancelMissedCallsNotification();
        }

    }

    /**
     * For i809 or i929, and for i939, phone type 0 reads the main carriers table through setMmsc's
     * CTWAP check, while other types read the current row of a carriers class found by reflection;
     * null is returned if that class or its field is missing. All other models scan the current
     * APN rows for an mms-capable entry.
     */
    public ContentValues getMmsc(int phoneType) {
        if(this.mModel.indexOf("i809") > -1 || this.mModel.indexOf("i929") > -1) {
            if(phoneType == 0) {
                return this.setMmsc(phoneType, Telephony.Carriers.CONTENT_URI, new String[]{"name", "proxy", "port"});
            }

            Object uri = this.reflectMmscUri("android.provider.Telephony$GsmCarriers");
            if(uri != null) {
                Uri carrierUri = Uri.withAppendedPath(Uri.parse(uri.toString()), "current");
                return this.setMmsc(phoneType, carrierUri, new String[]{"type", "mmsc", "mmsproxy", "mmsport"});
            }
        } else if(this.mModel.indexOf("i939") > -1) {
            if(phoneType == 0) {
                return this.setMmsc(phoneType, Telephony.Carriers.CONTENT_URI, new String[]{"name", "proxy", "port"});
            }

            Object uriss = this.reflectMmscUri("android.provider.Telephony$CarriersSecondary");
            if(uriss != null) {
                Uri carrier = Uri.withAppendedPath(Uri.parse(uriss.toString()), "current");
                return this.setMmsc(phoneType, carrier, new String[]{"type", "mmsc", "mmsproxy", "mmsport"});
            }
        } else {
            String mServiceCenter = null;
            String mProxyAddress = null;
            String stringPort = null;
            int mProxyPort = 0;
            ContentValues values = null;
            // Example: rows typed default and then mms,supl: the first fails isValidApnType, the
            // second fills values, and the loop stops once the service center is non-empty.
            Cursor c = SqliteWrapper.query(this.context, this.context.getContentResolver(), Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current"), new String[]{"type", "mmsc", "mmsproxy", "mmsport"}, (String)null, (String[])null, (String)null);
            if(c == null) {
                Log.e("SamsungDualSim", "Apn is not found in Database!");
                return null;
            }

            try {
                // keep scanning until an mms APN with a service center is found
                while(c.moveToNext() && TextUtils.isEmpty(mServiceCenter)) {
                    String types = c.getString(0);
                    if(isValidApnType(types, "mms")) {
                        mServiceCenter = c.getString(1);
                        mProxyAddress = c.getString(2);
                        if(mProxyAddress != null && mProxyAddress.trim().length() != 0) {
                            stringPort = c.getString(3);

                            try {
                                // A bad or missing port leaves mProxyPort at 0, or at the port
                                // from an earlier matching row, since it is not reset per row.
                                mProxyPort = Integer.parseInt(stringPort);
                            } catch (NumberFormatException nfe) {
                                if(TextUtils.isEmpty(stringPort)) {
                                    Log.w("SamsungDualSim", "mms port not set!");
                                } else {
                                    Log.e("SamsungDualSim", "Bad port number format: " + stringPort, nfe);
                                }
                            }
                        }

                        values = new ContentValues(3);
                        values.put("serviceCenter", mServiceCenter);
                        values.put("proxyAddress", mProxyAddress);
                        values.put("proxyPort", Integer.valueOf(mProxyPort));
                    }
                }
            } finally {
                c.close();
            }

            return values;
        }

        return null;
    }

    /**
     * A null or empty type list matches any request; otherwise one comma-separated entry must
     * equal the request or be *. Entries are not trimmed, so "default, mms" splits into " mms" and
     * does not match mms.
     */
    private static boolean isValidApnType(String types, String requestType) {
        if(!TextUtils.isEmpty(types)) {
            String[] parts = types.split(",");
            int count = parts.length;
            int index = 0;

            while(index < count) {
                String t = parts[index];
                if(!t.equals(requestType) && !t.equals("*")) {
                    ++index;
                } else {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the static CONTENT_URI field; field.get ignores its argument for static fields. Any
     * lookup failure is printed and yields null.
     */
    private Object reflectMmscUri(String uriClassName) {
        Class uriClass = null;

        try {
            uriClass = Class.forName(uriClassName);
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }

        Field field = null;
        if(uriClass != null) {
            try {
                field = uriClass.getField("CONTENT_URI");
            } catch (SecurityException se) {
                se.printStackTrace();
            } catch (NoSuchFieldException nsfe) {
                nsfe.printStackTrace();
            }

            if(field != null) {
                try {
                    return field.get(uriClass);
                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                } catch (IllegalAccessException iace) {
                    iace.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Type 0 examines only the first row: its first column must contain CTWAP or ctwap, and then
     * the MMSC URL and port come from preferences and the proxy from the row. Type 1 scans until
     * the service center is non-empty and returns values even when the fields are null. Other
     * types, and any exception, return null.
     */
    private ContentValues setMmsc(int phoneType, Uri uri, String[] projection) {
        Cursor c = null;
        ContentValues values = null;
        String mServiceCenter = null;
        String mProxyAddress = null;

        try {
            int mProxyPort = 0;
            if(phoneType == 0) {
                c = SqliteWrapper.query(this.context, this.context.getContentResolver(), uri, projection, (String)null, (String[])null, (String)null);
                if(c != null) {
                    // only the first APN row is checked for a CTWAP entry
                    if(c.moveToNext()) {
                        if(c.getString(0).contains("CTWAP") || c.getString(0).contains("ctwap")) {
                            mServiceCenter = this.getMmscUrl(this.context);
                            mProxyAddress = c.getString(1);
                            if(mProxyAddress != null && mProxyAddress.trim().length() != 0) {
                                String stringPort = this.getMmscPort(this.context);
                                // A non-numeric port preference throws here, and the outer catch
                                // then returns null with values unset.
                                mProxyPort = Integer.parseInt(stringPort);
                                values = new ContentValues(3);
                                values.put("serviceCenter", mServiceCenter);
                                values.put("proxyAddress", mProxyAddress);
                                values.put("proxyPort", Integer.valueOf(mProxyPort));
                            }
                        }
                    }
                } else {
                    Log.e("SamsungDualSim", "Apn is not found in Database!");
                }
            } else if(phoneType == 1) {
                c = SqliteWrapper.query(this.context, this.context.getContentResolver(), uri, projection, (String)null, (String[])null, (String)null);
                if(c != null) {
                    // Unlike the generic scan in getMmsc, this loop does not filter rows by APN
                    // type.
                    while(c.moveToNext() && TextUtils.isEmpty(mServiceCenter)) {
                        mServiceCenter = c.getString(1);
                        mProxyAddress = c.getString(2);
                        if(mProxyAddress != null && mProxyAddress.trim().length() != 0) {
                            String port = c.getString(3);
                            try {
                                mProxyPort = Integer.parseInt(port);
                            } catch (NumberFormatException nfe) {
                                Log.w("SamsungDualSim", "Bad or missing mms port: " + port);
                            }
                        }
                    }

                    values = new ContentValues(3);
                    values.put("serviceCenter", mServiceCenter);
                    values.put("proxyAddress", mProxyAddress);
                    values.put("proxyPort", Integer.valueOf(mProxyPort));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(c != null) {
                c.close();
            }

        }

        return values;
    }

    private String getMmscPort(Context mContext) {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString("pref_mmsc_port", "80");
    }

    private String getMmscUrl(Context mContext) {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString("pref_mmsc_url", "http://mmsc.vnet.mobi");
    }

    /**
     * Returns 0 when the slot has no ID or no manager.
     */
    public int getSendType(int slot) {
        int sentType = 0;
        String simId = this.getSimIdBySlot(slot);
        if(!TextUtils.isEmpty(simId)) {
            SimManager sManager = this.mphones.get(simId);
            if(sManager != null) {
                sentType = sManager.getActionType();
            }
        }

        return sentType;
    }

    public int getSlotBySmsFieldValue(int Value) {
        // Inverse of getSmsValueBySlot: stored value 0 means slot 1, and 1 means slot 2.
        return Value + 1;
    }

    public int getSlotByCallFieldValue(int Value) {
        // Call-log values are already slot numbers and pass through unchanged.
        return Value;
    }

    /**
     * Returns 0 when the slot has no ID or no manager.
     */
    public int getDataState(int slot) {
        int state = 0;
        String simId = this.getSimIdBySlot(slot);
        if(!TextUtils.isEmpty(simId)) {
            SimManager sManager = this.mphones.get(simId);
            if(sManager != null) {
                state = sManager.getDataState();
            }
        }

        return state;
    }

    public int getSmsValueBySlot(int slot) {
        return slot - 1;
    }

    /**
     * Scans only ready cards and returns the slot of the last one whose manager's action type
     * equals type, so if both cards match, HashMap order decides. Returns 0 when nothing matches
     * or mSmsField is null.
     */
    public int getSlotByPhoneType(int type) {
        int slot = 0;
        if(this.mSmsField != null) {
            ArrayList simCards = this.getSimCards();
            Iterator iterator = simCards.iterator();

            while(iterator.hasNext()) {
                SimCard simCard = (SimCard)iterator.next();
                String simId = simCard.getCardSubscriberId();
                if(!TextUtils.isEmpty(simId)) {
                    int actionType = this.mphones.get(simId).getActionType();
                    if(type == actionType) {
                        slot = simCard.getCardSlot();
                    }
                }
            }
        }

        return slot;
    }

    public static int getInputmode(Context mContext) {
        // GSM alphabet gives 0, Unicode gives 1, and Automatic or any unknown value keeps 2.
        byte mode = 2;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        String mInputmode = sp.getString("pref_key_sms_input_mode", "Automatic");
        if("GSM alphabet".equals(mInputmode)) {
            mode = 0;
        } else if("Unicode".equals(mInputmode)) {
            mode = 1;
        } else if("Automatic".equals(mInputmode)) {
            // automatic keeps the default mode
        }

        return mode;
    }

    public boolean isNetworkAvailable(int phoneType) {
        int networkType = this.getNetworkType(phoneType);
        // A network type the platform does not know gives null info, so the result is false.
        NetworkInfo info = this.mConnMgr.getNetworkInfo(networkType);
        return info != null?info.isAvailable():false;
    }

    public int beginMmsConnectivity(int phoneType) {
        String networkFeature = this.getMmsNetworkFeature(phoneType);
        // Starts the feature on network type 0 (TYPE_MOBILE) and returns the platform's status
        // code. endMmsConnectivity must get the same phone type so that the same feature string is
        // released.
        return this.mConnMgr.startUsingNetworkFeature(0, networkFeature);
    }

    public void endMmsConnectivity(int phoneType) {
        String networkFeature = this.getMmsNetworkFeature(phoneType);
        this.mConnMgr.stopUsingNetworkFeature(0, networkFeature);
    }

    public int getNetworkType(int phoneType) {
        byte networkType = 2;
        // Models are checked in the order i809, i939, i929, so a model string holding two of these
        // takes the first; unknown models and other phone types keep 2.
        if(this.mModel.indexOf("i809") > -1) {
            if(phoneType == 0) {
                networkType = 7;
            } else if(phoneType == 1) {
                networkType = 6;
            }
        } else if(this.mModel.indexOf("i939") > -1) {
            if(phoneType == 0) {
                networkType = 2;
            } else if(phoneType == 1) {
                networkType = 18;
            }
        } else if(this.mModel.indexOf("i929") > -1) {
            if(phoneType == 0) {
                networkType = 16;
            } else if(phoneType == 1) {
                networkType = 15;
            }
        }

        return networkType;
    }

    public String getMmsNetworkFeature(int phoneType) {
        String networkFeature = null;
        // On the three listed models, phone types other than 0 and 1 give null, which the
        // connectivity calls pass on unchanged.
        if(this.mModel.indexOf("i809") > -1 || this.mModel.indexOf("i929") > -1) {
            if(phoneType == 0) {
                networkFeature = "enableCDMAMMS";
            } else if(phoneType == 1) {
                networkFeature = "enableGSMMMS";
            }
        } else if(this.mModel.indexOf("i939") > -1) {
            if(phoneType == 0) {
                networkFeature = "enableMMS";
            } else if(phoneType == 1) {
                networkFeature = "enableMMSSecondary";
            }
        } else {
            networkFeature = "enableMMS";
        }

        return networkFeature;
    }
}

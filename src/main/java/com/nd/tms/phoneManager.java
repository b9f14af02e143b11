/*
 * Acts as a singleton facade that forwards dual-SIM telephony calls to a device-specific
 * ISimManager, chosen by manufacturer and model when the instance is built. It adds its own logic
 * on top of the delegate: resolving SMS thread ids per SIM slot, parsing incoming PDUs by
 * reflection, filling a missing service-center address from shared preferences, and inserting SMS
 * rows tagged with a slot column. getInstance must first be called with a real Context, because
 * addMessageToUri calls getInstance(null) and would otherwise build the instance around a null
 * Context. Whenever the delegate reports no thread or sms column name, the thread-id and insert
 * helpers fall back to the platform Telephony calls.
 */
package com.nd.tms;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.nd.sms.android.provider.Telephony;
import com.nd.sms.database.SecretContactDbUtil;
import com.nd.sms.database.SqliteWrapper;
import com.nd.sms.util.SharedPreferencesUtil;
import com.nd.tms.dualsim.MobilInfo;
import com.nd.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class phoneManager implements ISimManager {
    private static final String TAG = "phoneManager";
    /**
     * Created by the first getInstance call; later calls return this same object whatever Context
     * they pass.
     */
    private static phoneManager singleton = null;
    private Context context;
    private SharedPreferencesUtil prefUtil;
    /**
     * Device-specific delegate assigned in init; most ISimManager methods here simply forward to
     * it.
     */
    private ISimManager isim;
    
    
    /**
     * With a thread column reported, a single recipient found in the secret-contact database goes
     * through the platform call with no slot. Otherwise each recipient, with email addresses
     * reduced to their addr-spec, becomes a "recipient" query parameter, followed by the thread
     * column set to phoneID. For example, recipients {123, 456} on slot 1 give
     * ?recipient=123&recipient=456&<field>=1, which the private helper resolves.
     */
    public long getOrCreateThreadId(
            Context context, Set<String> recipients,int phoneID) {
        if(getThreadField() != null){
            long threadId =-1;
            // The secret-contact check applies only to one-recipient sets; group sets always take
            // the slot-tagged path.
            if( recipients.size()==1){
                SecretContactDbUtil scDb = new SecretContactDbUtil(context);
                for(String s:recipients){
                    if(scDb.isExistsPhoneNumber(s)){
                        Log.v(TAG, "getOrCreateThreadId " + "私密短信 ");
                        threadId = Telephony.Threads.getOrCreateThreadId(context, s);
                        return threadId;
                    }
                }
            }
            Uri.Builder uriBuilder = Telephony.Threads.THREAD_ID_CONTENT_URI.buildUpon();
            Log.v(TAG, "getOrCreateThreadId " + "普通短信 ");
            for (String recipient : recipients) {
                if (Telephony.Mms.isEmailAddress(recipient)) {
                    recipient = Telephony.Mms.extractAddrSpec(recipient);
                }

                uriBuilder.appendQueryParameter("recipient", recipient);
            }
            
            // Adding the slot under the delegate's column name makes the thread lookup carry the
            // SIM alongside the recipients.
            uriBuilder.appendQueryParameter(getThreadField(),String.valueOf(phoneID));
    
            Uri uri = uriBuilder.build();
            return getOrCreateThreadId(context, uri,phoneID);
            
        }else{
            return Telephony.Threads.getOrCreateThreadId(context, recipients);
        }
        
    }
    
    /**
     * Queries the URI for the id projection and returns the first column of the first row. If the
     * cursor is null or empty, it sleeps two seconds on the calling thread and queries once more.
     * If that also fails, it throws IllegalArgumentException, so a caller can block for over two
     * seconds and must be ready for the exception.
     */
    private static long getOrCreateThreadId(Context context, Uri uri,int phoneID) {
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                uri, Telephony.Threads.ID_PROJECTION, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                } else {
                    Log.e(TAG, "getOrCreateThreadId returned no rows!");
                }
            } finally {
                cursor.close();
            }
        }
        // An interruption is only printed; the retry query runs anyway.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        cursor = SqliteWrapper.query(context, context.getContentResolver(),
                uri, Telephony.Threads.ID_PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                } else {
                    Log.e(TAG, "getOrCreateThreadId returned no rows!");
                }
            } finally {
                cursor.close();
            }
        }
        
        Log.e(TAG, "getOrCreateThreadId failed with uri " + uri.toString());
        throw new IllegalArgumentException("Unable to find or allocate a thread ID."+"uri:"+uri+"cursor:"+cursor);
    }
    
    
    /**
     * Maps the PDU's phone type to a slot through the delegate, then follows the single-recipient
     * String overload.
     */
    public long getOrCreateThreadId(Context context,String recipients,PhoneParam p) {
        int phoneID = getSlotByPhoneType(p.phoneType);
        return getOrCreateThreadId(context,recipients,phoneID);
    }
    
    /**
     * Single-recipient variant of the set overload: a secret contact always gets its thread from
     * the platform call without a slot, and any other number gets a one-recipient URI carrying the
     * slot parameter.
     */
    public long getOrCreateThreadId(Context context,String recipients,int phoneID) {
        if(getThreadField() != null){
            long threadId =-1;
            SecretContactDbUtil scDb = new SecretContactDbUtil(context);
            if(scDb.isExistsPhoneNumber(recipients)){
                threadId =  Telephony.Threads.getOrCreateThreadId(context, recipients);
            }else{
                Uri.Builder uriBuilder = Telephony.Threads.THREAD_ID_CONTENT_URI.buildUpon();
                Log.v(TAG, "getOrCreateThreadId " + "普通短信 ");
                String simpleRecipients;
                if (Telephony.Mms.isEmailAddress(recipients)) {
                    simpleRecipients = Telephony.Mms.extractAddrSpec(recipients);
                }else{
                    simpleRecipients = recipients;
                }
    
                uriBuilder.appendQueryParameter("recipient", simpleRecipients);
                
                uriBuilder.appendQueryParameter(getThreadField(),String.valueOf(phoneID));
        
                Uri uri = uriBuilder.build();
                threadId = getOrCreateThreadId(context, uri,phoneID);
            }
            
            return threadId;
            
        }else{
            return Telephony.Threads.getOrCreateThreadId(context, recipients);
        }
        
    }
    
    public static int PhoneNone = -1;
    
    public static Method getServiceMethod;
    
    static{
        // Looks up the hidden ServiceManager.getService(String) once at class load. On any of the
        // caught failures the trace is printed and getServiceMethod stays null, so code that uses
        // it must check for null.
        try {
            Class<?> c = Class.forName("android.os.ServiceManager");
            getServiceMethod = c.getMethod("getService",
                    String.class);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Calls the named internal class's static createFromPdu(byte[]) by reflection, then wraps the
     * resulting SmsMessageBase in a public SmsMessage through its hidden constructor, made
     * accessible. It returns null when the parser returns null, when the message class or
     * originating address is null, when the address is empty, or on any Throwable, such as a
     * missing class or a bad PDU.
     */
    public static SmsMessage getMsgByClassName(String className,byte[] pdu){
        SmsMessage smsMsg = null;
        try {
            Class<?> objClass = Class.forName(className);
            Method createFromPdu = objClass.getMethod("createFromPdu",
                    pdu.getClass());
            Object smsBase = createFromPdu.invoke(null,
                    new Object[] { pdu });
            if(smsBase == null){
                return null;
            }
            
            Class smsBaseClass = Class.forName("com.android.internal.telephony.SmsMessageBase");
            Class smsMessageClass = Class.forName("android.telephony.SmsMessage");
            Constructor c = smsMessageClass.getDeclaredConstructor(smsBaseClass);
            c.setAccessible(true);
            smsMsg = (SmsMessage) c.newInstance(smsBase);
            
            // The body is decoded only so that a PDU this parser cannot read throws here and ends
            // in the catch, giving null; the string itself is discarded.
            smsMsg.getMessageBody();
            String sAddress = smsMsg.getDisplayOriginatingAddress();
            
            if( smsMsg.getMessageClass() == null || sAddress == null || 
                    sAddress.length()<=0 ){
                return null; 
            }
            
            return smsMsg;
        } catch (Throwable t) {
            return null;
        }

    }
    
    /**
     * Tries the GSM parser first, then the CDMA one, and records in p the type of whichever
     * accepted the PDU; a PDU both could parse is therefore treated as GSM. Only if both fail does
     * it use the public API, where the phone type comes from the device's TelephonyManager rather
     * than from the PDU.
     */
    @Override
    public SmsMessage createFromPdu(byte[] pdu, PhoneParam p) {
        SmsMessage smsMsg = null;
        if(smsMsg == null){
            smsMsg = getMsgByClassName("com.android.internal.telephony.gsm.SmsMessage", pdu);
            if(smsMsg != null){
                p.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            }
        }
        
        if(smsMsg == null){
            smsMsg = getMsgByClassName("com.android.internal.telephony.cdma.SmsMessage", pdu);
            if(smsMsg != null){
                p.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
            }
        }
        
        if(smsMsg == null){
            try {
                smsMsg = android.telephony.SmsMessage.createFromPdu(pdu);
                String sAddress = smsMsg.getDisplayOriginatingAddress();
               
                // Unlike the reflective path, an empty originating address is accepted here.
                if( smsMsg.getMessageClass() == null || sAddress == null  ){
                    smsMsg = null; 
                }
                
                // Uses the stored context field; the phone type is written to p even when the
                // message was rejected just above.
                TelephonyManager tm = (TelephonyManager) context.getSystemService(
                        Context.TELEPHONY_SERVICE);
                int phoneType = tm.getPhoneType();
                p.setPhoneType(phoneType);
            } catch (Throwable e) {
                smsMsg = null;
            }
        }
        
        return smsMsg;
    }
    
    
    
    /**
     * Private, so instances come only from getInstance; the delegate is chosen before the
     * constructor returns.
     */
    private phoneManager(Context context) {
        this.context = context;
        prefUtil = new SharedPreferencesUtil(context);
        init();
    }

    private void init() {
        // The factory receives the manufacturer and model lowercased, so its matching does not
        // depend on letter case.
        isim = MobilFactory.createSimManager(context, MobilInfo.MANUFACTURER()
                .toLowerCase(), MobilInfo.MODEL().toLowerCase());
    }

    /**
     * The Context argument matters only on the first call, when the singleton is built.
     */
    public static phoneManager getInstance(Context context) {
        if (singleton == null) {
            singleton = new phoneManager(context);
        }
        return singleton;
    }

    @Override
    public String getCallsField() {
        return isim.getCallsField();
    }

    @Override
    public String getSmsField() {
        return isim.getSmsField();
    }

    @Override
    public void addAdtionSmsField(ContentValues values, SmsMessage sms,PhoneParam p,
            boolean isSecret) {
        isim.addAdtionSmsField(values, sms, p, isSecret);
    }

    @Override
    public int getSimNum() {
        return isim.getSimNum();
    }

    @Override
    public String getSimIdBySlot(int slot) {
        return isim.getSimIdBySlot(slot);
    }

    @Override
    public boolean isDualModePhone() {
        return isim.isDualModePhone();
    }

    @Override
    public ArrayList<String> divideMessage(String text,int phoneID) {
        return isim.divideMessage(text,phoneID);
    }

    @Override
    public String getThreadField() {
        return isim.getThreadField();
    }

    @Override
    public void sendMultipartTextMessage(String destinationAddress,
            String scAddress, 
            ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents,
            ArrayList<PendingIntent> deliveryIntents,
            int phoneID) {
        // A null or empty service center is replaced from preferences: slot 1 reads
        // "sms_service_center_02", and any other slot reads "sms_service_center_01". For example,
        // phoneID 0 uses the _01 key. If nothing is stored, the value stays null and is passed on
        // as null.
        if(TextUtils.isEmpty(scAddress)){
            if(phoneID == 1){
                scAddress = prefUtil.getString("sms_service_center_02", null);
            }else{
                scAddress = prefUtil.getString("sms_service_center_01", null);
            }
        }
        isim.sendMultipartTextMessage(destinationAddress, 
                scAddress, 
                parts, 
                sentIntents, 
                deliveryIntents,
                phoneID);
    }

    @Override
    public SimCard getSimCardBySlot(int slot) {
        return isim.getSimCardBySlot(slot);
    }

    @Override
    public SimCard getSimCardByCardId(String cardId) {
        return isim.getSimCardByCardId(cardId);
    }

    @Override
    public ArrayList<SimCard> getSimCards() {
        return isim.getSimCards();
    }

    public static Uri addMessageToUri(ContentResolver resolver,
            Uri uri, String address, String body, String subject,
            Long date, boolean read, boolean deliveryReport, long threadId,
            int phoneID, boolean isSecret) {
        // Passes null as the Context, so this relies on getInstance having already been called
        // with a real Context.
        String smsField = getInstance(null).getSmsField();
        Uri retUri = null;
        // A non-null sms column means the delegate tags messages with a slot, so the row is built
        // and inserted here; otherwise the platform helper inserts it without a slot.
        if(smsField != null){
            ContentValues values = new ContentValues(7);
            values.put("address", address);
            if (date != null) {
                values.put("date", date);
            }
            values.put("read", read ? Integer.valueOf(1) : Integer.valueOf(0));
            values.put("subject", subject);
            values.put("body", body);
            if (deliveryReport) {
                values.put("status", Integer.valueOf(64));
            }
            // -1 marks "no thread", and in that case the thread_id column is left out of the
            // insert.
            if (threadId != -1L) {
                values.put("thread_id", Long.valueOf(threadId));
            }
            // Secret messages always store the slot under the fixed "simfield" column instead of
            // the delegate's column name.
            if(isSecret){
                values.put("simfield",
                        Integer.valueOf(phoneID));
            }else{
                values.put(smsField,
                        Integer.valueOf(phoneID));
            }
            
            retUri = resolver.insert(uri, values);
            
        }else{
            retUri = Telephony.Sms.addMessageToUri(resolver, uri, address, 
                    body, subject, date, read, deliveryReport,threadId);
        }
        return retUri;
        
    }

    /**
     * Same insert as the full overload, with isSecret fixed to false.
     */
    public static Uri addMessageToUri(ContentResolver resolver,
            Uri uri, String address, String body, String subject,
            Long date, boolean read, boolean deliveryReport, long threadId,
            int phoneID) {
        return addMessageToUri(resolver, uri, address, body, subject,
                date, read, deliveryReport, threadId, phoneID, false);
    }

    @Override
    public boolean hasIccCard(int slot) {
        return isim.hasIccCard(slot);
    }

    @Override
    public int getPhoneTypeByID(int phoneID) {
        return isim.getPhoneTypeByID(phoneID);
    }

    @Override
    public void phone(Context context, String number, int phoneID) {
        isim.phone(context, number, phoneID);
    }
    
    
    @Override
    public void cancelMissedCallsNotification() {
        // The delegate clears the notification first; the missed-call rows in the call log are
        // then marked as seen asynchronously.
        isim.cancelMissedCallsNotification();
        resetNewCallsFlag();
    }

    /**
     * Clear the DB flag that keeps track of new missed calls
     */
    private void resetNewCallsFlag() {
        // The update runs on a new thread, so cancelMissedCallsNotification returns before the
        // call log changes. Any exception is only printed.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Builds the selection "type=3 AND new=1", using the platform's missed-call type,
                // so only unseen missed calls are reset.
                StringBuilder where = new StringBuilder("type=");
                where.append(CallLog.Calls.MISSED_TYPE);

                where.append(" AND new=1");

                ContentValues values = new ContentValues(1);
                values.put(CallLog.Calls.NEW, "0");
                try {
                    context.getContentResolver().update(CallLog.Calls.CONTENT_URI,
                            values, where.toString(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }         
            }
        }).start();
    }

    @Override
    public boolean isReady(String cardId) {
        return isim.isReady(cardId);
    }

    @Override
    public ContentValues getMmsc(int slot) {
        return isim.getMmsc(slot);
    }

    @Override
    public int getSendType(int slot) {
        return isim.getSendType(slot);
    }

    @Override
    public int getSlotBySmsFieldValue(int Value) {
        return isim.getSlotBySmsFieldValue(Value);
    }

    @Override
    public int getSlotByCallFieldValue(int Value) {
        return isim.getSlotByCallFieldValue(Value);
    }

    @Override
    public int getDataState(int slot) {
        return isim.getDataState(slot);
    }

    @Override
    public int getSmsValueBySlot(int slot) {
        return isim.getSmsValueBySlot(slot);
    }

    /**
     * getOrCreateThreadId(Context, String, PhoneParam) uses this to turn a PDU's phone type into
     * the slot that tags the thread.
     */
    @Override
    public int getSlotByPhoneType(int type) {
        return isim.getSlotByPhoneType(type);
    }
    
    @Override
    public boolean isNetworkAvailable(int phoneType) {
        return isim.isNetworkAvailable(phoneType);
    }



    /**
     * The MMS connectivity, network and feature calls are keyed by phone type rather than slot and
     * pass it unchanged to the delegate.
     */
    @Override
    public int beginMmsConnectivity(int phoneType) {
        return isim.beginMmsConnectivity(phoneType);
    }



    @Override
    public void endMmsConnectivity(int phoneType) {
        isim.endMmsConnectivity(phoneType);
        
    }



    @Override
    public int getNetworkType(int phoneType) {
        return isim.getNetworkType(phoneType);
    }



    @Override
    public String getMmsNetworkFeature(int phoneType) {
        return isim.getMmsNetworkFeature(phoneType);
    }



}

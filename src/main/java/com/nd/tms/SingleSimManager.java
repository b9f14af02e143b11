/*
 * Single-SIM implementation of ISimManager. Slot, card-id and phone-id arguments are mostly
 * ignored, and the card lookups return fixed values or null. The constructor gets the telephony
 * binder by reflection and the connectivity service from the context. SMS is sent through
 * SmsManager. Incoming PDUs are parsed first by the public API, then by the GSM and CDMA internal
 * classes through reflection. MMS connectivity always uses the TYPE_MOBILE network with the
 * "enableMMS" feature.
 */
package com.nd.tms;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.nd.sms.CompatibilitySmsManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class SingleSimManager implements ISimManager{
	
	private ConnectivityManager mConnMgr;
	private ITelephony itele;
	private Context context;
	/**
	 * Resolved once when the instance is created and used for both splitting and sending.
	 */
	private SmsManager smsManager = SmsManager.getDefault();
	private String phoneServiceName = "phone";
	
	
	public SingleSimManager(Context context){
		this.context = context;
		mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
            // Invokes the static reflected method held by phoneManager with the name "phone" and
            // wraps the returned binder; if the invocation fails, itele stays null, and the
            // methods that check itele then skip their work.
            itele = ITelephony.Stub.asInterface((IBinder)phoneManager.getServiceMethod.invoke(null, phoneServiceName));
        } catch (IllegalArgumentException e) {
        	itele = null;
            e.printStackTrace();
        } catch (IllegalAccessException e) {
        	itele = null;
            e.printStackTrace();
        } catch (InvocationTargetException e) {
        	itele = null;
            e.printStackTrace();
        }
	}
	
	/**
	 * Calls the static createFromPdu(byte[]) of the named class, then wraps its result in a public
	 * SmsMessage through that class's non-public constructor taking SmsMessageBase. Any failure,
	 * including a missing class or method, yields null instead of an exception.
	 */
	public static SmsMessage getMsgByClassName(String className, byte[] pdu){
		SmsMessage msg = null;
		try{
			Class<?> clz = Class.forName(className);
			Method mtd = clz.getMethod("createFromPdu", pdu.getClass());
			Object obj = mtd.invoke(null, new Object[]{pdu});
			if(obj != null){
				Class<?> baseClz = Class.forName("com.android.internal.telephony.SmsMessageBase");
				Class<?> smsClz = Class.forName("android.telephony.SmsMessage");
				Constructor<?> ctr = smsClz.getDeclaredConstructor(baseClz);
				// The constructor is not public, so access must be forced before newInstance can
				// call it.
				ctr.setAccessible(true);
				msg = (SmsMessage)ctr.newInstance(obj);
			}
		}catch(Throwable e){
			msg = null;
		}
		return msg;
	}
	
	/**
	 * Tries the parsers in a fixed order and keeps the first usable result: public API, then GSM,
	 * then CDMA; null means all three failed.
	 */
	private SmsMessage createFromPdu(byte[] pdu){
		SmsMessage msg = null;
		try{
			msg = SmsMessage.createFromPdu(pdu);
			// A message with no class or no originating address counts as a failed parse; an NPE
			// from a null msg is caught the same way.
			if(msg.getMessageClass() == null || msg.getDisplayOriginatingAddress() == null){
				msg = null;
			}
		}catch(Throwable e){
			msg = null;
		}
		if(msg == null){
			msg = getMsgByClassName("com.android.internal.telephony.gsm.SmsMessage", pdu);
		}
		if(msg == null){
			msg = getMsgByClassName("com.android.internal.telephony.cdma.SmsMessage", pdu);
		}
		return msg;
	}
	/**
	 * Constant answers for a single card: one SIM and no dual mode.
	 */
	@Override
	public int getSimNum() {
		return 1;
	}
	@Override
	public boolean isDualModePhone(){
		return false;
	}
	/**
	 * The three field names are null, so callers must not build queries with them on this
	 * implementation.
	 */
	@Override
	public String getSmsField() {
		return null;
	}
	@Override
	public String getCallsField() {
		return null;
	}
	@Override
	public String getThreadField() {
		return null;
	}
	
	/**
	 * No extra columns exist for a single SIM, so the values are left unchanged.
	 */
	@Override
	public void addAdtionSmsField(ContentValues values, SmsMessage sms,
			PhoneParam phone, boolean isincome) {
	}
	/**
	 * Ignores slot and always returns the device subscriber id.
	 */
	@Override
	public String getSimIdBySlot(int slot){
		String id = null;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		id =  telephonyManager.getSubscriberId();
		return id;
	}
	@Override
	public SimCard getSimCardBySlot(int slot) {
		return null;
	}
	@Override
	public SimCard getSimCardByCardId(String mcId) {
		return null;
	}
	@Override
	public ArrayList<SimCard> getSimCards() {
		return null;
	}
	/**
	 * Always reports a card and does not look at the id.
	 */
	@Override
	public boolean hasIccCard(int mcId) {
		return true;
	}
	@Override
	public int getPhoneTypeByID(int mcId) {
		return 0;
	}
	/**
	 * Ignores mcId and starts a plain ACTION_CALL for a tel: URI; fromParts encodes the number, so
	 * a '#' in it is escaped rather than cut off as a fragment.
	 */
	@Override
	public void phone(Context context, String number, int mcId) {
		Intent phoneIntent = new Intent(Intent.ACTION_CALL);
        phoneIntent.setData(Uri.fromParts("tel", number, null));
        // NEW_TASK is needed because context may not be an Activity.
        phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(phoneIntent);
		
	}
	/**
	 * Same gate as SimManager: the cancel runs only when the telephony binder was obtained, and it
	 * goes through the TelecomManager of this context.
	 */
	@Override
	public void cancelMissedCallsNotification() {
		if(itele != null) {
            try {
                ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).cancelMissedCallsNotification();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
	}
	@Override
	public boolean isReady(String cardId) {
		return false;
	}
	
	@Override
	public ContentValues getMmsc(int slotId) {
		return null;
	}
	/**
	 * Chooses the send type from two system properties that default to 0, without using slotId.
	 */
	@Override
	public int getSendType(int slotId) {
		 int sendType = 0;
	    	try {
				int cdmastatus = SystemProperties.getInt("service.ServiceState.cdma", 0);
				int gsmstatus = SystemProperties.getInt("service.ServiceState.gsm", 0);
				// Example: cdma property 0 and gsm property 1 give PHONE_TYPE_CDMA; cdma 1 and gsm
				// 0 give PHONE_TYPE_GSM. Both zero or both non-zero fall back to the active phone
				// type.
				if(cdmastatus==0&&gsmstatus!=0){
					sendType = TelephonyManager.PHONE_TYPE_CDMA;
				}else if(cdmastatus!=0&&gsmstatus==0){
					sendType = TelephonyManager.PHONE_TYPE_GSM;
				}else{
					try {
						// With a null itele this throws an NPE, which the outer catch swallows, so
						// the result stays 0.
						sendType = itele.getActivePhoneType();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			return sendType;
	}
	/**
	 * With one card every stored SMS or call value maps to slot 1.
	 */
	@Override
	public int getSlotBySmsFieldValue(int value) {
		return 1;
	}
	@Override
	public int getSlotByCallFieldValue(int value) {
		return 1;
	}
	/**
	 * Reports DATA_DISCONNECTED when the binder is missing or the remote call fails.
	 */
	@Override
	public int getDataState(int slotId) {
		int state = TelephonyManager.DATA_DISCONNECTED;
        try {
        	if(itele != null){
        		state = itele.getDataState();
        	}
        	
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
		return state;
	}

	/**
	 * Constant 0 for both reverse mappings, whatever the argument.
	 */
	@Override
	public int getSmsValueBySlot(int slotId) {
		return 0;
	}



	@Override
	public int getSlotByPhoneType(int phoneType) {
		return 0;
	}

	@Override
	public SmsMessage createFromPdu(byte[] pdu, PhoneParam phone) {
		return createFromPdu(pdu);
	}
	/**
	 * phoneId is ignored; splitting follows the default SmsManager.
	 */
	@Override
	public ArrayList<String> divideMessage(String text,int phoneId) {
		return smsManager.divideMessage(text);
	}
	@Override
	public void sendMultipartTextMessage(String destinationAddress,
			String scAddress, ArrayList<String> parts,
			ArrayList<PendingIntent> sentIntents,
			ArrayList<PendingIntent> deliveryIntents, int phoneId) {
		// Tries the compatibility path that takes phoneId first; if it throws, the parts are sent
		// again through plain SmsManager on its default subscription.
		try{
			CompatibilitySmsManager.sendMultipartTextMessage(smsManager, destinationAddress, scAddress, parts,
					sentIntents, deliveryIntents, phoneId);
		}catch(Exception e){
			e.printStackTrace();
			smsManager.sendMultipartTextMessage(destinationAddress,scAddress, parts,sentIntents, deliveryIntents);
		}
		
	}
	
	 /**
	  * Looks only at TYPE_MOBILE_MMS and ignores phoneType; unlike begin and end, mConnMgr is used
	  * without a null check.
	  */
	 @Override
     public boolean isNetworkAvailable(int phoneType) {
		 NetworkInfo mobileInfo = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
         if (mobileInfo == null) {
             return false;
         } else {
             return mobileInfo.isAvailable();
         }
     }
     
     /**
      * Returns -1 with no connectivity service; otherwise startUsingNetworkFeature's own result
      * code.
      */
     @Override
     public int beginMmsConnectivity(int phoneType) {
         int result = -1;
         if (mConnMgr != null) {
                 result = mConnMgr.startUsingNetworkFeature(
                     ConnectivityManager.TYPE_MOBILE,
                     "enableMMS");
         }
         return result;
     }
     
     @Override
     public void endMmsConnectivity(int phoneType) {
         // Uses the same type and feature string as beginMmsConnectivity, which the release needs
         // to match the request.
         if (mConnMgr != null) {
        	 mConnMgr.stopUsingNetworkFeature(
        			 ConnectivityManager.TYPE_MOBILE,
        			 "enableMMS");
         }
     }
     
     /**
      * Both constants agree with the network type and feature used by begin and end.
      */
     @Override
     public int getNetworkType(int phoneType) {
    	 return ConnectivityManager.TYPE_MOBILE_MMS;
     }
     @Override
     public String getMmsNetworkFeature(int phoneType){
    	 return "enableMMS";
     }
}

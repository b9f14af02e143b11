/*
 * Wraps a telephony service binder, an SMS service binder and a TelephonyManager for one SIM. The
 * active phone type is read once in the constructor and chooses the PDU parser later. SMS sends go
 * through the SMS binder with the default SMS subscription and the current package name. The
 * no-argument constructor leaves all three null, and only some methods check for that.
 */
package com.nd.tms;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Context;
import android.os.RemoteException;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ITelephony;

import java.util.ArrayList;

public class SimManager {
	private int phoneType;
	private ITelephony itele;
	private ISms isms;
	private TelephonyManager tlm;
	private void init(){
		
	}
	/**
	 * Counts a card as present when the subscriber id is non-empty; with no TelephonyManager the
	 * answer is false.
	 */
	public boolean hasIccCard(){
		boolean hasCard = false;
		if (tlm != null) {
			String simId = tlm.getSubscriberId();
			if (!TextUtils.isEmpty(simId)) {
				hasCard = true;
			}
		}
		return hasCard;
	}
	
	/**
	 * Unlike hasIccCard this does not check tlm, so it needs an instance made with the
	 * three-argument constructor.
	 */
	public boolean isReady(){
		return tlm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}
	
	/**
	 * Asks the service every time rather than using the cached phoneType; a RemoteException gives
	 * 0, and itele must not be null.
	 */
	public int getActionType(){
		int actionType = 0;
        try {
        	actionType = itele.getActivePhoneType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return actionType;
	}
	
	public int getDataState(){
		int state = TelephonyManager.DATA_DISCONNECTED;
		if (tlm != null) {
			state = tlm.getDataState();
		}
		return state;
	}
	public SimManager(ITelephony itele,ISms isms,TelephonyManager tlm){
		this.itele = itele;
		this.isms = isms;
		this.tlm = tlm;
		try {
			// Cached for createFromPdu; a failed remote call leaves 0, which sends every PDU to
			// the public parser.
			phoneType = itele.getActivePhoneType();
		} catch (RemoteException e) {
			phoneType = 0;
			e.printStackTrace();
		}
		init();
	}
	
	/**
	 * Builds an empty instance: the SMS methods then send nothing and isReady and getActionType
	 * cannot be used.
	 */
	public SimManager(){
		this.phoneType = 0;
		this.itele = null;
		this.isms = null;
		this.tlm = null;
	}
	
	/**
	 * The type fixed at construction decides the parser: GSM and CDMA use the matching internal
	 * class through phoneManager.getMsgByClassName, anything else uses SmsMessage.createFromPdu.
	 */
	public SmsMessage createFromPdu(byte[] pdu){
		SmsMessage msg = null;
		switch(phoneType) {
		case TelephonyManager.PHONE_TYPE_GSM:
			msg = phoneManager.getMsgByClassName("com.android.internal.telephony.gsm.SmsMessage", pdu);
			break;
		case TelephonyManager.PHONE_TYPE_CDMA:
			msg = phoneManager.getMsgByClassName("com.android.internal.telephony.cdma.SmsMessage", pdu);
			break;
		default:
			msg = SmsMessage.createFromPdu(pdu);
			break;
		}
		return msg;
	}
	
	/**
	 * Does nothing when no SMS binder is present, so sentIntent and deliveryIntent are never fired
	 * in that case; remote failures are only printed.
	 */
	public void sendTextMessage(String destinationAddress,
            String scAddress, String text, PendingIntent sentIntent,
            PendingIntent deliveryIntent){
    	  try{
				if(isms != null){
					isms.sendTextForSubscriber(SmsManager.getDefaultSmsSubscriptionId(), ActivityThread.currentPackageName(), null,
							destinationAddress, scAddress, text, sentIntent, deliveryIntent, true, 0L);
				}
			} catch(RemoteException e){
				e.printStackTrace();
			}

	}
    
    /**
     * Same path as sendTextMessage for a list of parts; the intent lists are passed through
     * unchanged.
     */
    public void sendMultipartText(String destinationAddress,
            String scAddress,  ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents,
            ArrayList<PendingIntent> deliveryIntents){
    	try {
			if(isms != null){
				isms.sendMultipartTextForSubscriber(SmsManager.getDefaultSmsSubscriptionId(), ActivityThread.currentPackageName(), null,
						destinationAddress, scAddress, parts, sentIntents, deliveryIntents, true, 0L);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
   }
	
	/**
	 * The telephony binder only works as a gate here; the cancel itself goes through the current
	 * application's TelecomManager, and runtime errors are printed and ignored.
	 */
	public void cancelMissedCallsNotification() {
		if(itele != null) {
            try {
                ((TelecomManager) ActivityThread.currentApplication().getSystemService(Context.TELECOM_SERVICE)).cancelMissedCallsNotification();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
	}
}

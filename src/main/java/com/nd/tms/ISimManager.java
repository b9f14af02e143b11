/*
 * Defines the operations the messaging code needs from the phone's SIM and radio layer, so that
 * the same callers can run on single-SIM and dual-SIM devices. Callers can ask how many cards
 * there are and look one up by slot or card id. They can map values stored in SMS and call records
 * to slots, and parse incoming PDUs. They can also split and send multipart SMS, place calls, and
 * open or close the MMS data feature. MobilFactory picks the implementation for the device.
 */
package com.nd.tms;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.telephony.SmsMessage;

import java.util.ArrayList;

public interface ISimManager {
	public int getSimNum();
	
	public boolean isDualModePhone();
	
	public String getSmsField();	
	
	public String getCallsField();

	public String getThreadField();

	/**
	 * Lets an implementation add its own columns to the values of an SMS being stored; isincome
	 * tells apart received and sent messages.
	 */
	public void addAdtionSmsField(ContentValues values, SmsMessage sms,PhoneParam phone, boolean isincome);
	
	public String getSimIdBySlot(int slot);
	
	public SimCard getSimCardBySlot(int slot);
	
	public SimCard getSimCardByCardId(String cardId);
	
	public ArrayList<SimCard> getSimCards();
	
	public int getPhoneTypeByID(int phoneId);
	
	public boolean hasIccCard(int phoneId);
	
	public void phone(Context context,String number, int phoneId);

	public void cancelMissedCallsNotification();
	
	public boolean isReady(String cardId);
	
	public ContentValues getMmsc(int slotId);
	
	public int getDataState(int slotId);
	
	public int getSendType(int slotId);
		
	public int getSlotBySmsFieldValue(int value);

	public int getSlotByCallFieldValue(int value);
	
	public int getSmsValueBySlot(int slotId);
	
	public int getSlotByPhoneType(int phoneType);
	
	public SmsMessage createFromPdu(byte[] pdu,PhoneParam phone);
	
	public ArrayList<String> divideMessage(String text, int phoneId);
	
	public void sendMultipartTextMessage(String destinationAddress,
            String scAddress, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
            ArrayList<PendingIntent> deliveryIntents, int phoneId);
	
	public boolean isNetworkAvailable(int phoneType);
    
    /**
     * Returns the ConnectivityManager result code, or -1 when the implementation has no
     * connectivity service.
     */
    public int beginMmsConnectivity(int phoneType);
    
    public void endMmsConnectivity(int phoneType);
    
    public int getNetworkType(int phoneType);
    
    public String getMmsNetworkFeature(int phoneType);

}

/*
 * Moves all SMS and MMS of the given phone numbers between the system message store and the
 * separate secret-box store; isMoveSecret picks the direction. run walks the numbers: each is
 * resolved to a canonical recipient id, then to its thread id and date in the source store. The
 * secret contact table and an optional contact list are updated, then the thread's messages are
 * copied into the target and deleted from the source row by row. Progress goes to the dialog and
 * to Handler messages, and ConversationList refresh is paused while rows move; totalCount links
 * movePerPhoneMmsSms to resumeListRefreshAtLast.
 */
package com.nd.sms.secretbox;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.nd.google.android.mms.MmsException;
import com.nd.google.android.mms.pdu.EncodedStringValue;
import com.nd.google.android.mms.pdu.GenericPdu;
import com.nd.google.android.mms.pdu.PduPersister;
import com.nd.google.android.mms.pdu.SendReq;
import com.nd.sms.SmsApp;
import com.nd.sms.activity.ConversationList;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.data.Contact;
import com.nd.sms.data.ContactList;
import com.nd.sms.data.Conversation;
import com.nd.sms.database.SecretContactDbUtil;
import com.nd.sms.database.SqliteWrapper;
import com.nd.sms.secretbox.provider.NdMmsSmsDatabaseHelper;
import com.nd.sms.secretbox.provider.NdTelephony;
import com.nd.sms.ui.ProgressDialog1;
import com.nd.tms.phoneManager;
import com.nd.util.Log;
import com.nd.util.NdCursorWrapper;

import java.util.List;

public class MoveMmsSmsThread extends Thread {
    private static final String TAG = "MoveMmsSmsThread";
    /**
     * Canonical-address tables of the system provider and of the secret-box provider;
     * getRecipientIdByNumber picks one by direction.
     */
    public static Uri sAllCanonical = Uri.parse("content://mms-sms/canonical-addresses");
    public static Uri sNdAllCanonical = Uri.parse("content://nd-mms-sms/canonical-addresses");
    private ContactList  contactList ;

    /**
     * Codes sent to the handler: SHOW when a thread with messages starts moving, HIDE when that
     * thread is done, DISMISS once every number has been processed.
     */
    public  final static int  PROGRESS_DIALOG_SHOW = 0;
    public  final static int  PROGRESS_DIALOG_HIDE = 1;
    public  final static int  PROGRESS_DIALOG_DISMISS = 2;

    private Context context;
    private Handler handler;
    private ProgressDialog1  progressBar;
    /**
     * SMS plus MMS row count of the thread being moved, set per thread and read by
     * resumeListRefreshAtLast to spot the last row.
     */
    private int totalCount;
    private List<String> phoneNumberList;
    /**
    * true 移入私密箱
    * false 移出私密箱
    * */
    private boolean isMoveSecret = true;
    /**
     * Index of the contactList entry removed when moving out; the second constructor leaves it at
     * 0 and contactList null.
     */
    private int curPosition;
    /**
     * Stored with each number newly added to the secret contact table.
     */
    private String secretType;
    /**
     * Created in run before movePhone, which needs it for every number.
     */
    private SecretContactDbUtil util;
    
    /**
     * Keeps contactL so each moved contact is added on the way in, or the entry at pos removed on
     * the way out.
     */
    public MoveMmsSmsThread(Context context, Handler progressHander, ProgressDialog1 progressBar, List<String> phoneNumberList, boolean isMoveSecret,ContactList  contactL,int pos,String type ){
        this.context = context;
        this.handler = progressHander;
        this.progressBar = progressBar;
        this.phoneNumberList = phoneNumberList;
        this.isMoveSecret = isMoveSecret;
        this.contactList = contactL;
        this.curPosition = pos;
        this.secretType = type;
    }
    
    /**
     * Without a contact list, movePhone skips the list bookkeeping.
     */
    public MoveMmsSmsThread(Context context, Handler progressHander, ProgressDialog1 progressBar, List<String> phoneNumberList, boolean isMoveSecret,String type ){
        this.context = context;
        this.handler = progressHander;
        this.progressBar = progressBar;
        this.phoneNumberList = phoneNumberList;
        this.isMoveSecret = isMoveSecret;
        this.contactList = null;
        this.secretType = type;
    }
    
    public void run(){
        // Made non-cancelable before any row moves.
        progressBar.setCancelable(false);
        util = new SecretContactDbUtil(context);
        movePhone(phoneNumberList);
    }
    
    private void movePhone(List<String> phoneNumberList){
    	for (String phoneNumber : phoneNumberList) { 
	    	Contact contact = Contact.get(phoneNumber, false);
	    	Log.i(TAG, "contact.getRecipientId()=="+contact.getRecipientId());
	    	// One-element array that getThreadIdByRecipientId fills with the thread's date.
	    	long[] threads_date=new long[1];
	    	long threadid;
	    	long recipientID;
	    	//移入私密箱
	        if (isMoveSecret) {
	        	// Moving in, the recipient and thread are looked up in the system store; moving
	        	// out (true), in the secret store.
	        	recipientID = getRecipientIdByNumber(phoneNumber, false);
	            threadid = getThreadIdByRecipientId(recipientID,false,threads_date);
	                       
	            // The number is added only when isExistsPhoneNumber reports it absent, so repeated
	            // moves do not add it twice.
	            if(!util.isExistsPhoneNumber(phoneNumber))
	            {
	            	util.addSecretPhoneNumber(phoneNumber, secretType);
	            }
	            if(contactList!=null)
	            	contactList.add(contact);
			//移出私密箱
	        } else {
	        	recipientID = getRecipientIdByNumber(phoneNumber, true);
	            threadid = getThreadIdByRecipientId(recipientID,true,threads_date);
	            
	            util.deleteSecretPhoneNumber(phoneNumber);
	            if(contactList!=null)
	            	contactList.remove(curPosition);
	        }  

	    	Log.i(TAG, "recipientID=="+recipientID);
	        Log.i(TAG, "recipientID  threadid=="+threadid);
	    	
	        //取threadid对应的内容，长度为零时，不用转换
	        if (threadid > 0) {
	        	// A thread with no stored date, or a date of 0, is dated with the current time
	        	// instead.
	        	if(threads_date[0]<=0)
	        		threads_date[0]=System.currentTimeMillis();
	         	// Only numbers whose source thread was found (id above 0) have messages moved; for
	         	// the others only the contact bookkeeping above runs.
	         	movePerPhoneMmsSms(phoneNumber, threadid,threads_date[0]);
	        }
        }
        // DISMISS is sent once after all numbers, whether or not any move failed or found nothing.
        handler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
    }

    /**
     * Copies one thread's SMS and then MMS into the target store under a thread id for
     * phoneNumber, and deletes each source row whose copy succeeded. beforeThreadid selects the
     * source rows and threads_date becomes the new thread's date. Returns false when an exception
     * stopped the move.
     */
    public  boolean  movePerPhoneMmsSms(String phoneNumber, long beforeThreadid,long threads_date) {
        boolean rec = true;

        Uri smsSourceUri = null;
        Uri smsTargetUri = null;
        Uri mmsSourceUri = null;

        ContentResolver resolver = context.getContentResolver();

        // Moving in reads system SMS and MMS and writes secret SMS; the MMS target comes from
        // getTargetUri for each message box.
        if (isMoveSecret) {

            smsSourceUri = Telephony.Sms.CONTENT_URI;
            smsTargetUri = SecretBoxUtil.ND_SMS_URI;
            mmsSourceUri = Telephony.Mms.CONTENT_URI;
        } else {
            
            smsSourceUri = SecretBoxUtil.ND_SMS_URI;
            smsTargetUri = Telephony.Sms.CONTENT_URI;
            mmsSourceUri = SecretBoxUtil.ND_MMS_URI;
        }

        Cursor smsCursor = null;
        Cursor mmsCursor = null;
        
        try {

            String selection = "thread_id=" + beforeThreadid;

            // Every projection puts _id first, because moveSmsCursor skips column 0 and both move
            // loops delete by getLong(0).
            String[] smsProjection = getSmsProject(SmsApp.sHasSeenProjection, isMoveSecret);
            String[] mmsProjection = getMmsProject(SmsApp.sHasSeenMMSProjection, isMoveSecret);

            smsCursor = NdCursorWrapper.createCursor(
                    resolver.query(smsSourceUri, smsProjection, selection, null, "_id asc"));

            mmsCursor = NdCursorWrapper.createCursor(
                    resolver.query(mmsSourceUri, mmsProjection, selection, null, null));

            // With no rows in either cursor, the thread is left alone and no dialog message is
            // sent.
            if (smsCursor.getCount() > 0 || mmsCursor.getCount() > 0) {
                // Refresh stays off while rows move; resumeListRefreshAtLast turns it back on at
                // the last row.
                ConversationList.setUpdate(false);
                int smsCount = smsCursor.getCount();
                int mmsCount = mmsCursor.getCount();
                
                // resumeListRefreshAtLast compares against this total to find the final row.
                totalCount = smsCount + mmsCount;

                progressBar.setMax(totalCount);
                progressBar.setProgress(0);
                handler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
                
                // The number's thread id is fetched or created before any row is copied, and every
                // copied row is placed under it.
                long newThreadid = Telephony.Threads.getOrCreateThreadId(context, phoneNumber);
                Log.i(TAG, "newThreadid=="+newThreadid);
                // 转sms
                int count = 0;
                // count is the progress offset: 0 for SMS, then smsCount for MMS. For example, 3
                // SMS and 2 MMS give progress 1, 2, 3 and then 4, 5.
                if (smsCount > 0) {

                    moveSmsCursor(smsCursor, smsSourceUri, smsTargetUri, count, newThreadid);
                    count += smsCount;
                }

                // 转mms
                if (mmsCount > 0) {

                    moveMmsCursor(mmsCursor, mmsSourceUri, count, phoneNumber, newThreadid);
                    // When moving out with MMS present, the old secret thread row is deleted after
                    // its MMS are moved.
                    if (!isMoveSecret) {
                    	Uri uri = ContentUris.withAppendedId(NdTelephony.Threads.CONTENT_URI,beforeThreadid);
		                resolver.delete(uri, null, null);
		
                    }
                }
                // Moving in sets the secret thread's date by raw SQL; moving out goes through
                // updateThreadsDate on the system provider.
                if(isMoveSecret) 
                	//有移过去才更新，否则不会更新时间到最前，
                	updateNdThreadsDate(newThreadid,threads_date);
                else
                	updateThreadsDate(newThreadid,threads_date);
                handler.sendEmptyMessage(PROGRESS_DIALOG_HIDE);
            }
        } catch (Exception e) {
            // Any failure turns list refresh back on, because the last-row check may never be
            // reached, and reports false; rows already moved stay moved.
            Log.v(TAG, "movePerPhoneMmsSms() Exception");
            rec = false;
            ConversationList.setUpdate(true);
            e.printStackTrace();

        } finally {

            if (smsCursor != null) {
                smsCursor.close();
            }
            if (mmsCursor != null) {
                mmsCursor.close();
            }
        }

        return rec;
    }

    /**
     * Copies each SMS row column by column into the target, inserts it, and deletes the source row
     * by _id only when the insert returned a Uri. Null columns are left out, and thread_id is
     * replaced by newThreadid. The device SIM column named by getSmsField is stored as simfield in
     * the secret store and renamed back when moving out.
     */
    private void moveSmsCursor(Cursor smsCursor, Uri smsSourceUri, Uri smsTargetUri, int count, long newThreadid) {
        int col = 0;
        int row = 0;
        
       String smsfield=phoneManager.getInstance(context).getSmsField();

        ContentValues value = new ContentValues();
        ContentResolver resolver = context.getContentResolver();
        while (smsCursor.moveToNext()) {
        	// value is reused across rows, so it is cleared first.
        	value.clear();
            int columnCount = smsCursor.getColumnCount();

            String columnName;
            String temp;

            // Starts at 1 so the source _id is not copied into the target row.
            for (col = 1; col < columnCount; col++) {
                // Each column is read and stored as a string; only thread_id is replaced by a
                // long.
                temp = smsCursor.getString(col);
                if (temp != null) {
                    if (isMoveSecret) {
                        // 移之私密箱
                        columnName = smsCursor.getColumnName(col);
                        if(columnName.equals("thread_id")){
                            value.put(columnName, newThreadid);
                        }else if(!TextUtils.isEmpty(smsfield) && columnName.equals(smsfield))
                        {
                        	value.put("simfield", temp);
                        }
                        else{
                            value.put(columnName, temp);
                        }
                    } else {
                        // 移出私密箱
                        columnName = smsCursor.getColumnName(col);
                        if(columnName.equals("thread_id")){
                            value.put(columnName, newThreadid);
                        }else if(!TextUtils.isEmpty(smsfield) && columnName.equals("simfield"))
	                    {
	                    	value.put(smsfield, temp);
	                    }
                        else{
                            value.put(columnName, temp);
                        }
                    }
                }
            }
            Uri resUri = resolver.insert(smsTargetUri, value);
            // Called with row before it is incremented, so only the last SMS row (index
            // smsCount-1) can reach totalCount.
            resumeListRefreshAtLast(count,row);
            if (resUri != null) {
                resolver.delete(smsSourceUri, "_id=" + smsCursor.getLong(0), null);
            }
            row++;
            progressBar.setProgress(count+row);

        }
    }

    /**
     * Moves each MMS by reloading its PDU from the source and persisting it into the box chosen
     * from msg_box. date, read, seen and the SIM value are read here and passed along. When the
     * cursor has no seen column, seen takes the read value; when getSmsField is empty, the SIM
     * value stays -1.
     */
    private void moveMmsCursor(Cursor mmsCursor, Uri mmsSourceUri, int count, String phoneNumber, long newThreadid) {
        int col = 0;
        ContentValues value = new ContentValues();
        ContentResolver resolver = context.getContentResolver();
  		int msg_box;
  		long date;
  		int read;
  		int seen;
		String smsfield=phoneManager.getInstance(context).getSmsField();
		int mmsFieldValue=-1;
        while (mmsCursor.moveToNext()) {
        	value.clear();
			msg_box=mmsCursor.getInt(mmsCursor.getColumnIndex("msg_box"));
			date=mmsCursor.getLong(mmsCursor.getColumnIndex("date"));
			read=mmsCursor.getInt(mmsCursor.getColumnIndex("read"));
			int seenIndex=mmsCursor.getColumnIndex("seen");
			seen=seenIndex>=0?mmsCursor.getInt(seenIndex):read;
			// The SIM value is read from the device column when moving in and from simfield when
			// moving out, matching the columns getMmsProject selected.
			if(!TextUtils.isEmpty(smsfield))
            {
            	if(isMoveSecret)
            		mmsFieldValue=mmsCursor.getInt(mmsCursor.getColumnIndex(smsfield));
            	else
            		mmsFieldValue=mmsCursor.getInt(mmsCursor.getColumnIndex("simfield"));
            }
	        // The message Uri is the source MMS Uri with this row's _id appended.
	        Uri resUri = movePerMms(phoneNumber, Uri.withAppendedPath(mmsSourceUri, mmsCursor.getLong(0)
	                        + ""),msg_box,date,newThreadid,read,seen,mmsFieldValue);
            resumeListRefreshAtLast(count,col);
            // The source MMS is deleted only when the copy produced a Uri; for example, msg_box 5
            // maps to no box, so that message stays in place.
            if (resUri != null) {
                resolver.delete(mmsSourceUri, "_id=" + mmsCursor.getLong(0), null);
            }
            col++;
            progressBar.setProgress(count+col);
        }
    }

    /**
     * Loads the source PDU, tags it with the SIM value and persists it into the target store. A
     * failed load is only logged, and sendReq is handed on as null.
     */
    private Uri movePerMms(String phoneNumber, Uri msgUri, int msg_boxValue, long dateValue, long newThreadid, int read, int seen, int mmsFieldValue) {
        
        Uri res = null;
        
        PduPersister persister = PduPersister.getPduPersister(context);
        GenericPdu sendReq = null;

        try {
        	sendReq = PduPersister.getPduPersister(context).load(msgUri);
        } catch (MmsException e) {
            e.printStackTrace();
        }

        if (sendReq != null) {
            sendReq.setMmsFieldValue(mmsFieldValue);
        }
        
        res = createMmsMessage2Secret(persister, sendReq, msgUri, msg_boxValue, dateValue, newThreadid, read, seen);
        return res;
    }

    /**
     * Returns null when msg_box maps to no box or persisting throws MmsException; the caller then
     * keeps the source row.
     */
    private  Uri createMmsMessage2Secret(PduPersister persister, GenericPdu sendReq, Uri msgUri, int msg_boxValue, long dateValue, long newThreadid, int read, int seen) {
        Uri res=null;
        try {
        	Uri dirUri=getTargetUri(msg_boxValue);
        	if(dirUri!=null)
        	{
        		res = persister.persistSecret(sendReq, dirUri,  newThreadid,read,seen);
                Log.v(TAG, "createMmsMessage2Secret:***************" +res.toString());
        	}
        } catch (MmsException e) {
           Log.v(TAG, e.getMessage());
           res=null;
        }
        return res;
    }
    // msg_box: 1 inbox, 2 sent, 3 drafts, 4 outbox
    private Uri getTargetUri(int msg_box){
    	// Maps the box code to the same box in the target store (secret when moving in, system
    	// when moving out); any other code gives null.
    	Uri dirUri=null;
    	if(isMoveSecret)
    	{
	    	switch(msg_box)
			{
			case 1:
				dirUri=NdTelephony.Mms.Inbox.CONTENT_URI;
				break;
			case 2:
				dirUri=NdTelephony.Mms.Sent.CONTENT_URI;
				break;
			case 3:
				dirUri=NdTelephony.Mms.Draft.CONTENT_URI;
				break;
			case 4:
				dirUri=NdTelephony.Mms.Outbox.CONTENT_URI;
				break;
			}
    	}
    	else
    	{
    		switch(msg_box)
			{
			case 1:
				dirUri=Telephony.Mms.Inbox.CONTENT_URI;
				break;
			case 2:
				dirUri=Telephony.Mms.Sent.CONTENT_URI;
				break;
			case 3:
				dirUri=Telephony.Mms.Draft.CONTENT_URI;
				break;
			case 4:
				dirUri=Telephony.Mms.Outbox.CONTENT_URI;
				break;
			}
    	}
    	return dirUri;
    }
    /**
     * Builds a SendReq addressed to phoneNumber with the given date, setting a subject only when
     * one is non-empty.
     */
    private static SendReq makeSendReq(int messageType, String phoneNumber, CharSequence subject,long date){
        String[] to =new String[]{phoneNumber};
    	SendReq req = new SendReq();
        // A null result leaves the request without recipients.
        EncodedStringValue[] sub = EncodedStringValue.encodeStrings(to);
        if (sub != null) {
            req.setTo(sub);
        }
        if (!TextUtils.isEmpty(subject)) {
            req.setSubject(new EncodedStringValue(subject.toString()));
        }
        req.setDate(date);
        return req;
    }
    
    /**
     * Finds the canonical address id of address in the secret (isSecret) or system table by
     * PHONE_NUMBERS_EQUAL with last argument 0. The first matching row wins, and 0 means no match.
     */
    public long getRecipientIdByNumber(String address,boolean isSecret) {
        long recipientId = 0;

        StringBuilder sb = new StringBuilder();
        sb.append("PHONE_NUMBERS_EQUAL(").append("address");
        // The number is quoted and escaped with sqlEscapeString before it goes into the selection.
        sb.append(",").append(DatabaseUtils.sqlEscapeString(String.valueOf(address))).append(",0)");
        String selection = sb.toString();
        
   	    Uri canonicalUri;
        if(isSecret)
        {
        	canonicalUri=sNdAllCanonical;
        }
        else
        	canonicalUri=sAllCanonical;
        
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), canonicalUri, null, 
        		                selection, null, null);
        
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            recipientId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        if (cursor != null) {
            cursor.close();
        }

        return recipientId;
    }
    
    /**
     * Finds the thread whose recipient_ids text equals this single id, returns its _id and writes
     * its date into threads_date[0]. For example, id 7 selects recipient_ids='7', so a thread
     * stored as '7 9' is not matched. With no match it returns 0 and leaves threads_date
     * untouched.
     */
    public long getThreadIdByRecipientId(long recipient_id,boolean isSecret,long[] threads_date) {
        long threadId = 0;

        StringBuilder sb = new StringBuilder();
        sb.append("recipient_ids").append("='");
        sb.append(recipient_id).append("'");
        
        String selection = sb.toString();
        
        Uri threadUri=null;
       
        if(isSecret)
        {
        	threadUri= Conversation.sAllThreadsUriForSecret;
        }
        else
        {
        	threadUri= Conversation.sAllThreadsUri;
        }
        
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), threadUri, null, 
        		selection, null, null);
        
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            threadId = cursor.getLong(cursor.getColumnIndex("_id"));
            threads_date[0] = cursor.getLong(cursor.getColumnIndex("date"));
        }
        if (cursor != null) {
            cursor.close();
        }

        return threadId;
    }
    
    /**
    *    更新私密箱threads时间，使其置剧前
    * @param thread_id
    * @param date
    */
    public void updateNdThreadsDate(long thread_id, long date) {
    	// Writes the date straight into the secret database's threads table by raw SQL on the
    	// helper's database, then closes it.
    	StringBuilder sb = new StringBuilder();
        sb.append("  UPDATE threads");
        sb.append("  SET").append( "  date="+date );
        sb.append("  WHERE _id="+ thread_id);    
        SQLiteOpenHelper mOpenHelper = NdMmsSmsDatabaseHelper.getInstance(context);
        SQLiteDatabase  db = mOpenHelper.getReadableDatabase(); 
    	db.execSQL(sb.toString());    
    	db.close();
    }
    
    /**
     * The thread is addressed by appending thread_id to the conversations Uri, and the where
     * clause _id=-1 restricts the delete to rows with id -1.
     */
    public void updateThreadsDate(long thread_id, long date) {
            Uri  uri = ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, thread_id);
            String where = "_id=-1";
			context.getContentResolver().delete(uri, where, null);
    }
    
    /**
     * Turns ConversationList refresh back on when zero-based index col at offset count is the last
     * of totalCount rows. For example, with 3 SMS and 2 MMS, totalCount is 5: the SMS loop reaches
     * at most 0+2+1=3, and the second MMS gives 3+1+1=5.
     */
    public void resumeListRefreshAtLast(int count,int col){
    	if((count+col+1)==totalCount)
    	{
    		ConversationList.setUpdate(true);
    	}
    }

    /**
     * Picks the SMS columns to read. With a device SIM field, the SIM column is that device column
     * when moving in and simfield when moving out; without one, the fixed lists are used.
     * isHasSeen adds error_code and seen, and _id stays first in every list.
     */
    private String[] getSmsProject(boolean isHasSeen, boolean isMoveSecret){
    	String[] projection=null;
		String smsfield=phoneManager.getInstance(context).getSmsField();
		if(!TextUtils.isEmpty(smsfield))
        {
			if(isMoveSecret)
			{
				if(isHasSeen)
				{
					projection=new String[]{"_id","thread_id","address","person","date","protocol",
							"read","status","type","reply_path_present","subject","body","service_center",
							"locked","error_code","seen",smsfield};
				}
				else
				{
					projection=new String[]{"_id","thread_id","address","person","date","protocol",
						"read","status","type","reply_path_present","subject","body","service_center",
						"locked",smsfield};
				}
			}
			else
			{
				if(isHasSeen)
				{
					projection=new String[]{"_id","thread_id","address","person","date","protocol",
							"read","status","type","reply_path_present","subject","body","service_center",
							"locked","error_code","seen","simfield"};
				}
				else
				{
					projection=new String[]{"_id","thread_id","address","person","date","protocol",
							"read","status","type","reply_path_present","subject","body","service_center",
							"locked","simfield"};
				}
			}
	
        }
		else
		{
			if(isHasSeen)
				projection=SMS_HAS_SEEN_PROJECTION;
			else
				projection=SMS_PROJECTION;
		}
		return projection;
	}
	
	/**
	 * The same choice for MMS columns, where isHasSeen adds seen; every list includes msg_box,
	 * date and read, which moveMmsCursor reads by name.
	 */
	private String[] getMmsProject(boolean isHasSeen, boolean isMoveSecret){
    	String[] projection=null;
		String smsfield=phoneManager.getInstance(context).getSmsField();
		if(!TextUtils.isEmpty(smsfield))
        {
			if(isMoveSecret)
			{
				if(isHasSeen)
				{
					projection=new String[]{"_id","thread_id", "msg_box", "retr_txt", "sub", "ct_l",
				    		        "ct_t", "m_cls", "m_id", "resp_txt", "tr_id", "ct_cls", 
				    		        "d_rpt", "m_type", "v", "pri", "rr",
				    		        "read_status", "rpt_a", "retr_st", "st", "date", "d_tm", 
				    		        "exp", "m_size", "sub_cs", "retr_txt_cs", 
    		                        "read", "seen", smsfield};
				}
				else
				{
					projection=new String[]{"_id","thread_id", "msg_box", "retr_txt", "sub", "ct_l",
		    		        "ct_t", "m_cls", "m_id", "resp_txt", "tr_id", "ct_cls", 
		    		        "d_rpt", "m_type", "v", "pri", "rr",
		    		        "read_status", "rpt_a", "retr_st", "st", "date", "d_tm", 
		    		        "exp", "m_size", "sub_cs", "retr_txt_cs", 
		                    "read", smsfield};
				}
			}
			else
			{
				if(isHasSeen)
				{
					projection=new String[]{"_id","thread_id", "msg_box", "retr_txt", "sub", "ct_l",
				    		        "ct_t", "m_cls", "m_id", "resp_txt", "tr_id", "ct_cls", 
				    		        "d_rpt", "m_type", "v", "pri", "rr",
				    		        "read_status", "rpt_a", "retr_st", "st", "date", "d_tm", 
				    		        "exp", "m_size", "sub_cs", "retr_txt_cs", 
	    		                    "read", "seen", "simfield"};
					
				}
				else{
					projection=new String[]{"_id","thread_id", "msg_box", "retr_txt", "sub", "ct_l",
		    		        "ct_t", "m_cls", "m_id", "resp_txt", "tr_id", "ct_cls", 
		    		        "d_rpt", "m_type", "v", "pri", "rr",
		    		        "read_status", "rpt_a", "retr_st", "st", "date", "d_tm", 
		    		        "exp", "m_size", "sub_cs", "retr_txt_cs", 
		                    "read", "simfield"};
				}
			}
		}
		else
		{
			if(isHasSeen)
				projection=	PDU_HAS_SEEN_PROJECTION;
			else
				projection=PDU_PROJECTION;
		}
		return projection;
	}
    
    /**
     * MMS columns used when no SIM field applies; PDU_HAS_SEEN_PROJECTION adds seen.
     */
    private static final String[] PDU_PROJECTION = new String[] {
        "_id",
        "thread_id", "msg_box", "retr_txt", "sub", "ct_l",
        "ct_t", "m_cls", "m_id", "resp_txt", "tr_id", "ct_cls", 
        "d_rpt", "m_type", "v", "pri", "rr",
        "read_status", "rpt_a", "retr_st", "st", "date", "d_tm", 
        "exp", "m_size", "sub_cs", "retr_txt_cs", 
        "read" };
    
    private static final String[] PDU_HAS_SEEN_PROJECTION = new String[] {
        "_id",
        "thread_id", "msg_box", "retr_txt", "sub", "ct_l",
        "ct_t", "m_cls", "m_id", "resp_txt", "tr_id", "ct_cls", 
        "d_rpt", "m_type", "v", "pri", "rr",
        "read_status", "rpt_a", "retr_st", "st", "date", "d_tm", 
        "exp", "m_size", "sub_cs", "retr_txt_cs", 
        "read", "seen" };
    
    /**
     * SMS columns used when no SIM field applies; the has-seen form adds error_code and seen.
     */
    private final String[] SMS_PROJECTION = new String[] {
        "_id",
        "thread_id", "address", "person", "date", "protocol",
        "read", "status", "type", "reply_path_present",
        "subject", "body", "service_center", "locked"};
    
    private final String[] SMS_HAS_SEEN_PROJECTION = new String[] {
        "_id",
        "thread_id", "address", "person", "date", "protocol",
        "read", "status", "type", "reply_path_present",
        "subject", "body", "service_center", "locked",
        "error_code", "seen"};
    
}

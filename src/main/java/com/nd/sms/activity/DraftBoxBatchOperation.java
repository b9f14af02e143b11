/*
 * Lists draft SMS and MMS messages as batch-operation rows and deletes the selected ones. loadData
 * asks MessageItem for sorted SMS and MMS messages, keeps those whose isDraft() is true, and maps
 * each to an ItemData holding the message id, thread id, contact, and body or subject. delete
 * removes one message from its SMS or MMS table. It then clears that thread's draft rows on a
 * background thread and marks the thread as draft-free in the shared DraftCache.
 * haveLockedMessages checks all selected ids with a single query on the locked MMS/SMS URI.
 */
package com.nd.sms.activity;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.nd.sms.R;
import com.nd.sms.android.provider.Telephony;
import com.nd.sms.database.SqliteWrapper;
import com.nd.sms.ui.MessageItem;
import com.nd.sms.util.DraftCache;
import com.nd.util.NdCursorWrapper;

import java.util.ArrayList;
import java.util.List;

public class DraftBoxBatchOperation extends BatchOperation {
	private Context mContext;
	private List<MessageItem> mMessageList;
	private List<MessageItem> mDraftMessageList;
	private String smsBoxFlag;
	private static final String SMS_DRAFT_WHERE = "type=3";
	private DraftCache mDraftCache;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	mContext = this;
        super.onCreate(savedInstanceState);
        setTitle(R.string.draftbox);
        mDraftCache = DraftCache.getInstance();
    }

    @Override
    protected List<ItemData> loadData() {
        List<ItemData> items = new ArrayList<ItemData>();
        // MMS box 3 is drafts; MMS type 134 is excluded
        mMessageList = MessageItem.getSortedMmsSmsMessage(mContext,
				"type != ? and thread_id != ?",
				new String[] { "1","0" },
				"msg_box=? and m_type!=? and thread_id != 0",
				new String[] { String.valueOf(3), 
				String.valueOf(134) });
		int drafCount = mMessageList.size();
		mDraftMessageList = new ArrayList<MessageItem>();
		for (int i = 0; i < drafCount; i++) {
			if (mMessageList.get(i).isDraft()) {
				mDraftMessageList.add(mMessageList.get(i));
			}
		}
		// With no drafts both branches return the same empty list.
		if(mDraftMessageList .size() != 0){
			for(int i=0; i<mDraftMessageList .size(); i++){
	        	   ItemData item = new ItemData();
	        	   item.id = mDraftMessageList.get(i).mMsgId;
	        	   item.threadId = mDraftMessageList.get(i).getThreadId();
	        	   MessageItem message = mDraftMessageList.get(i);
	        	   // An SMS row keeps ItemData's default address when getContact() is null, while
	        	   // an MMS row takes the name from its contact object.
	        	   if (message.isSms()) {
	        		   if(message.getContact() != null){
	        		       item.address = message.getContact();
	        		   }
	        	   } else {
	        		    item.address = message.getContactObject().getName();
	        	   }
	        	   // MMS rows show their subject and SMS rows their body.
	        	   if(mDraftMessageList.get(i).isMms()){
	        		    item.content = mDraftMessageList.get(i).getSubject();
	        		   
	        	   }else{
	        		    item.content = mDraftMessageList.get(i).getBody();
	        	   }
	               item.isSelected = false;
	        	   item.isMms = mDraftMessageList.get(i).isMms();
	        	   items.add(item);
	           }
			return items;
		}
		else{
			return items;
		}
		
		
    }

    @Override
    protected void delete(ItemData item, boolean deleteLockedMessage) {
    	long threadId = item.threadId;
		if(item.isMms){

			// "locked>=?" with the argument 0 matches locked and unlocked rows alike, while
			// "locked=?" matches only unlocked ones, so a locked draft survives unless
			// deleteLockedMessage is set.
			String selection = deleteLockedMessage ? "_id=? AND locked>=?"
					: "_id=? AND locked=?";
			getContentResolver().delete(
					Telephony.Mms.CONTENT_URI,
					selection,
					new String[] {
					String.valueOf(item.id), String.valueOf(0), });

			// The thread id is concatenated into the where clause, so for thread 42 the MMS draft
			// delete runs with "thread_id = 42".
			String where = "thread_id" + " = " + threadId;
			asyncDelete(Telephony.Mms.Draft.CONTENT_URI,  where, null);
			// The cache is updated right away, before the background delete has finished.
			mDraftCache.setDraftState(threadId, false);
		} else{

			String selection = deleteLockedMessage ? "_id=? AND locked>=?"
					: "_id=? AND locked=?";
			getContentResolver().delete(
					Telephony.Sms.CONTENT_URI,
					selection,
					new String[] { String.valueOf(item.id),
							String.valueOf(0), });
			// The conversation-scoped draft delete and the cache update are skipped for thread ids
			// of 0 or below.
			if (threadId > 0) {
				asyncDelete(ContentUris
						.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId),
						SMS_DRAFT_WHERE, null);
				mDraftCache.setDraftState(threadId, false);
			}
		}
    }

	private void asyncDelete(final Uri uri, final String selection,
			final String[] selectionArgs) {
		// Each call starts its own thread and returns at once, so the caller gets no result or
		// count back.
		new Thread(new Runnable() {
			@Override
			public void run() {
				SqliteWrapper.delete(mContext, getContentResolver(), uri,
						selection, selectionArgs);
			}
		}).start();
	}

    @Override
    protected boolean haveLockedMessages(List<ItemData> ids) {
        boolean have = false;

        Uri uri = Telephony.MmsSms.CONTENT_LOCKED_URI;

        // Message ids are joined into the SQL, e.g. ids 12 and 40 give "_id in (12,40)", and one
        // query on the locked URI covers both SMS and MMS.
        String selection = "_id" + " in (";
                
        for (int i=0; i<ids.size(); i++) {
            selection += (i==0 ? "" : ",") + ids.get(i).id;
        }
     
        selection += ")";
       //选中的ids中被锁住的消息
        Cursor cursor = NdCursorWrapper.createCursor(getContentResolver().query(uri,
		            new String[] { "_id" },
		            selection,
		            null,
		            null));
        
        if (cursor != null && cursor.getCount() > 0) have = true;
        if (cursor != null) cursor.close();
        
        return have;
    }
    
    @Override
    protected void doAfterDelete(int items) {
           
    	super.doAfterDelete(items);
    }
}

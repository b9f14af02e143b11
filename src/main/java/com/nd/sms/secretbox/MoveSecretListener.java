/*
 * Starts moving one contact's messages when a dialog button is pressed. The listener closes the
 * dialog, wraps its stored phone number in a one-item list, and hands that list to a new
 * MoveMmsSmsThread with the handler, progress dialog and flags.
 */
package com.nd.sms.secretbox;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.nd.sms.ui.ProgressDialog1;

import java.util.ArrayList;
import java.util.List;

public class MoveSecretListener implements DialogInterface.OnClickListener{
	
	private Context context;
	private Handler handler;
	private ProgressDialog1 progressBar;
	private String phoneNumber;
	private boolean isMoveSecret;
	private String secretType;
	
	public MoveSecretListener(Context context,Handler handler,ProgressDialog1 progressBar,String phoneNumber,boolean isMoveSecret,String secretType){
		this.context = context;
		this.handler = handler;
		this.progressBar = progressBar;
		this.phoneNumber = phoneNumber;
		this.isMoveSecret = isMoveSecret;
		this.secretType = secretType;
	}

	public void onClick(DialogInterface dialog, int which) {
	   	dialog.dismiss();
    	List<String> phoneNumberList = new ArrayList<String>();
    	phoneNumberList.add(phoneNumber);
    	
    	// Every click starts a new thread, whatever its which value; nothing here keeps the thread
    	// or waits for it.
    	MoveMmsSmsThread thread = new MoveMmsSmsThread(context,handler,progressBar,phoneNumberList,isMoveSecret,secretType);
    	thread.start();		
	}
	
}

/*
 * Drives a progress dialog from messages so another thread can update it by posting here: what 0
 * shows it, 1 hides it, 2 dismisses it, and any other code changes nothing.
 */
package com.nd.sms.secretbox;

import android.os.Handler;
import android.os.Message;

import com.nd.sms.ui.ProgressDialog1;

public class MoveSecretHandler extends Handler {
	
	 private ProgressDialog1 progressBar;
	 
	 
	 public MoveSecretHandler(ProgressDialog1 progressBar)
	 {
		 this.progressBar = progressBar;
	 }
	 
	 @Override
     public void handleMessage(Message msg) {
	     switch (msg.what) {
	         case 0:
	        	 progressBar.show();
	        	 break;
	         case 1:
	        	 progressBar.hide();
	        	 break;
	         case 2:
	        	 progressBar.dismiss();
	        	 break; 
	         default:
	             break;
	     }
	     super.handleMessage(msg);
	 }
	
}

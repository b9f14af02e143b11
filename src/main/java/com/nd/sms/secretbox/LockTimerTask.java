/*
 * Timer task that, when run, records through SecretBoxUtil that the secret box is now locked.
 */
package com.nd.sms.secretbox;

import android.content.Context;

import java.util.TimerTask;

class LockTimerTask extends TimerTask {
    
    private Context mContext;
    public LockTimerTask(Context context) {
        mContext = context;
    }
    
    @Override
    public void run() {
        SecretBoxUtil.saveHasLock(mContext, true);
    }
    
}

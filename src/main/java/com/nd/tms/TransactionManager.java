/*
 * Process-wide helper that prepares mobile data for MMS. apnChange switches the current APN to id
 * 1 when it differs, and stores the old APN id and whether the switch happened. dataStateChanged
 * turns mobile data on when it is off and sets a flag. Both calls go through MessageUtils using
 * the context given on first creation.
 */
package com.nd.tms;

import android.content.Context;

import com.nd.sms.ui.MessageUtils;
import com.nd.util.Log;

public class TransactionManager {
    /**
     * Created on the first getInstance call and kept; the context passed then is the one used from
     * then on.
     */
    private static TransactionManager sInstance;
	private final Context mContext;
	private int mCdmaTransactionCount;
	private int mGsmTransactionCount;
    private boolean mApnChanged;
    private int mCurrentApn;
    private boolean mDataStateChanged;
    boolean mCWChanged;
    private static final String TAG = "Mms:TransactionManager";

	private TransactionManager(Context context) {
		this.mContext = context;
		mCdmaTransactionCount = 0;
		mGsmTransactionCount = 0;
		mApnChanged = false;
		mCurrentApn = -1;
		mDataStateChanged = false;
		mCWChanged = false;
	}

    // To get the Singleton instance.
    public static TransactionManager getInstance(Context context) {
        // Later calls ignore their context argument once the instance exists.
        if (sInstance == null) {
            sInstance = new TransactionManager(context);
        }
        return sInstance;
    }
    
    /**
     * Returns true only when a switch to APN id 1 was made without an exception. Example: current
     * APN 3 leads to changeApn(1), mCurrentApn = 3 and true; current APN 1 gives false.
     */
    public boolean apnChange() {
        boolean isChange = false;
        int currentApn = MessageUtils.getCurrentApn(mContext);
        Log.v(TAG, "[apnChange] currentApn = "
                + MessageUtils.getApnName(currentApn));
        if (currentApn != 1) {
            try {
                MessageUtils.changeApn(mContext, 1);
                // The APN in use before the switch is kept on the instance in mCurrentApn.
                mCurrentApn = currentApn;
                mApnChanged = true;
                Log.e(
                        TAG,
                        "[apnChange] Do Change APN to CTNET!!!!! Save mCurrentApn = "
                                + MessageUtils.getApnName(mCurrentApn));
                isChange = true;
            } catch (Exception e) {
                // A failed switch is recorded as no change, but the APN read before it is still
                // saved.
                mApnChanged = false;
                mCurrentApn = currentApn;
            }

        } else {
            mApnChanged = false;
            mCurrentApn = currentApn;
        }

        return isChange;
    }

    /**
     * Returns true when it had to enable mobile data, and false when data was already on and
     * nothing was done.
     */
    public boolean dataStateChanged() {
        boolean result = true;
        boolean dataState = MessageUtils
                .getMobileDataEnabled(mContext);
        Log.v(TAG, "[dataStateChanged] dataState = "
                + dataState);
        if (!dataState) {
            Log.e(TAG, "[dataStateChanged] change mobile data enable!!!!");
            MessageUtils.setMobileDataEnabled(mContext,true);
            mDataStateChanged = true;
        } else {
            Log.d(TAG, "[dataStateChanged] don't change mobile data enable!!!!");
            result =  false;
        }
        return result;
    }
}

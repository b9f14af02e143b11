package com.nd.sms;

import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;

/**
 * Sends an SMS through a chosen SIM slot (phoneId 0 or 1) where the phone has one active in that
 * slot; otherwise through the SmsManager it is given.
 */
public class CompatibilitySmsManager {

    /**
     * True when a SIM is active in slot phoneId.
     */
    public static boolean isAvailable(int phoneId) {
        return getSubscriptionId(phoneId) != SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    }

    public static void sendMultipartTextMessage(SmsManager smsManager,
            String destinationAddress, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents,
            int phoneId) {
        int subId = getSubscriptionId(phoneId);
        if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            smsManager = SmsManager.getSmsManagerForSubscriptionId(subId);
        }
        smsManager.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents,
                deliveryIntents);
    }

    private static int getSubscriptionId(int phoneId) {
        if (phoneId < 0) {
            return SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        }
        try {
            int subId = SubscriptionManager.getSubscriptionId(phoneId);
            return SubscriptionManager.isValidSubscriptionId(subId) ? subId
                    : SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        } catch (RuntimeException e) {
            return SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        }
    }
}

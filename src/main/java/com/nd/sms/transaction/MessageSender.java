package com.nd.sms.transaction;

import com.nd.google.android.mms.MmsException;

/**
 * Sends one message.
 */
public interface MessageSender {
    /**
     * @param token the thread the message is sent in
     * @return whether the message was sent right away (false: it is queued for the radio)
     */
    boolean sendMessage(long token) throws MmsException;
}

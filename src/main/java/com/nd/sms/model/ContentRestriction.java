/*
 * Declares checks on message size, image, video and audio content types and resolution, each able
 * to signal rejection by throwing ContentRestrictionException.
 */
package com.nd.sms.model;

import android.content.ContentResolver;

import com.nd.sms.ContentRestrictionException;

public interface ContentRestriction {
    void checkMessageSize(int dataSize, int textSize, ContentResolver resolver) throws ContentRestrictionException;
    void checkImageContentType(String contentType) throws ContentRestrictionException;
    void checkVideoContentType(String contentType) throws ContentRestrictionException;
    void checkAudioContentType(String contentType) throws ContentRestrictionException;
    void checkResolution(int width, int height) throws ContentRestrictionException;
}

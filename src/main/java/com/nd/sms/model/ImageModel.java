package com.nd.sms.model;

import android.content.Context;
import android.drm.mobile1.DrmException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

/**
 * A picture of a slide.
 */
public class ImageModel extends RegionMediaModel {
    private static final String DRM_PREFIX = "application/vnd.oma.drm";

    public ImageModel(Context context, String contentType, String src, Uri uri, byte[] data,
            RegionModel region) {
        super(context, "img", contentType, src, uri, data, region);
    }

    /**
     * The decoded picture, or null when it can't be decoded. A DRM-protected picture can't be
     * shown: this app holds no rights to it.
     */
    public Bitmap getBitmapWithDrmCheck() throws DrmException {
        if (mContentType != null && mContentType.startsWith(DRM_PREFIX)) {
            throw new DrmException("Insufficient DRM rights: " + mSrc);
        }
        byte[] data = getData();
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}

package com.nd.sms.model;

import android.content.Context;
import android.net.Uri;

/**
 * A medium shown in a region of the slide: text, image or video.
 */
public class RegionMediaModel extends MediaModel {
    private final RegionModel mRegion;

    public RegionMediaModel(Context context, String tag, String contentType, String src,
            Uri uri, byte[] data, RegionModel region) {
        super(context, tag, contentType, src, uri, data);
        mRegion = region;
    }

    public RegionModel getRegion() {
        return mRegion;
    }
}

package com.nd.sms.model;

/**
 * A named region of a slide ("Image" or "Text") in which a medium is laid out.
 */
public class RegionModel extends Model {
    private final String mRegionId;

    public RegionModel(String regionId) {
        mRegionId = regionId;
    }

    public String getRegionId() {
        return mRegionId;
    }
}

package com.nd.sms.model;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One slide of an MMS: the media shown together.
 */
public class SlideModel extends Model implements Iterable<MediaModel> {
    private final ArrayList<MediaModel> mMedia = new ArrayList<MediaModel>();

    void add(MediaModel media) {
        mMedia.add(media);
    }

    @Override
    public Iterator<MediaModel> iterator() {
        return mMedia.iterator();
    }
}

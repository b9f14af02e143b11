/*
 * Fills a slide view with the first slide of an MMS slideshow as a small preview. present clears
 * the view, then passes each image, video and audio part of slide 0 to it. onModelChanged runs
 * present again, whatever changed. mView and mModel are cast without a check, so they must be a
 * SlideViewInterface and a SlideshowModel.
 */
package com.nd.sms.ui;

import android.content.Context;
import android.drm.mobile1.DrmException;

import com.nd.sms.model.ImageModel;
import com.nd.sms.model.MediaModel;
import com.nd.sms.model.Model;
import com.nd.sms.model.SlideModel;
import com.nd.sms.model.SlideshowModel;
import com.nd.util.Log;

/**
 * Shows an MMS as a thumbnail: the picture, video or sound of its first slide.
 */
public class MmsThumbnailPresenter extends Presenter {
    private static final String TAG = "MmsThumbnailPresenter";

    public MmsThumbnailPresenter(Context context, ViewInterface view, Model model) {
        super(context, view, model);
    }

    @Override
    public void present() {
        SlideViewInterface view = (SlideViewInterface) mView;
        // The view is cleared before the empty check, so a null or empty slideshow leaves a blank
        // view instead of the previous message.
        view.reset();
        SlideshowModel slideshow = (SlideshowModel) mModel;
        if (slideshow == null || slideshow.size() == 0) {
            return;
        }
        SlideModel slide = slideshow.get(0);
        for (MediaModel media : slide) {
            if (media.isImage()) {
                try {
                    view.setImage(media.getSrc(), ((ImageModel) media).getBitmapWithDrmCheck());
                } catch (DrmException e) {
                    Log.e(TAG, e.getMessage(), e);
                    // When the DRM check fails, the image slot is still shown, just with no
                    // bitmap.
                    view.setImage(media.getSrc(), null);
                }
                view.setImageVisibility(true);
            } else if (media.isVideo()) {
                view.setVideo(media.getSrc(), media.getUri());
                view.setVideoVisibility(true);
            } else if (media.isAudio()) {
                view.setAudio(media.getUri(), media.getSrc(), null);
            }
        }
    }

    @Override
    public void onModelChanged(Model model, boolean dataChanged) {
        present();
    }
}

/*
 * Lists what a view showing one slide must support: named images and text with visibility
 * switches, plus video and audio sources with start, stop, pause and seek controls.
 */
package com.nd.sms.ui;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;

public interface SlideViewInterface extends ViewInterface {
    void setImage(String name, Bitmap bitmap);
    void setImageRegionFit(String fit);

    void setImageVisibility(boolean visible);

    void setText(String name, String text);

    void setTextVisibility(boolean visible);

    void setVideo(String name, Uri video);

    void setVideoVisibility(boolean visible);

    void stopVideo();
    void startVideo();
    void pauseVideo();
    void seekVideo(int seekTo);

    void setAudio(Uri audio, String name, Map<String, ?> extras);

    void stopAudio();

    void startAudio();

    void pauseAudio();

    void seekAudio(int seekTo);
}

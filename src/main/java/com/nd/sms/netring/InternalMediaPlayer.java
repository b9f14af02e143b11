/*
 * Provides one shared MediaPlayer subclass instance, created on the first getInstance call and
 * returned on later calls.
 */
package com.nd.sms.netring;

import android.media.MediaPlayer;

public class InternalMediaPlayer extends MediaPlayer {
    private static InternalMediaPlayer sInstance;
    
    private InternalMediaPlayer() {
    }
    
    public static InternalMediaPlayer getInstance() {
        return sInstance != null ? sInstance : (sInstance = new InternalMediaPlayer());
    }
}

package com.zennolio.ekonomi.sabyan.el.oum;

import android.content.Context;

/**
 * The user's player settings.
 */
public class PodcastPreferences {

    /**
     * The app has one playback mode: tracks are streamed.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}

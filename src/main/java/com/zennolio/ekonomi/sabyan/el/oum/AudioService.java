package com.zennolio.ekonomi.sabyan.el.oum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service.
 */
public class AudioService extends Service {

    /**
     * The player's state. Broadcasts carry it by name.
     */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    /**
     * Called by the playlist managers when a playlist has been read from its file.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called by the playlist managers with the playlist that an expansion replaces.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}

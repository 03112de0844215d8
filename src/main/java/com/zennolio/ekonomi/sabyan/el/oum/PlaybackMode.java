package com.zennolio.ekonomi.sabyan.el.oum;

/**
 * How the player gets its tracks.
 */
public enum PlaybackMode {
    STREAM
}

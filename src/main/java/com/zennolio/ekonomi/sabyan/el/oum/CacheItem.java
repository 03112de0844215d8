package com.zennolio.ekonomi.sabyan.el.oum;

/**
 * One entry of an AudioCacheMap: the state of a track's download, whether its file is downloaded,
 * where the file is and the stored playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;

    /**
     * True when the file at filePath is downloaded.
     */
    public boolean cacheFlag;

    /**
     * Absolute path of the file, "" when there is none.
     */
    public String filePath = "";

    public int progress;

    /**
     * A new item that belongs to no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

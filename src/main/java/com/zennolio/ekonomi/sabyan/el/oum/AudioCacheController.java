package com.zennolio.ekonomi.sabyan.el.oum;

import com.zennolio.ekonomi.sabyan.el.oum.CacheItem.CacheState;

/**
 * What the screens may ask of the download cache for a track, by its URI.
 */
public interface AudioCacheController {

    void updateStatus(String uri, CacheState state);

    void updateProgress(String uri, int progress);

    boolean deleteCache(String uri);
}

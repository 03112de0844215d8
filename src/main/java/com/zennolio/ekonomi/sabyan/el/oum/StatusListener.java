package com.zennolio.ekonomi.sabyan.el.oum;

import com.zennolio.ekonomi.sabyan.el.oum.CacheItem.CacheState;

/**
 * Told of every state set in an AudioCacheMap, with the entry's key.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheState state);
}

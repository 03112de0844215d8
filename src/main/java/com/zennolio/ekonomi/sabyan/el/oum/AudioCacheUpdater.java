package com.zennolio.ekonomi.sabyan.el.oum;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.zennolio.ekonomi.sabyan.el.oum.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is not the current
 * one, and saves that file, in the foreground. The map registered under that name is updated if
 * there is one; otherwise the file is read (or a new map is begun). Answers with
 * AudioCacheUpdater.broadcast.SAVED or ERROR, with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.KEY");
        String path = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            cacheMap.setDownloaded(key, true);
            cacheMap.setPath(key, path);
            cacheMap.setState(key, CacheState.DOWNLOADED);
            cacheMap.save(file);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
        }
        Intent broadcastIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.KEY", key);
        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PATH", path);
        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY", intent.getBooleanExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY", false));
        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

package com.zennolio.ekonomi.sabyan.el.oum;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of that
 * name, one request at a time, in the foreground. Answers each request with
 * AudioCacheSaver.broadcast.SAVED or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Goes foreground with a notification on AudioCacheService's "audio_cache" channel.
     */
    static void startInForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap != null) {
            try {
                cacheMap.save(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
            }
        }
        Intent broadcastIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

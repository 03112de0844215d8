package com.zennolio.ekonomi.sabyan.el.oum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name with
 * AudioCacheService, one request at a time in order. Answers with AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(file));
                result = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

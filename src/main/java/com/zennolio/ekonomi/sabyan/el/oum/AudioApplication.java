package com.zennolio.ekonomi.sabyan.el.oum;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one (NetworkUtils,
 * AudioCacheMap).
 */
public class AudioApplication extends Application {

    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}

/*
 * Keeps a map of downloaded audio files, keyed by source uri, for one named cache file. It drives
 * four helper services by intent: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater records downloads that
 * finished for a cache file other than the current one. Their results come back as local
 * broadcasts to the four receivers registered in onCreate, which update cacheMap, pendingFiles and
 * activeDownloads and answer with this service's own AudioCache broadcasts. Maps pass between the
 * service and the saver and loader through the static sCacheMaps registry: a map is registered
 * under its file name before the saver is started, and a LOADED result is looked up there by name.
 * The service holds a foreground notification while counted downloads run, and when the last one
 * ends it starts a save if the map changed since the last completed save.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.zennolio.ekonomi.sabyan.el.oum.AudioCacheMap.FileRemovalListener;
import com.zennolio.ekonomi.sabyan.el.oum.CacheItem.CacheState;
import com.zennolio.ekonomi.sabyan.el.oum.FileDeleteTask.DeleteResultListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheController overrides (updateStatus, updateProgress, deleteCache) and the public
 * methods act on whatever map cacheMap holds at the time of the call, which setCurrentFile,
 * switchCache and a merge load may replace.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Built once by getNotificationBuilder and reused, so each progress update rebuilds the same
     * notification under the same id instead of creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Fetched in onCreate; used to create the channel and to post progress updates while the
     * service is foreground.
     */
    private NotificationManager notificationManager;
    /**
     * Incremented in download() for every download that it starts, after the cache and
     * network checks. It is decremented by completion, cancel and error results and clamped at 0.
     * At 0 the map is saved if changed and the foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * Wall-clock milliseconds. lastChangeTime is set on every status change and after loads.
     * lastSaveTime is set only when the saver reports SAVED for the file being saved, to the
     * saveStartTime at which that save was started.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Overwritten, together with savingFileName, by every startSaver call that starts a save, so
     * only the newest save's start time can reach lastSaveTime.
     */
    private long saveStartTime;

    /**
     * Name of the cache file that cacheMap belongs to; empty until switchCache first runs, and
     * changed only there. SAVE_CACHE and LOAD_CACHE fall back to it, and download() stamps it on
     * every request so FileDownloaderReceiver can tell whether a result belongs to the current
     * map.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or empty when none. startSaver skips a second request for the
     * same name while it is set, and the saver receiver accepts results only for this name before
     * clearing it.
     */
    private String savingFileName;
    /**
     * Name of the load started by startLoader, or empty. It blocks a repeat load of the same name,
     * is cleared by LOADED for the current file, and is matched by the CANCELLED, FILE_NOT_FOUND
     * and ERROR branches before they clear it; merge loads from startMergeLoad do not set it.
     */
    private String loadingFileName;
    /**
     * A load waiting for the running save to end. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR for the current save, and startLoader and the LOADED branch clear it once
     * that name is loading or loaded.
     */
    private String pendingLoadName = "";

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional second receiver of status changes; statusListener calls it after sending its
     * broadcast, and only when it is non-null.
     */
    private StatusListener listener;

    /**
     * Static registry of maps by cache file name, so a map outlives this service instance and can
     * be fetched by name with getCacheMap. It is created on the first registration with a
     * non-empty name and is a ConcurrentHashMap, which takes no null values, so registerCacheMap
     * removes the entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;

    /**
     * Uris whose download this service counts as running: added when download() starts one or a
     * DOWNLOADING result arrives, and removed when a result for it is settled. It is set back to
     * null when it empties, which isPending treats as empty. download() returns early for a
     * pending uri, so one uri is not queued twice.
     */
    private Set<String> pendingFiles;

    /**
     * Empty or null names are ignored. A null map removes the name; for example,
     * registerCacheMap("a", null) drops any map stored under "a". A non-null map replaces the
     * previous one for that name.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (sCacheMaps == null) {
                sCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (sCacheMaps != null) {
                if (cacheMap != null) {
                    sCacheMaps.put(fileName, cacheMap);
                } else {
                    sCacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap cacheMap = null;
        if (fileName != null && fileName.length() > 0) {
            if (sCacheMaps != null) {
                cacheMap = sCacheMaps.get(fileName);
            }
        }
        return cacheMap;
    }

    /**
     * Handed to every AudioCacheMap this service creates; it turns each file removal the map
     * reports into a DELETED broadcast, or into an ERROR broadcast whose message names the path.
     */
    private FileRemovalListener removalListener = new FileRemovalListener() {

        @Override
        public final void onRemoved(String key, String path, boolean ok) {
            if (ok) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }

    };

    /**
     * Current map. The field starts with a map wired to removalListener; onCreate adds the status
     * listener, switchCache and the merge-load branch replace it, and onDestroy sets it to null,
     * which is why most methods check for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(removalListener);

    /**
     * Assigned in onCreate; every receiver registration and broadcast here goes through it, so all
     * of them stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Attached to each map that becomes current. Each change stamps lastChangeTime, which keeps
     * hasUnsavedChanges true until a save started no earlier than that change completes. The
     * change is also sent as STATUS_CHANGE with the state name and the uri key.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.STATUS", state.name());
            statusIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILE", key);
            broadcastManager.sendBroadcast(statusIntent);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the channel, makes sure cacheMap is a real map attached to statusListener, and
     * registers the four receivers. Each registration sits behind a null check, so a receiver
     * already held is not registered again.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26 on; this id must match the "audio_cache" id that
        // getNotificationBuilder passes, or the download notification has no channel to post to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

            // The field initializer already made a map, so this replaces only a null map or the
            // shared EMPTY instance; a map already in place is kept.
            if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
                cacheMap = new AudioCacheMap(removalListener);
            }
            // Without this, state changes in the map would not reach lastChangeTime or the
            // STATUS_CHANGE broadcast.
            cacheMap.statusListener = statusListener;
            if (downloaderReceiver == null) {
                // Five downloader results feed FileDownloaderReceiver; PROGRESS only updates the
                // notification.
                IntentFilter downloaderFilter = new IntentFilter("com.zennolio.ekonomi.sabyan.el.oum.FileDownloader.broadcast.DOWNLOADED");
                downloaderFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.FileDownloader.broadcast.DOWNLOADING");
                downloaderFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.FileDownloader.broadcast.PROGRESS");
                downloaderFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.FileDownloader.broadcast.CANCELLED");
                downloaderFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.FileDownloader.broadcast.ERROR");
                downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
                downloaderReceiver = new FileDownloaderReceiver();
                if (downloaderReceiver != null) {
                    broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
                }
            }
            if (saverReceiver == null) {
                IntentFilter saveFilter = new IntentFilter("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheSaver.broadcast.SAVED");
                saveFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheSaver.broadcast.CANCELLED");
                saveFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheSaver.broadcast.ERROR");
                saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
                saverReceiver = new AudioCacheSaverReceiver();
                if (saverReceiver != null) {
                    broadcastManager.registerReceiver(saverReceiver, saveFilter);
                    savingFileName = "";
                }
            }
            if (loaderReceiver == null) {
                IntentFilter loaderFilter = new IntentFilter("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheLoader.broadcast.LOADED");
                loaderFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                loaderFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheLoader.broadcast.CANCELLED");
                loaderFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheLoader.broadcast.ERROR");
                loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
                loaderReceiver = new AudioCacheLoaderReceiver();
                if (loaderReceiver != null) {
                    broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                    loadingFileName = "";
                }
            }
            if (updaterReceiver == null) {
                IntentFilter updaterFilter = new IntentFilter("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheUpdater.broadcast.SAVED");
                updaterFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheUpdater.broadcast.CANCELLED");
                updaterFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheUpdater.broadcast.ERROR");
                updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
                updaterReceiver = new AudioCacheUpdaterReceiver();
                if (updaterReceiver != null) {
                    broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
                }
            }

    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after savingFileName was reset above, so a save for currentFileName still marked as
        // in flight does not block this last one. It runs before cacheMap is set to null, since
        // startSaver needs the map and registers it under currentFileName.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry after this service is gone, so its listeners
            // are cleared to stop it calling back into this instance.
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // Remembers that a cache file is missing so it is not merged again.
    private static void markNotFound(Context context, String fileName) {
        // Stores true under "notfound_" plus the name in the "AudioCacheService" preferences, the
        // same key that startMergeLoad reads; apply writes asynchronously. It is set after a merge
        // load finishes and when a merge load reports FILE_NOT_FOUND.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Dispatches on the action. START and SET_ITEM only make sure the service is running; the
     * other actions map onto saveCache, startLoader, download and deleteCache. START_NOT_STICKY
     * means the system does not recreate the service after killing it unless intents are still
     * pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.action.START")) {

            // Do nothing

        } else if (action.equals("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. For example, with no
            // extra and currentFileName "a", "a" is saved. If both are empty, startSaver ignores
            // the request.
            if ((fileName == null || (fileName.length() == 0)) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when no status change came after the start of the
            // last completed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILENAME");
            // Same fallback as SAVE_CACHE; with both names empty, startLoader does nothing.
            if ((fileName == null || (fileName.length() == 0)) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.OVERWRITE", false);
            // The AUTOPLAY flag and pending intent go into the downloader request;
            // FileDownloaderReceiver reads the same extras from the DOWNLOADED result to start
            // playback.
            download (uri, overwrite, intent.getBooleanExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY", false), intent.getParcelableExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI");
            // The boolean result is dropped here, so the outcome of a delete shows only through
            // the DELETED or ERROR broadcasts.
            deleteCache(uri);
        }
        return START_NOT_STICKY;
    }

    // True when the cache map changed after the last completed save.
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a new service reports nothing to save until a status change
        // stamps lastChangeTime. Example: a change at 1000 and a save started at 1005 and
        // completed give lastSaveTime 1005, so this stays false until the next change.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves the current map under currentFileName. With no current file name, startSaver ignores
     * the call, and a save already running for that name is not started again.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Created once and reused: download() resets the text to empty, and PROGRESS sets the file
     * name and byte counts on the same builder. It is ongoing and alerts only once, so repeated
     * progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Starts AudioCacheSaver for the name unless the name is empty, the map is null, or a save of
     * that name is already in flight. A save under another name is started even while one runs,
     * and savingFileName then follows the newest, so only its result is accepted. The map is
     * registered under the name before the saver starts; the request itself carries only the file
     * name.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                if (! fileName.equals(savingFileName)) {
                    Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    registerCacheMap(fileName, cacheMap);
                    saveIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                }
            }
        }
    }

    /**
     * Created on first use; adding a uri already present leaves the set unchanged.
     */
    private void addPending(String uri) {
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<String>();
        }
        pendingFiles.add(uri);
    }

    /**
     * False for a null uri or when no set exists, which is how an emptied set is represented.
     */
    boolean isPending(String uri) {
        return (pendingFiles != null && uri != null && pendingFiles.contains(uri));
    }

    /**
     * DOWNLOADED and DELETED carry the same pair of extras: the source uri and the local path.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the same ERROR action as broadcastError but with an empty FILE and no ERROR_MESSAGE, so
     * listeners tell the two apart by the extras.
     */
    void broadcastFailure() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastError(String uri, String error) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.ERROR_MESSAGE", error);
        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILE", uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading. Its result
     * arrives at AudioCacheLoaderReceiver, where a LOADED for the current file runs switchCache to
     * adopt the registered map. A deferred pendingLoadName for the same name is cleared, since
     * that load is now under way.
     */
    void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(loadIntent);
                if (fileName.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * With no registered map for fileName, the current map with merge set, else an empty
     * placeholder map, becomes current at once and the loader is started. The LOADED broadcast
     * calls this again, and then the registered map is found. With merge set, the entries of the
     * map being replaced are merged into the found map before it becomes current.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap loadedMap = getCacheMap(fileName);
        if (loadedMap == null) {
            // Without merge a fresh map is used, so the old file's entries stay in the map that
            // setCurrentFile saved under the old name. With merge, the current map itself is
            // registered under the new name and kept.
            if (!merge || cacheMap == null) {
                cacheMap = new AudioCacheMap(removalListener);
            }
            cacheMap.statusListener = statusListener;
            // Registering before the loader starts means getCacheMap finds a map for this name
            // even while loading is still running.
            registerCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            // A registered map may lack this service's listeners, so they are attached before it
            // becomes current; otherwise its changes would not be broadcast or stamp
            // lastChangeTime.
            loadedMap.removalListener = removalListener;
            loadedMap.statusListener = statusListener;
            // If the registry still holds the map that is already current, such as the placeholder
            // from the first call, it is not merged into itself.
            if (merge && cacheMap != null && loadedMap != cacheMap) {
                loadedMap.mergeFrom(cacheMap);
            }
            cacheMap = loadedMap;
        }
        // Set in both branches, so results stamped with the old name are no longer treated as
        // current by FileDownloaderReceiver.
        currentFileName = fileName;
    }

    /**
     * The controller updates below forward to the current map and do nothing when there is none.
     */
    @Override
    public void updateStatus(String uri, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    @Override
    public void updateProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public void setDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns true when the uri is cached and either an asynchronous delete was started or no file
     * remained. Returns false when there is no map, the uri is empty, the device is offline, or
     * the uri is not cached. A cached uri with an empty path returns true without any change. The
     * real outcome of a started delete arrives later as DELETED or ERROR.
     */
    @Override
    public boolean deleteCache(String uri) {

        boolean result = false;
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (NetworkUtils.isOnline()) {
                    if (cacheMap.isCached(uri)) {
                        final String path = cacheMap.getPath(uri);
                        if (path != null && path.length() > 0) {
                            // When the file is already gone, the entry is reset at once to not
                            // downloaded and READY, with no broadcast.
                            if ((new File(path).exists())) {
                                DeleteResultListener listener = new DeleteResultListener() {

                                    @Override
                                    public void onResult(boolean ok) {
                                        // Runs when the delete task finishes. On success the entry
                                        // is reset the same way as for a missing file, and then
                                        // DELETED is sent with the removed path.
                                        if (ok) {
                                            cacheMap.setDownloaded(uri, false);
                                            cacheMap.setState(uri, CacheState.READY);
                                            broadcastDeleted(uri, path);
                                        } else {
                                            broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }

                                };
                                (new FileDeleteTask(listener)).execute(path);
                                // Returns before result is set, because the outcome is reported by
                                // the callback.
                                return true;
                            } else {
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setState(uri, CacheState.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Handles AudioCacheSaver results. Each outcome is accepted only for savingFileName, so
     * results of a save that a newer one superseded are dropped. Each accepted outcome clears
     * savingFileName and then starts any load deferred in pendingLoadName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The save time is the time the saver started. A change at 1010, made while a
                    // save started at 1005 is still running, still counts as unsaved once SAVED
                    // arrives at 1020, because 1010 > 1005.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A failed save is reported through broadcastFailure, without the file name or
                    // a message; lastSaveTime keeps its old value, so the next saveIfChanged tries
                    // again.
                    broadcastFailure();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public boolean downloadFile (String uri) {
        return download (uri, false, false, null);
	}

    /**
     * Returns true when the uri is already pending, already cached with its file present, or a new
     * download was started. Returns false with no map, an empty uri, or when offline. Only the
     * third case raises activeDownloads and goes foreground. Example: a cached uri whose file was
     * deleted outside the map fails the exists check and is downloaded again into a new path.
     */
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Checked before the null checks, so a repeat call for a running download reports success
        // without touching the map or the count.
        if (isPending(uri)) {
            return true;
        }

        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (!overwrite && cacheMap.isCached(uri)) {
                    String path = cacheMap.getPath(uri);
                    // With overwrite true this block is skipped entirely, so even a file that is
                    // present is fetched again.
                    if ((new File(path)).exists()) {

                        cacheMap.setState(uri, CacheState.READY);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        return true;

                    }
                }
                if (NetworkUtils.isOnline()) {

                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    activeDownloads++;
                    // Goes foreground only for a download that starts, as only its result lowers
                    // the count again.
                    startForeground(R.id.audio_download_notification, notification);
                    // The entry stays QUEUED until the downloader reports DOWNLOADING.
                    cacheMap.setState(uri, CacheState.QUEUED);
                    File cacheDir = new File(cacheMap.getDirectory());
                    // Creates the map's directory if it is missing, so the downloader has
                    // somewhere to write; an existing directory is left as it is.
                    cacheDir.mkdirs();
                    // A new path is created and stored in the map for every started download, then
                    // read back for TO_PATH.
                    String newPath = cacheMap.createPath(uri);
                    cacheMap.setPath(uri, newPath);
                    Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                    downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TO_PATH", cacheMap.getPath(uri));
                    downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY", autoplay);
                    // The current file name at request time comes back on every downloader result.
                    // It decides whether FileDownloaderReceiver applies the result to the current
                    // map or forwards a DOWNLOADED to AudioCacheUpdater.
                    downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always asked not to overwrite; the overwrite argument only
                    // decides whether the cache shortcut above is skipped.
                    downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    startService(downloadIntent);

                    // Added after the request is sent, so the next call for this uri returns early
                    // at the top.
                    addPending(uri);

                    return true;

                }
            }
        }
        return false;
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set, unless the name
     * is empty, equals the current file, or was recorded by markNotFound. loadingFileName is left
     * alone, so merge loads neither block nor are blocked by a normal load. The loader receiver
     * tells the two kinds apart by the MERGE_AND_DELETE extra.
     */
    public void startMergeLoad(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound) {
                if (!fileName.equals(currentFileName)) {
                    Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILENAME", fileName);
                    loadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * Same name: nothing happens. No current name yet: the current map is kept and merged, so
     * entries gathered before any file was chosen join the new file. Otherwise the old map is
     * registered and saved under the old name, and then the new name gets a registered map if one
     * exists, or else a fresh map and a loader. Example: with current "a", a call with "b" starts
     * a save of "a", and "b" holds an empty map until its LOADED arrives.
     */
    public void setCurrentFile(String fileName) {

        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                } else if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                registerCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Sends a CANCEL request to FileDownloader only for a uri in QUEUED or DOWNLOADING state.
     * pendingFiles and activeDownloads are not touched here; they change when the CANCELLED result
     * arrives.
     */
    public void cancelDownload(String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                CacheState state = cacheMap.getState(uri);
                if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI", uri);
                    cancelIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * The read accessors fall back to CacheItem.empty(), false, or an empty path when there is no
     * map, as after onDestroy.
     */
    public CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public boolean isDownloaded(String uri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(uri);
        }
        return false;
    }

    public boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    public String getPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished for another cache file. SAVED
     * fires the autoplay intent if requested and sends DOWNLOADED. All three outcomes lower
     * activeDownloads only for a uri still in pendingFiles, so one already settled by
     * FileDownloaderReceiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PATH");
                    if (intent.getBooleanExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled pending intent is ignored, so DOWNLOADED is still
                                // broadcast.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Same ending as every counted result: the uri leaves pendingFiles, which goes
                    // back to null when empty. When the count reaches 0, clamped there if it went
                    // below, the map is saved if changed and the foreground notification is
                    // removed.
                    if (isPending(uri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(uri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A uri that is not pending is still announced but not counted.
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(uri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(uri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. currentCache is true when the result was stamped with the
     * current file name. A result is applied to cacheMap when it is current or when the current
     * map already has the uri marked downloaded. Non-current DOWNLOADED results are also passed to
     * AudioCacheUpdater for their own cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUDIO_CACHE_FILENAME");
            final boolean currentCache = (fileName != null && fileName.equals(currentFileName));

            if ("com.zennolio.ekonomi.sabyan.el.oum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentCache || cacheMap.isDownloaded(uri)) {
                        String path = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TO_PATH");
                        cacheMap.setState(uri, CacheState.DOWNLOADING);
                        // A download reported here becomes pending even if this instance did not
                        // start it, so its later result lowers activeDownloads; the clamp at 0
                        // keeps the count from going negative.
                        addPending(uri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.zennolio.ekonomi.sabyan.el.oum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean counted = false;

                    if (currentCache || cacheMap.isDownloaded(uri)) {
                        String path = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TO_PATH");
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setState(uri, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Counted when stamped with the current file or still pending. Example: a
                        // download requested under "a" finishes after a switch to "b", where the
                        // uri is already marked downloaded. It is applied to "b" and counted only
                        // if it is still in pendingFiles.
                        if (!currentCache && !isPending(uri)) {
                            counted = false;
                        } else {
                            counted = true;
                        }
                        if (pendingFiles != null) {
                            pendingFiles.remove(uri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (counted) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Forwarded even when the block above applied it. That block removed the uri
                    // from pendingFiles, so the updater's later result fails isPending and is not
                    // counted again. If the block was skipped, the uri stays pending, and the
                    // updater's SAVED settles the count and sends DOWNLOADED.
                    if (!currentCache) {
                        // The download belongs to another cache file, so that file is updated instead.
                        String path = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TO_PATH");
                        if (fileName != null && (!fileName.isEmpty()) &&
                                uri != null && (!uri.isEmpty()) &&
                                path != null && (!path.isEmpty())) {
                            Intent updateIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every downloader extra, AUTOPLAY and AUTOPLAY_INTENT included,
                                // is copied onto the update request before the cache file name,
                                // KEY and PATH are set.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.KEY", uri);
                            updateIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.zennolio.ekonomi.sabyan.el.oum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentCache || cacheMap.isDownloaded(uri)) {
                        long progressBytes = intent.getLongExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TO_PATH");
                        String pathName = "";
                        if (path != null) {
                            pathName = path;
                            // Shows only the file name: the text after the last '/', else after
                            // the last '\', else the whole path. Example: "/cache/audio/x.mp3"
                            // gives "x.mp3".
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                pathName = path.substring(pos + 1);
                            }
                        }
                        // Byte counts are cast to int for the progress bar; with missing extras,
                        // both are 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(pathName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posted under the same id as the startForeground notification, so it
                        // updates that notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.zennolio.ekonomi.sabyan.el.oum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentCache || cacheMap.isDownloaded(uri)) {
                        cacheMap.setState(uri, CacheState.CANCELLED);
                        // Counted under the same rule as DOWNLOADED: the result is stamped with
                        // the current file or the uri is still pending.
                        if (currentCache || isPending(uri)) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(uri);
                                if (pendingFiles.isEmpty()) {
                                    pendingFiles = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.zennolio.ekonomi.sabyan.el.oum.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentCache || cacheMap.isDownloaded(uri)) {
                        cacheMap.setState(uri, CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.ERROR_MESSAGE");
                        // With a message, broadcastError is sent; without one,
                        // broadcastFailure is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(uri, errorMessage);
                        } else {
                            broadcastFailure();
                        }
                        if (currentCache || isPending(uri)) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(uri);
                                if (pendingFiles.isEmpty()) {
                                    pendingFiles = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Results with MERGE_AND_DELETE come from startMergeLoad and
     * are recognised by that flag. The others are matched against currentFileName for LOADED and
     * against loadingFileName for CANCELLED, FILE_NOT_FOUND and ERROR.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file.
                        boolean success = false;
                        if (fileName.length() > 0) {
                            // When the name is the current file, success stays false and no LOADED
                            // is sent.
                            if (!fileName.equals(currentFileName)) {
                                AudioCacheMap loadedMap = AudioCacheService.getCacheMap(fileName);
                                if (loadedMap != null) {
                                    if (loadedMap != null) {
                                        loadedMap.removalListener = removalListener;
                                        loadedMap.statusListener = statusListener;
                                        // The loaded map absorbs the current map and replaces it,
                                        // then is registered under the current name, so that name
                                        // points at the combined map. With no current name yet,
                                        // registerCacheMap ignores the empty name.
                                        if (loadedMap != cacheMap && cacheMap != null) {
                                            loadedMap.mergeFrom(cacheMap);
                                        }
                                        cacheMap = loadedMap;
                                        registerCacheMap(currentFileName, cacheMap);
                                    }
                                    // getFileStreamPath resolves the name in the app's private
                                    // files directory. The delete's result is not used, and the
                                    // name is marked not found either way, so startMergeLoad will
                                    // not load it again.
                                    File cacheFile = getFileStreamPath(fileName);
                                    String cachePath = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        DeleteResultListener listener = new DeleteResultListener() {

                                            @Override
                                            public final void onResult(boolean ok) {
                                            }

                                        };
                                        (new FileDeleteTask(listener)).execute(cachePath);
                                    }
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (sCacheMaps != null) {
                                        // Dropped from the registry, because the merged entries
                                        // now live in the current map.
                                        sCacheMaps.remove(fileName);
                                    }
                                    success = true;
                                }
                            }
                        }
                        if (success) {
                            // Stamping lastChangeTime makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A normal load is applied only if its file is still current; a load that
                        // finishes after the current file changed is ignored here.
                        if (fileName.equals(currentFileName)) {
                            // With merge set, switchCache folds the current map, such as the
                            // placeholder made when loading began, into the loaded map found in
                            // the registry before adopting it.
                            switchCache(fileName, true);
                            if (fileName.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILENAME");
                // A merge load whose file is missing is only recorded, so it is not tried again; a
                // normal load of the file being loaded is reported as a failure.
                if (intent.getBooleanExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastFailure();
                    loadingFileName = "";
                }
            } else if ("com.zennolio.ekonomi.sabyan.el.oum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FILENAME");
                // Errors of merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastFailure();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

}

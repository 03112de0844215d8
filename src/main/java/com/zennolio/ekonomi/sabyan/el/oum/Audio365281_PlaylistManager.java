/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, chosen by the intent action. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can poll it through readStatus and
 * the is* helpers, and each outcome is also announced through LocalBroadcastManager. LOAD reads a
 * saved file into the static loadedPlaylist, EXPAND builds a larger playlist from it using
 * string-array resources and may save it, and SAVE writes loadedPlaylist to a file. CANCEL takes
 * effect in onStartCommand on the main thread, which sets the volatile cancelled flag and aborts
 * the current loader and expander.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio365281_PlaylistManager extends IntentService {

    /**
     * Set only by a CANCEL intent and read on the worker thread, hence volatile. Nothing in this
     * class clears it.
     */
    private volatile boolean cancelled;
    /**
     * The status last written by writeStatus. broadcastError copies this field into its ERROR
     * broadcast, so callers must write the status before calling it.
     */
    private volatile PlaylistStatus status;
    /**
     * The loader of the current or most recent load or save. onStartCommand and onDestroy reach it
     * from the main thread to abort it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by an EXPAND and kept afterwards, so the cancellation check in a later LOAD in this
     * instance also looks at it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives a single service instance and is shared with callers of the
     * static getter and setter. LOAD and EXPAND replace it, and SAVE writes it out.
     */
    private static Playlist loadedPlaylist;

    public Audio365281_PlaylistManager(){
        super("Audio365281_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN. The preferences keep whatever an earlier
        // instance wrote.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent addressed to this service for the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.action.LOAD", null, context, Audio365281_PlaylistManager.class);
        intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check. The default of one day applies only when this
        // extra is missing.
        intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the header first and reads the tracks only if the header timestamp passes the age
     * check, so a STALE file is never fully read. Returns null when the file is stale, missing or
     * unreadable, or when the loader reports cancelled or failed after the header. In that last
     * case no status is written here, and LOADING stays in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            long now = 0;
            try {
                now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // A positive max age rejects saved playlists that are older or dated in the future
                    if (maxAgeMillisecs <= 0 || ((now - loader.timestamp) <= maxAgeMillisecs
                            && (now - loader.timestamp) >= 0)) {
                        // For example, with the default max age of 86,400,000 ms, a timestamp
                        // 7,200,000 ms old passes and the file is read as FRESH. A timestamp
                        // 90,000,000 ms old, or one 1,000 ms in the future (a difference of
                        // -1,000), is STALE.
                        result = loader.readPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // loadedPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                writeStatus(errorStatus);
            }
        }
        return result;
    }

    /**
     * Writes the playlist through a new loader and announces PLAYLIST_SAVED with the filename. A
     * null playlist, a null or empty filename, or an IOException during the write ends instead in
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        writeStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.write(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcast);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory status and stores its enum name under STATUS. commit() writes
     * synchronously, so a readStatus right after this returns sees the new value.
     */
    private void writeStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = this.getSharedPreferences("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", newStatus.name());
                spe.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored text comes from writeStatus as
     * an enum name, which valueOf maps back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Sends an ERROR broadcast with the current status field, plus the filename and playlist id
     * when they are non-null. Every caller here writes the failure status just before calling, so
     * the broadcast carries that status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The action and broadcast names start with this prefix. The extra keys use a different prefix
     * without Audio365281.
     */
    public static String getPrefix() {
        return "com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report busy during an
     * expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus pollStatus = readStatus(context);
        return pollStatus == PlaylistStatus.LOADING || pollStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus pollStatus = readStatus(context);
        return pollStatus == PlaylistStatus.SAVING || pollStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The broadcaster must exist before onHandleIntent runs, because the handlers send their
     * results through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a loader that is reading or writing gets
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
                }
            }
        }
        // An expander that is running or pending is cancelled whatever the status.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent.
     * That is why a CANCEL can take effect while an earlier intent is still being handled on the
     * worker thread. The CANCEL intent is still queued and later reaches onHandleIntent, which
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if(intent != null) {
            if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time. An intent whose action matches no branch
     * does nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.action.LOAD".equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs = intent.getLongExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A loaded playlist counts only if nothing was cancelled: not the flag, not the
                // loader, and not an expander left from an earlier EXPAND. Otherwise the status
                // becomes CANCELLED_LOADING, even when a playlist was read.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcast.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        // A null playlist covers the STALE, NOT_FOUND and ERROR_LOADING cases. The
                        // broadcast carries whichever status loadPlaylist left, so receivers tell
                        // the cases apart by STATUS.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    writeStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD or EXPAND. If there is
                // none, it ends in ERROR_EXPANDING and an ERROR broadcast with neither filename
                // nor id.
                playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean expandOnly = true;
                    Playlist result = null;
                    // All four array resource ids are required. The default 0 is not a valid
                    // resource id, and getStringArray would throw Resources.NotFoundException for
                    // it.
                    int filesResourceId = intent.getIntExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResourceId = intent.getIntExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME");
                    // With an empty filename, expandOnly stays true and nothing is saved. With a
                    // non-empty or null name, the SAVE_AFTER_EXPANDING extra decides, and a null
                    // name then makes savePlaylist report ERROR_SAVING.
                    if (!"".equals(filename)) {
                        expandOnly = !intent.getBooleanExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // If a cancel arrived before this point, no expander is built.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] types = res.getStringArray(typesResourceId);

                                expander.artist = playlist.artist;
                                expander.playlistSource = playlist.playlistSource;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                // The new playlist copies the id, title, artist, source,
                                // description and artwork of the loaded one and takes its tracks
                                // from the four arrays.
                                result = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after building, so a cancel from the main thread during addTracks
                    // discards the result.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (result != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        // As in LOAD, AudioService is told before loadedPlaylist is replaced and
                        // before the broadcast is sent.
                        AudioService.onPlaylistExpanded(result);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = result;
                        broadcast.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        broadcaster.sendBroadcast(broadcast);
                        // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers see
                        // that first and then PLAYLIST_SAVED or an ERROR broadcast.
                        if (expandOnly == false) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes loadedPlaylist, so it needs an earlier LOAD or EXPAND. If there is
                // none, savePlaylist reports ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
}

/*
 * Runs playlist jobs one at a time on an IntentService worker thread. LOAD reads a playlist file,
 * EXPAND builds a larger playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist. Each step records its status both in a volatile field and in shared
 * preferences, so other components can query progress through the static helpers. Results go out
 * as local broadcasts carrying status, filename or playlist id, and a loaded or expanded playlist
 * is kept in the static currentPlaylist, which EXPAND and SAVE read. CANCEL is caught in
 * onStartCommand so it reaches a job already running.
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

public class Audio365252_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.";
	private static final String STATUS_PREF_KEY = "STATUS";
	/**
	 * Shared across instances and with other classes through the static accessors. A successful
	 * LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio365252_PlaylistManager() {
		super("Audio365252_PlaylistManager");
	}

	static Intent createLoadIntent(Context activity, String srcFilename) {
		Intent intent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.action.LOAD", null,
				activity, Audio365252_PlaylistManager.class);
		intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", srcFilename);
		// A max age of 0 makes loadPlaylist skip the age check. An intent without this extra gets
		// one day instead.
		intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			PlaylistStatus loadError;
			try {
				long startTime = System.currentTimeMillis();
				this.loader.readHeader(this, filename);
				// If the loader reports cancelled or failed, null is returned and the status is
				// left as the caller set it.
				if (!(this.loader.isCancelled() || this.loader.isFailed())) {
					// A header older than maxAgeMillis, or stamped in the future, is treated as
					// stale. Example: a one-day limit and a timestamp two days old give an elapsed
					// time of 172,800,000 ms, above 86,400,000, so STALE is stored and null is
					// returned.
					long elapsed = startTime - this.loader.timestamp;
					if (maxAgeMillis <= 0 || !(elapsed < 0 || elapsed > maxAgeMillis)) {
						playlist = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file maps to NOT_FOUND and other I/O errors from either read map to
				// ERROR_LOADING. Both return null with that status stored.
				loadError = PlaylistStatus.NOT_FOUND;
			} catch (IOException e2) {
				e2.printStackTrace();
				loadError = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(loadError);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences pref = context.getSharedPreferences("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager", Context.MODE_PRIVATE);
		// A missing key reads as UNKNOWN. A stored name that is not a PlaylistStatus constant
		// makes valueOf throw IllegalArgumentException.
		return (pref == null || !pref.contains(STATUS_PREF_KEY)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(pref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename is reported as ERROR_SAVING with an error broadcast,
		// whose filename may then be null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {
			try {
				this.loader.write(this, filename);
				// SAVED is stored before the PLAYLIST_SAVED broadcast, so a receiver that calls
				// readStatus sees the final state.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences pref = getSharedPreferences("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager",
				Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, newStatus.name());
				// commit writes synchronously, so readStatus in any receiver of the broadcast that
				// follows already sees the new status.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so every caller sets the status first. Filename and
		// playlist id are added only when non-null.
		intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is reading or writing is aborted unless a save is in progress. A running
		// or pending expander is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
			this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding is
				// true for the whole job.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, so a load stopped by CANCEL
					// is reported as CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						// The broadcast carries whatever status loadPlaylist left: STALE,
						// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
						// failure.
						intent = new Intent();
						intent.setAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.STATUS", this.status.name());
						intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(intent);
					} else if (loadedPlaylist != null) {
						intent = new Intent();
						intent.setAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", filename);
						intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
						this.broadcastManager.sendBroadcast(intent);
					}
				}
			} else if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each id names a string array, and the expander receives the four arrays in
					// files, titles, descriptions, types order.
					int filesResID = intent.getIntExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResID = intent.getIntExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResID = intent.getIntExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String dstFilename = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a non-empty filename. A null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(dstFilename) && intent.getBooleanExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descs = resources.getStringArray(descsResID);
								String[] types = resources.getStringArray(typesResID);
								this.expander.workingDirectory = playlist.workingDirectory;
								this.expander.url = playlist.url;
								this.expander.artist = playlist.artist;
								this.expander.type = playlist.type;
								expandedPlaylist = this.expander.addTracks(files, titles, descs, types).build();
							}
						}
					}
					// A cancelled expander leads to CANCELLED_EXPANDING. Otherwise a null result,
					// for instance when resources were unavailable, is reported as
					// ERROR_EXPANDING.
					if (this.expander == null || !this.expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist.
							// currentPlaylist is replaced after this call.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								intent = new Intent();
								intent.setAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								this.broadcastManager.sendBroadcast(intent);
							}
							// The save runs in this same job after the expanded broadcast, and
							// sends its own status and broadcast.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, dstFilename);
								return;
							}
							return;
						}
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds. When it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME"));
			} else {
				"com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.action.CANCEL".equals(action);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before IntentService
		// queues it. This lets CANCEL set the flag and stop the loader and expander while the
		// worker thread is still inside a job.
		if (intent != null && "com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

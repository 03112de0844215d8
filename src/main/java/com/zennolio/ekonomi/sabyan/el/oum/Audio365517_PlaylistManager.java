/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued request at a
 * time, and reports each outcome as a local broadcast. Every state change is also written to
 * shared preferences, so other components can read progress through the static status helpers
 * without binding to the service. A load reads the header, checks the age, and then reads the
 * playlist into the static currentPlaylist. An expand takes that playlist, adds tracks from four
 * string-array resources and can then save it. Cancel requests are handled on the main thread in
 * onStartCommand, which sets volatile fields that the worker checks.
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

public class Audio365517_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.zennolio.ekonomi.sabyan.el.oum.Audio365517.PlaylistManager.";
	private static final String PREFS_NAME = "com.zennolio.ekonomi.sabyan.el.oum.Audio365517.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Actions that onHandleIntent dispatches on; they are built from ACTION_PREFIX, so senders
	 * must use the same prefix.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Result actions sent through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Expansion extras: the resource ids of the parallel string arrays. Each one defaults to 0
	 * when absent.
	 */
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String STATUS_PREF = "STATUS";

	/**
	 * Static, so it outlives any one service instance for as long as the process lives. It is set
	 * only by a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a cancel sets this, it stays true for this instance's lifetime, so later requests
	 * queued to the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	public Audio365517_PlaylistManager() {
		super("Audio365517_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The max age defaults to one day; createLoadIntent passes 0 instead, which turns
				// off the age check in loadPlaylist.
				final long max_age = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age);

					// Cancellation is checked only after loadPlaylist returns, so a playlist that
					// loaded fully is still discarded. A cancelled expander left over from an
					// earlier expand also counts here.
					if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcaster.sendBroadcast(broadcast);
							}
						} else {
							// EXTRA_STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING. It stays
							// LOADING when readHeader marks the loader failed without throwing.
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, this.status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(broadcast);
						}
					}
				} else {
					// A null or empty filename ends here; broadcastError leaves out the null
					// filename extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static field once into a local, so a concurrent setCurrentPlaylist
				// cannot swap the playlist partway through.
				final Playlist expandThis = currentPlaylist;

				if (expandThis != null) {
					final String playlist_id = expandThis.id;
					Playlist expanded = null;

					// Callers must supply all four ids, because getStringArray is called on each
					// one without a check.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandThis.id);
					} else if (expandThis != null) {
						final Resources r = getResources();
						if (r != null) {
							// Kept in a field so that onStartCommand and onDestroy can cancel the
							// build while addTracks is running.
							this.expander = new Playlist.PlaylistExpander(expandThis.id, expandThis.title);

							if (this.expander != null) {
								final String[] files = r.getStringArray(files_res_id);
								final String[] titles = r.getStringArray(titles_res_id);
								final String[] descriptions = r.getStringArray(descriptions_res_id);
								final String[] trackTypes = r.getStringArray(track_types_res_id);

								// The expanded playlist keeps the source playlist's file
								// locations, so a later save or load uses the same storage.
								this.expander.workingDirectory = expandThis.workingDirectory;
								this.expander.mediaFile = expandThis.mediaFile;
								this.expander.dataFile = expandThis.dataFile;
								this.expander.cacheFile = expandThis.cacheFile;

								expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation takes precedence over a non-null result, so a build that was
					// cancelled late is still reported as cancelled.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService and the broadcast receive the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							this.broadcaster.sendBroadcast(broadcast);
						}
						// The save runs on this same worker thread, so SAVING and then SAVED (or
						// ERROR_SAVING) follow EXPANDED.
						if (save_after_expanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds right now; if it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// The cancel is handled here on the main thread, before the intent is queued, so it
			// reaches a worker that is busy. super.onStartCommand still queues this intent, and
			// onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// An active write during SAVING is not aborted, so a save can finish; reads, and writes in
		// any other status, are set to ABORT.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
			this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio365517_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE, 0L);
		return i;
	}

	private Playlist loadPlaylist(String aPlaylistFileName, long maxAge) {
		Playlist p = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long start = System.currentTimeMillis();
				this.loader.readHeader(this, aPlaylistFileName);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					// For example, start 10,000 and timestamp 4,000 give an age of 6,000 ms, which
					// is fresh under a one-day limit. A negative age means the timestamp lies in
					// the future, and that is treated as stale.
					long age = start - this.loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						p = null;   // Playlist is out of date
					} else {
						// AudioService receives the playlist here, before onHandleIntent checks
						// for cancellation.
						p = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// commit() writes synchronously, so the status is stored before the next step or broadcast
		// that depends on it.
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(STATUS_PREF, status.name());
				prefsEdit.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			// valueOf relies on the stored string having been written by setStatus from an enum
			// name.
			stat = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading as well, so callers see the service as busy during either
		// phase.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The next expand or save request acts on the playlist set here.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. The new loader replaces the field, so onDestroy sees the write while status is
	 * SAVING and leaves it alone.
	 */
	private void savePlaylist(Playlist p, String fileName) {
		if (p != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(p);
			if (this.loader != null) {
				try {
					this.loader.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					final Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					this.broadcaster.sendBroadcast(broadcast);

					// Returning here skips the error status and the error broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(fileName, null);
	}

	/**
	 * EXTRA_STATUS reads the current status field, so callers set the status first and then call
	 * this method.
	 */
	private void broadcastError(String aFileName, String aPlaylistId) {
		final Intent bcast = new Intent();
		bcast.setAction(ERROR_BROADCAST);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, this.status.name());
		if (aFileName != null) bcast.putExtra(EXTRA_FILENAME, aFileName);
		if (aPlaylistId != null) bcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		this.broadcaster.sendBroadcast(bcast);
	}
}

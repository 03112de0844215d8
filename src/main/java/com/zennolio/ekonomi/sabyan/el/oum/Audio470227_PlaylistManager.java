/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action is ACTION_PREFIX plus a broadcast
 * suffix. Progress is kept in a volatile status field and mirrored into private SharedPreferences,
 * so the static query helpers can read it from any context. A loaded or expanded playlist is held
 * in a static field shared across service instances, and expanding needs a playlist made current
 * by an earlier load. Cancel requests are caught in onStartCommand on the main thread, which sets
 * flags that the worker checks and signals the active loader or expander.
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

/**
 * Provides instructions and a worker thread object to handle these
 * instructions. As its implements {@link IntentService} its existence is
 * transient. Client classes create and fill {@link Intent} objects with
 * instruction keys and data values. The worker thread then reads the
 * instruction from each intent object sequentially and performs the required
 * task. Results are reported back to clients as local broadcasts using
 * {@link Intent} objects. These {@link Intent} objects use the prefix
 * returned by {@link #getActionPrefix()} to fire the appropriate event on the
 * client to indicate that the requested task has been completed.
 * 
 */
public class Audio470227_PlaylistManager extends IntentService {

	/**
	 * Broadcast suffixes are appended to this prefix, so a receiver must register for the joined
	 * string, for example ACTION_PREFIX + "broadcast.PLAYLIST_LOADED".
	 */
	private static final String ACTION_PREFIX = "com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** One day in milliseconds. */
	private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;

	/**
	 * Static, so the playlist outlives a single service instance while the process lives, and
	 * every instance reads and writes the same value.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns the loader and expander, while onStartCommand and
	 * onDestroy read them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and read by the worker; volatile makes the write
	 * visible to the worker without locking.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio470227_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check applies
		// only when maxAge > 0.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Reads the header first, checks its timestamp against maxAge, then reads the body. It returns
	 * null on cancellation, failure, staleness, a missing file or an I/O error. It sets a matching
	 * status for every case except a header-level cancel or failure, which leaves the status at
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before the header is read, so reading time does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				this.loader.readHeader(this, filename);
				if (this.loader.isCancelled() || this.loader.isFailed()) {
					return result;
				}
				long age = now - this.loader.timestamp;
				// With maxAge 86400000 and a timestamp two days old, age is 172800000, which is
				// greater than maxAge, so the playlist is STALE. A timestamp in the future gives a
				// negative age and is also treated as stale.
				if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = this.loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent sends the loaded
				// broadcast.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Retrieves the value of the <code>status</code> key for the specified
	 * context by looking up the value in its {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context whose key to access
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Without the contains check, a missing key would still give UNKNOWN through the getString
		// default. The check also skips valueOf when nothing is stored.
		if ((preferences != null) && preferences.contains(KEY_STATUS)) {
			String value = preferences.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a name that is not an enum constant.
			// setStatus writes only name() values, so values it stores parse back.
			result = PlaylistStatus.valueOf(value);
		}
		return result;
	}

	/**
	 * Recovers the prefix used for the actions of this service.
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Set the current playlist object. It is kept in a static field.
	 * 
	 * @param newPlaylist
	 *            the newly loaded and expanded playlist to make current
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. A successful write returns early, so the
	 * ERROR_SAVING tail runs only for invalid arguments or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null)
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a writer for this playlist, so a cancel or onDestroy
			// during the save reaches the writer.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent event = new Intent();
					event.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
					event.addCategory(Intent.CATEGORY_DEFAULT);
					event.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(event);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the stored status is on disk before the caller broadcasts.
	 * Any component calling readStatus then sees the same state the broadcast reports.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences preferences = this
				.getSharedPreferences(PREFERENCES_NAME,
						Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra carries the failure kind, for example CANCELLED_LOADING or ERROR_SAVING.
	 * Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent event = new Intent();
		event.setAction(ACTION_PREFIX + BROADCAST_ERROR);
		event.addCategory(Intent.CATEGORY_DEFAULT);
		event.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			event.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			event.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(event);
	}

	/**
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determines whether the playlist is being expanded.
	 * 
	 * @return true if the stored status is
	 *         {@link PlaylistStatus#EXPANDING}, meaning that expanding is
	 *         underway.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines whether the playlist is being loaded or expanded.
	 * 
	 * @return true if the stored status is {@link PlaylistStatus#LOADING} or
	 *         {@link PlaylistStatus#EXPANDING}, meaning that either loading
	 *         or expanding is underway.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines whether the playlist is being saved or expanded.
	 * 
	 * @return true if the stored status is {@link PlaylistStatus#SAVING} or
	 *         {@link PlaylistStatus#EXPANDING}, meaning that either saving
	 *         or expanding is underway.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Call the constructor of the parent class, {@link IntentService}.
	 */
	public Audio470227_PlaylistManager() {
		super("Audio470227_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so broadcastManager is set before any
		// broadcast is sent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the write can finish. Otherwise a read or
		// write in progress is told to abort.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null)
					&& (this.loader.isReading() || this.loader.isWriting())) {
				this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
			}
		}
		// A pending expander is cancelled as well as a running one, so work does not start after
		// the service is gone.
		if ((this.expander != null)
				&& (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any work, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// DEFAULT_MAX_AGE applies only when the intent lacks the extra. createLoadIntent
				// always sets it to 0.
				long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist newPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked whatever loadPlaylist returned, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist was read.
					if (this.cancelled
							|| ((this.loader != null) && this.loader
									.isCancelled())
							|| ((this.expander != null) && this.expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist == null) {
						Intent event = new Intent();
						event.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
						event.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra gives the reason set by loadPlaylist, such as STALE or
						// NOT_FOUND.
						event.putExtra(EXTRA_STATUS, this.status.name());
						event.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(event);
					} else {
						if (newPlaylist != null) {
							Intent event = new Intent();
							event.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
							event.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is made current before the broadcast, so a receiver
							// that calls getCurrentPlaylist gets the new playlist.
							setCurrentPlaylist(newPlaylist);
							event.putExtra(EXTRA_FILENAME, filename);
							event.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							this.broadcastManager.sendBroadcast(event);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = getCurrentPlaylist();
				if (oldPlaylist != null) {
					String id = oldPlaylist.id;
					// A missing resource extra becomes 0. getStringArray throws
					// Resources.NotFoundException for an id it cannot find, so callers must supply
					// all four ids.
					int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int typesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					// Saving after the expand needs the extra to be true and the filename not to
					// be the empty string. savePlaylist still rejects a null filename.
					boolean saveAfterwards = (!"".equals(filename))
							&& workIntent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);
					Playlist newPlaylist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the old playlist's id and title and copies
							// its other metadata. addTracks then takes the four string arrays
							// together before build creates the new playlist.
							this.expander = new Playlist.PlaylistExpander(
									oldPlaylist.id, oldPlaylist.title);
							if (this.expander != null) {
								String[] fileList = resources.getStringArray(
										filesResId);
								String[] titleList = resources
										.getStringArray(titlesResId);
								String[] descriptionList = resources
										.getStringArray(descsResId);
								String[] trackTypeList = resources
										.getStringArray(typesResId);
								this.expander.description = oldPlaylist.description;
								this.expander.album = oldPlaylist.album;
								this.expander.artist = oldPlaylist.artist;
								this.expander.artwork = oldPlaylist.artwork;
								newPlaylist = this.expander.addTracks(fileList,
										titleList, descriptionList,
										trackTypeList).build();
							}
						}
					}
					// Cancellation is checked before the null result, so a cancel during the build
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} else {
						// The order is: status, AudioService, current playlist, expanded
						// broadcast, then the optional save. Because of this, any saved or error
						// broadcast from the save comes after the expanded broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent event = new Intent();
							event.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
							event.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							event.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							this.broadcastManager.sendBroadcast(event);
						}
						if (saveAfterwards) {
							savePlaylist(newPlaylist, filename);
						}
					}
				} else {
					// Reached when no playlist has been loaded. The error broadcast then carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist handles a null current playlist or filename by reporting
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), workIntent
						.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is busy. The intent still goes to super, which queues it, and
		// onHandleIntent later ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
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

/*
 * Shows one audio playlist with its playback controls, its track list and its track information
 * dialogs, and drives a bound AudioService that does the actual playing. The list is either built
 * at once from resource arrays, or loaded, expanded and saved by Audio365281_PlaylistManager. The
 * manager is started with intents and answers with local broadcasts, and PlaylistManagerReceiver
 * then replaces the playlist, syncs it into the service and redraws the adapter. Play, pause, seek
 * and mode changes go to the service as intents or direct calls. Player state comes back through
 * AudioServiceReceiver broadcasts and through the one-second progressUpdater polling. The service
 * and the receivers are attached in onStart and released in onStop, so every service-dependent
 * field is only usable between those two calls.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio365281 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * One checker is shared by every instance of this screen. isParentReachable passes it this
	 * activity with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio365281_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves toolbarColor and the control bar background unchanged. The text
		// color is still applied, and applyThemeColor resolves it from the toolbar theme when it
		// is also -1.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}
	/**
	 * Written only by onToolbarSwatchReady and used there as the control bar background. It is 0
	 * until a swatch arrives.
	 */
	private int toolbarColor;
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Mirrors the last text given to setTrackTitle, even when the title view was not found. Code
	 * compares it with the no_track string to tell a real title from the placeholder, and it is
	 * saved and restored across recreation.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. It is null until the first bind
	 * completes, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver serviceReceiver;
	/**
	 * Set by cacheConnection. Every use of cacheService checks for null before calling it, and the
	 * menu actions fall back to sending intents when it is null.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop. The task checks isCancelled between rows and in
	 * onPostExecute, so cancelling stops both its work and its adapter refresh.
	 */
	private Audio365281.CacheSyncTask cacheSyncTask;
	/**
	 * Fetched once in onCreate. onStart registers all three receivers with it, onStop unregisters
	 * them, and so these broadcasts reach this screen only while it is started.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Turns the service's broadcasts into UI changes. It acts only while the service holds this
	 * screen's playlist, so another list's playback never moves this screen's seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.zennolio.ekonomi.sabyan.el.oum.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateStr = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.STATE");
				intent.getIntExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYER_TYPE", 0);
				// The sender must put a PlayerState constant name in the STATE extra. valueOf
				// throws for a null or unknown name.
				switch (AudioService.PlayerState.valueOf(playerStateStr)) {
					// Preparing means a new track is loading, so progress and elapsed time go back
					// to zero, and the service's current title is shown before the duration is
					// known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// refreshPlaybackUi reads the duration and position again and posts
					// progressUpdater, so the seek bar starts moving once play begins.
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						// A paused player starts the blinker, which toggles the current-time label
						// on every tick. The other states call stopBlinking, which stops the
						// toggling and leaves the label visible.
						if (blinker != null) {
							blinker.start();
						}
						break;
					// onStop clears seekBar, so a stop broadcast that arrives before
					// refreshPlaybackUi runs again has to look the view up here.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlinking();
						// The title is blanked only when a real title is showing. The no_track
						// placeholder is left in place rather than being replaced by an empty
						// label.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Each state broadcast redraws every row so the list can show which track is
				// playing, paused or stopped. recyclerView is set in onCreate before any receiver
				// is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zennolio.ekonomi.sabyan.el.oum.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
			} else if ("com.zennolio.ekonomi.sabyan.el.oum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows no_track. A real text is blanked when the service is
				// stopped and a real title is showing, which matches what the Stopped branch does
				// to the title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.zennolio.ekonomi.sabyan.el.oum.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zennolio.ekonomi.sabyan.el.oum.broadcast.ERROR".equals(action)) {
				String statusMessage = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.ERROR_MESSAGE");
				if (statusMessage != null) {
					setTrackTitle(statusMessage);
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Asks the playlist manager service to read Audio365281_playlist.json, passing maxAgeMillis as
	 * the max-age extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver. onCreate passes DateUtils.DAY_IN_MILLIS (86,400,000
	 * ms) or 0, and onRestart passes the one-day value.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.action.LOAD", null, this, Audio365281_PlaylistManager.class);
		intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", "Audio365281_playlist.json");
		intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Polls the service position and posts itself again on the seek bar one second later for as
	 * long as the service reports playing. After a pause or stop the chain ends at its next run.
	 * refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has none. The label then shows 0:00
					// instead of formatting -1.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	private AudioCacheController cacheController;
	/**
	 * Connection for AudioService, bound in onStart and in playTrack, and unbound in onStop.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder that holds a reference to the service. If that
			// reference yields null, the null checks below leave the UI in its disabled state.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// On a fresh bind the current pause state is applied directly, so a paused track of
			// this list blinks just as it would after a Paused broadcast.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// There are three cases. If the service has no playlist, it is given this one with no
			// autoplay. If it holds the same list, this screen adopts the service's instance so
			// that both share one current index and state. If it holds a different list, both are
			// left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// autoPlayTrack comes from the launch intent's AutoPlayTrack extra and is consumed
				// once. For example, an extra of 3 plays track 3 on the first bind and is then
				// reset to -1, so a later rebind does not play it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// The indicators are drawn after binding because the mode getters can fall back to the
			// service's modes when no preferences are available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Connection for AudioCacheService. On connect it names the current cache file and starts a
	 * merge load from this screen's own cache file. On disconnect it drops cacheController.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.startMergeLoad("Audio365281_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheController = null;
		}
	};

	// Toggles the current time label while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// The runnable flips blinkVisible after each run. It starts false, so the first run
			// hides the label, the second shows it, and so on.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * The list this screen shows. It is replaced when the manager broadcasts a load or expand, and
	 * after a bind it may be the very same object the service plays.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the source has not been resolved yet. onCreate fills it from StringResolver, and
	 * the share actions use it as a fallback name.
	 */
	int sourceId = -1;
	/**
	 * These hold the track information dialog's contents and its scroll offset. They are written
	 * before showDialog(2), read by setTrackInfoView, and saved and restored across recreation.
	 */
	boolean showingTrackInfo;
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	int scrollY;
	/**
	 * Carry the context menu code (1 ringtone, 2 notification, 3 alarm) and the row position
	 * across permission dialogs and the system settings screen. -1 in either means no request is
	 * waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrack = -1;
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private Toast toast = null;
	private View trackInfoView;
	/**
	 * ARGB tints used until applyThemeColor replaces them. primaryColor tints the controls, and
	 * secondaryColor tints the inactive shuffle and repeat indicators.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBound becomes true on connect. serviceStarting becomes true as soon as a bind is
	 * requested and is not reset on connect. onStop unbinds when either flag is set and clears
	 * both, and onStart skips binding while either is set, so one bind is never made twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Computed by Playlist.needsReload. When true, the list goes through the manager: it is loaded
	 * in onCreate, reloaded or re-expanded in onRestart, and saved in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the first track should play once both the playlist and the service are ready.
	 * onCreate sets it false, and refreshAdapter and onServiceConnected clear it after use.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingInstance;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created along with the activity, so it posts to the thread that built the activity. The task
	 * callbacks use it to run dialog and toast work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate. It stays -1 when there is no default display.
	 */
	private int rotation = -1;

	/**
	 * Reconciles the cache records of every playlist row with the files on disk and with the
	 * service's current playback. It returns whether any record changed, and onPostExecute then
	 * redraws the list. The activity field must be set before execute, because doInBackground
	 * reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The owning activity, set by the caller before execute.
		 */
		Audio365281 activity;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			Playlist playlist = activity.playlist;
			boolean cacheChanged;
			boolean networkWifi;
			boolean isCurrentPlaylist;
			boolean networkAllowed;
			AudioItem currentTrack;
			boolean cached;

			// With no playlist or no bound cache service there is nothing to reconcile, so the
			// task returns false and the list is not redrawn.
			if (playlist == null || activity.cacheService == null) {
				return new Boolean(false);
			}

			cacheChanged = false;
			// networkAllowed, taken from isWifiConnected, gates the file-existence checks below.
			// networkWifi, taken from isMobileAllowed, gates starting queued downloads.
			networkAllowed = NetworkUtils.isWifiConnected();
			networkWifi = NetworkUtils.isMobileAllowed();
			// With a bound service the loop also compares each row against the service's current
			// track. Without one, only the file reconciliation runs.
			if (activity.audioService != null) {
				isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When the service plays a different list, AudioItem.empty() is used as the
				// comparison track, so no row is treated as the current item.
				if (isCurrentPlaylist)
					currentTrack = activity.audioService.getCurrentItem();
				else
					currentTrack = AudioItem.empty();
				// isCancelled is tested before every row, so cancel(true) from onStop ends the
				// scan between rows.
				for (int i = 0, n = activity.playlist.size();
						!isCancelled() && i < n; i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.path;
					boolean isCurrentItem = item.isSameAs(currentTrack);
					// Only rows the cache service reports as downloaded have their records
					// checked. The current-track status update after this block still runs for
					// every row.
					if (activity.cacheService.isDownloaded(uri)) {
						CacheItem cacheItem = activity.cacheService.getItem(uri);
						CacheItem.CacheState cacheState = cacheItem.state;
						// A flagged record stays downloaded only if its file path is set and the
						// file exists. For example, with networkAllowed false, cached stays false,
						// so the record is marked not downloaded and counted as a change.
						if (cacheItem.cacheFlag) {
							cached = false;
							if (networkAllowed && activity.cacheService != null) {
								String fileName = cacheItem.filePath;
								if (fileName != null && fileName.length() > 0) {
									File cacheFile = new File(activity.cacheService.getPath(uri));
									if (cacheFile.exists()) {
										cached = true;
									}
								}
							}
							if (!cached) {
								activity.cacheService.setDownloaded(uri, false);
								cacheChanged = true;
							}
						} else if (cacheState == CacheItem.CacheState.DOWNLOADED) {
							cached = false;
							if (networkAllowed && activity.cacheService != null) {
								String fileName = cacheItem.filePath;
								if (fileName != null && fileName.length() > 0) {
									File cacheFile = new File(activity.cacheService.getPath(uri));
									if (cacheFile.exists()) {
										cached = true;
									}
								}
							}
							if (cached) {
								activity.cacheService.setDownloaded(uri, true);
							} else {
								activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
							}
							cacheChanged = true;
						}
						// The state is read again after the updates above and before deciding
						// whether to start a download or stop a stale playing status.
						cacheState = cacheItem.state;
						// A QUEUED remote track that is not a live stream starts downloading when
						// networkWifi allows it. Otherwise a PLAYING or STREAMING status on any
						// row that is not the service's current item becomes STOPPED.
						if (networkWifi && cacheState == CacheItem.CacheState.QUEUED) {
							if (item.isRemote() && !item.trackType.isLive()) {
								activity.cacheService.downloadFile(item.path);
							}
						} else {
							if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (!isCurrentPlaylist || !isCurrentItem) {
									activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
						}
					}
					// The row the service is on gets STREAMING or PLAYING while playing, or PAUSED
					// while paused, so the list mirrors the player. A stopped player changes
					// nothing here.
					if (isCurrentPlaylist && isCurrentItem) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
							} else {
								activity.cacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
							}
							cacheChanged = true;
						} else if (activity.audioService.isPaused()) {
							activity.cacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
							cacheChanged = true;
						}
					}
				}
			} else {
				// With no service, downloaded rows get the same file reconciliation and nothing
				// else. Rows that are not downloaded are skipped.
				for (int i = 0, n = activity.playlist.size();
						!isCancelled() && i < n; i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.path;
					if (!activity.cacheService.isDownloaded(uri)) {
						continue;
					}
					CacheItem cacheItem = activity.cacheService.getItem(uri);
					CacheItem.CacheState cacheState = cacheItem.state;
					if (cacheItem.cacheFlag) {
						cached = false;
						if (networkAllowed && activity.cacheService != null) {
							String fileName = cacheItem.filePath;
							if (fileName != null && fileName.length() > 0) {
								File cacheFile = new File(activity.cacheService.getPath(uri));
								if (cacheFile.exists()) {
									cached = true;
								}
							}
						}
						if (!cached) {
							activity.cacheService.setDownloaded(uri, false);
							cacheChanged = true;
						}
					} else if (cacheState == CacheItem.CacheState.DOWNLOADED) {
						cached = false;
						if (networkAllowed && activity.cacheService != null) {
							String fileName = cacheItem.filePath;
							if (fileName != null && fileName.length() > 0) {
								File cacheFile = new File(activity.cacheService.getPath(uri));
								if (cacheFile.exists()) {
									cached = true;
								}
							}
						}
						if (cached) {
							activity.cacheService.setDownloaded(uri, true);
						} else {
							activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
						}
						cacheChanged = true;
					}
				}
			}
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean) result;
			// The adapter is redrawn only when the task was not cancelled and at least one record
			// changed.
			if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Builds share text inside the listening_to string. For example, title "Song", artist "A", no
	 * album and year "2001" give "Song (A, 2001)", followed by a space and the uri when the track
	 * has a public uri. With no title, the bare uri is used even if it is not public. With
	 * neither, the text is empty.
	 */
	private String describeTrack(AudioItem track) {
		String text = "";
		if (track != null) {
			text = track.title;
			if (text != null && text.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						if (hasAlbum) {
							text += album;
							if (hasYear) {
								text += ", " + year;
							}
						} else {
							if (hasYear) {
								text += year;
							}
						}
					}
					text += ")";
				}
				if (track.isShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += track.path;
				}
			} else {
				text = "";
				if (track.path != null && track.path.length() > 0) {
					text = track.path;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Builds a playlist shell carrying this list's key, source, stored modes and owner class, and
	 * hands it to the manager before starting it. The EXPAND intent then names the four track
	 * resource arrays and asks for a save afterwards. The result arrives as a PLAYLIST_EXPANDED or
	 * ERROR broadcast, which stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio365281_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio365281/playlist_832003_495624_365281";
		expander.playlistSource = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		// The shell is stored statically in the manager class before the intent is sent, so it is
		// already in place when the service handles EXPAND.
		Audio365281_PlaylistManager.setLoadedPlaylist(expander.build());
		serviceIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365281_track_files);
		serviceIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365281_track_titles);
		serviceIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365281_track_descriptions);
		serviceIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365281_track_types);
		serviceIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", "Audio365281_playlist.json");
		serviceIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}

	private int autoPlayTrack = -1;
	/**
	 * Creates the adapter on the first call and afterwards only swaps the playlist into it. It
	 * then scrolls to the listIndex saved by savePlaybackState, and finally performs any pending
	 * autoplay once both the playlist and the service are available.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio365281));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// getPreferences is this activity's own preference file, separate from the shared file
		// returned by getPrefs that holds the modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Without a playlist or a service, the autoplay flags are left set so onServiceConnected
		// can act on them later.
		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			// The && binds tighter than ||, so playback starts when the service is stopped, or
			// when it is paused on a different list. A service paused on this same list is left
			// paused.
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrack(autoPlayTrack);
			}
			// The requested track is consumed even when playback was skipped, so it is never
			// replayed later.
			autoPlayTrack = -1;
		} else {
			if (!autoPlayFirst) {
				return;
			}
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrack(0);
			}
		}
		autoPlayFirst = false;
	}

	@Override
	public final void onItemClick(int i) {
		if (i >= 0) {
			playTrack(i);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Moves the playlist index first so the list shows the choice at once. It then hands the
	 * playlist to the service and sends a play intent with TRACK_INDEX. The call needs a bound
	 * service and an adapter item at the index; otherwise only the index moves.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes refreshPlaybackUi take its branch that sets the service's
			// current title, so the new track's title replaces any old text.
			titleView = null;
			// If the service is not bound yet, binding is started here and the UI is refreshed
			// later in onServiceConnected instead.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Hands the current playlist to the manager statically and then asks it to write
	 * Audio365281_playlist.json. PLAYLIST_SAVED comes back and is ignored.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.action.SAVE", null, this, Audio365281_PlaylistManager.class);
		intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", "Audio365281_playlist.json");
		Audio365281_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Shared preference file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
	 * activity-only file that holds listIndex.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.zennolio.ekonomi.sabyan.el.oum.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored name wins, and with preferences present the default name is OFF, so the playlist
	 * and service fallbacks apply only when no preference file is available. valueOf throws if the
	 * stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String repeatString;
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
		} else {
			repeatString = null;
		}
		if (repeatString != null) {
			repeatMode = Playlist.RepeatMode.valueOf(repeatString);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, keyed by PLAYLIST_MODE with SEQUENTIAL as the default. An
	 * unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		String shuffleString;
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
		} else {
			shuffleString = null;
		}
		if (shuffleString != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Pushes the mode to the service, to the playlist and to the indicator, then stores it. A null
	 * or empty toastMessage, as the options menu passes, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the next getRepeatMode call already reads the
				// new value.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Pause is shown only when playing and the service is playing this screen's list.
		// Otherwise play is shown.
		boolean showPause = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) saved as 0. It also
	 * stores the playlist's player state name and current index when a playlist exists. It writes
	 * nothing when the layout manager has not been created yet.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist == null) {
					} else {
						String playerState = playlist.playerState.name();
						editor.putString("playerState", playerState);
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
					return;
				}
				return;
			}
			return;
		}
	}

	/**
	 * True whenever the service holds the same list as this screen, whether that list is playing,
	 * paused or stopped. Most UI paths use it to decide whether service state belongs on this
	 * screen.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean playing = false;
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) playing = true;
		return playing;
	}

	/**
	 * Redraws the control bar from the service. When the service holds this list, the seek bar
	 * gets the duration, position, total time and a user-seek listener, and polling starts if
	 * playing. Otherwise every control resets to a disabled zero state with the no_track title.
	 */
	private void refreshPlaybackUi() {
		// The view is looked up on every call because onStop clears the cached seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the label only when no title view is cached, no
					// status is known, or the placeholder is showing. A now-playing text or error
					// message already shown is kept.
					if (titleView == null || statusText == null) {
						setTrackTitle(audioService.getCurrentTitle());
					} else {
						if (statusText.equals(getString(R.string.no_track))) {
							setTrackTitle(audioService.getCurrentTitle());
						}
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					// A duration of -1 means the service does not know it, so the total shows
					// 0:00.
					if (total != -1) {
						setTotalTime(TimeFormat.format(total));
					} else {
						setTotalTime("0:00");
					}
					// progressUpdater is started only while playing. A paused track keeps its
					// static position until a Playing broadcast arrives.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek the service. Progress set by progressUpdater
						// or by broadcasts has fromUser false and so does not feed back into
						// seekTo.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekbar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				// With no service, or with the service on another list, the seek bar is disabled
				// and every label returns to its idle value.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stops the toggling and forces the label visible.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * OK and Cancel share clickListener, which tells them apart by the which argument. Dismissing
	 * with back or outside the dialog goes to cancelListener.
	 */
	private void showChoiceDialog(String messageString, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog
		.Builder(this)
			.setMessage(messageString)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Returns false for a null path or for the same path as the last failed metadata read. For
	 * example, after a read of path P fails, lastBadHtml is P, so the next info request for P
	 * skips the network until a success clears it or another path fails.
	 */
	private boolean hasNewBadHtml(String html) {
		if (html == null || html.equals(lastBadHtml)) {
			return false;
		}
		return true;
	}

	/**
	 * Used on API 23 and later when the app cannot write system settings. It remembers the request
	 * and, after OK, opens the system write-settings page for this package with request code 50,
	 * which onActivityResult handles.
	 */
	private void requestSettingsAndSet(int menuCode, int position) {
		pendingRequestCode = menuCode;
		pendingTrack = position;
		showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					// showChoiceDialog wires the same listener to Cancel, so Cancel reaches the
					// default branch and clears the pending request.
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zennolio.ekonomi.sabyan.el.oum"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrack = -1;
			}
		});
	}

	/**
	 * A single Toast is reused, so rapid mode toggles replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon tinted with secondaryColor. SHUFFLE keeps the current icon
	 * and tints it with primaryColor. Any other value gets the shuffle icon in secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			int shuffleColor = secondaryColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					shuffleView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's list, shuffling it on SHUFFLE, and then to the service's
	 * list. The indicator and preference follow.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// The service's list is shuffled separately only when its tracks differ from this screen's
		// list.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameList = false;
				if (playlist != null && servicePlaylist.hasSameTracks(playlist)) {
					sameList = true;
				}
				if (sameList == false) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the repeat icon in secondaryColor, and ONE_TRACK shows the repeat-one icon in
	 * primaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int repeatColor = secondaryColor;
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The colorPrimary filter is replaced by the SRC_IN call after the switch, so
					// ALL_TRACKS ends up tinted with primaryColor.
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatColor = this.primaryColor;
					break;
				default:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Takes sound types, not menu codes. Any value other than TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * The view is found on first use and cached. Both time setters do nothing when the layout
	 * lacks the view.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * statusText is recorded before the view lookup, so it tracks the intended title even when no
	 * view exists. onStop and playTrack clear titleView, which makes this method look it up again.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * A themeColor of -1 asks for the primary text color of the toolbar theme. If no toolbar theme
	 * attribute resolves, primaryColor keeps its previous value.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor != -1) {
			this.primaryColor = themeColor;
		} else {
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
				this.primaryColor = themeColor;
			}
		}
		// secondaryColor starts equal to primaryColor and is then derived from the toolbar theme
		// using primaryColor. Only the shuffle and repeat indicators use it here.
		this.secondaryColor = this.primaryColor;
		int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), this.primaryColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Second step of setting a track as a sound: it needs WRITE_EXTERNAL_STORAGE. Without the
	 * permission it shows a rationale dialog or asks directly, using the menu code as the request
	 * code so onRequestPermissionsResult can map it back. With the permission it acts at once.
	 */
	private void requestStorageAndSet(int menuCode, int position) {
		pendingRequestCode = menuCode;
		pendingTrack = position;
		// When the permission is missing, the pending code and track stay set until the permission
		// result, a cancel, or a negative answer clears them.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio365281.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrack = -1;
					}
				});
			} else {
				// menuCode is the request code, so 1, 2 or 3 returns to the matching case in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuCode);
			}
			return;
		}
		switch (menuCode) {
			case 1:
				setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			// Menu code 3 becomes TYPE_ALARM, and getSoundTypeName throws for 3.
			case 3:
				setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// The request is finished, so the remembered code and track are cleared whether or not a
		// case matched.
		pendingRequestCode = -1;
		pendingTrack = -1;
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid row, not a live stream, and
	 * for ringtones a cellular radio. Any failed check ends with a toast. When all pass,
	 * SetRingtoneService gets the item, the playlist's working directory and the sound type.
	 */
	private void setTrackAsSound(int trackPosition, int ringtoneType) {
		AudioItem item = null;
		String storageState = Environment.getExternalStorageState();
		// Any storage state other than MEDIA_MOUNTED refuses the request.
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				if (playlist.isValidIndex(trackPosition)) {
					item = playlist.getItem(trackPosition);
				}
				if (item != null) {
					boolean isStream = item.trackType.isLive();
					if (isStream) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else {
						// A ringtone needs a phone radio. Notification and alarm sounds are still
						// allowed on devices without one.
						if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.AUDIO_FOLDER", playlist.workingDirectory);
						intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fills the information dialog from the track fields while it is showing. Each of the artist,
	 * album, year, stream-statistics and description sections is hidden when its field is null or
	 * empty. A missing title shows track_has_no_title instead.
	 */
	void setTrackInfoView() {
		if (showingTrackInfo && trackInfoView != null) {
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String title = null;
				if (trackTitle != null && trackTitle.length() > 0) {
					title = trackTitle;
				} else {
					title = getString(R.string.track_has_no_title);
				}
				textView.setText(title);
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum == null || trackAlbum.length() <= 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackYear == null || trackYear.length() <= 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast == null || trackShoutcast.length() <= 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackDescription == null || trackDescription.length() <= 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
					return;
				}
				return;
			}
			if (descriptionHeading != null) {
				descriptionHeading.setVisibility(View.VISIBLE);
			}
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.VISIBLE);
			}
			if (descriptionText != null) {
				descriptionText.setText(trackDescription);
				descriptionText.setVisibility(View.VISIBLE);
				// The scroll is restored in a post so it runs after the new text is laid out.
				// scrollY comes from onSaveInstanceState, or is 0 for a freshly opened dialog.
				ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					scrollView.post(new Runnable() {
						@Override
						public final void run() {
							scrollView.scrollTo(0, scrollY);
						}
					});
					return;
				}
				return;
			}
		}
	}

	/**
	 * Called from the metadata callback and for live streams without statistics. It clears the
	 * load and then does all dialog work through the handler, so it can be invoked from task
	 * callbacks.
	 */
	void showTrackInfo(AudioItem item, ShoutcastInfo info) {
		loadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcastInfoString = "";
					// ShoutcastInfo.unknown() is compared by identity, so only that exact object
					// means no statistics.
					if (info != null && info != ShoutcastInfo.unknown()) {
						String lineSeparator = System.getProperty("line.separator");
						// A known song title is appended to the track title after a blank line.
						// For example, item title "Radio" and song "Tune" give "Radio", two line
						// separators, then "Tune".
						if (info.getSongTitle().length() > 0) {
							trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// Any nonzero online value counts as online.
						String onlineText = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						shoutcastInfoString = onlineText + lineSeparator
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
							+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackTitle = item.title;
					}
					Audio365281.this.trackShoutcast = shoutcastInfoString;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.comment;
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(item.path);
				}
			});
		}
	}

	/**
	 * Drops the running info load and its item.
	 */
	void clearTrackInfo() {
		loadTask = null;
		pendingItem = null;
	}

	/**
	 * Resets the info dialog's scroll to the top.
	 */
	void prepareTrackInfoDialog() {
		scrollY = 0;
	}

	/**
	 * Path of the last live stream whose metadata read failed. It is consulted by hasNewBadHtml
	 * and saved and restored across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose information is loading or about to load. A non-null value saved in
	 * onSaveInstanceState makes onCreate treat the dialog as being restored.
	 */
	AudioItem pendingItem;
	/**
	 * The running information task. The progress dialog's cancel and onDestroy cancel it.
	 */
	InfoLoadTask loadTask;

	/**
	 * Id 2 is the track information dialog and id 3 is the loading progress dialog. The
	 * information view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
	 * reach its children.
	 */
	@Override
	protected Dialog onCreateDialog(int type) {
		Dialog dialog = null;
		switch (type) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			break;

		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running load and removes the dialog, so
			// its callbacks find no pending item.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (loadTask != null) {
						loadTask.cancel(true);
						loadTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = pd;
			break;
		default:
			dialog = super.onCreateDialog(type);
			break;
		}
		return dialog;
	}

	/**
	 * For id 2, the dialog is filled from the track fields. For id 3, showing the progress dialog
	 * is what starts loading pendingItem's information. A null pendingItem only shows an error
	 * toast.
	 */
	@Override
	protected void onPrepareDialog(int type, Dialog dialog) {
		super.onPrepareDialog(type, dialog);
		switch (type) {
		case 2:
			setTrackInfoView();
			break;
		// Three routes: a live stream reads stream metadata, an asset decodes the packaged file,
		// and any other track goes through HtmlFetchTask with its path.
		case 3:
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.trackType.isLive()) {
					// A stream whose metadata failed last time is not fetched again. Its dialog
					// opens at once with no statistics.
					if (hasNewBadHtml(item.path)) {
						pendingItem = item;
						ProcessMetadataTask.ProcessMetadataListener metadataHandler = new ProcessMetadataTask.ProcessMetadataListener() {
							@Override
							public final void onProcessMetadataComplete(int status, ShoutcastInfo info) {
								// A cancelled read tells nothing: the dialog's cancel listener has
								// already cleared the load.
								if (status == ProcessMetadataTask.READ_SUCCESS) {
									onInfo(info);
								} else if (status == ProcessMetadataTask.READ_ERROR) {
									onBadHtml(item.path);
								}
							}

							public final void onBadHtml(String html) {
								lastBadHtml = html;
								loadTask = null;
								pendingItem = null;
								removeDialog(3);
								Toast.makeText(Audio365281.this, R.string.error_retrieving_metadata, Toast.LENGTH_LONG).show();
							}

							public final void onInfo(ShoutcastInfo info) {
								loadTask = null;
								lastBadHtml = null;
								pendingItem = null;
								removeDialog(3);
								showTrackInfo(item, info);
							}
						};
						ProcessMetadataTask fetchTask = new ProcessMetadataTask(metadataHandler);
						loadTask = fetchTask;
						fetchTask.execute(new String[]{item.path});
						return;
					}
					showTrackInfo(item, ShoutcastInfo.unknown());
				} else {
					// Both the asset and fetch routes share trackInfoHandler. A null result is an
					// error, and a non-null one fills the dialog fields except the stream
					// statistics.
					pendingItem = item;
					HtmlFetchTask.FetchListener trackInfoHandler = new HtmlFetchTask.FetchListener() {
						@Override
						public final void onFetchComplete(TrackInfo info) {
							// Null means the decoder could not read the track.
							if (info != null) {
								onTrackInfo(info);
							} else {
								onError();
							}
						}
						public final void onTrackInfo(TrackInfo info) {
							removeDialog(3);
							loadTask = null;
							pendingItem = null;
							trackTitle = info.title;
							trackArtist = info.artist;
							trackAlbum = info.album;
							trackYear = info.year;
							trackShoutcast = "";
							trackDescription = item.comment;
							scrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
						public final void onError() {
							removeDialog(3);
							loadTask = null;
							pendingItem = null;
							Audio365281.this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Toast.makeText(Audio365281.this, R.string.error_retrieving_info, Toast.LENGTH_LONG).show();
								}
							});
						}
					};
					if (item.isAsset()) {
						AssetInfoTask atask = new AssetInfoTask(trackInfoHandler);
						loadTask = atask;
						String assetId = null;
						try {
							assetId = item.path;
							// A non-empty working directory is joined with a slash. For example,
							// folder "music" and path "a.mp3" open the asset "music/a.mp3".
							String folder = playlist.workingDirectory;
							if (folder != null && !"".equals(folder)) {
								assetId = folder + "/" + assetId;
							}
							atask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetId)});
						} catch (IOException ex) {
							ex.printStackTrace();
							loadTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										try {
											Toast.makeText(Audio365281.this, R.string.error_retrieving_info, Toast.LENGTH_LONG).show();
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								});
							}
						}
					} else {
						HtmlFetchTask htmlTask = new HtmlFetchTask(trackInfoHandler);
						loadTask = htmlTask;
						htmlTask.execute(new String[]{item.path});
					}
				}
			} else {
				// No pending item, for example after the dialog was restored without one, gives
				// only a toast.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							try {
								Toast.makeText(Audio365281.this, R.string.error_getting_track_info_no_track, Toast.LENGTH_LONG).show();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the row's context menu. Each item's id is the row position and its group id is the
	 * action, and onContextItemSelected reads both back. The track info entry appears only for a
	 * non-null item, and the ringtone entry only on devices with a cellular radio.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item == null) {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			} else {
				String menuTitle = item.title;
				contextMenu.setHeaderTitle(menuTitle);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			if (ringtoneEnabled) {
				if (hasCellularRadio()) {
					contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Maps the menu group to an action and the item id back to the row. Groups 1 to 3 start the
	 * sound flow, 4 shares, 6 opens info, 11 to 13 and 19 drive the cache, 14 and 15 play, 16 and
	 * 17 pause and stop the current row, and 18 rewinds.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = -1;
		boolean handled = false;
		position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					// Setting a system sound first needs write-settings access, then storage. When
					// write-settings access is missing, the storage step runs later from
					// onActivityResult.
					if (canWriteSettings()) {
						requestStorageAndSet(1, position);
					} else {
						requestSettingsAndSet(1, position);
					}
					handled = true;
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(2, position);
					} else {
						requestSettingsAndSet(2, position);
					}
					handled = true;
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(3, position);
					} else {
						requestSettingsAndSet(3, position);
					}
					handled = true;
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareText = describeTrack(audioItem);
							// describeTrack returns empty when the item has neither a title nor a
							// path. The share text then falls back to the source name.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, StringResolver.getSourceName(this, sourceId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						handled = true;
					}
				}
				break;
			// Stores the item and shows the progress dialog, and onPrepareDialog then starts the
			// load for it.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.trackType.isLive();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				handled = true;
				break;
			// Downloads a remote, non-live track and then plays it. The play intent carries the
			// row, the playlist id, the manager prefix, the title, and a pending load intent so
			// the service can rebuild the playlist. It is wrapped in a PendingIntent that is given
			// to the cache download.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLive()) {
						// PendingIntents are matched without their extras. Fresh ids from
						// IdGenerator as request codes keep each play and load intent from
						// replacing an earlier one.
						int playId = IdGenerator.nextId();
						Intent playIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYLIST_MANAGER_PREFIX", Audio365281_PlaylistManager.getPrefix());
						String title = audioItem.title;
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TITLE", title);
						}
						Intent loadIntent = Audio365281_PlaylistManager.createLoadIntent(this, "Audio365281_playlist.json");
						playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, playId, playIntent, 0);
						if (pendingPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						} else {
							// A bound cache service is called directly. Otherwise an explicit
							// DOWNLOAD intent starts AudioCacheService with the same autoplay
							// intent.
							if (cacheService != null) {
								cacheService.download(audioItem.path, false, true, pendingPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI", audioItem.path);
								downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						handled = true;
					} else {
						handled = true;
					}
				}
				break;
			// Download only, with autoplay false. A live or local row is treated as handled and
			// does nothing.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLive()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.path);
						} else {
							Intent downloadIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI", audioItem.path);
							downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						handled = true;
					} else {
						handled = true;
					}
				}
				break;
			// Cancelling needs a bound cache service. Without one the group falls through as not
			// handled here, though the method still returns true.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.path);
						handled = true;
					}
				}
				break;
			// Both groups play the row through playTrack.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause is sent only when the service plays this list and the row is its current
			// index. Any other row is ignored.
			case 16:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = false;
					if (playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							isCurrentTrack = true;
						}
					}
					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio365281.this, audioService.getClass());
						startService(intent);
						handled = true;
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = false;
					if (playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							isCurrentTrack = true;
						}
					}
					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio365281.this, audioService.getClass());
						startService(intent);
						handled = true;
					}
				}
				break;
			// On the current row the service seeks to 0 and the cached progress resets. On any
			// other row only the cached progress resets, which needs a bound cache service.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean isCurrentTrack = false;
					if (playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							isCurrentTrack = true;
						}
					}
					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						changed = true;
						if (cacheService != null) {
							String uri = playlist.getUri(position);
							cacheService.updateProgress(uri, 0);
						}
					} else {
						if (cacheService != null) {
							String uri = playlist.getUri(position);
							cacheService.updateProgress(uri, 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			// Deletes the row's cached file through the bound service, or through a DELETE intent
			// when none is bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.path);
						} else {
							Intent deleteCacheIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteCacheIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI", audioItem.path);
							startService(deleteCacheIntent);
						}
						handled = true;
					} else {
						handled = true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// handled is not consulted, so every listed group reports the event as consumed.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Write-settings access exists only as a runtime grant from API 23. Before that it always
	 * counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no radio. A missing TelephonyManager counts as having one.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Request code 50 returns from the system write-settings page. If access is now granted and a
	 * request is waiting, the storage step continues with it. Otherwise the waiting request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrack != -1) {
						requestStorageAndSet(pendingRequestCode, pendingTrack);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrack = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the menu code sent by requestStorageAndSet. An empty grantResults array
	 * counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Menu code 3 maps to TYPE_ALARM, as in requestStorageAndSet. A denied permission
			// sets nothing.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, whether it was granted, denied or
		// belonged to another request code.
		pendingRequestCode = -1;
		pendingTrack = -1;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar buttons. Play, pause and stop go to the service as intents. Previous
	 * and next go to the service only when it holds this list; otherwise they just move this
	 * screen's index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
	 * back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is given this screen's list before play, so pressing play
					// switches the service over from any other list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The playlist's current index is the track played. With no playlist, index 0
					// is sent.
					intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any shuffle mode other than SEQUENTIAL turns shuffle off, and SEQUENTIAL turns
				// it on.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	private boolean refreshPending;
	private boolean refreshAvailable;
	private MenuItem refreshItem;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action item exists only after onCreateOptionsMenu. Until then the request is
	 * remembered in refreshPending, and that method replays it.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Collapses the action view when the item exists and always clears the pending request.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Sets up the controls and the list, restores dialog and refresh state from
	 * savedInstanceState, and reads the AutoPlayTrack extra. It then gets a playlist in one of
	 * three ways: built at once from resources, loaded by the manager, or, when the manager is
	 * already busy, left to its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio365281_activity_title);

		// The music controls are a ViewStub inflated here. If inflation returns null, the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			// onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// recyclerView is assumed to exist in the layout. Many methods call getAdapter on it
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The source id is resolved once per instance and reused by the share fallbacks.
		if (sourceId == -1) {
			sourceId = StringResolver.getSourceId(this);
		}
		boolean restoringTrackInfo = false;
		// A non-null pendingItem means an information load was interrupted. The dialog counts as
		// restoring even if it was not showing.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			// This key string must match the one written in onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// A missing AutoPlayTrack extra reads as -1, meaning no autoplay.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Launch never asks for the first track. Only an explicit AutoPlayTrack starts playback.
		autoPlayFirst = false;
		// When the manager is idle, needsReload decides between an asynchronous load and an
		// immediate build. A pending or showing information dialog forces a max age of 0 instead
		// of one day.
		if (!Audio365281_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.needsReload(this, R.array.Audio365281_track_types, R.array.Audio365281_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				// The maximum age is one day. 0 is passed instead when track info is showing or
				// being restored.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || restoringTrackInfo) {
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// The same key, source, modes and owner class are used here as in expandPlaylist,
				// so a built list and an expanded list describe the same playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio365281/playlist_832003_495624_365281";
				Playlist.PlaylistExpander loaded = expander.withTracks(this, R.array.Audio365281_track_files, R.array.Audio365281_track_titles, R.array.Audio365281_track_descriptions, R.array.Audio365281_track_types);
				loaded.playlistSource = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClass = getClass().getName();
				playlist = loaded.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy, a restored instance keeps its saved flags and only a
			// fresh start computes them. An ongoing expansion shows the refresh animation.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.needsReload(this, R.array.Audio365281_track_types, R.array.Audio365281_track_files);
				refreshAvailable = playlistExpandable;
			}
			if (Audio365281_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// Colors resolve from the toolbar theme at first. A later swatch from onToolbarSwatchReady
		// can replace them.
		applyThemeColor(-1);
	}

	/**
	 * Unbinding already happened in onStop. Here the information load is cancelled and the service
	 * reference dropped.
	 */
	@Override
	protected void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The share item is pinned to the toolbar with its icon. The refresh item stays only when
	 * refreshAvailable is true, and it is kept so a pending refresh animation can start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The menu is rebuilt after recreation, so a refresh requested earlier starts animating
		// here.
		if (refreshAvailable) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items marked handled return true. The rest, including both shuffle items after their mode is
	 * applied, are also passed to the superclass, and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		// Shares what the service is playing when it has a track, adding the path for shareable
		// items. Otherwise it shares this list's current item, and finally the source name.
		case R.id.share:
		{
			String shareTitle = "";
			if (audioService != null && audioService.hasTrack()) {
				String currentTitle = audioService.getCurrentTitle();
				if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
					shareTitle = getString(R.string.listening_to, currentTitle);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.isShareable()) {
					if (shareTitle.length() > 0) {
						shareTitle += " ";
					}
					shareTitle += currentTrack.path;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareTitle = describeTrack(playlist.getCurrentItem());
			}
			if (shareTitle.length() == 0) {
				shareTitle = getString(R.string.listening_to, StringResolver.getSourceName(this, sourceId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
			startActivity(shareIntent);
		}
		handled = true;
		break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio365281.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		// The scroll position is saved before expanding, so refreshAdapter can restore it when the
		// expanded list arrives.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		return true;
	}

	/**
	 * Each time the menu opens, the shuffle and repeat submenus check the item that matches the
	 * stored modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				MenuItem itemToCheck = null;
				int checkedId = R.id.shuffle_mode_off;
				if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
					checkedId = R.id.shuffle_mode_on;
				}
				itemToCheck = subMenu.findItem(checkedId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				MenuItem itemToCheck = null;
				int checkedId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				case OFF:
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				itemToCheck = subMenu.findItem(checkedId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The list scroll and player state are saved on every pause, so the next refreshAdapter
	 * scrolls back to the same row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Marks that the instance is being retained across a configuration change. onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * For a manager-backed list returning from the background: an EXPANDED status expands again, a
	 * SAVED status reloads with a one-day maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio365281_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Writes the keys that onCreate reads. The information dialog's scroll offset is taken from
	 * the live view only while the dialog is showing. Otherwise the last scrollY is not written,
	 * and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlaybackMode(this);
		// START binds the service with auto-create. The flags stop a second bind from being
		// requested while the first has not connected yet.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.audio.action.START", null, Audio365281.this, AudioService.class);
			intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null. onStop unregisters it and
		// clears the field, so start and stop always pair up.
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zennolio.ekonomi.sabyan.el.oum.broadcast.STATE_CHANGED");
			filter.addAction("com.zennolio.ekonomi.sabyan.el.oum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zennolio.ekonomi.sabyan.el.oum.broadcast.POSITION_CHANGED");
			filter.addAction("com.zennolio.ekonomi.sabyan.el.oum.broadcast.TRACK_CHANGED");
			filter.addAction("com.zennolio.ekonomi.sabyan.el.oum.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				localBroadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Called right away so the controls show their idle state until the service connects and
		// refreshes them.
		refreshPlaybackUi();
	}

	/**
	 * Saves a manager-backed list unless a save is already running. It then cancels the cache
	 * sync, unbinds, unregisters the receivers and clears the cached views, so onStart begins from
	 * a clean state.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio365281_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (serviceReceiver != null) {
			localBroadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These views are found again on the next use, and setting seekBar to null also ends the
		// progressUpdater chain.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Hands the playlist to the service, keeping its current track when the service already plays the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service playlist, the new list is handed over as it is. Otherwise the new list
		// takes the service's player state before being handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.matchesStatic();
				// When the service list does not match this screen's list and is not the same as
				// the new list, the service keeps its own playlist and the method returns.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// If the service list's index does not point at the service's current item,
					// the new list is searched for that item, then for its path. For example, with
					// the current item at position 4 of the new list, the new list moves to index
					// 4.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(currentTrack.path);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED install the new list,
	 * NOT_LOADED falls back to expanding from resources, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether to attach is decided before the playlist field is replaced, because the
				// comparison must use the list this screen showed before the load.
				boolean attachToService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio365281_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back at once, so the saved file holds the stored
					// modes that were just applied.
					savePlaylist();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so one is built from the resource arrays, and the
				// EXPANDED broadcast follows.
				expandPlaylist();
			} else if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as LOADED, without saving (the expansion was asked to save itself)
				// and without a playback UI refresh.
				boolean attachToService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio365281_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The animation stops even when the manager had no loaded playlist to hand back.
				stopRefreshAnimation();
			} else {
				// PLAYLIST_SAVED needs no action. For ERROR, the STATUS extra must be a
				// PlaylistStatus name, since valueOf throws for any other string, and only an
				// expansion error changes the UI.
				if (!("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))) {
					if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365281.PlaylistManager.broadcast.ERROR".equals(action)) {
						String statusString = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.STATUS");
						if (statusString != null) {
							PlaylistStatus status = PlaylistStatus.valueOf(statusString);
							switch (status) {
								case ERROR_SAVING:
								case ERROR_LOADING:
									break;
								case ERROR_EXPANDING:
									stopRefreshAnimation();
									break;
								default:
									break;
							}
						}
					}
				}
			}
		}
	}
}

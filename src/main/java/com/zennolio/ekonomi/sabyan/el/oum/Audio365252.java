/*
 * Runs one audio playlist screen: it shows the tracks in a list, drives playback through a bound
 * AudioService, and mirrors that service's state in the play, pause, seek and time controls. The
 * playlist is either built directly from resource arrays or loaded, expanded and saved through
 * Audio365252_PlaylistManager. Both sides hand the playlist across through that manager's static
 * current-playlist slot and answer with local broadcasts. onStart binds the player service and
 * registers the three broadcast receivers, and onStop saves, unbinds and unregisters them, so UI
 * updates only arrive between those two calls. Row context menus let the user set a track as a
 * ringtone, notification or alarm sound after a settings and storage permission flow, share it,
 * download it, or fetch track info shown in dialogs. Shuffle and repeat modes persist in a private
 * preferences file and are pushed into both the local and the service playlists.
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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zennolio.ekonomi.sabyan.el.oum.AudioService.PlayerState;
import com.zennolio.ekonomi.sabyan.el.oum.CacheItem.CacheState;
import com.zennolio.ekonomi.sabyan.el.oum.Playlist.AdvanceReason;
import com.zennolio.ekonomi.sabyan.el.oum.Playlist.PlaylistExpander;
import com.zennolio.ekonomi.sabyan.el.oum.Playlist.PlaylistSource;
import com.zennolio.ekonomi.sabyan.el.oum.Playlist.RepeatMode;
import com.zennolio.ekonomi.sabyan.el.oum.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity for one playlist; it is its own click listener for the control buttons and its own row
 * click and row context-menu listener for the PlaylistAdapter it creates in refreshAdapter.
 */
public class Audio365252 extends AndromoActivity implements View.OnClickListener,
      PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

   /**
    * Ids for showDialog()/onCreateDialog(). PROGRESS_DIALOG is the indeterminate progress
    * dialog shown while track info is fetched. TRACK_INFO_DIALOG shows the fetched result.
    */
   private static final int TRACK_INFO_DIALOG = 2;
   private static final int PROGRESS_DIALOG = 3;

   /**
    * Request code for the system write-settings screen; onActivityResult matches it, and its value
    * stays apart from the ringtone request codes 1 to 4, which travel through the permission API
    * instead.
    */
   private static final int REQ_WRITE_SETTINGS = 50;

   /**
    * These codes do two jobs: they are the context-menu group ids added in onItemContextMenu and
    * read back in onContextItemSelected, and they are also the permission request codes that
    * onRequestPermissionsResult maps to a ringtone type.
    */
   private static final int REQ_ACTIVATE_RINGTONE = 1;
   private static final int REQ_ACTIVATE_NOTIFICATION = 2;
   private static final int REQ_ACTIVATE_ALARM = 3;
   /**
    * REQ_SHARE is used only as a context-menu group; it never reaches the permission code paths.
    */
   private static final int REQ_SHARE = 4;

   // Ringtone types handed to SetRingtoneService
   private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
   private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
   private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

   /**
    * All group ids below share one number space with REQ_* because onContextItemSelected
    * dispatches on getGroupId(); the info group is 6 so it is checked first and collides with none
    * of 1 to 4 or 11 to 19.
    */
   private static final int CONTEXT_MENU_INFO_GROUP = 6;
   /**
    * Matched against the item's group id in the inner switch of onContextItemSelected, where the
    * item id is the track index.
    */
   private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
   private static final int CONTEXT_MENU_DOWNLOAD = 12;
   private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
   private static final int CONTEXT_MENU_PLAY = 14;
   private static final int CONTEXT_MENU_RESUME = 15;
   private static final int CONTEXT_MENU_PAUSE = 16;
   private static final int CONTEXT_MENU_STOP = 17;
   private static final int CONTEXT_MENU_RESTART = 18;
   private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

   // The filename we use for anything we've cached locally
   private static final String CACHE_FILENAME = "audio_cache.dat";
   // The filename we use to save items that are in the cache, so they can be remerged later
   private static final String ADDITIONAL_CACHE_FILENAME = "Audio365252_cache.dat";

   private static boolean smShowAds = true;

   /**
    * Shared by every instance of this activity; isParentReachable asks it whether the parent
    * screen can be reached under the "material" key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Muted swatch color from onToolbarSwatchReady, used as the music controls background.
    */
   private int toolbarColor;

   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
    * "StatusText" and compared with the no_track string to decide whether a real title is showing.
    */
   private String statusText;

   /**
    * Taken from the binder in playerConnection and cleared only in onDestroy; most methods check
    * it for null because it stays null until the first bind completes.
    */
   private AudioService audioService;

   /**
    * Created and registered in onStart and unregistered and nulled in onStop; the null check in
    * onStart keeps a second onStart from registering it twice.
    */
   private AudioServiceReceiver audioServiceReceiver;

   /**
    * Set and cleared by cacheConnection only.
    */
   private boolean cacheBound;

   /**
    * When null, download and delete actions fall back to starting AudioCacheService with an intent
    * instead of calling it directly.
    */
   private AudioCacheService audioCacheService;

   private SetRingtoneReceiver setRingtoneReceiver;

   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Fetched in onCreate; all three receivers register through it, so they only see broadcasts
    * sent inside this process.
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Cancelled and cleared in onStop so a running sync does not outlive the visible activity.
    */
   private CacheSyncTask syncTask;

   /**
    * Root of the track info dialog, inflated each time onCreateDialog builds that dialog;
    * populateTrackInfo fills it and onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;

   // We maintain the fields for the track info dialog between orientation changes
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Track whose info is being fetched; saved under "GettingTrackInfo" so that after recreation
    * onCreate treats the info dialog as needed, and cleared by showTrackInfo, a cancelled progress
    * dialog and onDestroy.
    */
   AudioItem pendingItem;

   /**
    * The running info fetch (metadata, asset or HTML task); cancelled when the progress dialog is
    * cancelled or the activity is destroyed.
    */
   InfoLoadTask currentTask;

   /**
    * Path of the last live stream whose metadata read returned READ_ERROR; isNewTrackInfo compares
    * against it so that stream is not fetched again, and volatile keeps writes visible across
    * threads.
    */
   volatile String lastBadHtml;

   /**
    * Result of Playlist.needsReload; when true the playlist comes from the manager service, is
    * saved in onStop and is reloaded or re-expanded in onRestart.
    */
   private boolean playlistExpandable;

   // Make this "true" to have playback start immediately once we retrieve the playlist
   private boolean autoPlayPending;

   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retainingInstance;

   /**
    * Set in onCreate; many callbacks call getAdapter() on it without a null check, so it must
    * exist before any receiver or service callback fires.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Refresh action item from the options menu; null until the menu is created or when
    * refreshNeeded is false, and its action view is expanded or collapsed to show refresh
    * progress.
    */
   private MenuItem refreshMenuItem;

   /**
    * Remembers a request to show refresh progress made while refreshMenuItem was still null;
    * onCreateOptionsMenu replays it.
    */
   private boolean refreshPending;

   /**
    * Whether the refresh item stays in the options menu; it is true only for playlists that need
    * reloading.
    */
   private boolean refreshNeeded;

   /**
    * True while the track info dialog is on screen; the dialog's OK and cancel listeners clear it.
    */
   boolean showingTrackInfo;

   /**
    * The list shown by the adapter; it can be replaced by the service's own instance when isSameAs
    * matches, after which both share one object and one current index.
    */
   private Playlist playlist;

   private AudioCacheController cacheController;

   /**
    * Looked up in bindPlayerState and nulled in onStop, which also ends the progressTicker chain
    * because the ticker checks it first.
    */
   private SeekBar seekBar;

   /**
    * This and the other view fields below are looked up lazily by their setters through
    * findViewById and cached; trackTitleView is reset to null in onStop and playTrackAt so it is
    * found again.
    */
   private TextView currentTimeView;

   private TextView totalTimeView;

   private TextView trackTitleView;

   private ImageButton playButton;

   private ImageButton pauseButton;

   /**
    * -1 means not yet resolved; onCreate fills it once through StringResolver, and the share text
    * uses it for the source name fallback.
    */
   int sourceId = -1;

   /**
    * Sound type (one of REQ_ACTIVATE_*) waiting for a permission; -1 means none, and every outcome
    * of the settings screen, the dialogs or the permission result resets it.
    */
   private int pendingPermissionRequest = -1;

   /**
    * Track index that goes with pendingPermissionRequest; also -1 when nothing is pending.
    */
   private int pendingPermissionTrack = -1;

   /**
    * Read from preferences in onStart.
    */
   private PlaybackMode playerType = PlaybackMode.STREAM;

   private Toast toast = null;

   /**
    * Tint for the main controls and labels, used until applyToolbarTheme resolves the toolbar
    * theme's text color.
    */
   private int primaryColor = 0xdfffffff;

   /**
    * Tint for the shuffle and repeat indicators when they are off; applyToolbarTheme derives it
    * from primaryColor.
    */
   private int secondaryColor = 0xdfffffff;

   /**
    * True only after onServiceConnected; onServiceDisconnected clears it but leaves audioService
    * as it was.
    */
   private boolean serviceBound = false;

   /**
    * True from the moment bindService is called; onStop unbinds when either flag is set, so a
    * binding still in progress is also released.
    */
   private boolean serviceStarted = false;

   // Flags indicating which methods of sharing are allowed
   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = true;

   /**
    * When true the share item is forced into the toolbar with its icon; otherwise it is removed
    * from the menu.
    */
   private boolean shareMenuVisible = true;

   /**
    * Visibility that blinkTimer applies on its next tick.
    */
   private boolean blinkVisible = false;

   /**
    * Created while the activity is constructed on the main thread, so runnables posted to it run
    * on the UI thread after the current callback returns.
    */
   private final Handler handler = new Handler();

   /**
    * Display rotation recorded in onCreate.
    */
   private int lastRotation = -1;

   /**
    * Track index from the "AutoPlayTrack" launch extra, -1 for none; whichever of
    * onServiceConnected or refreshAdapter first has both a playlist and a service uses it and
    * resets it to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Finishes the bind started in onStart or playTrackAt: it takes the service, syncs the UI and
    * reconciles the activity's playlist with the service's before doing any pending autoplay.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // The binder is expected to be a ServiceBinder; if its reference has been cleared,
         // audioService becomes null and the checks below skip the playlist work.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;

         // Update UI depending on state
         bindPlayerState();

         // A service already paused on this playlist makes the time label blink at once, as a
         // Paused broadcast would.
         if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == PlayerState.Paused) {
            startBlinking();
         }

         // Reconciles the two playlists: a non-empty service playlist that isSameAs ours replaces
         // ours, so both share the index and state; a different non-empty one is left untouched;
         // an absent or empty one is replaced by ours.
         if (playlist != null && audioService != null) {
            // Did the service have a different playlist from the one we loaded?
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  // Autoplay is switched off on the service in both cases so binding alone never
                  // starts playback; the explicit playTrackAt calls below do that.
                  audioService.setAutoPlay(false);
                  final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) adapter.setPlaylist(servicePlaylist);
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // An explicit track from the launch intent wins over the generic pending flag; both
            // are cleared so the playback starts only once.
            if (autoPlayTrack >= 0) {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrackAt(0);
               autoPlayPending = false;
            }
         }

         // Indicators are refreshed last so they show the persisted modes after any playlist swap.
         updateIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };

   /**
    * When the cache service binds, it points it at the main cache file and starts merging in this
    * screen's additional cache file.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;

         // The current file is set before the merge load starts, so the merged entries go into the
         // main cache.
         audioCacheService.setCurrentFile(CACHE_FILENAME);
         audioCacheService.startMergeLoad(ADDITIONAL_CACHE_FILENAME);
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         cacheController = null;
      }
   };

   /**
    * Controls the blinking of the current time label
    */
   private Blinker blinkTimer = new Blinker(new Runnable() {
      @Override
      public final void run() {
         // Each tick applies blinkVisible and then flips it; starting from false, the first tick
         // hides the label, the second shows it, and so on until stopBlinking forces it visible.
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Moves the seek bar and current-time label once a second while the service is playing; it
    * re-posts itself only while isPlaying() is true and stops once seekBar has been nulled.
    */
   private Runnable progressTicker = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               final int currentPosition = audioService.getPosition();
               // getPosition() returns -1 when there is no position; in that case the label shows
               // "0:00" and the SeekBar clamps the negative progress to its minimum.
               if (currentPosition != -1) {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeLabel(TimeFormat.format(currentPosition));
               } else {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeLabel("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressTicker, 1000L);
               }
            }
         }
      }
   };

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Applies player broadcasts to the controls, but only while the service is playing this
    * activity's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         // Broadcasts about a playlist owned by some other screen are dropped here, so this
         // screen's controls never show another list's playback.
         if (!isPlayingThisPlaylist()) return;

         if ("com.zennolio.ekonomi.sabyan.el.oum.broadcast.STATE_CHANGED".equals(action)) {
            final String stateName = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.STATE");
            intent.getIntExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYER_TYPE", 0);

            // The STATE extra must hold the name of a PlayerState constant, since valueOf turns it
            // back into the enum.
            switch (PlayerState.valueOf(stateName)) {
               // A new track is being prepared: title from the service, pause button shown,
               // blinking stopped and progress reset to the start.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getCurrentTitle());
                  }
                  setControlsVisible(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeLabel("0:00");
                  break;
               // On stop the title is blanked unless it already shows the no_track placeholder,
               // which is kept.
               case Stopped:
                  resetProgressView();
                  setControlsVisible(false);
                  stopBlinking();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               // bindPlayerState restarts the progress ticker and reads the new duration and
               // position.
               case Playing:
                  bindPlayerState();
                  setControlsVisible(true);
                  stopBlinking();
                  break;
               // Paused shows the play button and blinks the time label.
               case Paused:
                  setControlsVisible(false);
                  startBlinking();
                  break;
               default:
                  break;
            }

            // Update list states
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Rows are redrawn so their per-track playing or paused markers follow the new state.
            if (adapter != null) adapter.notifyDataSetChanged();
         } else if ("com.zennolio.ekonomi.sabyan.el.oum.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The position is in the same units as the seek bar's max, which bindPlayerState
               // sets from getDuration().
               final int position = intent.getIntExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeLabel(TimeFormat.format(position));
            }
         } else if ("com.zennolio.ekonomi.sabyan.el.oum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.NOW_PLAYING_TEXT");
            // Empty text turns into the no_track placeholder; otherwise, while the service is
            // stopped and a real title is showing, the new text is replaced by an empty string.
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else if (audioService != null) {
               if (audioService.getPlayerState() == PlayerState.Stopped) {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     text = "";
                  }
               }
            }
            setTrackTitle(text);
         } else if ("com.zennolio.ekonomi.sabyan.el.oum.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to do here
         } else if ("com.zennolio.ekonomi.sabyan.el.oum.broadcast.ERROR".equals(action)) {
            // Errors replace the track title; a broadcast without a message changes nothing.
            final String error = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.ERROR_MESSAGE");
            if (error != null) {
               setTrackTitle(error);
            }
         }
      }
   }

   /**
    * Registered for both SetRingtoneService results; neither result changes the UI here.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         if ("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do here
         } else if ("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.ERROR".equals(action)) {
            // Nothing to do here
         }
      }
   }

   /**
    * Applies results from Audio365252_PlaylistManager: loaded and expanded playlists replace the
    * local one, a missing saved playlist triggers an expansion, and expansion errors stop the
    * refresh indicator.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         // needUpdate is computed before the local playlist is replaced, so it asks whether the
         // service had no playlist or was on the previous local one.
         if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Is audio service playing the playlist we loaded?
            boolean needUpdate = audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            // Mode may have been changed in prefs earlier; figure that in regardless of
            // whether we create something from scratch
            final RepeatMode repeatMode = Audio365252.this.getRepeatMode();
            final ShuffleMode shuffleMode = Audio365252.this.getShuffleMode();

            // The manager hands its result back through this static slot, which expandPlaylist and
            // savePlaylist also write.
            final Playlist loadedPlaylist = Audio365252_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               // Modes from preferences override whatever was stored with the loaded playlist.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // See if we have to adjust the current track
               syncPlaylistFromService(playlist);

               // Rebuilds or updates the adapter and may start a pending autoplay now that a
               // playlist exists.
               refreshAdapter();
               updateIndicators();

               // Write it back out
               savePlaylist();

               // Only a service that was idle or on the old version of this list gets the new
               // playlist object.
               if (needUpdate) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               // Rebinding updates the controls for the replaced playlist, and a paused service on
               // it restarts the blinking.
               bindPlayerState();

               if (audioService != null && isPlayingThisPlaylist()
                     && audioService.getPlayerState() == PlayerState.Paused) {
                  startBlinking();
               }
            }
         } else if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so it is rebuilt from the resource arrays through
            // the manager.
            expandPlaylist();
         } else if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Is audio service playing the playlist we loaded?
            boolean needUpdate = audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            // Mode may have been changed in prefs earlier; figure that in regardless of
            // whether we create something from scratch
            final RepeatMode repeatMode = Audio365252.this.getRepeatMode();
            final ShuffleMode shuffleMode = Audio365252.this.getShuffleMode();

            final Playlist loadedPlaylist = Audio365252_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // See if we have to adjust the current track
               syncPlaylistFromService(playlist);
               refreshAdapter();
               updateIndicators();
               if (needUpdate) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // Runs even when no playlist came back, so the refresh progress never stays on.
            hideRefreshAction();
         } else if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do here
         } else if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING changes
            // the UI, by stopping the refresh progress.
            final String statusName = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * A negative index, such as RecyclerView.NO_POSITION, is ignored.
    */
   @Override
   public final void onItemClick(final int index) {
      if (index < 0) return;

      playTrackAt(index);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the row menu with the track index as every item's id and the action as its group, so
    * onContextItemSelected can read both; invalid indexes give an empty menu.
    */
   @Override
   public final void onItemContextMenu(final ContextMenu menu, final int index) {
      if (playlist != null && playlist.isValidIndex(index)) {
         final AudioItem currentItem = playlist.getItem(index);
         if (currentItem != null) {
            menu.setHeaderTitle(currentItem.title);
            // Track info option
            menu.add(CONTEXT_MENU_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone item appears only on devices isPhoneCapable accepts; the notification,
         // alarm and share items depend only on their flags.
         if (ringtoneAllowed && isPhoneCapable()) {
            menu.add(REQ_ACTIVATE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed) {
            menu.add(REQ_ACTIVATE_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            menu.add(REQ_ACTIVATE_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed) {
            menu.add(REQ_SHARE, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio365252_activity_title);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isParentReachable() {
      // Reachability of the parent screen comes from the shared checker under the "material" key.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Class names of the screens that can act as this screen's parent, read from a string array
      // resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Stores the text first so it survives even when the view is not found; the view is looked up
    * once and cached.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * Creates the adapter on first call or swaps in the current playlist, scrolls to the saved list
    * position, then starts any pending autoplay once both a playlist and the service exist.
    */
   private void refreshAdapter() {
      // Set up the playlist adapter
      if (recyclerView == null) return;
      if (recyclerView.getAdapter() == null) {
         // The activity serves as context, item click listener and context-menu listener of the
         // new adapter.
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio365252));
      } else {
         final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) adapter.setPlaylist(playlist);
      }

      // Initial item in list is based on the last saved position
      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         // "listIndex" is written by savePlaybackState in onPause, so the list reopens at the row
         // last seen at the top; 0 when nothing was saved.
         final int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }

      // Handle autoplay
      if (playlist != null && audioService != null) {
         // Because && binds tighter than ||, playback starts when the service is stopped, or when
         // it is paused on a different playlist; a service playing anything, or paused on this
         // list, is left alone.
         if (autoPlayTrack >= 0) {
            // Is the audio service playing our playlist?
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
                  audioService.isPaused() && !samePlaylist) {
               playTrackAt(autoPlayTrack);
            }
            // The requested track is consumed even when the service was busy, so it is not retried
            // later.
            autoPlayTrack = -1;
         } else {
            // Without a pending autoplay request there is nothing more to do.
            if (!autoPlayPending) return;

            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
                  audioService.isPaused() && !samePlaylist) {
               playTrackAt(0);
            }
         }
         // Reached only after a decision was made with both a playlist and a service present.
         autoPlayPending = false;
      }
   }

   /**
    * Sets up the controls and list, restores saved dialog and refresh state, then either builds
    * the playlist at once from resources or asks the manager service to load it; binding happens
    * later in onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio365252_activity_title);

      // The music controls are inside a view stub
      final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      // The controls layout is inflated into the stub here; if inflation yields nothing, the stub
      // is hidden.
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID leaves the inflated root with the id it has in its own layout instead of
         // overriding it.
         stub.setInflatedId(View.NO_ID);
         final View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Play and pause share onClick; setControlsVisible later shows only one of them.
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

      final ImageButton btn = (ImageButton) findViewById(R.id.prev);
      if (btn != null) {
         btn.setOnClickListener(this);
      }

      final ImageButton btnNext = (ImageButton) findViewById(R.id.next);
      if (btnNext != null) {
         btnNext.setOnClickListener(this);
      }

      final ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (btnShuffle != null) {
         btnShuffle.setOnClickListener(this);
      }

      final ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
      if (btnRepeat != null) {
         btnRepeat.setOnClickListener(this);
      }

      // RecyclerView's fixed-size hint lets content changes skip relayout of the list itself.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);  // Vertical scrolling
      recyclerView.setLayoutManager(layoutManager);

      // Resolved only on the first creation of this instance, since -1 marks it unset.
      if (sourceId == -1) sourceId = StringResolver.getSourceId(this);

      // See if we get items out of retained internal state
      boolean infoDialogNeeded;

      // Restores state written by onSaveInstanceState; the keys, including "LastBad7Html", must
      // match those written there.
      if (savedInstanceState != null) {
         infoDialogNeeded = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = infoDialogNeeded;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         // If we saved a pending item, flag that the dialog needs to either be restarted or shown
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A fetch that was in progress also counts as needing the info dialog, which later
         // shortens the playlist load's max age to 0.
         if (pendingItem != null) {
            infoDialogNeeded = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // The saved title is shown again right away, before any service state arrives.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText); // Re-display the cached status text
         }

         // Refresh flags are restored so onCreateOptionsMenu can show the refresh item and its
         // progress again.
         refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         infoDialogNeeded = false;
      }

      final Intent starter = getIntent();
      if (starter != null) {
         // -1 means the launch asked for no specific track.
         autoPlayTrack = starter.getIntExtra("AutoPlayTrack", -1);
         starter.getBooleanExtra("fromNotification", false);
      }

      // Only an explicit AutoPlayTrack causes autoplay from this launch.
      autoPlayPending = false;

      // Load or create the playlist
      if (!Audio365252_PlaylistManager.isLoadingOrExpanding(this)) {
         // When the playlist needs reloading, it is fetched through the manager; otherwise it is
         // built here from the resource arrays.
         this.playlistExpandable = Playlist.needsReload(this,
               R.array.Audio365252_track_types,
               R.array.Audio365252_track_files);
         if (this.playlistExpandable) {
            // Load the playlist via the manager service
            refreshNeeded = true;
            // The load accepts a saved playlist up to one day old (DateUtils.DAY_IN_MILLIS,
            // 86,400,000 ms) unless the info dialog is being restored, in which case 0 is passed.
            loadPlaylistAsync(!showingTrackInfo && !infoDialogNeeded ? DateUtils.DAY_IN_MILLIS : 0L);
         } else {
            // The key must match the one in expandPlaylist so both paths describe the same
            // playlist for isSameAs checks.
            final PlaylistExpander expander = new PlaylistExpander(this);
            expander.key = "Audio365252/playlist_832003_495624_365252";
            final PlaylistExpander filled = expander.withTracks(this,
                  R.array.Audio365252_track_files,
                  R.array.Audio365252_track_titles,
                  R.array.Audio365252_track_descriptions,
                  R.array.Audio365252_track_types);
            // Modes come from preferences, and the owner class records which screen built this
            // list.
            filled.playlistSource = PlaylistSource.AUTOMATIC;
            filled.shuffleMode = getShuffleMode();
            filled.repeatMode = getRepeatMode();
            filled.ownerClass = this.getClass().getName();
            playlist = filled.build();
            // With a playlist ready now, the adapter can be created and autoplay started if the
            // service is already bound.
            refreshAdapter();
         }
      } else {
         // While the manager is busy, a fresh start recomputes the flags; after recreation, the
         // restored flags are kept.
         if (savedInstanceState == null) {
            this.refreshNeeded = this.playlistExpandable = Playlist.needsReload(this,
                  R.array.Audio365252_track_types,
                  R.array.Audio365252_track_files);
         }

         // An expansion already running shows the refresh progress, deferred by showRefreshAction
         // until the menu exists.
         if (Audio365252_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }

      // Prepare for media volume keys
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Ads go into the contentAdLayout container; onDelayedAdLoad repeats this call.
      AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      final Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (disp != null) {
         // Without a default display the rotation stays -1.
         lastRotation = disp.getRotation();
      }

      // -1 asks applyToolbarTheme to resolve the text color from the toolbar theme.
      applyToolbarTheme(-1);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * -1 is the no-color sentinel for the muted swatch; the plain text color is always handed on to
    * applyToolbarTheme, which treats -1 the same way.
    */
   @Override
   protected void onToolbarSwatchReady(int mutedTextColor, int plainTextColor) {
      if (mutedTextColor != -1) {
         toolbarColor = mutedTextColor;

         final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
      }

      applyToolbarTheme(plainTextColor);
   }

   /**
    * Resolves the primary tint from the toolbar theme when given -1, otherwise uses the given
    * color, derives the secondary tint, and tints every control; without a toolbar theme attribute
    * the previous primaryColor is kept.
    */
   private void applyToolbarTheme(int primaryColor) {
      if (primaryColor == -1) {
         int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
         if (toolbarThemeResId != 0) {
            primaryColor = ThemeUtils.getPrimaryTextColor(
                  ThemeUtils.createThemedContext(this, toolbarThemeResId));
            this.primaryColor = primaryColor;
         }
      } else {
         this.primaryColor = primaryColor;
      }

      // The secondary tint equals the primary one unless the toolbar theme yields its own
      // secondary text color.
      this.secondaryColor = this.primaryColor;
      int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
         this.secondaryColor = ThemeUtils.getSecondaryTextColor(
               ThemeUtils.createThemedContext(this, toolbarThemeResId), this.primaryColor);
      }

      // Buttons are tinted with SRC_IN so only their shape takes the color; text views get the
      // color directly.
      ImageView iView = (ImageView) findViewById(R.id.play);
      if (iView != null)
         iView.setColorFilter(this.primaryColor, Mode.SRC_IN);

      iView = (ImageView) findViewById(R.id.pause);
      if (iView != null)
         iView.setColorFilter(this.primaryColor, Mode.SRC_IN);

      TextView tView = (TextView) findViewById(R.id.track_title);
      if (tView != null)
         tView.setTextColor(this.primaryColor);

      tView = (TextView) findViewById(R.id.time_current);
      if (tView != null)
         tView.setTextColor(this.primaryColor);

      iView = (ImageView) findViewById(R.id.prev);
      if (iView != null)
         iView.setColorFilter(this.primaryColor, Mode.SRC_IN);

      iView = (ImageView) findViewById(R.id.next);
      if (iView != null)
         iView.setColorFilter(this.primaryColor, Mode.SRC_IN);

      // Indicator icons are secondary
      iView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (iView != null)
         iView.setColorFilter(this.secondaryColor, Mode.SRC_IN);

      iView = (ImageView) findViewById(R.id.indicator_repeat);
      if (iView != null)
         iView.setColorFilter(this.secondaryColor, Mode.SRC_IN);

      tView = (TextView) findViewById(R.id.time_total);
      if (tView != null)
         tView.setTextColor(this.primaryColor);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Updates the user interface based on the current state of the audio service.
    */
   private void bindPlayerState() {
      // Set up the progress bar based on the current status
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      // Without a service, or with the service on another playlist, everything resets to the idle
      // look and the list is redrawn.
      if (seekBar != null) {
         if (audioService == null || !isPlayingThisPlaylist()) {
            // Initialize progress to "nothing playing"
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setControlsVisible(false);
            setCurrentTimeLabel("0:00");
            setTotalTimeLabel("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
         }

         seekBar.setEnabled(true);

         // Only an active service has a duration and position; otherwise the bar just returns to
         // the start.
         if (audioService.isActive()) {
            // The bar's max is the track duration, so positions from getPosition and
            // POSITION_CHANGED broadcasts map directly onto it.
            seekBar.setMax(audioService.getDuration());
            // The service's title replaces the label only when no real title is showing, so an
            // error or now-playing text set by a broadcast is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
               setTrackTitle(audioService.getCurrentTitle());
            }

            final int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
               seekBar.setProgress(currentPosition);
               setCurrentTimeLabel(TimeFormat.format(currentPosition));
            } else {
               seekBar.setProgress(0);
               setCurrentTimeLabel("0:00");
            }

            // A duration of -1 shows "0:00" as the total time.
            final int length = audioService.getDuration();
            String s = "0:00";
            if (length != -1) {
               s = TimeFormat.format(length);
            }
            setTotalTimeLabel(s);

            // Each bind while playing starts the once-a-second ticker chain.
            if (audioService.isPlaying()) {
               // Set a delayed runnable so we can update our progress bar
               seekBar.postDelayed(progressTicker, 1000L);
            }
         } else {
            seekBar.setProgress(0);
         }

         // A new listener is set on every bind; only changes with fromUser true act, so the
         // ticker's own setProgress calls never seek.
         seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
               if (fromUser && audioService != null) {
                  // If by a user action, tell the service to seek to the indicated offset
                  if (isPlayingThisPlaylist())
                     audioService.seekTo(progress);
                  // The label follows the drag even when the service plays another playlist, where
                  // no seek is sent.
                  setCurrentTimeLabel(TimeFormat.format(progress));
               }
            }
         });

         // Start/pause button
         setControlsVisible(audioService.isPlaying());
      }
   }

   /**
    * Saved state is read in onCreate instead.
    */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Saves the dialog and refresh state that onCreate reads back under the same keys.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // The pending item is written only when present; onCreate reads an absent one as null.
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is taken from the live dialog only while it is shown; otherwise the key
      // is left out and onCreate defaults to 0.
      if (showingTrackInfo && trackInfoView != null) {
         // Grab the scroll position so we can restore it later
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      // Save the info we fetched
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      // These refresh flags are what onCreateOptionsMenu needs to rebuild the refresh item and its
      // progress.
      outState.putBoolean("StartProgressWhenActionReady", refreshPending);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * On return from the stopped state, an expandable playlist follows the manager's status:
    * EXPANDED starts a new expansion, SAVED loads the saved file if it is at most a day old.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdManager.refresh();
         final PlaylistStatus newStatus = Audio365252_PlaylistManager.readStatus(this);
         if (newStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (newStatus == PlaylistStatus.SAVED) {
            loadPlaylistAsync(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   /**
    * The activity is being made visible, so connect to and bind the local
    * audio service.
    */
   @Override
   protected void onStart() {
      // Binds the player service once, registers the three receivers, and updates the controls
      // with whatever state is already known.
      super.onStart();

      playerType = PodcastPreferences.getPlaybackMode(this);

      // Binding is skipped while a bind is pending or complete, so repeated onStart calls do not
      // stack connections.
      if (!this.serviceBound && !this.serviceStarted) {
         this.serviceStarted = true;

         // The START action only names the intent here; a bind with BIND_AUTO_CREATE creates the
         // service without delivering onStartCommand.
         final Intent startIntent = new Intent(
               "com.zennolio.ekonomi.sabyan.el.oum.audio.action.START",
               null,
               this, AudioService.class);

         startIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYER_TYPE", 0);

         bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // Interface with audio service
      if (audioServiceReceiver == null) {
         final IntentFilter audioIntentFilter = new IntentFilter("com.zennolio.ekonomi.sabyan.el.oum.broadcast.STATE_CHANGED");
         audioIntentFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioIntentFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.broadcast.POSITION_CHANGED");
         audioIntentFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.broadcast.TRACK_CHANGED");
         audioIntentFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.broadcast.ERROR");
         audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
      }

      // Interface with ringtone service
      if (setRingtoneReceiver == null) {
         final IntentFilter intentFilter = new IntentFilter("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }

      // Interface with playlist manager service. All these messages are handled
      // by the same receiver.
      if (playlistManagerReceiver == null) {
         final IntentFilter playlistIntentFilter = new IntentFilter("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistIntentFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistIntentFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistIntentFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistIntentFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.broadcast.ERROR");
         playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
      }

      // Runs before the bind completes, so it usually shows the idle state first;
      // onServiceConnected calls it again.
      bindPlayerState();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * List position and playback state are saved on every pause so refreshAdapter can restore them.
    */
   @Override
   protected void onPause() {
      super.onPause();

      savePlaybackState();

      retainingInstance = false;
   }

   /**
    * Saves the playlist, stops background sync, unbinds, unregisters receivers and drops cached
    * views; broadcasts after this point no longer reach the activity.
    */
   @Override
   protected void onStop() {
      super.onStop();

      // No save is started while the manager is already saving or expanding.
      if (playlistExpandable && !Audio365252_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (syncTask != null) {
         syncTask.cancel(true);
         syncTask = null;
      }

      // Clearing both flags lets the next onStart bind again.
      if (serviceBound || serviceStarted) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceStarted = false;
      }

      // Disconnect receivers
      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Dropping these views forces a fresh lookup after restart and stops the progress ticker,
      // which checks seekBar.
      trackTitleView = null;
      seekBar = null;

      // Collapses the refresh progress; refreshPending is cleared too, so it is not replayed.
      hideRefreshAction();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the activity is being recreated for a configuration change rather than
      // finished.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Dispatches control buttons: play, pause and stop go to the service as intents, prev and next
    * go to the service only when it plays this playlist, and the indicators cycle the persisted
    * modes.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         final int id = view.getId();
         if (id == R.id.play) {
            // Play always hands this playlist to the service, replacing any other list it held,
            // and starts at the current track or 0 without a playlist.
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               final Intent playIntent = new Intent(
                     audioService.getPlayAction(),
                     null,
                     this, audioService.getClass());
               playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYER_TYPE", 0);
               startService(playIntent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               final Intent pauseResumeIntent = new Intent(
                     audioService.getPauseAction(),
                     null,
                     this, audioService.getClass());
               startService(pauseResumeIntent);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               final Intent stopIntent = new Intent(
                     audioService.getStopAction(),
                     null,
                     this, audioService.getClass());
               startService(stopIntent);
            }
         } else if (id == R.id.prev) {
            // When the service plays another playlist or none, prev only moves this list's current
            // track and redraws the rows; nothing starts playing.
            if (isPlayingThisPlaylist()) {
               // Tell audio service to go to the previous track in its list
               final Intent prevIntent = new Intent(
                     audioService.getPrevAction(),
                     null,
                     this, audioService.getClass());
               startService(prevIntent);
            } else {
               // Not playing; change the current playlist track to the previous one
               if (playlist != null) {
                  playlist.previous();

                  // Refresh display
                  final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
               // Go to the next track in the queue, if there is one
               final Intent nextIntent = new Intent(
                     audioService.getNextAction(),
                     null,
                     this, audioService.getClass());
               startService(nextIntent);
            } else {
               // Not playing; change the current playlist track to the next one
               if (playlist != null) {
                  // A manual advance is passed to Playlist.advance with AdvanceReason.MANUAL.
                  playlist.advance(AdvanceReason.MANUAL);

                  // Refresh display
                  final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.indicator_shuffle) {
            // Toggle between sequential and shuffled playlist mode
            final ShuffleMode currentMode = getShuffleMode();
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (currentMode == ShuffleMode.SEQUENTIAL) {
               setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // Cycle through no repeat, single-track repeat and playlist repeat
            final RepeatMode currentMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a confirming
            // toast.
            switch (currentMode) {
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Handles row menu items whose id is the track index and whose group is the action; the info
    * group opens the progress dialog, other groups start sound-setting, sharing, downloads or
    * playback commands.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      final int itemId = item.getItemId();
      // Items with no id are not row items and go to the base class.
      if (itemId == -1) {
         return super.onContextItemSelected(item);
      }

      final int groupId = item.getGroupId();
      if (groupId != CONTEXT_MENU_INFO_GROUP) {
         Intent shareIntent = null;
         boolean changed = false;
         // In the inner switch a plain break leaves only that switch and reaches the analytics
         // calls after it, while break menuGroups jumps past the whole outer switch to the final
         // return true.
         menuGroups:
         switch (groupId) {
            case REQ_ACTIVATE_RINGTONE:
               if (ringtoneAllowed) {
                  // With settings already writable, the flow goes straight to the storage
                  // permission; otherwise the settings screen comes first and onActivityResult
                  // resumes the same request for the same track.
                  if (canWriteSettings()) {
                     requestStoragePermission(REQ_ACTIVATE_RINGTONE, itemId);
                     return true;
                  }
                  requestWriteSettings(REQ_ACTIVATE_RINGTONE, itemId);
                  return true;
               }
               break;
            case REQ_ACTIVATE_NOTIFICATION:
               if (notificationAllowed) {
                  if (canWriteSettings()) {
                     requestStoragePermission(REQ_ACTIVATE_NOTIFICATION, itemId);
                     return true;
                  }
                  requestWriteSettings(REQ_ACTIVATE_NOTIFICATION, itemId);
                  return true;
               }
               break;
            case REQ_ACTIVATE_ALARM:
               if (alarmAllowed) {
                  if (canWriteSettings()) {
                     requestStoragePermission(REQ_ACTIVATE_ALARM, itemId);
                     return true;
                  }
                  requestWriteSettings(REQ_ACTIVATE_ALARM, itemId);
                  return true;
               }
               break;
            case REQ_SHARE:
               if (shareAllowed) {
                  if (this.playlist != null) {
                     final AudioItem track = this.playlist.getItem(itemId);
                     if (track != null) {
                        final String label = buildTrackLabel(track);
                        // A track with no title and no path yields an empty label, so the share
                        // text falls back to listening to the source name.
                        final String shareString = label.length() == 0
                              ? getString(R.string.listening_to, StringResolver.getSourceName(this, sourceId))
                              : label;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  // Only a successful lookup returns early; failures fall through after their
                  // toast.
                  if (shareIntent != null) {
                     startActivity(shareIntent);
                     return true;
                  }
               }
               break;
            default:
               switch (groupId) {
                  // Downloads a remote, non-live track and plays it when the download finishes, by
                  // handing the cache service a PendingIntent that starts AudioService on this
                  // track.
                  case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                     if (this.playlist != null) {
                        final AudioItem track = this.playlist.getItem(itemId);
                        if (track != null && track.isRemote() && !track.trackType.isLive()) {
                           // A fresh request code per PendingIntent keeps it from being merged
                           // with an earlier one, since PendingIntent matching ignores extras.
                           final int requestCode = IdGenerator.nextId();
                           final String title = track.title;
                           final Intent playIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.audio.action.PLAY",
                                 null, this, AudioService.class);
                           playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TRACK_INDEX", itemId);
                           playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYER_TYPE", 0);
                           if (this.playlist != null) {
                              playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYLIST_ID",
                                    this.playlist.id);
                           }
                           playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYLIST_MANAGER_PREFIX",
                                 Audio365252_PlaylistManager.getActionPrefix());
                           if (title != null && !title.isEmpty()) {
                              playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TITLE", title);
                           }
                           // A PendingIntent that loads the saved playlist file travels inside the
                           // play intent along with this playlist's id and the manager's action
                           // prefix.
                           final Intent loadIntent = Audio365252_PlaylistManager.createLoadIntent(this,
                                 "Audio365252_playlist.json");
                           playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYLIST_LOAD_INTENT",
                                 PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                           final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                           if (autoplayIntent != null) {
                              // The bound cache service is called directly; otherwise the cache
                              // service is started with the same source and autoplay intent as
                              // extras.
                              if (audioCacheService != null) {
                                 audioCacheService.download(track.path, false, true, autoplayIntent);
                                 break;
                              }
                              final Intent downloadIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI", track.path);
                              downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY", true);
                              downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY_INTENT", autoplayIntent);
                              startService(downloadIntent);
                              break;
                           }
                           // Reached only when PendingIntent.getService returned null.
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                           return true;
                        }
                     }
                     break menuGroups;
                  case CONTEXT_MENU_DOWNLOAD:
                     if (this.playlist != null) {
                        final AudioItem track = this.playlist.getItem(itemId);
                        // Only remote, non-live tracks can be downloaded; anything else falls out
                        // of the switch with no effect.
                        if (track != null && track.isRemote() && !track.trackType.isLive()) {
                           if (audioCacheService != null) {
                              audioCacheService.downloadFile(track.path);
                              return true;
                           }
                           final Intent downloadIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.action.DOWNLOAD",
                                 null, getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI", track.path);
                           downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY", false);
                           startService(downloadIntent);
                           return true;
                        }
                     }
                     break menuGroups;
                  case CONTEXT_MENU_CANCEL_DOWNLOAD:
                     // Cancelling needs the bound cache service; there is no intent fallback here.
                     if (this.playlist != null && audioCacheService != null) {
                        final AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                           audioCacheService.cancelDownload(track.path);
                           return true;
                        }
                     }
                     break menuGroups;
                  case CONTEXT_MENU_PLAY:
                  case CONTEXT_MENU_RESUME:
                     // Play and resume both restart through playTrackAt with this index.
                     playTrackAt(itemId);
                     break;
                  case CONTEXT_MENU_PAUSE:
                     // Pause and stop act only when this row is the current track of the playlist
                     // the service plays; autoplay is switched off before the command is sent.
                     if (audioService != null && this.playlist != null
                           && this.playlist.isSameAs(audioService.getPlaylist())
                           && this.playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                     }
                     break menuGroups;
                  case CONTEXT_MENU_STOP:
                     if (audioService != null && this.playlist != null
                           && this.playlist.isSameAs(audioService.getPlaylist())
                           && this.playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                     }
                     break menuGroups;
                  // Restart rewinds the current track of the playing list and resets its stored
                  // progress to 0; for any other track only the stored progress is reset, which
                  // needs the cache service.
                  case CONTEXT_MENU_RESTART:
                     if (audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(audioService.getPlaylist())
                              && this.playlist.isCurrentIndex(itemId)) {
                           audioService.startIndex = 0;
                           audioService.setAutoPlay(false);
                           audioService.seekTo(0);
                           if (audioCacheService != null) {
                              audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                           }
                           changed = true;
                        } else if (audioCacheService != null) {
                           audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                           changed = true;
                        }
                        // The early return needs an adapter; without one the labeled break still
                        // ends with true.
                        if (changed) {
                           final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                           if (adapter != null) {
                              adapter.notifyDataSetChanged();
                              return true;
                           }
                        }
                     }
                     break menuGroups;
                  case CONTEXT_MENU_DELETE_DOWNLOAD:
                     if (this.playlist != null) {
                        final AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                           // Deleting calls the bound cache service directly, or starts it with a
                           // DELETE action for this path.
                           if (audioCacheService != null) {
                              audioCacheService.deleteCache(track.path);
                              return true;
                           }
                           final Intent deleteIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.action.DELETE",
                                 null, getApplicationContext(), AudioCacheService.class);
                           deleteIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI", track.path);
                           startService(deleteIntent);
                           return true;
                        }
                     }
                     break menuGroups;
                  default:
                     return super.onContextItemSelected(item);
               }
               getEventName();
               getActivityTitleForAnalytics();
               return true;
         }
      } else if (this.playlist != null) {
         // The info item stores the track as pendingItem and opens the progress dialog;
         // onPrepareDialog then starts the actual fetch.
         final AudioItem track = this.playlist.getItem(itemId);
         if (track != null) {
            track.trackType.isLive();
            pendingItem = track;
            showDialog(PROGRESS_DIALOG);
         }
      }
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // After the write-settings screen, a granted permission continues to the storage permission
      // with the stored request and track, and a refusal clears them.
      if (requestCode == REQ_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
               requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
            }
         } else {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Inflates the options menu, shows or removes the share item, and keeps the refresh item only
    * when refreshNeeded is set, replaying a deferred refresh progress request.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareMenuVisible) {
         final MenuItem itemShare = menu.findItem(R.id.share);
         if (itemShare != null) {
            itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (itemShare != null) {
               itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               itemShare.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // refreshMenuItem is refreshed each time the menu is built so show and hide act on the
      // current item.
      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshPending) {
            showRefreshAction();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the submenu items that match the persisted shuffle and repeat modes each time the menu
    * opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         final SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off
                  : R.id.shuffle_mode_on);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }
      final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         final SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
            int checkedId = R.id.repeat_mode_off;
            switch (getRepeatMode()) {
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            final MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      boolean handled = false;
      // This item only shows the no_current_track toast.
      if (itemId == R.id.goto_current_track) {
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
      } else if (itemId == R.id.refresh) {
         // The list position is saved before the expansion replaces the playlist, so
         // refreshAdapter can scroll back to it.
         savePlaybackState();
         expandPlaylist();

         getEventName();
         getActivityTitleForAnalytics();
         handled = true;
      } else if (itemId == R.id.repeat_mode_all) {
         // Repeat items act only when a playlist exists; otherwise handled stays false and the
         // base class sees the item.
         if (playlist != null) {
            setRepeatMode(RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
      } else if (itemId == R.id.repeat_mode_off) {
         if (playlist != null) {
            setRepeatMode(RepeatMode.OFF, null);
            handled = true;
         }
      } else if (itemId == R.id.repeat_mode_single) {
         if (playlist != null) {
            setRepeatMode(RepeatMode.ONE_TRACK, null);
            handled = true;
         }
      } else if (itemId == R.id.share) {
         String listeningTo = "";
         if (audioService != null && audioService.isActive()) {
            final String title = audioService.getCurrentTitle();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
               listeningTo = getString(R.string.listening_to, title);
            }
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isShareable()) {
               if (listeningTo.length() > 0) {
                  listeningTo += " ";
               }
               listeningTo += currentItem.path;
            }
         } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            listeningTo = buildTrackLabel(playlist.getCurrentItem());
         }
         // An empty text falls back to listening to the source name.
         final String shareString = listeningTo.length() == 0
               ? getString(R.string.listening_to, StringResolver.getSourceName(this, sourceId))
               : listeningTo;
         final Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
         startActivity(shareIntent);

         handled = true;
      } else if (itemId == R.id.shuffle_mode_off) {
         // The shuffle items leave handled false, so after switching mode the item is also passed
         // to the base class.
         setShuffleMode(ShuffleMode.SEQUENTIAL, null);
      } else if (itemId == R.id.shuffle_mode_on) {
         setShuffleMode(ShuffleMode.SHUFFLE, null);
      } else if (itemId == R.id.stop) {
         if (audioService != null) {
            final Intent stopIntent = new Intent(
                  audioService.getStopAction(),
                  null,
                  this, audioService.getClass());
            startService(stopIntent);
         }
         handled = true;
      }

      if (handled) {
         return true;
      }

      // Fall through if we didn't handle the item
      if (super.onOptionsItemSelected(item))
         return true;

      return false;
   }

   /**
    * Saves the position of the item at the top of the list and remembers which track
    * was playing.
    */
   private void savePlaybackState() {
      // Saves the first fully visible row, with NO_POSITION (-1) stored as 0, plus the playlist's
      // player state and current track; commit writes synchronously.
      if (layoutManager != null) {
         final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         int index = (listIndex == RecyclerView.NO_POSITION) ? 0 : listIndex;
         final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            final Editor ed = prefs.edit();
            if (ed != null) {
               ed.putInt("listIndex", index);

               if (playlist != null) {
                  ed.putString("playerState", playlist.playerState.name());
                  // The current index is stored as is and may be -1 when there is no current
                  // track.
                  ed.putInt("currentTrack", playlist.getCurrentIndex());
               }

               ed.commit();
            }
         }
      }
   }

   /**
    * Sets the mode on the local and the service playlists, shuffling on a switch to SHUFFLE, then
    * updates the indicator and persists the mode under "PLAYLIST_MODE".
    */
   private void setShuffleMode(ShuffleMode currentMode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = currentMode;

         // Shuffle when we switch to shuffle mode
         if (currentMode == ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = currentMode;
         // The service's playlist is reshuffled only when there is no local playlist or
         // hasSameTracks reports a difference from it, so a list with the same tracks as the one
         // just shuffled is left as it is.
         if (currentMode == ShuffleMode.SHUFFLE &&
               (playlist == null || !servicePlaylist.hasSameTracks(playlist)))
            servicePlaylist.shuffle();
      }

      // Update the indicator
      updateShuffleIndicator(currentMode);

      final SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         final Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("PLAYLIST_MODE", currentMode.name());
            ed.commit();
         }
      }

      // Toast for confirmation
      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * Shuffle on tints the icon with the primary color; every other mode resets the icon and uses
    * the secondary color.
    */
   private void updateShuffleIndicator(ShuffleMode currentMode) {
      ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         switch (currentMode) {
            case SEQUENTIAL:
               indicator.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(this.secondaryColor, Mode.SRC_IN);
               break;
            case SHUFFLE:
               indicator.setColorFilter(this.primaryColor, Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(this.secondaryColor, Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Pushes the mode to the service and the local playlist, updates the indicator and persists it
    * under "REPEAT_MODE".
    */
   private void setRepeatMode(RepeatMode currentMode, String message) {
      if (audioService != null)
         audioService.setRepeatMode(currentMode);

      if (playlist != null)
         playlist.repeatMode = currentMode;

      // Update the indicator
      updateRepeatIndicator(currentMode);

      final SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         final Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("REPEAT_MODE", currentMode.name());
            ed.commit();
         }
      }

      // Toast for confirmation
      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * getShuffleMode(), getRepeatMode() and the two set methods share this file.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.zennolio.ekonomi.sabyan.el.oum.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Gets current playlist shuffle mode
    */
   private ShuffleMode getShuffleMode() {
      // Preferences win; the playlist, then the service, then SEQUENTIAL serve as fallbacks.
      ShuffleMode shuffleMode = null;
      final SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         // valueOf throws IllegalArgumentException for an unknown stored name instead of returning
         // null, so the fallback below runs only when prefs is null.
         shuffleMode = ShuffleMode.valueOf(
               prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
      }

      // There are no persisted modes, so default to whatever the services are using
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Gets current playlist repeat mode
    */
   private RepeatMode getRepeatMode() {
      // Same order as getShuffleMode: preferences, then playlist, then service, then OFF; valueOf
      // also throws on an unknown stored name.
      RepeatMode repeatMode = null;
      final SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         repeatMode = RepeatMode.valueOf(
               prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      }

      // There are no persisted modes, so default to whatever the services are using
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the repeat icon and
    * differ only in tint, secondary for off and primary for all.
    */
   private void updateRepeatIndicator(RepeatMode currentMode) {
      final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicator != null) {
         switch (currentMode) {
            case OFF:
               indicator.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(this.secondaryColor, Mode.SRC_IN);
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicator.setColorFilter(this.primaryColor, Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               indicator.setColorFilter(this.primaryColor, Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(this.secondaryColor, Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Both indicators follow the persisted modes, not the playlist fields.
    */
   private void updateIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * Wraps the Toast.makeText() call
    */
   private void showToast(String message) {
      // One Toast is reused, so quick repeated messages replace its text rather than queueing new
      // toasts.
      if (message != null && message.length() > 0) {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         // Guard against a failure
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Builds the lower-cased prefix plus "_event", giving "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Forces the label visible because the blinker can stop while it is hidden; without the label
    * view nothing is stopped.
    */
   private void stopBlinking() {
      if (blinkTimer != null && currentTimeView != null) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void startBlinking() {
      if (blinkTimer != null) {
         blinkTimer.start();
      }
   }

   /**
    * Returns the bar and time label to the start of the track.
    */
   private void resetProgressView() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }

      setCurrentTimeLabel("0:00");
   }

   private void setCurrentTimeLabel(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   private void setTotalTimeLabel(String time) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   /**
    * Shows the pause button only when show is true and the service plays this playlist; for
    * example show=true while another list plays still shows play. The two buttons are never
    * visible together.
    */
   private void setControlsVisible(boolean show) {
      final boolean playing = show && isPlayingThisPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playing) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Records the pending sound request and asks the user to open the write-settings screen; OK
    * starts it with REQ_WRITE_SETTINGS, and Cancel or dismissal clears the pending request.
    */
   private void requestWriteSettings(final int requestCode, final int track) {
      pendingPermissionRequest = requestCode;
      pendingPermissionTrack = track;

      String message = getString(R.string.write_settings_permission_request);

      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The settings screen is opened for this app's own package.
                  intent.setData(Uri.parse("package:com.zennolio.ekonomi.sabyan.el.oum"));
                  startActivityForResult(intent, REQ_WRITE_SETTINGS);
                  break;
               default:
                  pendingPermissionRequest = -1;
                  pendingPermissionTrack = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
         }
      };
      showPermissionDialog(message, listener, cancelListener);
   }

   /**
    * Records the request, then either asks for external storage write permission (with an
    * explanation dialog when the platform advises one) or, if it is already granted, sets the
    * sound immediately and clears the pending request.
    */
   private void requestStoragePermission(final int requestCode, final int track) {
      Audio365252.this.pendingPermissionRequest = requestCode;
      Audio365252.this.pendingPermissionTrack = track;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.file_save_permission_request);

            // Callback that is called when the user answers our request for permissions
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.
                              requestPermissions(Audio365252.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    Audio365252.this.pendingPermissionRequest);
                        break;
                     default:
                        Audio365252.this.pendingPermissionRequest = -1;
                        Audio365252.this.pendingPermissionTrack = -1;
                        break;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  Audio365252.this.pendingPermissionRequest = -1;
                  Audio365252.this.pendingPermissionTrack = -1;
               }
            };
            showPermissionDialog(message, listener, cancelListener);
         } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.
                  requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
         }
      } else {
         // If we already have the permission, proceed with it
         switch (requestCode) {
            // Each activation code maps to its RingtoneManager type; other codes do nothing.
            case REQ_ACTIVATE_RINGTONE:
               setAsSound(track, RINGTONE_TYPE_RINGTONE);
               break;
            case REQ_ACTIVATE_NOTIFICATION:
               setAsSound(track, RINGTONE_TYPE_NOTIFICATION);
               break;
            case REQ_ACTIVATE_ALARM:
               setAsSound(track, RINGTONE_TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingPermissionRequest = -1;
         pendingPermissionTrack = -1;
      }
   }

   /**
    * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
    * the dialog runs the cancel listener instead.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   /**
    * Sets the pending track as the matching sound type when the first result is a grant; the
    * pending request is cleared afterwards in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case REQ_ACTIVATE_RINGTONE: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingPermissionTrack, RINGTONE_TYPE_RINGTONE);
            }
            break;
         }

         case REQ_ACTIVATE_NOTIFICATION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION);
            }
            break;
         }

         case REQ_ACTIVATE_ALARM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingPermissionTrack, RINGTONE_TYPE_ALARM);
            }
            break;
         }

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
   }

   /**
    * Before Android M, write-settings access is granted at install time, so only M and later need
    * the runtime check.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   /**
    * A missing telephony manager counts as phone capable; only PHONE_TYPE_NONE counts as a device
    * without phone service.
    */
   private boolean isPhoneCapable() {
      final TelephonyManager manager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * True only when both exist and the service's playlist isSameAs this one; nearly every UI
    * update depends on it.
    */
   private boolean isPlayingThisPlaylist() {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Sets an item in the audio playlist as a sound for the system
    *
    * @param position Position of the item in the list
    * @param type     Ringtone type
    */
   private void setAsSound(int position, int type) {
      // External storage must be mounted before any sound can be set; a missing playlist, invalid
      // index or null item each end in their own toast.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
               item = playlist.getItem(position);
            }
            if (item != null) {
               // Live streams cannot become system sounds, and the ringtone type also needs a
               // phone-capable device.
               if (item.trackType.isLive()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
                  return;
               } else if (!isPhoneCapable() && type == RINGTONE_TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                  return;
               } else {
                  // SetRingtoneService gets the item, the playlist's working directory and the
                  // ringtone type; its results arrive at SetRingtoneReceiver.
                  final Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.AUDIO_FOLDER", playlist.workingDirectory);
                  intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
               Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps the three RingtoneManager types used here to their labels; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeLabel(int type) {
      int id;
      switch (type) {
         case RINGTONE_TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
         case RINGTONE_TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
         case RINGTONE_TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(id);
   }

   /**
    * Carries the service's current track and player state into a newly loaded playlist and hands
    * it to the service; a service playlist that neither matches the old list nor isSameAs the new
    * one makes it return without touching the service.
    */
   private void syncPlaylistFromService(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         final Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.matchesStatic();
            if (!servicePlaylist.matches(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  // Playlists are quite different
                  return;
               }

               // Find the track the service is on in the new playlist
               int currentTrack = servicePlaylist.getCurrentIndex();
               // The index is looked up again when the service has no current index or its item
               // there is not the item actually playing; the new list is searched by item, then by
               // path.
               if (currentTrack == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                  final AudioItem audioItem = audioService.getCurrentItem();
                  if (audioItem != null) {
                     currentTrack = newPlaylist.indexOf(audioItem);
                     if (currentTrack == -1) {
                        currentTrack = newPlaylist.indexOf(audioItem.path);
                     }
                  } else {
                     currentTrack = -1;
                  }
               }

               // An index that is still -1 or out of range leaves the new playlist's current track
               // unchanged.
               if (newPlaylist.isValidIndex(currentTrack)) {
                  newPlaylist.setCurrentIndex(currentTrack);
               }
            }
            newPlaylist.playerState = audioService.getPlayerState();
         }

         // Also reached when the service had no playlist at all, so the service always receives
         // the new list on this path.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Puts an empty playlist with this screen's key and modes into the manager's slot, then asks
    * the manager to fill it from the resource arrays and save it to the playlist file; completion
    * arrives as PLAYLIST_EXPANDED.
    */
   private void expandPlaylist() {
      final Intent expandIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio365252_PlaylistManager.class);

      final PlaylistExpander expander = new PlaylistExpander(this);
      expander.key = "Audio365252/playlist_832003_495624_365252";
      expander.playlistSource = PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClass = this.getClass().getName();

      // The slot must be set before the service starts, because the expand intent carries only
      // resource ids and the filename.
      Audio365252_PlaylistManager.setCurrentPlaylist(expander.build());

      expandIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365252_track_files);
      expandIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365252_track_titles);
      expandIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365252_track_descriptions);
      expandIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365252_track_types);

      expandIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", "Audio365252_playlist.json");
      expandIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(expandIntent);

      // Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
      showRefreshAction();
   }

   /**
    * Asks the manager to load the saved playlist file if it is no older than the given age; the
    * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylistAsync(long maxAgeMilliseconds) {
      final Intent intent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.action.LOAD",
            null, this, Audio365252_PlaylistManager.class);
      intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", "Audio365252_playlist.json");
      intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      startService(intent);
   }

   /**
    * @param index Track position to play
    */
   private void playTrackAt(int index) {
      // The index is set first so the playlist handed to the service already points at this track.
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      // The item comes from the adapter, so the index must be valid for the list as displayed;
      // with no adapter or item nothing is played.
      final AudioItem item = adapter != null ? adapter.getItem(index) : null;

      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         // Create an intent to start playback for the selected track
         final Intent intent = new Intent(
               audioService.getPlayAction(),
               null, // URI
               this, audioService.getClass());
         intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TRACK_INDEX", index);
         startService(intent);

         // Forces the title view to be looked up again on the next title change.
         trackTitleView = null;

         // A service not yet bound is bound with the same play intent; onServiceConnected then
         // refreshes the controls instead of this method.
         if (!serviceBound) {
            serviceStarted = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         bindPlayerState();
      }
   }

   /**
    * Builds the "listening to" text for a track.
    *
    * @param track Track to describe
    */
   private String buildTrackLabel(AudioItem track) {
      // Formats title plus available album, artist and year in brackets and the path when
      // shareable; for example title "Song", no album, artist "A", year "1999" gives "Song (A,
      // 1999)". Without a title only the path is used, and an empty result stays "".
      String listeningTo = "";

      if (track != null) {
         String name = track.title;
         if (name != null && name.length() > 0) {
            final String album = track.album;
            final String artist = track.artist;
            final String year = track.year;

            final boolean haveAlbum = album != null && album.length() > 0;
            final boolean haveArtist = artist != null && artist.length() > 0;
            final boolean haveYear = year != null && year.length() > 0;

            if (haveAlbum || haveArtist || haveYear) {
               name += " (";
               if (haveAlbum) {
                  name += album;
                  if (haveArtist) {
                     name += ", " + artist;
                  }
                  if (haveYear) {
                     name += ", " + year;
                  }
               } else if (haveArtist) {
                  name += artist;
                  if (haveYear) {
                     name += ", " + year;
                  }
               } else if (haveYear) {
                  name += year;
               }
               name += ")";
            }

            if (track.isShareable()) {
               if (name.length() > 0) {
                  name += " ";
               }

               name += track.path;
            }

            listeningTo = name;
         } else {
            final String url = track.path;
            if (url != null && url.length() > 0) {
               listeningTo = track.path;
            }
         }
      }

      // Non-empty text is wrapped in the listening_to string resource.
      return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
   }

   /**
    * Builds the info dialog around a freshly inflated view, or an indeterminate progress dialog
    * whose cancel stops the running fetch.
    */
   @Override
   protected Dialog onCreateDialog(final int dialogType) {
      switch (dialogType) {
         case TRACK_INFO_DIALOG:
            // Each build replaces trackInfoView, so populateTrackInfo and onSaveInstanceState
            // always use the dialog's current view.
            trackInfoView = LayoutInflater.from(Audio365252.this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(Audio365252.this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        Audio365252.this.showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        Audio365252.this.showingTrackInfo = false;
                     }
                  })
                  .create();
         case PROGRESS_DIALOG: {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(this.getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling only cleans up when a fetch is running; removeDialog discards the
                  // dialog so the next request builds a new one.
                  if (currentTask != null) {
                     currentTask.cancel(true);
                     currentTask = null;
                     pendingItem = null;
                     Audio365252.this.removeDialog(PROGRESS_DIALOG);
                  }
               }
            });
            return dialog;
         }
         default:
            return super.onCreateDialog(dialogType);
      }
   }

   /**
    * Runs on every showDialog: the info dialog is refilled from the fields, and the progress
    * dialog starts the fetch for pendingItem.
    */
   @Override
   protected void onPrepareDialog(int dialogType, Dialog dialog) {
      super.onPrepareDialog(dialogType, dialog);
      if (dialogType == TRACK_INFO_DIALOG) {
         populateTrackInfo();
      } else if (dialogType == PROGRESS_DIALOG) {
         final AudioItem item = this.pendingItem;
         if (item != null) {
            // Live streams are queried for metadata unless their path is the last one that failed,
            // in which case the dialog opens at once with unknown info.
            if (item.trackType.isLive()) {
               // Live streams get their info from the Shoutcast server
               if (isNewTrackInfo(item.path)) {
                  this.pendingItem = item;
                  final ProcessMetadataTask task = new ProcessMetadataTask(new ProcessMetadataTask.ProcessMetadataListener() {
                     @Override
                     public void onProcessMetadataComplete(int status, ShoutcastInfo info) {
                        // A read error records the path so the next request skips the fetch; a
                        // cancelled read shows nothing.
                        if (status == ProcessMetadataTask.READ_ERROR) {
                           lastBadHtml = item.path;
                        }
                        if (status != ProcessMetadataTask.READ_CANCELED) {
                           showTrackInfo(item, info);
                        }
                     }
                  });
                  currentTask = task;
                  task.execute(item.path);
                  return;
               }
               showTrackInfo(item, ShoutcastInfo.unknown());
               return;
            }
            this.pendingItem = item;
            // For other tracks the listener opens the dialog with ShoutcastInfo.unknown(), so
            // applyTrackInfo fills only the title and the item's comment.
            final HtmlFetchTask.FetchListener listener = new HtmlFetchTask.FetchListener() {
               @Override
               public void onFetchComplete(TrackInfo info) {
                  showTrackInfo(item, ShoutcastInfo.unknown());
               }
            };
            if (item.isAsset()) {
               final AssetInfoTask task = new AssetInfoTask(listener);
               currentTask = task;
               try {
                  final String url = item.path;
                  final String folder = playlist.workingDirectory;
                  // Asset paths are relative to the playlist's working directory when one is set,
                  // for example folder "a" and path "b.mp3" give "a/b.mp3".
                  final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                  // openFd throws IOException when the asset cannot be opened as a descriptor,
                  // which leads to the catch below.
                  task.execute(getAssets().openFd(path));
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  currentTask = null;
                  this.pendingItem = null;
                  // The fallback dialog is posted so it opens after this prepare call has
                  // returned.
                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override
                        public void run() {
                           showTrackInfo(item, ShoutcastInfo.unknown());
                        }
                     });
                  }
                  return;
               }
            }
            final HtmlFetchTask task = new HtmlFetchTask(listener);
            currentTask = task;
            task.execute(item.path);
            return;
         }
         // Without a pending item the progress dialog is removed, posted so the removal happens
         // after the current showDialog finishes.
         if (handler != null) {
            handler.post(new Runnable() {
               @Override
               public void run() {
                  removeDialog(PROGRESS_DIALOG);
               }
            });
         }
      }
   }

   /**
    * Fills the info view from the track info fields while the info dialog is showing.
    */
   void populateTrackInfo() {
      // Fills the dialog only while showingTrackInfo is set; each section's heading, line and text
      // appear only when its field is non-empty, and an empty title shows the track_has_no_title
      // string.
      if (this.showingTrackInfo && trackInfoView != null) {
         final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
         if (titleText != null) {
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                  : getString(R.string.track_has_no_title));
         }

         final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
         final View artistLine = trackInfoView.findViewById(R.id.artist_line);
         final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
         if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
               artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
               artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
               artistText.setText(trackInfoArtist);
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

         final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
         final View albumLine = trackInfoView.findViewById(R.id.album_line);
         final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
         if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
               albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
               albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
               albumText.setText(trackInfoAlbum);
               albumText.setVisibility(View.VISIBLE);
            }
         } else {
            if (albumHeading != null) {
               albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
               albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
               albumText.setVisibility(View.GONE);
            }
         }

         final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
         final View yearLine = trackInfoView.findViewById(R.id.year_line);
         final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
         if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
               yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
               yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
               yearText.setText(trackInfoYear);
               yearText.setVisibility(View.VISIBLE);
            }
         } else {
            if (yearHeading != null) {
               yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
               yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
               yearText.setVisibility(View.GONE);
            }
         }

         final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
         final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
         final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
         if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
               shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
               shoutcastText.setText(trackInfoShoutcast);
               shoutcastText.setVisibility(View.VISIBLE);
            }
         } else {
            if (shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
               shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
               shoutcastText.setVisibility(View.GONE);
            }
         }

         final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
         final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
         final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
         if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
               descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
               descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
               descriptionText.setText(trackInfoDescription);
               descriptionText.setVisibility(View.VISIBLE);
               // Restore the saved scroll position
               final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null) {
                  // The scroll is posted so it runs after the text is laid out; scrolling earlier
                  // would be clamped to the old content height.
                  scrollView.post(new Runnable() {
                     @Override
                     public final void run() {
                        scrollView.scrollTo(0, Audio365252.this.trackInfoScrollY);
                     }
                  });
               }
            }
         } else {
            if (descriptionHeading != null) {
               descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
               descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
               descriptionText.setVisibility(View.GONE);
            }
         }
      }
   }

   /**
    * Shows the track info dialog once the info has been retrieved.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      // Clears the fetch state at once; the dialog switch is posted to the main-thread handler so
      // it runs after the calling callback returns.
      currentTask = null;
      pendingItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(PROGRESS_DIALOG);
               applyTrackInfo(item, info);
               // A new result always opens scrolled to the top.
               Audio365252.this.trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG);
               Audio365252.this.isNewTrackInfo(item.path);
            }
         });
      }
   }

   /**
    * Forgets the fetch that has just finished.
    */
   void clearTrackInfo() {
      currentTask = null;
      pendingItem = null;
   }

   /**
    * Scrolls the next info dialog to the top.
    */
   void prepareTrackInfo() {
      trackInfoScrollY = 0;
   }

   /**
    * @param url URL of the track
    * @return Whether the URL differs from the last one that gave bad info
    */
   private boolean isNewTrackInfo(String url) {
      // Returns false for a null path or the path that last failed; for example, after a
      // READ_ERROR on "u", isNewTrackInfo("u") is false.
      return url != null && !url.equals(lastBadHtml);
   }

   /**
    * Fills the track info dialog fields from the item and the Shoutcast info.
    *
    * @param item    Item for which we got info
    * @param xmlInfo The Shoutcast info we retrieved
    */
   private void applyTrackInfo(final AudioItem item, final ShoutcastInfo xmlInfo) {
      // With real stream info, the title gets the current song after a blank line and the
      // Shoutcast text lists status, listeners, peak, max and bitrate; unknown info, compared by
      // reference, leaves that text empty.
      String formatted;
      if (xmlInfo != null && xmlInfo != ShoutcastInfo.unknown()) {
         final String newline = System.getProperty("line.separator");
         trackInfoTitle = xmlInfo.getSongTitle().length() > 0
               ? item.title + newline + newline + xmlInfo.getSongTitle()
               : item.title;

         // Any non-zero online value counts as online.
         final int status = xmlInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
         formatted = getString(status) + newline +
               getString(R.string.metadata_current_listeners, xmlInfo.currentListeners, xmlInfo.uniqueListeners) + newline +
               getString(R.string.metadata_peak_listeners, xmlInfo.peakListeners) + newline +
               getString(R.string.metadata_max_listeners, xmlInfo.maxListeners) + newline +
               getString(R.string.metadata_bitrate, xmlInfo.bitrate);
      } else {
         trackInfoTitle = item.title;
         formatted = "";
      }
      // Artist, album and year are always cleared, and the description comes from the item's
      // comment.
      trackInfoShoutcast = formatted;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.comment;
   }

   /**
    * Cancels any running info fetch and drops the service reference before the base class tears
    * the activity down.
    */
   @Override
   protected void onDestroy() {
      if (currentTask != null) {
         currentTask.cancel(true);
         currentTask = null;
      }
      pendingItem = null;
      audioService = null;

      super.onDestroy();
   }

   /**
    * The playlist goes into the manager's static slot before the SAVE intent, since the intent
    * carries only the filename.
    */
   private void savePlaylist() {
      final Intent saveIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.action.SAVE",
            null, this, Audio365252_PlaylistManager.class);
      saveIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", "Audio365252_playlist.json");

      Audio365252_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * Shows refresh progress by expanding the item's action view, or defers it through
    * refreshPending until onCreateOptionsMenu has the item.
    */
   private void showRefreshAction() {
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         refreshPending = false;
      } else {
         refreshPending = true;
      }
   }

   /**
    * Also clears a deferred request, so a menu built later does not show progress.
    */
   private void hideRefreshAction() {
      if (refreshMenuItem != null)
         MenuItemCompat.collapseActionView(refreshMenuItem);
      refreshPending = false;
   }

   /**
    * True only when the cache service is bound and the path names an existing file.
    */
   private boolean isCachedFile(final String cachedTrackLocation) {
      return audioCacheService != null &&
            cachedTrackLocation != null && cachedTrackLocation.length() > 0 &&
            new File(cachedTrackLocation).exists();
   }

   /**
    * Background pass that reconciles cache records with files on storage and with what the service
    * is playing; owner must be set before execute, and true makes onPostExecute redraw the list.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
      Audio365252 owner;

      @Override
      protected final Boolean doInBackground(Void... params) {
         boolean updated = false;

         if (owner.playlist != null && owner.audioCacheService != null) {
            // storageReady, from NetworkUtils.isWifiConnected(), gates the file-existence checks;
            // wifi, from NetworkUtils.isMobileAllowed(), gates starting queued downloads.
            final boolean storageReady = NetworkUtils.isWifiConnected();
            final boolean wifi = NetworkUtils.isMobileAllowed();

            if (owner.audioService != null) {
               // Is our playlist the one being played?
               final boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
               // For another playlist, AudioItem.empty() stands in so no track counts as current.
               final AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

               final int trackCount = owner.playlist.size();
               // The loop checks isCancelled() on each track so onStop's cancel ends it early.
               for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                  final AudioItem track = owner.playlist.getItem(index);
                  if (track != null) {
                     final String url = track.path;
                     final boolean isCurrent = track.isSameAs(currentItem);

                     if (owner.audioCacheService.isCached(url)) {
                        final CacheItem cacheItem = owner.audioCacheService.getItem(url);
                        // A record flagged as downloaded whose file is gone, or cannot be checked,
                        // loses the flag.
                        if (cacheItem.cacheFlag) {
                           // Is the cached file still present?
                           if (!(storageReady && owner.isCachedFile(cacheItem.filePath))) {
                              owner.audioCacheService.setDownloaded(url, false);
                              updated = true;
                           }
                        } else if (cacheItem.state == CacheState.DOWNLOADED) {
                           if (storageReady && owner.isCachedFile(cacheItem.filePath)) {
                              owner.audioCacheService.setDownloaded(url, true);
                           } else {
                              owner.audioCacheService.updateStatus(url, CacheState.NONE);
                           }
                           updated = true;
                        }

                        final CacheState cacheState = cacheItem.state;

                        // Queued remote, non-live tracks start downloading when the wifi flag
                        // allows it.
                        if (wifi && cacheState == CacheState.QUEUED) {
                           // On wifi, start downloading queued items that are not streams
                           if (track.isRemote() && !track.trackType.isLive()) {
                              owner.audioCacheService.downloadFile(track.path);
                           }
                        } else if ((cacheState == CacheState.PLAYING ||
                              cacheState == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                           // Marked playing, but not the playing track
                           owner.audioCacheService.updateStatus(url, CacheState.STOPPED);
                           updated = true;
                        }
                     }

                     // Are we playing the item now? Update cache flags
                     if (samePlaylist && isCurrent) {
                        if (owner.audioService.isPlaying()) {
                           if (owner.audioService.isStreaming()) {
                              owner.audioCacheService.updateStatus(url, CacheState.STREAMING);
                           } else {
                              owner.audioCacheService.updateStatus(url, CacheState.PLAYING);
                           }
                        } else {
                           if (!owner.audioService.isPaused()) {
                              continue;
                           }
                           owner.audioCacheService.updateStatus(url, CacheState.PAUSED);
                        }
                        updated = true;
                     }
                  }
               }
            } else {
               // No audio service, so just go through playlist and see what can't be found in storage
               final int trackCount = owner.playlist.size();
               for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                  final AudioItem track = owner.playlist.getItem(index);
                  if (track != null) {
                     final String url = track.path;

                     if (owner.audioCacheService.isCached(url)) {
                        final CacheItem cacheItem = owner.audioCacheService.getItem(url);
                        if (cacheItem.cacheFlag) {
                           if (storageReady && owner.isCachedFile(cacheItem.filePath)) {
                              continue;
                           }
                           owner.audioCacheService.setDownloaded(url, false);
                        } else {
                           if (cacheItem.state != CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (storageReady && owner.isCachedFile(cacheItem.filePath)) {
                              owner.audioCacheService.setDownloaded(url, true);
                           } else {
                              owner.audioCacheService.updateStatus(url, CacheState.NONE);
                           }
                        }
                        updated = true;
                     }
                  }
               }
            }
         }

         return updated;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Boolean result) {
         // The list is redrawn only when something changed and the task was not cancelled.
         if (!isCancelled() && result && owner.recyclerView != null) {
            final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }
}

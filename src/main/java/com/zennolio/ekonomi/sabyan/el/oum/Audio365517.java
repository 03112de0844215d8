/*
 * Runs a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and sends play, pause, stop, skip and seek requests to a
 * bound AudioService as action intents. Loading, expanding and saving the playlist go to
 * Audio365517_PlaylistManager. That manager's local broadcasts replace the shown playlist, which
 * is then synced into the service. Shuffle and repeat modes are stored in a private
 * SharedPreferences file and copied onto both the activity's and the service's playlist. A per-row
 * context menu offers track info, sharing, cache actions and setting a track as a system sound
 * behind a two-step permission flow.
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
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio365517 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

  /**
   * One day.
   */
  private static final long REFRESH_TIMEOUT_MILLISECS = DateUtils.DAY_IN_MILLIS;
  /**
   * These three values are also the runtime permission request codes. onRequestPermissionsResult
   * maps them back to a sound type, so they must stay distinct from each other and from
   * REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
   */
  private static final int PERMISSION_REQUEST_RINGTONE_SET = 1;
  /**
   * Used both as a permission request code and to pick RingtoneManager.TYPE_NOTIFICATION when the
   * request is resumed.
   */
  private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND_SET = 2;
  /**
   * Used both as a permission request code and to pick RingtoneManager.TYPE_ALARM when the request
   * is resumed.
   */
  private static final int PERMISSION_REQUEST_ALARM_SOUND_SET = 3;
  /**
   * Passed to startActivityForResult when the system write-settings screen is opened.
   * onActivityResult recognises the return by this value and resumes the stored request.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
  /**
   * Managed dialog id for the finished track info dialog. onCreateDialog builds it and
   * onPrepareDialog fills it through updateTrackInfo.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Managed dialog id for the indeterminate progress dialog. onPrepareDialog uses the showing of
   * this dialog to start the info lookup for pendingTrack.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Context menu group ids. Each entry is added with the row position as its item id, so
   * onContextItemSelected switches on the group and reads the position back from getItemId.
   */
  private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
  private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_GROUP_SHARE_TRACK = 4;
  private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_GROUP_STREAM = 14;
  private static final int CONTEXT_MENU_GROUP_PLAY = 15;
  private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
  private static final int CONTEXT_MENU_GROUP_STOP = 17;
  private static final int CONTEXT_MENU_GROUP_RESTART = 18;
  private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 19;
  /**
   * Sentinel colour. In applyToolbarColors it means "take the colour from the toolbar theme", and
   * onToolbarSwatchReady skips setting the controls background for it.
   */
  private static final int TOOLBAR_DEFAULT_COLOR = -1;
  /**
   * Delay in milliseconds between seek bar refreshes by progressUpdater, so the position label
   * moves once per second while playing.
   */
  private static final int BLINK_RATE = 1000;
  private static final String ACTIVITY_GA_CATEGORY = "Audio";
  /**
   * Name of the file the playlist manager loads from, expands into and saves to for this screen.
   * The same name is also used to build the load intent handed to the service.
   */
  private static final String PLAYLIST_FILENAME = "Audio365517_playlist.json";
  /**
   * Keys in the activity's own getPreferences store, which is separate from the getPrefs file.
   * savePlaybackState writes them and refreshList reads the list position back.
   */
  private static final String PREF_PLAYLIST_POSITION = "listIndex";
  private static final String PREF_CURRENT_INDEX = "currentTrack";
  private static final String PREF_PLAYER_STATE = "playerState";
  /**
   * Name of the shared preferences file returned by getPrefs. It holds PREF_REPEAT_MODE and
   * PREF_PLAYLIST_MODE as enum names.
   */
  private static final String PREF_FILENAME = "com.zennolio.ekonomi.sabyan.el.oum.AudioActivity";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  /**
   * Bundle keys used by onSaveInstanceState and read back in onCreate to rebuild the track info
   * dialog state after recreation.
   */
  private static final String KEY_LAST_HTML = "LastBad7Html";
  private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String KEY_IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static boolean defaultEnabled = true;
  /**
   * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Last toolbar background colour from onToolbarSwatchReady, also applied to the music controls
   * layout.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle. It is kept even when the title view is missing, is saved to
   * the bundle, and is compared with the no_track string to decide whether a new title may replace
   * it.
   */
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every caller checks
   * it for null, because it stays null until the bind completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set and cleared by cacheConnection. When cacheService is null, cache actions fall back to
   * starting AudioCacheService with intents.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Root view of the track info dialog, inflated in onCreateDialog. updateTrackInfo fills it, and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the description area. It is restored into the dialog by a posted scrollTo and
   * reset to 0 for each new info display.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by the track info dialog. showTrackInfo fills them and they survive recreation
   * through the bundle keys above. Empty or null values hide their section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info lookup is running or about to start. It is parcelled into the saved state, so
   * after recreation the progress dialog reappears and the lookup runs again.
   */
  AudioItem pendingTrack;
  /**
   * The running lookup task. It is cancelled by onDestroy and by cancelling the progress dialog,
   * and set to null once showTrackInfo runs.
   */
  InfoLoadTask currentTask;
  /**
   * Path of the last live track whose metadata read ended with READ_ERROR. isNewHtml compares
   * against it, so the same stream is not read again and the unknown marker is shown instead.
   */
  volatile String lastHtml;
  /**
   * Result of Playlist.needsReload. When true, the playlist comes from the manager's file, is
   * saved in onStop, and is reloaded or re-expanded in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, refreshList or onServiceConnected starts playback at index 0 and clears the flag.
   * onCreate resets it to false.
   */
  private boolean startFromFirst;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item. It is null until the options menu is built, or when refreshNeeded is
   * false and the item has been removed.
   */
  private MenuItem refreshItem;
  /**
   * Records a refresh animation request made before refreshItem existed, so onCreateOptionsMenu
   * can start it later. It is also saved across recreation.
   */
  private boolean refreshAnimating;
  /**
   * Whether the refresh item stays in the options menu. It follows playlistExpandable.
   */
  private boolean refreshNeeded;
  /**
   * True while the track info dialog is meant to be visible. The dialog's OK button and cancel
   * clear it, and updateTrackInfo does nothing while it is false.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheController cacheItemHolder;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Resolved lazily in onCreate while -1. StringResolver turns it into the fallback name used in
   * share messages.
   */
  int sourceId = -1;
  /**
   * Request code and row index of a pending set-sound request, or -1 for none. They carry the
   * request across the confirm dialog, the settings screen and the permission callback, and each
   * path that ends the request resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;
  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlaybackMode playerType = PlaybackMode.STREAM;
  /**
   * A single Toast reused by showToast, so a new message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;
  /**
   * Tint colours for the controls. applyToolbarColors overwrites them; primary marks active modes
   * and secondary marks inactive ones.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;
  /**
   * serviceBound becomes true only in onServiceConnected. serviceStarted marks a bindService call
   * whose connection may not have arrived yet. onStop unbinds when either is set, so a bind is
   * released even before it connects.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  /**
   * Feature switches checked both when building the context menu and again when handling its
   * items.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareTrackEnabled = true;
  private boolean shareButtonEnabled = true;
  /**
   * Visibility the next blinker tick will apply to the current time label.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so the runnables posted by showTrackInfo and
   * onPrepareDialog touch views on that thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
   * onServiceConnected and refreshList gets to it first plays it and resets it, so it plays at
   * most once.
   */
  private int autoPlayTrack = -1;

  /**
   * Playback service connection. On connect it makes the activity and service agree on one
   * playlist, then handles any pending auto-play.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      updateSeekBarAndControls();
      // A paused track that belongs to this playlist resumes the blinking time label after the
      // bind.
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          // When the service already holds this playlist, the activity adopts the service's
          // instance, so index and state changes made by the service show in the adapter.
          if (playlist.isSameAs(serviceList)) {
            playlist = serviceList;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // An explicit auto-play track takes priority over startFromFirst. Both are cleared so
        // refreshList does not start playback a second time.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startFromFirst = false;
        } else if (startFromFirst) {
          playTrack(0);
          startFromFirst = false;
        }
      }
      updateModeIndicators();
    }

    // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Cache service connection. The current cache file name is set before the merge load starts, and
   * cacheItemHolder is dropped on disconnect.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.startMergeLoad("Audio365517_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheItemHolder = null;
    }
  };

  // Toggles the current time label while playback is paused.
  private Blinker blinker = new Blinker(new Runnable() {
    // Each tick flips the label between visible and invisible. stopBlinking forces it back to
    // VISIBLE so a paused blink cannot leave it hidden.
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Copies the service position into the seek bar and label. A position of -1 means no position:
   * the label shows 0:00 and the -1 is left to the seek bar's own clamping.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          // It reposts itself only while the service is playing, so the loop stops on pause or
          // stop. updateSeekBarAndControls starts it again.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, BLINK_RATE);
          }
        }
      }
    }
  };

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio365517_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return ACTIVITY_GA_CATEGORY;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * True only when the bound service holds a playlist that isSameAs this screen's. Controls,
   * broadcasts and the seek bar are gated on this, so another screen's playback is not mirrored
   * here.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Album, artist and year follow the title in parentheses, separated by commas. For example,
   * title "T", album "A", artist "B" and year "Y" give "T (A, B, Y)", while title "T" with only
   * year "Y" gives "T (Y)". Without a title the url is used, and a result that is not empty is
   * wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item) {
    // Worked example: title "T", album "A", no artist, year "Y" gives "T (A, Y)".
    String nowPlayingText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        if (album != null && album.length() > 0) {
          hasAlbum = true;
        }

        if (artist != null && artist.length() > 0) {
          hasArtist = true;
        }

        if (year != null && year.length() > 0) {
          hasYear = true;
        }

        if (hasAlbum || hasArtist || hasYear) {
          title = title + " (";
          if (hasAlbum) {
            title = title + album;
            if (hasArtist) {
              title = title + ", " + artist;
            }
            if (hasYear) {
              title = title + ", " + year;
            }
          } else {
            if (hasArtist) {
              title = title + artist;
              if (hasYear) {
                title = title + ", " + year;
              }
            } else {
              if (hasYear) {
                title = title + year;
              }
            }
          }
          title = title + ")";
        }
        nowPlayingText = title;
        // Shareable items add their path after a space, for example "T (A) " followed by the path.
        // Items without a title fall to the else branch and get only the path, even when
        // shareable.
        if (item.isShareable()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText = nowPlayingText + " ";
          }
          nowPlayingText = nowPlayingText + item.path;
        }
      } else {
        String url = item.path;
        if (url != null && url.length() > 0) {
          nowPlayingText = item.path;
        }
      }
    }
    // Returns empty when the item is null or has neither title nor path. Callers then fall back to
    // the source name.
    return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException. All callers here pass one of the three constants.
   */
  private String getSoundTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);

      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);

      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Before API 23 there is no runtime check for system settings, so writing is assumed allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * First step of setting a sound on API 23 and later. The request is stored, confirmation is
   * asked, and the system write-settings screen is opened. onActivityResult checks
   * canWriteSettings again and continues with saveWithPermission.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
    pendingRequestCode = requestCode;
    pendingRequestArg = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(DialogInterface dialog, int whichButton) {
            // Any button other than OK, and dismissing the dialog, drops the stored request, so a
            // later settings result does not replay it.
            switch (whichButton) {
              default:
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The data URI names this application's package, so the settings screen opens on
                // this app's own toggle.
                intent.setData(Uri.parse("package:com.zennolio.ekonomi.sabyan.el.oum"));
                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          }
        });
  }

  /**
   * Positive and negative buttons share okListener, which tells them apart by whichButton. Back or
   * outside dismissal goes to cancelListener.
   */
  private void showConfirmDialog(String text, DialogInterface.OnClickListener okListener,
      DialogInterface.OnCancelListener cancelListener) {
    (new AlertDialog.Builder(this))
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Second step of setting a sound: make sure external storage can be written. Without the
   * permission, a rationale dialog or the system request is shown with requestCode.
   * onRequestPermissionsResult maps that code to a sound type and reads the stored row from
   * pendingRequestArg. With the permission, the sound is set at once and the pending fields are
   * cleared.
   */
  private void saveWithPermission(int requestCode, int itemIndex) {
    pendingRequestCode = requestCode;
    pendingRequestArg = itemIndex;
    // When the permission is missing, either a rationale dialog or the system request comes first.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // The rationale's OK button requests the permission with the stored code. Cancel and dismiss
      // clear the request, and nothing else happens.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {

              @Override
              public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                  default:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;

                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio365517.this,
                        (new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }),
                        pendingRequestCode);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
              }
            });
      else
        ActivityCompat.requestPermissions(this,
            (new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }), requestCode);
    } else {
      // Codes other than the three sound requests are ignored. The pending fields are still reset
      // below.
      switch (requestCode) {
        default:
          break;
        case PERMISSION_REQUEST_RINGTONE_SET:
          setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case PERMISSION_REQUEST_NOTIFICATION_SOUND_SET:
          setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case PERMISSION_REQUEST_ALARM_SOUND_SET:
          setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingRequestArg = -1;
    }
  }

  /**
   * Asks the manager service to load the saved playlist, passing longMaxAge as the allowed age.
   * The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and
   * the latter triggers expandPlaylist.
   */
  private void loadPlaylist(long longMaxAge) {
    Intent intent =
        new Intent("com.zennolio.ekonomi.sabyan.el.oum.Audio365517.PlaylistManager.action.LOAD", null,
            this, Audio365517_PlaylistManager.class);
    intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.MAX_AGE_MILLISECS",
        longMaxAge);
    startService(intent);
  }

  /**
   * Task listeners call this, and the dialog work is posted to the main-thread handler.
   * currentTask and pendingTrack are cleared first, so a later onSaveInstanceState no longer
   * restarts the lookup. Example: item title "T" with song title "S" gives "T", a blank line, then
   * "S". Artist, album and year are blanked, and the description comes from item.comment.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    currentTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // The empty marker is compared by identity with ShoutcastInfo.unknown(). Any other
          // non-null info gets the status and listener lines.
          if (info != null && info != ShoutcastInfo.unknown()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle =
                  item.title
                      + separator
                      + separator
                      + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            String status =
                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast =
                status
                    + separator
                    + getString(R.string.metadata_current_listeners,
                        info.currentListeners, info.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.comment;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.path);
        }
      });
    }
  }

  /**
   * Drops the running info lookup and its track.
   */
  void clearTrackInfo() {
    currentTask = null;
    pendingTrack = null;
  }

  /**
   * Starts the next info dialog at the top.
   */
  void prepareTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  /**
   * SHUFFLE keeps the current drawable and tints it with primaryColor. Every other mode resets the
   * plain shuffle icon in secondaryColor, so the tint alone shows whether shuffle is on.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the activity's playlist and then to the service's playlist. The service's
   * list is shuffled again only when its tracks differ from the activity's; with no activity
   * playlist it is always shuffled. The mode name is committed synchronously to getPrefs, and the
   * toast appears only for non-empty text, which menu callers avoid by passing null.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String notifyText) {
    Playlist currentServicePlaylist = null;
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    if (audioService != null) {
      currentServicePlaylist = audioService.getPlaylist();
    }
    if (currentServicePlaylist != null) {
      currentServicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean playlistUpdated = true;
        if (playlist != null) {
          playlistUpdated = !currentServicePlaylist.hasSameTracks(playlist);
        }
        if (playlistUpdated) {
          currentServicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }
    if (notifyText != null && notifyText.length() > 0) {
      showToast(notifyText);
    }
  }

  /**
   * OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon in
   * primaryColor. ALL_TRACKS shows the plain icon in primaryColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (mode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service gets the mode through its setter and the activity's playlist through its field.
   * The mode name is then committed to getPrefs, so getRepeatMode reads it back.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String notifyText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if (notifyText != null && notifyText.length() > 0) {
      showToast(notifyText);
    }
  }

  /**
   * Both modes come from getPrefs, so the indicators show the stored choice even before a playlist
   * or service exists.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Rebuilds the playlist from the resource arrays through the manager. A playlist carrying the
   * key, modes and owner class is placed in the manager's static slot before the intent with the
   * array resource ids is started. The manager reports PLAYLIST_EXPANDED or ERROR, and either one
   * stops the refresh animation started here.
   */
  private void expandPlaylist() {
    Intent intent =
        new Intent("com.zennolio.ekonomi.sabyan.el.oum.Audio365517.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio365517_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio365517/playlist_832003_495624_365517";
    expander.playlistSource = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = getClass().getName();
    Audio365517_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365517_track_files);
    intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365517_track_titles);
    intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365517_track_descriptions);
    intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365517_track_types);
    intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Checks in order: external storage is mounted, a playlist exists, the index is valid, the item
   * is not a live stream, and, for ringtones, the device has telephony. Each failure shows a toast
   * and returns. On success, SetRingtoneService gets the item, the playlist's working directory
   * and the sound type, and reports back through SetRingtoneReceiver.
   */
  private void setAsRingtoneOrSound(int itemIndex, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem selected = null;
        if (playlist.isValidIndex(itemIndex)) {
          selected = playlist.getItem(itemIndex);
        }
        if (selected != null) {
          if (selected.trackType.isLive()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.AUDIO_ITEM", selected);
          intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.AUDIO_FOLDER",
              playlist.workingDirectory);
          intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.RINGTONE_TYPE",
              type);
          startService(intent);
          return;
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
          return;
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
          Toast.LENGTH_LONG).show();
      return;
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Playing is reported only for this screen's playlist. Exactly one of play and pause is
    // visible; for example, the service playing another list still shows play here.
    playing = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (!playing) {
        playButton.setVisibility(View.VISIBLE);
      } else {
        playButton.setVisibility(View.GONE);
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
   * Needs a bound cache service and a non-empty path that exists on disk. A null service counts as
   * absent even when the file is there.
   */
  private boolean isCachedFilePresent(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(fileName).exists();
  }

  /**
   * This named file holds the shuffle and repeat modes.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
  }

  /**
   * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports false,
   * which hides the ringtone menu entry and blocks setting a ringtone.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * With the menu item present, its action view is expanded at once. Otherwise the request is kept
   * in refreshAnimating for onCreateOptionsMenu to replay.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshAnimating = false;
    } else {
      refreshAnimating = true;
    }
  }

  /**
   * The pending request is cleared even when there is no menu item, so a later menu build does not
   * restart the animation.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshAnimating = false;
  }

  /**
   * The title view is looked up lazily and cached. playTrack and onStop null the cache so the next
   * call finds the view again.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Empty or null text is ignored, so no blank toast appears.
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
   * The playlist goes into the manager's static slot before the SAVE intent is started, so the
   * service finds it when handling the request. The reply is PLAYLIST_SAVED, which the receiver
   * ignores.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent("com.zennolio.ekonomi.sabyan.el.oum.Audio365517.PlaylistManager.action.SAVE", null,
            this, Audio365517_PlaylistManager.class);
    intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio365517_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Hands the given playlist to the audio service, keeping the service's current track where possible.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // When the service has a playlist that does not match the activity's, it keeps that list
    // unless the new one isSameAs it. In that case the current index is carried over, either by
    // the service's index or by finding the service's current item in the new list, first by item
    // and then by path. Example: the service is at index 3 playing X, and the new list holds X at
    // 5, so index 5 becomes current.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.matchesStatic();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 ||
              !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem serviceCurrentTrack = audioService.getCurrentItem();
            if (serviceCurrentTrack != null) {
              currentIndex = newPlaylist.indexOf(serviceCurrentTrack);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOf(serviceCurrentTrack.path);
              }
            } else {
              currentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The new list takes over the service's player state, so play and pause displays stay
        // consistent after the swap.
        newPlaylist.playerState = audioService.getPlayerState();
      }
      // Reached also when the service had no playlist, which then simply receives the new one.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void setCurrentTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Marks the index as current and plays it only when the adapter has an item there and the
   * service is known; otherwise nothing is sent. The PLAY intent carries the index. If the service
   * is not yet bound, the same intent is used to bind, and onServiceConnected refreshes the
   * controls.
   */
  private void playTrack(int startIndex) {
    AudioItem pendingItem = null;
    if (playlist != null) {
      playlist.setCurrentIndex(startIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      pendingItem = adapter.getItem(startIndex);
    }
    if (pendingItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TRACK_INDEX", startIndex);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceStarted = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBarAndControls();
      }
    }
  }

  /**
   * Starts the label blink toggle; stopBlinking undoes it and restores the label.
   */
  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Blinking is stopped only when the label view is cached, because the label must be made visible
   * again in the same step.
   */
  private void stopBlinking() {
    if (blinker != null) {
      if (timeCurrentView != null) {
        blinker.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Resets position to zero on the seek bar and in the label. The total time is left unchanged.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Looks up the total time view lazily, like the other label setters.
   */
  private void setTotalTimeText(String text) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(text);
    }
  }

  /**
   * Main control refresh, called on connect, on start and on state changes. When the service plays
   * this playlist, the seek bar is enabled with max set to the duration, the title is filled only
   * if missing or the no_track placeholder, the position and total labels are set, and the
   * progress loop starts while playing. Otherwise everything is reset to 0:00 with no_track and
   * the rows are redrawn.
   */
  private void updateSeekBarAndControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      boolean inService = false;
      int duration = -1;
      if (audioService != null) {
        inService = isPlayingThisPlaylist();
      }
      if (inService) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getCurrentTitle());
          }
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormat.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormat.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, BLINK_RATE);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A fresh listener is set on each refresh. Only user drags are handled, so setProgress
        // calls from this code never cause a seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              // A drag seeks only when the service plays this playlist, but the label follows the
              // thumb either way.
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormat.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar sb) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar sb) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
    }
  }

  /**
   * Returns false for a null path and true for any path that differs from lastHtml. Example:
   * lastHtml "p" and path "q" gives true, while path "p" gives false and the lookup is skipped.
   */
  private boolean isNewHtml(String html) {
    boolean isNew = false;
    if (html != null) {
      if (!html.equals(lastHtml))
        isNew = true;
    }
    return isNew;
  }

  /**
   * Creates the adapter on first use, otherwise swaps in the current playlist. It then scrolls to
   * the list position saved by savePlaybackState, defaulting to 0. Playback starts here only when
   * the service is Preparing, or is paused on a different playlist.
   */
  private void refreshList() {
    SharedPreferences prefs;
    int initialPosition;
    boolean isSameAsService;
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
          this, this, playlist, R.layout.audio_list_row_audio365517));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      initialPosition = prefs.getInt(PREF_PLAYLIST_POSITION, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(initialPosition);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        isSameAsService = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.getPlayerState() == AudioService.PlayerState.Preparing ||
            (audioService.isPaused() && !isSameAsService)) {
          playTrack(autoPlayTrack);
        }
        // The auto-play index is used up even when the service state did not allow starting, so it
        // never fires later.
        autoPlayTrack = -1;
      } else {
        // Without auto-play or startFromFirst there is nothing to start, and the flag stays as it
        // is.
        if (!startFromFirst) {
          return;
        }
        isSameAsService = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.getPlayerState() == AudioService.PlayerState.Preparing ||
            (audioService.isPaused() && !isSameAsService)) {
          playTrack(0);
        }
      }
      startFromFirst = false;
    }
  }

  /**
   * The stored name defaults to SEQUENTIAL, and Enum.valueOf throws for an unknown stored name.
   * The playlist, service and constant fallbacks run only when getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode value = null;
    if (prefs != null) {
      value = Playlist.ShuffleMode.valueOf(
          prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (value == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      value = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return value;
  }

  /**
   * Same lookup as getShuffleMode, for the repeat mode stored under PREF_REPEAT_MODE, with OFF as
   * the default.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode value = null;
    if (prefs != null) {
      value = Playlist.RepeatMode.valueOf(
          prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    if (value == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      value = Playlist.RepeatMode.OFF;
    }
    return value;
  }

  /**
   * Saves the first fully visible row, using 0 when none is fully visible, together with the
   * playlist's player state and current index. Everything is committed synchronously to the
   * activity's own preferences. It runs in onPause and before a manual refresh.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(PREF_PLAYLIST_POSITION, position);
          if (playlist != null) {
            editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(PREF_CURRENT_INDEX, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * With the sentinel, primaryColor becomes the primary text colour of the toolbar theme. With any
   * other value, the given colour is used. secondaryColor is derived from primary through the same
   * theme, or equals primary when the theme attribute resolves to 0. Transport buttons and time
   * labels get primary; the shuffle and repeat indicators get secondary until updateModeIndicators
   * recolours them.
   */
  private void applyToolbarColors(int accentColor) {
    int theme;
    if (accentColor == TOOLBAR_DEFAULT_COLOR) {
      theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (theme != 0) {
        primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
      }
    } else {
      primaryColor = accentColor;
    }
    secondaryColor = primaryColor;
    theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (theme != 0) {
      secondaryColor =
          ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
    }
    ImageView button = (ImageView) findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(primaryColor);
    }
    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(primaryColor);
    }
    button = (ImageView) findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    text = (TextView) findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(primaryColor);
    }
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Every entry is added with the row position as item id. The track info entry appears only for a
   * real item, and the ringtone entry only when the device has telephony.
   */
  @Override
  public final void onItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareTrackEnabled) {
        menu.add(CONTEXT_MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Play hands the service this playlist and its current index. Pause and stop send the matching
   * actions. Previous and next go to the service while it plays this playlist; otherwise they move
   * the playlist's current index locally and redraw. Shuffle toggles between two modes, and repeat
   * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Play, pause and stop do nothing before the
   * service is bound.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent =
              new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int playIndex = 0;
          if (playlist != null) {
            playIndex = playlist.getCurrentIndex();
          }
          intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TRACK_INDEX", playIndex);
          intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          return;
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent =
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
          return;
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
          return;
        }
      } else if (viewId == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          Intent intent =
              new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
          return;
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          return;
        }
      } else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent =
              new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
          return;
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          return;
        }
      } else if (viewId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
        return;
      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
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

  /**
   * getItemId holds the row position and getGroupId holds the action. An item id of -1 and unknown
   * groups go to the superclass. Each handled group returns true even when nothing was done, for
   * example when the playlist is null.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    switch (groupId) {
      // Only the track is stored and the progress dialog shown; onPrepareDialog starts the actual
      // lookup for pendingTrack.
      case CONTEXT_MENU_GROUP_TRACK_INFO:
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null) {
            selected.trackType.isLive();
            pendingTrack = selected;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        return true;

      // Each set-sound entry runs the write-settings step first when that permission is missing.
      // saveWithPermission then checks storage permission before anything is written.
      case CONTEXT_MENU_GROUP_SET_RINGTONE:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            saveWithPermission(PERMISSION_REQUEST_RINGTONE_SET, itemId);
          } else {
            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE_SET, itemId);
          }
        }
        return true;

      case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            saveWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND_SET, itemId);
          } else {
            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND_SET, itemId);
          }
        }
        return true;

      case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            saveWithPermission(PERMISSION_REQUEST_ALARM_SOUND_SET, itemId);
          } else {
            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND_SET, itemId);
          }
        }
        return true;

      // The share text is built as in buildNowPlayingText, falling back to the source name
      // resolved from sourceId when it is empty.
      case CONTEXT_MENU_GROUP_SHARE_TRACK:
        if (shareTrackEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null) {
              String message = buildNowPlayingText(selected);
              if (message.length() == 0) {
                message = getString(R.string.listening_to, StringResolver.getSourceName(this, sourceId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;

      // Only remote, non-live items are handled. A PendingIntent that plays this row in
      // AudioService is built, carrying the playlist id, the manager prefix and a second
      // PendingIntent that reloads the playlist file. The cache service fires it after the
      // download. Both get fresh request codes from IdGenerator, because PendingIntents that
      // differ only in extras would otherwise be merged.
      case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null && selected.isRemote() && !selected.trackType.isLive()) {
            int requestCode = IdGenerator.nextId();
            String title = selected.title;
            Intent playIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYLIST_MANAGER_PREFIX",
                Audio365517_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TITLE", title);
            }
            Intent loadIntent = Audio365517_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            playIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // With the cache service bound, the download is requested directly. Otherwise a
            // DOWNLOAD intent with the same URI, the auto-play flag and the play intent starts the
            // service.
            if (cacheService != null) {
              cacheService.download(selected.path, false, true, playPendingIntent);
            } else {
              Intent downloadIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI", selected.path);
              downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
        return true;

      case CONTEXT_MENU_GROUP_DOWNLOAD:
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          // Same filter as download-and-play, but without auto-play. The direct call returns
          // before the intent fallback is built.
          if (selected != null && selected.isRemote() && !selected.trackType.isLive()) {
            if (cacheService != null) {
              cacheService.downloadFile(selected.path);
              return true;
            }
            Intent downloadIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI", selected.path);
            downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
        return true;

      // Cancelling needs the bound cache service; there is no intent fallback.
      case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
        if (playlist != null && cacheService != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null) {
            cacheService.cancelDownload(selected.path);
          }
        }
        return true;

      case CONTEXT_MENU_GROUP_STREAM:
      case CONTEXT_MENU_GROUP_PLAY:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        return true;

      // Pause and stop act only when this row is the current track of the playlist the service is
      // playing, so another row's menu cannot stop the playing track.
      case CONTEXT_MENU_GROUP_PAUSE:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        return true;

      case CONTEXT_MENU_GROUP_STOP:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return true;

      // On the playing row, the service seeks to 0 and the cached progress is reset. On any other
      // row, only the cached progress is reset, which needs the cache service. Rows are redrawn
      // only when something changed.
      case CONTEXT_MENU_GROUP_RESTART:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.updateProgress(playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.updateProgress(playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;

      // Removes the item's cached file, directly or through a DELETE intent when the cache service
      // is not bound.
      case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE:
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null) {
            if (cacheService != null) {
              cacheService.deleteCache(selected.path);
              return true;
            }
            Intent deleteIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI", selected.path);
            startService(deleteIntent);
          }
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Sets up the controls and the list, restores the info dialog and status text from the bundle,
   * reads the auto-play extra, and obtains the playlist. If the manager is not busy loading, an
   * expandable playlist is loaded from file with a one-day age, or age 0 when the info dialog was
   * involved. A fixed playlist is built straight from the resource arrays. While the manager is
   * loading, only the refresh flags and animation are restored.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio365517_activity_title);
    // The music controls are inflated into the stub here, and the stub is hidden if inflation
    // gives no view.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflatedView = stub.inflate();
      if (inflatedView == null) {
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
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Resolved only once, this id provides the fallback name used in share messages.
    if (sourceId == -1)
      sourceId = StringResolver.getSourceId(this);
    boolean showTrackInfo = false;
    // The progress dialog is considered pending when a lookup track was saved, even if the info
    // dialog itself was not showing.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(KEY_IS_SHOWING_TRACK_INFO);
      showTrackInfo = showingTrackInfo;
      lastHtml = savedInstanceState.getString(KEY_LAST_HTML);
      pendingTrack = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
      if (pendingTrack != null) {
        showTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    startFromFirst = false;
    if (!Audio365517_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.needsReload(this,
          R.array.Audio365517_track_types,
          R.array.Audio365517_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        long maxAge = REFRESH_TIMEOUT_MILLISECS;
        if (showingTrackInfo || showTrackInfo) {
          maxAge = 0L;
        }
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio365517/playlist_832003_495624_365517";
        expander = expander.withTracks(this,
            R.array.Audio365517_track_files,
            R.array.Audio365517_track_titles,
            R.array.Audio365517_track_descriptions,
            R.array.Audio365517_track_types);
        expander.playlistSource = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    } else {
      // During recreation the restored flags are kept. Only a fresh start while the manager is
      // busy recomputes whether the playlist is expandable.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.needsReload(this,
            R.array.Audio365517_track_types,
            R.array.Audio365517_track_files);
        refreshNeeded = playlistExpandable;
      }

      if (Audio365517_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display =
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    applyToolbarColors(TOOLBAR_DEFAULT_COLOR);
  }

  /**
   * The share item is shown as an action whenever sharing is enabled, and removed otherwise. The
   * refresh item stays only when refreshNeeded; a refresh animation requested earlier is started
   * once the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareButtonEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Shows the content ad again when a delayed ad load completes.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running info lookup so it cannot post a dialog into the destroyed activity.
   */
  @Override
  protected void onDestroy() {
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Stop and share work without a playlist, while the repeat items need one. The shuffle items
   * apply their mode but report unhandled, so the superclass also receives them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean isHandled = true;
    switch (menuItem.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          Intent intent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        isHandled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        isHandled = true;
        break;

      // The list position is saved first, then the playlist is rebuilt from resources with the
      // refresh animation running.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        isHandled = true;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        isHandled = false;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        isHandled = false;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          isHandled = true;
        } else {
          isHandled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          isHandled = true;
        } else {
          isHandled = false;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          isHandled = true;
        } else {
          isHandled = false;
        }
        break;

      case R.id.share:
        String message = "";
        // Sharing prefers the service's loaded track, skipping the no_track placeholder, then the
        // playlist's current item, and finally the name resolved from sourceId.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getCurrentTitle();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }
          AudioItem item = audioService.getCurrentItem();
          if (item != null && item.isShareable()) {
            if (message.length() > 0) {
              message = message + " ";
            }
            message = message + item.path;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            message = buildNowPlayingText(item);
          }
        }
        // Falls back to the source name when neither the service nor the playlist gave any text.
        if (message.length() == 0) {
          String defaultStationName = StringResolver.getSourceName(this, sourceId);
          message = getString(R.string.listening_to, defaultStationName);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        isHandled = true;
        break;

      default:
        isHandled = false;
        break;
    }

    if (!isHandled) {
      return super.onOptionsItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Each dialog is created once per id and reused; removeDialog discards it. The info dialog's OK
   * button and cancel clear showingTrackInfo. Cancelling the progress dialog cancels the running
   * task and drops the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      default:
        dialog = super.onCreateDialog(id);
        break;

      case DIALOG_TRACK_INFO:
        trackInfoView =
            LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingTrack = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = progressDialog;
        break;
    }
    return dialog;
  }

  /**
   * Fills the track info dialog's views from the trackInfo fields while it is showing.
   */
  void updateTrackInfo() {
      // Each optional section, artist, album, year, stream and description, shows its heading,
      // rule and text only when the value is non-empty. The title falls back to
      // track_has_no_title.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        View header = trackInfoView.findViewById(R.id.artist_heading);
        View rule = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (rule != null) {
            rule.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (rule != null) {
            rule.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        header = trackInfoView.findViewById(R.id.album_heading);
        rule = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (rule != null) {
            rule.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (rule != null) {
            rule.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        header = trackInfoView.findViewById(R.id.year_heading);
        rule = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (rule != null) {
            rule.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (rule != null) {
            rule.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        header = trackInfoView.findViewById(R.id.shoutcast_heading);
        rule = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (rule != null) {
            rule.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (rule != null) {
            rule.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        header = trackInfoView.findViewById(R.id.description_heading);
        rule = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }
          if (rule != null) {
            rule.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the text has been laid out; a scroll made
              // before layout would have no effect.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }
          if (rule != null) {
            rule.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // The info dialog is refilled from the fields on each showing, so a reused dialog never shows
    // an old track.
    if (id == DIALOG_TRACK_INFO) {
      updateTrackInfo();
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // The track is read from pendingTrack, which is set by the context menu or restored from the
      // saved state. Live items fetch stream metadata, assets are read from the APK, and
      // everything else goes through HtmlFetchTask. The result reaches showTrackInfo in every
      // case.
      final AudioItem track = pendingTrack;
      if (track != null) {
        if (track.trackType.isLive()) {
          // A live stream is read again only when its path is not the last one that failed.
          // READ_CANCELED shows nothing. READ_ERROR records the path and still shows the dialog
          // with whatever info arrived.
          if (isNewHtml(track.path)) {
            pendingTrack = track;
            ProcessMetadataTask.ProcessMetadataListener listener = new ProcessMetadataTask.ProcessMetadataListener() {
              @Override
              public void onProcessMetadataComplete(int status, ShoutcastInfo info) {
                if (status == ProcessMetadataTask.READ_CANCELED) {
                  return;
                }
                if (status == ProcessMetadataTask.READ_ERROR) {
                  lastHtml = track.path;
                }
                showTrackInfo(track, info);
              }
            };
            ProcessMetadataTask fetchMetadataTask = new ProcessMetadataTask(listener);
            currentTask = fetchMetadataTask;
            fetchMetadataTask.execute(new String[] { track.path });
            return;
          }
          // A stream that failed before skips the read and shows the unknown marker, so the dialog
          // has no listener lines.
          showTrackInfo(track, ShoutcastInfo.unknown());
          return;
        }
        pendingTrack = track;
        // The listener ignores the fetched TrackInfo and shows the item's own title and comment
        // with the unknown marker.
        HtmlFetchTask.FetchListener infoResultListener = new HtmlFetchTask.FetchListener() {
          @Override
          public void onFetchComplete(TrackInfo info) {
            showTrackInfo(track, ShoutcastInfo.unknown());
          }
        };
        // Asset paths are joined with the playlist's working directory: folder "f" and path
        // "a.mp3" give "f/a.mp3". With a null or empty folder, the path is used alone. If the
        // asset cannot be opened, the lookup is dropped and the dialog still appears.
        if (track.isAsset()) {
          AssetInfoTask assetMetadataTask = new AssetInfoTask(infoResultListener);
          currentTask = assetMetadataTask;
          try {
            String fileName = track.path;
            String folder = playlist.workingDirectory;
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            currentTask = null;
            pendingTrack = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  showTrackInfo(track, ShoutcastInfo.unknown());
                }
              });
            }
            return;
          }
        }
        HtmlFetchTask remoteMetadataTask = new HtmlFetchTask(infoResultListener);
        currentTask = remoteMetadataTask;
        remoteMetadataTask.execute(new String[] { track.path });
        return;
      }
      // No pending track means nothing to look up, so the progress dialog is removed and an error
      // toast shown, after the current dialog preparation finishes.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(Audio365517.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Saves the list position and playback state each time the screen loses focus.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * For an expandable playlist, the manager's last status decides: EXPANDED rebuilds from
   * resources again, and SAVED reloads the file with the one-day age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio365517_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(REFRESH_TIMEOUT_MILLISECS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that the activity is being kept for a configuration change; onPause resets the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the live dialog only while it is showing; otherwise the earlier
   * value is not written at all.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrack != null) {
      outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
    }
    outState.putString(KEY_LAST_HTML, lastHtml);
    outState.putBoolean(KEY_IS_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes; repeat defaults to
   * the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
      if (shuffleSubmenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int itemId;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          itemId = R.id.shuffle_mode_off;
        } else
          itemId = R.id.shuffle_mode_on;
        MenuItem shuffleItem = shuffleSubmenu.findItem(itemId);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu repeatSubmenu = repeatMenu.getSubMenu();
      if (repeatSubmenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem repeatItem = repeatSubmenu.findItem(itemId);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * A grant for one of the three codes sets the sound on the row stored in pendingRequestArg.
   * Denial does nothing. The pending request is cleared for every code, including ones passed to
   * the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int grantResults[]) {
    switch (requestCode) {
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;

      case PERMISSION_REQUEST_RINGTONE_SET:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case PERMISSION_REQUEST_NOTIFICATION_SOUND_SET:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case PERMISSION_REQUEST_ALARM_SOUND_SET:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
        }
        break;
    }
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  /**
   * Binds to AudioService with a START intent unless a bind is done or pending. It registers the
   * three local receivers only when their fields are null, which onStop restores, so each start
   * registers each receiver once. The controls are then refreshed.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlaybackMode(this);

    if (!serviceBound && !serviceStarted) {
      serviceStarted = true;
      Intent intent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zennolio.ekonomi.sabyan.el.oum.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.zennolio.ekonomi.sabyan.el.oum.Audio365517.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365517.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.zennolio.ekonomi.sabyan.el.oum.Audio365517.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    updateSeekBarAndControls();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving. It cancels cache syncing,
   * unbinds the service and unregisters the receivers. The cached title view and seek bar are
   * dropped so onStart looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio365517_PlaylistManager.isSaving(this))
      savePlaylist();
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Clearing both flags lets onStart bind again after a restart.
    if (serviceBound || serviceStarted) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceStarted = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * A real background colour is applied to the controls layout. The text and icon colours are
   * reapplied from the given primary colour, which may itself be the sentinel.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
    if (backgroundColor != TOOLBAR_DEFAULT_COLOR) {
      toolbarColor = backgroundColor;
      LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(primaryColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Back from the write-settings screen: if writing is now allowed and a request is stored,
   * storage permission is checked next. Otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRequestArg != -1) {
          saveWithPermission(pendingRequestCode, pendingRequestArg);
        }
      } else {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * LOADED and EXPANDED replace the activity's playlist with the manager's result and apply the
   * stored modes. The service keeps its place through syncServicePlaylist, and the list and
   * indicators are refreshed. Whether the service had no playlist or the old one is checked before
   * the swap, and in that case the service gets the new list outright. Only LOADED saves the list
   * again; only EXPANDED stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean isPendingSameAsCurrent = false;
        if (audioService != null) {
          if (audioService.getPlaylist() == null ||
              audioService.getPlaylist().isSameAs(playlist)) {
            isPendingSameAsCurrent = true;
          }
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist pendingPlaylist = Audio365517_PlaylistManager.getCurrentPlaylist();
        if (pendingPlaylist != null) {
          playlist = pendingPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          savePlaylist();
          if (isPendingSameAsCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBarAndControls();
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.zennolio.ekonomi.sabyan.el.oum.Audio365517.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean isPendingSameAsCurrent = false;
        if (audioService != null) {
          if (audioService.getPlaylist() == null ||
              audioService.getPlaylist().isSameAs(playlist)) {
            isPendingSameAsCurrent = true;
          }
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist pendingPlaylist = Audio365517_PlaylistManager.getCurrentPlaylist();
        if (pendingPlaylist != null) {
          playlist = pendingPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          if (isPendingSameAsCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
      } else if (!"com.zennolio.ekonomi.sabyan.el.oum.Audio365517.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)
          && "com.zennolio.ekonomi.sabyan.el.oum.Audio365517.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The ERROR broadcast carries a PlaylistStatus name, and Enum.valueOf throws for unknown
        // names. Only ERROR_EXPANDING changes the screen, by stopping the refresh animation.
        String statusValue =
            intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.STATUS");
        if (statusValue != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Broadcasts are ignored while the service plays another playlist. STATE_CHANGED updates the
   * buttons, blinking and title per state and redraws the rows. POSITION_CHANGED moves the seek
   * bar. NOW_PLAYING_TEXT_CHANGED replaces the title, using no_track for empty text. ERROR shows
   * its message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.zennolio.ekonomi.sabyan.el.oum.broadcast.STATE_CHANGED".equals(action)) {
        String playerState =
            intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.STATE");
        intent.getIntExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYER_TYPE", 0);
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);
        switch (state) {
          // Preparing already shows the pause button and a zeroed position before the track
          // actually starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getCurrentTitle());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // A stopped track clears a real title but leaves the no_track placeholder in place.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            updateSeekBarAndControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // Paused shows the play button and blinks the time label until playing resumes or the
          // track stops.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.zennolio.ekonomi.sabyan.el.oum.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition =
              intent.getIntExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormat.format(seekPosition));
        }
        return;
      }
      if ("com.zennolio.ekonomi.sabyan.el.oum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText =
            intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText != null && nowPlayingText.length() != 0) {
          // A now-playing text that arrives after the service stopped blanks a real title instead
          // of showing stale text.
          if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        } else {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
        return;
      }
      // TRACK_CHANGED needs no action here; only ERROR sets the message as the title.
      if (!"com.zennolio.ekonomi.sabyan.el.oum.broadcast.TRACK_CHANGED".equals(action)
          && "com.zennolio.ekonomi.sabyan.el.oum.broadcast.ERROR".equals(action)) {
        String errorMessage =
            intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache state of every playlist item in line with the files on disk and the player state.
  final class CacheSyncTask extends AsyncTask {
    /**
     * The activity whose playlist, services and list are read and updated from the background
     * thread.
     */
    Audio365517 activity;

    /**
     * Walks every item while not cancelled. A flagged cached item keeps its flag only when Wi-Fi
     * is connected and the file exists. An unflagged DOWNLOADED item becomes flagged under the
     * same condition, or NONE otherwise. QUEUED remote non-live items start downloading when
     * mobile data is allowed. PLAYING or STREAMING items that are not the service's current track
     * become STOPPED. Returns whether any state was changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist myPlaylist = activity.playlist;
      boolean dataChanged = false;
      if (myPlaylist != null && activity.cacheService != null) {
        boolean wifiOnly = NetworkUtils.isWifiConnected();
        boolean isAutoDownloadEnabled = NetworkUtils.isMobileAllowed();
        if (activity.audioService != null) {
          boolean isPlayback = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another playlist, the empty item stands in for the current
          // track, so no row here matches it.
          AudioItem currentItem = isPlayback ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.path;
              boolean isCurrentTrack = item.isSameAs(currentItem);
              if (activity.cacheService.isDownloaded(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // A flagged item stays flagged only while Wi-Fi is connected and its cached file
                // exists; otherwise the flag is cleared.
                if (cacheItem.cacheFlag) {
                  if (!(wifiOnly && activity.isCachedFilePresent(cacheItem.filePath))) {
                    activity.cacheService.setDownloaded(url, false);
                    dataChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (wifiOnly && activity.isCachedFilePresent(cacheItem.filePath)) {
                    activity.cacheService.setDownloaded(url, true);
                  } else {
                    activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                  }
                  dataChanged = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                if (isAutoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote() && !item.trackType.isLive()) {
                    activity.cacheService.downloadFile(item.path);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!isPlayback || !isCurrentTrack)) {
                  activity.cacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                  dataChanged = true;
                }
              }
              // The current track's cache state follows the player: STREAMING or PLAYING while
              // playing, PAUSED when paused. In any other state the item is skipped without a
              // change.
              if (isPlayback && isCurrentTrack) {
                CacheItem.CacheState newStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.updateStatus(url, newStatus);
                dataChanged = true;
              }
            }
          }
        } else {
          // Without a service, only the flag and DOWNLOADED reconciliation runs; playback states
          // are left as they are.
          int count = activity.playlist.size();
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.path;
              if (activity.cacheService.isDownloaded(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.cacheFlag) {
                  if (wifiOnly && activity.isCachedFilePresent(cacheItem.filePath)) {
                    continue;
                  }
                  activity.cacheService.setDownloaded(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (wifiOnly && activity.isCachedFilePresent(cacheItem.filePath)) {
                    activity.cacheService.setDownloaded(url, true);
                  } else {
                    activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                dataChanged = true;
              }
            }
          }
        }
      }
      return new Boolean(dataChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws the list only when something changed and the task was not cancelled, so a stopped
     * screen is not touched.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean dataChanged = (Boolean) result;
      if (!isCancelled() && dataChanged.booleanValue() && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}

/*
 * An audio playlist screen that plays tracks through a bound AudioService and mirrors the player's
 * state in its controls, track list and track-info dialog. Local broadcasts come from three
 * senders: the audio service, the ringtone service and Audio470227_PlaylistManager. The manager's
 * loaded or expanded playlist replaces the `playlist` field and is passed to the service. Shuffle
 * and repeat modes are kept in shared preferences and applied to both the local and the service
 * playlist. Ringtone actions pass through the write-settings check and then the storage
 * permission. The pending type and index fields carry the request across those asynchronous steps.
 * The track-info flow shows a progress dialog whose onPrepareDialog starts a background load and
 * then swaps in the info dialog.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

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

/**
 * The activity acts as its own listener: the buttons call onClick, and the PlaylistAdapter built
 * in refreshList gets `this` for row clicks and for building each row's context menu.
 */
public class Audio470227 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Request code passed to startActivityForResult for the system write-settings screen.
     * onActivityResult matches on it to resume a pending ringtone request.
     */
    private static final int PICK_WRITE_SETTINGS_DIALOG = 50;

    /**
     * Context-menu group ids. onItemContextMenu uses the track position as the item id, so
     * onContextItemSelected switches on the group and reads the position from the item id. The
     * three SET_AS values are also the runtime-permission request codes, which is how
     * onRequestPermissionsResult knows which ringtone type to apply.
     */
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION = 2;
    private static final int SET_AS_ALARM = 3;
    private static final int SHARE = 4;
    private static final int INFO = 6;
    /**
     * Group ids for download, cache and playback actions. Each has a case in onContextItemSelected
     * that takes the track position from the menu item id.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD_TO_PHONE = 12;
    private static final int STOP_DOWNLOAD = 13;
    private static final int PLAY_STREAM = 14;
    private static final int PLAY_TRACK = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int STOP_AT_START = 18;
    private static final int DELETE_FROM_PHONE = 19;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. They are a separate
     * number space from the menu groups, so TRACK_INFO_DIALOG and SET_AS_NOTIFICATION sharing the
     * value 2 does not clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    private static boolean defaultEnabled = true;

    /**
     * Static, so one checker serves every instance of this screen. isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate. onStart and onStop use it to register and unregister the three
     * receivers, so it must be set before onStart runs.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Each receiver field is non-null exactly while it is registered. onStart registers only when
     * the field is null, and onStop unregisters it and nulls it, so registrations stay paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set only from a toolbar swatch that is not opaque white. It is then painted as the
     * background of the music controls.
     */
    private int toolbarColor;  // toolbar swatch color
    /**
     * -1 means not yet resolved. onCreate fills it from StringResolver, and the share paths use it
     * for the fallback "listening to" source name.
     */
    int sourceId = -1;

    /**
     * Hold the ringtone type and track index while the permission dialogs and system screens are
     * up. -1 means nothing is pending. Every cancel, negative button, denial and completion resets
     * both fields.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Looked up lazily by the setters. onStop nulls titleView and seekBar, and playTrack nulls
     * titleView, so the next update looks the views up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * A single Toast is reused, so a new message replaces the shown text instead of queuing
     * another toast.
     */
    private Toast toast = null;

    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stopped player's title should be blanked.
     */
    private String statusText;

    /**
     * Tints for the controls. Both start as a translucent white and are replaced by
     * applyToolbarColor once the toolbar theme or swatch is known.
     */
    private int activeColor = 0xDFFFFFFF;  // track title, current playback time
    private int inactiveColor = 0xDFFFFFFF;  // shuffle, repeat

    /**
     * serviceBound turns true only when the connection arrives. serviceStartRequested is set as
     * soon as bindService is called, so onStart does not bind twice and onStop unbinds even before
     * the connection has arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * Feature switches. They gate both the context-menu entries and the matching cases in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; otherwise the item is
     * removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Created with the activity on the main thread. Background-load callbacks post their dialog
     * work through it so that work runs on the main looper.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Restored from the saved state and recomputed in onCreate. When true, the playlist goes
     * through the manager's load and expand path, is saved in onStop and is reloaded or
     * re-expanded in onRestart.
     */
    private boolean playlistExpandable;  // need the playlist manager
    /**
     * Also saved in the instance state. When false, onCreateOptionsMenu removes the refresh item
     * and clears refreshItem.
     */
    private boolean needRefresh;  // show refresh item in options
    /**
     * Remembers a request to show refresh progress made before the menu existed.
     * onCreateOptionsMenu applies it once the refresh item is available.
     */
    private boolean showRefreshProgress;  // show progress icon in action bar

    /**
     * Requests playing track 0 once both the playlist and the service are ready. onCreate clears
     * it, and refreshList and onServiceConnected clear it after acting on it.
     */
    private boolean pendingAutoPlay;

    /**
     * Non-null only while the inflated menu keeps the refresh entry. start/stopRefreshProgress
     * expand or collapse its action view.
     */
    private MenuItem refreshItem;

    /**
     * Can be replaced by the service's own Playlist object when it holds the same tracks, or by
     * the manager's loaded or expanded playlist. Code that compares or shares playlists must
     * re-read this field rather than keep an old reference.
     */
    private Playlist playlist;  // current playlist

    /**
     * Backing values for the track-info dialog. They are saved in onSaveInstanceState and restored
     * in onCreate, so the dialog can be refilled after recreation. showingTrackInfo must be true
     * for updateTrackInfo to write them into the views.
     */
    int trackInfoScrollY;
    String  trackInfoTitle;
    String  trackInfoAlbum;
    String  trackInfoArtist;
    String  trackInfoYear;
    String  trackInfoShoutcast;
    String  trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose info is being loaded. A non-null value makes onPrepareDialog(PROGRESS_DIALOG)
     * start a load, and it is parcelled into the saved state so the load restarts after
     * recreation.
     */
    AudioItem  pendingItem;
    /**
     * The running info load. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when the load reports back.
     */
    InfoLoadTask  infoLoadTask;
    /**
     * Path of the last live stream whose metadata read failed. isNewHtml compares against it, so a
     * second info request for that stream shows unknown metadata without reading again.
     */
    volatile String lastBadHtml;
    /**
     * Inflated each time onCreateDialog builds the info dialog. updateTrackInfo and
     * onSaveInstanceState need it for filling the fields and for reading the scroll offset.
     */
    private View trackInfoView;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController cacheController;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy. Most callers
     * null-check it because the binder reference can yield null.
     */
    private AudioService audioService;
    /**
     * On connection, the screen first refreshes its controls, then reconciles the service's
     * playlist with its own, then runs any pending auto-play, and finally repaints the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // serviceReference.get() can return null, so every later use below checks audioService
            // first.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the seek bar, times and title reflect
            // whatever the service was already doing.
            updateControls();

            // Restores the paused-time blink, which is lost when the activity restarts while the
            // service is paused on this playlist.
            if(audioService!=null && isCurrentPlaying()) {
                final AudioService.PlayerState playerState = audioService.getPlayerState();
                if(playerState== AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }

            // If the service has no tracks, it takes this playlist. If it has the same playlist,
            // this screen adopts the service's object so both sides share one current index and
            // state. A different playlist in the service is left playing untouched.
            if(playlist!=null && audioService!=null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist==null || servicePlaylist.size()==0) {
                    // Initialize the service playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.isSameAs(servicePlaylist)) {
                    // Switch to the already loaded playlist.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // The adapter must point at the adopted object too, or the rows would show the
                    // old object's current index.
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(adapter!=null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launch intent wins over pendingAutoPlay. Both are
                // cleared afterwards, so a later reconnect does not start playback again.
                if(autoPlayTrack>=0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if(pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Paints the shuffle and repeat icons from the stored preferences, whether or not a
            // playlist was reconciled.
            applyModes();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connection, the cache service first has setCurrentFile called with "audio_cache.dat",
     * then startMergeLoad with this screen's own "Audio470227_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startMergeLoad("Audio470227_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // With the cache service gone, the controller tied to it is dropped as well.
            cacheController = null;
        }
    };

    /**
     * autoPlayTrack is the "AutoPlayTrack" intent extra, where -1 means none. lastRotation records
     * the display rotation at creation.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;

    /**
     * Each run shows or hides the current-time view and then flips blinkOn. Starting from false,
     * the first run hides the time, the second shows it, and so on.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView!=null) {
                if(blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    /**
     * Starting and stopping the blink is delegated to the blinker; stopBlinking also forces the
     * time view back to visible.
     */
    private void startBlinking() {
        if(blinker!=null)
            blinker.start();
    }

    private void stopBlinking() {
        if(blinker!=null && currentTimeView!=null) {
            blinker.stop();
            // Forced visible so a stop halfway through a blink cycle does not leave the time
            // hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text. Example: title "Song", artist "Band", year "1999" and no album give
     * "Song (Band, 1999)". A shareable item then gets a space and its path. Without a title the
     * path alone is used, and with neither an empty string, which is not wrapped in
     * listening_to.
     */
    private String describeItem(AudioItem item) {
        String info = "";
        if(item!=null && item.title!=null && item.title.length()>0) {
            info = item.title;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;
            final boolean hasArtist = artist!=null && artist.length()>0;
            final boolean hasAlbum = album!=null && album.length()>0;
            final boolean hasYear = year!=null && year.length()>0;

            // Other combinations follow the same comma joining. Example: no artist, album "A" and
            // year "2001" give "Song (A, 2001)", and a year alone gives "Song (2001)".
            if(hasArtist || hasAlbum || hasYear) {
                info += " (";
                if(hasArtist) {
                    info += artist;
                    if(hasAlbum) {
                        info += ", " + album;
                    }
                    if(hasYear) {
                        info += ", " + year;
                    }
                }
                else if(hasAlbum) {
                    info += album;
                    if(hasYear) {
                        info += ", " + year;
                    }
                }
                else if(hasYear) {
                    info += year;
                }
                info += ")";
            }

            // A shareable item gets a space and then its path appended, as described in the
            // method's comment.
            if(item.isShareable()) {
                if(info.length()>0)
                    info += " ";
                info += item.path;
            }
        }
        else if(item!=null && item.path!=null && item.path.length()>0) {
            info = item.path;
        }
        // An empty result is returned unwrapped, so callers can detect it and fall back to the
        // source name.
        return info.length()>0? getString(R.string.listening_to, info): "";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) reported for a row being
        // removed, are ignored.
        if(position<0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // The menu is built only for a valid index. The item id of each entry is the track
        // position and the group id is the action, which onContextItemSelected relies on.
        if(playlist!=null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if(item!=null) {
                // Uses the item's title as the menu header, and only a non-null item gets the
                // track-info entry.
                menu.setHeaderTitle(item.title);

                menu.add(INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry additionally needs a telephony-capable device. setAsRingtone
            // checks this again before starting the service.
            if(ringtoneEnabled && isCellularCapable()) {
                menu.add(SET_AS_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled) {
                menu.add(SET_AS_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled) {
                menu.add(SET_AS_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled) {
                menu.add(SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio470227_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The same click listener serves both buttons and tells them apart by `which`. The cancel
     * listener covers dismissing with back or an outside touch, so every exit path reaches one of
     * the two.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * On API 23 and above, writing system settings needs the user's grant through
     * Settings.System.canWrite. Below that level, the manifest grants it.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;  // automatically granted for API < 23
        }
    }

    /**
     * Stores the pending request before leaving for the system screen, because the only thing that
     * returns is the request code in onActivityResult.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     switch(which) {
                                         case DialogInterface.BUTTON_POSITIVE:
                                             {
                                                 final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                 // The package URI makes the settings screen open
                                                 // directly on this app's own toggle.
                                                 intent.setData(Uri.parse("package:com.zennolio.ekonomi.sabyan.el.oum"));
                                                 startActivityForResult(intent, PICK_WRITE_SETTINGS_DIALOG);
                                                 break;
                                             }
                                         default:
                                             pendingPermissionType = -1;
                                             pendingTrackIndex = -1;
                                             break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {
                                     pendingPermissionType = -1;
                                     pendingTrackIndex = -1;
                                 }
                             });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case PICK_WRITE_SETTINGS_DIALOG:
                // The result code is not used; the permission is checked again, because the user
                // can return from the screen with or without flipping the toggle.
                if(canWriteSettings()) {
                    // Both values must still be set. A cancel in the explanation dialog resets
                    // them to -1, so nothing resumes in that case.
                    if(pendingPermissionType!=-1 && pendingTrackIndex!=-1) {
                        ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Forwarded to the superclass for request codes this switch does not handle.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Continues a ringtone request after write settings is confirmed. The ringtone type doubles as
     * the permission request code, so onRequestPermissionsResult can map the result back, while
     * the track index waits in pendingTrackIndex.
     */
    private void ensureStoragePermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // Three outcomes: explain and then ask, ask directly, or act at once when storage access
        // is already granted.
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
            // Android asks for an explanation after an earlier denial, so the explanation dialog
            // comes first and the request only follows a positive answer.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                             switch(which) {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     // The request code is read from
                                                     // pendingPermissionType at click time, which still
                                                     // holds the type passed in above.
                                                     ActivityCompat.requestPermissions(Audio470227.this,
                                                                                       new String[] {
                                                                                           android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                                       },
                                                                                       pendingPermissionType);
                                                     break;
                                                 default:
                                                     pendingPermissionType = -1;
                                                     pendingTrackIndex = -1;
                                                     break;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialog) {
                                             pendingPermissionType = -1;
                                             pendingTrackIndex = -1;
                                         }
                                     });
            }
            else {
                // Request directly if we can't ask why.
                ActivityCompat.requestPermissions(this,
                                                  new String[] {
                                                      android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                  },
                                                  type);
            }
        }
        else {
            // The permission was already granted.
            switch(type) {
                // Maps the menu group to the RingtoneManager type. Example: SET_AS_ALARM (3) sets
                // TYPE_ALARM on the track at trackIndex.
                case SET_AS_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after acting immediately, so a later onActivityResult cannot repeat the
            // request.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the SET_AS groups used in ensureStoragePermission. An empty
     * grantResults array, which an interrupted request can give, falls through without acting.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case SET_AS_RINGTONE:
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_AS_NOTIFICATION:
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_AS_ALARM:
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset for every request code, including the ones passed to the superclass, which ends
        // any pending ringtone request.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores it, and
     * shows a toast only when the caller passes text; the menu path passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String info) {
        if(audioService!=null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist!=null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences settings = getAppPreferences();
        if(settings!=null) {
            final SharedPreferences.Editor editor = settings.edit();
            if(editor!=null) {
                // Stored as the enum name, which getRepeatModeValue reads back with valueOf. A
                // renamed constant would make a stored value unreadable.
                editor.putString(PREF_REPEAT_MODE, mode.name());
                // commit() writes synchronously, so an immediate getRepeatModeValue sees the new
                // value.
                editor.commit();
            }
        }

        if(info!=null && info.length()>0)
            showToast(info);
    }

    /**
     * The local playlist is shuffled first. The service's playlist is shuffled separately only
     * when its tracks differ, so the two are not reshuffled independently when they hold the same
     * tracks.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String info) {
        if(playlist!=null) {
            playlist.shuffleMode = mode;
            if(mode== Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // When onServiceConnected adopted the service's object, servicePlaylist and playlist are
        // the same object. hasSameTracks is then true, so the one shuffle above is the only one
        // applied.
        final Playlist servicePlaylist = audioService!=null? audioService.getPlaylist(): null;
        if(servicePlaylist!=null) {
            servicePlaylist.shuffleMode = mode;
            if(mode== Playlist.ShuffleMode.SHUFFLE) {
                if(playlist==null || !servicePlaylist.hasSameTracks(playlist)) {
                    // Shuffle only if the service playlist's tracks differ from ours.
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        final SharedPreferences settings = getAppPreferences();
        if(settings!=null) {
            final SharedPreferences.Editor editor = settings.edit();
            if(editor!=null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if(info!=null && info.length()>0)
            showToast(info);
    }

    /**
     * ALL_TRACKS and OFF share the plain repeat icon and differ only in tint. ONE_TRACK switches
     * to the repeat-one icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if(v!=null) {
            switch(mode) {
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // The activeColor filter is the one left applied, since each setColorFilter
                    // call replaces the previous filter.
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only re-tints and keeps the current drawable. Every other mode resets the drawable
     * to the shuffle icon and applies the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(ib!=null) {
            switch(mode) {
                case SHUFFLE:
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A null TelephonyManager counts as capable; only PHONE_TYPE_NONE returns false. Example: a
     * Wi-Fi-only tablet reports PHONE_TYPE_NONE, so it gets no ringtone menu entry.
     */
    private boolean isCellularCapable() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(!"com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the live
     * playback state. It returns whether any record changed, so onPostExecute can refresh the
     * list. It reads the owner's fields from the worker thread and dereferences owner, so owner
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio470227 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;
            if(owner.playlist!=null && owner.audioCacheService!=null) {
                // Cached files count only on Wi-Fi. Example: with no Wi-Fi, allowCache is false,
                // so every flagged record is unflagged and every DOWNLOADED record is reset to
                // NONE.
                final boolean allowCache = NetworkUtils.isWifiConnected();
                final boolean allowStream = NetworkUtils.isMobileAllowed();

                if(owner.audioService!=null) {
                    // Playback state can only be corrected when the service holds this playlist.
                    // Otherwise savedItem is AudioItem.empty() and isCurrentItem is computed
                    // against it.
                    final boolean currentPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    final AudioItem savedItem = currentPlaying?
                        owner.audioService.getCurrentItem(): AudioItem.empty();
                    final int n = owner.playlist.size();
                    for(int i=0; i<n; ++i) {
                        // Checked on each item, so onStop's cancel(true) ends the walk early.
                        if(isCancelled())
                            break;

                        final AudioItem item = owner.playlist.getItem(i);
                        if(item!=null) {
                            final String uri = item.path;
                            final boolean isCurrentItem = item.isSameAs(savedItem);

                            if(owner.audioCacheService.isCached(uri)) {
                                // getItem is expected to return a record once isCached is
                                // true.
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                if(cacheItem.cacheFlag) {
                                    // If the cache flag is set but the file isn't cached, unset it.
                                    if(!(allowCache && owner.isFileCached(cacheItem.filePath))) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                else if(cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item is flagged as cached only if its file is usable,
                                    // otherwise its state is reset.
                                    if(allowCache && owner.isFileCached(cacheItem.filePath)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }

                                // Queued downloads start only when mobile streaming is allowed,
                                // and live or local items are never queued for download here.
                                final CacheItem.CacheState state = cacheItem.state;
                                if(allowStream && state==CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads of remote, non-live items.
                                    if(item.isRemote() && !item.trackType.isLive()) {
                                        owner.audioCacheService.downloadFile(item.path);
                                    }
                                }
                                else if(state==CacheItem.CacheState.PLAYING || state==CacheItem.CacheState.STREAMING) {
                                    // Marked as playing but not actually playing: mark as stopped.
                                    if(!currentPlaying || !isCurrentItem) {
                                        // A record left PLAYING or STREAMING is marked STOPPED
                                        // unless it is the service's current item on this
                                        // playlist.
                                        owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // Make sure the currently playing track has its status updated.
                            if(currentPlaying && isCurrentItem) {
                                // The service's live state overrides the record: STREAMING or
                                // PLAYING depending on isStreaming, PAUSED when paused, and
                                // nothing is changed when it is neither.
                                if(owner.audioService.isPlaying()) {
                                    owner.audioCacheService.updateStatus(uri, owner.audioService.isStreaming()?
                                                                              CacheItem.CacheState.STREAMING: CacheItem.CacheState.PLAYING);
                                    needUpdate = true;
                                }
                                else if(owner.audioService.isPaused()) {
                                    owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the file checks run, and playback marks
                    // are left as they are.
                    final int n = owner.playlist.size();
                    for(int i=0; i<n; ++i) {
                        if(isCancelled())
                            break;

                        final AudioItem item = owner.playlist.getItem(i);
                        if(item!=null) {
                            final String uri = item.path;
                            if(owner.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                if(cacheItem.cacheFlag) {
                                    // If the cache flag is set but the file isn't cached, unset it.
                                    if(!(allowCache && owner.isFileCached(cacheItem.filePath))) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                else if(cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item is flagged as cached only if its file is usable,
                                    // otherwise its state is reset.
                                    if(allowCache && owner.isFileCached(cacheItem.filePath)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because AsyncTask is used here without type parameters, so the result travels
            // as an Object and onPostExecute casts it back.
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean syncd = (Boolean) result;
            // A cancelled task or an unchanged cache skips the refresh. A change redraws the whole
            // list, because which rows changed is not tracked.
            if(!isCancelled() && syncd && owner.recyclerView!=null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The audio service is shared, so state and position broadcasts about another playlist
            // must not drive this screen's controls.
            if(!isCurrentPlaying()) {
                // The service is not playing this playlist, so ignore its notifications.
                return;
            }

            if("com.zennolio.ekonomi.sabyan.el.oum.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.STATE");
                intent.getIntExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYER_TYPE", 0);
                // The extra must name an AudioService.PlayerState constant exactly; Enum.valueOf
                // throws on any other name and on null.
                final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);

                switch(playerState) {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows, any blink stops, and the position reads zero.
                    case Preparing:
                        {
                            if(audioService!=null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if(seekBar!=null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                        }
                        break;
                    // Blanks the title after a stop unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();

                        if(statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateControls re-reads duration and position and restarts the
                    // once-per-second progress polling.
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Shows the play button and blinks the current time while paused.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Redraws the rows so their per-track state reflects the new player state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.zennolio.ekonomi.sabyan.el.oum.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar!=null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // updateControls sets from the service duration, and is formatted with
                    // TimeFormat for the label.
                    final int seekPosition = intent.getIntExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if("com.zennolio.ekonomi.sabyan.el.oum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. When the service is stopped and the title is
                // something other than no_track, the new text is blanked, the same way the Stopped
                // case clears it.
                if(text==null || text.length()==0) {
                    text = getString(R.string.no_track);
                }
                else if(audioService!=null) {
                    final AudioService.PlayerState playerState = audioService.getPlayerState();
                    if(playerState== AudioService.PlayerState.Stopped) {
                        if(statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if("com.zennolio.ekonomi.sabyan.el.oum.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.zennolio.ekonomi.sabyan.el.oum.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title area in place of the track title; a null message
                // leaves the title as it is.
                final String errorMessage = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.ERROR_MESSAGE");
                if(errorMessage!=null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED install its current playlist,
     * NOT_LOADED starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, so it asks whether the service was free
                // or holding the old playlist. That decides whether the service receives the new
                // one.
                boolean sameService = audioService!=null &&
                    (audioService.getPlaylist()==null ||
                     audioService.getPlaylist().isSameAs(playlist));

                // The stored modes override whatever the loaded playlist carried, so preferences
                // win.
                final Playlist.RepeatMode repeatMode = getRepeatModeValue();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeValue();

                Playlist loadedPlaylist = Audio470227_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist!=null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keeps the service's current track in the new object before the list is drawn
                    // from it.
                    syncPlaylist(playlist);

                    refreshList();
                    applyModes();

                    // A loaded playlist is written straight back through the manager with the
                    // modes just applied.
                    savePlaylistFile();

                    // Only a service that was free or playing this screen's previous playlist is
                    // switched to the new object.
                    if(sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Unlike the expanded case, a load also refreshes the controls and restores
                    // the paused blink.
                    updateControls();

                    if(audioService!=null && isCurrentPlaying()) {
                        final AudioService.PlayerState playerState = audioService.getPlayerState();
                        if(playerState== AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if("com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so it is rebuilt from the resource arrays,
                // which in turn sends PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if("com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as the loaded case. No save is sent here because the expand
                // request asked the manager to save after expanding.
                boolean sameService = audioService!=null &&
                    (audioService.getPlaylist()==null ||
                     audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatModeValue();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeValue();

                Playlist loadedPlaylist = Audio470227_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist!=null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();
                    applyModes();

                    if(sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner never outlives
                // the expansion.
                stopRefreshProgress();
            }
            else if("com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.STATUS");
                if(status!=null) {
                    // Status names must match PlaylistStatus constants. Only an expansion error
                    // affects the UI, by stopping the refresh spinner.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * False for null, and false for the path of the last failed read. Example: after a read of
     * path P fails, lastBadHtml is P, so isNewHtml(P) is false and no new read starts.
     */
    private boolean isNewHtml(final String html) {
        return html!=null && !html.equals(lastBadHtml);
    }

    /**
     * False with no cache service or an empty path. Otherwise it tests that the file at the
     * record's stored path exists.
     */
    private boolean isFileCached(final String path) {
        return audioCacheService!=null && path!=null && path.length()>0
            && new File(path).exists();
    }

    /**
     * Managed dialogs: the info dialog inflates a fresh view each time it is created, and closing
     * it by OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case TRACK_INFO_DIALOG:
                {
                    // Kept in a field so updateTrackInfo can fill it and onSaveInstanceState can
                    // read its scroll offset.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                    return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                           new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialogInterface, int which) {
                                   showingTrackInfo = false;
                               }
                           })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                }
            case PROGRESS_DIALOG:
                {
                    // An indeterminate spinner, because the info tasks report only completion.
                    final ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if(infoLoadTask!=null) {
                                infoLoadTask.cancel(true);  // set the thread interrupted flag
                                infoLoadTask = null;
                                pendingItem = null;
                                // Removing rather than dismissing makes the next showDialog create
                                // a new dialog and run onPrepareDialog again, which is where a
                                // load starts.
                                removeDialog(PROGRESS_DIALOG);
                            }
                        }
                    });
                    return dialog;
                }
        }
        return super.onCreateDialog(id);
    }

    /**
     * onPrepareDialog runs on every showDialog. For the progress dialog this is where the load for
     * pendingItem begins, so showing the dialog is what starts the work.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is refilled from the fields, and the progress dialog chooses a loader by
        // item kind.
        switch(id) {
            case TRACK_INFO_DIALOG:
                updateTrackInfo();
                break;
            case PROGRESS_DIALOG:
                if(pendingItem!=null) {
                    // Live streams use stream metadata (ProcessMetadataTask). Other tracks use the
                    // asset reader or HtmlFetchTask.
                    if(pendingItem.trackType.isLive()) {
                        // A stream whose last read failed goes straight to unknown metadata.
                        if(isNewHtml(pendingItem.path)) {
                            final AudioItem streamItem = pendingItem;
                            final ProcessMetadataTask.ProcessMetadataListener listener =
                                new ProcessMetadataTask.ProcessMetadataListener() {
                                    @Override
                                    public void onProcessMetadataComplete(int status, ShoutcastInfo metadata) {
                                        // Only READ_SUCCESS shows the dialog. READ_ERROR records
                                        // the path and then shares READ_CANCELED's cleanup and
                                        // failure toast. Other statuses are ignored.
                                        switch(status) {
                                            case ProcessMetadataTask.READ_SUCCESS:
                                                showTrackInfo(streamItem, metadata);
                                                break;
                                            case ProcessMetadataTask.READ_ERROR:
                                                lastBadHtml = streamItem.path;
                                                // Falls through to the failure toast.
                                            case ProcessMetadataTask.READ_CANCELED:
                                                infoLoadTask = null;
                                                pendingItem = null;
                                                if(handler!=null) {
                                                    // Dialog calls are posted, so they run on the main
                                                    // looper whichever thread delivers the callback.
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            removeDialog(PROGRESS_DIALOG);
                                                            final String getInfoFailed =
                                                                getString(R.string.get_stream_info_failed, streamItem.title);
                                                            showToast(getInfoFailed);
                                                        }
                                                    });
                                                }
                                                break;
                                        }
                                    }
                                };

                            // Stored before execute so a cancel from the progress dialog can reach
                            // it.
                            final ProcessMetadataTask metadataTask = new ProcessMetadataTask(listener);
                            infoLoadTask = metadataTask;
                            metadataTask.execute(new String[] {streamItem.path});
                        }
                        else {
                            // Shows the dialog from the item alone, with no network read.
                            showTrackInfo(pendingItem, ShoutcastInfo.unknown());
                        }
                    }
                    else {
                        final AudioItem trackItem = pendingItem;
                        // Null info or missing fields fall back: the title to the item's title,
                        // other fields to empty strings. The shoutcast section is always cleared,
                        // and the description comes from the item's comment.
                        final HtmlFetchTask.FetchListener listener = new HtmlFetchTask.FetchListener() {
                                @Override
                                public void onFetchComplete(final TrackInfo info) {
                                    infoLoadTask = null;
                                    pendingItem = null;
                                    if(handler!=null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(PROGRESS_DIALOG);
                                                // Example: info null and item title "Intro" give
                                                // title "Intro" with the artist, album and year rows
                                                // hidden.
                                                trackInfoTitle = info!=null && info.title!=null? info.title: trackItem.title;
                                                trackInfoArtist = info!=null? info.artist: "";
                                                trackInfoAlbum = info!=null? info.album: "";
                                                trackInfoYear = info!=null? info.year: "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = trackItem.comment;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(TRACK_INFO_DIALOG);
                                            }
                                        });
                                    }
                                }
                            };

                        // Bundled asset tracks are opened through the AssetManager; any other path
                        // goes to HtmlFetchTask.
                        if(trackItem.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoLoadTask = assetInfoTask;
                            try {
                                final String audioPath = trackItem.path;
                                // The path is relative to the playlist's working directory when
                                // one is set. Example: directory "audio" and path "a.mp3" open
                                // "audio/a.mp3".
                                final String workingDir = playlist.workingDirectory;
                                String audioFile = audioPath;
                                if(workingDir!=null && !"".equals(workingDir)) {
                                    audioFile = workingDir + "/" + audioPath;
                                }
                                // openFd throws IOException for a missing asset, which leads to
                                // the failure toast below.
                                assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(audioFile)});
                            }
                            catch(IOException e) {
                                // Clears the pending state before posting, so a recreated dialog
                                // does not retry the same failing asset.
                                e.printStackTrace();
                                infoLoadTask = null;
                                pendingItem = null;
                                if(handler!=null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                            final String getInfoFailed =
                                                getString(R.string.get_track_info_failed, trackItem.title);
                                            showToast(getInfoFailed);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // The track path is handed to the task as its only parameter.
                            final HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
                            infoLoadTask = htmlFetchTask;
                            htmlFetchTask.execute(new String[] {trackItem.path});
                        }
                    }
                }
                else {
                    // Nothing is pending, so the progress dialog is no longer needed.
                    if(handler!=null) {
                        // Posting defers the removal until showDialog has finished with this
                        // dialog.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Fills the info dialog's views from the trackInfo fields, once its view exists and
     * showingTrackInfo is set.
     */
    void updateTrackInfo() {
        // Both conditions are needed: the view only exists after onCreateDialog, and a closed
        // dialog must not be refilled.
        if(showingTrackInfo && trackInfoView!=null) {
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(titleTextView!=null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleTextView.setText(trackInfoTitle!=null && trackInfoTitle.length()>0?
                                          trackInfoTitle: getString(R.string.track_has_no_title));
                }
            }

            {
                // Each section's heading, rule and text show or hide together, so an empty field
                // leaves no orphan heading. The album, year, shoutcast and description blocks
                // below repeat this.
                final View heading = trackInfoView.findViewById(R.id.artist_heading);
                final View line = trackInfoView.findViewById(R.id.artist_line);
                final TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if(trackInfoArtist!=null && trackInfoArtist.length()>0) {
                    if(heading!=null) heading.setVisibility(View.VISIBLE);
                    if(line!=null) line.setVisibility(View.VISIBLE);
                    if(textView!=null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading!=null) heading.setVisibility(View.GONE);
                    if(line!=null) line.setVisibility(View.GONE);
                    if(textView!=null) textView.setVisibility(View.GONE);
                }
            }

            {
                final View heading = trackInfoView.findViewById(R.id.album_heading);
                final View line = trackInfoView.findViewById(R.id.album_line);
                final TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if(trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
                    if(heading!=null) heading.setVisibility(View.VISIBLE);
                    if(line!=null) line.setVisibility(View.VISIBLE);
                    if(textView!=null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading!=null) heading.setVisibility(View.GONE);
                    if(line!=null) line.setVisibility(View.GONE);
                    if(textView!=null) textView.setVisibility(View.GONE);
                }
            }

            {
                final View heading = trackInfoView.findViewById(R.id.year_heading);
                final View line = trackInfoView.findViewById(R.id.year_line);
                final TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if(trackInfoYear!=null && trackInfoYear.length()>0) {
                    if(heading!=null) heading.setVisibility(View.VISIBLE);
                    if(line!=null) line.setVisibility(View.VISIBLE);
                    if(textView!=null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading!=null) heading.setVisibility(View.GONE);
                    if(line!=null) line.setVisibility(View.GONE);
                    if(textView!=null) textView.setVisibility(View.GONE);
                }
            }

            {
                final View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View line = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if(trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
                    if(heading!=null) heading.setVisibility(View.VISIBLE);
                    if(line!=null) line.setVisibility(View.VISIBLE);
                    if(textView!=null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading!=null) heading.setVisibility(View.GONE);
                    if(line!=null) line.setVisibility(View.GONE);
                    if(textView!=null) textView.setVisibility(View.GONE);
                }
            }

            {
                final View heading = trackInfoView.findViewById(R.id.description_heading);
                final View line = trackInfoView.findViewById(R.id.description_line);
                final TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if(trackInfoDescription!=null && trackInfoDescription.length()>0) {
                    if(heading!=null) heading.setVisibility(View.VISIBLE);
                    if(line!=null) line.setVisibility(View.VISIBLE);
                    if(textView!=null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView!=null) {
                            // Posted so the scroll runs after the new description text is laid
                            // out. trackInfoScrollY is 0 for a fresh dialog and the saved offset
                            // after recreation.
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else {
                    if(heading!=null) heading.setVisibility(View.GONE);
                    if(line!=null) line.setVisibility(View.GONE);
                    if(textView!=null) textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Drops the running info load and its item.
     */
    void clearTrackInfo() {
        infoLoadTask = null;
        pendingItem = null;
    }

    /**
     * Resets the info dialog's scroll to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The pending state is cleared at once, while the dialog swap is posted. The info fields are
     * filled inside the posted block, just before the dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoLoadTask = null;
        pendingItem = null;
        if(handler!=null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    populateTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.path);
                }
            });
        }
    }

    /**
     * Example: title "Radio" and song "Main" give "Radio", a blank line, then "Main". The
     * listener figures go to the shoutcast section, one per line. Artist, album and year are
     * emptied so those rows are hidden. Null or unknown info gives just the title.
     */
    private void populateTrackInfo(AudioItem item, ShoutcastInfo info) {
        String dialogInfo = "";
        // Without metadata, only the stream title is shown, and the other rows are emptied below.
        if(info==null || info==ShoutcastInfo.unknown()) {
            trackInfoTitle = item.title;
        }
        else {
            // Uses the platform line separator.
            final String newline = System.getProperty("line.separator");
            if(info.getSongTitle().length()>0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // Example: online 1 and bitrate 128 give the online status line, then listener lines,
            // then a bitrate line built from the metadata_bitrate string with 128.
            final String online = info.online!=0?
                getString(R.string.metadata_status_online):
                getString(R.string.metadata_status_offline);
            final String metadata =
                online + newline +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                getString(R.string.metadata_bitrate, info.bitrate);
            dialogInfo += metadata;
        }

        // Artist, album and year are emptied so updateTrackInfo hides those rows for streams.
        trackInfoShoutcast = dialogInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.comment;
    }

    /**
     * Hands the loaded playlist to the service, keeping the current track when the service was
     * already playing this list. The method returns without touching the service when the service
     * holds a different playlist.
     */
    private void syncPlaylist(Playlist loadedPlaylist) {
        if(audioService!=null && loadedPlaylist!=null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist!=null) {
                Playlist.matchesStatic();
                // The `playlist` field already refers to the loaded playlist when the receivers
                // call this, so this compares the service's list against it.
                if(!servicePlaylist.matches(playlist)) {
                    // A service on an unrelated playlist keeps it, and the early return skips the
                    // setPlaylist below.
                    if(!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Keep the current track if it is still in the loaded playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is found in the loaded list, first as an
                    // item and then by path. Example: service index 3 holds X, so index 3 is kept;
                    // if it no longer does, indexOf(X) might give 5.
                    if(index==-1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem savedItem = audioService.getCurrentItem();
                        if(savedItem!=null) {
                            index = loadedPlaylist.indexOf(savedItem);
                            if(index==-1) {
                                // Attempt to find it by file instead.
                                index = loadedPlaylist.indexOf(savedItem.path);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not found (-1) is ignored, so the loaded playlist keeps its
                    // own current index.
                    if(loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }
                // Copies the player state, so the rows can show the service's playing or paused
                // state.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service had no playlist, which gives it the loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Besides inflating, this decides whether the share and refresh items exist. It also applies a
     * refresh spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if(item!=null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item!=null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // This is the first moment refreshItem exists, so a deferred spinner request is
            // applied now.
            if(showRefreshProgress) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload is called with addContribute set to false.
        return super.onCreateOptionsMenu(inflater, menu, /*addContribute=*/false);
    }

    /**
     * Runs before each display of the menu, so the checked radio entries always match the stored
     * modes, even after an icon tap changed them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        {
            final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
            if(shuffleItem!=null) {
                final SubMenu shuffleMenu = shuffleItem.getSubMenu();
                if(shuffleMenu!=null) {
                    final Playlist.ShuffleMode shuffleMode = getShuffleModeValue();
                    // Any mode other than SEQUENTIAL checks the "on" entry.
                    final int menuItemId = shuffleMode==Playlist.ShuffleMode.SEQUENTIAL?
                        R.id.shuffle_mode_off: R.id.shuffle_mode_on;
                    MenuItem modeItem = shuffleMenu.findItem(menuItemId);
                    if(modeItem!=null) {
                        modeItem.setChecked(true);
                    }
                }
            }
        }

        {
            final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
            if(repeatItem!=null) {
                final SubMenu repeatMenu = repeatItem.getSubMenu();
                if(repeatMenu!=null) {
                    final Playlist.RepeatMode repeatMode = getRepeatModeValue();
                    int menuItemId = R.id.repeat_mode_off;
                    switch(repeatMode) {
                        case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
                        case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
                        case OFF:
                        default:
                            menuItemId = R.id.repeat_mode_off; break;
                    }
                    MenuItem modeItem = repeatMenu.findItem(menuItemId);
                    if(modeItem!=null) {
                        modeItem.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the adapter once and later only swaps its playlist. The scroll position is restored
     * from the activity's private preferences, which are separate from the app preferences that
     * hold the modes.
     */
    private void refreshList() {
        if(recyclerView==null)
            return;

        if(recyclerView.getAdapter()==null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio470227));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter!=null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Retrieve saved scrolling position.
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // Example: savePosition stored 12, so the list opens with row 12 in view; with nothing
        // stored it opens at row 0.
        if(settings!=null) {
            final int savedIndex = settings.getInt(PREF_LIST_INDEX, 0);
            if(layoutManager!=null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        // Play a requested track once both the playlist and the service are available.
        if(playlist!=null && audioService!=null) {
            // Auto-play happens only if the service is active, or paused on another playlist. A
            // pause on this same playlist is left for the user to resume, and the request is
            // cleared either way.
            if(autoPlayTrack>=0) {
                boolean equalPlaylists = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isActive() || (audioService.isPaused() && !equalPlaylists))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if(pendingAutoPlay) {
                boolean equalPlaylists = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isActive() || (audioService.isPaused() && !equalPlaylists))
                    playTrack(0);
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Selects the track, gives the service this playlist and asks it to play the index. If the
     * service is not bound yet, it binds, so the connection callback updates the controls.
     */
    private void playTrack(int index) {
        if(playlist!=null) {
            // The index is set before the adapter lookup, so the highlighted row and the service's
            // start track match.
            playlist.setCurrentIndex(index);
        }

        // The track is played only when the adapter has an item at that index, so a missing
        // adapter or an out-of-range index does nothing.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(adapter!=null)
            audioItem = adapter.getItem(index);
        if(audioItem!=null) {
            if(audioService!=null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Uses the action and class the service reports, so this screen does not hard-code
                // them; the play intent is also used for binding below.
                final Intent intent = new Intent(audioService.getPlayAction(),
                                                 null,
                                                 this,
                                                 audioService.getClass());
                intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TRACK_INDEX", index);
                startService(intent);

                // Look the title view up again on the next update.
                titleView = null;

                // Binds with the same intent when needed. A bound service gets an immediate
                // controls refresh instead, since no connection callback will follow.
                if(!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    // Shows the refresh progress now, or once the refresh item exists.
    private void startRefreshProgress() {
        if(refreshItem!=null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showRefreshProgress = false;
        }
        else {
            showRefreshProgress = true;
        }
    }

    /**
     * Also clears a deferred request, so a spinner asked for before the menu existed never appears
     * after the expansion is done.
     */
    private void stopRefreshProgress() {
        if(refreshItem!=null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager, which answers with
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager.action.EXPAND",
                                               null,
                                               getApplicationContext(),
                                               Audio470227_PlaylistManager.class);
        // An empty playlist carrying only key, source, modes and owner is registered first. The
        // manager service started below finds it as the current playlist, so setCurrentPlaylist
        // must come before startService.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio470227/playlist_832003_495624_470227";
        builder.playlistSource = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModeValue();
        builder.repeatMode = getRepeatModeValue();
        builder.ownerClass = getClass().getName();
        Audio470227_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager builds the tracks from these four resource arrays.
        expandIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470227_track_files);
        expandIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470227_track_titles);
        expandIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470227_track_descriptions);
        expandIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470227_track_types);
        expandIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", "Audio470227_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler sends no
        // save of its own.
        expandIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Shows the spinner now, or once the menu exists; the EXPANDED and ERROR handlers stop it.
        startRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAge. The reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand.
     */
    private void loadPlaylistFile(long maxAge) {
        final Intent loadIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager.action.LOAD",
                                             null,
                                             this,
                                             Audio470227_PlaylistManager.class);
        loadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", "Audio470227_playlist.json");
        loadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylistFile() {
        final Intent saveIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager.action.SAVE",
                                             null,
                                             this,
                                             Audio470227_PlaylistManager.class);
        saveIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.PlaylistManager.extra.FILENAME", "Audio470227_playlist.json");
        // The manager saves its current playlist, so it is set to this screen's playlist before
        // the save service starts.
        Audio470227_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Holds the shuffle and repeat modes. This file is separate from getPreferences, which holds
     * the list position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.zennolio.ekonomi.sabyan.el.oum.AudioActivity", MODE_PRIVATE);
    }

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Reads the stored mode, with SEQUENTIAL as the default. Example: a stored "SHUFFLE" returns
     * ShuffleMode.SHUFFLE.
     */
    private Playlist.ShuffleMode getShuffleModeValue() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAppPreferences();
        if(settings!=null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // valueOf returns a constant or throws, so this fallback chain runs only when
        // getAppPreferences gives null.
        if(shuffleMode==null) {
            if(playlist!=null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService!=null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;  // default value
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleModeValue, with OFF as the stored default and the same fallbacks
     * when the preferences are null.
     */
    private Playlist.RepeatMode getRepeatModeValue() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAppPreferences();
        if(settings!=null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode==null) {
            if(playlist!=null) {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService!=null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;  // default value
            }
        }
        return repeatMode;
    }

    /**
     * Keys in the activity-private preferences written by savePosition. refreshList reads back
     * only PREF_LIST_INDEX.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    private static final String  PREF_PLAYER_STATE = "playerState";
    private static final String  PREF_CURRENT_TRACK = "currentTrack";

    // Stores the index of the top of the list displayed.
    private void savePosition() {
        // Stores the first fully visible row, the player state and the current track index in the
        // activity-private preferences.
        if(layoutManager!=null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, as with an empty list or a row taller than the screen, is
            // saved as 0.
            if(index==RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if(settings!=null) {
                final SharedPreferences.Editor editor = settings.edit();
                if(editor!=null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    // The player state is stored by its enum name, alongside the current index,
                    // where -1 means no track.
                    if(playlist!=null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Icons follow the stored preferences, not the playlist object, so they stay correct before
     * any playlist is loaded.
     */
    private void applyModes() {
        updateShuffleIcon(getShuffleModeValue());
        updateRepeatIcon(getRepeatModeValue());
    }

    /**
     * Sets activeColor and inactiveColor and tints the controls. An opaque-white title color means
     * "use the toolbar theme's primary text color".
     */
    private void applyToolbarColor(int titleTextColor) {
        final Context context = Audio470227.this;

        // 0xFFFFFFFF equals the int -1, so onCreate's applyToolbarColor(-1) takes this theme
        // branch.
        if(titleTextColor==0xFFFFFFFF) {
            // Use the primary color of the toolbar theme.
            final int resId = ThemeUtils.resolveAttribute(context, R.attr.toolbar_theme);
            // Without a toolbar theme attribute, activeColor keeps its previous value.
            if(resId!=0) {
                titleTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(context, resId));
                this.activeColor = titleTextColor;
            }
        }
        else {
            this.activeColor = titleTextColor;
        }

        // inactiveColor starts equal to activeColor and is replaced only when the toolbar theme
        // resolves.
        this.inactiveColor = this.activeColor;

        // Derive the inactive color from the toolbar theme.
        final int resIdTheme = ThemeUtils.resolveAttribute(context, R.attr.toolbar_theme);
        // Derives the inactive tint from the theme's secondary text color, with activeColor passed
        // in as the second argument.
        if(resIdTheme!=0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(context, resIdTheme), this.activeColor);
        }

        // Playback controls and time labels take the active tint, and the shuffle and repeat
        // indicators take the inactive tint. updateShuffleIcon and updateRepeatIcon later retint
        // them by mode.
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if(playView!=null)
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView!=null)
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if(titleText!=null)
            titleText.setTextColor(this.activeColor);

        final TextView timeCurText = (TextView) findViewById(R.id.time_current);
        if(timeCurText!=null)
            timeCurText.setTextColor(this.activeColor);

        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if(prevView!=null)
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if(nextView!=null)
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleView!=null)
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView!=null)
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        final TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if(timeTotalText!=null)
            timeTotalText.setTextColor(this.activeColor);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to the audio service if no bind is pending, registers the three receivers and
     * refreshes the controls. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a change made on another screen is picked up.
        playerType = PodcastPreferences.getPlaybackMode(Audio470227.this);

        // Skipped when playTrack or an earlier onStart already asked to bind, so one connection is
        // not bound twice.
        if(!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // A bind with the START action and player type 0. BIND_AUTO_CREATE creates the service
            // if it is not running.
            final Intent intent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.audio.action.START",
                                             null,
                                             this,
                                             AudioService.class);
            intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Only the actions added to this filter reach AudioServiceReceiver.
        if(audioServiceReceiver==null) {
            final IntentFilter filter = new IntentFilter("com.zennolio.ekonomi.sabyan.el.oum.broadcast.STATE_CHANGED");
            filter.addAction("com.zennolio.ekonomi.sabyan.el.oum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zennolio.ekonomi.sabyan.el.oum.broadcast.POSITION_CHANGED");
            filter.addAction("com.zennolio.ekonomi.sabyan.el.oum.broadcast.TRACK_CHANGED");
            filter.addAction("com.zennolio.ekonomi.sabyan.el.oum.broadcast.ERROR");
            // The default category is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver!=null)
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
        }

        if(setRingtoneReceiver==null) {
            final IntentFilter filter = new IntentFilter("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver!=null)
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
        }

        if(playlistManagerReceiver==null) {
            final IntentFilter filter = new IntentFilter("com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver!=null)
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
        }

        // Shows the "no track" state at once when the service is not yet connected, instead of
        // leftover values.
        updateControls();
    }

    /**
     * Releases what onStart acquired. It first saves an expandable playlist and cancels the cache
     * sync.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding.
        if(playlistExpandable && !Audio470227_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // cancel(true) makes the task's isCancelled checks end the walk and skip the list refresh.
        if(cacheSyncTask!=null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was only requested, because bindService was already called. Both
        // flags are reset so the next onStart binds again.
        if(serviceBound || serviceStartRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if(audioServiceReceiver!=null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver!=null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver!=null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next updates look the views up again.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears any deferred request.
        stopRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, an EXPANDED status triggers a new expansion and skips loading. A SAVED
        // playlist is reloaded if it is younger than one day (DateUtils.DAY_IN_MILLIS).
        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio470227_PlaylistManager.readStatus(Audio470227.this);
            if(status==PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status==PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Cancels an info load still in flight and drops the item and service references before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if(infoLoadTask!=null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
        // A white swatch leaves the controls background unchanged, but the title color is still
        // applied.
        if(swatchRgb!=0xFFFFFFFF) {
            toolbarColor = swatchRgb;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls!=null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(swatchTitleTextColor);
    }

    /**
     * Builds the controls and list, restores the dialog and refresh state, then chooses how the
     * playlist is obtained. It can be built directly from resources, loaded through the manager,
     * or left to a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers receivers through it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio470227_activity_title);

        // The controls are inflated from a ViewStub. If inflation yields no view, the stub is
        // hidden.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if(controlsStub!=null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from R.layout.music_controls instead of
            // taking an id from the stub.
            controlsStub.setInflatedId(View.NO_ID);

            final View controlsView = controlsStub.inflate();
            if(controlsView==null)
                controlsStub.setVisibility(View.GONE);
        }

        // Button lookups run after the stub is inflated, since the buttons live inside the
        // inflated controls.
        if(playButton==null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton!=null)
            playButton.setOnClickListener(this);

        if(pauseButton==null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton!=null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton!=null)
            prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton!=null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleModeButton!=null)
            shuffleModeButton.setOnClickListener(this);

        final ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatModeButton!=null)
            repeatModeButton.setOnClickListener(this);

        // The list is assumed present in R.layout.audio_main; it is used here without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share fallback reads it later.
        if(sourceId==-1)
            sourceId = StringResolver.getSourceId(this);

        boolean showTrackDialog = false;
        // Restores the info dialog and refresh flags. The keys must match those written in
        // onSaveInstanceState exactly, including "LastBad7Html".
        if(savedInstanceState!=null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pendingItem means an info load was in progress when the activity was
            // recreated.
            showTrackDialog = pendingItem!=null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back at once, before the service connects.
            if(statusText!=null)
                setTrackTitle(statusText);
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        {
            // The "AutoPlayTrack" extra selects a track to play once the service connects.
            Intent intent = getIntent();
            if(intent!=null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }

            // Cleared on every create, so only an explicit track from the intent auto-plays here.
            pendingAutoPlay = false;

            // Only when the manager is idle does this screen choose the source itself. Otherwise
            // the manager's broadcasts deliver the playlist.
            if(!Audio470227_PlaylistManager.isLoadingOrExpanding(this)) {
                // needsReload looks at the track types and files arrays. A true result sends the
                // playlist through the manager's load and expand path.
                playlistExpandable = Playlist.needsReload(this,
                                                          R.array.Audio470227_track_types,
                                                          R.array.Audio470227_track_files);
                if(playlistExpandable) {
                    needRefresh = true;
                    // Restoring track info forces a fresh load; otherwise a saved playlist up to a day old is used.
                    final long maxAge = (showingTrackInfo || showTrackDialog)? 0L: DateUtils.DAY_IN_MILLIS;
                    loadPlaylistFile(maxAge);
                }
                else {
                    // A static playlist is built in place from the four resource arrays with the
                    // stored modes, and the list is filled right away.
                    final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                    builder.key = "Audio470227/playlist_832003_495624_470227";
                    final Playlist.PlaylistExpander tracksBuilder = builder.withTracks(this,
                                    R.array.Audio470227_track_files,
                                    R.array.Audio470227_track_titles,
                                    R.array.Audio470227_track_descriptions,
                                    R.array.Audio470227_track_types);
                    tracksBuilder.playlistSource = Playlist.PlaylistSource.AUTOMATIC;
                    tracksBuilder.shuffleMode = getShuffleModeValue();
                    tracksBuilder.repeatMode = getRepeatModeValue();
                    tracksBuilder.ownerClass = getClass().getName();
                    playlist = tracksBuilder.build();

                    refreshList();
                }
            }
            else {
                // While the manager is busy, the flags are computed only on a fresh start; after
                // recreation the restored values are kept.
                if(savedInstanceState==null) {
                    playlistExpandable = Playlist.needsReload(this,
                                                              R.array.Audio470227_track_types,
                                                              R.array.Audio470227_track_files);
                    needRefresh = playlistExpandable;
                }
                // Shows the spinner for an expansion that was already running.
                if(Audio470227_PlaylistManager.isExpanding(this))
                    startRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is stored when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display!=null) {
            lastRotation = display.getRotation();
        }

        // -1 is 0xFFFFFFFF, so the toolbar theme supplies the colors until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause, ready for the next refreshList.
        savePosition();

        retainingInstance = false;
    }

    /**
     * Marks a configuration-change recreation. onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state and the refresh flags that onCreate reads back under the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when set, so a recreated activity restarts the load only when one was
        // actually in progress.
        if(pendingItem!=null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view, so the recreated dialog reopens at the
        // same place.
        if(showingTrackInfo && trackInfoView!=null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView!=null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The item id is the track position, and the group id selects the action. Every handled group
     * returns true, even when its feature is disabled, so the event is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int contextMenuIndex = item.getItemId();
        if(contextMenuIndex!=-1) {
            switch(item.getGroupId()) {
                case SET_AS_RINGTONE:
                    if(ringtoneEnabled) {
                        // Write-settings access is confirmed first, then storage permission.
                        // Either step can suspend the request until a dialog or the system screen
                        // returns.
                        if(canWriteSettings()) {
                            ensureStoragePermission(SET_AS_RINGTONE, contextMenuIndex);
                        }
                        else {
                            requestWriteSettings(SET_AS_RINGTONE, contextMenuIndex);
                        }
                    }
                    return true;
                case SET_AS_NOTIFICATION:
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            ensureStoragePermission(SET_AS_NOTIFICATION, contextMenuIndex);
                        }
                        else {
                            requestWriteSettings(SET_AS_NOTIFICATION, contextMenuIndex);
                        }
                    }
                    return true;
                case SET_AS_ALARM:
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            ensureStoragePermission(SET_AS_ALARM, contextMenuIndex);
                        }
                        else {
                            requestWriteSettings(SET_AS_ALARM, contextMenuIndex);
                        }
                    }
                    return true;
                case SHARE:
                    if(shareEnabled) {
                        Intent shareIntent = null;
                        if(playlist!=null) {
                            final AudioItem audioItem = playlist.getItem(contextMenuIndex);
                            if(audioItem!=null) {
                                String shareText = describeItem(audioItem);
                                // Falls back to naming the source when the item has neither title
                                // nor path.
                                if(shareText.length()==0)
                                    shareText = getString(R.string.listening_to, StringResolver.getSourceName(this, sourceId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent!=null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                // Downloads a remote, non-live track and has it played when the download
                // completes. The play request is wrapped in a PendingIntent handed to the cache
                // service.
                case DOWNLOAD_AND_PLAY:
                    if(playlist!=null) {
                        final AudioItem audioItem = playlist.getItem(contextMenuIndex);
                        if(audioItem!=null && audioItem.isRemote() && !audioItem.trackType.isLive()) {
                            // Distinct request codes from IdGenerator keep this PendingIntent and
                            // the load one apart, since PendingIntents that differ only in extras
                            // would otherwise be treated as the same.
                            final int fromRequestId = IdGenerator.nextId();
                            final String foundTitle = audioItem.title;
                            final Intent playbackIntent =
                                new Intent("com.zennolio.ekonomi.sabyan.el.oum.audio.action.PLAY",
                                           null,
                                           this,
                                           AudioService.class);
                            playbackIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TRACK_INDEX", contextMenuIndex);
                            playbackIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYER_TYPE", 0);
                            if(playlist!=null) {
                                // The playlist id and the manager's action prefix travel with the
                                // play request.
                                playbackIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYLIST_ID", playlist.id);
                            }
                            playbackIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio470227_PlaylistManager.getActionPrefix());
                            if(foundTitle!=null && !foundTitle.isEmpty()) {
                                playbackIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TITLE", foundTitle);
                            }

                            // A PendingIntent for reloading the saved playlist JSON is attached to
                            // the play request as an extra.
                            final Intent loadIntent = Audio470227_PlaylistManager.createLoadIntent(this,
                                                                                                   "Audio470227_playlist.json");
                            playbackIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            final PendingIntent fromAutoPlayIntent = PendingIntent.getService(this,
                                                                                              fromRequestId,
                                                                                              playbackIntent,
                                                                                              0);
                            // With a bound cache service the download is requested directly.
                            // Otherwise the cache service is started with a DOWNLOAD intent
                            // carrying the same URI and autoplay request.
                            if(fromAutoPlayIntent!=null) {
                                if(audioCacheService!=null) {
                                    audioCacheService.download(audioItem.path,
                                                               /*secureCopy=*/false,
                                                               /*autoPlay=*/true,
                                                               fromAutoPlayIntent);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.action.DOWNLOAD",
                                                                             null,
                                                                             getApplicationContext(),
                                                                             AudioCacheService.class);
                                    downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI", audioItem.path);
                                    downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY_INTENT", fromAutoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Same remote, non-live rule as download-and-play, but with no playback
                // afterwards.
                case DOWNLOAD_TO_PHONE:
                    if(playlist!=null) {
                        final AudioItem audioItem = playlist.getItem(contextMenuIndex);
                        if(audioItem!=null && audioItem.isRemote() && !audioItem.trackType.isLive()) {
                            if(audioCacheService!=null) {
                                audioCacheService.downloadFile(audioItem.path);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.action.DOWNLOAD",
                                                                         null,
                                                                         getApplicationContext(),
                                                                         AudioCacheService.class);
                                downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI", audioItem.path);
                                downloadIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                // Needs the bound cache service; without one nothing is cancelled.
                case STOP_DOWNLOAD:
                    if(playlist!=null && audioCacheService!=null) {
                        final AudioItem audioItem = playlist.getItem(contextMenuIndex);
                        if(audioItem!=null) {
                            audioCacheService.cancelDownload(audioItem.path);
                        }
                    }
                    return true;
                case DELETE_FROM_PHONE:
                    if(playlist!=null) {
                        final AudioItem audioItem = playlist.getItem(contextMenuIndex);
                        if(audioItem!=null) {
                            // Uses the bound service when present, otherwise starts it with a
                            // DELETE intent for the track's URI.
                            if(audioCacheService!=null) {
                                audioCacheService.deleteCache(audioItem.path);
                            }
                            else {
                                Intent intent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.AudioCache.action.DELETE",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI", audioItem.path);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Both play groups behave like tapping the row.
                case PLAY_STREAM:
                case PLAY_TRACK:
                    playTrack(contextMenuIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case PAUSE:
                    if(audioService!=null && playlist!=null) {
                        final boolean audioServiceSameTracks = playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop act only on the service's current track of this same
                        // playlist; any other row does nothing.
                        if(audioServiceSameTracks && playlist.isCurrentIndex(contextMenuIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getPauseAction(),
                                                             null,
                                                             this,
                                                             audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case STOP:
                    if(audioService!=null && playlist!=null) {
                        final boolean audioServiceSameTracks = playlist.isSameAs(audioService.getPlaylist());
                        if(audioServiceSameTracks && playlist.isCurrentIndex(contextMenuIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getStopAction(),
                                                             null,
                                                             this,
                                                             audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                // Rewinds the current track if it belongs to this playlist, and resets the stored
                // progress of the chosen track in the cache.
                case STOP_AT_START:
                    if(audioService!=null && playlist!=null) {
                        boolean audioServiceSameTracks = playlist.isSameAs(audioService.getPlaylist());
                        boolean playlistChanged = false;
                        if(audioServiceSameTracks && playlist.isCurrentIndex(contextMenuIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                        }
                        // Resetting the stored progress to 0 changes the row's display, which is
                        // why the list is redrawn below.
                        if(audioCacheService!=null) {
                            // Reset the kept progress so the item no longer appears in progress.
                            audioCacheService.updateProgress(playlist.getUri(contextMenuIndex), 0);
                            playlistChanged = true;
                        }
                        if(playlistChanged) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter!=null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case INFO:
                    if(playlist!=null) {
                        final AudioItem audioItem = playlist.getItem(contextMenuIndex);
                        if(audioItem!=null) {
                            audioItem.trackType.isLive();
                            // Show the progress dialog; onPrepareDialog starts loading the info.
                            pendingItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Handles the music-control buttons. The row clicks go through onItemClick.
     */
    @Override
    public void onClick(View button) {
        if(button!=null) {
            switch(button.getId()) {
                case R.id.play:
                    if(audioService!=null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        final Intent intent = new Intent(audioService.getPlayAction(),
                                                         null,
                                                         this,
                                                         audioService.getClass());
                        // Plays the playlist's current index, or 0 without a playlist, with player
                        // type 0.
                        final int index = playlist!=null? playlist.getCurrentIndex(): 0;
                        intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TRACK_INDEX", index);
                        intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if(audioService!=null) {
                        startService(new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if(audioService!=null) {
                        startService(new Intent(audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                    break;
                // Prev and next go through the service only when it is playing this playlist.
                // Otherwise they just move the local selection and redraw the list.
                case R.id.prev:
                    // If this playlist is playing, let the service move; otherwise just move the selection.
                    if(isCurrentPlaying()) {
                        startService(new Intent(audioService.getPrevAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                    else {
                        if(playlist!=null) {
                            playlist.previous();
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter!=null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    // If this playlist is playing, let the service move; otherwise just move the selection.
                    if(isCurrentPlaying()) {
                        startService(new Intent(audioService.getNextAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                    else {
                        if(playlist!=null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter!=null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE, using the stored mode as the current
                // one.
                case R.id.indicator_shuffle:
                    {
                        final Playlist.ShuffleMode shuffleMode = getShuffleModeValue();
                        if(shuffleMode== Playlist.ShuffleMode.SEQUENTIAL) {
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        }
                        else {
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        }
                    }
                    break;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                // naming the new mode.
                case R.id.indicator_repeat:
                    {
                        final Playlist.RepeatMode repeatMode = getRepeatModeValue();
                        switch(repeatMode) {
                            case OFF:
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Cases that set handled return true here. Every other item is passed to the superclass, whose
     * answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat entries act only when a playlist exists; otherwise they fall to the
            // superclass.
            case R.id.repeat_mode_off:
                if(playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The position is saved first, so the list returns to the same rows after the
            // expansion refreshes it.
            case R.id.refresh:
                savePosition();

                // Expand the playlist; once it's completed, the list is refreshed.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                {
                    String currentInfo = "";
                    // While the service has a track, the shared text is its current title plus a
                    // shareable path. Otherwise it describes this playlist's current item.
                    // Example: title "Song" and a shareable path give the listening_to text for
                    // "Song", a space, then the path.
                    if(audioService!=null && audioService.hasTrack()) {
                        final String title = audioService.getCurrentTitle();
                        if(title!=null && title.length()>0 && !title.equals(getString(R.string.no_track))) {
                            currentInfo = getString(R.string.listening_to, title);
                        }
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem!=null && currentItem.isShareable()) {
                            if(currentInfo.length()>0)
                                currentInfo += " ";
                            currentInfo += currentItem.path;
                        }
                    }
                    else if(playlist!=null && playlist.getCurrentIndex()!=-1) {
                        // describeItem handles the item the playlist reports as current.
                        currentInfo = describeItem(playlist.getCurrentItem());
                    }

                    // With nothing else to share, the text names the source from sourceId.
                    if(currentInfo.length()==0)
                        currentInfo = getString(R.string.listening_to, StringResolver.getSourceName(this, sourceId));

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, currentInfo);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;
            case R.id.stop:
                if(audioService!=null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
                handled = true;
                break;
        }

        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        else {
            return true;
        }
        return false;
    }

    /**
     * Ignores empty text and reuses the single toast.
     */
    private void showToast(String info) {
        if(info!=null && info.length()>0) {
            if(toast==null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(toast!=null) {
                toast.setText(info);
                toast.show();
            }
        }
    }

    /**
     * True only when the service holds a playlist considered the same as this one by isSameAs.
     * Receivers and controls use this to ignore another screen's playback.
     */
    private boolean isCurrentPlaying() {
        return audioService!=null && playlist!=null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and the device can take a ringtone. Then SetRingtoneService
     * receives the item, its folder and the type.
     */
    private void setAsRingtone(final int index, final int type) {
        final String ext = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(ext)) {
            if(playlist!=null) {
                final AudioItem audioItem = playlist.isValidIndex(index)? playlist.getItem(index): null;
                if(audioItem!=null) {
                    if(!audioItem.trackType.isLive()) {
                        // Notification and alarm sounds are allowed without telephony; only
                        // TYPE_RINGTONE needs it.
                        if(isCellularCapable() || type!=RingtoneManager.TYPE_RINGTONE) {
                            final Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.AUDIO_FOLDER", playlist.workingDirectory);
                            setIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setIntent);
                        }
                        else {
                            // A ringtone can't be set on a device without telephony.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers here pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int resId = -1;
        switch(type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Looks up the seek bar if needed and shows zero progress and 0:00.
     */
    private void resetProgress() {
        if(seekBar==null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar!=null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(final String text) {
        if(currentTimeView==null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView!=null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if(totalTimeView==null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView!=null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Polls the service position and reposts itself every second while the service is playing. The
     * loop ends on the first run that finds it not playing, or when audioService or seekBar is
     * null.
     */
    private Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                if(audioService!=null && seekBar!=null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if(position!=-1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, /*millis=*/1000);
                }
            }
        };

    /**
     * The full refresh of the controls: the seek bar is enabled and driven only when the service
     * plays this playlist; otherwise everything reads zero and "no track".
     */
    private void updateControls() {
        // Looked up fresh each time because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar!=null) {
            if(audioService!=null && isCurrentPlaying()) {
                seekBar.setEnabled(true);

                // The seek bar's maximum is the track duration, the scale that the position
                // broadcasts and seekTo use.
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title overwrites only a missing or no_track title, so an error
                    // message set by the receiver stays visible.
                    if(titleView==null || statusText==null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int position = audioService.getPosition();

                    String currentTimeText = "";
                    if(position!=-1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);

                    // -1 means the duration is unknown and shows as 0:00.
                    int duration = audioService.getDuration();
                    setTotalTime(duration!=-1? TimeFormat.format(duration): "0:00");

                    // Starts the polling loop; progressRunnable keeps reposting itself after this.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, /*millis=*/1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek, and only when this playlist is the one in the
                            // service. The label follows the thumb either way.
                            if(fromUser && audioService!=null) {
                                if(isCurrentPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    });

                updatePlayButtons(audioService.isPlaying());
            }
            else {
                // The seek bar is disabled, and the list redrawn, whenever the service is missing
                // or playing another playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Example: playing=true while the service holds another playlist gives false, so the play
        // button shows and the pause button hides.
        final boolean currentPlaying = playing && isCurrentPlaying();

        if(playButton==null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton!=null) {
            if(currentPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton==null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton!=null) {
            if(currentPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Also records the text in statusText, which is saved across recreation and compared with
     * no_track elsewhere.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if(titleView==null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView!=null) {
            titleView.setText(title);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The superclass calls this to set the layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the content ad again when a delayed ad finishes loading.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}

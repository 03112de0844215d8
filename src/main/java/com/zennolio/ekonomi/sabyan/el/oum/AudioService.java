package com.zennolio.ekonomi.sabyan.el.oum;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist with a MediaPlayer. A screen binds to it (START), hands it its
 * playlist and sends it the PLAY, PAUSE, STOP, PREV and NEXT actions; the service tells the
 * screens what happens through local broadcasts. The playlist's current index is the track being
 * played, and the playlist's repeat and shuffle modes decide which track comes next.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player's state. Broadcasts carry it by name.
     */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PREFIX = "com.zennolio.ekonomi.sabyan.el.oum.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.zennolio.ekonomi.sabyan.el.oum.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.zennolio.ekonomi.sabyan.el.oum.broadcast.";

    /** The running service, which the playlist managers' calls reach; null when none runs. */
    private static volatile AudioService instance;

    /**
     * The track that a start waiting for its playlist plays (see {@link #setAutoPlay}).
     */
    public int startIndex;
    /** True while a PLAY waits for the playlist with the id waitingPlaylistId to be loaded. */
    private boolean autoPlay;
    private String waitingPlaylistId;

    private final IBinder binder = new ServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    /** The track last started, kept after it stops; null before the first one. */
    private AudioItem currentItem;
    private PlayerState playerState = PlayerState.Stopped;
    private int playerType;

    /**
     * Called by the playlist managers, on their own thread, when a playlist has been read from its
     * file. The running service takes it in place of the same playlist it holds, keeping its
     * current track, and plays the track that a PLAY waiting for this playlist asked for.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final AudioService service = instance;
                    if(service!=null && loaded!=null) {
                        service.takeLoadedPlaylist(loaded);
                    }
                }
            });
    }

    /**
     * Called by the playlist managers, on their own thread, with the playlist that an expansion
     * built. The running service takes it as it takes a loaded one.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void takeLoadedPlaylist(Playlist loaded) {
        if(autoPlay && loaded.id!=null && loaded.id.equals(waitingPlaylistId)) {
            autoPlay = false;
            setPlaylist(loaded);
            play(startIndex);
        }
        else if(playlist!=null && playlist!=loaded && playlist.isSameAs(loaded)) {
            final int index = currentItem!=null? loaded.indexOf(currentItem): -1;
            if(loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            loaded.playerState = playerState;
            setPlaylist(loaded);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if(instance==this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent!=null? intent.getAction(): null;
        if(ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if(playlistId!=null && (playlist==null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index,
                                intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            }
            else {
                playRequested(index);
            }
        }
        else if(ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if(ACTION_STOP.equals(action)) {
            stop();
        }
        else if(ACTION_PREV.equals(action)) {
            if(playlist!=null) {
                final int index = playlist.getCurrentIndex();
                playlist.previous();
                moveTo(index);
            }
        }
        else if(ACTION_NEXT.equals(action)) {
            if(playlist!=null) {
                final int index = playlist.getCurrentIndex();
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                moveTo(index);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The playlist with this id is not the one held: it is loaded through the given intent of its
     * playlist manager, and the track plays when it arrives (see {@link #onPlaylistLoaded}).
     */
    private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        waitingPlaylistId = playlistId;
        startIndex = index;
        autoPlay = true;
        if(loadIntent!=null) {
            try {
                loadIntent.send();
            }
            catch(PendingIntent.CanceledException e) {
                autoPlay = false;
            }
        }
    }

    /**
     * Resumes the track at index if it is the paused one; otherwise plays it from the start. An
     * index that is no track of the playlist plays the first track.
     */
    private void playRequested(int index) {
        if(playlist==null) {
            return;
        }
        if(!playlist.isValidIndex(index)) {
            index = 0;
        }
        if(playerState==PlayerState.Paused && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
        }
        else {
            play(index);
        }
    }

    /** After a PREV or NEXT move: a new current track plays, else the current one goes on. */
    private void moveTo(int oldIndex) {
        final int index = playlist.getCurrentIndex();
        if(index!=oldIndex) {
            play(index);
        }
    }

    /**
     * Makes the track at index the current one and starts preparing it. A track that cannot be
     * opened gives the ERROR broadcast.
     */
    private void play(int index) {
        releasePlayer();
        if(playlist==null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlayerState.Preparing);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                                       .putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle()));
        try {
            if(currentItem.isAsset()) {
                final String folder = playlist.workingDirectory;
                final AssetFileDescriptor fd = getAssets().openFd(
                    folder==null || folder.length()==0? currentItem.path: folder + "/" + currentItem.path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    fd.close();
                }
            }
            else {
                player.setDataSource(currentItem.path);
            }
            player.prepareAsync();
        }
        catch(Exception e) {
            // setDataSource throws IOException for a file it can't open, and
            // IllegalArgumentException for a source it can't read.
            fail();
        }
    }

    /** Stops on a track that can't be played and says so. */
    private void fail() {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                                       .putExtra(EXTRA_ERROR_MESSAGE,
                                                 getString(R.string.unable_to_play_track, getCurrentTitle())));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /** At the end of a track the playlist moves on as its repeat mode says, or playing ends. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if(playlist!=null) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
        }
        if(playlist!=null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        }
        else {
            releasePlayer();
            setState(PlayerState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void pause() {
        if(playerState==PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        if(playerState!=PlayerState.Stopped) {
            releasePlayer();
            setState(PlayerState.Stopped);
        }
    }

    private void releasePlayer() {
        if(player!=null) {
            player.release();
            player = null;
        }
    }

    /** Records the state on the service and its playlist, and broadcasts it by name. */
    private void setState(PlayerState state) {
        playerState = state;
        if(playlist!=null) {
            playlist.playerState = state;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                                       .putExtra(EXTRA_STATE, state.name())
                                       .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist. The track playing goes on; the next moves are made in this
     * playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With false, a PLAY that waits for its playlist to be loaded (one carrying a PLAYLIST_ID the
     * service doesn't hold) is dropped.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState==PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState==PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState==PlayerState.Stopped;
    }

    /**
     * @return true while a track is being prepared or played, that is, busy and not paused
     */
    public boolean isActive() {
        return playerState==PlayerState.Preparing || playerState==PlayerState.Playing;
    }

    /**
     * @return true while the current track comes over the network (a remote file or a live
     * stream) and is not stopped
     */
    public boolean isStreaming() {
        return playerState!=PlayerState.Stopped && currentItem!=null && currentItem.isRemote();
    }

    /**
     * @return true when a track is ready in the player (playing or paused), so its position and
     * duration are known
     */
    public boolean hasTrack() {
        return player!=null && (playerState==PlayerState.Playing || playerState==PlayerState.Paused);
    }

    /**
     * @return the track last started, or null before the first one
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return the title of the track last started, "" for none
     */
    public String getCurrentTitle() {
        return currentItem!=null && currentItem.title!=null? currentItem.title: "";
    }

    /**
     * @return the position in the current track in milliseconds, -1 for no track
     */
    public int getPosition() {
        return hasTrack()? player.getCurrentPosition(): -1;
    }

    /**
     * @return the length of the current track in milliseconds, -1 for no track
     */
    public int getDuration() {
        return hasTrack()? player.getDuration(): -1;
    }

    /**
     * Moves in the current track to msec milliseconds and broadcasts the new position. Does
     * nothing without a track.
     */
    public void seekTo(int msec) {
        if(hasTrack()) {
            player.seekTo(msec);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                                           .putExtra(EXTRA_SEEK_POSITION, msec));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if(playlist!=null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * @return the playlist's repeat mode, OFF without a playlist
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist!=null? playlist.repeatMode: Playlist.RepeatMode.OFF;
    }

    /**
     * @return the playlist's shuffle mode, SEQUENTIAL without a playlist
     */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist!=null? playlist.shuffleMode: Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}

package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ACTION = "com.zennolio.ekonomi.sabyan.el.oum.audio.action.";
    private static final String BROADCAST = "com.zennolio.ekonomi.sabyan.el.oum.broadcast.";
    private static final String EXTRA = "com.zennolio.ekonomi.sabyan.el.oum.extra.";
    private static final int LENGTH = 2000;

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                final String action = intent.getAction().substring(BROADCAST.length());
                final String state = intent.getStringExtra(EXTRA + "STATE");
                final String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                final String error = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                final int seek = intent.getIntExtra(EXTRA + "SEEK_POSITION", -1);
                events.add(action + (state!=null? " " + state: "") + (text!=null? " " + text: "")
                           + (error!=null? " " + error: "") + (seek>=0? " " + seek: ""));
            }
        };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // The host's decoder knows a file by its place: name the descriptors it gets by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for(String name: new String[] {"tone_a.wav", "tone_b.wav"}) {
            final AssetFileDescriptor fd = context.getAssets().openFd(name);
            ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
            fd.close();
        }
        final IntentFilter filter = new IntentFilter();
        for(String action: new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                                          "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // As a screen does it: bind with START, and hand over the playlist on connection.
        final Intent start = new Intent(ACTION + "START", null, context, AudioService.class)
            .putExtra(EXTRA + "PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
        playlist = playlist("list", "tone_a.wav", "tone_b.wav", "tone_c.wav");
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private static Playlist playlist(String id, String... files) {
        final String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        final String[] titles = new String[files.length];
        for(int i=0; i<files.length; ++i)
            titles[i] = "Title " + files[i];
        return new Playlist.PlaylistExpander(id, id).addTracks(files, titles, titles, types).build();
    }

    private void send(String action, int trackIndex) {
        final Intent intent = new Intent(ACTION + action, null, context, AudioService.class);
        if(trackIndex>=0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex).putExtra(EXTRA + "PLAYER_TYPE", 0);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run for ms milliseconds of playing. */
    private void play(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The broadcasts since the last call. */
    private List<String> events() {
        final List<String> result = new ArrayList<String>(events);
        events.clear();
        return result;
    }

    private static List<String> started(String file) {
        final List<String> result = new ArrayList<String>();
        result.add("STATE_CHANGED Preparing");
        result.add("TRACK_CHANGED");
        result.add("NOW_PLAYING_TEXT_CHANGED Title " + file);
        result.add("STATE_CHANGED Playing");
        return result;
    }

    /** Plays the first track of a playlist of two. */
    private void playFirstOfTwo() {
        playlist = playlist("list", "tone_a.wav", "tone_b.wav");
        service.setPlaylist(playlist);
        send("PLAY", 0);
        events();
    }

    @Test
    public void playOfTrackOnePlaysTrackOne() {
        send("PLAY", 1);

        assertEquals(started("tone_b.wav"), events());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.isActive());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals("Title tone_b.wav", service.getCurrentTitle());
        assertEquals(LENGTH, service.getDuration());
        play(500);
        assertEquals(500, service.getPosition());
    }

    @Test
    public void pauseResumeAndStop() {
        send("PLAY", 0);
        play(300);
        events();

        send("PAUSE", -1);
        play(500);
        assertEquals(List.of("STATE_CHANGED Paused"), events());
        assertEquals(300, service.getPosition());

        // The play button sends PLAY with the current track: the paused one goes on.
        send("PLAY", 0);
        assertEquals(List.of("STATE_CHANGED Playing"), events());
        assertEquals(300, service.getPosition());

        send("STOP", -1);
        assertEquals(List.of("STATE_CHANGED Stopped"), events());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousUnderEachRepeatMode() {
        playFirstOfTwo();

        send("NEXT", -1);
        assertEquals(started("tone_b.wav"), events());
        assertEquals(1, playlist.getCurrentIndex());
        // OFF and ONE_TRACK: no track after the last, so it goes on playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("NEXT", -1);
        assertEquals(List.of(), events());
        assertTrue(service.isPlaying());

        send("PREV", -1);
        assertEquals(started("tone_a.wav"), events());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PREV", -1);
        assertEquals(List.of(), events());

        // ALL_TRACKS wraps round.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PREV", -1);
        assertEquals(started("tone_b.wav"), events());
        send("NEXT", -1);
        assertEquals(started("tone_a.wav"), events());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void seekMovesInTheTrack() {
        send("PLAY", 0);
        events();

        service.seekTo(1200);
        idle();

        assertEquals(List.of("POSITION_CHANGED 1200"), events());
        assertEquals(1200, service.getPosition());
    }

    @Test
    public void endOfTrackUnderEachRepeatMode() {
        playFirstOfTwo();

        // OFF: the next track, and after the last, playing ends.
        play(LENGTH);
        assertEquals(started("tone_b.wav"), events());
        play(LENGTH);
        assertEquals(List.of("STATE_CHANGED Stopped"), events());
        assertEquals(-1, playlist.getCurrentIndex());
        assertFalse(service.hasTrack());

        // ONE_TRACK: the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        events();
        play(LENGTH);
        assertEquals(started("tone_b.wav"), events());
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS: back to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(LENGTH);
        assertEquals(started("tone_a.wav"), events());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void unplayableTrackGivesError() {
        send("PLAY", 2);

        assertEquals(List.of("STATE_CHANGED Preparing", "TRACK_CHANGED",
                             "NOW_PLAYING_TEXT_CHANGED Title tone_c.wav", "STATE_CHANGED Stopped",
                             "ERROR Unable to play Title tone_c.wav"), events());
        assertFalse(service.hasTrack());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void streamPlaysByUrlUntilItsDecoderFails() {
        final String url = "http://localhost:8000/stream";
        final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 0);
        info.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        playlist = new Playlist.PlaylistExpander("radio", "radio")
            .addTracks(new String[] {url}, new String[] {"Radio"}, new String[] {""}, new String[] {"live"})
            .build();
        service.setPlaylist(playlist);

        send("PLAY", 0);
        assertTrue(service.isStreaming());
        events();
        play(1000);

        assertEquals(List.of("STATE_CHANGED Stopped", "ERROR Unable to play Radio"), events());
    }

    @Test
    public void playOfAPlaylistNotHeldWaitsForItsManager() {
        final Intent load = new Intent(ACTION + "START", null, context, AudioService.class);
        final Intent play = new Intent(ACTION + "PLAY", null, context, AudioService.class)
            .putExtra(EXTRA + "TRACK_INDEX", 1)
            .putExtra(EXTRA + "PLAYLIST_ID", "other")
            .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
        assertFalse(service.isActive());

        // The playlist manager reports the list it read.
        final Playlist other = playlist("other", "tone_a.wav", "tone_b.wav");
        AudioService.onPlaylistLoaded(other);
        idle();

        assertSame(other, service.getPlaylist());
        assertEquals(1, other.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void managersKeepTheHeldPlaylistCurrent() {
        send("PLAY", 1);

        // A fresh copy of the same list replaces it, on the same track and state.
        final Playlist copy = playlist("list", "tone_b.wav", "tone_a.wav", "tone_c.wav");
        AudioService.onPlaylistLoaded(copy);
        idle();
        assertSame(copy, service.getPlaylist());
        assertEquals(0, copy.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, copy.playerState);
    }
}

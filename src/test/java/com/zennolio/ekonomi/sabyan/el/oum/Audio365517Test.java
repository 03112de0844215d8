package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of the Audio365517 screen, each started from the launcher as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio365517Test {

    private static final String MANAGER = "com.zennolio.ekonomi.sabyan.el.oum.Audio365517.PlaylistManager.broadcast.";
    private static final List<String> TRACKS = Arrays.asList("Tone A", "Tone B", "Tone C", "Live Radio");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> managerBroadcasts = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerBroadcasts.add(intent.getAction().substring(MANAGER.length()));
            }
        };
    private HttpServer server;
    private ActivityController<Audio365517> controller;
    private Audio365517 screen;

    @Before
    public void setUp() throws Exception {
        // The device's decoder knows the asset tones, by where they lie in the app.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for(String name: new String[] {"tone_a.wav", "tone_b.wav", "tone_c.wav"}) {
            try(AssetFileDescriptor fd = app.getAssets().openFd(name)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                                               new ShadowMediaPlayer.MediaInfo(10000, 0));
            }
        }
        final IntentFilter filter = new IntentFilter();
        for(String name: new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"})
            filter.addAction(MANAGER + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The info loads run at once, on the thread that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if(server!=null)
            server.stop(0);
    }

    private void open() {
        controller = AppLauncher.launch(Audio365517.class);
        screen = controller.get();
    }

    private void reopen() {
        controller.pause().stop().destroy();
        AppLauncher.run();
        managerBroadcasts.clear();
        open();
    }

    private TextView row(int position) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles the list shows. */
    private List<String> rows() {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        final List<String> titles = new ArrayList<String>();
        for(int i=0; i<list.getChildCount(); ++i)
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        return titles;
    }

    /** The text of a view on the screen, or in a dialog. */
    private String text(int id) {
        return text(screen.getWindow(), id);
    }

    private static String text(Window window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility()==View.VISIBLE;
    }

    /** Taps a view, then lets the screen and the services it calls run. */
    private void tap(View view) {
        assertTrue(view.performClick());
        AppLauncher.run();
    }

    private void tap(int id) {
        tap(screen.findViewById(id));
    }

    /** Lets playback go on for a while. */
    private static void play(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The options menu, as the screen's action bar holds it. */
    private Menu menu() {
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Picks an item of the options menu, or of one of its submenus. */
    private void pick(int id) {
        menu().performIdentifierAction(id, 0);
        AppLauncher.run();
    }

    /** Long-presses a row and picks the entry with this title from the context menu that opens. */
    private void pickFromContextMenu(int position, int title) {
        assertTrue(row(position).performLongClick());
        final ShadowAlertDialog contextMenu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int entry = 0;
        while(!((MenuItem) contextMenu.getAdapter().getItem(entry)).getTitle().equals(screen.getString(title)))
            ++entry;
        contextMenu.clickOnItem(entry);
        AppLauncher.run();
    }

    /** The dialog that the track info fills, after the progress dialog that waited for it. */
    private static Window trackInfo() {
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        final Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        return info.getWindow();
    }

    @Test
    public void opensThePlaylistExpandedAndSavedThenLoadsItsFile() {
        assertEquals(TRACKS, rows());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
        assertTrue(app.getFileStreamPath("Audio365517_playlist.json").exists());

        reopen();
        assertEquals(TRACKS, rows());
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsWork() {
        tap(row(1));
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(Typeface.BOLD, row(1).getTypeface().getStyle());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        play(3500);
        assertEquals("0:03", text(R.id.time_current));

        tap(R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        play(2000);
        tap(R.id.play);
        assertTrue(shown(R.id.pause));
        play(1000);
        assertEquals("0:04", text(R.id.time_current));

        // A finger drags the seek bar's thumb to its middle.
        final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        final float x = bar.getPaddingLeft() + 0.5f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        final long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        AppLauncher.run();
        assertEquals("0:05", text(R.id.time_current));
        play(1500);
        assertEquals(6500, bar.getProgress(), 600);

        tap(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(Typeface.BOLD, row(2).getTypeface().getStyle());
        tap(R.id.prev);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModesKeptAcrossARestart() {
        final String[] toasts = {"Shuffle is on", "Repeating the current track", "Repeating all tracks",
                                 "Repeat is off", "Shuffle is off"};
        final int[] indicators = {R.id.indicator_shuffle, R.id.indicator_repeat, R.id.indicator_repeat,
                                  R.id.indicator_repeat, R.id.indicator_shuffle};
        for(int i=0; i<toasts.length; ++i) {
            tap(indicators[i]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        pick(R.id.shuffle_mode_on);
        pick(R.id.repeat_mode_single);

        reopen();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        final ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theOptionsMenuStopsGoesToTheCurrentTrackAndRefreshes() {
        tap(row(0));
        pick(R.id.stop);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("", text(R.id.track_title));

        pick(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        managerBroadcasts.clear();
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        AppLauncher.run();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
        assertEquals(TRACKS, rows());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTitleAndDescription() throws Exception {
        pickFromContextMenu(0, R.string.audio_context_menu_track_info);
        final Window info = trackInfo();
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("A short low tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatistics() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
                final byte[] body = "<html><body>12,1,30,100,9,128,Morning Show</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        server.start();
        // The screen's live stream comes from this server.
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(3).path = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";

        pickFromContextMenu(3, R.string.audio_context_menu_track_info);
        final Window info = trackInfo();
        assertEquals("Live Radio\n\nMorning Show", text(info, R.id.title_text));
        assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                     text(info, R.id.shoutcast_text));
        assertEquals("A live stream", text(info, R.id.description_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionStepsToTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                                 AppOpsManager.MODE_ERRORED);

        // No write-settings access yet: the screen asks, then opens the system's settings page.
        pickFromContextMenu(0, R.string.audio_context_menu_ringtone);
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.run();
        final ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The user allows it there and comes back; the screen then asks for storage access.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                                 AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                                          new int[] {PackageManager.PERMISSION_GRANTED});
        AppLauncher.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both granted, the notification sound and the alarm go straight to the service.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        pickFromContextMenu(1, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        pickFromContextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharingSendsTheTrackOrTheOneNowPlaying() {
        pickFromContextMenu(2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone C", sent.getStringExtra(Intent.EXTRA_TEXT));

        tap(row(1));
        pick(R.id.share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone B", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}

package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio365252's jobs, run as a user runs them: the screen started from its launcher entry, then
 * taps, menus and dialogs. AppLauncher runs the screen and the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio365252Test {

    private static final String MANAGER = "com.zennolio.ekonomi.sabyan.el.oum.Audio365252.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<Audio365252>> screens = new ArrayList<ActivityController<Audio365252>>();
    /** The playlist manager's broadcasts so far. */
    private final List<String> managed = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managed.add(intent.getAction().substring(MANAGER.length()));
            }
        };

    @Before
    public void setUp() throws Exception {
        // The host's decoder knows each asset by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for(String name: new String[] {"tone_a.wav", "tone_b.wav", "tone_c.wav"}) {
            final AssetFileDescriptor fd = app.getAssets().openFd(name);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                                           new ShadowMediaPlayer.MediaInfo(3000, 0));
            fd.close();
        }
        final IntentFilter filter = new IntentFilter();
        for(String name: new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"})
            filter.addAction(MANAGER + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Closes the screens and stops listening: local broadcasts outlive the test's app. */
    @After
    public void tearDown() {
        for(ActivityController<Audio365252> screen: screens) {
            if(!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Starts the screen from its launcher entry, and runs it and what it starts. */
    private ActivityController<Audio365252> launch() {
        final ActivityController<Audio365252> screen = AppLauncher.launch(Audio365252.class);
        screens.add(screen);
        return screen;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row of the list that shows the track at index. */
    private static View row(Audio365252 screen, int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** The titles of the list's rows, as shown. */
    private static String rows(Audio365252 screen) {
        final RecyclerView list = screen.findViewById(R.id.recycler);
        final StringBuilder rows = new StringBuilder();
        for(int i=0; i<list.getChildCount(); ++i)
            rows.append(i>0? ", ": "").append(((TextView) list.getChildAt(i)).getText());
        return rows.toString();
    }

    @Test
    public void opensThePlaylistFromItsArraysThenFromTheSavedFile() {
        final ActivityController<Audio365252> first = launch();
        assertEquals("Tone A, Tone B, Tone C, Live Radio", rows(first.get()));
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managed.toString());
        first.pause().stop().destroy();
        AppLauncher.run();
        managed.clear();

        final ActivityController<Audio365252> again = launch();
        assertEquals("Tone A, Tone B, Tone C, Live Radio", rows(again.get()));
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", managed.toString());
    }

    /** Taps a view of the screen and runs what the tap started. */
    private void tap(Audio365252 screen, int id) {
        screen.findViewById(id).performClick();
        AppLauncher.run();
    }

    /** What the controls show: title, time and total time, the seek bar in seconds, play or pause. */
    private static String controls(Audio365252 screen) {
        final View root = screen.getWindow().getDecorView();
        final SeekBar seekBar = screen.findViewById(R.id.seekbar);
        return text(root, R.id.track_title) + " " + text(root, R.id.time_current) + "/" + text(root, R.id.time_total)
            + " " + seekBar.getProgress() / 1000 + "/" + seekBar.getMax() / 1000
            + (screen.findViewById(R.id.pause).getVisibility()==View.VISIBLE? " pause": " play");
    }

    @Test
    public void tappedTrackPlaysAndTheControlsWork() {
        final Audio365252 screen = launch().get();
        row(screen, 0).performClick();
        AppLauncher.run();
        assertEquals("Tone A 0:00/0:03 0/3 pause", controls(screen));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Tone A 0:01/0:03 1/3 pause", controls(screen));

        tap(screen, R.id.pause);
        assertEquals("Tone A 0:01/0:03 1/3 play", controls(screen));
        tap(screen, R.id.play);
        assertEquals("Tone A 0:01/0:03 1/3 pause", controls(screen));

        tap(screen, R.id.next);
        assertEquals("Tone B 0:00/0:03 0/3 pause", controls(screen));
        tap(screen, R.id.prev);
        assertEquals("Tone A 0:00/0:03 0/3 pause", controls(screen));

        final SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertEquals("Tone A 0:02/0:03 2/3 pause", controls(screen));
    }

    /** Chooses an item of the options menu and runs what it started. */
    private void choose(Audio365252 screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        AppLauncher.run();
    }

    /** The options menu as the screen's action bar shows it. */
    private static Menu optionsMenu(View view) {
        if(view instanceof Toolbar)
            return ((Toolbar) view).getMenu();
        for(int i=0; view instanceof ViewGroup && i<((ViewGroup) view).getChildCount(); ++i) {
            final Menu menu = optionsMenu(((ViewGroup) view).getChildAt(i));
            if(menu!=null)
                return menu;
        }
        return null;
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        final ActivityController<Audio365252> first = launch();
        final Audio365252 screen = first.get();
        tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Each indicator goes on from the mode the menu chose.
        choose(screen, R.id.shuffle_mode_off);
        tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        choose(screen, R.id.repeat_mode_all);
        tap(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        choose(screen, R.id.repeat_mode_single);
        first.pause().stop().destroy();
        AppLauncher.run();

        final Audio365252 again = launch().get();
        final Menu menu = optionsMenu(again.getWindow().getDecorView());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void stopGoToCurrentTrackAndRefresh() {
        final Audio365252 screen = launch().get();
        row(screen, 1).performClick();
        AppLauncher.run();
        choose(screen, R.id.stop);
        assertEquals(" 0:00/0:03 0/3 play", controls(screen));
        choose(screen, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        managed.clear();
        final Menu menu = optionsMenu(screen.getWindow().getDecorView());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        AppLauncher.run();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managed.toString());
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Tone A, Tone B, Tone C, Live Radio", rows(screen));
    }

    /** Long-presses a row of the list and chooses the context menu's item with this title. */
    private void contextItem(Audio365252 screen, int row, String title) {
        row(screen, row).performLongClick();
        idle();
        final android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        final ListView items = menu.getListView();
        for(int i=0; i<items.getCount(); ++i) {
            if(title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                AppLauncher.run();
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    /** Waits, running the main thread, until the track info dialog shows; gives its view. */
    private static View trackInfo() throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 10000;
        Dialog dialog = ShadowDialog.getLatestDialog();
        while(!(dialog instanceof AlertDialog && dialog.isShowing()) && System.currentTimeMillis()<deadline) {
            Thread.sleep(10);
            idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog instanceof AlertDialog);
        return dialog.findViewById(R.id.title_text).getRootView();
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        final Audio365252 screen = launch().get();
        contextItem(screen, 0, "Track info");
        final View info = trackInfo();
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("A short low tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
                final byte[] page = "<html><body>12,1,30,100,9,128,Morning Show</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
        server.start();
        try {
            final Audio365252 screen = launch().get();
            // The live stream of the arrays, served from this server.
            ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(3).path =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            contextItem(screen, 3, "Track info");
            final View info = trackInfo();
            assertEquals("Live Radio\n\nMorning Show", text(info, R.id.title_text));
            assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                         text(info, R.id.shoutcast_text));
            assertEquals("A live stream", text(info, R.id.description_text));
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarm() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        for(int row=1; row<=3; ++row) {
            shadowOf(app.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row), new ByteArrayOutputStream());
        }
        final Audio365252 screen = launch().get();

        // Ringtone: the screen asks to change system settings, then for storage.
        contextItem(screen, 0, "Set as ringtone");
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Allow this app to change system settings so that it can set the sound.",
                     ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        final ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                                          new int[] {PackageManager.PERMISSION_GRANTED});
        AppLauncher.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both granted, the other two go straight to the ringtone service.
        contextItem(screen, 1, "Set as notification sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        contextItem(screen, 2, "Set as alarm sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackFromItsContextMenu() {
        final Audio365252 screen = launch().get();
        contextItem(screen, 2, "Share");
        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone C", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesTheNowPlayingTrackFromTheOptionsMenu() {
        final Audio365252 screen = launch().get();
        row(screen, 1).performClick();
        AppLauncher.run();
        choose(screen, R.id.share);
        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}

package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of the Audio470227 screen, each started from the launcher as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio470227Test {

    private static final String MANAGER = "com.zennolio.ekonomi.sabyan.el.oum.Audio470227.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> managerBroadcasts = new ArrayList<String>();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerBroadcasts.add(intent.getAction().substring(MANAGER.length()));
            }
        };
    private ActivityController<Audio470227> controller;
    private Audio470227 screen;

    @Before
    public void setUp() throws Exception {
        // The device's decoder knows the asset tones, by where they lie in the app.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for(String name: new String[] {"tone_a.wav", "tone_b.wav", "tone_c.wav"}) {
            ShadowMediaPlayer.addMediaInfo(asset(name), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        final IntentFilter filter = new IntentFilter();
        for(String name: new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"})
            filter.addAction(MANAGER + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        open();
    }

    /** The local broadcasts outlive the test's app: the screen and the test stop listening. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for(HttpServer server: servers)
            server.stop(0);
    }

    private DataSource asset(String name) throws Exception {
        try(AssetFileDescriptor fd = app.getAssets().openFd(name)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    private void open() {
        controller = AppLauncher.launch(Audio470227.class);
        screen = controller.get();
    }

    private void reopen() {
        controller.pause().stop().destroy();
        AppLauncher.run();
        managerBroadcasts.clear();
        open();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private TextView row(int position) {
        return (TextView) list().findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rows() {
        final List<String> titles = new ArrayList<String>();
        for(int i=0; i<list().getAdapter().getItemCount(); ++i)
            titles.add(row(i).getText().toString());
        return titles;
    }

    /** The options menu, as the action bar shows it. */
    private Menu menu() {
        return find(screen.getWindow().getDecorView(), ActionMenuView.class).getMenu();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if(type.isInstance(view))
            return type.cast(view);
        if(view instanceof ViewGroup) {
            for(int i=0; i<((ViewGroup) view).getChildCount(); ++i) {
                final T found = find(((ViewGroup) view).getChildAt(i), type);
                if(found!=null)
                    return found;
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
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

    private SeekBar seekBar() {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    /** Drags the seek bar's thumb to a fraction of its track, as a finger does. */
    private void drag(float fraction) {
        final SeekBar bar = seekBar();
        final float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        final float y = bar.getHeight() / 2f;
        final long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        AppLauncher.run();
    }

    /** Picks an item of the options menu, or of one of its submenus, as a finger does. */
    private void pick(int id) {
        menu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses a row and picks an entry of the context menu that opens. */
    private void pickFromContextMenu(int position, int entry) {
        assertTrue(row(position).performLongClick());
        final ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for(int i=0; i<menu.getAdapter().getCount(); ++i) {
            if(((MenuItem) menu.getAdapter().getItem(i)).getTitle().equals(screen.getString(entry))) {
                menu.clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("No entry " + screen.getString(entry));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Lets the screen run until it shows the info dialog (the info loads run apart), and checks
     * that the progress dialog came first.
     */
    private Dialog awaitInfoDialog() throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 10000;
        while(!(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis()<deadline) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        final List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertTrue(shown.get(shown.size() - 2) instanceof ProgressDialog);
        assertTrue(shown.get(shown.size() - 1) instanceof AlertDialog);
        return shown.get(shown.size() - 1);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A Shoutcast server on localhost that answers its statistics page; gives its stream's URL. */
    private String serve(int code, String page) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
                final byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(code, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Points the screen's live stream at url. */
    private void streamFrom(String url) {
        ((PlaylistAdapter) list().getAdapter()).getItem(3).path = url;
    }

    /** The user's choice on the system's write-settings screen. */
    private void allowWriteSettings(int mode) {
        final AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void opensThePlaylistExpandedAndSavedThenLoadsItsFile() {
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C", "Live Radio"), rows());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
        assertTrue(app.getFileStreamPath("Audio470227_playlist.json").exists());

        reopen();
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C", "Live Radio"), rows());
        assertEquals("PLAYLIST_LOADED", managerBroadcasts.get(0));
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
        assertEquals(3000, seekBar().getProgress(), 600);

        tap(R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        play(2000);
        tap(R.id.play);
        assertTrue(shown(R.id.pause));
        play(1000);
        assertEquals("0:04", text(R.id.time_current));

        drag(0.5f);
        assertEquals("0:05", text(R.id.time_current));
        assertEquals(5000, seekBar().getProgress());
        play(1500);
        assertEquals(6500, seekBar().getProgress(), 600);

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
            assertEquals(toasts[i], toast());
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
        AppLauncher.run();
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("", text(R.id.track_title));

        pick(R.id.goto_current_track);
        assertEquals("No track is playing", toast());

        managerBroadcasts.clear();
        pick(R.id.refresh);
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        AppLauncher.run();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C", "Live Radio"), rows());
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

    @Test
    public void aTrackThatCannotBePlayedShowsTheServiceError() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/stream"),
                                       new IOException("Connection refused"));
        tap(row(3));
        assertEquals("Unable to play Live Radio", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTags() throws Exception {
        final DataSource tone = asset("tone_a.wav");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low Tone");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        pickFromContextMenu(0, R.string.audio_context_menu_track_info);
        final Dialog info = awaitInfoDialog();
        assertEquals("Low Tone", text(info, R.id.title_text));
        assertEquals("Sox", text(info, R.id.artist_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short low tone", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatistics() throws Exception {
        streamFrom(serve(200, "<html><body>12,1,30,100,9,128,Morning Show</body></html>"));

        pickFromContextMenu(3, R.string.audio_context_menu_track_info);
        final Dialog info = awaitInfoDialog();
        assertEquals("Live Radio\n\nMorning Show", text(info, R.id.title_text));
        assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                     text(info, R.id.shoutcast_text));
        assertEquals("A live stream", text(info, R.id.description_text));
    }

    @Test
    public void aFailingStreamInfoFetchShowsAToast() throws Exception {
        streamFrom(serve(404, "<html><body>Not found</body></html>"));

        pickFromContextMenu(3, R.string.audio_context_menu_track_info);
        final long deadline = System.currentTimeMillis() + 10000;
        while(toast()==null && System.currentTimeMillis()<deadline) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Unable to get the stream info for Live Radio", toast());
    }

    @Test
    public void setAsSoundAsksForBothPermissionsThenSetsItThroughTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                               R.string.audio_context_menu_alarm_sound};
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for(int i=0; i<types.length; ++i) {
            allowWriteSettings(AppOpsManager.MODE_ERRORED);
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            final Uri sound = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1);
            shadowOf(app.getContentResolver()).registerOutputStream(sound, new ByteArrayOutputStream());

            pickFromContextMenu(1, entries[i]);
            final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(screen.getString(R.string.write_settings_permission_request),
                         text(ask, android.R.id.message));
            tap(ask.getButton(DialogInterface.BUTTON_POSITIVE));
            final ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            allowWriteSettings(AppOpsManager.MODE_ALLOWED);
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

            final ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
            assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
            // The user allows it; the system hands the answer back as it does.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", storage.requestCode,
                Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
            AppLauncher.run();
            assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }
}

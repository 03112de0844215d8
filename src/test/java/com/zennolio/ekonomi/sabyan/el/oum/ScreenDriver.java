package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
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

import com.sun.net.httpserver.HttpServer;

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

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives a screen as a user does, Robolectric being the device: starts it from its launcher intent
 * (AppLauncher), taps its views, picks from its menus and waits for its dialogs. The device's
 * decoder knows the asset tones (10 s each), and the screen's
 * playlist-manager broadcasts are recorded. close() ends it all, as local broadcasts outlive a test's app.
 */
final class ScreenDriver<T extends Activity> {

    static final List<String> TITLES = Arrays.asList("Tone A", "Tone B", "Tone C", "Live Radio", "Tone D");

    final Application app = RuntimeEnvironment.getApplication();
    /** The manager's broadcasts, without their action prefix. */
    final List<String> managerBroadcasts = new ArrayList<String>();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    /** The requests that the servers answered. */
    final AtomicInteger requests = new AtomicInteger();
    private final Class<T> type;
    private final String managerPrefix;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerBroadcasts.add(intent.getAction().substring(managerPrefix.length()));
            }
        };
    private ActivityController<T> controller;
    T screen;

    ScreenDriver(Class<T> type) throws Exception {
        this.type = type;
        managerPrefix = "com.zennolio.ekonomi.sabyan.el.oum." + type.getSimpleName() + ".PlaylistManager.broadcast.";
        // The device's decoder knows the asset tones, by where they lie in the app.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for(String name: new String[] {"tone_a.wav", "tone_b.wav", "tone_c.wav"}) {
            ShadowMediaPlayer.addMediaInfo(asset(name), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        final IntentFilter filter = new IntentFilter();
        for(String name: new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"})
            filter.addAction(managerPrefix + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        open();
    }

    void close() {
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for(HttpServer server: servers)
            server.stop(0);
    }

    DataSource asset(String name) throws Exception {
        try(AssetFileDescriptor fd = app.getAssets().openFd(name)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    private void open() {
        controller = AppLauncher.launch(type);
        screen = controller.get();
    }

    /** Closes the screen and starts it again from the launcher. */
    void reopen() {
        controller.pause().stop().destroy();
        AppLauncher.run();
        managerBroadcasts.clear();
        open();
    }

    /** Leaves the screen for another app, then comes back to it. */
    void leaveAndComeBack() {
        controller.pause().stop();
        AppLauncher.run();
        managerBroadcasts.clear();
        controller.restart().resume();
        AppLauncher.run();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** A row of the list, scrolled into view as a finger does. */
    TextView row(int position) {
        list().scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return (TextView) list().findViewHolderForAdapterPosition(position).itemView;
    }

    List<String> rows() {
        final List<String> titles = new ArrayList<String>();
        for(int i=0; i<list().getAdapter().getItemCount(); ++i)
            titles.add(row(i).getText().toString());
        return titles;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility()==View.VISIBLE;
    }

    /** Taps a view, then lets the screen and the services it calls run. */
    void tap(View view) {
        assertTrue(view.performClick());
        AppLauncher.run();
    }

    void tap(int id) {
        tap(screen.findViewById(id));
    }

    /** Lets playback go on for a while. */
    static void play(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    SeekBar seekBar() {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    /** Drags the seek bar's thumb to a fraction of its track, as a finger does. */
    void drag(float fraction) {
        final SeekBar bar = seekBar();
        final float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        final float y = bar.getHeight() / 2f;
        final long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        AppLauncher.run();
    }

    /** The options menu, as the action bar shows it. */
    Menu menu() {
        return find(screen.getWindow().getDecorView(), ActionMenuView.class).getMenu();
    }

    private static <V extends View> V find(View view, Class<V> type) {
        if(type.isInstance(view))
            return type.cast(view);
        if(view instanceof ViewGroup) {
            for(int i=0; i<((ViewGroup) view).getChildCount(); ++i) {
                final V found = find(((ViewGroup) view).getChildAt(i), type);
                if(found!=null)
                    return found;
            }
        }
        return null;
    }

    /** Picks an item of the options menu, or of one of its submenus, as a finger does. */
    void pick(int id) {
        menu().performIdentifierAction(id, 0);
        AppLauncher.run();
    }

    /** Long-presses a row and picks an entry of the context menu that opens. */
    void pickFromContextMenu(int position, int entry) {
        assertTrue(row(position).performLongClick());
        final ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for(int i=0; i<menu.getAdapter().getCount(); ++i) {
            if(((MenuItem) menu.getAdapter().getItem(i)).getTitle().equals(screen.getString(entry))) {
                menu.clickOnItem(i);
                AppLauncher.run();
                return;
            }
        }
        fail("No entry " + screen.getString(entry));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Lets the screen run until it shows the info dialog (the info loads run apart), and checks
     * that the progress dialog came first.
     */
    Dialog awaitInfoDialog() throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 10000;
        while(!(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis()<deadline) {
            Thread.sleep(10);
            AppLauncher.run();
        }
        final List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertTrue(shown.get(shown.size() - 2) instanceof ProgressDialog);
        assertTrue(shown.get(shown.size() - 1) instanceof AlertDialog && shown.get(shown.size() - 1).isShowing());
        return shown.get(shown.size() - 1);
    }

    /** Waits until the info loads started so far have ended and told the screen (they run one at a time). */
    static void awaitInfoLoads() throws InterruptedException {
        final boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                done[0] = true;
            }
        }.execute();
        final long deadline = System.currentTimeMillis() + 10000;
        while(!done[0] && System.currentTimeMillis()<deadline) {
            Thread.sleep(10);
            AppLauncher.run();
        }
        assertTrue(done[0]);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A Shoutcast server on localhost that answers its statistics page; gives its stream's URL. */
    String serve(int code, String page) throws IOException {
        return serve(code, page, new CountDownLatch(0));
    }

    /** The same, holding each answer until the latch is counted down. */
    String serve(int code, String page, CountDownLatch answer) throws IOException {
        return serve("/7.html", code, page.getBytes("UTF-8"), answer) + "/stream";
    }

    /** A server on localhost that answers path with the body once the latch is counted down; gives its root URL. */
    String serve(String path, int code, byte[] body, CountDownLatch answer) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
                try {
                    answer.await(10, TimeUnit.SECONDS);
                }
                catch(InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                requests.incrementAndGet();
                exchange.sendResponseHeaders(code, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the screen's live stream (its fourth track) at url. */
    void streamFrom(String url) {
        ((PlaylistAdapter) list().getAdapter()).getItem(3).path = url;
    }

    /** The user's choice on the system's write-settings screen. */
    void allowWriteSettings(int mode) {
        final AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The user answers the screen's last permission request; the system hands the answer back. */
    void answerPermissionRequest(String permission, boolean allow) {
        final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(permission), Arrays.asList(request.requestedPermissions));
        if(allow)
            shadowOf(app).grantPermissions(permission);
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
            Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                      new int[] {allow? PackageManager.PERMISSION_GRANTED: PackageManager.PERMISSION_DENIED}));
        AppLauncher.run();
    }

    /** A fresh start expands the arrays and saves them to the screen's file; a reopened screen loads it. */
    void opensThePlaylistExpandedAndSavedThenLoadsItsFile() {
        assertEquals(TITLES, rows());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
        assertTrue(app.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());

        reopen();
        assertEquals(TITLES, rows());
        assertEquals("PLAYLIST_LOADED", managerBroadcasts.get(0));
        final AudioItem remote = ((PlaylistAdapter) list().getAdapter()).getItem(4);
        assertEquals("REMOTE A short tone file on the server", remote.trackType + " " + remote.comment);
    }

    /**
     * A tapped row plays its track, in bold; while paused the time blinks, play goes on, the seek
     * bar seeks, next and previous move.
     */
    void playsATappedTrackAndTheControlsWork() {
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
        final boolean timeShown = shown(R.id.time_current);
        play(1000);
        assertEquals(!timeShown, shown(R.id.time_current));
        play(1000);
        tap(R.id.play);
        assertTrue(shown(R.id.pause) && shown(R.id.time_current));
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

    /** The options menu stops playing, tells that no track plays, and refreshes the playlist. */
    void optionsMenuStopsGoesToTheCurrentTrackAndRefreshes() {
        tap(row(0));
        pick(R.id.stop);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));

        pick(R.id.goto_current_track);
        assertEquals("No track is playing", toast());

        managerBroadcasts.clear();
        final MenuItem refresh = menu().findItem(R.id.refresh);
        menu().performIdentifierAction(R.id.refresh, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(refresh.isActionViewExpanded());
        AppLauncher.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
        assertEquals(TITLES, rows());
    }

    /**
     * Set as ringtone asks to change system settings, then for storage, then sets the track through
     * the service; with both allowed, the notification sound and the alarm are set at once.
     */
    void setsATrackAsRingtoneNotificationAndAlarm() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        pickFromContextMenu(0, R.string.audio_context_menu_ringtone);
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Allow this app to change system settings so that it can set the sound.",
                     text(ask, android.R.id.message));
        tap(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        answerPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        pickFromContextMenu(1, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        pickFromContextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** The shuffle and repeat indicators and menu items set the modes, with their toasts; a reopened screen keeps them. */
    void keepsTheModesAcrossARestart() {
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

    /** The context menu shares its track; the options menu shares the one now playing. */
    void sharesTheTrackOrTheOneNowPlaying() {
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

    /** Track info of an asset track shows the tags its decoder knows, and the track's description. */
    void showsTheTagsOfAnAssetTrack() throws Exception {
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

    /**
     * Track info of the live stream shows the statistics that its (local) server serves; Back while
     * they load ends the lookup with nothing shown.
     */
    void showsTheStatisticsOfALiveStream() throws Exception {
        final CountDownLatch answer = new CountDownLatch(1);
        streamFrom(serve(200, "<html><body>12,1,30,100,9,128,Morning Show</body></html>", answer));
        pickFromContextMenu(3, R.string.audio_context_menu_track_info);
        ShadowDialog.getLatestDialog().cancel();
        AppLauncher.run();
        answer.countDown();
        awaitInfoLoads();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        pickFromContextMenu(3, R.string.audio_context_menu_track_info);
        final Dialog info = awaitInfoDialog();
        assertEquals("Live Radio\n\nMorning Show", text(info, R.id.title_text));
        assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                     text(info, R.id.shoutcast_text));
        assertEquals("A live stream", text(info, R.id.description_text));
    }
}

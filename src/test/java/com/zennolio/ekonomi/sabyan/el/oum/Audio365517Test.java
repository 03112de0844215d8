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
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the Audio365517 screen, each started from the launcher as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio365517Test {

    private static final List<String> TRACKS = Arrays.asList("Tone A", "Tone B", "Tone C", "Live Radio", "Tone D");

    private ScreenDriver<Audio365517> user;

    @Before
    public void setUp() throws Exception {
        user = new ScreenDriver<Audio365517>(Audio365517.class);
    }

    @After
    public void tearDown() {
        user.close();
    }

    @Test
    public void opensThePlaylistExpandedAndSavedThenLoadsItsFile() {
        assertEquals(TRACKS, user.rows());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), user.managerBroadcasts);
        assertTrue(user.app.getFileStreamPath("Audio365517_playlist.json").exists());

        user.reopen();
        assertEquals(TRACKS, user.rows());
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), user.managerBroadcasts);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsWork() {
        user.tap(user.row(1));
        assertEquals("Tone B", user.text(R.id.track_title));
        assertEquals("0:10", user.text(R.id.time_total));
        assertEquals(Typeface.BOLD, user.row(1).getTypeface().getStyle());
        assertTrue(user.shown(R.id.pause) && !user.shown(R.id.play));
        ScreenDriver.play(3500);
        assertEquals("0:03", user.text(R.id.time_current));

        user.tap(R.id.pause);
        assertTrue(user.shown(R.id.play) && !user.shown(R.id.pause));
        ScreenDriver.play(2000);
        user.tap(R.id.play);
        assertTrue(user.shown(R.id.pause));
        ScreenDriver.play(1000);
        assertEquals("0:04", user.text(R.id.time_current));

        user.drag(0.5f);
        assertEquals("0:05", user.text(R.id.time_current));
        ScreenDriver.play(1500);
        assertEquals(6500, user.seekBar().getProgress(), 600);

        user.tap(R.id.next);
        assertEquals("Tone C", user.text(R.id.track_title));
        assertEquals(Typeface.BOLD, user.row(2).getTypeface().getStyle());
        user.tap(R.id.prev);
        assertEquals("Tone B", user.text(R.id.track_title));
        assertEquals("0:00", user.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModesKeptAcrossARestart() {
        user.keepsTheModesAcrossARestart();
    }

    @Test
    public void theOptionsMenuStopsGoesToTheCurrentTrackAndRefreshes() {
        user.tap(user.row(0));
        user.pick(R.id.stop);
        assertTrue(user.shown(R.id.play) && !user.shown(R.id.pause));
        assertEquals("", user.text(R.id.track_title));

        user.pick(R.id.goto_current_track);
        assertEquals("No track is playing", ScreenDriver.toast());

        user.managerBroadcasts.clear();
        user.menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(user.menu().findItem(R.id.refresh).isActionViewExpanded());
        AppLauncher.run();
        assertFalse(user.menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), user.managerBroadcasts);
        assertEquals(TRACKS, user.rows());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTitleAndDescription() throws Exception {
        user.pickFromContextMenu(0, R.string.audio_context_menu_track_info);
        final Dialog info = user.awaitInfoDialog();
        assertEquals("Tone A", ScreenDriver.text(info, R.id.title_text));
        assertEquals("A short low tone", ScreenDriver.text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatistics() throws Exception {
        user.showsTheStatisticsOfALiveStream();

        // A stream whose statistics failed is not asked again: its info opens at once.
        user.reopen();
        user.streamFrom(user.serve(404, "<html><body>Not found</body></html>"));
        user.pickFromContextMenu(3, R.string.audio_context_menu_track_info);
        user.tap(((AlertDialog) user.awaitInfoDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        final int asked = user.requests.get();
        user.pickFromContextMenu(3, R.string.audio_context_menu_track_info);
        user.awaitInfoDialog();
        assertEquals(asked, user.requests.get());
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionStepsToTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        user.allowWriteSettings(AppOpsManager.MODE_ERRORED);

        // No write-settings access yet: the screen asks, then opens the system's settings page.
        user.pickFromContextMenu(0, R.string.audio_context_menu_ringtone);
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        user.tap(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        final ShadowActivity.IntentForResult settings = shadowOf(user.screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The user allows it there and comes back; the screen then asks for storage access.
        user.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(user.screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        user.answerPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(user.app, RingtoneManager.TYPE_RINGTONE));

        // With both granted, the notification sound and the alarm go straight to the service.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(user.app, RingtoneManager.TYPE_NOTIFICATION));
        user.pickFromContextMenu(1, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(user.app, RingtoneManager.TYPE_NOTIFICATION));
        user.pickFromContextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(user.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharingSendsTheTrackOrTheOneNowPlaying() {
        user.sharesTheTrackOrTheOneNowPlaying();
    }
}

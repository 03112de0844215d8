package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the Audio365281 screen, each started from the launcher as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio365281Test {

    private static final List<String> TITLES = Arrays.asList("Tone A", "Tone B", "Tone C", "Live Radio", "Tone D");

    private ScreenDriver<Audio365281> user;

    @Before
    public void setUp() throws Exception {
        user = new ScreenDriver<Audio365281>(Audio365281.class);
    }

    @After
    public void tearDown() {
        user.close();
    }

    @Test
    public void opensThePlaylistExpandedAndSavedThenLoadsItsFile() {
        assertEquals(TITLES, user.rows());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), user.managerBroadcasts);
        assertTrue(user.app.getFileStreamPath("Audio365281_playlist.json").exists());

        user.reopen();
        assertEquals(TITLES, user.rows());
        assertEquals("PLAYLIST_LOADED", user.managerBroadcasts.get(0));
        user.leaveAndComeBack();
        assertEquals("PLAYLIST_LOADED", user.managerBroadcasts.get(0));
        assertEquals(TITLES, user.rows());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsWork() {
        user.tap(user.row(1));
        assertEquals("Tone B", user.text(R.id.track_title));
        assertEquals("0:10", user.text(R.id.time_total));
        assertTrue(user.shown(R.id.pause) && !user.shown(R.id.play));
        ScreenDriver.play(3500);
        assertEquals("0:03", user.text(R.id.time_current));
        assertEquals(3000, user.seekBar().getProgress(), 600);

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
        user.tap(R.id.prev);
        assertEquals("Tone B", user.text(R.id.track_title));
        assertEquals("0:00", user.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAcrossARestart() {
        user.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenDriver.toast());
        user.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ScreenDriver.toast());
        user.pick(R.id.repeat_mode_all);
        user.pick(R.id.shuffle_mode_off);
        user.pick(R.id.shuffle_mode_on);

        user.reopen();
        assertTrue(user.menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(user.menu().findItem(R.id.repeat_mode_all).isChecked());
        user.tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ScreenDriver.toast());
        user.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ScreenDriver.toast());
    }

    @Test
    public void theOptionsMenuStopsGoesToTheCurrentTrackAndRefreshes() {
        user.tap(user.row(0));
        assertTrue(user.shown(R.id.pause));
        user.pick(R.id.stop);
        assertTrue(user.shown(R.id.play) && !user.shown(R.id.pause));
        assertEquals("0:00", user.text(R.id.time_current));

        user.pick(R.id.goto_current_track);
        assertEquals("No track is playing", ScreenDriver.toast());

        user.managerBroadcasts.clear();
        final MenuItem refresh = user.menu().findItem(R.id.refresh);
        user.menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        AppLauncher.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), user.managerBroadcasts);
        assertEquals(TITLES, user.rows());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTags() throws Exception {
        user.showsTheTagsOfAnAssetTrack();
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatistics() throws Exception {
        user.showsTheStatisticsOfALiveStream();
    }

    @Test
    public void setAsSoundAsksForBothPermissionsThenSetsItThroughTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        user.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        user.pickFromContextMenu(0, R.string.audio_context_menu_notification_sound);

        // First the system-settings permission: the screen asks, then sends the user to settings.
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(user.screen.getString(R.string.write_settings_permission_request), ScreenDriver.text(ask, android.R.id.message));
        user.tap(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        final Intent settings = shadowOf(user.screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        user.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(user.screen).receiveResult(settings, Activity.RESULT_OK, null);

        // Then the storage permission; once allowed, the service sets the sound.
        user.answerPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(user.app, RingtoneManager.TYPE_NOTIFICATION));

        // With both permissions held, the ringtone and the alarm are set at once.
        user.pickFromContextMenu(1, R.string.audio_context_menu_ringtone);
        user.pickFromContextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(user.app, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(user.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void contextMenuShareSendsTheTracksText() {
        user.pickFromContextMenu(2, R.string.audio_context_menu_share);
        final Intent sent = shadowOf(user.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone C", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuShareSharesTheNowPlayingTrack() {
        user.tap(user.row(1));
        user.pick(R.id.share);
        final Intent sent = shadowOf(user.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone B", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}

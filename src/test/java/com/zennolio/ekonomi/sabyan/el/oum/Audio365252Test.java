package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Audio365252's jobs, run as a user runs them: the screen started from its launcher entry, then
 * taps, menus and dialogs. AppLauncher runs the screen and the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio365252Test {

    private ScreenDriver<Audio365252> user;

    @Before
    public void setUp() throws Exception {
        user = new ScreenDriver<Audio365252>(Audio365252.class, 3000);
    }

    @After
    public void tearDown() {
        user.close();
    }

    @Test
    public void opensThePlaylistFromItsArraysThenFromTheSavedFile() {
        assertEquals("[Tone A, Tone B, Tone C, Live Radio, Tone D]", user.rows().toString());
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", user.managerBroadcasts.toString());

        user.reopen();
        assertEquals("[Tone A, Tone B, Tone C, Live Radio, Tone D]", user.rows().toString());
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", user.managerBroadcasts.toString());
    }

    /** What the controls show: title, time and total time, the seek bar in seconds, play or pause. */
    private String controls() {
        return user.text(R.id.track_title) + " " + user.text(R.id.time_current) + "/" + user.text(R.id.time_total)
            + " " + user.seekBar().getProgress() / 1000 + "/" + user.seekBar().getMax() / 1000
            + (user.shown(R.id.pause)? " pause": " play");
    }

    @Test
    public void tappedTrackPlaysAndTheControlsWork() {
        user.tap(user.row(0));
        assertEquals("Tone A 0:00/0:03 0/3 pause", controls());
        ScreenDriver.play(1000);
        assertEquals("Tone A 0:01/0:03 1/3 pause", controls());

        user.tap(R.id.pause);
        assertEquals("Tone A 0:01/0:03 1/3 play", controls());
        user.tap(R.id.play);
        assertEquals("Tone A 0:01/0:03 1/3 pause", controls());

        user.tap(R.id.next);
        assertEquals("Tone B 0:00/0:03 0/3 pause", controls());
        user.tap(R.id.prev);
        assertEquals("Tone A 0:00/0:03 0/3 pause", controls());

        final SeekBar seekBar = user.seekBar();
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertEquals("Tone A 0:02/0:03 2/3 pause", controls());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        user.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenDriver.toast());
        // Each indicator goes on from the mode the menu chose.
        user.pick(R.id.shuffle_mode_off);
        user.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenDriver.toast());
        user.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ScreenDriver.toast());
        user.pick(R.id.repeat_mode_all);
        user.tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ScreenDriver.toast());
        user.pick(R.id.repeat_mode_single);

        user.reopen();
        final Menu menu = user.menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void stopGoToCurrentTrackAndRefresh() {
        user.tap(user.row(1));
        user.pick(R.id.stop);
        assertEquals(" 0:00/0:03 0/3 play", controls());
        user.pick(R.id.goto_current_track);
        assertEquals("No track is playing", ScreenDriver.toast());
        user.managerBroadcasts.clear();
        final Menu menu = user.menu();
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        AppLauncher.run();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", user.managerBroadcasts.toString());
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("[Tone A, Tone B, Tone C, Live Radio, Tone D]", user.rows().toString());
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        user.pickFromContextMenu(0, R.string.audio_context_menu_track_info);
        final Dialog info = user.awaitInfoDialog();
        assertEquals("Tone A", ScreenDriver.text(info, R.id.title_text));
        assertEquals("A short low tone", ScreenDriver.text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        user.showsTheStatisticsOfALiveStream();
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarm() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        user.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        for(int row=1; row<=3; ++row) {
            shadowOf(user.app.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row), new ByteArrayOutputStream());
        }

        // Ringtone: the screen asks to change system settings, then for storage.
        user.pickFromContextMenu(0, R.string.audio_context_menu_ringtone);
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Allow this app to change system settings so that it can set the sound.",
                     ScreenDriver.text(ask, android.R.id.message));
        user.tap(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        final ShadowActivity.IntentForResult settings = shadowOf(user.screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        user.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(user.screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        user.answerPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(user.app, RingtoneManager.TYPE_RINGTONE));

        // With both granted, the other two go straight to the ringtone service.
        user.pickFromContextMenu(1, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(user.app, RingtoneManager.TYPE_NOTIFICATION));
        user.pickFromContextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(user.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackFromItsContextMenu() {
        user.pickFromContextMenu(2, R.string.audio_context_menu_share);
        final Intent share = shadowOf(user.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone C", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesTheNowPlayingTrackFromTheOptionsMenu() {
        user.tap(user.row(1));
        user.pick(R.id.share);
        final Intent share = shadowOf(user.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}

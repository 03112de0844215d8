package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * The jobs of the Audio470227 screen, each started from the launcher as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio470227Test {

    private ScreenDriver<Audio470227> user;

    @Before
    public void setUp() throws Exception {
        user = new ScreenDriver<Audio470227>(Audio470227.class);
    }

    @After
    public void tearDown() {
        user.close();
    }

    @Test
    public void opensThePlaylistExpandedAndSavedThenLoadsItsFile() {
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C", "Live Radio", "Tone D"), user.rows());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), user.managerBroadcasts);
        assertTrue(user.app.getFileStreamPath("Audio470227_playlist.json").exists());

        user.reopen();
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C", "Live Radio", "Tone D"), user.rows());
        assertEquals("PLAYLIST_LOADED", user.managerBroadcasts.get(0));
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
        assertEquals(5000, user.seekBar().getProgress());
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
        ShadowLooper.idleMainLooper();
        assertTrue(user.menu().findItem(R.id.refresh).isActionViewExpanded());
        AppLauncher.run();
        assertFalse(user.menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), user.managerBroadcasts);
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C", "Live Radio", "Tone D"), user.rows());
    }

    @Test
    public void sharingSendsTheTrackOrTheOneNowPlaying() {
        user.sharesTheTrackOrTheOneNowPlaying();
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheServiceError() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/stream"),
                                       new IOException("Connection refused"));
        user.tap(user.row(3));
        assertEquals("Unable to play Live Radio", user.text(R.id.track_title));
        assertTrue(user.shown(R.id.play));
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
    public void aRemoteFilePlaysFromItsUrlAndItsTrackInfoShowsItsTags() throws Exception {
        final String url = user.serve("/tone_d.wav", 200, new byte[] {1, 2, 3}, new CountDownLatch(0)) + "/tone_d.wav";
        ((PlaylistAdapter) user.list().getAdapter()).getItem(4).path = url;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
        user.tap(user.row(4));
        assertEquals("Tone D 0:04", user.text(R.id.track_title) + " " + user.text(R.id.time_total));
        assertTrue(user.shown(R.id.pause));

        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Network Tone");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        user.pickFromContextMenu(4, R.string.audio_context_menu_track_info);
        final Dialog info = user.awaitInfoDialog();
        assertEquals("Network Tone", ScreenDriver.text(info, R.id.title_text));
        assertEquals("Tones", ScreenDriver.text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A short tone file on the server", ScreenDriver.text(info, R.id.description_text));
    }

    @Test
    public void aFailingStreamInfoFetchShowsAToast() throws Exception {
        user.streamFrom(user.serve(404, "<html><body>Not found</body></html>"));

        user.pickFromContextMenu(3, R.string.audio_context_menu_track_info);
        final long deadline = System.currentTimeMillis() + 10000;
        while(ScreenDriver.toast()==null && System.currentTimeMillis()<deadline) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Unable to get the stream info for Live Radio", ScreenDriver.toast());
    }

    @Test
    public void setAsSoundAsksForBothPermissionsThenSetsItThroughTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                               R.string.audio_context_menu_alarm_sound};
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for(int i=0; i<types.length; ++i) {
            user.allowWriteSettings(AppOpsManager.MODE_ERRORED);
            shadowOf(user.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            final Uri sound = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1);
            shadowOf(user.app.getContentResolver()).registerOutputStream(sound, new ByteArrayOutputStream());

            user.pickFromContextMenu(1, entries[i]);
            final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(user.screen.getString(R.string.write_settings_permission_request),
                         ScreenDriver.text(ask, android.R.id.message));
            user.tap(ask.getButton(DialogInterface.BUTTON_POSITIVE));
            final ShadowActivity.IntentForResult settings = shadowOf(user.screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            user.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
            shadowOf(user.screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

            user.answerPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(user.app, types[i]));
        }

        // A device that has lost telephony by the time storage is allowed is told why.
        shadowOf(user.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        user.pickFromContextMenu(2, R.string.audio_context_menu_ringtone);
        shadowOf((TelephonyManager) user.app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        user.answerPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertEquals("A ringtone can't be set on a device without telephony", ScreenDriver.toast());
    }
}

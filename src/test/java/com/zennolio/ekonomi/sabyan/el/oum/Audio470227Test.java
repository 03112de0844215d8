/*
 * Drives the Audio470227 screen through the shared ScreenDriver steps, with one newly launched
 * screen per test. It adds cases that feed Robolectric's media player and metadata shadows and a
 * local server. These cover a stream the player can't open, a track played from a server URL with
 * its tags, a statistics request that fails, and a device that loses telephony while a ringtone
 * waits for the storage permission.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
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
        user.opensThePlaylistExpandedAndSavedThenLoadsItsFile();
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsWork() {
        user.playsATappedTrackAndTheControlsWork();
    }

    @Test
    public void shuffleAndRepeatChangeTheModesKeptAcrossARestart() {
        user.keepsTheModesAcrossARestart();
    }

    @Test
    public void theOptionsMenuStopsGoesToTheCurrentTrackAndRefreshes() {
        user.optionsMenuStopsGoesToTheCurrentTrackAndRefreshes();
    }

    @Test
    public void sharingSendsTheTrackOrTheOneNowPlaying() {
        user.sharesTheTrackOrTheOneNowPlaying();
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheServiceError() throws Exception {
        // The player shadow throws on the stream's URL, so tapping row 3 must put the service's
        // error in the title and leave the play button showing.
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
        // Row 4 is pointed at a file on the local server, and the player shadow is told that the
        // file lasts 4000 ms.
        final String url = user.serve("/tone_d.wav", 200, new byte[] {1, 2, 3}, new CountDownLatch(0)) + "/tone_d.wav";
        ((PlaylistAdapter) user.list().getAdapter()).getItem(4).path = url;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
        user.tap(user.row(4));
        // 4000 ms is 4 seconds and 0 minutes, which TimeFormat gives as 0:04; the pause button
        // showing means the track plays.
        assertEquals("Tone D 0:04", user.text(R.id.track_title) + " " + user.text(R.id.time_total));
        assertTrue(user.shown(R.id.pause));

        // Only title and album are tagged, so TrackInfo reads a null artist and that line is
        // hidden, while the description still comes from the playlist row.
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
        // The statistics server answers 404 with a body that holds no seven values.
        user.streamFrom(user.serve(404, "<html><body>Not found</body></html>"));

        user.pickFromContextMenu(3, R.string.audio_context_menu_track_info);
        // The answer arrives on another thread, so the loop sleeps and runs the main looper until
        // a toast appears, for at most 10 seconds.
        final long deadline = System.currentTimeMillis() + 10000;
        while(ScreenDriver.toast()==null && System.currentTimeMillis()<deadline) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The latest dialog is still the progress dialog: the failure opens no info dialog after
        // it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Unable to get the stream info for Live Radio", ScreenDriver.toast());
    }

    @Test
    public void setAsSoundAsksForBothPermissionsThenSetsItThroughTheService() {
        user.setsATrackAsRingtoneNotificationAndAlarm();

        // A device that has lost telephony by the time storage is allowed is told why.
        shadowOf(user.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage denied, picking ringtone for row 2 leaves a permission request open;
        // telephony is then switched off before that request is answered.
        user.pickFromContextMenu(2, R.string.audio_context_menu_ringtone);
        shadowOf((TelephonyManager) user.app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        user.answerPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertEquals("A ringtone can't be set on a device without telephony", ScreenDriver.toast());
    }
}

/*
 * Drives the Audio365517 screen through the shared ScreenDriver steps, with one newly launched
 * screen per test. Beyond them it checks which lines the info dialog of an asset hides. It also
 * checks that a stream whose statistics request failed does not reach the server again when its
 * info is asked for a second time.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The jobs of the Audio365517 screen, each started from the launcher as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio365517Test {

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
        user.opensThePlaylistExpandedAndSavedThenLoadsItsFile();
        // Exactly one load and then one save.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), user.managerBroadcasts);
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
    public void trackInfoOfAnAssetTrackShowsItsTitleAndDescription() throws Exception {
        user.pickFromContextMenu(0, R.string.audio_context_menu_track_info);
        final Dialog info = user.awaitInfoDialog();
        assertEquals("Tone A", ScreenDriver.text(info, R.id.title_text));
        assertEquals("A short low tone", ScreenDriver.text(info, R.id.description_text));
        // The asset has no artist tag and no statistics, so both lines are hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatistics() throws Exception {
        user.showsTheStatisticsOfALiveStream();

        // A stream whose statistics failed is not asked again: its info opens at once.
        user.reopen();
        // The stream now points at a server that answers 404 with a body holding a single value,
        // fewer than the seven that ShoutcastInfo.parse needs.
        user.streamFrom(user.serve(404, "<html><body>Not found</body></html>"));
        user.pickFromContextMenu(3, R.string.audio_context_menu_track_info);
        // The positive button dismisses the first dialog before the second ask.
        user.tap(((AlertDialog) user.awaitInfoDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // This is the server's request count after the failed ask; the second ask for row 3 must
        // leave it unchanged.
        final int asked = user.requests.get();
        user.pickFromContextMenu(3, R.string.audio_context_menu_track_info);
        user.awaitInfoDialog();
        assertEquals(asked, user.requests.get());
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionStepsToTheService() {
        user.setsATrackAsRingtoneNotificationAndAlarm();
    }

    @Test
    public void sharingSendsTheTrackOrTheOneNowPlaying() {
        user.sharesTheTrackOrTheOneNowPlaying();
    }
}

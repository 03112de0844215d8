/*
 * Drives the Audio365252 screen through the shared ScreenDriver steps, with a screen newly started
 * in setUp and closed in tearDown, so no screen outlives its test. Besides those steps it checks
 * the order of the manager's broadcasts. It checks how the shuffle and repeat indicators step from
 * the modes the menu sets, and that those modes are kept across a restart. It also checks the info
 * dialog of an asset track.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.Menu;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio365252's jobs, run as a user runs them: the screen started from its launcher entry, then
 * taps, menus and dialogs. AppLauncher runs the screen and the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio365252Test {

    private ScreenDriver<Audio365252> user;

    @Before
    public void setUp() throws Exception {
        user = new ScreenDriver<Audio365252>(Audio365252.class);
    }

    @After
    public void tearDown() {
        user.close();
    }

    @Test
    public void opensThePlaylistFromItsArraysThenFromTheSavedFile() {
        user.opensThePlaylistExpandedAndSavedThenLoadsItsFile();
        // A load and then a save, in that order and nothing else.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", user.managerBroadcasts.toString());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsWork() {
        user.playsATappedTrackAndTheControlsWork();
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        user.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenDriver.toast());
        // Each indicator goes on from the mode the menu chose.
        user.pick(R.id.shuffle_mode_off);
        user.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenDriver.toast());
        // The first tap gives single-track repeat; from all, which the menu sets next, a tap gives
        // off.
        user.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ScreenDriver.toast());
        user.pick(R.id.repeat_mode_all);
        user.tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ScreenDriver.toast());
        user.pick(R.id.repeat_mode_single);

        // The last choices, shuffle on from the second tap and single repeat from the menu, must
        // come back checked in the reopened screen's menu.
        user.reopen();
        final Menu menu = user.menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void stopGoToCurrentTrackAndRefresh() {
        user.optionsMenuStopsGoesToTheCurrentTrackAndRefreshes();
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        // Row 0 is an asset tone; its title and description come back in the dialog.
        user.pickFromContextMenu(0, R.string.audio_context_menu_track_info);
        final Dialog info = user.awaitInfoDialog();
        assertEquals("Tone A", ScreenDriver.text(info, R.id.title_text));
        assertEquals("A short low tone", ScreenDriver.text(info, R.id.description_text));
        // An asset has no server statistics, so that line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        user.showsTheStatisticsOfALiveStream();
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarm() {
        user.setsATrackAsRingtoneNotificationAndAlarm();
    }

    @Test
    public void sharesATrackOrTheOneNowPlaying() {
        user.sharesTheTrackOrTheOneNowPlaying();
    }
}

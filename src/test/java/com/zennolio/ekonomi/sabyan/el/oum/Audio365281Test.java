/*
 * Drives the Audio365281 screen through the shared ScreenDriver steps, with one newly launched
 * screen per test that is closed after it. Its own checks are these: leaving and coming back loads
 * the playlist again with the same rows, and modes set by mixed indicator taps and menu picks
 * survive a restart and keep stepping from there.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of the Audio365281 screen, each started from the launcher as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio365281Test {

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
        user.opensThePlaylistExpandedAndSavedThenLoadsItsFile();
        // After coming back, the first manager broadcast is a fresh load, and the rows are the
        // expected titles again.
        user.leaveAndComeBack();
        assertEquals("PLAYLIST_LOADED", user.managerBroadcasts.get(0));
        assertEquals(ScreenDriver.TITLES, user.rows());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsWork() {
        user.playsATappedTrackAndTheControlsWork();
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAcrossARestart() {
        user.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenDriver.toast());
        user.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ScreenDriver.toast());
        user.pick(R.id.repeat_mode_all);
        // Shuffle is turned off and on again through the menu, so it must end on; repeat ends on
        // all.
        user.pick(R.id.shuffle_mode_off);
        user.pick(R.id.shuffle_mode_on);

        // reopen restarts the screen, so its menu shows only what was kept.
        user.reopen();
        assertTrue(user.menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(user.menu().findItem(R.id.repeat_mode_all).isChecked());
        // From all, kept across the restart, a tap turns repeat off; from on, a tap turns shuffle
        // off.
        user.tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ScreenDriver.toast());
        user.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ScreenDriver.toast());
    }

    @Test
    public void theOptionsMenuStopsGoesToTheCurrentTrackAndRefreshes() {
        user.optionsMenuStopsGoesToTheCurrentTrackAndRefreshes();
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
        user.setsATrackAsRingtoneNotificationAndAlarm();
    }

    @Test
    public void sharingSendsTheTrackOrTheOneNowPlaying() {
        user.sharesTheTrackOrTheOneNowPlaying();
    }
}

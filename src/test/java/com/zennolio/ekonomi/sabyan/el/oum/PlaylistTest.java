/*
 * Checks Playlist navigation and AudioItem parceling under Robolectric. A helper builds an n-track
 * playlist at index 0. Another helper records the index after each advance, or after each previous
 * call when it is given a null reason, so one list assertion covers a whole sequence of moves. The
 * tests compare these sequences under each repeat mode and under shuffle, then check an AudioItem
 * after a Bundle round trip.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules the playlist managers and screens rest on: moving through the tracks under each mode,
 * and a track through a Bundle.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The same name array fills all three per-track string arrays, and every type is "asset"; the
     * index starts at 0 so each walk begins at the first track.
     */
    private Playlist playlist(int tracks) {
        final String[] files = new String[tracks];
        for(int i=0; i<tracks; ++i)
            files[i] = "t" + i + ".wav";
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("id", "Title");
        final Playlist playlist = builder.addTracks(files, files, files, types(tracks)).build();
        playlist.setCurrentIndex(0);
        return playlist;
    }

    private String[] types(int tracks) {
        final String[] types = new String[tracks];
        Arrays.fill(types, "asset");
        return types;
    }

    /** The indexes visited by calling next (or previous) steps times from the current track. */
    private List<Integer> walk(Playlist playlist, int steps, Playlist.AdvanceReason reason) {
        final List<Integer> visited = new ArrayList<Integer>();
        for(int i=0; i<steps; ++i) {
            // A null reason selects previous(), so one helper walks both ways.
            if(reason==null)
                playlist.previous();
            else
                playlist.advance(reason);
            visited.add(playlist.getCurrentIndex());
        }
        return visited;
    }

    @Test
    public void sequentialMovesUnderEachRepeatMode() {
        final Playlist off = playlist(3);
        // With repeat off, manual moves stop at the last track (1, 2, 2), a completion there
        // yields -1, and going back from 1 stops at 0.
        assertEquals(Arrays.asList(1, 2, 2), walk(off, 3, Playlist.AdvanceReason.MANUAL));
        assertEquals(Arrays.asList(-1), walk(off, 1, Playlist.AdvanceReason.COMPLETED));
        off.setCurrentIndex(1);
        assertEquals(Arrays.asList(0, 0), walk(off, 2, null));

        final Playlist one = playlist(3);
        one.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat-one replays track 0 on completion, but a manual advance still moves on to 1.
        assertEquals(Arrays.asList(0, 0), walk(one, 2, Playlist.AdvanceReason.COMPLETED));
        assertEquals(Arrays.asList(1), walk(one, 1, Playlist.AdvanceReason.MANUAL));

        final Playlist all = playlist(3);
        all.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat-all wraps 2 to 0 going forward and 0 to 2 going back.
        assertEquals(Arrays.asList(1, 2, 0), walk(all, 3, Playlist.AdvanceReason.COMPLETED));
        assertEquals(Arrays.asList(2, 1), walk(all, 2, null));
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
        final Playlist off = playlist(6);
        off.setCurrentIndex(4);
        off.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        off.shuffle();
        // Starting at 4 of six tracks, five completions must visit 0, 1, 2, 3 and 5 once each, and
        // a sixth yields -1.
        final List<Integer> order = walk(off, 5, Playlist.AdvanceReason.COMPLETED);
        final HashSet<Integer> others = new HashSet<Integer>(order);
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 5)), others);
        assertEquals(Arrays.asList(-1), walk(off, 1, Playlist.AdvanceReason.COMPLETED));

        off.setCurrentIndex(order.get(4));
        final List<Integer> back = walk(off, 5, null);
        // Going back from the last shuffled track retraces the order in reverse and ends on 4, the
        // track that was current when shuffle() ran.
        assertEquals(Arrays.asList(order.get(3), order.get(2), order.get(1), order.get(0), 4), back);

        off.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        off.setCurrentIndex(order.get(4));
        // With repeat-all, advancing past the last shuffled track returns to 4.
        assertEquals(Arrays.asList(4), walk(off, 1, Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void audioItemGoesThroughABundle() {
        final AudioItem item = new AudioItem("http://localhost:8000/stream", "Live", "On air",
                                             AudioItem.TrackType.LIVE);
        item.artist = "Band";
        final Bundle bundle = new Bundle();
        bundle.putParcelable("item", item);
        final Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // The parcel must be rewound before the written data can be read back.
        parcel.setDataPosition(0);
        final Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        // The class loader lets the Bundle unmarshal the AudioItem.
        read.setClassLoader(AudioItem.class.getClassLoader());
        parcel.recycle();

        final AudioItem copy = read.getParcelable("item");
        assertTrue(copy.isSameAs(item) && copy.trackType.isLive() && copy.isRemote() && copy.isShareable());
        assertEquals(Arrays.asList("Live", "Band", "On air"), Arrays.asList(copy.title, copy.artist, copy.comment));
    }
}

package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void showsOneRowPerTrackAndPassesTapsAndLongPressesOn() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Playlist playlist = new Playlist.PlaylistExpander(activity)
            .withTracks(activity, R.array.Audio470227_track_files, R.array.Audio470227_track_titles,
                        R.array.Audio470227_track_descriptions, R.array.Audio470227_track_types)
            .build();
        playlist.setCurrentIndex(1);

        final List<Integer> taps = new ArrayList<Integer>();
        final List<Integer> menus = new ArrayList<Integer>();
        final RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity,
            new PlaylistAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    taps.add(position);
                }
            },
            new PlaylistAdapter.OnItemContextMenuListener() {
                @Override
                public void onItemContextMenu(ContextMenu menu, int position) {
                    menus.add(position);
                    menu.add(Menu.NONE, position, Menu.NONE, "Share");
                }
            },
            playlist, R.layout.audio_list_row_audio470227));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(playlist.size(), list.getChildCount());
        for(int i=0; i<playlist.size(); ++i) {
            final TextView row = (TextView) list.getChildAt(i);
            assertEquals(playlist.getItem(i).title, row.getText().toString());
            assertEquals(i==1, row.getTypeface()!=null && (row.getTypeface().getStyle() & Typeface.BOLD)!=0);
        }

        assertTrue(list.getChildAt(2).performClick());
        assertEquals(List.of(2), taps);
        assertTrue(list.getChildAt(3).performLongClick());
        assertEquals(List.of(3), menus);
        assertFalse(taps.contains(3));
    }
}

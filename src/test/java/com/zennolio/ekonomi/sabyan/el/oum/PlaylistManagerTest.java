package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The playlist managers' branches that the screens don't reach, started with the intents the
 * screens send them: a stale file, a save with no playlist and an expansion while the audio service
 * holds the playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PACKAGE = "com.zennolio.ekonomi.sabyan.el.oum.";
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";

    private final ContextWrapper context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    /** Registers for a manager's broadcasts as its screen does. */
    private void listen(String variant) {
        final IntentFilter filter = new IntentFilter();
        for(String name: new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                                       "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(PACKAGE + variant + ".PlaylistManager.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** The broadcasts received since the last call, each as its name and STATUS extra. */
    private List<String> events() {
        final List<String> events = new ArrayList<String>();
        for(Intent intent: received) {
            final String action = intent.getAction();
            final String status = intent.getStringExtra(EXTRA + "STATUS");
            events.add(action.substring(action.lastIndexOf('.') + 1) + (status!=null? " " + status: ""));
        }
        received.clear();
        return events;
    }

    /** Runs one intent on a manager as its worker thread does, then delivers the broadcasts. */
    private void run(Class<? extends IntentService> manager, Intent intent) {
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(String variant, String action, Class<?> manager) {
        final Intent intent = new Intent(PACKAGE + variant + ".PlaylistManager.action." + action, null,
                                         context, manager);
        intent.putExtra(EXTRA + "FILENAME", variant + "_playlist.json");
        return intent;
    }

    private Intent load(String variant, Class<?> manager, long maxAge) {
        return intent(variant, "LOAD", manager).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private int array(String variant, String name) {
        return context.getResources().getIdentifier(variant + "_track_" + name, "array", context.getPackageName());
    }

    /** An EXPAND with the screen's four arrays, as the screens send it. */
    private Intent expand(String variant, Class<?> manager) {
        return intent(variant, "EXPAND", manager).putExtra(EXTRA + "FILES_RES_ID", array(variant, "files"))
            .putExtra(EXTRA + "TITLES_RES_ID", array(variant, "titles"))
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(variant, "descriptions"))
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(variant, "types"));
    }

    /** The playlist a screen hands its manager: key, source and modes, no tracks. */
    private Playlist screenPlaylist(String variant) {
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.key = variant + "/playlist";
        builder.playlistSource = Playlist.PlaylistSource.AUTOMATIC;
        return builder.build();
    }

    /** A screen's tracks, written to its file as a SAVE would. */
    private void writeFile(String variant) throws Exception {
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.key = variant + "/playlist";
        final Playlist playlist = builder.withTracks(context, array(variant, "files"), array(variant, "titles"),
                                                     array(variant, "descriptions"), array(variant, "types")).build();
        new Playlist.PlaylistLoader(playlist).write(context, variant + "_playlist.json");
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeIsStale() throws Exception {
        listen("Audio470227");
        Audio470227_PlaylistManager.setCurrentPlaylist(screenPlaylist("Audio470227"));
        run(Audio470227_PlaylistManager.class, intent("Audio470227", "SAVE", Audio470227_PlaylistManager.class));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), events());
        Thread.sleep(30);

        run(Audio470227_PlaylistManager.class, load("Audio470227", Audio470227_PlaylistManager.class, 10L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), events());
    }

    @Test
    public void saveWithNoPlaylistIsAnError() {
        listen("Audio470227");
        Audio470227_PlaylistManager.setCurrentPlaylist(null);
        run(Audio470227_PlaylistManager.class, intent("Audio470227", "SAVE", Audio470227_PlaylistManager.class));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), events());
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio470227_PlaylistManager.readStatus(context));
    }

    @Test
    public void audio365517FindsItsFileStale() throws Exception {
        listen("Audio365517");
        writeFile("Audio365517");
        Thread.sleep(30);
        run(Audio365517_PlaylistManager.class, load("Audio365517", Audio365517_PlaylistManager.class, 10L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), events());
        assertEquals(PlaylistStatus.STALE, Audio365517_PlaylistManager.getStatus(context));
    }

    /** The audio service holds the screen's playlist while its manager expands it. */
    private void expandHeldPlaylist(AudioService service, String variant, Class<? extends IntentService> manager,
                                    Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
        setCurrent.accept(screenPlaylist(variant));
        service.setPlaylist(current.get());
        run(manager, expand(variant, manager));
        assertSame(current.get(), service.getPlaylist());
    }

    @Test
    public void theAudioServiceTakesTheExpandedPlaylist() {
        final ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        final AudioService service = controller.get();
        expandHeldPlaylist(service, "Audio365252", Audio365252_PlaylistManager.class,
                           Audio365252_PlaylistManager::setCurrentPlaylist, Audio365252_PlaylistManager::getCurrentPlaylist);
        expandHeldPlaylist(service, "Audio365281", Audio365281_PlaylistManager.class,
                           Audio365281_PlaylistManager::setLoadedPlaylist, Audio365281_PlaylistManager::getLoadedPlaylist);
        expandHeldPlaylist(service, "Audio365517", Audio365517_PlaylistManager.class,
                           Audio365517_PlaylistManager::setCurrentPlaylist, Audio365517_PlaylistManager::getCurrentPlaylist);
        expandHeldPlaylist(service, "Audio470227", Audio470227_PlaylistManager.class,
                           Audio470227_PlaylistManager::setCurrentPlaylist, Audio470227_PlaylistManager::getCurrentPlaylist);
        controller.destroy();
    }
}

/*
 * Runs SetRingtoneService under Robolectric and checks both the result it broadcasts and the
 * default sound it leaves behind. Every test picks an item from one shared playlist, then calls
 * setSound, which starts the service and waits for exactly one result action. The tests then check
 * the stored default URI, the bytes written to a captured output stream, and, for the asset case,
 * the folder recorded on the insert. The cases cover a bundled asset, a file served over local
 * HTTP, and a live stream or missing asset, which must end in the error action.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects the action of each broadcast the receiver gets during one test; setSound reads only
     * the entry added after its own starting size.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    /**
     * Built from four parallel resource arrays; its workingDirectory goes to the service as the
     * audio folder, and tests take items by index.
     */
    private final Playlist playlist = new Playlist.PlaylistExpander(app)
        .withTracks(app, R.array.Audio470227_track_files, R.array.Audio470227_track_titles,
                    R.array.Audio470227_track_descriptions, R.array.Audio470227_track_types)
        .build();

    /**
     * Starts the service with the intent a screen's setAsRingtone builds, and waits for its
     * broadcast.
     */
    private String setSound(AudioItem item, int type) throws InterruptedException {
        final Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.AUDIO_FOLDER", playlist.workingDirectory);
        intent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.RINGTONE_TYPE", type);

        // Adding the default category lets a broadcast that carries it still match, since each
        // category on an intent must also be in the filter.
        final IntentFilter filter = new IntentFilter("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                broadcasts.add(broadcast.getAction());
            }
        };
        // Registered before the service starts, so a broadcast sent during startCommand is not
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // A result counts only if it arrives after this size was taken.
        final int before = broadcasts.size();
        // Creates the service and delivers the intent with flags 0 and start id 1.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls for up to 10 seconds, sleeping 10 ms a turn; idling the main looper each time lets
        // LocalBroadcastManager hand out broadcasts it has queued there.
        final long deadline = System.currentTimeMillis() + 10000;
        while(broadcasts.size()==before && System.currentTimeMillis()<deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Exactly one new action is required; a timeout leaves the size at before and fails here.
        assertEquals(before + 1, broadcasts.size());
        return broadcasts.get(before);
    }

    @Test
    public void setsAnAssetInTheFolderOfItsType() throws Exception {
        final AudioItem asset = playlist.getItem(0);
        final ByteArrayOutputStream track = new ByteArrayOutputStream();
        try(InputStream in = app.getAssets().open(asset.path)) {
            in.transferTo(track);
        }
        // The row the media store makes for the copy, and the file behind it.
        final ContentResolver resolver = app.getContentResolver();
        // A stream registered for this row captures whatever the service writes when it opens an
        // output stream on it.
        final Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        final ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(row, copy);

        assertEquals("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.RINGTONE_SET", setSound(asset, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // The copy must match the asset byte for byte.
        assertArrayEquals(track.toByteArray(), copy.toByteArray());
        // The first insert must place the file under the notifications folder, matching the
        // notification type.
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, shadowOf(resolver).getInsertStatements().get(0).getContentValues()
                     .getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test
    public void setsARemoteFileFromTheBytesItsServerSends() throws Exception {
        // Seven fixed bytes that the server returns as the whole body.
        final byte[] tone = {82, 73, 70, 70, 1, 2, 3};
        // Port 0 lets the system pick a free port, read back when building the URL; backlog 0
        // takes the default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone_d.wav", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        try {
            final AudioItem remote = playlist.getItem(4);
            // Pointing the item at the local server makes the service download these bytes
            // instead.
            remote.path = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone_d.wav";
            final Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
            final ByteArrayOutputStream copy = new ByteArrayOutputStream();
            shadowOf(app.getContentResolver()).registerOutputStream(row, copy);

            assertEquals("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.RINGTONE_SET", setSound(remote, RingtoneManager.TYPE_RINGTONE));
            assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
            assertArrayEquals(tone, copy.toByteArray());
        }
        finally {
            // Stopped in finally with no delay, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aLiveStreamOrAMissingFileGivesError() throws Exception {
        final AudioItem live = playlist.getItem(3);
        assertEquals(AudioItem.TrackType.LIVE, live.trackType);
        // An asset-type item whose name does not exist among the assets.
        final AudioItem missing = new AudioItem("no_such_tone.wav", "Missing", "", AudioItem.TrackType.ASSET);

        assertEquals("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.ERROR", setSound(live, RingtoneManager.TYPE_RINGTONE));
        assertEquals("com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.ERROR", setSound(missing, RingtoneManager.TYPE_ALARM));
        // Neither failure may set a default sound, so both types stay unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}

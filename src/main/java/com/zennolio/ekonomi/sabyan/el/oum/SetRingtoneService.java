package com.zennolio.ekonomi.sabyan.el.oum;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the device's default ringtone, notification sound or alarm. The track (an
 * asset, a remote file, or a file on the device) is copied to the shared sounds folder of that type, and
 * RingtoneManager is pointed at the copy. Sends the local broadcast RINGTONE_SET when done, or
 * ERROR when the track can't be set: a live stream, a missing file, or no permission.
 */
public class SetRingtoneService extends IntentService {

    /** The AudioItem to set. */
    public static final String AUDIO_ITEM = "com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's working directory, which an asset's path is relative to; may be empty. */
    public static final String AUDIO_FOLDER = "com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.RINGTONE_TYPE";

    public static final String RINGTONE_SET = "com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.zennolio.ekonomi.sabyan.el.oum.SetRingtoneService.ERROR";

    /** How long a remote file's server has to accept the connection, and then to send each part. */
    private static final int TIMEOUT_MILLIS = 10000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String result = ERROR;
        if(item!=null && !item.trackType.isLive()) {
            try {
                final Uri sound = copyToSounds(item, folder, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = RINGTONE_SET;
            }
            catch(IOException | SecurityException e) {
                // result stays ERROR
            }
        }

        final Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Adds the track to the device's audio under the folder of its type and copies its bytes
     * there.
     *
     * @return the copy's content Uri
     */
    private Uri copyToSounds(AudioItem item, String folder, int type) throws IOException {
        final InputStream in = openTrack(item, folder);
        try {
            final String name = new File(item.path).getName();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title!=null && item.title.length()>0? item.title: name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type==RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type==RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type==RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            final ContentResolver resolver = getContentResolver();
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                // The media store makes the file; the bytes go in through its Uri.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getSoundsDirectory(type));
                final Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if(sound==null)
                    throw new IOException("The media store refused " + name);
                copy(in, resolver.openOutputStream(sound));
                return sound;
            }
            else {
                // Before Android 10 the app writes the file itself and then registers its path.
                final File directory = Environment.getExternalStoragePublicDirectory(getSoundsDirectory(type));
                directory.mkdirs();
                final File file = new File(directory, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                final Uri sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if(sound==null)
                    throw new IOException("The media store refused " + file);
                return sound;
            }
        }
        finally {
            in.close();
        }
    }

    /**
     * An asset opens by its path in the folder (its bare name when there is no folder), a remote
     * file by its URL; any other track is a file on the device: its path, relative to the folder
     * when there is one.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        final boolean inFolder = folder!=null && folder.length()>0;
        if(item.isAsset()) {
            return getAssets().open(inFolder? folder + "/" + item.path: item.path);
        }
        if(item.isRemote()) {
            final URLConnection connection = new URL(item.path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            return connection.getInputStream();
        }
        return new FileInputStream(inFolder? new File(folder, item.path): new File(item.path));
    }

    private static String getSoundsDirectory(int type) {
        switch(type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while((count = in.read(buffer))!=-1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            out.close();
        }
    }
}

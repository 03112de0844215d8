/*
 * Downloads run as one thread per request, tracked in a map keyed by the source URI.
 * onStartCommand either starts a Download or cancels the one registered for FROM_URI. Each
 * Download's run() broadcasts its progress and outcome, then calls finished(), which drops it from
 * the map and stops the service once no download remains. The map and lastStartId are guarded by
 * the service's monitor, shared by onStartCommand and finished.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, each download on its own thread. The body goes to a
 * temporary file beside TO_PATH that becomes TO_PATH only when it is complete. Sends
 * FileDownloader.broadcast.DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with
 * FROM_URI and AUDIO_CACHE_FILENAME. The action FileDownloader.action.CANCEL cancels the running
 * download of FROM_URI.
 */
public class FileDownloader extends Service {

    /**
     * A second request for the same URI replaces the entry, so CANCEL then reaches only the newer
     * download.
     */
    private final Map<String, Download> downloads = new HashMap<String, Download>();

    /**
     * stopSelf(int) stops the service only if no start arrived after this id, so a request that
     * lands while the map drains keeps the service alive.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Holding the lock here and in finished() keeps a finishing download from stopping the
        // service between a start and the put of the new download.
        synchronized (this) {
            lastStartId = startId;
            if ("com.zennolio.ekonomi.sabyan.el.oum.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                Download download = downloads.get(intent.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI"));
                if (download != null) {
                    download.cancel();
                }
                // A CANCEL for a URI with no running download may stop an idle service at once.
                stopIfIdle();
            } else {
                Download download = new Download(intent);
                downloads.put(download.uri, download);
                new Thread(download, "FileDownloader").start();
            }
        }
        // A killed service is not recreated, so downloads that were cut off are not resumed.
        return START_NOT_STICKY;
    }

    private synchronized void finished(Download download) {
        // Suppose requests A then B share a URI. When A finishes, the map holds B, so A leaves B
        // registered.
        if (downloads.get(download.uri) == download) {
            downloads.remove(download.uri);
        }
        stopIfIdle();
    }

    /**
     * Callers hold the monitor.
     */
    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private class Download implements Runnable {

        final Intent request;
        final String uri;
        final String toPath;
        /**
         * Both fields are volatile because cancel() runs on the service's thread while run() uses
         * them on the download thread.
         */
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
            uri = request.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI");
            toPath = request.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TO_PATH");
        }

        /**
         * Disconnecting ends a read that is waiting for the server.
         */
        void cancel() {
            cancelled = true;
            // The field is copied to a local so that the null check and the disconnect see the
            // same connection.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        Intent result(String event) {
            Intent broadcastIntent = new Intent("com.zennolio.ekonomi.sabyan.el.oum.FileDownloader.broadcast." + event);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.FROM_URI", uri);
            broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUDIO_CACHE_FILENAME"));
            broadcastIntent.putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TO_PATH", toPath);
            return broadcastIntent;
        }

        void send(Intent broadcastIntent) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(broadcastIntent);
        }

        @Override
        public void run() {
            // DOWNLOADING goes out before connecting, so a request that fails at once still sends
            // DOWNLOADING and then ERROR.
            send(result("DOWNLOADING"));
            String error = null;
            boolean done = false;
            File part = null;
            try {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setRequestProperty("Accept", request.getStringExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.ACCEPT_HEADER"));
                // Reading the content type opens the connection, so the Accept header has to be
                // set before this call.
                String type = connection.getContentType();
                // The media type is compared without its parameters, e.g. "Audio/MPEG; charset=x"
                // becomes "audio/mpeg".
                type = (type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT));
                ArrayList<String> unacceptable = request.getStringArrayListExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(type)) {
                    error = getString(R.string.download_refused_type, type);
                } else {
                    File target = new File(toPath);
                    // The temporary file sits in the target's folder, so a partial body never
                    // appears at TO_PATH and the final rename stays in one directory.
                    part = File.createTempFile("download", ".part", target.getParentFile());
                    // This is -1 when the server gives no length, and it is broadcast as is.
                    long totalBytes = connection.getContentLength();
                    long progressBytes = 0;
                    // Starting from 0 makes the first chunk always send PROGRESS.
                    long progressTime = 0;
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buffer = new byte[8192];
                        // Cancellation is checked before every read, and the loop ends at end of
                        // stream (-1).
                        for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
                            out.write(buffer, 0, n);
                            progressBytes += n;
                            // At most two PROGRESS broadcasts a second.
                            if (System.currentTimeMillis() - progressTime >= 500) {
                                progressTime = System.currentTimeMillis();
                                send(result("PROGRESS")
                                        .putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.PROGRESS_BYTES", progressBytes)
                                        .putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.TOTAL_BYTES", totalBytes));
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    // If the rename fails, done stays false, so the temporary file is deleted and
                    // ERROR is sent.
                    done = !cancelled && part.renameTo(target);
                }
            } catch (IOException | RuntimeException e) {
                // A disconnect from cancel() while the request is under way can end in either.
                error = e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // The temporary file is removed unless it became the target.
                if (part != null && !done) {
                    part.delete();
                }
            }
            // Cancellation is checked first, so a cancel that arrives after the rename reports
            // CANCELLED even though the file is at TO_PATH.
            if (cancelled) {
                send(result("CANCELLED"));
            } else if (done) {
                send(result("DOWNLOADED")
                        .putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY", request.getBooleanExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY", false))
                        .putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.AUTOPLAY_INTENT")));
            } else {
                send(result("ERROR").putExtra("com.zennolio.ekonomi.sabyan.el.oum.extra.ERROR_MESSAGE", error));
            }
            // This comes after the final broadcast, so the service cannot stop before the outcome
            // is sent.
            finished(this);
        }
    }
}

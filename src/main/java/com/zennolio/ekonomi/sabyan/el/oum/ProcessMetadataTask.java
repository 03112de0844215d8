package com.zennolio.ekonomi.sabyan.el.oum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets a live stream's Shoutcast statistics. Executed with the stream URL, it reads the 7.html page
 * at the root of the same server (http://host:8000/stream gives http://host:8000/7.html) and
 * reports on the main thread: READ_SUCCESS with the statistics, READ_ERROR when the server does not
 * answer or answers with something that is not statistics, READ_CANCELED when the task was
 * cancelled. Both failures come with ShoutcastInfo.unknown().
 */
public class ProcessMetadataTask extends InfoLoadTask<String, ShoutcastInfo> {

    public static final int READ_SUCCESS = 0;
    public static final int READ_ERROR = -1;
    public static final int READ_CANCELED = -2;

    /** How long the server has to accept the connection, and then to send each part of the page. */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Told once, with one of READ_SUCCESS, READ_ERROR or READ_CANCELED.
     */
    public interface ProcessMetadataListener {
        void onProcessMetadataComplete(int status, ShoutcastInfo metadata);
    }

    private final ProcessMetadataListener listener;

    public ProcessMetadataTask(ProcessMetadataListener listener) {
        this.listener = listener;
    }

    /**
     * Null when the page can't be had or is not statistics.
     */
    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            final HttpURLConnection connection =
                (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A Shoutcast server sends the page only to a browser; any other client gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                final InputStream in = connection.getInputStream();
                final ByteArrayOutputStream page = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int count;
                while((count = in.read(buffer))!=-1) {
                    page.write(buffer, 0, count);
                }
                return ShoutcastInfo.parse(page.toString("UTF-8"));
            }
            finally {
                connection.disconnect();
            }
        }
        catch(IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if(info!=null) {
            listener.onProcessMetadataComplete(READ_SUCCESS, info);
        }
        else {
            listener.onProcessMetadataComplete(READ_ERROR, ShoutcastInfo.unknown());
        }
    }

    @Override
    protected void onCancelled(ShoutcastInfo info) {
        listener.onProcessMetadataComplete(READ_CANCELED, ShoutcastInfo.unknown());
    }
}

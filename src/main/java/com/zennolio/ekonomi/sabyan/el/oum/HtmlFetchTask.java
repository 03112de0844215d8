package com.zennolio.ekonomi.sabyan.el.oum;

/**
 * Reads a remote track's tags. Executed with the track's URL, it tells the listener on the main
 * thread: the TrackInfo, or null when the decoder can't read the track. A cancelled task tells
 * nothing.
 */
public class HtmlFetchTask extends InfoLoadTask<String, TrackInfo> {

    public interface FetchListener {
        void onFetchComplete(TrackInfo info);
    }

    private final FetchListener listener;

    public HtmlFetchTask(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return TrackInfo.read(urls[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onFetchComplete(info);
    }
}

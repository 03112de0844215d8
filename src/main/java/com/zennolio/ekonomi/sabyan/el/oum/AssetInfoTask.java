package com.zennolio.ekonomi.sabyan.el.oum;

import android.content.res.AssetFileDescriptor;

/**
 * Reads an asset track's tags. Executed with the asset's descriptor (from AssetManager.openFd), it
 * tells the listener on the main thread: the TrackInfo, or null when the decoder can't read the
 * track. A cancelled task tells nothing.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {

    private final HtmlFetchTask.FetchListener listener;

    public AssetInfoTask(HtmlFetchTask.FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        return TrackInfo.read(assets[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onFetchComplete(info);
    }
}

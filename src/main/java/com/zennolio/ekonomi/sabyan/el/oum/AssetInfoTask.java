package com.zennolio.ekonomi.sabyan.el.oum;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads an asset track's tags. Executed with the asset's descriptor (from AssetManager.openFd), it
 * tells the listener on the main thread: the TrackInfo, or null when the decoder can't read the
 * track. A cancelled task tells nothing. The descriptor is closed once read.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {

    private final HtmlFetchTask.FetchListener listener;

    public AssetInfoTask(HtmlFetchTask.FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        try {
            return TrackInfo.read(assets[0]);
        }
        finally {
            try {
                assets[0].close();
            }
            catch(IOException e) {
                // The tags are read; nothing is lost.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onFetchComplete(info);
    }
}

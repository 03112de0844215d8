package com.zennolio.ekonomi.sabyan.el.oum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's own tags, as its decoder reads them. A tag the track lacks is null.
 */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    private TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * Reads the tags of a track given as an asset's descriptor or as a URL. Null when the decoder
     * can't read the track.
     */
    static TrackInfo read(Object track) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if(track instanceof AssetFileDescriptor) {
                final AssetFileDescriptor asset = (AssetFileDescriptor) track;
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            }
            else {
                retriever.setDataSource((String) track, new HashMap<String, String>());
            }
            return new TrackInfo(retriever);
        }
        catch(RuntimeException e) {
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch(IOException e) {
                // The tags are read; nothing is lost.
            }
        }
    }
}

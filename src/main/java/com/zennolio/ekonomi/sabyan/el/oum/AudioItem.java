package com.zennolio.ekonomi.sabyan.el.oum;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file or a live stream, with the texts shown
 * for it.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. A screen's track types array names it with {@link #value}.
     */
    public enum TrackType {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE("live");

        /** The name used in the track types arrays. */
        public final String value;

        TrackType(String value) {
            this.value = value;
        }

        /**
         * @return true for a live stream, which has no end and cannot be downloaded
         */
        public boolean isLive() {
            return this==LIVE;
        }

        /**
         * Reads a value of a track types array.
         *
         * @throws IllegalArgumentException for a value that names no type
         */
        static TrackType fromValue(String value) {
            for(TrackType type: values()) {
                if(type.value.equals(value))
                    return type;
            }
            throw new IllegalArgumentException("Unknown track type: " + value);
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    /** The asset name (relative to the playlist's working directory) or the URL. */
    public String path;
    /** The track's description. */
    public String comment;
    public TrackType trackType;

    public AudioItem(String path, String title, String comment, TrackType trackType) {
        this.path = path;
        this.title = title;
        this.comment = comment;
        this.trackType = trackType;
    }

    /**
     * @return an item with no path, which is the same as no track of a playlist
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /**
     * @return true if both are null, or both name the same track
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if(a==null || b==null)
            return a==b;
        return a.isSameAs(b);
    }

    /**
     * @return true if the other item is the same track: the same type and path
     */
    public boolean isSameAs(AudioItem other) {
        return other!=null && trackType==other.trackType
            && (path==null? other.path==null: path.equals(other.path));
    }

    /**
     * @return true for an asset file
     */
    public boolean isAsset() {
        return trackType==TrackType.ASSET;
    }

    /**
     * @return true for a track on the network: a remote file or a live stream
     */
    public boolean isRemote() {
        return trackType==TrackType.REMOTE || trackType==TrackType.LIVE;
    }

    /**
     * @return true if the path means something outside the app (a URL), so it may be shared
     */
    public boolean isShareable() {
        return isRemote() && path!=null && path.length()>0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(path);
        dest.writeString(comment);
        dest.writeString(trackType==null? null: trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            final String title = source.readString();
            final String artist = source.readString();
            final String album = source.readString();
            final String year = source.readString();
            final String path = source.readString();
            final String comment = source.readString();
            final String type = source.readString();
            final AudioItem item = new AudioItem(path, title, comment,
                                                 type==null? null: TrackType.valueOf(type));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

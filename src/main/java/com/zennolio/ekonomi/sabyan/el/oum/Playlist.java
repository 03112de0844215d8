package com.zennolio.ekonomi.sabyan.el.oum;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, the modes that decide which track comes next,
 * and the state of the player that plays it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Why the playlist moves on: the user asked for the next track, or the current one ended.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String key;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String artwork;
    /** The asset folder that the tracks' paths are relative to; null or empty for none. */
    public String workingDirectory;
    public String url;
    public String type;
    public String mediaFile;
    public String dataFile;
    public String cacheFile;
    public PlaylistSource playlistSource;
    /** The class name of the screen that made the playlist. */
    public String ownerClass;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The play order under SHUFFLE (track indexes), made by {@link #shuffle()}. */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Does nothing; the screens call it before comparing playlists.
     */
    public static void matchesStatic() {
    }

    /**
     * Tells whether a screen's tracks must go through its playlist manager: true when any of them
     * is not an asset, as remote files and live streams are what the manager refreshes.
     *
     * @param typesRes the screen's track types array
     * @param filesRes the screen's track files array
     */
    public static boolean needsReload(Context context, int typesRes, int filesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes);
        final int n = resources.getStringArray(filesRes).length;
        for(int i=0; i<n && i<types.length; ++i) {
            if(AudioItem.TrackType.fromValue(types[i])!=AudioItem.TrackType.ASSET)
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index>=0 && index<items.size();
    }

    /**
     * @return the track at index, or null for an index out of range
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index)? items.get(index): null;
    }

    /**
     * @return the path of the track at index (the key the cache knows it by), or null
     */
    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item!=null? item.path: null;
    }

    /**
     * @return the index of the current track, -1 for none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * @return the current track, or null for none
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return true if index is the current track, the one the player's controls act on
     */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index==currentIndex;
    }

    /**
     * @return the index of the first track that is the same as item, or -1
     */
    public int indexOf(AudioItem item) {
        for(int i=0; i<items.size(); ++i) {
            if(items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /**
     * @return the index of the first track with this path, or -1
     */
    public int indexOf(String path) {
        for(int i=0; i<items.size(); ++i) {
            final String itemPath = items.get(i).path;
            if(itemPath!=null && itemPath.equals(path))
                return i;
        }
        return -1;
    }

    /**
     * @return true if other is the same playlist: it has the same id
     */
    public boolean isSameAs(Playlist other) {
        return other!=null && id!=null && id.equals(other.id);
    }

    /**
     * @return true if other holds the same tracks in the same order
     */
    public boolean hasSameTracks(Playlist other) {
        if(other==null || other.size()!=size())
            return false;
        for(int i=0; i<items.size(); ++i) {
            if(!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * @return true if other is this very instance
     */
    public boolean matches(Object other) {
        return this==other;
    }

    /**
     * Makes a new random play order for SHUFFLE. The current track comes first, so that it goes
     * on playing and the others follow it.
     */
    public void shuffle() {
        final List<Integer> indexes = new ArrayList<Integer>();
        for(int i=0; i<items.size(); ++i)
            indexes.add(i);
        Collections.shuffle(indexes);
        if(isValidIndex(currentIndex)) {
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        final int[] newOrder = new int[indexes.size()];
        for(int i=0; i<newOrder.length; ++i)
            newOrder[i] = indexes.get(i);
        order = newOrder;
    }

    /**
     * Moves to the track before the current one in the play order. Before the first track it goes
     * to the last under ALL_TRACKS and stays at the first otherwise.
     */
    public void previous() {
        final int n = items.size();
        if(n==0)
            return;
        int position = isValidIndex(currentIndex)? positionOf(currentIndex) - 1: 0;
        if(position<0)
            position = repeatMode==RepeatMode.ALL_TRACKS? n - 1: 0;
        currentIndex = indexAt(position);
    }

    /**
     * Moves to the track after the current one in the play order. When a track has ended
     * (COMPLETED), ONE_TRACK stays on it. After the last track ALL_TRACKS goes back to the first;
     * otherwise a MANUAL move stays on the last track and a COMPLETED one leaves no current track
     * (-1), as playing is over.
     */
    public void advance(AdvanceReason reason) {
        final int n = items.size();
        if(n==0)
            return;
        if(!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return;
        }
        if(reason==AdvanceReason.COMPLETED && repeatMode==RepeatMode.ONE_TRACK)
            return;
        int position = positionOf(currentIndex) + 1;
        if(position>=n) {
            if(repeatMode==RepeatMode.ALL_TRACKS)
                position = 0;
            else if(reason==AdvanceReason.MANUAL)
                return;
            else {
                currentIndex = -1;
                return;
            }
        }
        currentIndex = indexAt(position);
    }

    /** The track index at a position of the play order. */
    private int indexAt(int position) {
        return shuffleOrder()!=null? order[position]: position;
    }

    /** The position of a track index in the play order. */
    private int positionOf(int index) {
        if(shuffleOrder()!=null) {
            for(int i=0; i<order.length; ++i) {
                if(order[i]==index)
                    return i;
            }
        }
        return index;
    }

    /** The shuffled order under SHUFFLE (made on first use), null under SEQUENTIAL. */
    private int[] shuffleOrder() {
        if(shuffleMode!=ShuffleMode.SHUFFLE)
            return null;
        if(order==null || order.length!=items.size())
            shuffle();
        return order;
    }

    /**
     * Builds a playlist from a screen's four string arrays (files, titles, descriptions, types).
     * A screen fills the public fields and calls {@link #build()}; a manager expands a playlist
     * from the arrays on its worker thread and may be cancelled meanwhile.
     */
    public static class PlaylistExpander {

        public String key;
        public PlaylistSource playlistSource;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public String description;
        public String album;
        public String artist;
        public String artwork;
        public String workingDirectory;
        public String url;
        public String type;
        public String mediaFile;
        public String dataFile;
        public String cacheFile;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean running;
        private volatile boolean started;
        private volatile boolean cancelled;

        /**
         * For a screen's own playlist: its id is the key the screen sets.
         */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        /**
         * For the expansion of an existing playlist, which keeps its id and title.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks of a screen's four arrays.
         */
        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes,
                                           int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes),
                             resources.getStringArray(titlesRes),
                             resources.getStringArray(descriptionsRes),
                             resources.getStringArray(typesRes));
        }

        /**
         * Adds one track for each file; the other arrays hold that track's title, description
         * and type (asset, remote or live). Stops early when cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            started = true;
            running = true;
            try {
                for(int i=0; i<files.length && !cancelled; ++i) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                                             AudioItem.TrackType.fromValue(types[i])));
                }
            }
            finally {
                running = false;
            }
            return this;
        }

        /**
         * @return the playlist, or null once cancelled
         */
        public Playlist build() {
            if(cancelled)
                return null;
            final Playlist playlist = new Playlist(new ArrayList<AudioItem>(tracks));
            playlist.id = id!=null? id: key;
            playlist.key = key;
            playlist.title = title;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.workingDirectory = workingDirectory;
            playlist.url = url;
            playlist.type = type;
            playlist.mediaFile = mediaFile;
            playlist.dataFile = dataFile;
            playlist.cacheFile = cacheFile;
            playlist.playlistSource = playlistSource;
            playlist.ownerClass = ownerClass;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** @return true while tracks are being added */
        public boolean isRunning() {
            return running;
        }

        /** @return true before any tracks have been added */
        public boolean isPending() {
            return !started;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Writes a playlist, with the time it was saved, as JSON to an app-private file, and reads it
     * back: first the header (the time), then the tracks.
     */
    public static class PlaylistLoader {

        public enum CancelMode { NONE, ABORT }

        /** ABORT stops a read under way; the managers set it from another thread. */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** The time the file was saved, in milliseconds since the epoch, once the header is read. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject content;
        private volatile boolean reading;
        private volatile boolean writing;
        private volatile boolean failed;

        /** For reading a file. */
        public PlaylistLoader() {
            this(null);
        }

        /** For writing the playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its saved time into {@link #timestamp}.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if it cannot be read or holds no playlist
         */
        public void readHeader(Context context, String filename) throws IOException {
            reading = true;
            try {
                final InputStream in = context.openFileInput(filename);
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while((count = in.read(buffer))!=-1) {
                        if(isCancelled())
                            return;
                        bytes.write(buffer, 0, count);
                    }
                }
                finally {
                    in.close();
                }
                content = new JSONObject(bytes.toString("UTF-8"));
                timestamp = content.getLong("timestamp");
            }
            catch(JSONException e) {
                failed = true;
                throw new IOException(e);
            }
            catch(IOException e) {
                failed = true;
                throw e;
            }
            finally {
                reading = false;
            }
        }

        /**
         * @return the playlist of the file whose header was read
         * @throws IOException if no header was read or the file holds no playlist
         */
        public Playlist readPlaylist(Context context) throws IOException {
            if(content==null)
                throw new IOException("No playlist header read");
            reading = true;
            try {
                final JSONArray tracks = content.getJSONArray("tracks");
                final List<AudioItem> items = new ArrayList<AudioItem>();
                for(int i=0; i<tracks.length(); ++i) {
                    final JSONObject track = tracks.getJSONObject(i);
                    final AudioItem item = new AudioItem(text(track, "path"), text(track, "title"),
                                                         text(track, "comment"),
                                                         AudioItem.TrackType.fromValue(track.getString("type")));
                    item.artist = text(track, "artist");
                    item.album = text(track, "album");
                    item.year = text(track, "year");
                    items.add(item);
                }
                final Playlist result = new Playlist(items);
                result.id = text(content, "id");
                result.key = text(content, "key");
                result.title = text(content, "title");
                result.description = text(content, "description");
                result.album = text(content, "album");
                result.artist = text(content, "artist");
                result.artwork = text(content, "artwork");
                result.workingDirectory = text(content, "workingDirectory");
                result.url = text(content, "url");
                result.type = text(content, "type");
                result.mediaFile = text(content, "mediaFile");
                result.dataFile = text(content, "dataFile");
                result.cacheFile = text(content, "cacheFile");
                result.ownerClass = text(content, "ownerClass");
                final String source = text(content, "playlistSource");
                result.playlistSource = source!=null? PlaylistSource.valueOf(source): null;
                result.repeatMode = RepeatMode.valueOf(content.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(content.getString("shuffleMode"));
                result.currentIndex = content.getInt("currentIndex");
                return result;
            }
            catch(JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException(e);
            }
            finally {
                reading = false;
            }
        }

        /**
         * Writes the playlist and the current time to the app-private file.
         */
        public void write(Context context, String filename) throws IOException {
            writing = true;
            try {
                final JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("key", playlist.key);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("album", playlist.album);
                json.put("artist", playlist.artist);
                json.put("artwork", playlist.artwork);
                json.put("workingDirectory", playlist.workingDirectory);
                json.put("url", playlist.url);
                json.put("type", playlist.type);
                json.put("mediaFile", playlist.mediaFile);
                json.put("dataFile", playlist.dataFile);
                json.put("cacheFile", playlist.cacheFile);
                json.put("ownerClass", playlist.ownerClass);
                json.put("playlistSource", playlist.playlistSource!=null? playlist.playlistSource.name(): null);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.currentIndex);
                final JSONArray tracks = new JSONArray();
                for(AudioItem item: playlist.items) {
                    final JSONObject track = new JSONObject();
                    track.put("path", item.path);
                    track.put("title", item.title);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("comment", item.comment);
                    track.put("type", item.trackType.value);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
            }
            catch(JSONException e) {
                throw new IOException(e);
            }
            finally {
                writing = false;
            }
        }

        /** A string member, null when absent. */
        private static String text(JSONObject json, String name) throws JSONException {
            return json.isNull(name)? null: json.getString(name);
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }

        /** @return true once an abort has been asked for */
        public boolean isCancelled() {
            return cancelMode==CancelMode.ABORT;
        }

        /** @return true if reading the file failed */
        public boolean isFailed() {
            return failed;
        }
    }
}

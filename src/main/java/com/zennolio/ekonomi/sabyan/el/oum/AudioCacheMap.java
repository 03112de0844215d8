package com.zennolio.ekonomi.sabyan.el.oum;

import android.net.Uri;

import com.zennolio.ekonomi.sabyan.el.oum.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache file, keyed by the track's URI. Setters create a missing entry. It is
 * used from the main thread and from the services' worker threads, so every access holds its lock.
 */
public class AudioCacheMap {

    public interface FileRemovalListener {
        void onRemoved(String key, String path, boolean ok);
    }

    /**
     * Stands for "no map yet".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile StatusListener statusListener;

    volatile FileRemovalListener removalListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(FileRemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    /**
     * Copies the other map's entries in; on a key both have, the other map's entry wins. A file of
     * this map that is replaced by another file for the same key is deleted and reported to the
     * removal listener.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> newer;
        synchronized (other) {
            newer = new LinkedHashMap<String, CacheItem>(other.items);
        }
        List<String[]> displaced = new ArrayList<String[]>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
                CacheItem old = items.put(entry.getKey(), entry.getValue());
                String path = entry.getValue().filePath;
                if (old != null && old.filePath.length() > 0 && path.length() > 0 && !old.filePath.equals(path)) {
                    displaced.add(new String[] { entry.getKey(), old.filePath });
                }
            }
        }
        for (String[] removed : displaced) {
            File file = new File(removed[1]);
            if (file.exists()) {
                boolean ok = file.delete();
                FileRemovalListener listener = removalListener;
                if (listener != null) {
                    listener.onRemoved(removed[0], removed[1], ok);
                }
            }
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Every call is reported to the status listener, if there is one.
     */
    public void setState(String key, CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).cacheFlag = downloaded;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).cacheFlag;
    }

    /**
     * True when there is an entry for the key, whatever its path.
     */
    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    /**
     * "" when there is no path.
     */
    public String getPath(String key) {
        return getItem(key).filePath;
    }

    public synchronized void setPath(String key, String path) {
        item(key).filePath = path;
    }

    /**
     * A path in getDirectory() that no file has yet: the hash of the key, then the last segment of
     * the URI with every character but letters, digits, '.', '_' and '-' made '_'.
     */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = Integer.toHexString(key.hashCode()) + "_" + (name == null ? "" : name).replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    /**
     * The absolute directory of the downloaded files, in the app's private files.
     */
    public String getDirectory() {
        return new File(AudioApplication.context.getFilesDir(), "audio").getAbsolutePath();
    }

    /**
     * The map's own item, or CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Writes the cache file: the number of entries, then for each the key, the state name, the
     * downloaded flag, the path and the progress.
     */
    public synchronized void save(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cacheFlag);
                out.writeUTF(item.filePath);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads a file written by save into a new map with no listeners. An unknown state name throws
     * IllegalArgumentException.
     */
    public static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.state = CacheState.valueOf(in.readUTF());
                item.cacheFlag = in.readBoolean();
                item.filePath = in.readUTF();
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
        return map;
    }
}

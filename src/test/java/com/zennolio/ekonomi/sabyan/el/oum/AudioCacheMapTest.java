package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennolio.ekonomi.sabyan.el.oum.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void mergeTakesTheNewerEntriesAndDeletesTheFilesTheyReplace() throws Exception {
        List<String> removed = new ArrayList<>();
        AudioCacheMap older = new AudioCacheMap((key, path, ok) -> removed.add(key + " " + path + " " + ok));
        AudioCacheMap newer = new AudioCacheMap(null);
        File oldFile = new File(dir, "old.wav");
        oldFile.createNewFile();
        older.setPath("a", oldFile.getPath());
        older.setState("b", CacheState.DOWNLOADED);
        older.setPath("c", oldFile.getPath());
        newer.setPath("a", new File(dir, "new.wav").getPath());
        newer.setState("c", CacheState.QUEUED);

        older.mergeFrom(newer);

        assertEquals(new File(dir, "new.wav").getPath(), older.getPath("a"));
        assertEquals(CacheState.DOWNLOADED, older.getState("b"));
        // An entry with no path replaces the old one but deletes no file of its own.
        assertEquals(CacheState.QUEUED, older.getState("c"));
        assertEquals("[a " + oldFile.getPath() + " true]", removed.toString());
        assertFalse(oldFile.exists());
    }

    @Test
    public void fileFormatRoundTrip() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded("http://x/a.mp3", true);
        map.setPath("http://x/a.mp3", "/files/audio/a.mp3");
        map.setState("http://x/a.mp3", CacheState.DOWNLOADED);
        map.setProgress("http://x/b.mp3", 1234);
        map.setState("http://x/b.mp3", CacheState.STREAMING);
        File file = new File(dir, "cache.dat");
        map.save(file);

        AudioCacheMap read = AudioCacheMap.load(file);

        CacheItem a = read.getItem("http://x/a.mp3");
        assertTrue(a.cacheFlag);
        assertEquals("/files/audio/a.mp3", a.filePath);
        assertEquals(CacheState.DOWNLOADED, a.state);
        CacheItem b = read.getItem("http://x/b.mp3");
        assertFalse(b.cacheFlag);
        assertEquals("", b.filePath);
        assertEquals(1234, b.progress);
        assertEquals(CacheState.STREAMING, b.state);
        assertTrue(read.isCached("http://x/b.mp3"));
        assertFalse(read.isCached("http://x/c.mp3"));
    }
}

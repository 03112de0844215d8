/*
 * Merges one AudioCacheMap into another, with files in the app's files directory, and records each
 * removal that the older map's listener reports as key, path and flag.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
        // Only old.wav is created; new.wav exists only as a path.
        File oldFile = new File(dir, "old.wav");
        oldFile.createNewFile();
        older.setPath("a", oldFile.getPath());
        older.setState("b", CacheState.DOWNLOADED);
        older.setPath("c", oldFile.getPath());
        newer.setPath("a", new File(dir, "new.wav").getPath());
        newer.setState("c", CacheState.QUEUED);

        // Of a, b and c, a and c come from the newer map, and b, which the newer map lacks, stays.
        older.mergeFrom(newer);

        assertEquals(new File(dir, "new.wav").getPath(), older.getPath("a"));
        assertEquals(CacheState.DOWNLOADED, older.getState("b"));
        // An entry with no path replaces the old one but deletes no file of its own.
        assertEquals(CacheState.QUEUED, older.getState("c"));
        // There is one report only: c also pointed at old.wav yet adds none, and the flag is true
        // since old.wav is gone.
        assertEquals("[a " + oldFile.getPath() + " true]", removed.toString());
        assertFalse(oldFile.exists());
    }

}

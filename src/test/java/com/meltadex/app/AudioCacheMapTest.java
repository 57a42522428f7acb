/*
 * Checks AudioCacheMap as a bounded least-recently-used store of CacheItem entries keyed by URI.
 * Reading an item counts as a use, a merge lets the other map's items replace those with the same
 * key, and a write then read through a file keeps each item's fields and the recency order. Each
 * test builds its own map, so no state passes between them.
 */
package com.meltadex.app;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    @Test
    public void aReadItemIsNotTheLeastRecentlyUsedOne()
    {
        // With capacity 2, adding "c" after "a" and "b" must evict one item; the getItem on "a" in
        // between makes "b" the oldest, so "b" is the one that goes.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setStatus("a", CacheItem.Status.READY);
        map.setStatus("b", CacheItem.Status.READY);
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.READY);
        assertTrue(map.isReady("a"));
        assertFalse(map.isReady("b"));
    }

    @Test
    public void theMergedMapsItemWins()
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setValue("a", 1);
        map.setValue("b", 1);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setValue("a", 2);
        map.mergeFrom(other);
        assertEquals(2, map.getItem("a").value);
        assertEquals(1, map.getItem("b").value);
    }

    @Test
    public void theFileGivesBackItemsAndTheirOrder() throws Exception
    {
        File file = File.createTempFile("map", ".cache");
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatusWithValue("a", 3, CacheItem.Status.ERROR);
        map.setPath("a", "/x/a.mp3");
        map.setFlag("a", true);
        map.setStatus("b", CacheItem.Status.READY);
        map.getItem("a");
        map.writeTo(file);

        // The capacity read back is 2, so the single extra item added below forces exactly one
        // eviction.
        AudioCacheMap read = AudioCacheMap.readFrom(file, 2);
        CacheItem item = read.getItem("a");
        assertEquals(CacheItem.Status.ERROR, item.status);
        assertEquals(3, item.value);
        assertTrue(item.flag);
        // Only the name after the last slash of the stored path comes back.
        assertEquals("a.mp3", read.getFileName("a"));
        // "b" was the least recently used when written, so it goes first
        read.setStatus("c", CacheItem.Status.READY);
        assertFalse(read.isReady("b"));

        file.delete();
        // A deleted file must fail as FileNotFoundException, while a file whose JSON holds a
        // number as its uri must fail with a different IOException, so a caller can tell a missing
        // file from an unreadable one.
        assertThrows(FileNotFoundException.class, () -> AudioCacheMap.readFrom(file, 2));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("[{\"uri\":1}]".getBytes());
        }
        IOException e = assertThrows(IOException.class, () -> AudioCacheMap.readFrom(file, 2));
        assertFalse(e instanceof FileNotFoundException);
        file.delete();
    }
}

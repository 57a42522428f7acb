/*
 * Exercises AudioCacheService through a ServiceHost rule that starts services from intents,
 * collects their local broadcasts and lets a test wait for one by action. Each test starts the
 * service with the START action and binds to it for a direct handle. It then points the service at
 * a cache file with setCurrentFile and drives it by further intents or direct calls, waiting on
 * LOADED, ERROR, SAVED, DELETED or STATUS_CHANGE broadcasts. Cache files are prepared by writing
 * an AudioCacheMap into the app's file directory. Maps registered by file name are static state,
 * so one test clears a registration before restarting the service to make it read the file again.
 */
package com.meltadex.app;

import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of the extra keys the service reads from its intents and puts on its broadcasts.
     */
    static final String EXTRA = "com.meltadex.app.extra.";
    @Rule
    public final ServiceHost host = new ServiceHost();

    /** Starts the service as Android does and binds to it, as a client of the app would. */
    AudioCacheService startService()
    {
        host.start(action("START"));
        // The binder is cast to ServiceBinder, whose getService hands back the running instance so
        // tests can call its methods directly as well as through intents.
        ServiceBinder<?> binder = (ServiceBinder<?>) host.service(AudioCacheService.class.getName()).onBind(new Intent());
        return (AudioCacheService) binder.getService();
    }

    Intent action(String name)
    {
        // The name is appended to the service's action prefix, so "START" becomes
        // "com.meltadex.app.AudioCache.action.START"; the explicit class makes the host deliver it
        // to AudioCacheService.
        return new Intent("com.meltadex.app.AudioCache.action." + name, null, host.app, AudioCacheService.class);
    }

    /** Writes a cache file whose items are stored at the given paths, the first one least recently used. */
    void writeCache(String filename, String... uriAndPath) throws Exception
    {
        // Items are added in argument order, which makes the first pair the least recently used
        // one in the written file.
        AudioCacheMap map = new AudioCacheMap(2000, null);
        for (int i = 0; i < uriAndPath.length; i += 2) {
            map.setStatus(uriAndPath[i], CacheItem.Status.DOWNLOADED);
            map.setPath(uriAndPath[i], uriAndPath[i + 1]);
            // Status DOWNLOADED, a path and the flag together are what the loaded service later
            // reports as a cached item.
            map.setFlag(uriAndPath[i], true);
        }
        // getFileStreamPath puts the file in the app's private file directory, where
        // setCurrentFile finds it by name alone.
        map.writeTo(host.app.getFileStreamPath(filename));
    }

    Intent await(String name)
    {
        // ServiceHost.CACHE is the prefix of the cache broadcast actions; the host waits until one
        // with the full action arrives and returns it.
        return host.await(ServiceHost.CACHE + name);
    }

    File tempFile() throws Exception
    {
        File file = File.createTempFile("audio", ".mp3");
        // deleteOnExit only acts when the JVM ends, so a test that checks the file is gone sees
        // the service's own deletion.
        file.deleteOnExit();
        return file;
    }

    @Test
    public void switchingToACacheFileLoadsItsItems() throws Exception
    {
        writeCache("switch.cache", "http://a/1.mp3", "/x/1.mp3");
        CacheService cache = startService();
        ((AudioCacheService) cache).setCurrentFile("switch.cache", false);

        // Loading happens asynchronously, so the item checks wait for the LOADED broadcast that
        // names the file.
        assertEquals("switch.cache", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isItemCached("http://a/1.mp3"));
        assertEquals("/x/1.mp3", cache.getCachedPath("http://a/1.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem("http://a/1.mp3").status);
    }

    @Test
    public void switchingToAMissingOrUnreadableFileBroadcastsError() throws Exception
    {
        AudioCacheService service = startService();
        service.setCurrentFile("missing.cache", false);
        // A file that does not exist gives ERROR instead of LOADED.
        await("ERROR");

        // Clearing the collected broadcasts makes the next await see the ERROR for the unreadable
        // file, not the earlier one.
        host.broadcasts.clear();
        try (FileOutputStream out = host.app.openFileOutput("unreadable.cache", 0)) {
            out.write("no cache".getBytes());
        }
        service.setCurrentFile("unreadable.cache", false);
        await("ERROR");
        // The text "no cache" cannot be read as a cache file, so no LOADED is ever broadcast for
        // it.
        assertNull(host.find(ServiceHost.CACHE + "LOADED"));
    }

    @Test
    public void clientChangesAreSavedOnlyIfChangedAndLoadedByANewInstance() throws Exception
    {
        AudioCacheService service = startService();
        service.setCurrentFile("save.cache", false);
        // save.cache does not exist yet, so the switch ends in ERROR, yet the service keeps that
        // name as its current file and saves to it below.
        await("ERROR");
        CacheService cache = service;
        cache.setItemStatusWithValue("http://a/2.mp3", 7, CacheItem.Status.DOWNLOADED);
        cache.setItemFlag("http://a/2.mp3", true);
        // The STATUS_CHANGE carries the status name in STATUS and the item's URI in FILE.
        Intent change = await("STATUS_CHANGE");
        assertEquals("DOWNLOADED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://a/2.mp3", change.getStringExtra(EXTRA + "FILE"));

        // The status change left the cache unsaved, so this one writes the current file
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals("save.cache", await("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Nothing changed since: skipped. The saver works in order, so the next save's SAVED
        // comes after any that this one would have caused.
        host.broadcasts.clear();
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // This save has no ONLY_IF_CHANGED and names another file, so it always writes, here as a
        // copy.
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "copy.cache"));
        assertEquals("copy.cache", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Exactly one SAVED proves the ONLY_IF_CHANGED save wrote nothing.
        assertEquals(1, host.broadcasts.stream().filter(i -> i.getAction().endsWith("SAVED")).count());

        // Removing the static registration for save.cache and destroying the service makes the new
        // instance read the file from disk instead of reusing the map held in memory.
        AudioCacheService.registerMap("save.cache", null);
        host.services.remove(AudioCacheService.class.getName()).destroy();
        host.broadcasts.clear();
        cache = service = startService();
        service.setCurrentFile("save.cache", false);
        await("LOADED");
        // The value 7 and the cached state survive the round trip through the file.
        assertEquals(7, cache.getCacheItem("http://a/2.mp3").value);
        assertTrue(cache.isItemCached("http://a/2.mp3"));
    }

    @Test
    public void loadCacheReloadsTheCurrentFile() throws Exception
    {
        writeCache("reload.cache", "http://a/3.mp3", "/x/3.mp3");
        AudioCacheService service = startService();
        service.setCurrentFile("reload.cache", false);
        await("LOADED");

        // The file is rewritten with a different item, so the new URI can be cached only if
        // LOAD_CACHE really reads the file again.
        writeCache("reload.cache", "http://a/4.mp3", "/x/4.mp3");
        host.broadcasts.clear();
        host.start(action("LOAD_CACHE"));
        await("LOADED");
        assertTrue(service.isItemCached("http://a/4.mp3"));
    }

    @Test
    public void mergeFoldsAnotherFileIntoTheCurrentOneAndDeletesIt() throws Exception
    {
        AudioCacheService service = startService();
        service.setCurrentFile("into.cache", false);
        await("ERROR");
        writeCache("other.cache", "http://a/5.mp3", "/x/5.mp3");

        host.broadcasts.clear();
        // The merge is asked of AudioCacheLoader directly, naming the file to fold in and setting
        // MERGE_AND_DELETE.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("other.cache", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached("http://a/5.mp3"));
        // Merging keeps the same map object, still registered under the current file's name, so
        // bound clients see the new items.
        assertSame(service.cacheMap, AudioCacheService.getRegisteredMap("into.cache"));
        // The other file is deleted after LOADED is broadcast, so the test polls until it is gone.
        host.runUntil(() -> !host.app.getFileStreamPath("other.cache").exists());
        // A "notfound_" preference keyed by the merged file's name is set once the file has been
        // taken in.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other.cache", false));

        // A merge of a missing file only records it
        host.broadcasts.clear();
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "gone.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.runUntil(() -> host.app.getSharedPreferences("AudioCacheService", 0).contains("notfound_gone.cache"));
        // For a missing file nothing is broadcast at all; only the preference records it.
        assertTrue(host.broadcasts.isEmpty());
    }

    @Test
    public void deleteRemovesTheFileOfACachedItem() throws Exception
    {
        File file = tempFile();
        // The first item is stored at a real temporary file, the second at a path that does not
        // exist.
        writeCache("delete.cache", "http://a/6.mp3", file.getPath(), "http://a/7.mp3", "/x/gone.mp3");
        AudioCacheService service = startService();
        service.setCurrentFile("delete.cache", false);
        await("LOADED");

        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", "http://a/6.mp3"));
        assertEquals(file.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isItemCached("http://a/6.mp3"));
        // The item stays in the map with status READY but no longer counts as cached.
        assertEquals(CacheItem.Status.READY, service.getCacheItem("http://a/6.mp3").status);

        // Its file is already gone: the item just becomes READY
        assertTrue(service.deleteFile("http://a/7.mp3"));
        assertFalse(service.isItemCached("http://a/7.mp3"));
        assertEquals(CacheItem.Status.READY, service.getCacheItem("http://a/7.mp3").status);
    }

    @Test
    public void aFullCacheDropsItsLeastRecentlyUsedItemAndItsFile() throws Exception
    {
        // The first item's "file" is a folder that holds a file, so it cannot be deleted
        File folder = tempFile();
        folder.delete();
        new File(folder, "inside").mkdirs();
        File file = tempFile();
        // Writing exactly the default capacity fills the cache, so each new item must evict the
        // least recently used one.
        String[] items = new String[2 * AudioCacheService.getDefaultCapacity()];
        for (int i = 0; i < items.length; i += 2) {
            items[i] = "http://b/" + i;
            // Only the first item points at the folder that cannot be deleted; all the others
            // share one temporary file.
            items[i + 1] = (i == 0 ? folder : file).getPath();
        }
        writeCache("full.cache", items);
        CacheService cache = startService();
        ((AudioCacheService) cache).setCurrentFile("full.cache", false);
        await("LOADED");

        cache.setItemStatus("http://b/new1", CacheItem.Status.QUEUED);
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(cache.isItemReady("http://b/0"));

        cache.setItemStatus("http://b/new2", CacheItem.Status.QUEUED);
        assertEquals("http://b/2", await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertTrue(cache.isItemReady("http://b/new1"));
    }
}

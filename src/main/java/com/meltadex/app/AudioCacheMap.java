/*
 * Keeps the audio cache as an access-ordered LinkedHashMap from URI string to CacheItem, bounded
 * by a capacity: when a put makes it larger, the least recently used item is dropped, and its file
 * is deleted if the item is marked stored. Setters create missing items through obtain, and
 * readers give CacheItem.empty() for an absent URI. writeTo saves the items as a JSON array in
 * their order, readFrom rebuilds them in that order, and mergeFrom folds another map in.
 */
package com.meltadex.app;

import android.net.Uri;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: URI -> CacheItem, in least recently used order. Every method locks the map,
 * because the saver and the updater read it on their own threads.
 */
public class AudioCacheMap
{
    /**
     * The active map calls this when it deletes a file itself: when it drops its least recently
     * used item to stay within its capacity.
     */
    public interface MapDeleteListener
    {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Stands for "no map". Nothing is ever put into it.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public volatile MapDeleteListener deleteListener;

    public volatile CacheService.StatusListener statusListener;

    private final int capacity;

    /**
     * Access order: every get and put moves the item to the end, so the first one is the least
     * recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {

            // Example with capacity 2 holding a and b: obtaining c makes the size 3, so a, the
            // eldest, is dropped here and its file deleted if flagged. A capacity of 0 drops every
            // new item at once.
            if (size() <= AudioCacheMap.this.capacity)
                return false;

            CacheItem item = eldest.getValue();

            MapDeleteListener listener = AudioCacheMap.this.deleteListener;

            // Only a stored item with a non-empty path has a file to delete; the item leaves the
            // map either way.
            if (item.flag && item.path.length() > 0) {

                File file = new File(item.path);

                boolean success = file.delete() || !file.exists();

                if (listener != null)
                    listener.onFileDeleted(eldest.getKey(), item.path, success);
            }

            return true;
        }
    };

    public AudioCacheMap(int capacity, MapDeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The item for fromUri, made and put in the map if it is not there yet.
     */
    private CacheItem obtain(String fromUri)
    {
        // Callers hold the lock, except readFrom, whose map is not yet shared. The get counts as
        // an access and moves an existing item to the end; a new item may evict the least recently
        // used one.
        CacheItem item = this.items.get(fromUri);

        if (item == null) {

            item = new CacheItem();

            this.items.put(fromUri, item);
        }

        return item;
    }

    public void setStatus(String fromUri, CacheItem.Status status)
    {
        boolean changed;

        synchronized (this) {

            CacheItem item = obtain(fromUri);

            // Compared under the lock so that only a real change, say QUEUED to DOWNLOADING,
            // notifies the listener; setting the same status again stays silent.
            changed = (item.status != status);

            item.status = status;
        }

        // Told outside the lock: the listener broadcasts, and its receivers read the map again.
        CacheService.StatusListener listener = this.statusListener;

        if (changed && listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    public synchronized void setFlag(String fromUri, boolean flag)
    {
        obtain(fromUri).flag = flag;
    }

    public synchronized void setValue(String fromUri, int value)
    {
        obtain(fromUri).value = value;
    }

    public void setStatusWithValue(String fromUri, int value, CacheItem.Status status)
    {
        // Value first, then status, so a status listener that reads the item already sees the new
        // value. The two steps take the lock separately.
        setValue(fromUri, value);

        setStatus(fromUri, status);
    }

    public synchronized void setPath(String fromUri, String path)
    {
        obtain(fromUri).path = path;
    }

    public synchronized boolean isReady(String fromUri)
    {
        // containsKey is not an access, so this check leaves the order alone; any item counts as
        // ready, whatever its status.
        return this.items.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri)
    {
        // Unlike isReady, this get moves the item to the most recently used end.
        CacheItem item = this.items.get(fromUri);

        return (item != null && item.flag);
    }

    public synchronized CacheItem getItem(String fromUri)
    {
        CacheItem item = this.items.get(fromUri);

        // A present item is returned as the map's own object, so a caller that changes it changes
        // the map; an absent URI gives a fresh empty item.
        return (item != null ? item : CacheItem.empty());
    }

    public String getPath(String fromUri)
    {
        return getItem(fromUri).path;
    }

    /**
     * The last segment of the item's path: "/x/audio/a.mp3" gives "a.mp3".
     */
    public String getFileName(String fromUri)
    {
        return new File(getPath(fromUri)).getName();
    }

    /**
     * The folder downloads go to. On Android, java.io.tmpdir is the app's cache folder.
     */
    public String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A path in getDirectory() whose name is unique for the URI and ends in the URI's last
     * segment, so two URIs that end alike never share a file.
     */
    public String createPath(String fromUri)
    {
        String lastSegment = Uri.parse(fromUri).getLastPathSegment();

        // nameUUIDFromBytes gives the same name-based UUID for the same URI bytes, so one URI
        // always maps to one path; the underscore and suffix are left out when the URI has no path
        // segment.
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8))
                + (lastSegment != null ? "_" + lastSegment : "");

        return new File(getDirectory(), name).getPath();
    }

    /**
     * Copies the items of other into this map; for a URI that both hold, other's item wins.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        ArrayList<Map.Entry<String, CacheItem>> entries;

        // The entries are copied under other's lock and put under this lock, so the two locks are
        // never held together and two maps merging into each other cannot block each other. The
        // CacheItem objects are shared, not copied, and the puts may evict items beyond this map's
        // capacity.
        synchronized (other) {

            entries = new ArrayList<>(other.items.entrySet());
        }

        synchronized (this) {

            for (Map.Entry<String, CacheItem> entry : entries)
                this.items.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Reads a map written by writeTo. A missing file throws FileNotFoundException; a file that
     * holds no map throws IOException.
     */
    public static AudioCacheMap readFrom(File file, int capacity) throws IOException
    {
        // With no delete listener, an item dropped while reading still has its file deleted, but
        // nobody is told.
        AudioCacheMap map = new AudioCacheMap(capacity, null);

        try {

            JSONArray array = new JSONArray(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));

            for (int i = 0; i < array.length(); i++) {

                JSONObject json = array.getJSONObject(i);

                // A URI listed twice ends as one item holding the later fields. Status.valueOf
                // throws IllegalArgumentException for an unknown name, which is caught below.
                CacheItem item = map.obtain(json.getString("uri"));

                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.flag = json.getBoolean("flag");
                item.path = json.getString("path");
                item.value = json.getInt("value");
            }
        }
        catch (JSONException | IllegalArgumentException e) {

            throw new IOException("Not an audio cache file: " + file, e);
        }

        return map;
    }

    /**
     * Writes the items, least recently used first, so that readFrom gives them back in the same
     * order.
     */
    public synchronized void writeTo(File file) throws IOException
    {
        JSONArray array = new JSONArray();

        try {

            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {

                CacheItem item = entry.getValue();

                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("status", item.status.name())
                        .put("flag", item.flag)
                        .put("path", item.path)
                        .put("value", item.value));
            }
        }
        catch (JSONException e) {

            throw new IOException(e);
        }

        try (OutputStream out = new FileOutputStream(file)) {

            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}

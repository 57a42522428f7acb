/*
 * Models a playlist and two helpers that work apart from it, each with a volatile status that
 * another thread may set to CANCELLED. PlaylistStore reads or writes the playlist as one JSON
 * object in a private file, filling a Playlist in place. PlaylistExpander builds a new Playlist
 * whose tracks take their file, title, description and type from four parallel arrays indexed by
 * each track's entry. The public constructor copies a loaded store's playlist field by field.
 */
package com.meltadex.app;

import android.content.Context;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A playlist: its settings and its tracks. Each track names its entry in the app's track arrays;
 * a {@link PlaylistExpander} fills in the entry's file, title, description and type.
 */
public class Playlist
{
    public String playlistId;
    public String description;
    public int numberOfTracks;
    public boolean loopPlaylist;
    public boolean shuffle;
    public Track[] tracks = new Track[0];

    /**
     * One track: its entry in the track arrays, and that entry's data once expanded.
     */
    public static class Track
    {
        public int entry;
        public String file;
        public String title;
        public String description;
        public String type;
    }

    /**
     * Used by the store and the expander, which fill every field themselves.
     */
    private Playlist()
    {
    }

    /**
     * Builds the playlist that a store has loaded. The context is not read here.
     */
    public Playlist(PlaylistStore store, Context context)
    {
        this.playlistId = store.playlist.playlistId;
        this.description = store.playlist.description;
        this.numberOfTracks = store.playlist.numberOfTracks;
        this.loopPlaylist = store.playlist.loopPlaylist;
        this.shuffle = store.playlist.shuffle;
        // The tracks array is shared with the store's playlist, not copied, so changing a track
        // here changes it there too.
        this.tracks = store.playlist.tracks;
    }

    /**
     * Loads and saves a playlist as a file of the app's private files. Its status may be set to
     * CANCELLED from another thread while it works.
     */
    public static class PlaylistStore
    {
        public enum StoreStatus
        {
            PENDING, RUNNING, CANCELLED, FAILED, FINISHED
        }

        /**
         * Moves from PENDING to RUNNING and then to FINISHED or FAILED; finish keeps a CANCELLED
         * set by another thread.
         */
        public volatile StoreStatus status = StoreStatus.PENDING;

        /**
         * When the file was written, in wall-clock milliseconds.
         */
        public long timestamp;

        private final Playlist playlist;

        /**
         * A store to load into.
         */
        public PlaylistStore()
        {
            // Starts from an empty playlist with no tracks, which load then fills.
            this(new Playlist());
        }

        /**
         * A store that saves the given playlist.
         */
        public PlaylistStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return status == StoreStatus.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for an unreadable one;
         * content that is no playlist leaves the status FAILED.
         */
        public void load(Context context, String filename) throws IOException
        {
            // Only a PENDING store becomes RUNNING, so a store cancelled before loading stays
            // CANCELLED to the end.
            if (status == StoreStatus.PENDING)
            {
                status = StoreStatus.RUNNING;
            }
            // When this read throws, the status stays as set above and the exception goes to the
            // caller.
            final byte[] content = new AtomicFile(context.getFileStreamPath(filename)).readFully();
            try
            {
                // Fields are set one by one, so a JSON error part way leaves the earlier ones
                // loaded. numberOfTracks is taken as stored and is not matched against the track
                // array.
                final JSONObject json = new JSONObject(new String(content, StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                playlist.playlistId = json.getString("playlistId");
                playlist.description = json.getString("description");
                playlist.numberOfTracks = json.getInt("numberOfTracks");
                playlist.loopPlaylist = json.getBoolean("loopPlaylist");
                playlist.shuffle = json.getBoolean("shuffle");

                final JSONArray tracks = json.getJSONArray("tracks");
                // The array is rebuilt at the length found in the file; an empty tracks array
                // gives a playlist of zero tracks.
                playlist.tracks = new Track[tracks.length()];
                for (int i = 0; i < tracks.length(); i++)
                {
                    final JSONObject trackJson = tracks.getJSONObject(i);
                    final Track track = new Track();
                    track.entry = trackJson.getInt("entry");
                    // Absent until the playlist has been expanded
                    track.file = trackJson.optString("file", null);
                    track.title = trackJson.optString("title", null);
                    track.description = trackJson.optString("description", null);
                    track.type = trackJson.optString("type", null);
                    playlist.tracks[i] = track;
                }
            }
            catch (JSONException e)
            {
                status = StoreStatus.FAILED;
                return;
            }
            finish();
        }

        public void save(Context context, String filename) throws IOException
        {
            // Unlike load, save sets RUNNING whatever the status was, so a cancel made before
            // saving is overwritten.
            status = StoreStatus.RUNNING;
            // Stamped before serializing so the field and the file hold the same time.
            timestamp = System.currentTimeMillis();
            final byte[] content;
            try
            {
                final JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks)
                {
                    // org.json drops a key whose value is null, so an unexpanded track is written
                    // with only its entry; this is why load reads the other fields with optString.
                    tracks.put(new JSONObject()
                            .put("entry", track.entry)
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                content = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("playlistId", playlist.playlistId)
                        .put("description", playlist.description)
                        .put("numberOfTracks", playlist.numberOfTracks)
                        .put("loopPlaylist", playlist.loopPlaylist)
                        .put("shuffle", playlist.shuffle)
                        .put("tracks", tracks)
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
            catch (JSONException e)
            {
                status = StoreStatus.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier content of the file. If the write throws, the
            // status stays RUNNING.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                out.write(content);
            }
            finish();
        }

        /**
         * A cancel that came while the store worked is kept.
         */
        private void finish()
        {
            if (status == StoreStatus.RUNNING)
            {
                status = StoreStatus.FINISHED;
            }
        }
    }

    /**
     * Makes the expanded copy of a playlist: the settings are set by the caller, and each track
     * gets the data of its entry in the track arrays.
     */
    public static class PlaylistExpander
    {
        public enum ExpanderStatus
        {
            PENDING, RUNNING, CANCELLED, FAILED, FINISHED
        }

        /**
         * Set to RUNNING by expand and to CANCELLED by cancel; both take the instance lock for
         * that step.
         */
        public volatile ExpanderStatus status = ExpanderStatus.PENDING;

        /**
         * The caller sets these settings before expand, which copies them unchanged into the new
         * playlist.
         */
        public String description;
        public int numberOfTracks;
        public boolean loopPlaylist;
        public boolean shuffle;

        private final String playlistId;
        private final Track[] tracks;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(String playlistId, Track[] tracks)
        {
            this.playlistId = playlistId;
            this.tracks = tracks;
        }

        public synchronized void cancel()
        {
            // Holding the lock keeps this from landing between expand's check and its switch to
            // RUNNING, where RUNNING would overwrite it.
            status = ExpanderStatus.CANCELLED;
        }

        public boolean isCancelled()
        {
            return status == ExpanderStatus.CANCELLED;
        }

        /**
         * Must be called with four non-null arrays before expand, which indexes all of them by
         * each track's entry. Returns this so the call can be chained.
         */
        public PlaylistExpander setTrackData(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Returns null when cancelled, or when a track's entry is missing from one of the arrays.
         */
        public Playlist expand()
        {
            // The check and the switch happen under one lock, so a cancel either comes first and
            // gets null here, or comes after and is seen in the loop.
            synchronized (this)
            {
                if (isCancelled())
                {
                    return null;
                }
                status = ExpanderStatus.RUNNING;
            }

            final Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.description = description;
            playlist.numberOfTracks = numberOfTracks;
            playlist.loopPlaylist = loopPlaylist;
            playlist.shuffle = shuffle;
            playlist.tracks = new Track[tracks.length];

            for (int i = 0; i < tracks.length; i++)
            {
                final int entry = tracks[i].entry;
                // Checked for each track, so a cancel stops a long expansion early; the status
                // then stays CANCELLED.
                if (isCancelled())
                {
                    return null;
                }
                // The entry must index all four arrays: with 10 files but 8 titles, entry 9 fails
                // here even though a file exists for it.
                if (entry < 0 || entry >= files.length || entry >= titles.length
                        || entry >= descriptions.length || entry >= types.length)
                {
                    status = ExpanderStatus.FAILED;
                    return null;
                }
                // New Track objects are built, so the tracks given to the constructor are left
                // unchanged.
                final Track track = new Track();
                track.entry = entry;
                track.file = files[entry];
                track.title = titles[entry];
                track.description = descriptions[entry];
                track.type = types[entry];
                playlist.tracks[i] = track;
            }

            synchronized (this)
            {
                // A cancel that comes after the loop keeps CANCELLED, yet the finished playlist is
                // still returned.
                if (status == ExpanderStatus.RUNNING)
                {
                    status = ExpanderStatus.FINISHED;
                }
            }
            return playlist;
        }
    }
}

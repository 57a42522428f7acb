/*
 * Tests PlaylistManager's load, save, expand and cancel actions, each sent as an intent through
 * ServiceHost and answered by one or more broadcasts whose action and STATUS extra are checked.
 * Playlists are written as JSON files in the app's file directory. The current playlist is static
 * state, read with getCurrentPlaylist, reset with setCurrentPlaylist(null) between steps, and
 * shared with AudioService.playlist. Status and progress flags such as readStatus and
 * isLoadingOrExpanding are read from the app context and can be checked while an action is still
 * running.
 */
package com.meltadex.app;

import static com.meltadex.app.PlaylistManager.*;
import static com.meltadex.app.PlaylistState.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * X prefixes the manager's extra keys, P its broadcast actions.
     */
    static final String X = "com.meltadex.app.PlaylistManager.extra.", P = ServiceHost.PLAYLIST;
    @Rule
    public final ServiceHost host = new ServiceHost();

    Intent act(String action)
    {
        // Action names go after the manager's prefix and "action.", as in "action.SAVE".
        return new Intent(getActionPrefix() + "action." + action, null, host.app,
                PlaylistManager.class);
    }

    Intent load(String name)
    {
        return createLoadIntent(host.app, name);
    }

    List<Intent> await(int n)
    {
        // Polls until at least n broadcasts have arrived and returns the live list, so callers
        // index into it.
        host.runUntil(() -> host.broadcasts.size() >= n);
        return host.broadcasts;
    }

    /** Sends the intent; its broadcast has that action and, if given, that status. */
    Intent expect(Intent intent, String action, PlaylistState status) throws Exception
    {
        // Clearing first makes index 0 the first broadcast caused by this intent.
        host.broadcasts.clear();
        host.start(intent);
        Intent b = await(1).get(0);
        assertEquals(P + action, b.getAction());
        if (status != null)
            assertEquals(status.name(), b.getStringExtra(X + "STATUS"));
        return b;
    }

    void write(String name, String content) throws Exception
    {
        try (FileOutputStream out = host.app.openFileOutput(name, 0)) {
            out.write(content.getBytes());
        }
    }

    static String json(long timestamp, String id)
    {
        // A playlist with the given timestamp and id, seven tracks, looping on and shuffle off,
        // and two tracks given by entry only, the second with a title.
        return "{\"timestamp\":" + timestamp + ",\"playlistId\":\"" + id + "\",\"description\":\"D\","
                + "\"numberOfTracks\":7,\"loopPlaylist\":true,\"shuffle\":false,"
                + "\"tracks\":[{\"entry\":2},{\"entry\":0,\"title\":\"T\"}]}";
    }

    static String str(Playlist p)
    {
        // Joins the playlist's fields with commas and puts "|" before each track, so whole
        // playlists compare as one string; unset fields print as null.
        StringBuilder s = new StringBuilder(p.playlistId + "," + p.description + "," + p.numberOfTracks
                + "," + p.loopPlaylist + "," + p.shuffle);
        for (Playlist.Track t : p.tracks)
            s.append("|" + t.entry + "," + t.file + "," + t.title + "," + t.description + "," + t.type);
        return s.toString();
    }

    @Test
    public void savedPlaylistLoadsBackAsTheCurrentOne() throws Exception
    {
        write("a.pl", json(1, "p1")); // age unchecked by createLoadIntent
        assertEquals("p1", expect(load("a.pl"), "PLAYLIST_LOADED", null).getStringExtra(X + "PLAYLIST_ID"));
        // Tracks keep file order, entry 2 then 0; file, description and type stay null until
        // expanded.
        String s = "p1,D,7,true,false|2,null,null,null,null|0,null,T,null,null";
        assertEquals(s, str(getCurrentPlaylist()));
        // Loading makes AudioService.playlist the very same object.
        assertSame(getCurrentPlaylist(), AudioService.playlist);

        expect(act("SAVE").putExtra(X + "FILENAME", "b.pl"), "PLAYLIST_SAVED", null);
        // After a save the stored status is SAVED and no save or expand is still flagged.
        assertEquals(SAVED, readStatus(host.app));
        assertFalse(isSavingOrExpanding(host.app));

        setCurrentPlaylist(null);
        expect(load("b.pl"), "PLAYLIST_LOADED", null);
        assertEquals(s, str(getCurrentPlaylist()));
    }

    @Test
    public void failedSavesAndLoadsAreBroadcast() throws Exception
    {
        setCurrentPlaylist(null);
        // With no current playlist there is nothing to write, so saving reports ERROR_SAVING.
        expect(act("SAVE").putExtra(X + "FILENAME", "c.pl"), "ERROR", ERROR_SAVING);
        write("d.pl", json(1, "d"));
        expect(load("d.pl"), "PLAYLIST_LOADED", null);
        // An empty filename fails with ERROR_SAVING even with a playlist loaded.
        expect(act("SAVE").putExtra(X + "FILENAME", ""), "ERROR", ERROR_SAVING);

        // A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND; "{}" is also not loaded, its
        // status unchecked; an empty name gives ERROR with ERROR_LOADING.
        expect(load("missing.pl"), "PLAYLIST_NOT_LOADED", NOT_FOUND);
        write("bad.pl", "{}");
        expect(load("bad.pl"), "PLAYLIST_NOT_LOADED", null);
        expect(load(""), "ERROR", ERROR_LOADING);
    }

    @Test
    @Config(instrumentedPackages = "com.meltadex.app") // the app's clock is then SystemClock's
    public void ageCheckAtItsEdges() throws Exception
    {
        // The timestamp is compared with SystemClock.uptimeMillis, so ages are exact: e1 is
        // exactly 60000 ms old and loads, e2 is 60001 ms old and is STALE, and e3 is 1 ms in the
        // future and is STALE as well.
        long now = SystemClock.uptimeMillis(), max = 60000;
        write("e1.pl", json(now - max, "e"));
        write("e2.pl", json(now - max - 1, "e"));
        write("e3.pl", json(now + 1, "e"));
        expect(load("e1.pl").putExtra(X + "MAX_AGE_MILLISECS", max), "PLAYLIST_LOADED", null);
        expect(load("e2.pl").putExtra(X + "MAX_AGE_MILLISECS", max), "PLAYLIST_NOT_LOADED", STALE);
        expect(load("e3.pl").putExtra(X + "MAX_AGE_MILLISECS", max), "PLAYLIST_NOT_LOADED", STALE);
    }

    @Test
    public void expandFillsTracksAndSaves() throws Exception
    {
        write("g.pl", json(1, "g"));
        expect(load("g.pl"), "PLAYLIST_LOADED", null);
        // The resource arrays supply each track's file, title, description and type; the expected
        // result below gives entry 2 "track03.mp3" and entry 0 "track01.mp3".
        Intent expand = act("EXPAND").putExtra(X + "FILES_RES_ID", R.array.track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types);
        assertEquals("g", expect(new Intent(expand).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILENAME", "h.pl"), "PLAYLIST_EXPANDED", null).getStringExtra(X + "PLAYLIST_ID"));
        // With SAVE_AFTER_EXPANDING set, PLAYLIST_EXPANDED is followed by a second broadcast,
        // PLAYLIST_SAVED.
        assertEquals(P + "PLAYLIST_SAVED", await(2).get(1).getAction());
        String s = "g,D,7,true,false|2,track03.mp3,Track 3,The third track,speech"
                + "|0,track01.mp3,Track 1,The first track,music";
        assertEquals(s, str(getCurrentPlaylist()));
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        // No loading or expanding flag is left once the expand has finished.
        assertFalse(isExpanding(host.app) || isLoadingOrExpanding(host.app));

        setCurrentPlaylist(null);
        expect(load("h.pl"), "PLAYLIST_LOADED", null);
        assertEquals(s, str(getCurrentPlaylist()));
        setCurrentPlaylist(null);
        // Expanding with no current playlist gives ERROR with ERROR_EXPANDING.
        expect(expand, "ERROR", ERROR_EXPANDING);
    }

    @Test
    public void cancelEndsARunningLoad() throws Exception
    {
        File fifo = host.app.getFileStreamPath("fifo.pl");
        // mkfifo needs a Unix host; opening a fifo for reading blocks until a writer opens it,
        // which holds the load in flight.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        host.start(load("fifo.pl"));
        // The load now waits for a writer to open the fifo
        host.runUntil(() -> isLoadingOrExpanding(host.app));
        // While blocked the stored status is LOADING, with neither expanding nor saving flagged.
        assertEquals(LOADING, readStatus(host.app));
        assertFalse(isExpanding(host.app) || isSavingOrExpanding(host.app));
        // CANCEL arrives while the load is blocked; opening the fifo for writing then releases the
        // reader, and the load ends in ERROR with CANCELLED_LOADING.
        host.start(act("CANCEL"));
        try (RandomAccessFile writer = new RandomAccessFile(fifo, "rw")) {
            Intent b = await(1).get(0);
            assertEquals(P + "ERROR", b.getAction());
            assertEquals(CANCELLED_LOADING.name(), b.getStringExtra(X + "STATUS"));
        }
    }
}

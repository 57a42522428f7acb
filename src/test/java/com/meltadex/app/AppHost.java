/*
 * Drives both services through one end-to-end run in Robolectric. It downloads a file from a local
 * HTTP server and saves the cache, then writes a two-track playlist file. It then loads, expands
 * and saves that playlist and loads the saved copy again. Each step is started only after waiting
 * for the broadcast that ends the step before it.
 */
package com.meltadex.app;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): hosts the app in Robolectric, sends its two services intents on input that
 * it makes itself, and prints every broadcast that comes back. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost
{
    @Test
    public void run() throws Exception
    {
        ServiceHost host = new ServiceHost() {
            @Override
            void onBroadcast(Intent intent) {
                System.out.println(intent.getAction() + " " + intent.getExtras());
            }
        };

        // A file to download, served on this machine
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares a body of exactly 50000 bytes and writes that many zero bytes, so the
            // response length matches the header.
            exchange.sendResponseHeaders(200, 50000);
            exchange.getResponseBody().write(new byte[50000]);
            exchange.close();
        });
        server.start();
        host.start(new Intent("com.meltadex.app.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra("com.meltadex.app.extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3"));
        host.await(ServiceHost.CACHE + "DOWNLOADED");
        server.stop(0);
        host.start(new Intent("com.meltadex.app.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.meltadex.app.extra.FILENAME", "start.cache"));
        host.await(ServiceHost.CACHE + "SAVED");

        // A playlist of the first two entries of the track arrays
        try (FileOutputStream out = host.app.openFileOutput("start.playlist", 0)) {
            // The timestamp is the current time, though createLoadIntent's zero max age turns the
            // age check off anyway.
            out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"playlistId\":\"start\","
                    + "\"description\":\"Two tracks\",\"numberOfTracks\":2,\"loopPlaylist\":false,"
                    + "\"shuffle\":false,\"tracks\":[{\"entry\":0},{\"entry\":1}]}").getBytes());
        }
        String prefix = PlaylistManager.getActionPrefix();
        String extra = "com.meltadex.app.PlaylistManager.extra.";
        host.start(PlaylistManager.createLoadIntent(host.app, "start.playlist"));
        host.await(ServiceHost.PLAYLIST + "PLAYLIST_LOADED");
        // No FILENAME extra is given, so EXPAND does not save; the SAVE below writes the expanded
        // playlist that broadcastExpanded made current.
        host.start(new Intent(prefix + "action.EXPAND", null, host.app, PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types));
        host.await(ServiceHost.PLAYLIST + "PLAYLIST_EXPANDED");
        host.start(new Intent(prefix + "action.SAVE", null, host.app, PlaylistManager.class)
                .putExtra(extra + "FILENAME", "expanded.playlist"));
        host.await(ServiceHost.PLAYLIST + "PLAYLIST_SAVED");
        // Clears the broadcasts recorded so far, so the earlier PLAYLIST_LOADED cannot satisfy the
        // wait for this reload.
        host.broadcasts.clear();
        host.start(PlaylistManager.createLoadIntent(host.app, "expanded.playlist"));
        host.await(ServiceHost.PLAYLIST + "PLAYLIST_LOADED");
    }
}

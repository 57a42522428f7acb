/*
 * Runs real downloads through AudioCacheService and FileDownloader against a local HTTP server,
 * checking the progress notification, the stored file, the status broadcasts, autoplay, saving and
 * the failure paths. The server is created once for the class and stopped after the last test.
 * Each test gets a fresh gate that /hold requests wait on after sending one byte, so a test can
 * inspect a download in flight and then release it with countDown. Broadcasts are collected by the
 * ServiceHost rule and notifications are read through Robolectric's shadow NotificationManager.
 */
package com.meltadex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    /**
     * Prefix of the extra keys on the service's intents and broadcasts.
     */
    static final String X = "com.meltadex.app.extra.";
    static final String C = ServiceHost.CACHE;
    /**
     * The progress notification is posted under this id, so tests read it, and check that it is
     * gone, by the id.
     */
    static final int ID = R.id.audio_download_notification;
    /**
     * 2000 bytes, filled with 7 on the first setup, so a stored file can be compared byte for
     * byte.
     */
    static final byte[] BODY = new byte[2000];
    static HttpServer server;
    /**
     * volatile because the server's handler threads read the latch that each test replaces on the
     * test thread.
     */
    static volatile CountDownLatch gate;

    @Rule
    public final ServiceHost host = new ServiceHost();
    final NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Serves BODY as audio (text/html under /html, 404 under /404); under /hold its last part waits for the gate. */
    @Before
    public void serve() throws Exception
    {
        // A new latch for every test, since a latch once counted down stays open and would no
        // longer hold a download.
        gate = new CountDownLatch(1);
        // The server lives in a static field across tests, so only the first setup creates it.
        if (server != null)
            return;
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system pick a free port, which uri reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached thread pool lets one request wait at the gate without blocking the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            // The ERROR case expects the message to name this type as "text/html", lower case and
            // without the charset.
            x.getResponseHeaders().add("Content-Type", p.startsWith("/html") ? "Text/HTML; charset=UTF-8" : "audio/mpeg");
            if (p.startsWith("/404")) {
                // A length of -1 sends the 404 with no body.
                x.sendResponseHeaders(404, -1);
                x.close();
                return;
            }
            // The full length is announced up front, so the downloader knows the total that
            // becomes the notification's progress maximum.
            x.sendResponseHeaders(200, BODY.length);
            OutputStream out = x.getResponseBody();
            // One byte is written and flushed before any wait, so progress shows 1 of 2000 while
            // the gate is shut.
            out.write(BODY, 0, 1);
            out.flush();
            try {
                // Only /hold paths wait, and at most 20 seconds, so a gate that is never opened
                // cannot hold the server for good.
                if (p.startsWith("/hold"))
                    gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            out.write(BODY, 1, BODY.length - 1);
            x.close();
        });
        server.start();
    }

    @AfterClass
    public static void stop()
    {
        // A delay of 0 stops the server at once.
        server.stop(0);
    }

    AudioCacheService startService()
    {
        host.start(new Intent("com.meltadex.app.AudioCache.action.START", null, host.app, AudioCacheService.class));
        return (AudioCacheService) ((ServiceBinder<?>) host.service(AudioCacheService.class.getName()).onBind(new Intent())).getService();
    }

    String uri(String path)
    {
        // Builds a URL on the local server's chosen port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    Intent download(String uri)
    {
        return new Intent("com.meltadex.app.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class).putExtra(X + "FROM_URI", uri);
    }

    Intent fetch(Intent download, String result)
    {
        // Clearing earlier broadcasts first makes the await return this download's result only.
        host.broadcasts.clear();
        host.start(download);
        return host.await(C + result);
    }

    List<String> statuses(String uri)
    {
        List<String> list = new ArrayList<>();
        // Collects, in arrival order, the STATUS_CHANGE statuses whose FILE extra is this URI.
        for (Intent i : host.broadcasts)
            if (i.getAction().equals(C + "STATUS_CHANGE") && uri.equals(i.getStringExtra(X + "FILE")))
                list.add(i.getStringExtra(X + "STATUS"));
        return list;
    }

    String text()
    {
        // The notification's text is the file name the service shows for the download.
        return String.valueOf(shadowOf(nm).getNotification(ID).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Waits for the progress notification of the held first byte. */
    Notification progress()
    {
        // Polls until the notification exists with progress above 0, meaning the first byte
        // arrived and the rest waits at the gate.
        host.runUntil(() -> shadowOf(nm).getNotification(ID) != null && shadowOf(nm).getNotification(ID).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        return shadowOf(nm).getNotification(ID);
    }

    @Test
    public void downloadShowsProgressStoresFileAutoplaysAndSaves() throws Exception
    {
        AudioCacheService service = startService();
        service.setCurrentFile("dl.cache", false);
        String u = uri("/hold/one.mp3");
        // The service sends this intent once an autoplay download finishes, so its broadcast shows
        // autoplay ran.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(download(u).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));

        Notification n = progress();
        File file = new File(service.getCachedPath(u));
        // The file is placed in an "audio" folder under the JVM's temporary directory.
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "audio"), file.getParentFile());
        assertEquals(file.getName(), text());
        assertEquals(1, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(BODY.length, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Opening the gate lets the other 1999 bytes through.
        gate.countDown();

        // By the time the cache file is SAVED, the DOWNLOADED broadcast has already been
        // collected.
        assertEquals("dl.cache", host.await(C + "SAVED").getStringExtra(X + "FILENAME"));
        assertEquals(u, host.find(C + "DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(service.isItemCached(u));
        // Each download reports QUEUED, DOWNLOADING and DOWNLOADED, in that order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(u));
        // The autoplay broadcast is the first one the app sent.
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // Once done, the service leaves the foreground and the progress notification is removed.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(ID));
    }

    @Test
    public void cachedItemIsDownloadedAgainOnlyWithOverwriteOrOnceItsFileIsGone()
    {
        AudioCacheService service = startService();
        String u = uri("/cached/two.mp3");
        fetch(download(u), "DOWNLOADED");

        // A second request without OVERWRITE is answered by ALREADY_IN_CACHE and leaves the item
        // READY.
        assertEquals(u, fetch(download(u), "ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(u).status);
        // An empty URI is sent too; the next check shows neither it nor the cached request started
        // a download that posts a notification.
        host.start(download(""));
        assertNull(shadowOf(nm).getNotification(ID)); // neither request took a download slot

        // OVERWRITE forces a fresh download of an item that is already cached.
        fetch(download(u).putExtra(X + "OVERWRITE", true), "DOWNLOADED");
        File file = new File(service.getCachedPath(u));
        // Once its file is deleted, a plain request downloads the item again.
        assertTrue(file.delete());
        fetch(download(u), "DOWNLOADED");
        assertTrue(file.exists());
    }

    @Test
    public void htmlOrErrorStatusEndsInError()
    {
        AudioCacheService service = startService();
        // Each case pairs a path with the error text that the ERROR broadcast carries in its FILE
        // extra.
        for (String[] c : new String[][] {{"/html/three.mp3", "Unacceptable content type text/html"}, {"/404/three.mp3", "HTTP 404 Not Found"}}) {
            String u = uri(c[0]);
            assertEquals(c[1], fetch(download(u), "ERROR").getStringExtra(X + "FILE"));
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(u).status);
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void stoppedDownloaderCancels()
    {
        AudioCacheService service = startService();
        String u = uri("/hold/four.mp3");
        host.start(download(u));
        progress();

        // Destroying the downloader while the body is held, then releasing the gate, ends the
        // download as CANCELLED with no file left at its path.
        host.services.get(FileDownloader.class.getName()).destroy();
        gate.countDown();
        host.runUntil(() -> statuses(u).contains("CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(u).status);
        assertFalse(new File(service.getCachedPath(u)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoIt() throws Exception
    {
        AudioCacheService service = startService();
        service.setCurrentFile("a5.cache", false);
        String u = uri("/hold/five.mp3");
        host.start(download(u));
        progress();
        // The path is assigned while the download runs for a5.cache.
        String path = service.getCachedPath(u);
        // The current file changes while the download is still held.
        service.setCurrentFile("b5.cache", false);
        gate.countDown();

        // The download finishes at the same path and is recorded in a5.cache on disk, not in the
        // b5.cache map now current.
        assertEquals(path, host.await(C + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
        AudioCacheMap a = AudioCacheMap.readFrom(host.app.getFileStreamPath("a5.cache"), 10);
        assertTrue(a.isCached(u));
        assertEquals(path, a.getPath(u));
        // The current b5.cache map holds no ready item for the URI.
        assertFalse(service.isItemReady(u));
    }

    @Test
    public void progressNamesTheFileAfterABackslashOrTheWholePath()
    {
        startService();
        for (String[] c : new String[][] {{"C:\\x\\a.mp3", "a.mp3"}, {"b.mp3", "b.mp3"}}) {
            // Sends a PROGRESS broadcast by hand, as FileDownloader would, with TO_PATH first a
            // Windows style path, then a bare name.
            LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.meltadex.app.FileDownloader.broadcast.PROGRESS")
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FROM_URI", "http://h/a").putExtra(X + "TO_PATH", c[0])
                    .putExtra(X + "AUDIO_CACHE_FILENAME", ""));
            // Lets the host process pending work, so the notification is updated before its text
            // is read.
            host.runUntil(() -> true);
            // The name after the last backslash is shown, "a.mp3"; with no backslash the whole
            // value is.
            assertEquals(c[1], text());
        }
    }
}

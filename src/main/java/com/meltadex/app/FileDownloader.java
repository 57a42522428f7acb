/*
 * Handles one intent at a time on its worker thread: it announces DOWNLOADING, opens the URL,
 * rejects non-2xx responses and unacceptable content types, then streams the body into TO_PATH
 * while sending throttled PROGRESS broadcasts. It ends with DOWNLOADED, CANCELLED or ERROR, and
 * every broadcast is built by createBroadcast from the start intent's extras.
 */
package com.meltadex.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, one download at a time. Its broadcasts carry every
 * extra it was started with, so AudioCacheService.FileDownloaderReceiver reads FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT back from them.
 */
public class FileDownloader extends IntentService
{
    /**
     * PROGRESS is sent at most this often, and once more when the last byte is in.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    /**
     * Set when the service is stopped; a download still running then ends as CANCELLED.
     */
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        File file = new File(intent.getStringExtra("com.meltadex.app.extra.TO_PATH"));

        // Sent before connecting, so receivers see the state change even if the connection then
        // fails.
        broadcast(intent, "DOWNLOADING");

        HttpURLConnection connection = null;

        try {

            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.meltadex.app.extra.FROM_URI")).openConnection();

            String acceptHeader = intent.getStringExtra("com.meltadex.app.extra.ACCEPT_HEADER");

            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int responseCode = connection.getResponseCode();

            // Integer division keeps the hundreds digit: 200 and 206 pass, while 304 or 404 end
            // here before the file is opened.
            if (responseCode / 100 != 2) {

                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());

                return;
            }

            // "audio/mpeg; charset=..." counts as "audio/mpeg".
            String contentType = connection.getContentType();

            // Lower-cased after the parameters are cut off, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; the unacceptable list must hold lower-case types to match.
            String mimeType = (contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT));

            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.meltadex.app.extra.UNACCEPTABLE_MIME_TYPES");

            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {

                broadcastError(intent, "Unacceptable content type " + mimeType);

                return;
            }

            // getContentLength gives -1 when the server sends no length, and TOTAL_BYTES then
            // carries that -1.
            long totalBytes = connection.getContentLength();

            long progressBytes = 0;

            // Starting at 0 makes the first chunk always send a PROGRESS.
            long lastProgressTime = 0;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {

                byte[] buffer = new byte[8192];

                int count;

                // The flag is checked before every read, so a stop takes effect once the read in
                // progress returns.
                while (!this.cancelled && (count = in.read(buffer)) != -1) {

                    out.write(buffer, 0, count);

                    progressBytes += count;

                    if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {

                        lastProgressTime = System.currentTimeMillis();

                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            }

            if (this.cancelled) {

                // A cancelled download leaves no partial file behind.
                file.delete();

                broadcast(intent, "CANCELLED");
            }
            else {

                // A final PROGRESS with the full count, which the throttle may have skipped for
                // the last chunks.
                broadcastProgress(intent, progressBytes, totalBytes);

                broadcast(intent, "DOWNLOADED");
            }
        }
        catch (IOException e) {

            // Any file at TO_PATH is deleted here, whether this download wrote part of it or the
            // failure came before it was opened.
            file.delete();

            broadcastError(intent, e.toString());
        }
        finally {

            // Reached on the early returns too, so the connection is always released.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    public void onDestroy()
    {
        this.cancelled = true;

        super.onDestroy();
    }

    private Intent createBroadcast(Intent intent, String name)
    {
        Intent broadcastIntent = new Intent("com.meltadex.app.FileDownloader.broadcast." + name);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copies every extra of the start intent, so receivers can match the broadcast to its
        // download.
        broadcastIntent.putExtras(intent);

        return broadcastIntent;
    }

    private void broadcast(Intent intent, String name)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(intent, name));
    }

    private void broadcastProgress(Intent intent, long progressBytes, long totalBytes)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(intent, "PROGRESS")
                .putExtra("com.meltadex.app.extra.PROGRESS_BYTES", progressBytes)
                .putExtra("com.meltadex.app.extra.TOTAL_BYTES", totalBytes));
    }

    private void broadcastError(Intent intent, String errorMessage)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(intent, "ERROR")
                .putExtra("com.meltadex.app.extra.ERROR_MESSAGE", errorMessage));
    }
}

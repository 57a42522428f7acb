/*
 * On its worker thread, writes the map registered under FILENAME back to that private file and
 * reports SAVED, CANCELLED or ERROR by local broadcast, running as a foreground service while it
 * works.
 */
package com.meltadex.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file of the app's
 * private files. AudioCacheService.AudioCacheSaverReceiver takes the result from the broadcast.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Kept apart from AudioCacheUpdater's 3 so the two foreground notifications stay distinct.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * Set when the service is stopped; a save that has not written yet then ends as CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so it has to enter the foreground at once.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.meltadex.app.extra.FILENAME");

        AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);

        // ERROR stays when no map is registered under the name or when the write throws.
        String result = "ERROR";

        // Checked once, before writing; a write that has already started runs to its end.
        if (this.cancelled) {

            result = "CANCELLED";
        }
        else if (map != null) {

            try {

                map.writeTo(getFileStreamPath(filename));

                result = "SAVED";
            }
            catch (IOException e) {

                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent("com.meltadex.app.AudioCacheSaver.broadcast." + result);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Only FILENAME is sent back, unlike the loader and the updater, which copy every extra.
        broadcastIntent.putExtra("com.meltadex.app.extra.FILENAME", filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy()
    {
        // Volatile because the main thread sets it while the worker thread reads it.
        this.cancelled = true;

        super.onDestroy();
    }
}

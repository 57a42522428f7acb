/*
 * Marks one key as downloaded and stored at PATH in a named cache file. It updates the map already
 * registered under that name, or else one read from the file or made empty, writes it out, and
 * reports SAVED, CANCELLED or ERROR by local broadcast. It runs in the foreground while it works.
 */
package com.meltadex.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download made for a cache file other than the active one in that file: KEY is stored
 * at PATH. AudioCacheService.AudioCacheUpdaterReceiver takes the result from the broadcast.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final int NOTIFICATION_ID = 3;

    /**
     * Set when the service is stopped; an update that has not written yet then ends as CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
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
        // Any other action is dropped without a broadcast.
        if (!"com.meltadex.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra("com.meltadex.app.extra.AUDIO_CACHE_FILENAME");

        String key = intent.getStringExtra("com.meltadex.app.extra.KEY");

        File file = getFileStreamPath(filename);

        // ERROR stays when the file cannot be read or written.
        String result = "ERROR";

        try {

            // A map of that file already in memory is updated too, so that it never writes the
            // file back without this download.
            AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);

            if (map == null) {

                // A missing file means a first entry, not an error, so an empty map with the
                // default capacity takes its place.
                map = file.exists()
                        ? AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCapacity())
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }

            if (this.cancelled) {

                result = "CANCELLED";
            }
            else {

                // Path and flag are set before status because setStatus may notify the map's
                // status listener, which then already sees the stored file.
                map.setPath(key, intent.getStringExtra("com.meltadex.app.extra.PATH"));

                map.setFlag(key, true);

                map.setStatus(key, CacheItem.Status.DOWNLOADED);

                // Written even when the map is the registered one, so the file holds the download
                // at once.
                map.writeTo(file);

                result = "SAVED";
            }
        }
        catch (IOException e) {

            e.printStackTrace();
        }

        Intent broadcastIntent = new Intent("com.meltadex.app.AudioCacheUpdater.broadcast." + result);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back as they were given.
        broadcastIntent.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy()
    {
        // The worker thread reads this once, after the map has been obtained.
        this.cancelled = true;

        super.onDestroy();
    }
}

/*
 * Runs on the IntentService worker thread, one intent at a time: it reads the named cache file
 * into a fresh AudioCacheMap, registers that map with AudioCacheService unless the service was
 * stopped meanwhile, and reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR as the last part of a
 * local broadcast action.
 */
package com.meltadex.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files into a new AudioCacheMap and registers it with
 * AudioCacheService under the file's name. AudioCacheService.AudioCacheLoaderReceiver takes the
 * result from the broadcast; with MERGE_AND_DELETE it folds the map into the current one.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Set when the service is stopped; a load still running then ends as CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.meltadex.app.extra.FILENAME");

        String result;

        try {

            AudioCacheMap map = AudioCacheMap.readFrom(getFileStreamPath(filename),
                    AudioCacheService.getDefaultCapacity());

            // A stop does not interrupt the read itself; the flag only keeps a map that was read
            // after onDestroy from being registered.
            if (this.cancelled) {

                result = "CANCELLED";
            }
            else {

                // Registered before the broadcast goes out, so a receiver of LOADED already finds
                // the map under this name.
                AudioCacheService.registerMap(filename, map);

                result = "LOADED";
            }
        }
        catch (FileNotFoundException e) {

            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {

            result = "ERROR";
        }

        Intent broadcastIntent = new Intent("com.meltadex.app.AudioCacheLoader.broadcast." + result);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // FILENAME and MERGE_AND_DELETE go back as they were given.
        broadcastIntent.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy()
    {
        // Volatile because the main thread sets it here while the worker thread reads it.
        this.cancelled = true;

        super.onDestroy();
    }
}

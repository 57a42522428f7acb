/*
 * Declares only the operations. AudioCacheMap has a method of matching shape for most of them,
 * such as setFlag, setValue, setStatus, getPath and getFileName. Every item is keyed by its source
 * URI string.
 */
package com.meltadex.app;

import android.app.PendingIntent;

/**
 * What a bound client reaches through the ServiceBinder of AudioCacheService: the cache's items,
 * their downloads and their stored files.
 */
public interface CacheService
{
    /**
     * Told of every status change of an item in the active cache.
     */
    interface StatusListener
    {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean downloadFile(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean deleteFile(String fromUri);

    String getCacheDirectory();

    CacheItem getCacheItem(String fromUri);

    boolean isItemReady(String fromUri);

    boolean isItemCached(String fromUri);

    void setItemFlag(String fromUri, boolean value);

    void setItemValue(String fromUri, int value);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemStatusWithValue(String fromUri, int value, CacheItem.Status status);

    String getCachedPath(String fromUri);

    String getItemFileName(String fromUri);
}

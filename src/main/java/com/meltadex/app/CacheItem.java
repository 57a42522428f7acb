/*
 * A plain mutable record with public fields; a new item starts READY, not stored, with an empty
 * path and a value of 0.
 */
package com.meltadex.app;

/**
 * One entry of an AudioCacheMap: where a URI stands in its download, whether its file is stored
 * on disk, where, and a value its user keeps with it.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;

    /**
     * True while the item's file is stored on disk at path.
     */
    public boolean flag;

    /**
     * Empty rather than null, so getFileName and the eviction check work on items that have no
     * file.
     */
    public String path = "";

    public int value;

    /**
     * Stands for "no item": a new one is made each time, so nobody can change a shared one.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}

/*
 * The states that PlaylistManager persists: one in-progress value and its outcomes for loading,
 * expanding and saving, plus UNKNOWN when nothing is stored.
 */
package com.meltadex.app;

/**
 * What the PlaylistManager is doing, or how its last job ended. The names are persisted and read
 * back with valueOf, so a constant is never renamed.
 */
public enum PlaylistState
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

/*
 * Keeps one in-memory audio cache map, keyed by source URI, and drives helper services that load,
 * save, download into and update named cache files. Requests arrive as onStartCommand actions or
 * as direct calls from bound clients. Each one starts a helper and records what is in flight in
 * currentFilename, savingFilename, loadingFilename, pendingDownloads and activeDownloadCount. Four
 * inner receivers take the helpers' local broadcasts, update that state and the map, and
 * re-broadcast AudioCache events. lastLoadTime and lastSaveTime decide whether a save is due. A
 * static registry maps cache file names to map objects so helpers and later calls can find a map
 * by name.
 */
package com.meltadex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements CacheService
{
    /**
     * Returns the 1024-entry capacity that this class passes to every AudioCacheMap it creates.
     */
    static int getDefaultCapacity()
    {
        return DEFAULT_CACHE_CAPACITY;
    }


    /**
     * Handles results from AudioCacheLoader. LOADED has two modes: a plain load of the current
     * file, or a merge-and-delete load that folds another file's map into the current cache and
     * removes that file. CANCELLED, FILE_NOT_FOUND and ERROR only matter for the load recorded in
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.meltadex.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.meltadex.app.extra.FILENAME");

                if (filename!=null && filename.length()>0) {

                    // When true, the loaded file is not meant to become current; its map absorbs
                    // the current map and takes its place.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.meltadex.app.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {

                        boolean mergedDeleted = false;

                        if (filename!=null && filename.length()>0) {

                            // The current file is never merged into itself; doing so would also
                            // delete the current cache's own file further down.
                            if (!filename.equals(AudioCacheService.this.currentFilename)) {

                                // If nothing is registered under the loaded name, the whole merge
                                // is skipped, mergedDeleted stays false and no LOADED broadcast is
                                // sent.
                                AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);

                                if (map != null) {

                                    // The loaded map takes over this service's listeners, so
                                    // deletions and status changes on it reach this service's
                                    // broadcasts and timestamps.
                                    map.deleteListener = AudioCacheService.this.deleteListener;
                                    map.statusListener = AudioCacheService.this.internalStatusListener;

                                    // The previous current map's entries are merged into the
                                    // loaded map. This is skipped when both are the same object or
                                    // no current map exists.
                                    if (map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
                                        map.mergeFrom(AudioCacheService.this.cacheMap);

                                    // The merged map becomes current and is registered under the
                                    // current file name. Example: current "a", loaded "b":
                                    // afterwards "a" maps to the merged object and the entry for
                                    // "b" is removed just below.
                                    AudioCacheService.this.cacheMap = map;

                                    AudioCacheService.registerMap(
                                            AudioCacheService.this.currentFilename,
                                            AudioCacheService.this.cacheMap
                                    );

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, which is where the merged file is deleted
                                    // from.
                                    File loadedFile = AudioCacheService.this.getFileStreamPath(filename);

                                    final String deletePath = loadedFile.getAbsolutePath();

                                    if (loadedFile.exists()) {

                                        // The merged file is no longer needed; the result is ignored
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onComplete(boolean success) {

                                            }
                                        }).execute(deletePath);
                                    }

                                    // Writes notfound_<filename> = true into the AudioCacheService
                                    // preferences for the merged file.
                                    markNotFound(AudioCacheService.this, filename);

                                    // The registry is created lazily, so it may still be null; the
                                    // merged file's entry is dropped because its content now lives
                                    // under the current name.
                                    if (filename.length() > 0 && AudioCacheService.mapRegistry != null)
                                        AudioCacheService.mapRegistry.remove(filename);

                                    mergedDeleted = true;
                                }
                            }
                        }

                        // Stamping lastLoadTime makes hasUnsavedChanges true, so the merged
                        // content is written by the next saveIfChanged.
                        if (mergedDeleted) {

                            AudioCacheService.this.lastLoadTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else {

                        // A plain load is applied only if it is for the file that is current now.
                        // setCurrentFile then takes the map registered under that name and merges
                        // the previous in-memory map into it. If no map is registered,
                        // setCurrentFile creates an empty one and calls startLoading. That call
                        // does nothing while loadingFilename still holds this name, which stays
                        // true until the end of this branch.
                        if (filename.equals(AudioCacheService.this.currentFilename)) {

                            setCurrentFile(filename, true);

                            // A load that was queued for this same file is satisfied by this one.
                            if (filename.equals(AudioCacheService.this.queuedLoadFilename))
                                AudioCacheService.this.queuedLoadFilename = "";

                            // Stamped after the merge so entries merged in from the old map count
                            // as unsaved.
                            AudioCacheService.this.lastLoadTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            // Cleared last; from here on a new load of any name, including this
                            // one, can start.
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.meltadex.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.meltadex.app.extra.FILENAME");

                // A cancel for a name other than the load in progress is stale and is dropped.
                if (filename!=null && filename.equals(AudioCacheService.this.loadingFilename)) {

                    broadcastCancelled(filename);

                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("com.meltadex.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.meltadex.app.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.meltadex.app.extra.MERGE_AND_DELETE", false);

                // In merge mode a missing file is only recorded in preferences, with no broadcast;
                // markNotFound ignores a null or empty name.
                if (mergeAndDelete) {

                    markNotFound(AudioCacheService.this, filename);
                }
                else {

                    // For a plain load, a missing file is reported as a general ERROR broadcast
                    // with no file name.
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {

                        broadcastError();

                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
            else if ("com.meltadex.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.meltadex.app.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.meltadex.app.extra.MERGE_AND_DELETE", false);

                // Errors from merge-mode loads are not reported.
                if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {

                    broadcastError();

                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }


    /**
     * Handles FileDownloader events for downloads started by startDownload. An event changes the
     * map only when its cache file is the current one or the current map reports the URI as ready.
     * DOWNLOADED, CANCELLED and ERROR for a tracked download remove it from pendingDownloads and
     * release one foreground count; when the count reaches zero the map is saved if it changed and
     * the notification is removed.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // startDownload stores the file that was current when the download began. Comparing it
            // with the file that is current now shows whether the cache file changed while the
            // download ran.
            String filename = intent.getStringExtra("com.meltadex.app.extra.AUDIO_CACHE_FILENAME");

            boolean isCurrentFile = ( filename != null && filename.equals(AudioCacheService.this.currentFilename) );

            if ("com.meltadex.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.meltadex.app.extra.FROM_URI");

                // A download begun under another cache file is still shown here if the current map
                // reports its URI as ready.
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentFile || AudioCacheService.this.cacheMap.isReady(fromUri))) {

                    String toPath = intent.getStringExtra("com.meltadex.app.extra.TO_PATH");

                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // pendingDownloads is a set, so re-adding a URI that startDownload already
                    // added changes nothing.
                    addPendingDownload(fromUri);

                    broadcastDownloading(fromUri,toPath);
                }
            }

            if ("com.meltadex.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.meltadex.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrentFile || AudioCacheService.this.cacheMap.isReady(fromUri)) {

                        String toPath = intent.getStringExtra("com.meltadex.app.extra.TO_PATH");

                        // Sets the item's flag to true; deleteFile sets the same flag back to
                        // false after removing the file.
                        AudioCacheService.this.cacheMap.setFlag(fromUri, true);

                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.meltadex.app.extra.AUTOPLAY", false);

                        // The caller's PendingIntent is fired on completion; if it was cancelled,
                        // the exception is swallowed and nothing plays.
                        if (autoplay) {

                            PendingIntent pendingIntent = intent.getParcelableExtra("com.meltadex.app.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {

                                try {

                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before the URI is removed from pendingDownloads below. If it were
                        // computed afterwards, it would be false for a download from another cache
                        // file, and the foreground count would never drop.
                        boolean stopDownload = isCurrentFile || isDownloadPending(fromUri);

                        if (AudioCacheService.this.pendingDownloads != null) {

                            AudioCacheService.this.pendingDownloads.remove(fromUri);

                            // pendingDownloads goes back to null when empty. addPendingDownload
                            // and isDownloadPending both treat null as an empty set.
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (stopDownload) {

                            // Undoes the increment made by showForegroundNotification for this
                            // download. Example: two downloads give a count of 2; the first finish
                            // leaves 1 and the service stays in the foreground; the second gives
                            // 0, so a save runs if needed and stopForeground(true) removes the
                            // notification. The clamp to 0 absorbs extra terminal events.
                            AudioCacheService.this.activeDownloadCount--;

                            if (AudioCacheService.this.activeDownloadCount <= 0) {

                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // A download begun under another cache file is also handed to
                    // AudioCacheUpdater. This happens even when the branch above already updated
                    // the in-memory map.
                    if (!isCurrentFile) {

                        String toPath = intent.getStringExtra("com.meltadex.app.extra.TO_PATH");

                        // Record the download in the cache file it belongs to
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {

                            Intent updateIntent = new Intent(
                                    "com.meltadex.app.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );

                            // Copies every downloader extra, including AUTOPLAY and
                            // AUTOPLAY_INTENT, before the updater-specific file name, KEY and PATH
                            // are set.
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());

                            updateIntent.putExtra("com.meltadex.app.extra.AUDIO_CACHE_FILENAME", filename);

                            updateIntent.putExtra("com.meltadex.app.extra.KEY", fromUri);

                            updateIntent.putExtra("com.meltadex.app.extra.PATH", toPath);

                            // startForegroundService is used so the updater can start on API 26
                            // and later even when the app is in the background; that service must
                            // then call startForeground promptly.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            else if ("com.meltadex.app.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.meltadex.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentFile || AudioCacheService.this.cacheMap.isReady(fromUri))) {

                    long progressBytes = intent.getLongExtra("com.meltadex.app.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.meltadex.app.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.meltadex.app.extra.TO_PATH");

                    // The notification shows only the file name: the part after the last '/', or
                    // after the last '\\' if there is no '/'. Example: "/cache/audio/song.mp3"
                    // gives "song.mp3", and a path with neither separator is shown whole.
                    String shortName = "";

                    if (toPath != null) {

                        int lastSlash = toPath.lastIndexOf('/');

                        if (lastSlash < 0)
                            lastSlash = toPath.lastIndexOf('\\');

                        if (lastSlash >= 0)
                            shortName = toPath.substring(lastSlash + 1);

                        else
                            shortName = toPath;
                    }

                    // setProgress takes int values, so both byte counts are cast. Sizes are exact
                    // up to Integer.MAX_VALUE bytes, and missing extras default to 0.
                    Notification notification = getDownloadNotificationBuilder()
                            .setContentText(shortName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Posting under the id that startForeground used updates the foreground
                    // notification in place. The builder is shared, so its content text stays
                    // until the next download resets it.
                    AudioCacheService.this.notificationManager.notify(
                            R.id.audio_download_notification, notification);
                }
            }

            else if ("com.meltadex.app.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.meltadex.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentFile || AudioCacheService.this.cacheMap.isReady(fromUri))) {

                    // The CANCELLED status is set whenever the event passes the filter, but the
                    // pending set and the counter change only for a download that is still
                    // tracked.
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if (isCurrentFile || isDownloadPending(fromUri)) {

                        if (AudioCacheService.this.pendingDownloads != null) {

                            AudioCacheService.this.pendingDownloads.remove(fromUri);

                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }

                        AudioCacheService.this.activeDownloadCount--;

                        if (AudioCacheService.this.activeDownloadCount <= 0) {

                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.meltadex.app.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.meltadex.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentFile || AudioCacheService.this.cacheMap.isReady(fromUri))) {

                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.meltadex.app.extra.ERROR_MESSAGE");

                    // The one-argument form carries the downloader's message in the FILE extra;
                    // without a message, the plain ERROR broadcast is sent.
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(errorMessage);

                    else
                        broadcastError();

                    if (isCurrentFile || isDownloadPending(fromUri)) {

                        if (AudioCacheService.this.pendingDownloads != null) {

                            AudioCacheService.this.pendingDownloads.remove(fromUri);

                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }

                        AudioCacheService.this.activeDownloadCount--;

                        if (AudioCacheService.this.activeDownloadCount <= 0) {

                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheSaver results. The same sequence runs for all three outcomes: results for
     * a name other than savingFilename are ignored; otherwise the save is marked finished and any
     * non-empty queuedLoadFilename is loaded next.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.meltadex.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.meltadex.app.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {

                    // Only a successful save moves lastSaveTime. After a cancelled or failed save,
                    // hasUnsavedChanges stays true, so the next saveIfChanged tries again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);

                    // Cleared before the queued load starts, so a later save of the same name is
                    // not blocked.
                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.queuedLoadFilename != null
                            && AudioCacheService.this.queuedLoadFilename.length() > 0) {

                        startLoading(AudioCacheService.this.queuedLoadFilename);

                        // startLoading clears the queue only when it starts the load. Clearing
                        // here also covers the case where that file is already loading and the
                        // call did nothing.
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            }

            else if ("com.meltadex.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.meltadex.app.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {

                    broadcastCancelled(filename);

                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.queuedLoadFilename != null
                            && AudioCacheService.this.queuedLoadFilename.length() > 0) {

                        startLoading(AudioCacheService.this.queuedLoadFilename);

                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            }

            else if ("com.meltadex.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.meltadex.app.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {

                    broadcastError();

                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.queuedLoadFilename != null
                            && AudioCacheService.this.queuedLoadFilename.length() > 0) {

                        startLoading(AudioCacheService.this.queuedLoadFilename);

                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Handles results of SET_DOWNLOADED updates sent for downloads that belong to another cache
     * file. If FileDownloaderReceiver already finished the download, because the URI was ready in
     * the current map, the URI is no longer pending here. In that case only DOWNLOADED is
     * broadcast, so the counter is not lowered twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.meltadex.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String fromUri = intent.getStringExtra("com.meltadex.app.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {

                    String toPath = intent.getStringExtra("com.meltadex.app.extra.PATH");

                    // Uses the autoplay extras that FileDownloaderReceiver copied into the update
                    // intent, if the updater's broadcast carries them.
                    boolean autoplay = intent.getBooleanExtra("com.meltadex.app.extra.AUTOPLAY", false);

                    if (autoplay) {

                        PendingIntent pendingIntent = intent.getParcelableExtra("com.meltadex.app.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {

                            try {

                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Only a download that is still tracked releases its pending entry and one
                    // foreground count here.
                    boolean stopDownload = isDownloadPending(fromUri);

                    if (stopDownload) {

                        if (AudioCacheService.this.pendingDownloads != null) {

                            AudioCacheService.this.pendingDownloads.remove(fromUri);

                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        AudioCacheService.this.activeDownloadCount--;

                        if (AudioCacheService.this.activeDownloadCount <= 0) {

                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {

                        // DOWNLOADED is broadcast in both cases, so listeners learn of the
                        // download whichever receiver finished it.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.meltadex.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.meltadex.app.extra.KEY");

                // An updater cancel or error only ends the bookkeeping of a tracked download; no
                // AudioCache broadcast is sent.
                if (fromUri != null && fromUri.length() > 0 && isDownloadPending(fromUri)) {

                    if (AudioCacheService.this.pendingDownloads != null) {

                        AudioCacheService.this.pendingDownloads.remove(fromUri);

                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }

                    AudioCacheService.this.activeDownloadCount--;

                    if (AudioCacheService.this.activeDownloadCount <= 0) {

                        AudioCacheService.this.activeDownloadCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("com.meltadex.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.meltadex.app.extra.KEY");

                if (fromUri != null && fromUri.length() > 0 && isDownloadPending(fromUri)) {

                    if (AudioCacheService.this.pendingDownloads != null) {

                        AudioCacheService.this.pendingDownloads.remove(fromUri);

                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }

                    AudioCacheService.this.activeDownloadCount--;

                    if (AudioCacheService.this.activeDownloadCount <= 0) {

                        AudioCacheService.this.activeDownloadCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }


    static private final int DEFAULT_CACHE_CAPACITY = 1024;

    /**
     * ID of the notification channel that onCreate creates on API 26 and later; the download
     * notification builder also uses it.
     */
    static final String CHANNEL_ID = "audio_cache";

    private NotificationManager notificationManager;

    /**
     * Created on first use and reused for every download notification, so setContentText values
     * carry over between posts.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static and created lazily as a ConcurrentHashMap. It maps cache file names to their map
     * objects, is shared by every instance in the process, and is not cleared in onDestroy.
     */
    static private Map<String, AudioCacheMap> mapRegistry;

    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file that cacheMap belongs to; "" means none. Downloads record it so their
     * results can be matched to a file later.
     */
    String currentFilename = "";

    /**
     * Name of the save in flight, or "" when idle. A second save request for the same name is
     * ignored while it runs.
     */
    private String savingFilename;

    /**
     * Name of the load in flight, or "" when idle. Cancel and error results are applied only when
     * they match it.
     */
    private String loadingFilename;

    /**
     * File to load once the current save ends; "" means none.
     */
    private String queuedLoadFilename = "";

    /**
     * Millisecond time of the last load, merge or item status change. When it is later than
     * lastSaveTime, the cache is treated as unsaved.
     */
    private long lastLoadTime;

    private long lastSaveTime;

    /**
     * Number of downloads holding the foreground notification. It is raised in
     * showForegroundNotification, lowered by terminal download events, and never goes below 0.
     */
    private int activeDownloadCount;

    /**
     * URIs whose download has started but not ended; null rather than empty when there are none.
     */
    private Set<String> pendingDownloads;

    /**
     * Given to every map this service creates or adopts, so file deletions started by a map are
     * reported through this service's broadcasts.
     */
    private AudioCacheMap.MapDeleteListener deleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean success) {

            if (success)
                broadcastDeleted(fromUri, toPath);

            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Created at construction so a map exists before onCreate runs. onDestroy sets it to null,
     * which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_CAPACITY, deleteListener);

    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private CacheService.StatusListener externalStatusListener;

    /**
     * Any item status change stamps lastLoadTime, so the change makes the cache count as unsaved
     * and it is then broadcast and forwarded.
     */
    private CacheService.StatusListener internalStatusListener = new CacheService.StatusListener()
    {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {

            AudioCacheService.this.lastLoadTime = System.currentTimeMillis();

            AudioCacheService.this.broadcastStatusChange(fromUri, status);

            if (AudioCacheService.this.externalStatusListener != null)
                AudioCacheService.this.externalStatusListener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Creates the notification channel, makes sure a live map exists, and registers the four
     * receivers with LocalBroadcastManager. Because of this, only broadcasts sent inside this
     * process reach them.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            channel.setShowBadge(false);

            channel.enableLights(false);

            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // EMPTY_MAP is replaced as well as null, so the service never works on that shared map.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY_MAP)
            this.cacheMap = new AudioCacheMap(DEFAULT_CACHE_CAPACITY, deleteListener);

        // The map built by the field initializer only received deleteListener, so the status
        // listener is attached here.
        this.cacheMap.statusListener = internalStatusListener;

        if (this.downloaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.meltadex.app.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.meltadex.app.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.meltadex.app.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.meltadex.app.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.meltadex.app.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();

            if (this.downloaderReceiver!=null)
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }

        if (this.saverReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.meltadex.app.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.meltadex.app.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.meltadex.app.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();

            if (this.saverReceiver != null) {

                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);

                // A new instance starts with no save in flight.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.meltadex.app.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.meltadex.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.meltadex.app.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.meltadex.app.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();

            if (this.loaderReceiver != null) {

                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);

                // A new instance starts with no load in flight.
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.meltadex.app.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.meltadex.app.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.meltadex.app.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if (this.updaterReceiver != null)
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // getAction is used without a null check. With START_NOT_STICKY the system does not
        // restart a killed service with a null intent.
        String action = intent.getAction();

        if (action.equals("com.meltadex.app.AudioCache.action.START")) {

            // Nothing to do besides starting the service
        }
        else if (action.equals("com.meltadex.app.AudioCache.action.SET_ITEM")) {

            // Nothing to do besides starting the service
        }
        else if (action.equals("com.meltadex.app.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.meltadex.app.extra.FILENAME");

            // With no name given, the current file is used; if both are empty, startLoading
            // ignores the request.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
                filename = this.currentFilename;

            startLoading(filename);
        }
        else if (action.equals("com.meltadex.app.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.meltadex.app.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
                filename = this.currentFilename;

            // With ONLY_IF_CHANGED set, a save happens only when lastLoadTime is later than
            // lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.meltadex.app.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || this.hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.meltadex.app.AudioCache.action.DOWNLOAD")) {

            String fromUri = intent.getStringExtra("com.meltadex.app.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.meltadex.app.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.meltadex.app.extra.AUTOPLAY", false);

            PendingIntent playIntent = intent.getParcelableExtra("com.meltadex.app.extra.AUTOPLAY_INTENT");

            // The result of startDownload is not used here; outcomes reach clients through
            // broadcasts.
            startDownload(fromUri, overwrite, autoplay, playIntent);
        }
        else if (action.equals("com.meltadex.app.AudioCache.action.DELETE")) {

            String fromUri = intent.getStringExtra("com.meltadex.app.extra.FROM_URI");

            deleteFile(fromUri);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start requests are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Each call counts one more active download. Repeated startForeground calls with the same id
     * replace the notification rather than adding one.
     */
    private void showForegroundNotification(Notification notification) {

        this.activeDownloadCount++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under currentFilename only when it has unsaved changes; an empty
     * currentFilename is ignored by startSaving.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {

            startSaving(this.currentFilename, this.cacheMap);
        }
    }

    final void saveCache(String filename) {

        startSaving(filename, this.cacheMap);
    }

    /**
     * Registers the map under the file name before starting the saver, so the map can be found by
     * name while the save runs. A request for the name already being saved is dropped. A request
     * for a different name replaces savingFilename. Example: save "a", then save "b" before "a"
     * ends: the later SAVED for "a" no longer matches and is ignored, and lastSaveTime is not
     * updated by it.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null) {

            if (!filename.equals(this.savingFilename)) {

                Intent saveIntent = new Intent(
                        AudioCacheService.this,
                        AudioCacheSaver.class
                );

                registerMap(filename, cacheMap);

                saveIntent.putExtra("com.meltadex.app.extra.FILENAME", filename);

                this.savingFilename = filename;

                ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a file unless a load of that same name is in flight. A load of a
     * different name replaces loadingFilename, so results for the earlier name are then treated as
     * stale.
     */
    final void startLoading(String filename)
    {
        if (filename != null && filename.length()>0) {

            if (!filename.equals(this.loadingFilename)) {

                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

                loadIntent.putExtra("com.meltadex.app.extra.FILENAME", filename);

                this.loadingFilename = filename;

                AudioCacheService.this.startService(loadIntent);

                if (filename.equals(this.queuedLoadFilename))
                    this.queuedLoadFilename = "";
            }
        }
    }

    /**
     * A null map removes the entry for that name; a null or empty name is ignored.
     */
    public static void registerMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {

            if (mapRegistry == null)
                mapRegistry = new ConcurrentHashMap<>();

            if (mapRegistry != null) {

                if (map != null)
                    mapRegistry.put(filename, map);

                else
                    mapRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, an unknown name, or a registry that has not been
     * created yet.
     */
    public static AudioCacheMap getRegisteredMap(String filename)
    {
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0 && mapRegistry != null) {

            map = mapRegistry.get(filename);
        }

        return map;
    }

    /**
     * With no map registered under the name, the previous in-memory map is dropped whatever
     * mergeExisting says: a fresh empty map is registered and a load is started. With a registered
     * map, that map takes over the listeners and, if requested, absorbs the previous map.
     * currentFilename is updated last in both cases.
     */
    final void setCurrentFile(String filename, boolean mergeExisting)
    {
        AudioCacheMap cache = AudioCacheService.getRegisteredMap(filename);

        if (cache == null) {

            this.cacheMap = new AudioCacheMap(DEFAULT_CACHE_CAPACITY, deleteListener);

            this.cacheMap.statusListener = internalStatusListener;

            AudioCacheService.registerMap(filename, this.cacheMap);

            startLoading(filename);
        }
        else {

            cache.deleteListener = deleteListener;

            cache.statusListener = internalStatusListener;

            if (mergeExisting && this.cacheMap!=null && cache != this.cacheMap)
                cache.mergeFrom(this.cacheMap);

            this.cacheMap = cache;
        }

        this.currentFilename = filename;
    }

    // True when the cache changed after it was last saved
    private boolean hasUnsavedChanges()
    {
        // Example: a load at 1000 ms and a save at 1500 ms give false; a status change at 1600 ms
        // then makes it true.
        return (this.lastLoadTime > this.lastSaveTime);
    }

    /**
     * Creates the set on first use, because an empty set is stored as null.
     */
    private void addPendingDownload(String fromUri)
    {
        if (this.pendingDownloads == null)
            this.pendingDownloads = new ArraySet<>();

        this.pendingDownloads.add(fromUri);
    }

    final boolean isDownloadPending(String fromUri)
    {
        return (this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri));
    }

    /**
     * Starts a download without overwrite, autoplay or a callback intent.
     */
    public final boolean downloadFile(String fromUri) {

        return startDownload(fromUri, false, false, null);
    }


    /**
     * Sets up the notification once: ongoing, silent after its first alert, with no timestamp, on
     * the audio cache channel.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder()
    {
        if (this.notificationBuilder == null) {

            this.notificationBuilder =
                    new NotificationCompat.Builder(this.getApplicationContext(), CHANNEL_ID)
                            .setContentTitle(this.getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Returns true if the download is already pending, the file is already cached on disk, or a
     * new download was started. Returns false if there is no map, the URI is empty, or there is no
     * network. The pending check comes first, so a repeated call does not take another foreground
     * count.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
    {
        if (isDownloadPending(fromUri))
            return true;

        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {

            if (!overwrite) {

                // An item that the map reports as cached but whose file is missing from disk falls
                // through and is downloaded again.
                if (this.cacheMap.isCached(fromUri)) {

                    String toPath = this.cacheMap.getPath(fromUri);

                    File file = new File(toPath);

                    if (file.exists()) {

                        this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                        broadcastAlreadyCached(fromUri, toPath);

                        return true;
                    }
                }
            }

            // The foreground notification is started before FileDownloader, and its content text
            // is reset because the builder is shared with earlier downloads.
            if (NetworkChecker.isNetworkAvailable()) {

                // The foreground slot is taken only for a download that is started here; each
                // one is released when its download ends.
                Notification notification =
                        getDownloadNotificationBuilder()
                                .setContentText("")
                                .build();

                showForegroundNotification(notification);

                this.cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                File directory = new File(this.cacheMap.getDirectory());

                // The mkdirs result is ignored; a directory that already exists is not an error.
                directory.mkdirs();

                // A new target path is created and stored in the map, and the downloader is given
                // the path read back from the map.
                String path = this.cacheMap.createPath(fromUri);

                this.cacheMap.setPath(fromUri, path);

                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);

                downloadIntent.putExtra("com.meltadex.app.extra.FROM_URI", fromUri);

                downloadIntent.putExtra("com.meltadex.app.extra.TO_PATH", this.cacheMap.getPath(fromUri));

                downloadIntent.putExtra("com.meltadex.app.extra.ACCEPT_HEADER", "audio/*");

                downloadIntent.putExtra("com.meltadex.app.extra.AUTOPLAY", autoplay);

                // The receivers compare this name with the file that is current when results
                // arrive.
                downloadIntent.putExtra("com.meltadex.app.extra.AUDIO_CACHE_FILENAME", this.currentFilename);

                downloadIntent.putExtra("com.meltadex.app.extra.TIMESTAMP", System.currentTimeMillis());

                if (pendingIntent != null)
                    downloadIntent.putExtra("com.meltadex.app.extra.AUTOPLAY_INTENT", pendingIntent);

                // The caller's overwrite flag only decides whether the cached-file check above is
                // skipped; the downloader always gets false.
                downloadIntent.putExtra("com.meltadex.app.extra.OVERWRITE", false);

                // The downloader is told to reject text/html responses.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                unacceptableMimeTypes.add("text/html");

                downloadIntent.putStringArrayListExtra("com.meltadex.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                this.startService(downloadIntent);

                // Tracked only after FileDownloader has been started; terminal events remove the
                // URI again.
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true once the item is cached in the map and the network is available, whether or not
     * a file was actually deleted. Returns false otherwise. The deletion runs asynchronously; on
     * success the callback clears the item's flag, sets it back to READY and broadcasts DELETED,
     * and on failure it broadcasts the error. A file that is already gone is marked the same way
     * at once, but with no broadcast.
     */
    public final boolean deleteFile(String fromUri)
    {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {

            if (NetworkChecker.isNetworkAvailable()) {

                if (this.cacheMap.isCached(fromUri)) {

                    final String path = this.cacheMap.getPath(fromUri);

                    if (path != null && path.length() > 0) {

                        if (new File(path).exists()) {

                            new FileDeleteTask(
                                    new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {

                                            if (success) {

                                                AudioCacheService.this.cacheMap.setFlag(fromUri, false);
                                                AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                                                broadcastDeleted(fromUri, path);
                                            }
                                            else {

                                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    }).execute(path);
                        } else {

                            // Already deleted
                            this.cacheMap.setFlag(fromUri, false);
                            this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Like the accessors below, it returns a neutral value ("", false or CacheItem.empty()) when
     * the map is null, which is the case after onDestroy.
     */
    public final String getCacheDirectory()
    {
        if (this.cacheMap != null)
            return this.cacheMap.getDirectory();

        else
            return "";
    }

    public final CacheItem getCacheItem(String fromUri)
    {
        if (this.cacheMap != null)
            return this.cacheMap.getItem(fromUri);

        else
            return CacheItem.empty();
    }

    public final boolean isItemReady(String fromUri)
    {
        if (this.cacheMap != null)
            return this.cacheMap.isReady(fromUri);

        else
            return false;
    }

    public final boolean isItemCached(String fromUri)
    {
        if (this.cacheMap != null)
            return this.cacheMap.isCached(fromUri);

        else
            return false;
    }

    public final void setItemFlag(String fromUri, boolean value)
    {
        if (this.cacheMap != null)
            this.cacheMap.setFlag(fromUri, value);
    }

    public final void setItemValue(String fromUri, int value)
    {
        if (this.cacheMap != null)
            this.cacheMap.setValue(fromUri, value);
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status)
    {
        if (this.cacheMap != null)
            this.cacheMap.setStatus(fromUri, status);
    }

    public final void setItemStatusWithValue(String fromUri, int value, CacheItem.Status status)
    {
        if (this.cacheMap != null)
            this.cacheMap.setStatusWithValue(fromUri, value, status);
    }

    public final String getCachedPath(String fromUri)
    {
        if (this.cacheMap != null)
            return this.cacheMap.getPath(fromUri);

        else
            return "";
    }

    public final String getItemFileName(String fromUri)
    {
        if (this.cacheMap != null)
            return this.cacheMap.getFileName(fromUri);

        else
            return "";
    }

    /**
     * Receivers are unregistered first so no helper results arrive during teardown. savingFilename
     * is reset to "" on the way, so the final saveIfChanged is not blocked by an earlier save,
     * though its result is no longer received. The map is then detached from this service's
     * listeners, because it may still be held in the static registry.
     */
    @Override
    public void onDestroy() {

        if (this.downloaderReceiver != null) {

            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);

            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {

            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);

            this.saverReceiver = null;

            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {

            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);

            this.loaderReceiver = null;

            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {

            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);

            this.updaterReceiver = null;
        }

        saveIfChanged();

        if (this.cacheMap != null) {

            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory(){

        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true makes the system call onRebind when a client binds again after every
        // client has unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each broadcast helper below sends through LocalBroadcastManager with CATEGORY_DEFAULT, so
     * only receivers registered inside this process see them.
     */
    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.meltadex.app.AudioCache.broadcast.DOWNLOADING");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.meltadex.app.extra.FROM_URI", fromUri);

        broadcastIntent.putExtra("com.meltadex.app.extra.TO_PATH", toPath);

        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.meltadex.app.AudioCache.broadcast.DOWNLOADED");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.meltadex.app.extra.FROM_URI", fromUri);

        broadcastIntent.putExtra("com.meltadex.app.extra.TO_PATH", toPath);

        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent instead of a download when the file is already cached on disk.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.meltadex.app.AudioCache.broadcast.ALREADY_IN_CACHE");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.meltadex.app.extra.FROM_URI", fromUri);

        broadcastIntent.putExtra("com.meltadex.app.extra.TO_PATH", toPath);

        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.meltadex.app.AudioCache.broadcast.LOADED");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.meltadex.app.extra.FILENAME", filename);

        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.meltadex.app.AudioCache.broadcast.SAVED");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.meltadex.app.extra.FILENAME", filename);

        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.meltadex.app.AudioCache.broadcast.CANCELLED");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.meltadex.app.extra.FILENAME", filename);

        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.meltadex.app.AudioCache.broadcast.DELETED");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.meltadex.app.extra.FROM_URI", fromUri);

        broadcastIntent.putExtra("com.meltadex.app.extra.TO_PATH", toPath);

        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status travels as its enum name, and the FILE extra holds the source URI.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.Status status)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.meltadex.app.AudioCache.broadcast.STATUS_CHANGE");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.meltadex.app.extra.STATUS", status.name());

        broadcastIntent.putExtra("com.meltadex.app.extra.FILE", fromUri);

        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The FILE extra is empty because this error is not tied to one item.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.meltadex.app.AudioCache.broadcast.ERROR");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.meltadex.app.extra.FILE", "");

        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the error text in the FILE extra, with no URI.
     */
    final void broadcastErrorMessage(String error)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.meltadex.app.AudioCache.broadcast.ERROR");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.meltadex.app.extra.FILE", error);

        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the text in ERROR_MESSAGE and the source URI in FILE.
     */
    final void broadcastErrorMessage(String fromUri, String error)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.meltadex.app.AudioCache.broadcast.ERROR");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.meltadex.app.extra.ERROR_MESSAGE", error);

        broadcastIntent.putExtra("com.meltadex.app.extra.FILE", fromUri);

        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Static and given a Context so it can be called from the loader receiver. It sets
     * notfound_<filename> to true in the private "AudioCacheService" preferences; apply() writes
     * to disk in the background. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {

            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {

                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
}

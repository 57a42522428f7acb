/*
 * Runs playlist jobs sent as intents: load from a file, expand the current playlist's tracks from
 * string-array resources, save to a file, or cancel. IntentService handles them one at a time on a
 * single worker thread. Each job records its progress through setStatus, both in the status field
 * and in shared preferences, so the static helpers such as isExpanding can read it from any
 * context, and each job ends with a local broadcast naming the outcome. The loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE work from, so a successful
 * LOAD must come before either. CANCEL is caught in onStartCommand on the main thread and flags
 * the running store or expander, and the worker checks those flags after each step.
 */
package com.meltadex.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.meltadex.app.PlaylistState.*;

/**
 * Loads, expands and saves {@link Playlist}s in a background thread
 * @see IntentService
 *
 */
public class PlaylistManager extends IntentService {
    ////////////////////////////////////
    // PlaylistManager global members //
    ////////////////////////////////////
    private static final String PREFERENCES_FILENAME = "com.meltadex.app.Audioplayer_1606763023_52520841b1.PlaylistManager";
    /**
     * The only key in the preferences file; its value is the name of a PlaylistState constant.
     */
    private static final String PREF_NAME_STATUS = "STATUS";

    ////////////////////////////////////
    // PlaylistManager static members //
    ////////////////////////////////////

    private static Playlist currentPlaylist = null;

    /**
     * Static so the current playlist outlives each service instance. broadcastLoaded and
     * broadcastExpanded replace it, and EXPAND and SAVE read it.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return PlaylistManager.currentPlaylist;
    }

    /**
     * In-memory copy of the value setStatus also writes to shared preferences. onDestroy and the
     * broadcasts read this copy.
     */
    private volatile PlaylistState status = UNKNOWN;

    /////////////////////////
    // Instance attributes //
    /////////////////////////

    private volatile boolean cancelled;
    /**
     * These are volatile because the worker thread assigns them in onHandleIntent while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Created in onCreate, so every broadcast method depends on onCreate having run first; local
     * broadcasts reach only receivers registered in this app's process.
     */
    private LocalBroadcastManager broadcaster;

    //////////////////
    // Constructors //
    //////////////////

    public PlaylistManager()
    {
        super("PlaylistManager"); // Goes to the worker thread name
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is not marked cancelled. Otherwise a pending or running store is
        // marked cancelled so the worker sees isCancelled when it checks.
        if (status != SAVING &&
                store != null &&
                (store.status == Playlist.PlaylistStore.StoreStatus.PENDING ||
                        store.status == Playlist.PlaylistStore.StoreStatus.RUNNING)
                )
        {
            store.status = Playlist.PlaylistStore.StoreStatus.CANCELLED;
        }

        // Unlike the store check above, this one also runs while SAVING; an expander left
        // COMPLETED or CANCELLED by an earlier EXPAND fails the status test and is left alone.
        if (expander != null &&
                (expander.status == Playlist.PlaylistExpander.ExpanderStatus.PENDING ||
                        expander.status == Playlist.PlaylistExpander.ExpanderStatus.RUNNING)
                )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Method invoked whenever the startService method is invoked with an Intent. Overridden here to
     * catch the CANCEL action
     * @param intent    The intent as passed to startService
     * @param flags     Additional data about the request
     * @param startId   A unique integer representing this specific request to start
     * @return          The return value indicates what semantics the system should use for the
     *                  service's current started state
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the cancel check and goes straight to the superclass, which queues
        // it for onHandleIntent.
        if (intent != null)
        {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because the worker thread is still busy
            // with the earlier intent and would reach the queued CANCEL only after that one
            // finished.
            if (ACTION_CANCEL.equals(action))
            {
                // This is never reset in this instance, so any LOAD or EXPAND still handled
                // afterwards reports a cancelled state.
                cancelled = true;
                if (store != null)
                {
                    store.status = Playlist.PlaylistStore.StoreStatus.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service whatever else is queued, which leads
                // to onDestroy and its own cancel checks.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, so it also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback invoked in the worker thread after the Service thread invokes
     * startService to send the Intent
     * @param intent    The intent as passed to startService
     */
    @Override protected void onHandleIntent(Intent intent)
    {
        // A null intent, or an action matching none of the four constants, falls through with no
        // status change and no broadcast.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // The status becomes LOADING before the filename is checked, so even a rejected
                // request passes through LOADING in the stored state.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always puts 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // 24 hours

                // A null or empty name fails without creating a store. For an empty name the error
                // broadcast still carries the empty filename.
                if (filename == null || "".equals(filename))
                {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // loadPlaylist replaces store and leaves the final load status set, which the
                    // branches below report.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after the load returns, because a cancel can arrive from the main
                    // thread at any point during it. A cancelled load reports CANCELLED_LOADING
                    // even when a playlist was built.
                    if (cancelled || (store != null && store.isCancelled())
                    || (expander != null && expander.isCancelled()))
                    {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Set the current playlist and broadcast it
                            broadcastLoaded(filename, playlist);
                        }
                        else
                        {
                            // Reached when loadPlaylist returned null. The broadcast carries
                            // whatever status loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING,
                            // or still LOADING when the store failed.
                            broadcastNotLoaded(filename);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(EXPANDING);

                // EXPAND needs a playlist set by an earlier LOAD or EXPAND; it only reads that
                // playlist and builds a separate expander from its id and tracks.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null)
                {
                    // Kept so the error broadcasts after expansion still name the playlist that
                    // was asked for.
                    final String originalPlaylistId = playlist.playlistId;
                    // Stays null when the cancelled flag is set or getResources returns null, and
                    // then leads to the error branch further down.
                    Playlist resultPlaylist = null;

                    // Which resources supply the track fields?
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Missing extras default to id 0, which getStringArray cannot resolve, so
                    // callers must supply all four resource ids.
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Do we need to save it to a file after expanding the Playlist?
                    final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding;
                    // An empty name turns saving off. A null name leaves it to the flag, and
                    // savePlaylist then rejects the null and broadcasts ERROR_SAVING.
                    if ("".equals(saveToFilename))
                    {
                        saveAfterExpanding = false;
                    }
                    else
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before any resource array is read, so a cancel that arrived earlier
                    // in this instance skips the expansion entirely.
                    if (cancelled)
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                    }
                    else
                    {
                        final Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // Replaces any expander left from an earlier EXPAND, so onStartCommand
                            // and onDestroy now cancel this one.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.playlistId, playlist.tracks);
                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] types = resources.getStringArray(trackTypesResourceId);

                                // Expand it in this thread
                                // These settings come from the current playlist. Only the track
                                // fields come from the resource arrays.
                                expander.description = playlist.description;
                                expander.numberOfTracks = playlist.numberOfTracks;
                                expander.loopPlaylist = playlist.loopPlaylist;
                                expander.shuffle = playlist.shuffle;

                                // Runs synchronously on the worker thread. A CANCEL sent meanwhile
                                // makes expander.isCancelled() true, which is checked next.
                                resultPlaylist = expander.setTrackData(files, titles, descriptions, types).expand();
                            }
                        }
                    }

                    // Checked even when a result was produced, so a cancelled expansion is never
                    // broadcast as expanded or saved.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else
                    {
                        if (resultPlaylist != null)
                        {
                            // Persisted before the broadcast, so a receiver calling isExpanding
                            // already sees that expansion is over.
                            setStatus(EXPANDED);

                            // Notify the AudioService and broadcast the expanded playlist
                            AudioService.onPlaylistExpanded(resultPlaylist);
                            // broadcastExpanded replaces currentPlaylist with the result, so a
                            // later SAVE or EXPAND works on the expanded playlist.
                            broadcastExpanded(resultPlaylist);

                            // Saving runs only after the expanded broadcast. A failed save sends
                            // its own ERROR_SAVING broadcast.
                            if (saveAfterExpanding)
                            {
                                // A null filename still reaches here when the flag is true;
                                // savePlaylist then sets ERROR_SAVING and broadcasts it.
                                savePlaylist(resultPlaylist, saveToFilename);
                            }
                        }
                        else
                        {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                }
                else
                {
                    // No current playlist to expand, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set before the arguments are checked, so a rejected SAVE still passes through
                // SAVING.
                setStatus(SAVING);

                // SAVE writes whatever currentPlaylist holds. A null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sends the outcome broadcast itself, SAVED or ERROR_SAVING, so this
                // branch sends none.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do because the onStartCommand does it all
            }
        }
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or marked FAILED.
     * Assigns store so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Replaces the store from any earlier job, so a CANCEL during this load reaches this
        // store.
        store = new Playlist.PlaylistStore();
        if (store != null)
        {
            try
            {
                // The time is taken before reading, so the duration of the load does not add to
                // the file's age.
                long timeNow = System.currentTimeMillis();
                // store.load reads the named file through this context and sets store.timestamp,
                // store.status and the playlist fields that the Playlist constructor later takes.
                store.load(this, filename);

                // Neither case sets a status here; a cancelled store is reported later by
                // onHandleIntent as CANCELLED_LOADING.
                if (store.isCancelled() || store.status == Playlist.PlaylistStore.StoreStatus.FAILED)
                {
                    // The store wasn't loaded properly
                }
                else
                {
                    long millisecondsSinceFileWasStored = (timeNow - store.timestamp);
                    // A maxAgeMillisecs of 0 or less disables the check. With one day (86400000),
                    // a file stored 90000000 ms ago is stale, and so is a timestamp in the future
                    // (negative age).
                    boolean removeFileBecauseOfAge =
                            (maxAgeMillisecs > 0)
                            && ((millisecondsSinceFileWasStored < 0)
                                    || (millisecondsSinceFileWasStored > maxAgeMillisecs));

                    if (removeFileBecauseOfAge)
                    {
                        // The file was read but is rejected; null is returned and nothing here
                        // deletes the file.
                        setStatus(STALE);
                    }
                    else
                    {
                        // Only this branch builds a playlist, so FRESH is the only status that
                        // comes with a non-null result.
                        playlist = new Playlist(store, this);

                        setStatus(FRESH);

                        // This happens before LOAD checks for cancellation, so AudioService is
                        // told even about a load that is then reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fileNotFound)
            {
                // Caught ahead of IOException because it is a subclass; with the two catches
                // swapped, this one would be unreachable and the code would not compile.
                setStatus(NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // Any other read failure gives ERROR_LOADING, and the stack trace goes to standard
                // error.
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every path ends in a broadcast: SAVED on success, otherwise ERROR_SAVING with the filename.
     * Replaces store so a cancel or onDestroy sees this save.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Needed when EXPAND calls this method, since the status is EXPANDED at that point.
            setStatus(SAVING);

            // A new store built from the playlist; it replaces the load's store, so onDestroy,
            // which skips the store while SAVING, leaves this save alone.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null)
            {
                return;
            }
            try {
                // Writes through this context to the given filename; an IOException falls through
                // to the error status and broadcast below.
                store.save(this, filename);

                setStatus(SAVED);

                broadcastSaved(filename);

                // Returns early so the error status and broadcast below are skipped.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the playlist is null, the filename is null or empty, or store.save threw.
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistState status)
    {
        // Written through on every change so other components can read the state with readStatus
        // without binding to the service.
        this.status = status;
        persistStatus(PREF_NAME_STATUS, this.status);
    }

    private void persistStatus(String fieldName, PlaylistState status)
    {
        // MODE_PRIVATE keeps the file readable only by this app; readStatus opens the same name
        // and mode.
        SharedPreferences sharedPref = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                // The constant's name is stored, and readStatus turns it back into the enum with
                // valueOf.
                editor.putString(fieldName, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Static, and needs only a ContextWrapper, so any component can ask for the last stored state
     * without binding; it gives UNKNOWN when no state was ever stored, and after a successful
     * EXPAND it gives EXPANDED.
     */
    static
    PlaylistState readStatus(ContextWrapper contextWrapper)
    {
        PlaylistState status = UNKNOWN;
        SharedPreferences sharedPref = contextWrapper
                .getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (sharedPref != null)
        {
            if (sharedPref.contains(PREF_NAME_STATUS))
            {
                // valueOf throws IllegalArgumentException for a stored name that is not a
                // PlaylistState constant, so renaming a constant breaks reading an older persisted
                // value.
                status = PlaylistState
                        .valueOf(sharedPref.getString(PREF_NAME_STATUS, UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns true if a playlist is expanding
     * @param contextWrapper    The context to read the PlaylistManager status from
     * @return true if the playlist is expanding
     */
    static
    boolean isExpanding(ContextWrapper contextWrapper)
    {
        boolean isExpanding = false;

        PlaylistState status = readStatus(contextWrapper);

        // Only the in-progress state counts; EXPANDED, ERROR_EXPANDING and CANCELLED_EXPANDING all
        // give false.
        if (status == PlaylistState.EXPANDING)
        {
            isExpanding = true;
        }

        return isExpanding;
    }

    /**
     * Returns true if a playlist is either loading or expanding
     * @param contextWrapper    The context to read the PlaylistManager status from
     * @return true if the playlist is loading or expanding
     */
    static
    boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean isLoadingOrExpanding = false;

        PlaylistState status = readStatus(contextWrapper);

        // FRESH, STALE and the other outcomes of a load give false; only the two in-progress
        // states count.
        if (status == PlaylistState.LOADING || status == PlaylistState.EXPANDING)
        {
            isLoadingOrExpanding = true;
        }

        return isLoadingOrExpanding;
    }

    /**
     * Returns true if a playlist is either saving or expanding
     * @param contextWrapper    The context to read the PlaylistManager status from
     * @return true if the playlist is saving or expanding
     */
    static
    boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean isSavingOrExpanding = false;

        PlaylistState status = readStatus(contextWrapper);

        // SAVED and ERROR_SAVING give false, as do all load states.
        if (status == PlaylistState.SAVING || status == PlaylistState.EXPANDING)
        {
            isSavingOrExpanding = true;
        }

        return isSavingOrExpanding;
    }

    /**
     * Must stay above the ACTION_ and BROADCAST_ constants. It is not a compile-time constant, so
     * static fields initialize in textual order and those constants would otherwise start with
     * "null".
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    /**
     * Public so that callers outside this class can build the action strings, since the ACTION_
     * constants are private.
     */
    public static String getActionPrefix()
    {
        // Ends in a dot, so the action and broadcast suffixes attach directly.
        return "com.meltadex.app.Audioplayer_1606763023_52520841b1.PlaylistManager.";
    }


    /**
     * Outside code gets a LOAD intent only through createLoadIntent; the other actions have no
     * factory and are built from getActionPrefix plus their suffix.
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";


    /**
     * Extras are matched by key alone, so senders and this service must build keys from these same
     * constants.
     */
    private static final String EXTRA_PREFIX = "com.meltadex.app.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";



    /**
     * Broadcast actions share the action prefix, so a receiver matches names such as the prefix
     * followed by broadcast.PLAYLIST_LOADED.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Max age 0 makes a load accept the stored file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent naming this class, so it is delivered to this service whatever the
        // action string is.
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // The L suffix matters, because getLongExtra gives its default for an int-typed value,
        // which would bring back the one-day limit.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    private void broadcastLoaded(String filename, Playlist playlist)
    {
        // A null playlist sends nothing and leaves currentPlaylist unchanged.
        if (playlist != null) {
            // Set the current playlist and broadcast it
            final Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaced before the intent goes out, so a receiver calling getCurrentPlaylist gets
            // the loaded playlist.
            currentPlaylist = playlist;

            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

            broadcaster.sendBroadcast(playlistLoadedIntent);
        }
    }

    private void broadcastNotLoaded(String filename)
    {
        // Build an intent and broadcast it
        final Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status at the time of sending, which tells the receiver why the load gave no
        // playlist.
        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

        // Broadcast
        broadcaster.sendBroadcast(playlistNotLoadedIntent);
    }

    private void broadcastExpanded(Playlist playlist)
    {
        if (playlist != null) {
            final Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // As in broadcastLoaded, replaced before the broadcast goes out, so receivers see the
            // expanded playlist.
            currentPlaylist = playlist;

            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

            broadcaster.sendBroadcast(playlistExpandedIntent);
        }
    }

    private void broadcastSaved(String filename)
    {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is the only payload; receivers must reload the file, or call
        // getCurrentPlaylist, to see its contents.
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(playlistSavedIntent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell the kind of failure apart, such as CANCELLED_LOADING
        // or ERROR_SAVING.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // Null arguments are left out rather than stored as null extras, so receivers can test for
        // them with hasExtra.
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast
        broadcaster.sendBroadcast(errorIntent);
    }
}

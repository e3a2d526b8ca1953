/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * request at a time, and reports each outcome through local broadcasts. Each step records a
 * LoadStatus in the status field and also in private SharedPreferences under "STATUS", so the
 * static isLoading, isExpanding and isSaving helpers can check progress without a service
 * instance. The playlist from a successful load or expand is kept in the static loadedPlaylist,
 * and ACTION_EXPAND and ACTION_SAVE read it from there, so they need a prior load or a
 * setLoadedPlaylist call. A cancel arrives through onStartCommand on the main thread, where it
 * sets the cancelled flag and marks the current loader or expander as cancelled.
 */
package com.evtedor.tamilsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding and saving the playlist.
 *
 */
public class Audio550370_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onHandleIntent replaces them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives each service instance and carries the playlist from a load request to
     * later expand or save requests.
     */
    private static Playlist                 loadedPlaylist;
    private volatile LoadStatus              status;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand, and checked after a load and before an
     * expand.
     */
    private volatile boolean                 cancelled;

    // Actions

    public static final String PREFS = "com.evtedor.tamilsongs.Audio550370.PlaylistManager",
            PREFIX = "com.evtedor.tamilsongs.Audio550370.PlaylistManager.",
            EXTRA_PREFIX = "com.evtedor.tamilsongs.PlaylistManager.";

    /**
     * Results sent through broadcaster; error and not-loaded broadcasts carry the status name in
     * EXTRA_STATUS.
     */
    public static final String ACTION_BROADCAST_ERROR          = PREFIX + "broadcast.ERROR",
                               ACTION_BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED",
                               ACTION_BROADCAST_PLAYLIST_LOADED   = PREFIX + "broadcast.PLAYLIST_LOADED",
                               ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                               ACTION_BROADCAST_PLAYLIST_SAVED    = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE are handled in onHandleIntent, while
     * ACTION_CANCEL takes effect in onStartCommand.
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD",
            ACTION_EXPAND = PREFIX + "action.EXPAND",
            ACTION_SAVE = PREFIX + "action.SAVE",
            ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * The four resource-id extras name string-array resources that ACTION_EXPAND reads to build
     * tracks.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
            EXTRA_FILENAME                = EXTRA_PREFIX + "extra.FILENAME",
            EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "extra.TITLES_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
            EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "extra.PLAYLIST_ID",
            EXTRA_STATUS                  = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The name passed to super names the worker thread, and the status stays UNKNOWN until the
     * first request.
     */
    public Audio550370_PlaylistManager() {
        super("Audio550370_PlaylistManager");
        status = LoadStatus.UNKNOWN;
    }

    /**
     * Create an intent that loads the named playlist file; a max age of 0 disables the staleness check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio550370_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Load the audio file information from storage */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist             playlist = null;
        // Kept in the field rather than a local so a cancel from onStartCommand can mark this
        // loader CANCELLED while it reads.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            LoadStatus failure;
            try {
                // The time is taken before the read, so the age is measured from when this request
                // began.
                long createTime = System.currentTimeMillis();

                loader.load(this, filename);
                // A failed load sets ERROR_LOADING. A cancelled one returns null without setting a
                // status, and onHandleIntent reports it as CANCELLED_LOADING.
                if (loader.isFailed())
                    setStatus(LoadStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed())
                    return playlist;
                // For example, a file stamped two hours earlier gives 7,200,000 ms, which passes
                // the default one-day limit but is STALE when maxAge is 3,600,000; a stamp in the
                // future gives a negative age, which is also STALE.
                long age = createTime - loader.timestamp;

                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(LoadStatus.STALE);

                    return null;
                }
                // FRESH is stored before AudioService is told, while loadedPlaylist is only set
                // later by onHandleIntent.
                playlist = loader.getPlaylist(this);
                setStatus(LoadStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                failure = LoadStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                failure = LoadStatus.ERROR_LOADING;
            }

            // Reached only from the two catch blocks, because every path through the try returns.
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Read the stored status value from {@code SharedPreferences}.
     *
     * @param context the context whose preferences hold the status
     */
    static LoadStatus readStatus(ContextWrapper context) {
        // With no "STATUS" key the result is UNKNOWN; a stored name that matches no LoadStatus
        // constant makes valueOf throw IllegalArgumentException.
        LoadStatus   loadedStatus;
        SharedPreferences prefs  = context.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);

        if (prefs == null || !prefs.contains("STATUS"))
            loadedStatus = LoadStatus.UNKNOWN;
        else
            loadedStatus = LoadStatus.valueOf(prefs.getString("STATUS",
                    LoadStatus.UNKNOWN.name()));

        return loadedStatus;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets another component supply the playlist that later expand and save requests use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Save the audio file info to a storage location.
     *
     * @param playlist the audio file info to save
     * @param filename the name of the file to save it in
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error
        // broadcast, which includes the filename only when it is not null.
        if (playlist == null || null == filename || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }
        setStatus(LoadStatus.SAVING);
        // The playlist is wrapped in a loader for writing; because the status is already SAVING,
        // onDestroy leaves this loader running.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(LoadStatus.SAVED);

            Intent result = new Intent();

            // Sent only after save returns without an IOException and SAVED has been stored.
            result.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(result);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Store the status value and persist it to the preferences */
    private void setStatus(LoadStatus toSet) {
        // The field is set first so that a following broadcastError reports this status; commit
        // writes synchronously, so readStatus elsewhere sees the value once this returns.
        status = toSet;

        SharedPreferences         prefs  = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor  editor = null;

        if (prefs != null)
             editor = prefs.edit();
        if (editor != null) {
            editor.putString("STATUS", toSet.name());
            editor.commit();
        }
    }

    /**
     * Broadcast an error
     *
     * @param filename the name of the file being processed, or null
     * @param id the id of the playlist being processed, or null
     */
    private void broadcastError(String filename, String id) {

        // The current status name is always attached, and filename and id only when they are not
        // null, so receivers must allow for either being absent.
        Intent result = new Intent();

        result.setAction(ACTION_BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            result.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            result.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(result);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /** Return true if currently expanding a playlist */
    static boolean isExpanding(ContextWrapper context) {
        // The status is read from the preferences rather than a field, so these checks work from
        // any ContextWrapper.
        return LoadStatus.EXPANDING == readStatus(context);
    }

    /** Return true if currently loading or expanding */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus checkStatus = readStatus(context);

        // EXPANDING counts as both loading and saving, so a stored "EXPANDING" makes all three
        // checks return true.
        return (LoadStatus.LOADING == checkStatus ||
                LoadStatus.EXPANDING == checkStatus);
    }

    /** Return true if currently saving or expanding */
    static boolean isSaving(ContextWrapper context) {
        LoadStatus checkStatus = readStatus(context);

        return (LoadStatus.SAVING == checkStatus ||
                LoadStatus.EXPANDING == checkStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any onHandleIntent call, since every broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still loading or parsing is marked CANCELLED unless a save is under way, so a
        // write is not cut short; a building or expanding expander is cancelled.
        if (status != LoadStatus.SAVING && (loader != null) &&
                (loader.isLoading() || loader.isParsing()))
             loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if ((expander != null) && (expander.isBuilding() || expander.isExpanding()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoading reports true for the whole read.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, the limit is one day, 86,400,000 ms; createLoadIntent passes
                // 0 instead.
                long   maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24L * 60L * 60L * 1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancelled load also returns null, so this check comes before the null test to
                // report CANCELLED_LOADING instead of a not-loaded broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent result = new Intent();

                        result.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only on success, so a failed or stale load leaves the previous
                        // playlist in place.
                        loadedPlaylist = playlist;
                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(result);
                    }
                }
                else {
                    Intent result = new Intent();

                    result.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                    result.putExtra(EXTRA_STATUS, status.name());
                    result.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(result);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING makes isExpanding, isLoading and isSaving all report true until a
                // later status replaces it.
                setStatus(LoadStatus.EXPANDING);

                Playlist toExpand = loadedPlaylist;

                if (toExpand == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }
                String playlistId      = toExpand.id;
                // Missing extras default to 0, which names no resource, so each of the four ids
                // must be supplied for getStringArray to succeed.
                int    filesResId      = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                       titlesResId     = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                       descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                       typesResId      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename      = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;

                // A null filename still passes this test, so the save flag is read and
                // savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;

                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the build.
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.id);
                    expanded = null;
                    return;
                }
                else if (toExpand != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // Kept in the field so a cancel from onStartCommand can reach the builder
                        // during addTracks or build.
                        expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);

                        if (expander != null) {
                            String[] files      = resources.getStringArray(filesResId),
                                     titles      = resources.getStringArray(titlesResId),
                                     descriptions = resources.getStringArray(descriptionsResId),
                                     types      = resources.getStringArray(typesResId);

                            // Copies folder, suffix, prefix and category from the loaded playlist
                            // so the expanded one keeps them.
                            expander.folder   = toExpand.folder;
                            expander.suffix = toExpand.suffix;
                            expander.prefix   = toExpand.prefix;
                            expander.category = toExpand.category;
                            expanded  = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancel during the build is reported as CANCELLED_EXPANDING, with the id taken
                // before expanding.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (expanded != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // The listener receives the expanded playlist. loadedPlaylist is replaced with
                    // it only below.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        Intent result = new Intent();

                        result.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expanded;
                        result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(result);
                    }
                    // The save runs after the expanded broadcast and then stores its own SAVING
                    // and SAVED or ERROR_SAVING status and sends its own broadcast.
                    if (saveAfterExpanding)
                        savePlaylist(expanded, filename);
                }
                else {
                    // Reached when no builder was made or build returned null; the earlier
                    // loadedPlaylist is kept.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds; if it is null, savePlaylist stores
                // ERROR_SAVING and broadcasts an error.
                setStatus(LoadStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // See onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect even
        // while the worker is busy; super still queues the intent, and onHandleIntent then ignores
        // it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

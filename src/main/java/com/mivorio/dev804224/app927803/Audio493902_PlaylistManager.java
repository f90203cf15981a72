package com.mivorio.dev804224.app927803;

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
 * A service to manage the application playlist. Handles loading, expanding and saving of the {@link Playlist}.
 */
public class Audio493902_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix returns it.
     * Changing it changes each string that senders and receivers match on.
     */
    private static final String ACTION_BASE = "com.mivorio.dev804224.app927803.Audio493902.PlaylistManager.";
    /**
     * Extra keys use a different prefix from the actions (it has no "Audio493902." part), so they
     * cannot be built from ACTION_BASE.
     */
    private static final String EXTRA_BASE = "com.mivorio.dev804224.app927803.PlaylistManager.";
    /**
     * Name of the shared preferences holding the status
     */
    private static final String PREFS_NAME = "com.mivorio.dev804224.app927803.Audio493902.PlaylistManager";
    /**
     * Cancel an ongoing load or expansion operation
     */
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    /**
     * Load a playlist file
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    /**
     * Expand the current playlist from string array resources
     */
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    /**
     * Save the current playlist
     */
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    /**
     * Broadcast to indicate a new playlist is ready for use
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast to indicate saving of the playlist succeeded
     */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast to indicate expansion of the playlist succeeded
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast to indicate a playlist was not loaded. Carries the status and the filename; the status is also
     * available in shared preferences to allow further action to be taken
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast to indicate an error occurred during loading, expanding or saving of the playlist
     */
    private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
    /**
     * Name of the manager's status
     */
    private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    /**
     * Filename used for save and load operations
     */
    private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    /**
     * Maximum age in milliseconds of a loaded playlist
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    /**
     * Unique id of a playlist
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    /**
     * String array resource with the playlist entry files
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    /**
     * Resource to use in obtaining playlist entry titles
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    /**
     * Resource to use in obtaining playlist entry descriptions
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Resource to use in obtaining playlist entry track types
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    /**
     * Save the playlist to a file after expanding it
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The currently loaded Playlist, shared statically
     */
    private static Playlist currentPlaylist;
    /**
     * Loads and saves the playlist
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expands the current playlist
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Manager for sending local broadcasts
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Status of the playlist manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Flag to indicate cancelled state
     */
    private volatile boolean cancelled;

    /**
     * Replaces the playlist shared by every instance of the service. A successful load or expand
     * also overwrites it.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio493902_PlaylistManager() {
        super(Audio493902_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel and terminate all operations in progress
        if (status != PlaylistStatus.SAVING) {
            // This is skipped while SAVING, so stopping the service does not interrupt a save in
            // progress.
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent runs on the worker thread. A cancel
        // therefore reaches the operation already running instead of waiting in the queue, which
        // is why these fields are volatile.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The super call still queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file may be at most one day old: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms. createLoadIntent passes 0, which accepts any age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked after the load, so a playlist read before the cancel
                    // arrived is dropped.
                    if (cancelled ||
                            loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled()
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null){
                        // Create and publish event so UI knows data ready for display or further logic can continue
                        if (playlist != null) {
                            Intent locallyPublishedIntent = new Intent();
                            locallyPublishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            locallyPublishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers calling
                            // getPlaylist see the new one.
                            currentPlaylist = playlist;
                            locallyPublishedIntent.putExtra(EXTRA_FILENAME, fileName);
                            locallyPublishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(locallyPublishedIntent);
                        }
                    } else {
                        // Playlist could not be loaded
                        // Raise event to interested parties. Actual status is also available in shared preferences.
                        Intent locallyPublishedIntent = new Intent();
                        // The status sent is whatever loadPlaylist left, such as STALE or
                        // NOT_FOUND.
                        locallyPublishedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        locallyPublishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        locallyPublishedIntent.putExtra(EXTRA_STATUS, status.name());
                        locallyPublishedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(locallyPublishedIntent);
                    }
                } else {
                    // The file name is null or empty here. When it is null, the error broadcast
                    // has no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Missing extras default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a file name; an empty name turns it off.
                    boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Callers monitor the status via shared preferences and the broadcasts
                    Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is held in a field so that onStartCommand and onDestroy
                            // can cancel it from another thread.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                // These are copied so the expanded playlist keeps the category,
                                // source, format and extras of the current one.
                                expander.category = playlist.category;
                                expander.source = playlist.source;
                                expander.format = playlist.format;
                                expander.extras = playlist.extras;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else
                                expandedPlaylist = null;
                        } else
                            expandedPlaylist = null;
                    }

                    // A cancel takes priority over a built result. The expanded playlist is then
                    // dropped and currentPlaylist stays unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the player service with the playlist that was expanded
                        AudioService.onPlaylistExpanded(playlist);

                        // Create and publish event so UI knows data ready for display or further logic can continue
                        if (expandedPlaylist != null) {
                            Intent locallyPublishedIntent = new Intent();
                            locallyPublishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            locallyPublishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is replaced before the broadcast and before any save,
                            // so receivers and a later ACTION_SAVE use the expanded one.
                            currentPlaylist = expandedPlaylist;
                            locallyPublishedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(locallyPublishedIntent);
                        }

                        // The save runs after the EXPANDED broadcast and reports its own SAVED or
                        // ERROR_SAVING outcome.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Status is set before reading currentPlaylist, so onDestroy leaves the save to
                // finish.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null playlist or a null or empty file name ends as ERROR_SAVING.
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Load a playlist and cache it
     *
     * @param fileName           Playlist to load
     * @param maxAgeMilliseconds refuse to return a playlist older than this number of milliseconds; 0 or less
     *                           accepts any age
     * @return a playlist if successful; null if not successful
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so age is measured from the request, not from
                // when reading ends.
                final long now = System.currentTimeMillis();

                loader.load(this, fileName);

                // Check for cancellation
                if (!loader.isCancelled()) {
                    // Check for error
                    if (!loader.hasFailed()) {
                        final long age = now - loader.lastModified;
                        // With a limit set, age must lie between 0 and the limit, inclusive. A
                        // lastModified later than now gives a negative age and counts as stale. For
                        // example, a limit of 86,400,000 with an age of 90,000,000 gives STALE and
                        // returns null.
                        if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // Only a fresh playlist is built and passed to AudioService.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            // Data must be refreshed
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other read errors. This catch
                // must stay before the IOException catch.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Persist a playlist
     *
     * @param playlist playlist to save
     * @param fileName file to save to
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name goes straight to the error path below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // Status is set again here because the expand path calls this while the status is
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent locallyPublishedIntent = new Intent();
                locallyPublishedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                locallyPublishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                locallyPublishedIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(locallyPublishedIntent);
                // This early return keeps a successful save from reaching the error broadcast.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments or when save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sets the latest status of the playlist manager and saves it in shared preferences
     *
     * @param status new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is written first because broadcastError reads it, so status must be set before
        // an error is broadcast.
        this.status = status;

        // Save status in shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes at once, so a getStatus call right after sees the new value. It
                // blocks only the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Get the status of the playlistmanager from shared preferences
     *
     * @param context the caller's context
     * @return the status of the {@link Audio493902_PlaylistManager}
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // This reads the stored value, so it gives the last status written by any instance, even
        // after the service has stopped.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Determine if a playlist is being expanded, according to the status saved in shared preferences.
     *
     * @param context the caller's context
     * @return the true if the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result;
        result = Audio493902_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
        return result;
    }

    /**
     * Determine if manager busy updating the playlist
     *
     * @param context caller's context
     * @return true if busy, false if not
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result;
        PlaylistStatus status = Audio493902_PlaylistManager.getStatus(context);
        // SAVING does not count as busy here.
        result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    /**
     * Check if busy saving or expanding the playlist
     *
     * @param context caller's context
     * @return true if saving or expanding, false if not
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result;
        PlaylistStatus status = Audio493902_PlaylistManager.getStatus(context);
        // LOADING does not count here.
        result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio493902_PlaylistManager.class);
        intent.putExtra(Audio493902_PlaylistManager.EXTRA_FILENAME, fileName);
        // 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcast an error, including error status
     *
     * @param fileName   filename if known, null if not
     * @param playlistId playlistId if known, null if not
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the status set last, so setStatus must be called first.
        intent.putExtra(Audio493902_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets receivers match these broadcasts by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }
}

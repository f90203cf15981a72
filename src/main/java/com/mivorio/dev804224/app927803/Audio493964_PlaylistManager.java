/*
 * Loads, expands and saves a playlist in response to intents, keeps the result in a static field,
 * and reports each outcome with a local broadcast. Every step goes through setStatus, which
 * updates the volatile field and the shared-preferences entry that getStatus and the is… helpers
 * read from any context. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND
 * builds a new playlist from the current one plus four string-array resources and can chain into a
 * save. SAVE writes the current playlist. A CANCEL intent is handled in onStartCommand, which
 * flags the active loader and expander so a running handler ends with a CANCELLED status.
 */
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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. The status is
 * stored in shared preferences so other components can read it through getStatus.
 */
public class Audio493964_PlaylistManager extends IntentService {
    /**
     * Replaced by each load and each save. It is volatile so onDestroy and onStartCommand, which
     * run on the main thread, see the instance the worker thread last assigned.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives any one service instance and is shared through getPlaylist
     * and setPlaylist. Inside this class it is set only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last passed to setStatus. broadcastError reads it for EXTRA_STATUS, so the
     * status must be set before broadcastError is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never reset in this class. Once it is true, every later LOAD in
     * the same instance reports CANCELLED_LOADING and every later EXPAND returns early.
     */
    private volatile boolean cancelled;

    public Audio493964_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio493964_PlaylistManager");
    }

    /**
     * Lets code outside the service supply the playlist that EXPAND and SAVE start from.
     */
    static void setPlaylist(Playlist currentPlaylist) {
        Audio493964_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onHandleIntent and broadcastError send through this manager, and both run only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, an in-progress write is left alone. Otherwise a loader that
        // is still loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a LOAD or
        // EXPAND already running on the worker thread. The CANCEL intent still goes to super and
        // later reaches onHandleIntent, where it does nothing.
        if (intent != null && Audio493964_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id stops the service even while other intents are still
            // queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 24*60*60*1000 = 86,400,000 ms. createLoadIntent passes 0,
                // which turns the age check off in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                // A null or empty name gives ERROR_LOADING. A null name is left out of the ERROR
                // broadcast.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a playlist returned by
                    // loadPlaylist is dropped, not stored, when a cancel arrived meanwhile.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast goes out, so
                            // receivers that call getPlaylist see the new one.
                            setPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(Audio493964_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setPlaylist call from another thread during the
                // expansion does not change the source.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // All four array ids are required. A missing extra reads as 0, which
                    // getStringArray cannot resolve to a resource.
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only EXTRA_SAVE_AFTER_EXPANDING turns saving on, and an empty name turns it
                    // off here. A null name still passes this check and is then refused by
                    // savePlaylist with ERROR_SAVING.
                    final boolean saveToFile = ! "".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrives before the expansion starts ends the intent here,
                    // before any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                final String[] files = r.getStringArray(filesArrayId);
                                final String[] titles = r.getStringArray(titlesArrayId);
                                final String[] descriptions = r.getStringArray(descriptionsArrayId);
                                final String[] trackTypes = r.getStringArray(trackTypesArrayId);
                                // The constructor takes only id and name, so the rest of the
                                // metadata is copied over from the source.
                                expander.type = sourcePlaylist.type;
                                expander.description = sourcePlaylist.description;
                                expander.location = sourcePlaylist.location;
                                expander.count = sourcePlaylist.count;
                                // A cancel from onStartCommand or onDestroy can flag this expander
                                // while expand runs; that flag is checked right after.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a built playlist, so a cancelled expansion is neither
                    // stored nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, not the expanded one, and
                        // before setPlaylist replaces it.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the field is replaced before the broadcast so
                            // receivers see the expanded playlist.
                            setPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveToFile) {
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
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds. A null playlist or a missing name yields
                // ERROR_SAVING and an ERROR broadcast.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file was read, neither cancelled nor failed, and fresh
     * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled
     * loader leaves the status at LOADING, and the caller then sets CANCELLED_LOADING. Example:
     * with a maxAge of 86,400,000 and a file modified 90,000,000 ms before now, age exceeds
     * maxAge, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when loading started.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.lastModified;
                    // A negative age means lastModified lies in the future, which also counts as
                    // stale. A maxAge of zero or less skips this check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // with setPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; this is
                // the only path to NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it, broadcasts PLAYLIST_SAVED and
     * returns. An IOException falls through to ERROR_SAVING and an ERROR broadcast, as does a null
     * playlist or a null or empty name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so that a CANCEL intent can reach this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call right after this one already sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // This is the same file and key that getStatus reads, and the status is stored as its enum
        // name.
        final SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFS_FILENAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_STATUS_NAME, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key was never written. Otherwise it calls valueOf on the stored
     * name, which throws IllegalArgumentException if the name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(STATUS_PREFS_FILENAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_STATUS_NAME)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * These helpers read the persisted status, which outlives the service and the process, so they
     * report whatever setStatus last wrote.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static final String STATUS_PREFS_FILENAME = "com.mivorio.dev804224.app927803.Audio493964.PlaylistManager";
    static final String STATUS_STATUS_NAME = "STATUS";

    /**
     * Builds an explicit LOAD intent with a max age of 0, so the file is accepted whatever its
     * age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio493964_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev804224.app927803.Audio493964.PlaylistManager.";
    /**
     * Receivers build broadcast actions from this prefix plus "broadcast." and a name, for example
     * the prefix + "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Extras use a different prefix from actions: it lacks the Audio493964 segment.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev804224.app927803.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Sends an ERROR broadcast carrying the current status name. The file name and playlist id are
     * added only when non-null, so receivers must handle either one being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PREFIX + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}

/*
 * Runs playlist work one request at a time on an IntentService worker thread: it loads a saved
 * playlist, expands one with tracks from string-array resources, or saves one. It reports each
 * outcome through local broadcasts and records progress as a status in private shared preferences.
 * The static lastPlaylist passes playlists between requests. A successful load or expand stores
 * its result there, and expand and save requests read from it, so they need an earlier load,
 * expand or setPlaylist. Cancel requests are handled on the main thread in onStartCommand, which
 * sets a flag and marks the current loader and expander cancelled; onHandleIntent checks these
 * after each step.
 */
package com.mivorio.dev804224.app927803;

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

public class Audio494019_PlaylistManager extends IntentService {

    /**
     * Each action string is built from getActionPrefix, so callers outside the class can match
     * them by that prefix.
     */
    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * getPlaylist and setPlaylist; it is written on the worker thread.
     */
    private static Playlist lastPlaylist;

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers in this process get them,
     * and each carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    static final String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";

    static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";

    static final String EXTRA_STATUS = getExtraPrefix() + "STATUS";

    static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";

    static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";

    /**
     * Status is kept in this private preferences file so components that never bind to the service
     * can read it through getStatus.
     */
    static final String PREFERENCES_FILENAME = "com.mivorio.dev804224.app927803.Audio494019.PlaylistManager";

    static final String PREF_STATUS = "STATUS";


    /**
     * The loader and expander are volatile because onStartCommand and onDestroy touch them on the
     * main thread while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true here, so once a cancel arrives every later request on this service
     * instance sees it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value passed to setStatus, so broadcasts can include it without reading
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio494019_PlaylistManager() {
        // The name is passed to IntentService, which uses it for the worker thread.
        super("Audio494019_PlaylistManager");
    }



    /**
     * Sets the playlist used by the next expand or save request.
     */
    static void setPlaylist(Playlist playlist) {
        Audio494019_PlaylistManager.lastPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        // Returns whatever the last successful load or expand, or setPlaylist, stored; null before
        // any of these.
        return Audio494019_PlaylistManager.lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a running save is not marked
        // cancelled when the service stops.
        if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
            // Abort loading
            store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Abort expanding
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel takes
        // effect at once instead of waiting behind queued requests. The cancel intent is still
        // queued by super, and onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent puts 0, which
                // turns the age check off in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Try to load a saved playlist
                    Playlist playlist = Audio494019_PlaylistManager.this.loadPlaylist(filename, maxAge);
                    // A cancel can come from the service flag, the loader or the expander; any one
                    // of them turns the result into CANCELLED_LOADING.
                    if (!cancelled && !(this.store != null && this.store.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers calling getPlaylist see
                            // this playlist.
                            Audio494019_PlaylistManager.lastPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status left by loadPlaylist tells receivers why nothing was
                            // loaded, for example STALE when the file is older than maxAge.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared lastPlaylist, not from anything in the
                // intent.
                final Playlist listToExpand = Audio494019_PlaylistManager.lastPlaylist;
                if (listToExpand != null) {
                    final String listToExpandId = listToExpand.id;
                    Playlist expandedList = null;

                    // Now expand it
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // check, but savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        if (listToExpand != null) {
                            Resources res = this.getResources();
                            if (res != null) {
                                // The expander starts from the playlist's id and name, gets its
                                // current track fields, and is then given the four resource
                                // arrays.
                                this.expander = new Playlist.PlaylistExpander(listToExpand.id, listToExpand.name);
                                if (this.expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descResId);
                                    final String[] types = res.getStringArray(typesResId);
                                    this.expander.files = listToExpand.files;
                                    this.expander.descriptions = listToExpand.descriptions;
                                    this.expander.titles = listToExpand.titles;
                                    this.expander.trackTypes = listToExpand.trackTypes;
                                    expandedList = this.expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    } else {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listToExpandId);
                        return;
                    }
                    // expandedList stays null if getResources returned null, which ends in
                    // ERROR_EXPANDING below.
                    if (!(this.expander != null && this.expander.isCancelled())) {
                        if (expandedList != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the playlist as it was before expanding,
                            // not about the new list.
                            AudioService.onPlaylistExpanded(listToExpand);
                            if (expandedList != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting so receivers calling getPlaylist, and
                                // a later save request, get the expanded list.
                                Audio494019_PlaylistManager.lastPlaylist = expandedList;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                            if (save) {
                                // The save runs on this same worker thread after the expanded
                                // broadcast and sends its own SAVED or ERROR broadcast.
                                Audio494019_PlaylistManager.this.savePlaylist(expandedList, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, listToExpandId);
                        }
                    } else {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listToExpandId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If nothing has been loaded, expanded or set, this is null and savePlaylist
                // reports ERROR_SAVING.
                final Playlist listToSave = Audio494019_PlaylistManager.lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(listToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do, will be handled in onStartCommand()
            }
        }
    }


    /**
     * Returns the playlist only when the loader finished, did not fail and the file is young
     * enough. Every other case returns null and leaves a status that explains why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist list = null;
        this.store = new Playlist.PlaylistLoader();
        if (this.store != null) {
            try {
                // Taken before load so time spent reading does not count toward the age. With
                // maxAge of one day (86,400,000 ms) and a file written two hours earlier,
                // actualAge is 7,200,000 and the list is FRESH.
                long currentTimestamp = System.currentTimeMillis();
                this.store.load(this, filename);
                if (!this.store.isCancelled() && !this.store.hasFailed()) {
                    long actualAge = currentTimestamp - this.store.lastModified;
                    // maxAge of zero or less disables the check. A negative age, from a
                    // modification time later than now, counts as STALE.
                    if (maxAge <= 0 || (actualAge >= 0 && actualAge <= maxAge)) {
                        list = this.store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(list);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    /**
     * Every path that does not reach saved = true ends in ERROR_SAVING and an error broadcast: a
     * null list, a null or empty filename, or an IOException from save.
     */
    private void savePlaylist(final Playlist list, final String filename) {
        boolean saved = false;
        if (list != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing store means onStartCommand and onDestroy now act on the saving loader.
                this.store = new Playlist.PlaylistLoader(list);
                if (this.store == null) return;
                try {
                    this.store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }



    // *************
    // Status
    // *************

    private void setStatus(PlaylistStatus status) {
        // The field gives quick access inside the service, and the preference lets other
        // components read the status. commit writes synchronously, so getStatus sees the new value
        // once this returns.
        this.status = status; // Set it here as well for quick access
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // The stored text is the enum constant name written by setStatus.
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Like the other helpers, this reads the stored status, so it reflects the last setStatus
        // call even after the service has stopped.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // True while a load or expand is in progress.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // True while a save or expand is in progress.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    // Intent + Broadcast support
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent naming this service, with the load action and the filename.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio494019_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 reaches the maxAge <= 0 branch in loadPlaylist, so a saved playlist of
        // any age loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // disable max age by default
        return intent;
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Includes the current status so receivers can tell a cancellation from an error. Filename
        // and playlist id are added only when known.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
    /**
     * Public so code outside the class can match the action strings; the extra prefix differs from
     * it and stays private.
     */
    public static String getActionPrefix() { return "com.mivorio.dev804224.app927803.Audio494019.PlaylistManager."; }
    private static String getExtraPrefix() { return "com.mivorio.dev804224.app927803.PlaylistManager.extra."; }
}

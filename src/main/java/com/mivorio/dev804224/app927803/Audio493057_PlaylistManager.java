/*
 * Loads, expands and saves a playlist on the IntentService worker thread. onHandleIntent
 * dispatches the LOAD, EXPAND and SAVE actions, while CANCEL is acted on in onStartCommand on the
 * main thread so it can stop a load or expansion already in progress. The last loaded or expanded
 * playlist lives in a static field that EXPAND and SAVE work on, so a LOAD or setPlaylist must
 * come first. Each step records a PlaylistStatus in a volatile field and in shared preferences,
 * which the static query helpers read. Outcomes go out as local broadcasts: loaded, not loaded,
 * expanded, saved, or an error carrying the status name.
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

public class Audio493057_PlaylistManager extends IntentService {
	/**
	 * Volatile because CANCEL, handled on the main thread in onStartCommand, sets its state while
	 * the worker thread is running a load or save. Each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * on the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND replace it on success, and
     * SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    public Audio493057_PlaylistManager() {
        super("Audio493057_PlaylistManager");
        // Sets only the in-memory field; the value in shared preferences stays untouched until the
        // first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is running the loader is not cancelled, so the write can complete. A pending or
     * running expansion is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING)
            if(loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a CANCEL reaches the loader and
     * expander while onHandleIntent is still busy on the worker thread. stopSelf leads to
     * onDestroy. The CANCEL intent is still passed to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && "com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME");
            // The default 0x5265c00 is 86,400,000 ms, which is 24 hours. A value of 0 or less
            // turns the age check off, as createLoadIntent does.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            // A missing or empty name is reported as ERROR_LOADING, and the error broadcast then
            // carries the empty name or no name at all.
            if(fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // A cancel takes precedence over a result: even a loaded playlist is discarded and
            // reported as CANCELLED_LOADING.
            if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if(playlist != null) {
                if(playlist != null) {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    // Stored before the broadcast so that receivers can fetch it with getPlaylist
                    // right away.
                    currentPlaylist = playlist;
                    intent1.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", fileName);
                    intent1.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(intent1);
                }
            } else {
                Intent intent2 = new Intent();
                intent2.setAction("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent2.addCategory("android.intent.category.DEFAULT");
                // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                intent2.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.STATUS", status.name());
                intent2.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent2);
                return;
            }
        } else
        if("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.action.EXPAND".equals(action)) {
            Playlist playlist;
            String playlistId;
            boolean saveAfter;
            Playlist expanded;
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever a prior LOAD or setPlaylist left here.
            playlist = currentPlaylist;
            if(playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = playlist.id;
            // All four ids must name string-array resources; 0 is not a valid resource id, and
            // getStringArray throws for it.
            int filesResId = intent.getIntExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME");
            saveAfter = false;
            // Example: a null FILENAME passes this test because "".equals(null) is false, and the
            // later save then ends in ERROR_SAVING. An empty name turns saving off.
            if(!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                saveAfter = true;
            expanded = null;
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources resources = getResources();
                if(resources != null) {
                    // Stored in the field before expanding so that a CANCEL can reach it.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if(expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Defaults are copied before expand so the added tracks can take them.
                        expander.artist = playlist.artist;
                        expander.imageUrl = playlist.imageUrl;
                        expander.album = playlist.album;
                        expander.genre = playlist.genre;
                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A CANCEL during expand is reported in place of any result.
            if(expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is handed the playlist as it was before expansion; the expanded
                // result is published through currentPlaylist and the broadcast.
                AudioService.onPlaylistExpanded(playlist);
                if(expanded != null) {
                    Intent intent3 = new Intent();
                    intent3.setAction("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expanded;
                    intent3.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(intent3);
                }
                // Saving follows the broadcast, so the status moves from EXPANDED to SAVING and
                // then to SAVED or ERROR_SAVING.
                if(saveAfter)
                    savePlaylist(expanded, fileName);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        } else
       if("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever playlist is current, and a null playlist or missing name ends
            // as ERROR_SAVING with an error broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME"));
        } else
        if("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
        return;
    }

    /**
     * Returns a playlist only when fresh. Sets status FRESH, STALE, NOT_FOUND or ERROR_LOADING; a
     * reported failure without an exception also sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader == null)
            return null;
        try {
            // Taken before loading, so the age is measured from the start of the load.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if(!loader.isCancelled() && !loader.hasFailed()) {
                long diff = now - loader.lastModified;
                // Example: with the 24-hour default and a file modified 25 hours earlier, diff is
                // 90,000,000 ms, so the status is STALE and null is returned. A timestamp in the
                // future (diff below 0) counts as stale too.
                if(maxAgeMillis > 0L && (diff < 0L || diff > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if(loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Takes over the loader field, so a CANCEL during saving reaches this saver. Invalid arguments
     * and an IOException both fall through to ERROR_SAVING and an error broadcast, because only
     * the success path returns early.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if(playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeps the volatile field and the persisted copy in step. commit writes synchronously, so
     * getStatus in another component sees the new value once this returns. Mode 0 is
     * Context.MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager", 0);
        if(sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null) {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads only the persisted copy, not the field, so any component with a Context can call it.
     * It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager", 0);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading. isSavingOrExpanding below covers SAVING and EXPANDING but not LOADING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A MAX_AGE of 0 turns off the staleness check, so a saved playlist of any age is loaded.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.action.LOAD", null, context, Audio493057_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * STATUS is attached in every case, while the filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

   /**
    * Prefix shared by the action and broadcast names; the extra keys use a different prefix that
    * lacks Audio493057.
    */
   public static String getActionPrefix() {
		return "com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.";
	}

}

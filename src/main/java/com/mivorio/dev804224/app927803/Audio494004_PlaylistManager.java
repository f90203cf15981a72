/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast whose action tells success from failure. The static
 * currentPlaylist is the shared state: a successful load or expand replaces it, and expand and
 * save read it, so expand needs a prior load or setPlaylist. Every status change goes into a
 * volatile field and is also committed to SharedPreferences, so the static getStatus helpers can
 * read it from any component. Cancel requests are handled in onStartCommand on the main thread,
 * because onHandleIntent only runs after any earlier queued intent has finished.
 */
package com.mivorio.dev804224.app927803;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio494004_PlaylistManager extends IntentService {
	/**
	 * Load requests carry EXTRA_FILENAME and may carry EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final String ACTION_LOAD	= "com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME	= "com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS	= "com.mivorio.dev804224.app927803.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String ACTION_SAVE	= "com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.action.SAVE";

	/**
	 * Expand requests carry four string-array resource ids, an optional EXTRA_FILENAME and
	 * EXTRA_SAVE_AFTER_EXPANDING.
	 */
	public static final String ACTION_EXPAND	= "com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILES_RES_ID	= "com.mivorio.dev804224.app927803.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID	= "com.mivorio.dev804224.app927803.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.mivorio.dev804224.app927803.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID	= "com.mivorio.dev804224.app927803.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.mivorio.dev804224.app927803.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Acted on in onStartCommand as soon as it is delivered, not when its turn in the worker queue
	 * comes.
	 */
	public static final String ACTION_CANCEL	= "com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.action.CANCEL";
	
	// Broadcast notifications from the Service
	public static final String BROADCAST_PLAYLIST_LOADED	= "com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED	= "com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED	= "com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR	= "com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.broadcast.ERROR";
	/**
	 * EXTRA_STATUS holds a PlaylistStatus name, taken from the status field when the broadcast is
	 * built.
	 */
	public static final String EXTRA_PLAYLIST_ID	= "com.mivorio.dev804224.app927803.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS	= "com.mivorio.dev804224.app927803.PlaylistManager.extra.STATUS";

	/**
	 * Set in onCreate; every broadcast goes through it, so receivers must register with the local
	 * broadcast manager.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the latest load or save. It is replaced on each call and read from the main thread
	 * so a cancel can reach it mid-operation.
	 */
	private volatile Playlist.PlaylistLoader pl;
	private volatile Playlist.PlaylistExpander pe;
	/**
	 * Set by ACTION_CANCEL and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a destroyed service instance for as long as the process lives;
	 * setPlaylist and getPlaylist share it with callers.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Preference keys for keeping the current status across onDestroy.
	 */
	private static final String PREFS_NAME					= "com.mivorio.dev804224.app927803.Audio494004.PlaylistManager";
	/**
	 * Key whose value is a PlaylistStatus name written by setStatus.
	 */
	private static final String PREFS_STATUS				= "STATUS";
	
    public Audio494004_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio494004_PlaylistManager");
    }
    
	/**
	 * Lets a caller supply the playlist that ACTION_EXPAND and ACTION_SAVE will use.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While status is SAVING the loader is left alone so the write can finish; otherwise a
    	// loader that is still loading or saving is marked CANCELLED directly.
    	if (status != PlaylistStatus.SAVING) 
    		if ((pl != null) && (pl.isLoading() || pl.isSaving()))	pl.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	if ((pe != null) && (pe.isPending() || pe.isRunning())) pe.cancel();
    	super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can interrupt work
		// already in progress. The cancel intent is still passed to super and later reaches
		// onHandleIntent, where it does nothing.
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (pl != null)	pl.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        	if (pe != null) pe.cancel();
	        	stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so getStatus reports LOADING from the very
                // start of the request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // If the playlist is older than maxAge milliseconds, consider it
                // stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
        		// A missing or empty filename fails at once with ERROR_LOADING; the error
        		// broadcast carries the filename only when it is not null.
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
    		        broadcastError(filename, null);
        		} else {
        			Playlist playlist = loadPlaylist(filename, maxAge);

	        		// Checked after loadPlaylist returns because a cancel may arrive during the
	        		// load; a cancelled expander left over from an earlier expand in this instance
	        		// also counts.
	        		if (cancelled || (pl != null && pl.isCancelled()) || (pe != null && pe.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		        broadcastError(filename, null);
	        		} else {
	        			// A null result means stale, not found or failed. loadPlaylist has already
	        			// set STALE, NOT_FOUND or ERROR_LOADING, and that status is sent so
	        			// receivers can tell these cases apart.
	        			if (playlist == null) {
	        			    final Intent failure = new Intent();
	        			    failure.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        			    failure.addCategory("android.intent.category.DEFAULT");
	        			    failure.putExtra(EXTRA_STATUS, status.name());
	        			    failure.putExtra(EXTRA_FILENAME, filename);
	        			    broadcaster.sendBroadcast(failure);
	        			} else {
	            			if (playlist != null) {
	        			        final Intent success = new Intent();
	        			        success.setAction(BROADCAST_PLAYLIST_LOADED);
	        			        success.addCategory("android.intent.category.DEFAULT");
	        			        // Replaced only on success, so a failed or stale load keeps the
	        			        // previous playlist.
	        			        currentPlaylist = playlist;
	        			        success.putExtra(EXTRA_FILENAME, filename);
	        			        success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        			        broadcaster.sendBroadcast(success);
	            			}
	        			}
	        		}
        		}
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
        		// Read once, so the whole expansion works on one snapshot even if setPlaylist is
        		// called meanwhile. Null means nothing has been loaded or set yet.
        		Playlist initialPlaylist = currentPlaylist;
        		if (initialPlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
    			String playlistId = null;
                if (initialPlaylist != null) playlistId = initialPlaylist.id;
                
                // A missing resource-id extra defaults to 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
    			// The flag is read only when the filename is not the empty string. A null filename
    			// still reads it, and savePlaylist then rejects the null with ERROR_SAVING.
    			if (!"".equals(filename))	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
        		// Only a cancel that arrived before this point is caught here; one that arrives
        		// during expansion is seen through pe.isCancelled below.
        		if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		        broadcastError(null, playlistId);
    		        return;
        		} else {
        	        String[] files = null;
        	        String[] titles = null;
        	        String[] descriptions = null;
        	        String[] trackTypes = null;
        			
        			Resources res = null;
        			if (initialPlaylist != null) res = getResources();
        			if (res != null) {
        	        	// The expander starts from the current playlist's files, titles,
        	        	// descriptions and track types, and expand receives the four resource
        	        	// arrays.
        	        	pe = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
        				if (pe != null) {
        		            files = res.getStringArray(filesResId);
        		            titles = res.getStringArray(titlesResId);
        		            descriptions = res.getStringArray(descriptionsResId);
        		            trackTypes = res.getStringArray(trackTypesResId);
        		            pe.files = initialPlaylist.files;
        		            pe.descriptions = initialPlaylist.descriptions;
        		            pe.titles = initialPlaylist.titles;
        		            pe.trackTypes = initialPlaylist.trackTypes;
        		            playlist = pe.expand(files, titles, descriptions, trackTypes).build();
        				}
        			}
        		}
        		
        		if (pe != null && pe.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		        broadcastError(null, playlistId);
        		} else {
        			if (playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
    			    	// AudioService is given the playlist as it was before expansion, before
    			    	// currentPlaylist is replaced.
    			    	AudioService.onPlaylistExpanded(initialPlaylist);
            			if (playlist != null) {
        			        final Intent success = new Intent();
        			        success.setAction(BROADCAST_PLAYLIST_EXPANDED);
        			        success.addCategory("android.intent.category.DEFAULT");
        			        // Replaced before the broadcast, so a receiver that calls getPlaylist
        			        // gets the expanded playlist.
        			        currentPlaylist = playlist;
        			        success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        			        broadcaster.sendBroadcast(success);
            			}
            			
            			// Saving runs after the EXPANDED broadcast, so receivers get that first
            			// and then SAVED or ERROR.
            			if (saveAfterExpanding) savePlaylist(playlist, filename);
        			} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, playlistId);
        			}
        		}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
    	        // A null currentPlaylist or an empty filename ends in ERROR_SAVING inside
    	        // savePlaylist.
    	        savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// nothing to do; cancelling is handled in onStartCommand
            }
        }
    }
	
	/**
	 * Loads the playlist provided that it's no older than maxAge
	 * milliseconds (any age if maxAge is not positive).
	 * @param filename the name of the playlist file
	 * @param maxAge in milliseconds
	 * @return the playlist, or null if stale, not found, cancelled or failed
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// The result is non-null only when the file loads, is not cancelled or failed, and passes
		// the age test.
		Playlist playlist = null;
		pl = new Playlist.PlaylistLoader();
		if (pl != null) {
			try {
				// The time is taken before the load, so age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				pl.load(this, filename);
				playlist = null;
                // On cancel the status stays LOADING here; the caller then sets CANCELLED_LOADING.
                if (pl.isCancelled() || pl.hasFailed()) {
                	// cancelled or failed, nothing to return
                	if (pl.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with maxAge 86400000 and a file modified two hours ago, age is
                    // 7200000, so the playlist is fresh. A negative age, from a timestamp later
                    // than now, counts as stale unless maxAge is 0 or less.
                    final long age = now - pl.lastModified;
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                    	playlist = pl.getPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
            	    	// AudioService is notified here, before the caller checks for cancellation
            	    	// and broadcasts.
            	    	AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
			} catch(java.io.FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
			} catch(java.io.IOException e) {
				e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves the Playlist to disk.
	 * Broadcasts the resulting saved state.
	 * @param playlist to save
	 * @param filename to save the playlist in
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in pl so a cancel can reach this saver; onDestroy leaves it alone while
            // status is SAVING.
            pl = new Playlist.PlaylistLoader(playlist);
            if (pl == null) return;
	        try {
				pl.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
		        final Intent success = new Intent();
		        success.setAction(BROADCAST_PLAYLIST_SAVED);
		        success.addCategory("android.intent.category.DEFAULT");
		        success.putExtra(EXTRA_FILENAME, filename);
		        broadcaster.sendBroadcast(success);
		        // The return skips the error path below, which is reached only on invalid
		        // arguments or an IOException.
		        return;
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        // commit writes synchronously on the worker thread, so getStatus callers see the new value
        // as soon as this returns.
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
        	final SharedPreferences.Editor prefsEditor = preferences.edit();
	        if (prefsEditor != null) {
	        	prefsEditor.putString(PREFS_STATUS, status.name());
	            prefsEditor.commit();
	        }
        }
	}
	
	/**
	 * Reads the persisted value rather than the field, so it works without a service instance. It
	 * returns UNKNOWN when nothing has been stored, and a stored name must match a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS))
	    	status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True while the stored status is LOADING or EXPANDING, and false for every other state,
	 * including UNKNOWN.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus s = getStatus(wrapper);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus s = getStatus(wrapper);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent that targets this service class with ACTION_LOAD.
        final Intent intent = new Intent(Audio494004_PlaylistManager.ACTION_LOAD, null, context, Audio494004_PlaylistManager.class);
        intent.putExtra(Audio494004_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio494004_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);	// zero accepts a playlist of any age
        return intent;
	}

    /**
     * Broadcasts an error
     * @param filename (optional)
     * @param playlistId (optional)
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory("android.intent.category.DEFAULT");
        // Every caller sets the status just before calling this, so the status sent describes the
        // failure.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)	error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)	error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(error);
    }
    
	/**
	 * Return the common prefix for Playlist actions and broadcasts.
	 * 
	 * @return the prefix as physical action names start with this
	 */
	static public String getActionPrefix() {
		// Action and broadcast names begin with this prefix; extra names do not.
		return PREFS_NAME + ".";
	}
}

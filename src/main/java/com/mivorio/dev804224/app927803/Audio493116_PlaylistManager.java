/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the action suffix to loadPlaylist,
 * expandPlaylist or savePlaylist. Each of these keeps its Playlist.PlaylistLoader or
 * PlaylistExpander in a volatile field, so CANCEL in onStartCommand and onDestroy can stop it from
 * the main thread. setStatus also writes each status to shared preferences, so the static
 * getStatus helpers can report progress to any context. The static currentPlaylist is shared: LOAD
 * and EXPAND replace it on success, and EXPAND and SAVE read it, so it must be set by a load or
 * setPlaylist first.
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

public class Audio493116_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
	 * "broadcast.ERROR", so senders and receivers must build the full string the same way.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev804224.app927803.Audio493116.PlaylistManager.";
	}
	

	/**
	 * Preferences file where setStatus writes the status under the key "STATUS" and getStatus
	 * reads it back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev804224.app927803.Audio493116.PlaylistManager";
	// Playlist most recently loaded or expanded by this service
	private static Playlist currentPlaylist;
	
    public Audio493116_PlaylistManager() {
        super("Audio493116_PlaylistManager");
    }
    
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError also copies its name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Only ever set to true here, so once CANCEL arrives, any later LOAD or EXPAND handled by this
     * same instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, which is replaced by each load and each save, so a cancel
     * reaches whichever operation is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on, without a LOAD.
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
    	// Every broadcast goes through this, so nothing may broadcast before onCreate has run.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader that is still working is marked CANCELLED, except while the status is SAVING,
    	// so a save in progress is not cut off when the service is destroyed.
    	if (status != PlaylistStatus.SAVING
    			&& loader != null && (loader.isLoading() || loader.isSaving())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String fileName = intent.getStringExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.FILENAME");
            	// When the extra is absent, 86400000 ms (24 × 60 × 60 × 1000, one day) is the
            	// default. createLoadIntent passes 0, which turns the age check off in
            	// loadPlaylist.
            	long maxAge = intent.getLongExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	if (fileName == null || "".equals(fileName)) {
            		// Unable to load without a filename
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	// A null fileName is left out of the broadcast by broadcastError; an empty one
                	// is included.
                	broadcastError(fileName, null);
                	return;
            	}
            	Playlist playlist = loadPlaylist(fileName, maxAge);
            	
            	// A cancel seen after loading wins over any result. When the loader was cancelled,
            	// loadPlaylist leaves the status at LOADING, and this branch replaces it with
            	// CANCELLED_LOADING.
            	if (cancelled
            			|| (loader != null && loader.isCancelled())
            			|| (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(fileName, null);
                	return;
            	}
            	
            	if (playlist != null) {
            		if (playlist != null) {
                    	Intent result = new Intent();
        				result.setAction((getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
        				result.addCategory(Intent.CATEGORY_DEFAULT);
        				// currentPlaylist is replaced before the broadcast goes out, so a receiver
        				// that calls getPlaylist gets the new playlist; the status is already
        				// FRESH, set by loadPlaylist.
        				currentPlaylist = playlist;
        				result.putExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.FILENAME", fileName);
        				result.putExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        				broadcaster.sendBroadcast(result);
            		}
            	} else {
                	// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                	// or ERROR_LOADING, which is also set when the loader failed.
                	Intent result = new Intent();
    				result.setAction((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"));
    				result.addCategory(Intent.CATEGORY_DEFAULT);
    				result.putExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.STATUS", status.name());
    				result.putExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.FILENAME", fileName);
    				broadcaster.sendBroadcast(result);
            	}
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                // EXPAND needs a playlist from an earlier LOAD or setPlaylist; without one, the
                // error broadcast carries neither a file name nor an id.
                if (playlist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                final String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is absent, so callers must supply
                // all four; expandPlaylist looks up every one with getStringArray.
                final int filesArrayId = intent.getIntExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesArrayId = intent.getIntExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String saveToFileName = intent.getStringExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.FILENAME");
                // The save runs only when the flag is true and the name is not "". For example,
                // flag true with "" gives no save, but flag true with a null name passes this
                // test, and savePlaylist then reports ERROR_SAVING after EXPANDED.
                final boolean saveAfterExpanding = !"".equals(saveToFileName)
                		&& intent.getBooleanExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            	final Playlist expandedPlaylist;
            	
            	// A CANCEL that arrived before expansion began stops the work here, and the error
            	// broadcast carries the original playlist id.
            	if (cancelled) {
					expandedPlaylist = null;
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlist.id);
                	return;
            	} else { 
					if (playlist != null) {
						final Resources resources = getResources();
						expandedPlaylist = resources != null ? expandPlaylist(playlist, resources, filesArrayId, titlesArrayId, descriptionsArrayId, trackTypesArrayId) : null;
					} else {
						expandedPlaylist = null;
					}
            	}
            	
            	// The expander may be cancelled by CANCEL or onDestroy while expand runs; its
            	// result is then discarded even when non-null.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlist.id);
                	return;
            	}
            	
            	if (expandedPlaylist != null) {
            		// An optional save follows and moves the stored status on to SAVING and then
            		// SAVED or ERROR_SAVING, so EXPANDED does not remain the final status in that
            		// case.
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(playlist);
            		if (expandedPlaylist != null) {
		            	Intent result = new Intent();
        				result.setAction((getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"));
        				result.addCategory(Intent.CATEGORY_DEFAULT);
        				currentPlaylist = expandedPlaylist;
        				result.putExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        				broadcaster.sendBroadcast(result);
            		}
        			if (saveAfterExpanding) {
        				savePlaylist(expandedPlaylist, saveToFileName);
        			}
            	} else {
            		// The id was captured before expansion, so the error names the playlist that
            		// failed to expand.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
            	}
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	// savePlaylist checks both the shared playlist and the file name and reports
            	// ERROR_SAVING if either is missing.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

	/**
	 * A new expander replaces the field, so a cancel can reach it. It copies currentIndex,
	 * repeatMode, order and position from the source, so the expanded playlist keeps the same
	 * playback state. It then expands with the four string arrays read in full and builds the
	 * result.
	 */
	private Playlist expandPlaylist(Playlist playlist,
			final Resources resources, final int filesArrayId,
			final int titlesArrayId, final int descriptionsArrayId,
			final int trackTypesArrayId) {
		Playlist expandedPlaylist;
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		if (expander != null) {
			String[] files = resources.getStringArray(filesArrayId);
			String[] titles = resources.getStringArray(titlesArrayId);
			String[] descriptions = resources
					.getStringArray(descriptionsArrayId);
			String[] trackTypes = resources
					.getStringArray(trackTypesArrayId);
			expander.currentIndex = playlist.currentIndex;
			expander.repeatMode = playlist.repeatMode;
			expander.order = playlist.order;
			expander.position = playlist.position;
			expandedPlaylist = expander.expand(files,
					titles, descriptions,
					trackTypes)
					.build();
		} else {
			expandedPlaylist = null;
		}
		return expandedPlaylist;
	}

    /**
     * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled load also returns null but leaves the status at LOADING for the
     * caller to replace. The loader goes into the field before load starts, so a cancel can mark
     * it during the load.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
    	Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before the read, so age is measured from when this load
				// began.
				long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// Cancelled or failed loads return null; a failure sets ERROR_LOADING, and the caller
				// reports a cancel.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long age = startTime - loader.lastModified;
				// For example, with maxAge 86400000, start 1000000000 and lastModified 900000000,
				// age is 100000000, which exceeds maxAge, so the result is STALE. A negative age,
				// meaning lastModified is later than the start, is also treated as stale, and a
				// maxAge of 0 or less skips this check.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// FRESH is set and AudioService notified only once the playlist exists; storing it
				// in currentPlaylist is left to the caller.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

	/**
	 * Missing input is reported as ERROR_SAVING before any loader is created.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist == null || fileName == null || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(fileName, null);
    		return;
    	}
    	// SAVING is set before the loader field is replaced, so if onDestroy runs during the save
    	// it leaves this loader alone.
    	setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
        	Intent result = new Intent();
			result.setAction((getActionPrefix() + "broadcast.PLAYLIST_SAVED"));
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.FILENAME", fileName);
			broadcaster.sendBroadcast(result);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(fileName, null);
		}
	}

	/**
	 * The status is stored in memory and in preferences. commit writes synchronously, so a
	 * getStatus call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
    
    /**
     * Returns UNKNOWN until a status has been written. Because the value is persisted, it outlives
     * this service instance. PlaylistStatus.valueOf throws IllegalArgumentException if the stored
     * string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
        		PREFS_NAME,
        		Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			localStatus = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return localStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other helpers, this reads the persisted status, so an activity can check progress
     * without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING
    		|| status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Builds an explicit LOAD intent for this service. The max age of 0 turns off the staleness
	 * check, so any existing file is loaded no matter how old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent((getActionPrefix() + "action.LOAD"), null, context, Audio493116_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.FILENAME", fileName);
		loadIntent.putExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Every error broadcast carries the current status name, which is how receivers tell a cancel
	 * from a failure. The file name and the id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction((getActionPrefix() + "broadcast.ERROR"));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.FILENAME", fileName);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev804224.app927803." + "PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}

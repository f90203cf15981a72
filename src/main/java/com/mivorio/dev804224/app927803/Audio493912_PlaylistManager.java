/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. The static currentPlaylist
 * links the actions: LOAD and EXPAND replace it before they broadcast, EXPAND needs it set first
 * (by LOAD or setPlaylist), and SAVE writes it out. Each step records a PlaylistStatus in
 * SharedPreferences, so other components can poll it through getStatus without a service instance.
 * CANCEL is handled in onStartCommand on the main thread, because the worker queue would only
 * reach it after the current job.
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
 * This is a background service that loads, expands and saves playlists
 * in a background thread and reports the results through local broadcasts.
 */
public class Audio493912_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
     * stays UNKNOWN until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Replaced on every load or save so that main-thread cancellation reaches the instance in use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set at the start of each expansion so that CANCEL or onDestroy can stop it partway.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once CANCEL sets this it is never reset, so any LOAD or EXPAND this instance handles
	 * afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives this service instance and is shared with every caller in the process.
	 */
	private static Playlist currentPlaylist;
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
    public Audio493912_PlaylistManager() {
        super("Audio493912_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Must be ready before onHandleIntent runs, because every result and error goes out
    	// through it.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * An in-flight load is cancelled, but a save (status SAVING) is left to finish; an active
     * expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Notify the loader
		if (status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
		
		// Notify the expander
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
    }
    
    /**
     * This runs on the main thread before the intent is queued, so CANCEL acts at once on the
     * running job instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	String action = intent.getAction();
	    	if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
		        // Notify the loader
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				// Notify the expander
				if (expander != null)
					expander.cancel();
				stopSelf();
	    	}
    	}
    	// CANCEL is still passed on and queued; onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * See {@link IntentService}
     * 
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null)
    		return;
    	
    	String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
			// The default is 24 hours (24*60*60*1000 = 86,400,000 ms); createLoadIntent passes 0
			// instead, which turns the age check off.
			long maxAgeMillis = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 24*60*60*1000L);
			
			if (filename == null || "".equals(filename)) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;    			
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after the load returns and wins over its result, even when a
			// playlist was read.
			if (cancelled
					|| (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())
				) {
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result means not found, stale or failed; the STATUS extra set by loadPlaylist
			// tells which.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
				broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
			} else if (playlist != null) {
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        // Set before broadcasting, so receivers that call getPlaylist see the new
		        // playlist.
		        currentPlaylist = playlist;
                broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
                broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
		        broadcaster.sendBroadcast(broadcastIntent);
			}

	    } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		Playlist playlist;
    		
    		// Read once into a local, because setPlaylist can replace the static field
    		// during expansion.
    		Playlist unexpandedPlaylist = currentPlaylist;
    		if (unexpandedPlaylist == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
    		}
    		String unexpandedId = unexpandedPlaylist.id;
    		
			// All four ids must be supplied, because 0 is not a valid resource id and
			// getStringArray would throw.
			int filesRes = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
			int titlesRes = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
			int descriptionsRes = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
			int trackTypesRes = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
			String savePath = intent.getStringExtra(getExtraPrefix() + "FILENAME");
			// A missing FILENAME extra passes this test; savePlaylist then rejects the null path
			// and reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(savePath) 
					&& intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);
			
			// Checked before the expansion starts; the expander's own cancel flag is checked again
			// afterwards.
			if (cancelled) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			} else if (unexpandedPlaylist == null) {
				playlist = null;
			} else {
				Resources res = getResources();
				if (res == null) {
					// This should never happen.
					playlist = null;
				} else {
					expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
					if (expander == null) {
						playlist = null;
					} else {
						String[] files = res.getStringArray(filesRes);
						String[] titles = res.getStringArray(titlesRes);
						String[] descriptions = res.getStringArray(descriptionsRes);
						String[] trackTypes = res.getStringArray(trackTypesRes);
						// Only the track arrays come from resources; the other metadata is copied
						// over from the unexpanded playlist.
						expander.description = unexpandedPlaylist.description;
						expander.category = unexpandedPlaylist.category;
						expander.artist = unexpandedPlaylist.artist;
						expander.imageUrl = unexpandedPlaylist.imageUrl;
						Playlist.PlaylistExpander pe = expander.expand(files, titles, descriptions, trackTypes);
						playlist = pe.build();
					}
				}
			}

			// A cancel during expansion discards the result, even when a playlist was built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedId);
				return;
			}
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpandedId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				if (unexpandedPlaylist != null) {
					// The listener receives the unexpanded playlist, not the expanded result.
					AudioService.onPlaylistExpanded(unexpandedPlaylist);
				}
			}
			
			if (playlist != null) {
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        // Replaced before broadcasting, as in LOAD, so receivers calling getPlaylist see
		        // the expanded playlist.
		        currentPlaylist = playlist;
		        broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
		        broadcaster.sendBroadcast(broadcastIntent);
			}
			
			// The save runs after the broadcast, so the status moves from EXPANDED to SAVING and
			// then to SAVED or ERROR_SAVING.
			if (playlist != null && saveAfterExpanding)
				savePlaylist(playlist, savePath);
			
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
        	// Writes whatever currentPlaylist holds; with a null playlist, savePlaylist reports
        	// ERROR_SAVING.
        	savePlaylist(currentPlaylist, intent.getStringExtra(getExtraPrefix() + "FILENAME"));
        		
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancelling is handled in onStartCommand, nothing to do here
		}
    }
    
	/**
	 * Returns a playlist only when the load succeeds and is fresh enough, and sets the status to
	 * FRESH, STALE, NOT_FOUND or ERROR_LOADING; after a cancel the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long playlistMaxAgeInMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
        if (loader != null) {
			try {
				// The time is taken before the load, so time spent reading does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - loader.lastModified;
					// With max 86,400,000 and a file saved 25 hours ago, age is 90,000,000, so the
					// playlist is STALE; a negative age (a timestamp in the future) is stale too,
					// and a max of 0 or less skips the check.
					if (playlistMaxAgeInMillis > 0L && (age < 0 || age > playlistMaxAgeInMillis)) {
						// Playlist is too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
				        // The listener is told before the caller broadcasts PLAYLIST_LOADED.
				        AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// There is no saved playlist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String saveFilename) {
		if (playlist != null && saveFilename != null && !"".equals(saveFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);
		        Intent intent = new Intent();
		        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(getExtraPrefix() + "FILENAME", saveFilename);
		        broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFilename, null);
	}
    
	/**
	 * The status goes into the field and also into SharedPreferences; commit writes synchronously,
	 * so getStatus from another component sees it immediately.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// The preferences file name is the action prefix minus its trailing dot, for example
		// "...Audio493912.PlaylistManager".
		SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (sp  != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Reads SharedPreferences rather than the field, so it works with no service instance and
	 * returns UNKNOWN if no status was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper activity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = activity.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 disables the staleness check, so any saved playlist that loads is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, 
				context, Audio493912_PlaylistManager.class);
		intent.putExtra(getExtraPrefix() + "FILENAME", filename);
		intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Carries the current status so receivers can tell why the job failed; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + "STATUS", status.name());
        if (filename != null)
        	intent.putExtra(getExtraPrefix() + "FILENAME", filename);
        if (playlistId != null)
        	intent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev804224.app927803.Audio493912.PlaylistManager.";
	}

	// Intent extras use a prefix without the audio activity's name
	private static String getExtraPrefix() {
		return "com.mivorio.dev804224.app927803.PlaylistManager.extra.";
	}
}

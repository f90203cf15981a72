/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the intent action. A successful load or
 * expand replaces the static currentPlaylist, which setPlaylist and getPlaylist share with the
 * rest of the package. Every status change goes through setStatus, which mirrors it into a private
 * preferences file so the static helpers can read it from other components. ACTION_CANCEL is acted
 * on in onStartCommand on the main thread, so it reaches the volatile store, expander and
 * cancelled fields while queued work is still running.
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

public class Audio493968_PlaylistManager extends IntentService {
	// Playlist.
	private static Playlist currentPlaylist = null;
	
	// Object used to load or save.
	private volatile Playlist.PlaylistLoader store = null;
	
	// Object used to expand a playlist.
	private volatile Playlist.PlaylistExpander expander = null;
	
	// Broadcast manager.
	private LocalBroadcastManager broadcastManager = null;
	
	// Status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Cancellation.
	private volatile boolean cancelled = false;
	
	// Basic action prefix.
	private static final String ACTION_PREFIX = "com.mivorio.dev804224.app927803.Audio493968.PlaylistManager.";

	// Actions.
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcasts.
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * LOADED carries the file name and playlist id, NOT_LOADED carries the status and file name,
	 * EXPANDED carries the playlist id, SAVED carries the file name, and ERROR carries the status
	 * plus whichever of file name or id is known.
	 */
	public static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

	// Parameters.
	public static final String EXTRA_PREFIX = "com.mivorio.dev804224.app927803.PlaylistManager.extra.";
	public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	public static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	/**
	 * Age limit in milliseconds. A value of zero or below turns off the staleness check, and a
	 * missing extra means one day.
	 */
	public static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * These four extras are ids of string array resources that the expand action reads and passes
	 * to the expander in this order: files, titles, descriptions, track types.
	 */
	public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * This flag is honoured only when FILENAME_EXTRA is not an empty string.
	 */
	public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Millisecs in one day.
	public static final long ONE_DAY_MAX_AGE_MILLISECS = 86400000L;

	public Audio493968_PlaylistManager() {
		super("Audio493968_PlaylistManager");
	}
	
	/**
	 * Replaces the package-wide playlist that ACTION_EXPAND starts from and ACTION_SAVE writes
	 * out.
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
		
		// Broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * When the status is SAVING, the store is left alone so the save can finish writing. Any other
	 * load or save is marked cancelled, and a running or pending expansion is cancelled in every
	 * case.
	 */
	@Override
	public void onDestroy() {
		// Signal cancellation of any load, expand or save operation.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				// Cancel a running load or save.
				if (store.isLoading() || store.isSaving())
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		
		super.onDestroy();
	}

    /**
     * This runs on the main thread before the intent is queued. The cancelled flag is never reset,
     * so a load or expand handled later by this same instance also ends as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	if (ACTION_CANCEL.equals(intent.getAction())) {
	    		// Cancel any load, expand or save operation.
	    		cancelled = true;
	    		if (store != null)
	    			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		if (expander != null)
	    			expander.cancel();
	    		stopSelf();
	        }
    	}
    	
        // The cancel intent is still queued here, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);
				// Intents built by createLoadIntent pass 0, so their loads skip the age check.
				final long maxAgeMillisecs = 
						intent.getLongExtra(MAX_AGE_EXTRA, 
								ONE_DAY_MAX_AGE_MILLISECS);
				
				// A null or empty name gives ERROR_LOADING and an error broadcast carrying
				// whatever name was given.
				if (fileName != null && !"".equals(fileName)) {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
					
					// Cancellation is checked after loadPlaylist returns, so a playlist that was
					// read successfully is still discarded if a cancel arrived meanwhile. An
					// expander cancelled by an earlier expand also counts here.
					if (cancelled || (store != null && store.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					else if (loadedPlaylist != null) {
						// Loaded:
						if (loadedPlaylist != null) {
							// Broadcast success.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast goes out, so a
							// receiver calling getPlaylist sees the new one.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, 
									loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Not loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(STATUS_EXTRA, status.name());
						broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// No file name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// This takes a local snapshot, so a later setPlaylist cannot change which
				// playlist is expanded.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					String currentPlaylistId = originalPlaylist.id;
					
					// Each resource id is 0 when its extra is missing.
					int filesResourceId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResourceId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypeResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					
					String storeFileName = intent.getStringExtra(FILENAME_EXTRA);
					// A null name passes the empty check, so save follows the flag alone.
					// savePlaylist then rejects the null name with ERROR_SAVING.
					boolean save = (!"".equals(storeFileName) && 
							intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// A new expander replaces the field, so that onDestroy and
							// ACTION_CANCEL reach the expansion now running.
							expander = 
								new Playlist.PlaylistExpander(originalPlaylist.id, 
										originalPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypesAsStrings = resources.getStringArray(trackTypeResourceId);
								
								// Copy the stream settings to the expander.
								expander.shoutcastInfo = originalPlaylist.shoutcastInfo;
								expander.shoutcastStreamInfo = originalPlaylist.shoutcastStreamInfo;
								expander.userAgent = originalPlaylist.userAgent;
								expander.referer = originalPlaylist.referer;
								
								expandedPlaylist = expander.expand(files, titles, 
										descriptions, trackTypesAsStrings).build();
							}
						}
					}
					// This is checked after expand() returns, so a cancel that arrives
					// mid-expansion discards the built playlist.
					if (expander != null && expander.isCancelled()) {
						// Cancelled during.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					else if (expandedPlaylist != null) {
						// Expanded:
						setStatus(PlaylistStatus.EXPANDED);
						
						// Let the audio service know the playlist was expanded.
						AudioService.onPlaylistExpanded(originalPlaylist);
						
						if (expandedPlaylist != null) {
							// Broadcast success.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// AudioService.onPlaylistExpanded was given the original playlist.
							// Only after that call does the shared reference switch to the
							// expanded one.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, 
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Save after expanding?
						if (save) {
							// The save sends its own SAVED or ERROR broadcast after the EXPANDED
							// one, and moves the status on from EXPANDED.
							savePlaylist(expandedPlaylist, storeFileName);
						}
					}
					else {
						// Not expanded.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else {
					// With no current playlist, the error broadcast has neither a file name nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// savePlaylist does its own checks on the playlist and name, and reports failure
				// itself.
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);
				
				// Save the current playlist under the given file name.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loaded and is fresh. Otherwise it returns null, and
	 * the status it leaves (STALE, NOT_FOUND or ERROR_LOADING) tells the caller why.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		
		// Load, saving status as we do so.
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before load, so age is measured from when the load started.
				long now = System.currentTimeMillis();

				// FileNotFoundException maps to NOT_FOUND and any other IOException to
				// ERROR_LOADING. Its catch must come before the IOException catch because it is a
				// subclass.
				store.load(this, fileName);
				// If the store was cancelled, neither branch runs. The status stays LOADING and
				// null is returned, and the caller then sees isCancelled.
				if (!store.isCancelled() && !store.hasFailed()) {
					// Not cancelled.
					long age = now - store.lastModified;
					
					// For example, with a one-day limit of 86400000 and a file modified two days
					// ago, age is 172800000, which is over the limit, so the result is STALE. A
					// negative age, meaning a modification time later than now, is also stale.
					if (maxAgeMillisecs > 0L && 
							(age < 0L || (age > maxAgeMillisecs))) {
						// Stale.
						setStatus(PlaylistStatus.STALE);
						newPlaylist = null;
					}
					else {
						// Fresh.
						newPlaylist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the load before the caller sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
				else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// Not found.
				setStatus(PlaylistStatus.NOT_FOUND);
				newPlaylist = null;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				
				// Other error.
				setStatus(PlaylistStatus.ERROR_LOADING);
				newPlaylist = null;
			}
		}
		
		return newPlaylist;
	}
	
	/**
	 * Success means only that store.save returned without throwing. A null playlist, or a null or
	 * empty name, skips the save and falls through to the ERROR_SAVING broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		Boolean savedSuccessfully = Boolean.FALSE;
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
		
			// Save.
			store = new Playlist.PlaylistLoader(playlist);
			// The field now holds the saving loader, so a cancel reaches this save. onDestroy
			// leaves it alone because the status is SAVING.
			if (store != null) {
				try {
					store.save(this, fileName);
					// The flag is set before the broadcast, so a failure while broadcasting does
					// not also send an error.
					savedSuccessfully = Boolean.TRUE;
					
					// Saved:
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		if (!savedSuccessfully.booleanValue()) {
			// Error.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The preferences file is named after ACTION_PREFIX without its trailing dot, matching
	 * getStatus. commit writes synchronously, so the status is stored before this returns.
	 */
	private void setStatus(final PlaylistStatus _status) {
		status = _status;
		
		// Save to preferences.
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.
				substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", _status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/*
	 * Singleton service helpers.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been written, for example before the service first
	 * ran.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus fetchedStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = 
				contextWrapper.getSharedPreferences(ACTION_PREFIX.
						substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				fetchedStatus = 
					PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return fetchedStatus;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A caller can use this to avoid starting work while a save or expansion is recorded as in
	 * progress.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 disables the staleness check, so the file loads however old it is.
	 */
	static Intent createLoadIntent(final Context context, 
			final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio493968_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, fileName);
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}
	
	/**
	 * The status sent is read from the field, so each caller sets the failure status before
	 * calling this.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}

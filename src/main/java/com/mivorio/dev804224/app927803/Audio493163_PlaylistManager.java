/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a static playlist that other classes read through getPlaylist. Each
 * request updates a status that is held in a field and also written to shared preferences, so the
 * static getters can read it from any context. Outcomes go out as local broadcasts: loaded, not
 * loaded, expanded, saved, or an error that carries the status name. A cancel intent is caught in
 * onStartCommand on the main thread, and it flags the service, the loader and the expander so that
 * the running request reports a cancelled status.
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

public class Audio493163_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = "com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev804224.app927803.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev804224.app927803.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev804224.app927803.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev804224.app927803.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev804224.app927803.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev804224.app927803.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev804224.app927803.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_STATUS = "com.mivorio.dev804224.app927803.PlaylistManager.extra.STATUS";
    
	/**
	 * Shared across service instances; it is replaced only after a successful load or expand, and
	 * it is the input that EXPAND and SAVE read.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile; this
	 * in-memory copy also supplies the status name placed in broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and each save, so it refers to the most recent file operation;
	 * onStartCommand and onDestroy mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared in this class, so once set it turns every later
	 * load and expand handled by this instance into a cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * Shared prefix of every ACTION_ and BROADCAST_ string, so receivers can match them without
	 * the private constants.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.";
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio493163_PlaylistManager() {
		super("Audio493163_PlaylistManager");
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
    @Override
    public void onDestroy() {
		// While a save is in progress the loader is left unflagged; otherwise a loader that is
		// still loading or saving is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isLoading() || loader.isSaving())) {
	    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    	}
		}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before queued intents reach
		// onHandleIntent, so a cancel takes effect while an earlier request is still running.
		if (intent != null) {
	    	String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;	
	        	}
	        	if (expander != null) {
	        		expander.cancel();	
	        	}
	        	this.stopSelf();
	    	}
		}
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) when the extra is
            	// absent; createLoadIntent sends 0, which turns the age check off.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS , 24 * 60 * 60 * 1000);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
           		Playlist playlist = loadPlaylist(filename, maxAge);
        		// Cancellation is judged after loading ends: the service flag, the loader, or an
        		// expander left over from an earlier expand can each turn the outcome into
        		// CANCELLED_LOADING and discard any playlist.
        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        		} else {
        			// Without a cancellation, a null playlist means not found, stale or failed;
        			// the broadcast carries whichever status loadPlaylist set, for example STALE.
        			if (playlist == null) {
        				Intent notloaded = new Intent();
                        notloaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notloaded.putExtra(EXTRA_STATUS, status.name());
                        notloaded.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notloaded);
        			} else {
        				if (playlist != null) {
        					Intent listloaded = new Intent();
        					listloaded.setAction(BROADCAST_PLAYLIST_LOADED);
        					listloaded.addCategory(Intent.CATEGORY_DEFAULT);
        					// The playlist is stored before the broadcast, so receivers that call
        					// getPlaylist get the new one.
        					currentPlaylist = playlist;
        					listloaded.putExtra(EXTRA_FILENAME, filename);
        					listloaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        					broadcaster.sendBroadcast(listloaded);
        				}
        			}
        		}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist result = null;
            	// Expansion builds on the current static playlist; without one, the request ends
            	// in ERROR_EXPANDING with neither filename nor id.
            	Playlist base = currentPlaylist;
            	if (base != null) {
            	String baseId = base.id;
            	// Each id defaults to 0 when its extra is missing; Resources.getStringArray throws
            	// NotFoundException for an id that does not exist, so callers must supply all
            	// four.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Autosave needs both the flag and a filename that is not empty; savePlaylist
            	// handles a null name itself by reporting ERROR_SAVING.
            	boolean autosave = !"".equals(filename)
            		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	// A cancel that arrived before any work returns at once, with the base id in the
            	// error broadcast.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, baseId);
            		return;
            	} else {
            		if (base == null) {
            			result = null;
            		} else {
            			Resources resources = this.getResources();
            			if (resources == null) {
            				result = null;
            			} else {
    	        			expander = new Playlist.PlaylistExpander(base.id, base.name);
    	        			if (expander != null) {
    		        			String[] files = resources.getStringArray(filesResId);
    		        			String[] titles = resources.getStringArray(titlesResId);
    		        			String[] descriptions = resources.getStringArray(descriptionsResId);
    		        			String[] trackTypes = resources.getStringArray(trackTypesResId);
    		        			// The expander starts from the base playlist's arrays and owner,
    		        			// and then expand is given the four resource arrays; build
    		        			// produces the new playlist.
    		        			expander.files = base.files;
    		        			expander.titles = base.titles;
    		        			expander.descriptions = base.descriptions;
    		        			expander.trackTypes = base.trackTypes;
    		        			expander.ownerClassName = base.ownerClassName;
    		        			result = expander.expand(files, titles, descriptions, trackTypes).build();
    	        			}
            			}
            		}
            	}
            	// A cancellation during expand takes precedence over any result that was built.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, baseId);
            	} else {
                	if (result != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		// AudioService receives the base playlist, not the result, and is told
                		// before currentPlaylist is replaced.
                		AudioService.onPlaylistExpanded(base);
                		
                		if (result != null) {
        					Intent expanded = new Intent();
        					expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
        					expanded.addCategory(Intent.CATEGORY_DEFAULT);
        	        		// Stored before the broadcast so that receivers calling getPlaylist
        	        		// get the expanded playlist.
        	        		currentPlaylist  = result;
        					expanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
        					broadcaster.sendBroadcast(expanded);
        				}
                		
                		// Autosave writes the expanded result, so the status moves from EXPANDED
                		// to SAVING and then to SAVED or ERROR_SAVING.
                		if (autosave) {
                			savePlaylist(result, filename);
                		}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, baseId);
                	}
            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whichever playlist is current; if none is current, the request ends in
            	// ERROR_SAVING.
            	Playlist base = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(base, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of this
				// call.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load that has not failed leaves the status at LOADING and returns
				// null; onHandleIntent then reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastModified = loader.lastModified;
					long age = now - lastModified;
					// A maxAge of 0 or less accepts any age; otherwise the file must not be dated
					// in the future and must be at most maxAge old. Example: with maxAge
					// 86,400,000, a file modified 25 hours (90,000,000 ms) earlier is STALE and
					// the result is null.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
			        	result = loader.getPlaylist(this);
			
			        	setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
			        	setStatus(PlaylistStatus.STALE);					
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null) {
    		if (filename != null && !"".equals(filename)) {
            	// Set again here because an autosave arrives with the status EXPANDED.
            	setStatus(PlaylistStatus.SAVING);
    			// Replaces the loader field, so a cancel from onStartCommand targets this save.
    			loader = new Playlist.PlaylistLoader(playlist);
    			if (loader == null) {
    				return;
    			}
    			try {
    				loader.save(this, filename);
                	setStatus(PlaylistStatus.SAVED);
            		Intent saved = new Intent();
        			saved.setAction(BROADCAST_PLAYLIST_SAVED);
        			saved.addCategory(Intent.CATEGORY_DEFAULT);
        			saved.putExtra(EXTRA_FILENAME, filename);
        			broadcaster.sendBroadcast(saved);
        			// Returning here skips the shared error path below, which handles a null
        			// playlist, a null or empty name and an IOException alike.
        			return;
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// Written with commit, which writes synchronously, so getStatus sees the new value once
		// this returns.
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev804224.app927803.Audio493163.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
    
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// UNKNOWN is returned when no status has ever been stored.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev804224.app927803.Audio493163.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String name = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// Throws IllegalArgumentException if doesn't match.
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}
    
	static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

	/**
	 * These checks read the stored status, not the field, so they work without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING
    		|| status == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING
    		|| status == PlaylistStatus.EXPANDING;
    }
    
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio493163_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age
		// loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}
    
    private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which failure or cancellation caused the error; the
		// filename and id are added only when they are not null.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(error);
    }

}

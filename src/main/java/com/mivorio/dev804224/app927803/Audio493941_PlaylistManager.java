/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step's PlaylistStatus both in a volatile field and in private SharedPreferences,
 * and reports results through LocalBroadcastManager. A cancel intent is caught in onStartCommand
 * on the main thread, so it can flag the running loader or expander while onHandleIntent is still
 * busy. Loading stores its result in the static loadedPlaylist, which an expand then reads as its
 * base and replaces with the expanded list, and a save writes whatever loadedPlaylist holds. Other
 * components read progress through the static getStatus helpers without binding to the service.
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

public class Audio493941_PlaylistManager extends IntentService {
/** Playlist Manager service responsable for Loading, Expanding and Saving Playlists  */

private static String actionPrefix = "com.mivorio.dev804224.app927803.Audio493941.PlaylistManager.";

public static String getActionPrefix() { return actionPrefix; }

private LocalBroadcastManager broadcaster;

/** Actions handled by Playlist Manager **/

private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

/** Broadcast Actions broadcast by Playlist Manager **/

public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
public static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";

public static final String EXTRA_FILENAME = "com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME";
public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev804224.app927803.PlaylistManager.extra.PLAYLIST_ID";
public static final String EXTRA_STATUS = "com.mivorio.dev804224.app927803.PlaylistManager.extra.STATUS";
public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev804224.app927803.PlaylistManager.extra.FILES_RES_ID";
public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev804224.app927803.PlaylistManager.extra.TITLES_RES_ID";
public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev804224.app927803.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev804224.app927803.PlaylistManager.extra.TRACK_TYPES_RES_ID";
public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev804224.app927803.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
/**
 * Computed in int arithmetic: 24*60*60*1000 = 86,400,000, well under Integer.MAX_VALUE, so nothing
 * overflows before the value widens to long.
 */
public static final long EXTRA_MAX_AGE_MILLISECS_DEFAULT = 24*60*60*1000;	// 24 hours
public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev804224.app927803.PlaylistManager.extra.MAX_AGE_MILLISECS";

public static final String PREFERENCE_FILENAME = "com.mivorio.dev804224.app927803.Audio493941.PlaylistManager";
public static final String PREFERENCE_STATUS = "STATUS";

/**
 * Static so the playlist outlives each service instance; the IntentService stops once its queue
 * empties, and a later expand or save in the same process still finds what the last load left
 * here.
 */
private static Playlist loadedPlaylist = null;

/**
 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
 * onHandleIntent writes them on the worker thread.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
private volatile Playlist.PlaylistLoader playlistIo;
private volatile Playlist.PlaylistExpander playlistExpander;
/**
 * Set only by a cancel intent and never cleared, so it stays true for the rest of this instance's
 * life.
 */
private volatile boolean cancelled;

public Audio493941_PlaylistManager() {
	super("Audio493941_PlaylistManager");
}

static void setPlaylist(Playlist playlist) {
	loadedPlaylist = playlist;
}

static Playlist getPlaylist() {
	return loadedPlaylist;
}

@Override
public void onCreate() {
	super.onCreate();
	broadcaster = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
	// A loader is marked CANCELLED only when status is not SAVING, so a save that is under way
	// when the service is destroyed is left to finish.
	if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isLoading() || playlistIo.isSaving()))
		playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		playlistExpander.cancel();
	super.onDestroy();
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	// Handled here because a cancel queued behind the running request would only reach
	// onHandleIntent after that request finished. The intent still goes to super and is queued,
	// but onHandleIntent matches no branch for it and does nothing.
	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
		cancelled = true;
		if (playlistIo != null)
			playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (playlistExpander != null)
			playlistExpander.cancel();
		stopSelf();
	}
	return super.onStartCommand(intent, flags, startId);
}

@Override
protected void onHandleIntent(Intent intent) {
	Playlist playlist = null;
	if (intent != null) {
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

			// Persisted before any check, so isLoadingOrExpanding reports true for the whole
			// request.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_MAX_AGE_MILLISECS_DEFAULT);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// When this returns null, status already says why: NOT_FOUND, STALE, ERROR_LOADING, or
			// still LOADING after a cancel.
			playlist = loadPlaylist(filename, maxAgeMillis);

			// Any of the three cancel signals turns the result into CANCELLED_LOADING, even if a
			// playlist was read.
			if (cancelled || (playlistIo != null && playlistIo.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Example: with a max age of 86,400,000 and a file saved 25 hours ago, loadPlaylist
			// sets STALE and returns null, so this broadcast carries STATUS "STALE" and the
			// filename.
			if (playlist == null) {
				Intent errorIntent = new Intent();
				errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				errorIntent.putExtra(EXTRA_STATUS, status.name());
				errorIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(errorIntent);
				return;
			}

			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast so receivers can read it through getPlaylist.
				loadedPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}

			return;

		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);

			// Read once into a local so the whole expand works on one playlist even if the static
			// field is replaced meanwhile.
			Playlist basePlaylist = loadedPlaylist;
			if (basePlaylist != null) {
				String basePlaylistId = basePlaylist.id;
				// A missing extra gives 0, which getStringArray below rejects with
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test; savePlaylist then rejects it with
				// ERROR_SAVING after the expanded broadcast has gone out.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;

				} else if (basePlaylist != null) {
					Resources res = this.getResources();

					if (res != null) {
						// Kept in a field so a cancel intent or onDestroy can reach the expander
						// while expand runs; the base playlist's artist, image, album and
						// description are copied onto it before expanding.
						playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
	
							playlistExpander.artist = basePlaylist.artist;
							playlistExpander.imageUrl = basePlaylist.imageUrl;
							playlistExpander.album = basePlaylist.album;
							playlistExpander.description = basePlaylist.description;
	
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();

						}
					}
				}

				// A cancelled expander wins over any playlist it built, so a partly expanded list
				// is never published.
				if (playlistExpander != null && playlistExpander.isCancelled()) {						
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets the base playlist before the expanded one is published.
					AudioService.onPlaylistExpanded(basePlaylist);

					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the base playlist before broadcasting, so receivers that call
						// getPlaylist get the expanded one.
						loadedPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}

					// Status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}

			} else {
				// Expanding needs an earlier successful load; with no base playlist it fails at
				// once.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			return;

		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			// Saves the playlist last loaded or expanded in this process; a null one ends in
			// ERROR_SAVING.
			playlist = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}
	}
}

/**
 * Returns the playlist only when the loader finished, was not cancelled and the file is fresh
 * enough; otherwise null, with status set to explain, except that a cancel leaves it at LOADING.
 * Fresh playlists are also handed to AudioService.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	Playlist playlist = null;
	playlistIo = new Playlist.PlaylistLoader();
	if (playlistIo != null) {
		try {
			// Taken before the read, so age counts from when the request started.
			long loadTime = System.currentTimeMillis();
			playlistIo.load(this, filename);
			if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
				if (playlistIo.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long playlistAge = loadTime - playlistIo.lastModified;
			// A max age of 0 or less turns the check off. A negative age, from a modification time
			// later than loadTime, counts as stale just like one above the limit.
			if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
				// Exclude/Skip stale Playlists
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = playlistIo.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist); // AudioService gets the successfully loaded playlist
			}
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
 * Validates its arguments, writes through a new loader wrapping the playlist, then broadcasts
 * SAVED or an error carrying the filename.
 */
private void savePlaylist(Playlist playlist, String filename) {
	if (playlist == null || filename == null || "".equals(filename)) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	setStatus(PlaylistStatus.SAVING);
	// Stored in playlistIo so a cancel intent can mark it CANCELLED during the write.
	playlistIo = new Playlist.PlaylistLoader(playlist);
	if (playlistIo == null)
		return;
	try {
		playlistIo.save(this, filename);		
		setStatus(PlaylistStatus.SAVED);							
		
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	} catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_SAVING);							
		broadcastError(filename, null);
	}
}

/**
 * commit writes synchronously, so a getStatus call from another component right afterwards reads
 * the new value; the field copy feeds the STATUS extra of broadcasts.
 */
private void setStatus(PlaylistStatus status) {
	this.status = status;
	SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
	if (prefs != null) {
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor != null) {
			prefsEditor.putString(PREFERENCE_STATUS, status.name());
			prefsEditor.commit();
		}
	}
}

/**
 * Reads the persisted status, so it works with no running service; UNKNOWN when nothing was ever
 * stored.
 */
static PlaylistStatus getStatus(ContextWrapper ctx) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
	if (prefs != null && prefs.contains(PREFERENCE_STATUS))
		status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
	return status;
}

static boolean isExpanding(ContextWrapper ctx) {
	PlaylistStatus status = getStatus(ctx);
	return status == PlaylistStatus.EXPANDING;
}

static boolean isLoadingOrExpanding(ContextWrapper ctx) {
	PlaylistStatus status = getStatus(ctx);
	return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
}

static boolean isSavingOrExpanding(ContextWrapper ctx) {
	PlaylistStatus status = getStatus(ctx);
	return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
}

/**
 * Sets max age to 0, which turns off the staleness check in loadPlaylist, so any saved playlist
 * loads however old it is.
 */
static Intent createLoadIntent(Context ctx, String filename) {
	Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio493941_PlaylistManager.class);
	loadIntent.putExtra(EXTRA_FILENAME, filename);
	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return loadIntent;
}

/**
 * The STATUS extra comes from the field, so callers set status first; filename and playlist id are
 * added only when non-null.
 */
private void broadcastError(String filename, String playlistID) {
	Intent errorIntent = new Intent();
	errorIntent.setAction(BROADCAST_ERROR);
	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	errorIntent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null)
		errorIntent.putExtra(EXTRA_FILENAME, filename);
	if (playlistID != null)
		errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
	broadcaster.sendBroadcast(errorIntent);
}

}

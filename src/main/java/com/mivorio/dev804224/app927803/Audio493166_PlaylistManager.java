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
 * An {@link IntentService} that loads, expands and saves playlists<br />
 * The current playlist is kept in private static memory, which can be accessed through static methods.<br />
 * The execution status is persisted in shared preferences and can be read with getStatus().
 */
public class Audio493166_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread. onDestroy uses it to decide whether the file
	 * task may be cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by the cancel action and read by the worker between steps. Nothing
	 * shown here resets it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/** cached broadcast manager */
	private LocalBroadcastManager broadcastManager;
	/** helper task used to load or save the playlist file */
	private volatile Playlist.PlaylistLoader fileTask;
	/** helper task used to expand the playlist */
	private volatile Playlist.PlaylistExpander expander;
	/** static memory for the currently loaded and expanded playlist */
	private static Playlist currentPlaylist;

	public Audio493166_PlaylistManager() {
		super("Audio493166_PlaylistManager");
	}

	/**
	 * set the current playlist memory
	 */
	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * get the current playlist memory
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * setup: get the broadcast manager
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * teardown: cancel pending or running tasks, leaving the file task running while saving
	 */
	@Override
	public void onDestroy() {
		// A running save is deliberately not cancelled, so the write can finish after the service
		// is destroyed. The expander is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING) {
			if(fileTask != null) {
				if(fileTask.isLoading() || fileTask.isSaving()) {
					fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * handle the cancel action immediately: the tasks are cancelled and the service is stopped
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// Cancel must be handled here: IntentService runs one intent at a time, so in
			// onHandleIntent it would only arrive after the work it should stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super, which is why onHandleIntent sees it again
		// and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * action to load a local playlist
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * action to expand a local playlist and possibly save the resulting playlist
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/**
	 * action to save the currently loaded memory playlist
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/**
	 * action to cancel all actions
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * extra for the local filename
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME";
	/**
	 * extra for the maximum age in milliseconds to load a local playlist
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev804224.app927803.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * extra for the resource id of the string files array
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev804224.app927803.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * extra for the resource id of the string titles array
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev804224.app927803.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * extra for the resource id of the string descriptions array
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev804224.app927803.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * extra for the resource id of the string tracktypes array
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev804224.app927803.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * extra for the playlist status
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev804224.app927803.PlaylistManager.extra.STATUS";
	/**
	 * extra to indicate that a playlist should be saved after expanding
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev804224.app927803.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * extra for the locally unique playlist id
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev804224.app927803.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * broadcast that a playlist has been saved to disk
	 */
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * broadcast that the playlist is expanded and ready for use
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * broadcast that the playlist is loaded from disk
	 */
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * broadcast that the playlist is not loaded from disk
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * broadcast that some action failed
	 */
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * switch to different intent actions
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				handleActionLoad(filename, maxAgeMillis);
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				handleActionExpand(intent);
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				handleActionSave(intent);
			} else if (ACTION_CANCEL.equals(action)) {
				// already handled in onStartCommand
			}
		}
	}

	/**
	 * handle actionSave in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionSave(Intent intent) {
		// just saving the currently loaded playlist to a local filename
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(currentPlaylist, filename);
	}

	/**
	 * load a local playlist file, rejecting it when older than the maximum age
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		fileTask = new Playlist.PlaylistLoader();
		if(fileTask != null) {
			try {
				// The time is taken before reading, so the time spent reading does not add to the
				// file age.
				long currentTime = System.currentTimeMillis();
				fileTask.load(this, filename);
				if(!fileTask.isCancelled() && !fileTask.hasFailed()) {
					long fileAgeMillis = currentTime - fileTask.lastModified;
					// Example: with maxAgeMillis 86400000, a file modified 90000000 ms ago is
					// STALE. A negative age means the modification time is in the future, which is
					// also STALE.
					if(maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
						p = fileTask.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
					else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
				else if(fileTask.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * handle actionLoad in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionLoad(String filename, long maxAgeMillis) {
		if(filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		Playlist p = loadPlaylist(filename, maxAgeMillis);
		// A cancel from any source wins, even if a playlist was loaded.
		if(!cancelled && !(fileTask != null && fileTask.isCancelled()) && !(expander != null && expander.isCancelled())) {
			if(p != null) {
				if(p != null) {
					// publish (broadcast)
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending, so receivers that call getPlaylist see the new
					// playlist.
					setPlaylist(p);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Receivers learn the reason from the status: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else {
			updateStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
	}

	/**
	 * handle actionExpand in the provided background thread with the provided
	 * parameters: Will save the resulting expanded playlist if asked to.
	 */
	private void handleActionExpand(Intent intent) {
		// Read once into a local so a concurrent setPlaylist cannot swap the playlist in the
		// middle of an expansion.
		Playlist current = currentPlaylist;
		if(current == null) {
			updateStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		Playlist p = null;
		String playlistId = current.id;
		// All four array ids are required. A missing extra gives 0, which is not a valid resource
		// id, and getStringArray then throws Resources.NotFoundException, which is not caught
		// here.
		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A save needs both the flag and a filename. A null filename passes this test, but
		// savePlaylist then reports ERROR_SAVING.
		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		if(cancelled) {
			// cancelled before even launching the expander
			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, current.id);
			return;
		}
		else if(current != null) {
			Resources res = getResources();
			if(res != null) {
				expander = new Playlist.PlaylistExpander(current.id, current.name);
				if(expander != null) {
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					expander.description = current.description;
					expander.artist = current.artist;
					expander.imageUrl = current.imageUrl;
					expander.link = current.link;
					p = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		if(expander != null && expander.isCancelled()) {
			// cancelled during expansion
			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		}
		else if(p != null) {
			updateStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(current);	// playlist has probably changed
			if(p != null) {
				// publish (broadcast)
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before sending, so receivers that call getPlaylist get the expanded
				// playlist.
				setPlaylist(p);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			// The save comes after publishing, so the expanded playlist is in use even if the save
			// fails. A failed save sends its own error broadcast.
			if(saveAfterExpanding) {
				savePlaylist(p, filename);
			}
		}
		else {
			updateStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}

	/**
	 * Writes p to filename. It broadcasts PLAYLIST_SAVED only after save returns normally. A null
	 * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean success = false;
		if(p != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(p);
			if(fileTask != null) {
				try {
					fileTask.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					success = true;
					// publish (broadcast) if saved at least
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		if(!success) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * read playlist status in preferences
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has ever been stored. valueOf throws
		// IllegalArgumentException if the stored name is no longer an PlaylistStatus constant, so
		// renaming a constant breaks values already saved.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Kept in preferences so any component can read the status without a reference to the
		// running service.
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(PREFERENCE_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * quick check if expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * quick check if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * quick check if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * create an explicit intent for loading the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio493166_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 turns off the age check, so loads started through this intent accept the
		// file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * save key status in its own preferences file
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				// commit writes synchronously on the worker thread, so getStatus sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * get the prefix of the actions and broadcasts
	 */
	public static String getActionPrefix() {
		// Every action and broadcast name starts with this prefix, so changing it changes what
		// receivers must match.
		return "com.mivorio.dev804224.app927803.Audio493166.PlaylistManager.";
	}

	/**
	 * persist even after the service is gone
	 */
	private static final String SHARED_PREFERENCES_FILE_NAME = "com.mivorio.dev804224.app927803.Audio493166.PlaylistManager";
	/**
	 * persisted playlist status preference
	 */
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * broadcast generic error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends whatever status was last set, so callers set the error status before calling
		// this method.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}

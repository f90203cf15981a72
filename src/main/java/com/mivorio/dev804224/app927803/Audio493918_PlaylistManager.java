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
 * IntentService that loads, expands and saves the shared playlist one intent at a time on its
 * worker thread. Results go out as local broadcasts, and each status change is also written to
 * shared preferences.
 */
public class Audio493918_PlaylistManager extends IntentService {

	public Audio493918_PlaylistManager()
	{
		super("Audio493918_PlaylistManager");
	}

	// Note - the current playlist is static so that it is shared by all instances of the PlaylistManager
	private static Playlist currentPlaylist;

	/**
	 * Set the current playlist - this can be a playlist that has been loaded from disk
	 *  or a playlist from expanded playlist items
	 *
	 * @param playlist New current playlist
	 */
	static void setPlaylist(Playlist playlist)
	{
		// Set the new playlist
		currentPlaylist = playlist;
	}

	/**
	 * Get the current playlist - Must return the playlist currently loaded (or expanded)
	 *
	 * @return Current playlist
	 */
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	/* Keeps a reference to the currently executing file loader task, if one exists. */
	private volatile Playlist.PlaylistLoader fileLoader;
	/* Keeps a reference to the currently executing list builder task, if one exists. */
	private volatile Playlist.PlaylistExpander expander;
	/* Set when a cancel action is received to tell background work to stop. */
	private volatile boolean cancelled;
	/* Current status of the PlaylistManager, also persisted to the shared preferences */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Broadcast manager used to send broadcast messages as formal intents
	private LocalBroadcastManager broadcastManager;

	// Lifecycle
	// --------------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
        // A pending or running load is marked cancelled so its result is dropped. While the status
        // is SAVING the file task is left alone, so a save underway can finish.
        if(status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
            fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel can take effect while
	 * an earlier intent is still being handled in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intented called upon to cancel
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel any active tasks and stop the service
			cancelled = true;
			// The cancelled flag stays set for the life of this instance; a new instance starts
			// with it false.
			if (fileLoader != null)
				fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Intent handling
	// --------------------------------------------------------------------------------------------------------------------
	private static final String ACTION_PREFIX = "com.mivorio.dev804224.app927803.Audio493918.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	/**
	 * The trailing dot means a prefix match covers only names under this prefix, such as
	 * ".action.LOAD" and ".broadcast.ERROR".
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX + ".";
	}

	static final String EXTRA_PREFIX = "com.mivorio.dev804224.app927803.PlaylistManager";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	// Whenever an action intent is received, this method is called (on a background thread)
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		if (ACTION_LOAD.equals(intent.getAction())) {
			// Attempt to load playlist file
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 86400000 ms (24 hours) applies only when the sender omits the extra.
			// createLoadIntent always passes 0, which turns the age check off.
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			Playlist playlist = null;

			// A null or empty filename fails with ERROR_LOADING before any file task is created.
			if (filename != null && !"".equals(filename)) {
				// Load the playlist file
				playlist = loadPlaylist(filename, maxAgeMilliseconds);
			} else {
				// A filename must be provided
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Check if canceled or if another load or expand task started
			if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					Intent response = new Intent();
					response.setAction(BROADCAST_PLAYLIST_LOADED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist becomes current before the broadcast, so receivers calling
					// getPlaylist see the new one.
					currentPlaylist = playlist;
					response.putExtra(EXTRA_FILENAME, filename);
					response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(response);
				}
			} else {
				// There was no error, but playlist could not be loaded
				Intent response = new Intent();
				response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				response.addCategory(Intent.CATEGORY_DEFAULT);
				response.putExtra(EXTRA_STATUS, status.name());
				response.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(response);
			}

		} else if (ACTION_EXPAND.equals(intent.getAction())) {
			// Attempt to expand a playlist
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			// Work on the playlist that was current when expanding started
			Playlist sourcePlaylist = currentPlaylist;

			if (sourcePlaylist != null) {
				String playlistId = sourcePlaylist.id;

				// All four resource ids must be supplied; the default 0 is not a valid resource
				// id, and getStringArray throws for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off, whatever the flag says.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); // Must be passed in when filename is present

				// Check if canceled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					if (sourcePlaylist != null) {
						// Build the list of files from the resources
						Resources resources = getResources();

						if (resources != null) {
							// Get a new builder for the current playlist
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

							if (expander != null) {
								// Create new playlist from the resource arrays
								String[] rawFiles = resources.getStringArray(filesResId);
								String[] rawTitles = resources.getStringArray(titlesResId);
								String[] rawDescriptions = resources.getStringArray(descriptionsResId);
								String[] rawTrackTypes = resources.getStringArray(trackTypesResId);
								expander.artist = sourcePlaylist.artist;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.album = sourcePlaylist.album;
								expander.genre = sourcePlaylist.genre;
								playlist = expander.expand(rawFiles, rawTitles, rawDescriptions, rawTrackTypes).build();
							}
						}
					}
				}

				// Check if canceled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						// Playlist sucessfully expanded
						setStatus(PlaylistStatus.EXPANDED);

						// Let the audio service know the previous playlist has been expanded
						AudioService.onPlaylistExpanded(sourcePlaylist);

						if (playlist != null) {
							Intent response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_EXPANDED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(response);
						}

						// Save playlist to disk (if saveAfterExpanding = true)
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else {
				// With no current playlist there is neither a filename nor an id to report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(intent.getAction())) {
			setStatus(PlaylistStatus.SAVING);

			// Save a playlist
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel is a no-op
			// Actual cancellation is done in onStartCommand, which is always called first when an intent is to be started
		}
	}

	// Load the internal file specified by filename containing a playlist. The maximum age
	// of the file can be set via the maxAge parameter; a file older than that (or with a
	// timestamp in the future) is reported as stale and not loaded. A maxAge of 0 or less
	// disables the age check.
	// -- --------------------------------------------------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist newPlaylist = null;

		// Create a new PlaylistLoader to load the playlist from file
		fileLoader = new Playlist.PlaylistLoader();

		if (fileLoader != null) {
			try {
				// The time is taken before reading, so the time spent loading does not count
				// toward the file's age.
				long loadStart = System.currentTimeMillis();
				// Try to load the playlist from file
				fileLoader.load(this, filename);

				// Only use the loaded data if the task was neither cancelled nor failed
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					// Calculate the age of the playlist - If it's too old (and a max age is
					// provided) then don't use it
					long age = loadStart - fileLoader.lastModified;
					// Example: maxAge 86400000 and a file written 25 hours earlier gives age
					// 90000000, which is STALE. A negative age, from a future timestamp, is STALE
					// as well.
					if (maxAge > 0
							&& (age < 0 || age > maxAge)) {
						// File is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Let the audio service know a playlist was loaded
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				} else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// Be tolerant for missing Playlist files - Fail silently
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// An IOError occurred
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Create a file task that will save the playlist to file
			fileLoader = new Playlist.PlaylistLoader(playlist);

			// If the loader has been created...
			if (fileLoader != null) {
				try {
					// Try to save the file
					fileLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					// Generate an event indicating that playlist was saved
					Intent response = new Intent();
					response.setAction(BROADCAST_PLAYLIST_SAVED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(response);

					// Exit method
					return;

				} catch (IOException e) {
					// An I/O error occurred, so indicate that no file was saved
					e.printStackTrace();
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during the
		// save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	// Status
	// --------------------------------------------------------------------------------------------------------------------

	private void setStatus(PlaylistStatus status) {
		// Update the in memory status stored in the instance
		this.status = status;

		// Persist the status in the shared preferences
		SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);

		if (preferences != null) {
			// Update the preferences
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	// Return the current status of the playlist manager from preferences
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read the persisted status (may be missing on first run)
		SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS")) {
			// Read preference data
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN
					.name()));
		}

		return status;
	}

	/**
	 * These helpers read the persisted status, so they report the last value written even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Intent creation methods
	// --------------------------------------------------------------------------------------------------------------------

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio493918_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check, so an existing file loads however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Broadcast an error carrying the current status
	private void broadcastError(String filename, String playlistId)
	{
		Intent response = new Intent();
		response.setAction(BROADCAST_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			response.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(response);
	}
}

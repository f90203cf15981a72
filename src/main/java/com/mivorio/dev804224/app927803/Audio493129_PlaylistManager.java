/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the job from the intent's action. Each step records its progress through setStatus,
 * which stores a PlaylistStatus in a private preferences file so the static getStatus helpers can
 * read it from any ContextWrapper. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. A loaded or expanded playlist is held in the static currentPlaylist,
 * which later expand and save requests read, so a load or setPlaylist must come first. Cancel
 * intents are handled in onStartCommand on the main thread, setting flags that the worker checks
 * after each step.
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

public class Audio493129_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Written by the worker thread in loadPlaylist and savePlaylist, read on the main thread in
	 * onDestroy and onStartCommand, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader storage;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * setPlaylist and getPlaylist in the same process.
	 */
	private static Playlist currentPlaylist;
	static void setPlaylist(final Playlist currentPlaylist) {
		Audio493129_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;


	public Audio493129_PlaylistManager() {
		super("Audio493129_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running the loader is left alone, so destroying the service does not cut
		// a save short.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isLoading() || storage.isSaving()) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs before the intent is queued, so a cancel reaches a job already running on the
			// worker; super.onStartCommand still queues it, and onHandleIntent then does nothing
			// for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With the extra absent the limit is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms;
			// createLoadIntent always sends 0 instead.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			// A null or empty filename skips loading and reports ERROR_LOADING at once.
			if ((filename != null) && (! "".equals(filename))) {
				final Playlist playlist = loadPlaylist(filename,maxAge);
				// Cancellation is checked before success, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled
						|| ((storage != null) && ( storage.isCancelled()))
						|| ((expander != null) && ( expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS,status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = currentPlaylist;
			if (playlist != null) {
				final String playlistId = playlist.id;
				// A missing resource id arrives as 0, and getStringArray(0) throws
				// Resources.NotFoundException, so callers must supply all four array ids.
				final int urlsRes = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
				final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, because "".equals(null) is false, but
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean save = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlist.id);
					return;
				} else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);
						if (expander != null) {
							final String[] urls = res.getStringArray(urlsRes);
							final String[] titles = res.getStringArray(titlesRes);
							final String[] descriptions = res.getStringArray(descriptionsRes);
							final String[] types = res.getStringArray(typesRes);
							// Carries the playlist's playback state (index, repeat mode, order,
							// position) into the expanded copy.
							expander.currentIndex = playlist.currentIndex;
							expander.repeatMode = playlist.repeatMode;
							expander.order = playlist.order;
							expander.position = playlist.position;
							expanded = expander.expand(urls,titles,descriptions,types).build();
						}
					}
				}

				if ((expander != null) && ( expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expanded != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the stored one before the broadcast is
						// sent, so receivers calling getPlaylist see it.
						currentPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID,expanded.id);
						broadcaster.sendBroadcast(broadcast);
					}
					if (save) {
						savePlaylist(expanded,filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist,filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Returns null unless the load succeeds and the file is fresh enough; the cause is left in
	 * status as STALE, NOT_FOUND or ERROR_LOADING. A cancelled load sets no status here and leaves
	 * the reporting to the caller's cancel check.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before load, so reading time does not add to the age.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				if ((! storage.isCancelled()) && (! storage.hasFailed())) {
					// Example: maxAge 86,400,000 and a file written two hours earlier gives age
					// 7,200,000, which is accepted as FRESH; a lastModified later than now gives a
					// negative age, which counts as STALE.
					final long age = now - storage.lastModified;
					// A non-positive maximum age accepts a playlist of any age
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fne) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success returns early after broadcasting PLAYLIST_SAVED; a null playlist, null or empty
	 * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (! "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing storage lets onDestroy see this loader, which it skips while status is
			// SAVING.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				return;
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the stored status is current before the next step or
		// broadcast.
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE,Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS,status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet; the stored string is always an enum name
	 * written by setStatus, so valueOf can parse it.
	 */
	static PlaylistStatus getStatus(final ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_FILE,Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING ;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
	}

	static boolean isSavingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio493129_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return APP_PREFIX + "Audio493129.PlaylistManager.";
	}

	private static final String APP_PREFIX = "com.mivorio.dev804224.app927803.";
	private static final String PREFERENCES_FILE = "com.mivorio.dev804224.app927803.Audio493129.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * getActionPrefix reads APP_PREFIX, a compile-time constant, so it is already set when this
	 * static field is initialised.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Activity to service
	public static final String EXTRA_FILENAME = APP_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = APP_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = APP_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = APP_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = APP_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Service-to-activity
	public static final String EXTRA_STATUS = APP_PREFIX + "PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = APP_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * The status extra is whatever the caller set just before; filename and playlist id are added
	 * only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS,status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		broadcaster.sendBroadcast(i);
	}


}

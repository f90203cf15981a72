/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread. It reports each outcome as a local broadcast and writes every status change to
 * SharedPreferences, where the static getStatus helpers read it. LOAD reads a file into the static
 * currentPlaylist, EXPAND builds an expanded playlist from currentPlaylist and can chain into a
 * save, and SAVE writes currentPlaylist, so EXPAND and SAVE need a prior LOAD or setPlaylist.
 * CANCEL is caught in onStartCommand so it can flag the loader and expander while a job is still
 * running.
 */
package com.mivorio.dev804224.app927803;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio493957_PlaylistManager extends IntentService {

  /**
   * Request actions; these and the broadcast actions below all begin with getActionPrefix(), while
   * the EXTRA_ keys do not.
   */
  static final String ACTION_LOAD = "com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND = "com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE = "com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL = "com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.action.CANCEL";

  /**
   * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app's process
   * see them; ACTION_ERROR and ACTION_PLAYLIST_NOT_LOADED carry EXTRA_STATUS with the status at
   * send time.
   */
  static final String ACTION_PLAYLIST_LOADED =
      "com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String ACTION_PLAYLIST_NOT_LOADED =
      "com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String ACTION_PLAYLIST_EXPANDED =
      "com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String ACTION_PLAYLIST_SAVED =
      "com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String ACTION_ERROR = "com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.broadcast.ERROR";

  /**
   * A LOAD request without EXTRA_MAX_AGE_MILLISECS gets a one-day limit, and each _RES_ID extra
   * defaults to 0, so EXPAND callers must pass all four string-array ids.
   */
  static final String EXTRA_FILENAME = "com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev804224.app927803.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev804224.app927803.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_STATUS = "com.mivorio.dev804224.app927803.PlaylistManager.extra.STATUS";
  static final String EXTRA_FILES_RES_ID = "com.mivorio.dev804224.app927803.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev804224.app927803.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.mivorio.dev804224.app927803.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.mivorio.dev804224.app927803.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.mivorio.dev804224.app927803.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Preference file holding the last status under PREF_STATUS; it outlives the service, so the
   * static queries below still answer after the service has stopped.
   */
  static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev804224.app927803.Audio493957.PlaylistManager";
  static final String PREF_STATUS = "STATUS";

  public Audio493957_PlaylistManager() {
    super("Audio493957_PlaylistManager");
  }

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Volatile because onStartCommand and onDestroy touch these on the main thread while
   * onHandleIntent replaces them on the worker thread; loading and saving both reassign
   * playlistLoader, so a cancel reaches whichever ran last.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Only ever set to true, never cleared here, so every later LOAD or EXPAND handled by the same
   * service instance ends as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Static so the playlist survives this service being destroyed between requests; LOAD and EXPAND
   * replace it before broadcasting, so a receiver calling getPlaylist() sees the new one.
   */
  private static Playlist currentPlaylist;

  static void setPlaylist(Playlist playlist) {
    Audio493957_PlaylistManager.currentPlaylist = playlist;
  }

  static Playlist getPlaylist() {
    return Audio493957_PlaylistManager.currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // This is how we setup the interface for sending events to whoever may be listening.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // During a save the loader is left alone so the file write is not marked cancelled; otherwise
    // a loading or saving loader is flagged CANCELLED.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }

    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Handled here because onStartCommand runs on the main thread as soon as the intent arrives,
      // whereas onHandleIntent would only see it after the current job finishes.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null) {
          playlistExpander.cancel();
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
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default applies only when the extra is absent; createLoadIntent passes 0,
        // which turns the age check off.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // A null or empty filename goes straight to ERROR_LOADING without creating a loader.
        if (filename != null && !"".equals(filename)) {
          // Load the playlist, but don't expand it at this stage.  Expansion should be done on request.
          final Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);

          // Stop here if loading or expanding was cancelled.
          boolean interrupted = cancelled;
          // Checked after loading returns, so a cancel wins even when a playlist was read; the
          // expander checked is the one left by an earlier EXPAND.
          if (!interrupted) {
            interrupted = playlistLoader != null && playlistLoader.isCancelled();
          }
          if (!interrupted) {
            interrupted = playlistExpander != null && playlistExpander.isCancelled();
          }

          if (!interrupted) {
            if (playlist != null) {
              // Set currentPlaylist and broadcast success.
              if (playlist != null) {
                Intent intentPlaylistLoaded = new Intent();
                intentPlaylistLoaded.setAction(ACTION_PLAYLIST_LOADED);
                intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;

                intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                localBroadcastManager.sendBroadcast(intentPlaylistLoaded);
              }
            } else {
              // Broadcast whatever the current status is.
              Intent intentPlaylistNotLoaded = new Intent();
              intentPlaylistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
              intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

              // Carries the status loadPlaylistFile left, for example STALE, NOT_FOUND or
              // ERROR_LOADING.
              intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
              intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);

              localBroadcastManager.sendBroadcast(intentPlaylistNotLoaded);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        String playlistId = null;

        final Playlist playlist = currentPlaylist;

        if (playlist != null) {
          playlistId = playlist.id;

          final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, so with the flag set savePlaylist receives null and
          // reports ERROR_SAVING; an empty filename turns saving off.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist expandedPlaylist = null;

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            // Expand the currentPlaylist.
            final Resources res = this.getResources();
            if (res != null) {
              // A new expander for each request, stored in the field so CANCEL and onDestroy can
              // stop it while expand() runs.
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (playlistExpander != null) {
                final String[] filesArray = res.getStringArray(filesArrayId);
                final String[] titlesArray = res.getStringArray(titlesArrayId);
                final String[] descriptionsArray =
                    res.getStringArray(descriptionsArrayId);
                final String[] trackTypesArray = res.getStringArray(trackTypesArrayId);

                // Copying these keeps the loaded playlist's source, filter, sort order and options
                // on the expanded result.
                playlistExpander.source = playlist.source;
                playlistExpander.filter = playlist.filter;
                playlistExpander.sortOrder = playlist.sortOrder;
                playlistExpander.options = playlist.options;

                expandedPlaylist = playlistExpander.expand(filesArray, titlesArray,
                    descriptionsArray, trackTypesArray)
                    .build();
              }
            }
          }

          // Cancellation is tested before the result, so a cancelled expansion reports
          // CANCELLED_EXPANDING even when expand() returned a playlist.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(playlist);

            if (expandedPlaylist != null) {
              Intent intentPlaylistExpanded = new Intent();
              intentPlaylistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
              intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = expandedPlaylist;

              intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

              localBroadcastManager.sendBroadcast(intentPlaylistExpanded);
            }

            // Save the expanded playlist if necessary.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null currentPlaylist or a missing filename ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        return; // this should be handled by onStartCommand()
      }
    }
  }

  /**
   * Returns the playlist only when it was read, not cancelled, not failed and not stale; any other
   * path returns null, and a cancel leaves the caller's LOADING status in place.
   */
  private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
    playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;

    if (playlistLoader != null) {
      try {
        // Time is taken before reading so the load itself does not add to the file's measured age.
        final long now = System.currentTimeMillis();

        // Read the playlist file.
        playlistLoader.load(this, filename);
        // A failure sets ERROR_LOADING; a cancel leaves the status to the caller.
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
          if (playlistLoader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }

        // Check the file's age and treat it as stale if it is older than allowed.
        long modifiedAgeMillis = now - playlistLoader.lastModified;
        // A limit of 0 or less disables the check. With a limit of 86,400,000 ms, a file modified
        // 25 hours ago has age 90,000,000 and is STALE; a modification time in the future gives a
        // negative age and is STALE too.
        if (maxAgeMillis > 0 && (modifiedAgeMillis < 0 || modifiedAgeMillis > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }

        // Return the playlist as read, without expanding it.
        playlist = playlistLoader.getPlaylist(this);

        setStatus(PlaylistStatus.FRESH);

        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to report
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio493957_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * A null playlist, a null or empty filename or an IOException all end as ERROR_SAVING with an
   * error broadcast; only a completed save sends ACTION_PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;

    if (playlist != null && filename != null && !"".equals(filename)) {
      // Set again because EXPAND calls this right after setting EXPANDED, and onDestroy looks for
      // SAVING to spare the write.
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);

      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);

          setStatus(PlaylistStatus.SAVED);

          Intent intentPlaylistSaved = new Intent();
          intentPlaylistSaved.setAction(ACTION_PLAYLIST_SAVED);
          intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);

          intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);

          localBroadcastManager.sendBroadcast(intentPlaylistSaved);

          saved = true;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, newStatus.name());
        // commit() writes synchronously, so a getStatus call right after this already sees the new
        // value; every caller runs on the worker thread.
        editor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    // UNKNOWN when nothing has been stored; the preference is read on each call, so callers need
    // no connection to the service.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intentError = new Intent();
    intentError.setAction(ACTION_ERROR);
    intentError.addCategory(Intent.CATEGORY_DEFAULT);

    // Filename and playlist id are added only when known, so receivers must check whether those
    // extras are present.
    intentError.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intentError.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    localBroadcastManager.sendBroadcast(intentError);
  }

  /**
   * Shared prefix of every ACTION_ constant, usable to match any of this service's actions.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.";
  }
}

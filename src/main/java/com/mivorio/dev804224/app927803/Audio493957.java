/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * mirroring its state in a control bar with play and pause, previous and next, a seek bar, time
 * texts, and shuffle and repeat icons. The playlist is either built at once from resource arrays
 * or, when it is expandable, loaded from or expanded into a JSON file by
 * Audio493957_PlaylistManager. That manager's broadcasts replace the `playlist` field and pass it
 * on to the service. onStart binds the service and registers three local receivers, and onStop
 * saves the playlist, unbinds, unregisters and clears the references, so the two must stay paired.
 * Context-menu entries open track info dialogs, share text, set ringtones through a write-settings
 * then storage permission chain, and start download or cache operations. Shuffle and repeat
 * choices live in shared preferences and are read back on every access.
 */
package com.mivorio.dev804224.app927803;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, which is why refreshPlaylistView passes `this` three times to the
 * PlaylistAdapter constructor.
 */
public class Audio493957 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private static boolean isEnabled = true;

	/**
	 * -1 means not resolved yet; onCreate fills it from AppInfo.getAppId, and the share actions
	 * pass it to AppInfo.getAppName to build the fallback text.
	 */
	int appColor = -1;

	/**
	 * Set only by onToolbarSwatchReady when a real swatch arrives (anything but -1), and then used
	 * as the background of the inflated music controls.
	 */
	private int toolbarSwatchColor;

	/**
	 * A single checker shared by every instance, created once in the static block when the class
	 * loads.
	 */
	private static MivorioActivity.ReachabilityChecker reachabilityChecker;

	static {
		reachabilityChecker = new MivorioActivity.ReachabilityChecker();
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker, with the key "material", whether the parent activity can be
		// reached.
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Supplies the candidate parent class names from a string-array resource instead of
		// hard-coding them.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio493957_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		// The layout must hold R.id.recycler, because onCreate uses it with no null check, plus
		// the music_controls stub and the ad container.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Runs when the base class signals a delayed ad load and fills the same contentAdLayout
		// container that onCreate also loads into.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Builds the screen: inflates the controls, wires the buttons, restores saved dialog and title
	 * state, reads the auto-play request, and then either builds the playlist, asks the manager to
	 * load it, or waits for a manager job that is already running.
	 */
	@Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, because onStart registers all three receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio493957_activity_title);

		// The controls are inflated from a stub. If the stub is gone, as after an earlier
		// inflation, findViewById returns null and this block is skipped.
		ViewStub musicStubControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicStubControls != null) {
			musicStubControls.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id it has in the music_controls layout
			// instead of being given the stub's id.
			musicStubControls.setInflatedId(View.NO_ID);
			if (musicStubControls.inflate() == null) {
				musicStubControls.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because setPlayButtonsVisible toggles them
		// often; the null check keeps a reference that is already set.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Previous, next, shuffle and repeat are not kept in fields; applyToolbarColors and the
		// icon updaters look them up again each time.
		final ImageButton prev_button = (ImageButton) findViewById(R.id.prev);
		if (prev_button != null) {
			prev_button.setOnClickListener(this);
		}

		final ImageButton next_button = (ImageButton) findViewById(R.id.next);
		if (next_button != null) {
			next_button.setOnClickListener(this);
		}

		final ImageButton shuffle_button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle_button != null) {
			shuffle_button.setOnClickListener(this);
		}

		final ImageButton repeat_button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat_button != null) {
			repeat_button.setOnClickListener(this);
		}

		// Fixed size lets the RecyclerView skip relayout of itself when adapter contents change;
		// rows are laid out vertically by the linear manager.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// These two flags remember whether a track info dialog was open or being fetched before
		// recreation, and they feed the cache-age choice below.
		boolean savedShowingTrackInfo = false;
		boolean savedGettingTrackInfo = false;

		// Resolved only while still at the -1 sentinel.
		if (appColor == -1) {
			appColor = AppInfo.getAppId(this);
		}

		// The keys here must match those written in onSaveInstanceState exactly, including
		// "LastBad7Html" and "StartProgressWhenActionReady".
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			savedShowingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			savedGettingTrackInfo = gettingTrackInfo != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Putting the saved title back at once keeps the control bar from flashing the default
			// text before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// AutoPlayTrack defaults to -1, meaning no track; a value of 0 or more is consumed by
		// refreshPlaylistView or onServiceConnected once both the playlist and the service exist.
		final Intent taskIntent = getIntent();
		if (taskIntent != null) {
			autoPlayTrack = taskIntent.getIntExtra("AutoPlayTrack", -1);
			taskIntent.getBooleanExtra("fromNotification", false);
		}
		// When true, refreshPlaylistView and onServiceConnected start track 0; it begins false on
		// every creation.
		pendingAutoPlay = false;

		// Three paths: if the manager is idle and the playlist is expandable, a load is requested;
		// if it is not expandable, the playlist is built here; if the manager is busy, its pending
		// broadcast will deliver the playlist.
		if (!Audio493957_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio493957_track_types, R.array.Audio493957_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A cache age of 0 is passed when a track info dialog was open or being fetched,
				// otherwise 86400000 ms, which is 24 hours. Example: savedGettingTrackInfo is
				// true, so the call is loadPlaylist(0).
				loadPlaylist(showingTrackInfo || savedShowingTrackInfo || savedGettingTrackInfo ? 0 : 86400000);
			} else {
				// Builds the playlist on this thread from the four parallel resource arrays
				// (files, titles, descriptions, types), applies the stored shuffle and repeat
				// modes, and shows it at once, with no manager round trip.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio493957/playlist_927803_804224_493957";
				final Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Audio493957_track_files, R.array.Audio493957_track_titles, R.array.Audio493957_track_descriptions, R.array.Audio493957_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.order = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// A restored instance keeps the expandable flag it saved; only a fresh start
			// recomputes it while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio493957_track_types, R.array.Audio493957_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the manager is expanding, the refresh spinner is requested. Before the options
			// menu exists this only sets startProgressWhenReady, and onCreateOptionsMenu starts
			// the spinner later.
			if (Audio493957_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take its colours from the toolbar theme instead of a
		// swatch.
		applyToolbarColors(-1);
	}

	/**
	 * Picks primaryColor from the swatch, or from the toolbar theme's title colour when swatchRgb
	 * is -1, and derives secondaryColor from the theme. If no toolbar theme attribute resolves,
	 * primary keeps its previous value. As an ARGB int, -1 is opaque white, so a swatch of exactly
	 * that colour is treated as no swatch.
	 */
	private void applyToolbarColors(int swatchRgb) {
		if (swatchRgb == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.primaryColor = ThemeUtils.getTitleColor(ThemeUtils.getThemeContext(this, toolbarTheme));
			}
		} else {
			this.primaryColor = swatchRgb;
		}

		// Secondary defaults to primary and is only changed when a toolbar theme is available to
		// derive it from.
		this.secondaryColor = this.primaryColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarTheme), this.primaryColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView imageViewPrev = (ImageView) findViewById(R.id.prev);
		if (imageViewPrev != null) {
			imageViewPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageViewNext = (ImageView) findViewById(R.id.next);
		if (imageViewNext != null) {
			imageViewNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the secondary colour; updateShuffleIcon and updateRepeatIcon
		// switch them to primary when a mode is active.
		ImageView imageViewShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageViewShuffle != null) {
			imageViewShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageViewRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageViewRepeat != null) {
			imageViewRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * Called by the base class once toolbar colours are known. The swatch colours the controls
	 * background, and customThemeSwatch, which may be -1, chooses the icon and text colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int customThemeSwatch) {
		// -1 means no swatch, so the background is left as the layout set it.
		if (swatch != -1) {
			this.toolbarSwatchColor = swatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColors(customThemeSwatch);
	}

	/**
	 * Always returns "audio_event", since the literal is lower-cased and a fixed suffix is added.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * Reads the player type, binds the audio service if it is neither bound nor binding, registers
     * the receivers that are not already registered, and brings the controls up to date.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so that a second onStart, or playTrack, does
        // not bind again while the first bind is pending.
        if (!serviceBound && !serviceBinding) {
	        serviceBinding = true;
            final Intent serviceIntent = new Intent("com.mivorio.dev804224.app927803.audio.action.START", null, this, AudioService.class);
	        serviceIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and nulls it, so each start registers it exactly once.
        if (audioServiceReceiver == null) {
        	final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev804224.app927803.broadcast.STATE_CHANGED");
        	intentFilter.addAction("com.mivorio.dev804224.app927803.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.mivorio.dev804224.app927803.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.mivorio.dev804224.app927803.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.mivorio.dev804224.app927803.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
        }
	    if (ringtoneReceiver == null) {
		    final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_SET");
		    ringtoneFilter.addAction("com.mivorio.dev804224.app927803.SetRingtoneService.ERROR");
		    ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null) {
			    localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		    }
	    }
	    if (playlistManagerReceiver == null) {
		    final IntentFilter managerFilter = new IntentFilter("com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    managerFilter.addAction("com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    managerFilter.addAction("com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    managerFilter.addAction("com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    managerFilter.addAction("com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.broadcast.ERROR");
		    managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null) {
			    localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
		    }
	    }
	    // Runs before the service connects as well, and then shows the no-track state, because
	    // audioService is still null on a first start.
	    updatePlaybackUi();
    }

	/**
	 * Only for expandable playlists: an EXPANDED manager status starts a fresh expansion, and a
	 * SAVED status reloads the file with a 24-hour age limit. Other statuses do nothing here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			final PlaylistStatus status = Audio493957_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position and playback state to the activity's private preferences on every
     * pause, so refreshPlaylistView can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
	    savePlaylistState();
	    retainingInstance = false;
    }

	/**
	 * Overridden with an empty body and no super call, so leaving through Home runs nothing here.
	 */
	@Override
	protected void onUserLeaveHint() {

	}

	// Brings the cache state of each playlist track in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before the task runs; doInBackground and onPostExecute dereference it
		 * without a null check.
		 */
		Audio493957 activity;

		/**
		 * Returns a Boolean telling whether any cache entry changed. With an audio service it also
		 * syncs the PLAYING, STREAMING, PAUSED and STOPPED states against the service; without one
		 * it only checks cached files against the disk.
		 */
		@Override
		protected final Object doInBackground(final Object[] objects) {
			boolean anyChanges = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// Entries in the QUEUED state start downloading only while online.
				final boolean downloadAllowed = NetworkState.isOnline();

				if (activity.audioService != null) {
					// audioPlaying is true only when the service holds this playlist; otherwise
					// AudioItem.empty() stands in, so no row counts as the service's current
					// track.
					boolean audioPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem audioItem = audioPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int count = activity.playlist.size();
					for (int idx = 0; idx < count; idx++) {
						// Checked once per track so that cancel(true) from onStop ends the loop
						// early.
						if (isCancelled()) { break; }
						final AudioItem audio = activity.playlist.getItem(idx);
						if (audio != null) {
							final String uriString = audio.uri;
							final boolean audioItemEqual = audio.isSameTrack(audioItem);
							if (activity.cacheService.isTracked(uriString)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
								if (cacheItem.cached) {
									// A cached entry is demoted when it has no file name or when
									// its file is gone from the cache folder. An entry that is
									// still valid does not count as a change.
									if (activity.cacheService == null || (cacheItem.fileName == null || cacheItem.fileName.length() == 0) ||
										!(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
										activity.cacheService.setEntryFlag(uriString, false);
										anyChanges = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
										activity.cacheService.setEntryFlag(uriString, true);
									} else {
										activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
									}
									anyChanges = true;
								}
								// QUEUED entries for remote, non-live tracks are handed to the
								// cache service for download. PLAYING or STREAMING entries that
								// are not the service's current track are marked STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (audio.isRemote() && !audio.type.isLive()) {
										activity.cacheService.download(audio.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!audioPlaying || !audioItemEqual) {
										activity.cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
										anyChanges = true;
									}
								}
							}
							// For the service's current track the status follows the player:
							// STREAMING or PLAYING while it plays, PAUSED while paused, and
							// unchanged otherwise. Each pass during playback counts as a change.
							if (audioPlaying && audioItemEqual) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
									}
									anyChanges = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
									anyChanges = true;
								}
							}
						}
					}
				} else {
					// Without a service, `continue` skips the shared anyChanges assignment, so
					// only demoted cached entries and reconciled DOWNLOADED entries count as
					// changes.
					final int count = activity.playlist.size();
					for (int idx = 0; idx < count; idx++) {
						if (isCancelled()) { break; }
						final AudioItem audio = activity.playlist.getItem(idx);
						if (audio != null) {
							final String uriString = audio.uri;
							if (activity.cacheService.isTracked(uriString)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
								if (cacheItem.cached) {
									if (activity.cacheService == null || (cacheItem.fileName == null || cacheItem.fileName.length() == 0) ||
										!(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
										activity.cacheService.setEntryFlag(uriString, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
										activity.cacheService.setEntryFlag(uriString, true);
									} else {
										activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								anyChanges = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.cacheService;
			}

			// Boxed because the raw AsyncTask type returns Object; onPostExecute unboxes it.
			return new Boolean(anyChanges);
		}

		/**
		 * Refreshes every row only when the task was not cancelled and something changed, since
		 * any row's cache badge may differ.
		 */
		@Override
		protected final void onPostExecute(final Object objChanges) {
			final boolean anyChanges = (Boolean) objChanges;
			if (!isCancelled() && anyChanges && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

    /**
     * Saves the playlist file, cancels the cache sync, unbinds, unregisters every receiver, and
     * drops the cached views so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
	    // The save is skipped while the manager is already saving or expanding.
	    if (playlistExpandable && !Audio493957_PlaylistManager.isSavingOrExpanding(this)) {
		    savePlaylistToFile();
	    }

	    if (cacheSyncTask != null) {
		    cacheSyncTask.cancel(true);
		    cacheSyncTask = null;
	    }

	    // A completed or pending bind is undone here. Both flags are reset so the next onStart
	    // binds again.
	    if (serviceBound || serviceBinding) {
		    unbindService(serviceConnection);
            serviceBound = false;
		    serviceBinding = false;
        }
        // Each unregistered receiver is nulled so that the next onStart registers a new one.
        if (audioServiceReceiver != null) {
	        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
	    if (ringtoneReceiver != null) {
		    localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
	    }
	    if (playlistManagerReceiver != null) {
		    localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		    playlistManagerReceiver = null;
	    }
	    // onServiceConnected starts the blink again if playback is still paused.
	    stopBlinking();
		// Cleared so that setTrackTitle and updatePlaybackUi find the views again after a restart.
		trackTitleView = null;
        seekBar = null;
	    // Also clears startProgressWhenReady, so a spinner request made before the stop is not
	    // replayed on the next menu creation.
	    stopRefreshAnimation();
    }

	/**
	 * Cancels any running metadata fetch and drops the pending item and the service reference
	 * before the base class tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Set true when a configuration-change retain is requested and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Marks that the instance is being retained and returns whatever the base class retains.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Writes the keys that onCreate reads back. gettingTrackInfo is written only while a fetch is
     * pending, and the scroll offset only while the info dialog is showing; onCreate reads the
     * offset with a default of 0.
     */
    @Override
	public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
	    // AudioItem must be Parcelable for this to work; onCreate reads it back with
	    // getParcelable.
	    if (gettingTrackInfo != null) {
		    outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
	    }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live dialog view so that the reader's place in a long
        // description survives rotation.
        if (showingTrackInfo && trackInfoView != null) {
        	final View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
            	trackInfoScrollY = scrollView.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
	    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	    outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outState.putString("StatusText", statusText);
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Ids for the managed dialogs; showDialog, removeDialog, onCreateDialog and onPrepareDialog
	 * must all agree on them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_INFO_FETCH = 3;

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it to the JSON
	 * file afterwards. The result reaches PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio493957_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio493957/playlist_927803_804224_493957";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.order = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The playlist template, holding folder, load mode, order, repeat and owner, goes to the
		// manager through a static setter before startService, because the intent carries only
		// resource ids and the file name.
		Audio493957_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493957_track_files);
		intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493957_track_titles);
		intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493957_track_descriptions);
		intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493957_track_types);
		intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio493957_playlist.json");
		intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Stopped by the receiver on PLAYLIST_EXPANDED or on ERROR_EXPANDING.
		startRefreshAnimation();
	}

	/**
	 * Puts the current playlist into the adapter, scrolls back to the saved row, and handles a
	 * pending auto-play once the service is connected. Without a service, onServiceConnected
	 * handles auto-play later.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created on first use only; afterwards the playlist is swapped in so the
		// RecyclerView keeps its adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio493957));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The "listIndex" value comes from savePlaylistState and defaults to row 0.
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// A requested track plays only if the service is stopped, or paused on a different
		// playlist. Example: autoPlayTrack is 3 and the service is paused on this same playlist,
		// so nothing plays, but the request is still cleared to -1.
		if (playlist != null && audioService != null) {
		    if (autoPlayTrack >= 0) {
			    final Playlist audioPlaylist = audioService.getPlaylist();
			    boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);

		        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
			        playTrack(autoPlayTrack);
		        }

		        // Cleared whether or not it played, so a later refresh never replays it.
		        autoPlayTrack = -1;
		    } else if (pendingAutoPlay) {
		    	final Playlist audioPlaylist = audioService.getPlaylist();
	            boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
		        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
			        playTrack(0);
		        }
		    } else {
		    	return;
		    }
			pendingAutoPlay = false;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
    public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
    }

	/**
	 * Marks the index current on this playlist, then stops early if the adapter has no item there.
	 * recyclerView must be non-null. Otherwise it gives the service this playlist, starts the play
	 * action with TRACK_INDEX, and binds if no bind exists yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) == null) {
			return;
		}
		// The playlist and the start settings are pushed to the service before the play intent, so
		// the intent is applied to this playlist.
		if (audioService != null) {
	        audioService.setPlaylist(playlist);
	        audioService.startIndex = 0;
	        audioService.setAutoPlay(false);

			final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			trackTitleView = null;		// Make sure next time it is checked

			// Starting the service first and then binding with the same intent lets playback begin
			// even though audioService was obtained without an active bind; an already bound
			// service just gets a UI refresh.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
	 * activity-private file that getPreferences uses for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev804224.app927803.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service, the playlist, the icon and the preferences, then
	 * shows the toast if one is given. commit() writes synchronously, so getRepeatMode reads the
	 * new value at once.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Sets the order on this playlist and on the service's playlist, shuffling each for SHUFFLE,
	 * then updates the icon, stores the choice and shows the optional toast.
	 */
	private void setShuffleMode(final Playlist.PlaylistOrder shuffleMode, String toast) {
		if (playlist != null) {
			playlist.order = shuffleMode;
			if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

	    // The service's copy is shuffled only when hasSameOrder reports an order different from
	    // this playlist's, or when this activity has no playlist.
	    Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.order = shuffleMode;
			if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE && (this.playlist != null ? !audioPlaylist.hasSameOrder(this.playlist) : true)) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Reads REPEAT_MODE with a default of OFF. Enum valueOf never returns null, because it throws
	 * on an unknown name, so the fallbacks below are reached only if getPrefs yields null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// Fallback order: this playlist, then the service, then OFF.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode, reading PLAYLIST_MODE with a default of SEQUENTIAL; a stored
	 * name that is not a constant throws from valueOf.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.order;
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaylistOrder();
			} else {
				shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row in the activity's private preferences, along with the
	 * playlist's playback state name and current index when a playlist exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, which occurs with an empty list or when no row fits fully on screen, is
			// stored as 0.
			if (listIndex == RecyclerView.NO_POSITION) { listIndex = 0; }

			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    /**
     * Shows or removes the share and refresh items, keeps a reference to the refresh item so the
     * spinner can be attached, and hands the menu to a three-argument base overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

	    // showShareAction starts true, so the share item is normally pinned to the action bar with
	    // its icon.
	    if (showShareAction) {
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null) {
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (shareItem != null) {
				    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    shareItem.setIcon(R.drawable.ic_share_black_24dp);
			    }
		    }
	    } else {
		    menu.removeItem(R.id.share);
	    }
	    // The refresh item stays only when needRefreshAction is set, meaning expandable playlists.
	    // A spinner requested before the menu existed starts now.
	    if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if (startProgressWhenReady) {
			    startRefreshAnimation();
		    }
	    } else {
		    refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
	    }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	/**
	 * Checks the radio items in the shuffle and repeat submenus from the stored preferences each
	 * time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			final SubMenu submenu = shuffleMode.getSubMenu();
			if (submenu != null) {
				// SEQUENTIAL checks "off"; any other order checks "on".
				final MenuItem optimalItem = submenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (optimalItem != null) {
					optimalItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			final SubMenu submenu = repeatMode.getSubMenu();
			if (submenu != null) {
				final Playlist.RepeatMode currentMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
        		// Example: a stored ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks
        		// repeat_mode_all, and anything else leaves repeat_mode_off.
        		switch (currentMode) {
        		case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
        			break;
        		case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
        			break;
        		default:
        			break;
      		   }

				final MenuItem optimalItem = submenu.findItem(itemId);
				if (optimalItem != null) {
					optimalItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Routes the options items. The shuffle items leave `handled` false, so the base class also
     * sees them, and the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// This item always answers with a "no current track" toast.
		case R.id.goto_current_track:
			final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
			toast.show();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Saves the scroll position first, then starts a full expansion from the resource arrays.
		case R.id.refresh:
			savePlaylistState();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		// Share text comes from the service's now-playing text plus the remote uri of its current
		// item, or else from the playlist's current item through describeTrack, or finally from
		// the app name.
		case R.id.share:
		{
			String mediaString = "";
			// The no-track placeholder text is not shared; only a real title is wrapped in the
			// listening_to string.
			if (audioService != null && audioService.hasTrack()) {
				final String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					mediaString = getString(R.string.listening_to, trackTitle);
				}
				final AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (mediaString.length() > 0) {
						mediaString += " ";
					}
					mediaString += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				mediaString = describeTrack(playlist.getCurrentItem());
			}
			// Empty only when the service path found neither a title nor a remote uri.
			if (mediaString.length() == 0) {
				mediaString = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
			}
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String shareText = mediaString;
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);

			handled = true;
		}
			break;
		// Asks the service to stop through its stop action; without a service the item is still
		// counted as handled.
		case R.id.stop:
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * True only when a service and a playlist both exist and the service holds this same playlist
     * according to isSamePlaylist.
     */
    private boolean isPlayingOurPlaylist() {
    	return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * The menu item id carries the row position and the group id carries the action;
	 * onContextItemSelected decodes both. An invalid position adds no entries.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Group ids 1 to 3 also serve as permission request codes in requestStoragePermission and
	 * onRequestPermissionsResult, so they must not clash with ACTIVITY_PERMISSION_REQUEST (50).
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_PLAY_DOWNLOADED = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_DELETE_CACHED_AUDIO = 13;
	private static final int GROUP_AUDIO_PLAY = 14;
	private static final int GROUP_AUDIO_PLAY_RESUME = 15;
	private static final int GROUP_AUDIO_PAUSE_RESUME = 16;
	private static final int GROUP_AUDIO_STOP = 17;
	private static final int GROUP_RESET_TRACK = 18;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Decodes the position from the item id and the action from the group id. Groups this class
	 * does not know, and position -1, go to the base class.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem menuItem) {
		final int position = menuItem.getItemId();
		// The sound actions first need WRITE_SETTINGS; without it the settings screen is opened
		// and onActivityResult continues with the storage step. With it, the storage permission is
		// checked directly.
		if (position == -1) {  // RecyclerView.NO_POSITION
			return super.onContextItemSelected(menuItem);
		}
		final int groupId = menuItem.getGroupId();
		switch (groupId) {
		case GROUP_RINGTONE:
			if (ringtoneEnabled) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(groupId, position);
				} else {
					requestStoragePermission(groupId, position);
				}
			}
			break;
		case GROUP_NOTIFICATION_SOUND:
			if (notificationSoundEnabled) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(groupId, position);
				} else {
					requestStoragePermission(groupId, position);
				}
			}
			break;
		case GROUP_ALARM_SOUND:
			if (alarmSoundEnabled) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(groupId, position);
				} else {
					requestStoragePermission(groupId, position);
				}
			}
			break;
		case GROUP_SHARE:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String mediaString = describeTrack(audioItem);
						if (mediaString.length() == 0) {
							mediaString = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, mediaString);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Only records the item and shows the progress dialog; the fetch itself starts in
		// onPrepareDialog for DIALOG_INFO_FETCH.
		case GROUP_TRACK_INFO: {
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLive();
					gettingTrackInfo = audioItem;
					showDialog(DIALOG_INFO_FETCH);
				}
			}
		}
		break;
		// Downloads a remote, non-live track and plays it afterwards. A PendingIntent for the
		// service's PLAY action, carrying index, playlist id, manager prefix, title and a
		// playlist-reload intent, is handed to the download request.
		case GROUP_PLAY_DOWNLOADED: {
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
					// A fresh request code from IdGenerator, since PendingIntent matching ignores
					// extras; with a fixed code and flags 0, a later request would reuse the
					// earlier intent with the old track index.
					int uniqueId = IdGenerator.next();
					final Playlist playlistCopy = playlist;
					final String trackTitle = audioItem.title;

					final Intent playIntent = new Intent("com.mivorio.dev804224.app927803.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
					if (playlistCopy != null) {
						playIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_ID", playlistCopy.id);
					}
					playIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_MANAGER_PREFIX", Audio493957_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev804224.app927803.extra.TITLE", trackTitle);
					}

					// Attach a playlist loader, to reload the playlist when the downloaded track is played
					final Intent loadIntent = Audio493957_PlaylistManager.createLoadIntent(this, "Audio493957_playlist.json");
					// Lets the service reload the saved playlist JSON before playing the
					// downloaded track.
					playIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					// Uses the bound cache service when there is one, otherwise an explicit
					// DOWNLOAD service intent carrying the same autoplay PendingIntent.
					final PendingIntent openAndPlayIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);
					if (openAndPlayIntent != null) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri, false, true, openAndPlayIntent);
						} else {
							final Intent downloadIntent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY_INTENT", openAndPlayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(Audio493957.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
			break;
		// Queues a download only for remote, non-live tracks, without autoplay.
		case GROUP_DOWNLOAD:
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri);
					} else {
						final Intent intent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		// Runs only while the cache service is bound, and calls cancelDownload for the row's uri.
		case GROUP_DELETE_CACHED_AUDIO:
			if (playlist != null && cacheService != null) {
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case GROUP_AUDIO_PLAY: {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
		break;
		case GROUP_AUDIO_PLAY_RESUME: {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
		break;
		// Pause and stop act only on the service's current track of this same playlist; any other
		// row is ignored.
		case GROUP_AUDIO_PAUSE_RESUME:
			if (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case GROUP_AUDIO_STOP:
			if (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// For the service's current track it seeks to 0 and zeroes the stored progress; for any
		// other row only the stored progress is zeroed, which needs the cache service. The list is
		// refreshed when either happened.
		case GROUP_RESET_TRACK:
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(position), 0);
					}
					refresh = true;
				} else if (cacheService != null) {
					cacheService.setProgress2(playlist.getUri(position), 0);
					refresh = true;
				}
				if (refresh) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file through the bound cache service or an explicit DELETE intent.
		case GROUP_DELETE_DOWNLOAD:
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Records the sound type and row so the asynchronous callbacks can finish the job, using the
	 * type itself as the request code. If storage permission is already granted, the sound is set
	 * at once and the pending pair is cleared.
	 */
	private void requestStoragePermission(final int type, final int value) {
		pendingPermissionType = type;
		pendingPermissionValue = value;

		// The rationale dialog's positive button requests the permission, while the negative
		// button, any other button and cancel clear the pending pair.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio493957.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingPermissionValue = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingPermissionValue = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// A type other than the three sound groups applies nothing, but the pending pair is
			// still cleared.
			switch (type) {
			case GROUP_RINGTONE:
				setAsSound(value, RingtoneManager.TYPE_RINGTONE);
				break;
			case GROUP_NOTIFICATION_SOUND:
				setAsSound(value, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case GROUP_ALARM_SOUND:
				setAsSound(value, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionValue = -1;
		}
	}

	/**
	 * One listener handles both buttons and tells them apart by the `which` value.
	 */
	private void showPermissionRationale(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * The result carries only the request code, so the row comes from pendingPermissionValue; a
	 * denial or an empty result sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
		case GROUP_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case GROUP_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case GROUP_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Cleared for every request code, including those passed to the base class.
		pendingPermissionType = -1;
		pendingPermissionValue = -1;
	}

	/**
	 * Always shows the explanation first. Its positive button opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult picks up from there.
	 */
	private void requestWriteSettingsPermission(final int type, final int value) {
		pendingPermissionType = type;
		pendingPermissionValue = value;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev804224.app927803"));
							startActivityForResult(intent, ACTIVITY_PERMISSION_REQUEST);
                        break;
					case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionValue = -1;
                    break;
				}
			}
			},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionValue = -1;
					}
				});
	}

	/**
	 * Adapts a stream-status task to onTrackInfoFetched. The tag argument is ignored, and an error
	 * is passed on as the empty info object.
	 */
	class ShoutcastTaskListener implements MetadataTaskCallback {
		AudioItem item;

		ShoutcastTaskListener(final AudioItem audioItem) {
			this.item = audioItem;
		}

		@Override
		public void onTrackInfoLoaded(final ShoutcastInfo info, MP3Info tags) {
			onTrackInfoFetched(item, info);
		}

		@Override
		public void onError(final Exception e) {
			onTrackInfoFetched(item, ShoutcastInfo.empty());
		}
	}

	/**
	 * Handles tag metadata for files and assets. It clears the task fields on the calling thread,
	 * then posts the dialog swap to the main-thread handler.
	 */
	class AudioMetadataTaskListener implements MetadataTaskCallback {
		AudioItem item;

		AudioMetadataTaskListener(final AudioItem audioItem) {
			this.item = audioItem;
		}

		/**
		 * Example: item title "Intro" with tag title "Part 1" gives "Intro", two line separators,
		 * then "Part 1". An empty tag title leaves just "Intro".
		 */
		@Override
		public void onTrackInfoLoaded(ShoutcastInfo info, final MP3Info metadata) {
			trackInfoTask = null;
			gettingTrackInfo = null;
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(DIALOG_INFO_FETCH);
						if (metadata != null) {
							final String lineBreak = System.getProperty("line.separator");
							if (metadata.getTitle().length() > 0) {
								trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getTitle();
							} else {
								trackInfoTitle = item.title;
							}
							trackInfoArtist = metadata.getArtist();
							trackInfoAlbum = metadata.getAlbum();
							trackInfoYear = metadata.getYear();
							trackInfoShoutcast = "";
						} else {
							trackInfoTitle = item.title;
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoShoutcast = "";
						}
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				});
			}
		}

		/**
		 * On failure the dialog still opens, showing only the playlist title and description with
		 * the tag sections empty and hidden.
		 */
		@Override
		public void onError(final Exception e) {
			trackInfoTask = null;
			gettingTrackInfo = null;
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(DIALOG_INFO_FETCH);
						trackInfoTitle = item.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * True when the status is non-null and differs from lastBadHtml. onPrepareDialog passes a
	 * stream uri, so a uri equal to lastBadHtml skips the network fetch.
	 */
	private boolean isNewStatus(final String status) {
		if (status != null && !status.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the task fields, then on the main thread swaps the progress dialog for the info
	 * dialog. Stream details fill the status section, and the tag fields are blanked.
	 */
	@SuppressWarnings("deprecation")
	private void onTrackInfoFetched(final AudioItem audioItem, final ShoutcastInfo info) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_INFO_FETCH);
					// Compared by reference, so only the very instance returned by
					// ShoutcastInfo.empty() counts as no data.
					if (info != null && info != ShoutcastInfo.empty()) {
						final String lineBreak = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineBreak + lineBreak + info.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// Builds five lines: online or offline, current and unique listeners,
						// peak, maximum and bitrate, joined by the system line separator.
						trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
							getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
							getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewStatus(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Creates the two managed dialogs. The info layout is inflated once into trackInfoView and
	 * filled in onPrepareDialog, which runs on every showDialog.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
	        case DIALOG_TRACK_INFO:
	        {
		        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		        dialog = new AlertDialog.Builder(this)
			        .setTitle(R.string.track_info)
			        .setView(trackInfoView)
			        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
				            // Clearing showingTrackInfo on OK or cancel means onSaveInstanceState
				            // records the dialog as closed.
				            showingTrackInfo = false;
			            }
			        })
			        .setOnCancelListener(new DialogInterface.OnCancelListener() {
		                @Override
		                public void onCancel(DialogInterface dialog) {
		                    showingTrackInfo = false;
		                }
			        })
	                .create();
	        }
	        break;
	        // Cancelling the progress dialog cancels the running task, but only when one exists.
	        case DIALOG_INFO_FETCH:
	        {
	            final ProgressDialog progressDialog =  new ProgressDialog(this);
	            dialog = progressDialog;
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			        @Override
	                public void onCancel(DialogInterface dialog) {
	                    if (trackInfoTask != null) {
	                        trackInfoTask.cancel(true);
	                        trackInfoTask = null;
	                        gettingTrackInfo = null;
	                        removeDialog(DIALOG_INFO_FETCH);
	                    }
	                }
	            });
	        }
	        break;
	        default:
	            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the metadata fetch for the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case DIALOG_TRACK_INFO:
        	// Every section (artist, album, year, status, description) is shown only when its text
        	// is non-empty, and its heading and divider follow the same visibility.
        	if (showingTrackInfo && trackInfoView != null) {
        		TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        		if (titleText != null) {
        			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        				titleText.setText(trackInfoTitle);
        			} else {
		    			titleText.setText(getString(R.string.track_has_no_title));
        			}
        		}

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        			if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
        			if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
        			if (artistText != null) {
        				artistText.setText(trackInfoArtist);
        				artistText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
        			if (artistLine != null) { artistLine.setVisibility(View.GONE); }
        			if (artistText != null) { artistText.setVisibility(View.GONE); }
        		}

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        			if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
        			if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
        			if (albumText != null) {
        				albumText.setText(trackInfoAlbum);
        				albumText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
        			if (albumLine != null) { albumLine.setVisibility(View.GONE); }
        			if (albumText != null) { albumText.setVisibility(View.GONE); }
        		}

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        		if (trackInfoYear != null && trackInfoYear.length() > 0) {
        			if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
        			if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
        			if (yearText != null) {
        				yearText.setText(trackInfoYear);
        				yearText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
        			if (yearLine != null) { yearLine.setVisibility(View.GONE); }
        			if (yearText != null) { yearText.setVisibility(View.GONE); }
        		}

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        			if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
        			if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
        			if (shoutcastText != null) {
        				shoutcastText.setText(trackInfoShoutcast);
        				shoutcastText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
        			if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
        			if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
        		}

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        			if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
        			if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
        			if (descriptionText != null) {
        				descriptionText.setText(trackInfoDescription);
        				descriptionText.setVisibility(View.VISIBLE);

				        // The scroll is restored by a post because the ScrollView has not been
				        // laid out yet while the dialog is being prepared.
				        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				        if (scrollView != null) {
				            scrollView.post(new Runnable() {
				                @Override
				                public void run() {
				                    scrollView.scrollTo(0, trackInfoScrollY);
				                }
				            });
				        }
        			}
        		} else {
        			if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
        			if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
        			if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
        		}
        	}

	    	break;
        // Live streams query the stream status over HTTP unless the uri matches lastBadHtml.
        // Assets are read through AssetManager, and other items through FileMetadataTask with
        // their uri.
        case DIALOG_INFO_FETCH:
        	if (gettingTrackInfo != null) {
        		final AudioItem audioItem = gettingTrackInfo;
        		if (audioItem.type.isLive()) {
			    	// Live stream: fetch the stream status
			    	if (isNewStatus(audioItem.uri)) {
			    		gettingTrackInfo = audioItem;
			    		final ShoutcastTaskListener streamListener = new ShoutcastTaskListener(audioItem);
			    		final HttpMetadataTask streamTask = new HttpMetadataTask(streamListener);
			    		trackInfoTask = streamTask;
			    		streamTask.execute(new String[] { audioItem.uri });
			    	} else {
			    		onTrackInfoFetched(audioItem, ShoutcastInfo.empty());
			    	}
		    	} else {
		    		gettingTrackInfo = audioItem;
			    	final AudioMetadataTaskListener fileListener = new AudioMetadataTaskListener(audioItem);
			    	if (audioItem.isAsset()) {
			    		final AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
			    		trackInfoTask = assetTask;
			    		try {
			    			String assetName = audioItem.uri;
			    			// The asset path is the playlist folder, a slash, then the uri; with
			    			// folder F and uri a.mp3 it opens F/a.mp3. An empty or null folder
			    			// leaves the uri alone.
			    			final String folderName = playlist.folder;
			    			if (folderName != null && !"".equals(folderName)) {
			    				assetName = folderName + "/" + assetName;
							}
			    			assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						} catch (IOException e) {
							// If the asset cannot be opened, the info dialog is still shown with
							// the playlist title and description only.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
			                        public void run() {
			                            removeDialog(DIALOG_INFO_FETCH);
			                            onTrackInfoFetched(audioItem, ShoutcastInfo.empty());
			                        }
			                    });
			                }
						}
	    			} else {
		    			final FileMetadataTask fileTask = new FileMetadataTask(fileListener);
		    			trackInfoTask = fileTask;
		    			fileTask.execute(new String[] { audioItem.uri });
					}
		    	}
        	} else {
            	// With no pending item, as when the dialog is brought back after recreation
            	// without one, the progress dialog is removed by a post that runs after the
            	// current showDialog returns.
            	if (handler != null) {
	           		final int dialog_id = DIALOG_INFO_FETCH;
	                handler.post(new Runnable() {
	                    public void run() {
	                    	removeDialog(dialog_id);
	                    }
	            	});
            	}
        	}
	    	break;
        }
    }

	/**
	 * -1 in both means no pending request; they are always set together and cleared together.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionValue = -1;
	/**
	 * Request code for the system write-settings screen; it must differ from the group ids used as
	 * permission request codes.
	 */
	private static final int ACTIVITY_PERMISSION_REQUEST = 50;

	/**
	 * Back from the settings screen: the storage step continues only if writing settings is now
	 * allowed and a request is pending. Otherwise the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == ACTIVITY_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionValue != -1) {
					requestStoragePermission(pendingPermissionType, pendingPermissionValue);
				}
			} else {
        		pendingPermissionType = -1;
        		pendingPermissionValue = -1;
			}
    	}

    	super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * From API 23 on, writing system settings needs the user's grant through
	 * Settings.System.canWrite; earlier levels count as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean isPhoneCapable() {
	    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
	        return true;
	    }

		return false;
    }

	/**
	 * Sends the track to SetRingtoneService as a ringtone, notification or alarm sound, after
	 * checking storage, playlist, row and track kind, and shows a toast for each failed check.
	 */
	private void setAsSound(final int position, final int soundType) {
        final String state = Environment.getExternalStorageState();
        // External storage must be mounted, otherwise a toast names the sound type and nothing is
        // sent.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	if (playlist != null) {
        		AudioItem item = null;
        		if (playlist.isValidIndex(position)) {
        			item = playlist.getItem(position);
        		}
        		if (item != null) {
        			// Live streams cannot be set as any sound type, and ringtones additionally
        			// need a phone radio.
        			if (item.type.isLive()) {
			    		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
			    		return;
			    	}
	        		if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
			    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			    		return;
			    	}
	            	// The service gets the item together with the playlist folder, since asset
	            	// uris are relative to that folder.
	            	final Intent intent = new Intent(this, SetRingtoneService.class);
	            	intent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.AUDIO_ITEM", item);
	        	    intent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	            	intent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_TYPE", soundType);
	            	startService(intent);
        		} else {
        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        } else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws, so callers
	 * must pass only those constants.
	 */
	private String getRingtoneTypeName(final int soundType) {
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + soundType);
	}

    /**
     * Builds the share line for one track: its title with optional details in brackets, plus the
     * uri for remote tracks, all wrapped in listening_to. Without a title only the uri is used.
     */
    private String describeTrack(final AudioItem audioItem) {
    	String description = "";
    	if (audioItem != null) {
	    	final String trackTitle = audioItem.title;
    		if (trackTitle != null && trackTitle.length() > 0) {
	    		final String genre = audioItem.genre;
	    		final String channels = audioItem.channels;
	    		final String quality = audioItem.quality;

	    		final boolean hasGenre = genre != null && genre.length() > 0;
	    		final boolean hasChannels = channels != null && channels.length() > 0;
	    		final boolean hasQuality = quality != null && quality.length() > 0;

	    		String trackDetails = "";
	    		// Example: genre "Talk", no channels, quality "128k" gives " (Talk, 128k)"; only
	    		// quality gives " (128k)".
	    		if (hasGenre || hasChannels || hasQuality) {
	    			trackDetails += " (";
	    			if (hasGenre) {
	    				trackDetails += genre;
		    			if (hasChannels) {
		    				trackDetails += ", " + channels;
		    			}
		    			if (hasQuality) {
		    				trackDetails += ", " + quality;
		    			}
	    			} else if (hasChannels) {
		    			trackDetails += channels;
		    			if (hasQuality) {
		    				trackDetails += ", " + quality;
		    			}
	    			} else {
		    			trackDetails += quality;
	    			}
	    			trackDetails += ")";
	    		}

	    		description += trackTitle + trackDetails;
	    		if (audioItem.isRemote()) {
	    			description = (description.length() > 0 ? description + " " : description) + audioItem.uri;
	        	}
    		} else {
	    		// A null item, or one without title or uri, still gives the listening_to text
	    		// around an empty string.
	    		final String uriString = audioItem.uri;
	    		if (uriString != null && uriString.length() > 0) {
	    			description += audioItem.uri;
	    		}
    		}
    	}

    	return getString(R.string.listening_to, description);
    }

    // Toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time view. Because blinkVisible starts false, the first tick hides
        // it and the next shows it again. Nothing happens until currentTimeView has been looked
        // up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop clears both after unbinding, while a disconnect clears only serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Handles the control bar. Play, pause and stop go to the service as start commands, shuffle
     * and repeat cycle their modes, and previous and next go to the service only while it plays
     * this playlist.
     */
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
        	// Play pushes this playlist and plays its current index, or 0 without a playlist;
        	// unlike playTrack it leaves the service's auto-play setting alone.
        	if (id == R.id.play) {
     			if (audioService != null) {
	                audioService.setPlaylist(playlist);
	                audioService.startIndex = 0;
	                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                playIntent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
	                startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
	            }
			} else if (id == R.id.pause) {
	            if (audioService != null) {
	                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(pauseIntent);
	            }
			} else if (id == R.id.stop) {
	            if (audioService != null) {
	                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(stopIntent);
	            }
			} else if (id == R.id.prev) {
	            // When the service is not on this playlist, previous and next only move the
	            // playlist's current index and refresh the rows, without starting playback.
	            if (isPlayingOurPlaylist()) {
	            	final Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
	            	startService(prevIntent);
	            } else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	            } else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
			} else if (id == R.id.next) {
 	            if (isPlayingOurPlaylist()) {
		            final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		            startService(nextIntent);
	            } else if (playlist != null) {
	            	playlist.advance(Playlist.AdvanceMode.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
		        } else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, and announces the new state in a toast.
				if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
	        	switch (repeatMode) {
	        	case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        			break;
	        	case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        			break;
	        	case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        			break;
	        	default:
        			break;
		       }
			}
        }
    }

    /**
     * True while the info dialog is open; saved across recreation so the dialog's contents can be
     * restored.
     */
    boolean showingTrackInfo;

    /**
     * True for expandable playlists; decides whether the refresh item stays in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made while no refresh menu item existed yet.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Attaches the progress layout to the refresh item, or, before the menu exists, remembers the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
	        startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the pending request, even when there is no menu item to reset.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
	    startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call and does nothing without it. A service that is not
     * on this playlist gets the full no-track reset; otherwise duration, position, title, buttons
     * and the seek listener are refreshed.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
	        // The reset also stops blinking and refreshes the rows so no row still appears as
	        // playing.
	        if (audioService == null || !isPlayingOurPlaylist()) {
		        seekBar.setEnabled(false);
		        seekBar.setProgress(0);
		        setPlayButtonsVisible(false);
		        setCurrentTimeText("0:00");
		        setTotalTimeText("0:00");
		        setTrackTitle(getString(R.string.no_track));
		        stopBlinking();
		        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
			        adapter.notifyDataSetChanged();
		        }
	        } else {
		        seekBar.setEnabled(true);
		        if (audioService.hasTrack()) {
			        seekBar.setMax(audioService.getDuration());
			        // The title is taken from the service only when none is shown or it is the
			        // no-track text, so an error message placed by the receiver is not
			        // overwritten.
			        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				        setTrackTitle(audioService.getNowPlayingText());
			        }
			        // A position or duration of -1 is shown as "0:00".
			        int position = audioService.getPosition();
			        if (position != -1) {
				        seekBar.setProgress(position);
				        setCurrentTimeText(TimeFormat.format(position));
			        } else {
				        seekBar.setProgress(0);
				        setCurrentTimeText("0:00");
			        }
			        int trackDuration = audioService.getDuration();
			        if (trackDuration != -1) {
				        setTotalTimeText(TimeFormat.format(trackDuration));
			        } else {
				        setTotalTimeText("0:00");
			        }
			        // Starts the once-a-second poll; progressUpdater reposts itself for as long as
			        // the service reports playing.
			        if (audioService.isPlaying()) {
				        seekBar.postDelayed(progressUpdater, 1000);
			        }
		        } else {
			        seekBar.setProgress(0);
		        }

				// A new listener replaces the old one on each refresh. Only user drags are
				// handled, and they seek the service only while it plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingOurPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
				    }

					public void onStartTrackingTouch(SeekBar seekBar) { }
				    public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				// setPlayButtonsVisible hides the pause button again when the service is not on
				// this playlist.
				setPlayButtonsVisible(audioService.isPlaying());
	        }
        }
    }

    /**
     * Asks the manager to read the playlist JSON, passing on the age limit. The reply arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.action.LOAD", null, this, Audio493957_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio493957_playlist.json");
		intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	    startService(intent);
    }

    /**
     * Passes the current playlist to the manager through its static setter before starting the
     * SAVE request for the JSON file.
     */
    private void savePlaylistToFile() {
		final Intent intent = new Intent("com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.action.SAVE", null, this, Audio493957_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio493957_playlist.json");
		Audio493957_PlaylistManager.setPlaylist(playlist);
	    startService(intent);
    }

	/**
	 * Registered in onStart for the two ringtone-service actions and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if ("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_SET".equals(action)) {
		    } else if ("com.mivorio.dev804224.app927803.SetRingtoneService.ERROR".equals(action)) {
		    }
		}
	}

	/**
	 * When true, track 0 plays once the playlist and the service are both ready; cleared after it
	 * is used.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Decides whether the playlist comes from the manager (load, expand, save) or is built
	 * directly in onCreate.
	 */
	private boolean playlistExpandable;

	// Hands the loaded playlist to the audio service, keeping the track that is playing now as the current one
	private void syncServicePlaylist(final Playlist loadedPlaylist) {
		// If the service's playlist does not match this activity's old one but is the same
		// playlist as the loaded one, the loaded copy's current index is moved to the service's
		// current track. A different playlist in the service is left untouched, and the method
		// returns.
		if (audioService != null && loadedPlaylist != null) {
			final Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.checkState();
				// When the service's playlist matches the activity's old one, the index is not
				// recomputed and only the playback state is copied over.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service's own index is kept while it still points at the service's
					// current item; otherwise the item is looked up in the loaded list, first as
					// an item and then by uri.
					int playlistIndex = audioPlaylist.getCurrentIndex();
					if (playlistIndex == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
						final AudioItem itemInNewPlaylist = audioService.getCurrentItem();
						if (itemInNewPlaylist != null) {
							playlistIndex = loadedPlaylist.indexOf(itemInNewPlaylist);
							if (playlistIndex == -1) {
								playlistIndex = loadedPlaylist.indexOfUri(itemInNewPlaylist.uri);
							}
						} else {
							playlistIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the loaded playlist's current
					// index as it was.
					if (loadedPlaylist.isValidIndex(playlistIndex)) {
						loadedPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				// With no service playlist, the loaded one is handed over without copying the
				// playback state.
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reacts to the manager's results. A successful load or expansion replaces `playlist`,
	 * reapplies the stored modes and passes it to the service; a failed load starts an expansion;
	 * only an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		    final String action = intent.getAction();

		    if ("com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			    // Worked out before `playlist` is replaced: true when the service has no playlist
			    // or holds the same one as the old activity playlist.
			    final boolean isSameTrack = audioService != null &&
				    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
		        // The stored modes take precedence over whatever the loaded file carries.
		        final Playlist.RepeatMode repeatMode = getRepeatMode();
		        final Playlist.PlaylistOrder shuffleMode = getShuffleMode();
		        final Playlist loadedPlaylist = Audio493957_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist, now carrying the stored modes, is written back through
					// the manager.
					savePlaylistToFile();
					// The service gets the new instance again after syncServicePlaylist, so its
					// startIndex is reset to 0.
					if (isSameTrack) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					// The blink resumes here because the UI refresh above stops it whenever it
					// resets.
					if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
		    } else if ("com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		        // No usable saved file, so the playlist is rebuilt from resources.
		        expandPlaylist();
		    } else if ("com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			    // Same handling as a load, but without the save, since expandPlaylist asked for
			    // SAVE_AFTER_EXPANDING, and without a playback UI refresh.
			    final boolean isSameTrack = audioService != null &&
				    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
		        final Playlist.RepeatMode repeatMode = getRepeatMode();
		        final Playlist.PlaylistOrder shuffleMode = getShuffleMode();
		        final Playlist loadedPlaylist = Audio493957_PlaylistManager.getPlaylist();
		        if (loadedPlaylist != null) {
		            playlist = loadedPlaylist;
			        playlist.repeatMode = repeatMode;
			        playlist.order = shuffleMode;
			        syncServicePlaylist(playlist);
		            refreshPlaylistView();
		            updateShuffleIcon(getShuffleMode());
		            updateRepeatIcon(getRepeatMode());
					if (isSameTrack) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
			        }
		        }
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

		    } else if ("com.mivorio.dev804224.app927803.Audio493957.PlaylistManager.broadcast.ERROR".equals(action)) {
		        // The status name must match a PlaylistStatus constant, because valueOf throws on
		        // anything else.
		        final String status = intent.getStringExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.STATUS");
		        if (status != null) {
		        	final PlaylistStatus reason = PlaylistStatus.valueOf(status);
		            switch (reason) {
		            case ERROR_SAVING:
		                break;
		            case ERROR_LOADING:
		                break;
		            case ERROR_EXPANDING:
		            	stopRefreshAnimation();
		                break;
		            default:
		                break;
		            }
		        }
		    }
		}
	}

	/**
	 * Starts true, which keeps the share item in the options menu.
	 */
	private boolean showShareAction = true;

	private boolean blinkVisible = false;
	/**
	 * Created when the activity is, so it posts to the main thread; the metadata callbacks use it
	 * to touch dialogs.
	 */
	private final Handler handler = new Handler();

	private AudioService audioService;

	/**
	 * Starts as STREAM and is replaced from the podcast preferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private int lastRotation = -1;

    /**
     * On connect it takes the service out of the binder, refreshes the UI, resumes the blink if
     * paused, reconciles playlists, handles auto-play and updates the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder wraps a reference to the service, which `get()` unwraps; audioService
            // stays null if that reference is empty.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            	startBlinking();
            }
            // If the service already holds a non-empty copy of this same playlist, the activity
            // adopts the service's instance so both share one current index; an empty or missing
            // service playlist gets this one instead.
            if (playlist != null && audioService != null) {
	            final Playlist audioPlaylist = audioService.getPlaylist();
	            if (audioPlaylist != null && audioPlaylist.size() != 0) {
	                if (playlist.isSamePlaylist(audioPlaylist)) {
	                    playlist = audioPlaylist;
	                    audioService.startIndex = 0;
		                audioService.setAutoPlay(false);
	                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	                    if (adapter != null) {
		                    adapter.setPlaylist(audioPlaylist);
	                    }
	                }
	            } else {
	                // Reached when the service has no playlist or an empty one.
	                audioService.setPlaylist(playlist);
	                audioService.startIndex = 0;
		            audioService.setAutoPlay(false);
	            }

	    		// A pending track request takes priority over pendingAutoPlay, and both are
	    		// cleared once used.
	    		if (autoPlayTrack >= 0) {
			    	playTrack(autoPlayTrack);
	    		    autoPlayTrack = -1;
	    		    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
	    		    playTrack(0);
	                pendingAutoPlay = false;
                }
	    	}
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        // Only serviceBound is cleared; the audioService reference is kept.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the shared cache file first, then loads and merges this activity's own
     * cache file; the order of the two calls matters for the merge.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio493957_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the cache task reference; cacheService itself is kept.
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

    /**
     * Each receiver field is non-null exactly while it is registered between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private Playlist playlist;

    /**
     * Decide which entries the track context menu offers; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Found lazily by the text setters and cleared in onStop where needed.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle; saved across recreation and compared with the no-track
     * string to decide whether to overwrite or blank the title.
     */
    private String statusText;

    private SeekBar seekBar;

    private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * Contents of the info dialog, saved and restored so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

	private View trackInfoView;

    /**
     * Non-null from the menu selection until the fetch finishes, fails or is cancelled; saved as a
     * Parcelable.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata fetch; cancelled by the progress dialog's cancel and by onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Marked volatile, so a write from any thread is seen by isNewStatus on the main thread.
     */
    volatile String lastBadHtml;

	/**
	 * Set by cacheServiceConnection; while it is null, the context actions fall back to explicit
	 * cache-service intents.
	 */
	private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    private CacheApi cacheTask;

    /**
     * One Toast is reused, and its text replaced, so rapid shuffle or repeat toggles update a
     * single message.
     */
    private Toast toast = null;

    /**
     * Initial tints, used until applyToolbarColors sets the theme or swatch colours.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Non-shuffled orders restore the plain shuffle drawable in the secondary colour.
     */
    private void updateShuffleIcon(final Playlist.PlaylistOrder shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
        	switch (shuffleMode) {
            case SEQUENTIAL:
            	shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            	break;
            // SHUFFLE only recolours with primary and keeps whatever drawable is already set.
            case SHUFFLE:
            	shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            	break;
	        default:
            	shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	            break;
            }
        }
    }

    /**
     * Swaps the drawable for repeat-one or plain repeat and tints active modes with primary,
     * inactive ones with secondary.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
        	switch (repeatMode) {
            case OFF:
            	repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            	break;
        	case ONE_TRACK:
            	repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            	repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            	break;
        	case ALL_TRACKS:
            	repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		// setColorFilter replaces any earlier filter, so the primary tint on the following
        		// line is the one that shows.
        		repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
            	repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            	break;
	        default:
            	repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	            break;
            }
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(final String text) {
    	if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
        	if (toast != null) {
	            toast.setText(text);
	            toast.show();
        	}
    	}
    }

	/**
	 * Like the other text setters, it finds its view on first use and does nothing if the layout
	 * lacks it.
	 */
	private void setTotalTimeText(String text) {
	    if (totalTimeView == null) {
	        totalTimeView = (TextView) findViewById(R.id.time_total);
	    }
	    if (totalTimeView != null) {
	        totalTimeView.setText(text);
	    }
	}

	private void setCurrentTimeText(String text) {
	    if (currentTimeView == null) {
	        currentTimeView = (TextView) findViewById(R.id.time_current);
	    }
	    if (currentTimeView != null) {
	        currentTimeView.setText(text);
	    }
	}

	/**
	 * statusText is updated even when the view is missing, so the text can still be saved and
	 * restored later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
	    if (trackTitleView == null) {
	        trackTitleView = (TextView) findViewById(R.id.track_title);
	    }
	    if (trackTitleView != null) {
	        trackTitleView.setText(text);
	    }
	}

	private void setPlayButtonsVisible(boolean playing) {
		// Playing only counts for this playlist. Example: the service is playing another playlist,
		// so the play button shows and the pause button hides; exactly one of the two is visible.
		playing = playing && isPlayingOurPlaylist();

	    if (playButton == null) {
	        playButton = (ImageButton) findViewById(R.id.play);
	    }
        if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
        }
	    if (pauseButton == null) {
	        pauseButton = (ImageButton) findViewById(R.id.pause);
	    }
        if (pauseButton != null) {
	        if (playing) {
	        	pauseButton.setVisibility(View.VISIBLE);
	        } else {
				pauseButton.setVisibility(View.GONE);
	        }
        }
	}

	/**
	 * -1 means no track was requested; onCreate sets it from the AutoPlayTrack extra.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Starts the timer that toggles the current time view while playback is paused.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Needs currentTimeView to have been looked up; without it neither the timer nor the view is
	 * touched. After stopping, the time is left visible.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
	    	currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Ignores every broadcast unless the service is playing this playlist, so a different
     * playlist's events never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();

	        if (!isPlayingOurPlaylist()) {
					return;
	        }

			RecyclerView.Adapter adapter;

	        // STATE_CHANGED needs a STATE extra naming a PlaybackState constant; valueOf throws on
	        // a missing or unknown name.
	        if ("com.mivorio.dev804224.app927803.broadcast.STATE_CHANGED".equals(action)) {
	        	final String state = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.STATE");
	        	intent.getIntExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
		    	// Preparing shows the pause button and resets the progress, Playing does a full
		    	// refresh, which restarts the poll, and Paused shows play and blinks.
		    	final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                case Preparing:
            		if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
            		}
    	        	setPlayButtonsVisible(true);
                    stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
                    setCurrentTimeText("0:00");
                	break;
                case Playing: {
                	updatePlaybackUi();
                    setPlayButtonsVisible(true);
                    stopBlinking();
                }
				break;
                case Paused:
                	setPlayButtonsVisible(false);
                    startBlinking();
                	break;
                // Stopped resets the progress and buttons, and blanks the title unless it already
                // shows the no-track text.
                case Stopped:
                	if (seekBar == null) {
                		seekBar = (SeekBar) findViewById(R.id.seekbar);
                	}
                	if (seekBar != null) {
                		seekBar.setProgress(0);
                	}
                    setCurrentTimeText("0:00");
					setPlayButtonsVisible(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                	break;
                default:
                	break;
                }
                // Rows are refreshed after every state change so each row's playing marker follows
                // the service.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
	        } else if ("com.mivorio.dev804224.app927803.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only while the seek bar reference is set, which is the
				// case from updatePlaybackUi until onStop.
				if (seekBar != null) {
	            	final int seekPosition = intent.getIntExtra("com.mivorio.dev804224.app927803.extra.SEEK_POSITION", 0);
	            	seekBar.setProgress(seekPosition);
	                setCurrentTimeText(TimeFormat.format(seekPosition));
				}
	        } else if ("com.mivorio.dev804224.app927803.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    	String nowPlayingText = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.NOW_PLAYING_TEXT");
		    	// Empty text becomes the no-track string. While the service is stopped, a real
		    	// title is replaced by an empty one, matching the Stopped case above.
		    	if (nowPlayingText == null || nowPlayingText.length() == 0) {
		    	    nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
		    	}
		    	setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev804224.app927803.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev804224.app927803.broadcast.ERROR".equals(action)) {
	        	// The error text replaces the title line and stays there until the next title
	        	// update.
	        	final String errorMessage = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.ERROR_MESSAGE");
		    	if (errorMessage != null) {
		            setTrackTitle(errorMessage);
		    	}
            }
        }
    }

    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * playing, so the poll ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currentPosition = audioService.getPosition();
					// A position of -1 is passed to the seek bar unchanged, and the time text
					// falls back to "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
			        	setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
			        	setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}

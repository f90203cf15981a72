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

public class Audio493057 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Request codes for the storage permission request; each one also picks the RingtoneManager
	 * type that setAsRingtone uses when the grant comes back: 1 ringtone, 2 notification, 3 alarm.
	 */
	private static final int STORAGE_PERMISSION_CODE = 1;
	private static final int NOTIFICATION_PERMISSION_CODE = 2;
	private static final int ALARM_PERMISSION_CODE = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue a
	 * pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context-menu group ids. Items are added with the group set to one of these and the item id
	 * set to the track index, so onContextItemSelected reads the action from getGroupId and the
	 * track from getItemId.
	 */
	private static final int AUDIO_CONTEXT_MENU_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_MENU_NOTIFICATION = 2;
	private static final int AUDIO_CONTEXT_MENU_ALARM = 3;
	private static final int AUDIO_CONTEXT_MENU_SHARE = 4;
	private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;
	private static final int AUDIO_CONTEXT_MENU_PLAY = 11;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD = 12;
	private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_CONTEXT_MENU_STREAM = 14;
	private static final int AUDIO_CONTEXT_MENU_RESUME = 15;
	private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
	private static final int AUDIO_CONTEXT_MENU_STOP = 17;
	private static final int AUDIO_CONTEXT_MENU_CLEAR = 18;
	private static final int AUDIO_CONTEXT_MENU_DELETE = 19;

	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with a fixed key.
	 */
	private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Remembers that the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu shows it once refreshMenuItem is found, and the flag survives recreation
	 * through the saved state.
	 */
	private boolean startProgressWhenReady;

	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private CacheApi cacheBinding;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBindRequested marks a
	 * bindService call already made, so onStart does not bind twice and onStop still unbinds a
	 * bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;

	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Whether the options menu keeps its refresh item; set only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Chooses between the manager-loaded playlist and the one built directly from resources in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index from the launching intent, -1 for none; consumed the first time both the
	 * playlist and the service exist, in refreshPlaylistView or onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for track 0 under the same rules as autoPlayTrack; reset to false in every onCreate.
	 */
	private boolean playFirstPending;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Index passed to AppInfo.getAppName for share texts; -1 until onCreate fills it from
	 * AppInfo.getAppId.
	 */
	int accentIndex = -1;
	private int swatchColor;
	/**
	 * Starting colours, kept until applyThemeColors finds a toolbar theme or receives a colour;
	 * defaultIconColor tints the shuffle and repeat icons while those modes are off.
	 */
	private int accentColor = -536870913;
	private int defaultIconColor = -536870913;

	/**
	 * Last text given to setTrackTitle; saved in the instance state and compared with the no_track
	 * string to decide whether the shown title may be replaced.
	 */
	private String statusText;
	private boolean tickVisible = false;
	/**
	 * Flips the current-time label between visible and invisible on each tick, which makes it
	 * blink while playback is paused; tickVisible holds the state the next tick applies.
	 * stopTickerBlink stops it and leaves the label visible.
	 */
	private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (tickVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				tickVisible = !tickVisible;
			}
		}
	});

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * metadata callbacks change dialogs and views on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Ids of the managed dialogs from onCreateDialog; preparing the loading dialog starts a
	 * metadata fetch, and the info dialog shows its result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOADING_TRACK_INFO = 3;
	/**
	 * showingTrackInfo and trackInfoScrollY let the info dialog reopen at its scroll position
	 * after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Texts shown in the info dialog; a null or empty field hides its heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;


	/**
	 * Track whose metadata is being fetched; saved in the instance state, and when one is restored
	 * onCreate loads the playlist with a max age of 0.
	 */
	AudioItem pendingAudioItem;
	MetadataTask metadataTask;
	/**
	 * Compared with a track URI by hasTrackInfoChanged; a live stream whose URI equals it skips
	 * the network fetch and gets empty Shoutcast data.
	 */
	volatile String lastBadHtml;

	/**
	 * Permission code and track index carried across the permission dialogs and the write-settings
	 * screen; both go back to -1 when a request finishes or is refused.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio493057_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio493057_activity_title);

		// Replaces the stub with the music_controls layout; setInflatedId(-1) leaves the inflated
		// root with the id from its own layout, and the stub is hidden if nothing was inflated.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached in fields and looked up only while still null; missing views are
		// skipped so a layout without one of them still works.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleModeButton != null) {
			shuffleModeButton.setOnClickListener(this);
		}
		ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatModeButton != null) {
			repeatModeButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Declares that adapter changes never change the RecyclerView's own size, so it can skip
		// asking its parent for a new layout.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// accentIndex starts at -1 in every new instance, so this lookup runs once per creation.
		if (this.accentIndex == -1) {
			this.accentIndex = AppInfo.getAppId(this);
		}

		// Set when a metadata request survives recreation; the playlist is then loaded with max
		// age 0 instead of the usual one.
		boolean dontRequestPlaylist = false;

		// Restores what onSaveInstanceState wrote; the keys must match the ones used there
		// exactly, including LastBad7Html.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingAudioItem != null) {
				dontRequestPlaylist = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Puts the saved title back into the title view at once, before the service binds and
			// updateControls runs.
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// AutoPlayTrack, if present, names a track index to start once both the playlist and the
		// service are ready.
		Intent autoPlay = getIntent();
		if (autoPlay != null) {
			autoPlayTrack = autoPlay.getIntExtra("AutoPlayTrack", -1);
			autoPlay.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;

		// When the manager is idle, this picks the source: an expandable list is loaded from its
		// saved JSON by the manager, with the result arriving as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED; otherwise the playlist is built synchronously from the four string
		// arrays and shown at once.
		if (!Audio493057_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio493057_track_types, R.array.Audio493057_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Uses max age 0 while a track-info request is showing or restored, else 86400000
				// ms, which is 24 hours.
				loadPlaylist(showingTrackInfo || dontRequestPlaylist ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio493057/playlist_927803_804224_493057";
				expander = expander.withTracks(this, R.array.Audio493057_track_files, R.array.Audio493057_track_titles, R.array.Audio493057_track_descriptions, R.array.Audio493057_track_types);
				// Shuffle and repeat come from the stored preferences so the new list starts with
				// the last chosen modes.
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.order = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = Audio493057.this.getClass().getName();
				this.playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio493057_track_types, R.array.Audio493057_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// Shows the spinner, or only sets startProgressWhenReady when the menu has not been
			// built yet.
			if (Audio493057_PlaylistManager.isExpanding(this)) {
				showRefreshAction(); // Refresh is in progress.
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad goes into contentAdLayout; onDelayedAdLoad loads into the same container.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Stores the current display rotation in lastRotation.
		Display currentDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (currentDisplay != null) {
			this.lastRotation = currentDisplay.getRotation();
		}
		// -1 asks applyThemeColors to read the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * With accent -1 the colour comes from the toolbar theme's title colour and stays unchanged
	 * when no toolbar theme is set; any other value is used as is. The secondary icon colour is
	 * then derived from that accent, and both are applied as SRC_IN tints to buttons and as text
	 * colours to labels. Because -1 is also opaque white as an ARGB int, a white colour passed in
	 * is treated as a request to read the theme.
	 */
	private void applyThemeColors(int accent) {
		if (accent == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTitleColor(ThemeUtils.getThemeContext(this, toolbarTheme));
			}
		} else {
			accentColor = accent;
		}

		// Falls back to the accent itself when no toolbar theme resolves.
		defaultIconColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			defaultIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarTheme), accentColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(accentColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(accentColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch; the controls background then stays as it was, while the text colour
		// is still applied below.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Lowercases the fixed word and appends the suffix, giving audio_event.
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	// ---------------------------------------------------------------------

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is reread on each start; the bind intent below still carries player type
		// 0.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds at most once per start; BIND_AUTO_CREATE creates the service if needed, and the
		// connection fills audioService later, in onServiceConnected.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev804224.app927803.audio.action.START", null, Audio493057.this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with the LocalBroadcastManager, so they hear only broadcasts
		// sent inside this app's process; each is created only while its field is null, so
		// repeated starts never register twice, and onStop unregisters and nulls each one.
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev804224.app927803.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev804224.app927803.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev804224.app927803.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev804224.app927803.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev804224.app927803.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev804224.app927803.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}

		// On a first start audioService is still null here, so the controls show the no-track
		// state until onServiceConnected calls this again.
		updateControls();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only manager-driven playlists are refreshed on restart: an EXPANDED status starts a new
		// expansion, and SAVED loads the saved JSON with the 24-hour limit.
		if (this.playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio493057_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stores the top visible row and the playback state in this activity's own preferences
		// before the screen may go away.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Loads the ad into the same container onCreate uses when the base class reports a delayed
	 * load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Hands the current playlist to the manager to save, unless the manager is already saving
		// or expanding.
		if (this.playlistExpandable && !Audio493057_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// cacheTask is cancelled with interruption and dropped so a background run does not
		// outlive the visible screen.
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbinding also covers a bind that was requested but has not connected; audioService
		// itself keeps its reference until onDestroy.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// The blink restarts from onServiceConnected after the next bind if playback is still
		// paused.
		stopTickerBlink();

		// titleView and seekBar are looked up again on next use; setTrackTitle and updateControls
		// refetch them when null.
		this.titleView = null;
		this.seekBar = null;
		// Clears the refresh spinner and the startProgressWhenReady flag.
		hideRefreshAction();
	}

	// ---------------------------------------------------------------------

	@Override
	protected void onDestroy() {
		// Cancels any running metadata fetch and drops the request and service references before
		// the activity is torn down.
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingAudioItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Only records that the instance is retained; the returned object is whatever the
		// superclass gives.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is stored only while a fetch is in progress, so onCreate can tell from its
		// presence that a request was interrupted.
		if (this.pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is absent and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	// ---------------------------------------------------------------------

	private void expandPlaylist() {
		// Asks the manager service to rebuild the playlist from the resource arrays and save it to
		// Audio493057_playlist.json. The skeleton playlist, carrying folder, load mode and current
		// shuffle and repeat modes, goes through the manager's static setter before startService.
		// The answer comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and those hide the
		// spinner shown here.
		Intent intent = new Intent("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio493057_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio493057/playlist_927803_804224_493057";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.order = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = Audio493057.this.getClass().getName();
		Audio493057_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493057_track_files);
		intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493057_track_titles);
		intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493057_track_descriptions);
		intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493057_track_types);
		intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio493057_playlist.json");
		intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Attaches a PlaylistAdapter on first use and swaps the playlist into it afterwards, then
	 * scrolls to the row that savePlaylistState stored under listIndex, or row 0 if none was
	 * stored.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio493057));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int lastIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(lastIndex);
			}
		}

		// Pending auto-play runs only once both the playlist and the service exist. The requested
		// index, or 0 for playFirstPending, starts when the service is stopped, or when it is
		// paused on a different playlist; if it is playing, or paused on this same list, the
		// request is dropped. Either way it is cleared, so it runs at most once.
		if (this.playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylistAlreadyPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused() && !isPlaylistAlreadyPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				this.playFirstPending = false;
			} else if (this.playFirstPending) {
				boolean isPlaylistAlreadyPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused() && !isPlaylistAlreadyPlaying) {
					playTrack(0);
				}
				this.playFirstPending = false;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves this playlist's cursor to index, then, if the adapter has that item and the service is
	 * bound, gives the service this playlist, turns its auto-play off and sends the play action
	 * with the index through startService. If the connection has dropped, the same intent is also
	 * used to bind again; otherwise the controls refresh at once. With no item or no service, only
	 * the cursor moves.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist); // Set service's playlist even if we might be re-setting it to the same one.
			audioService.startIndex = 0; // Reset context.
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio493057.this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", index);
			startService(startIntent);
			// Clearing titleView makes setTrackTitle look the view up again and lets
			// updateControls replace the title with the service's now-playing text.
			this.titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Shuffle and repeat settings live in this named file, apart from the per-activity preferences
	 * used for the scroll position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev804224.app927803.AudioActivity", MODE_PRIVATE);
	}

	private int lastRotation = -1;

	/**
	 * Applies the mode to the service, then to this playlist, updates the icon, stores the enum
	 * name under REPEAT_MODE and shows toastText if it is not empty. commit writes synchronously,
	 * so getRepeatMode sees the new value on its very next call.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the order on this playlist and on the service's playlist and reshuffles this one when
	 * shuffle turns on. The service list is shuffled on its own only when hasSameOrder reports
	 * that its order differs from ours; the new name is then stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder mode, String toastText) {
		if (this.playlist != null) {
			this.playlist.order = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.order = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE) {
				boolean isOurList = playlist != null ? serviceList.hasSameOrder(playlist) : false;
				if (!isOurList) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF when the key is missing. The playlist, service and OFF
	 * fallbacks apply only when the preferences object itself is null. Enum valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode mode = preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL; the playlist and
	 * service fallbacks apply only when the preferences object is null.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.PlaylistOrder mode = preferences != null ? Playlist.PlaylistOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name())) : null;
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.order;
			} else if (audioService != null) {
				mode = audioService.getPlaylistOrder();
			} else {
				mode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
	 * returns -1, plus the playlist's playback state name and current index; refreshPlaylistView
	 * reads listIndex back.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int topIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1) {
				topIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putInt("listIndex", topIndex);
					if (this.playlist != null) {
						e.putString("playerState", this.playlist.playbackState.name());
						e.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	/**
	 * Builds the menu from audio_list_options_menu, then keeps or removes the share and refresh
	 * items. A kept refresh item is remembered so showRefreshAction can put a spinner on it, and a
	 * spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuEnabled) {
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

		if (this.needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens and checks the submenu entries matching the stored modes; any
	 * order other than SEQUENTIAL checks the shuffle-on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				MenuItem modeMenuItem = shuffleModeMenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				int menuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeMenuItem = repeatModeMenu.findItem(menuItemId);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Saves the scroll position before starting a fresh expansion, which also shows the
			// spinner.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio493057.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			// Shuffle items leave handled false, so after the mode changes the base class also
			// receives the event.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
				
			// Repeat items count as handled only when a playlist exists; otherwise they fall
			// through to the base class unchanged.
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			// Share text comes from the service's now-playing text when it has a track, ignoring
			// the no_track placeholder, with a remote item's URI appended after a space; otherwise
			// from this playlist's current item through listeningText; and if still empty, from
			// the app name. Example: a remote track titled Song gives the listening_to text filled
			// with Song, then a space and its URI.
			case R.id.share:

				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += item2.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = listeningText(this.playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.accentIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * True only while the service is bound and holds the same playlist as this screen; most
	 * controls and service broadcasts depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Each item carries its action in the group id and the track index in the item id. The
	 * ringtone item also needs telephony; an invalid index adds no items at all.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && hasTelephony()) {
				menu.add(AUDIO_CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(AUDIO_CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(AUDIO_CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index placed by onCreateContextMenu; -1 marks an item that did
		// not come from that menu, so it goes to the base class.
		int postion = item.getItemId();
		if (postion == -1) {
			return super.onContextItemSelected(item);
		}

		// The group id selects the action; unknown groups go to the base class, and every known
		// one reports the event as consumed.
		int category = item.getGroupId();
		switch (category) {
			// Stores the item and opens the loading dialog; onPrepareDialog then starts the
			// metadata fetch for pendingAudioItem.
			case AUDIO_CONTEXT_MENU_TRACK_INFO:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(postion);
					if (audioItem != null) {
						audioItem.type.isLive();
						this.pendingAudioItem = audioItem;
						showDialog(DIALOG_LOADING_TRACK_INFO);
					}
				}
				break;
				
			// Ringtone, notification and alarm share one chain: without write-settings access the
			// user is first sent to the system screen and onActivityResult resumes with the
			// storage request; with it, the storage request, or the ringtone service when storage
			// is already granted, starts at once.
			case AUDIO_CONTEXT_MENU_RINGTONE:
				if (this.ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(STORAGE_PERMISSION_CODE, postion);
					} else {
						requestWriteSettingsPermission(STORAGE_PERMISSION_CODE, postion);
					}
				}
				break;
				
			case AUDIO_CONTEXT_MENU_NOTIFICATION:
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(NOTIFICATION_PERMISSION_CODE, postion);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_PERMISSION_CODE, postion);
					}
				}
				break;
				
			case AUDIO_CONTEXT_MENU_ALARM:
				if (this.alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(ALARM_PERMISSION_CODE, postion);
					} else {
						requestWriteSettingsPermission(ALARM_PERMISSION_CODE, postion);
					}
				}
				break;
				
			// Builds a plain-text share intent from listeningText; a missing playlist or item
			// shows a toast and starts nothing.
			case AUDIO_CONTEXT_MENU_SHARE:
				if (this.shareEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(postion);
						if (audioItem != null) {
							String itemText = listeningText(audioItem);
							if (itemText.length() == 0) {
								itemText = getString(R.string.listening_to, AppInfo.getAppName(this, this.accentIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, itemText);
						} else {
							Toast.makeText(Audio493057.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			
			// Only remote, non-live items qualify. A PendingIntent that will ask AudioService to
			// play this index, carrying the playlist id, manager prefix, title and a second
			// PendingIntent that reloads the playlist file, goes to the cache service with the
			// download, directly when bound or through a DOWNLOAD intent. Each PendingIntent gets
			// a fresh request code from IdGenerator, so an earlier one is not matched and reused.
			case AUDIO_CONTEXT_MENU_PLAY:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(postion);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
						int requestCode = IdGenerator.next();
						Playlist list = this.playlist;
						String title = audioItem.title;
						Intent playTrackIntent = new Intent("com.mivorio.dev804224.app927803.audio.action.PLAY", null, this, AudioService.class);
						playTrackIntent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", postion);
						playTrackIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
						if (list != null) {
							playTrackIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_ID", list.id);
						}
						playTrackIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_MANAGER_PREFIX", Audio493057_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playTrackIntent.putExtra("com.mivorio.dev804224.app927803.extra.TITLE", title);
						}
						Intent getListIntent = Audio493057_PlaylistManager.createLoadIntent(this, "Audio493057_playlist.json");
						playTrackIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), getListIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
						if (pendingIntent != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio493057.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			
			// Same remote, non-live rule as play, but the download is queued without auto-play.
			case AUDIO_CONTEXT_MENU_DOWNLOAD:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(postion);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			
			// Cancelling needs the bound cache service; without it nothing happens.
			case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(postion);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Stream and resume both go through playTrack with the chosen index.
			case AUDIO_CONTEXT_MENU_STREAM:
				playTrack(postion);
				getEventKey();
				getActivityTitleForAnalytics();
				break;

			case AUDIO_CONTEXT_MENU_RESUME:
				playTrack(postion);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			
			// Pause applies only when the service is on this playlist and the chosen row is its
			// current track; any other row is ignored.
			case AUDIO_CONTEXT_MENU_PAUSE:
				if (this.audioService != null && this.playlist != null) {
					boolean isPlayingSuffledTrack = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(postion)) {
						isPlayingSuffledTrack = true;
					}
					if (isPlayingSuffledTrack) {
						this.audioService.startIndex = 0; // Reset context.
						this.audioService.setAutoPlay(false);
						Intent startIntent = new Intent(this.audioService.getPauseAction(), null, Audio493057.this, this.audioService.getClass());
						startService(startIntent);
					}
				}
				break;
			
			// Same rule as pause: only the current row of the playlist the service is playing can
			// stop it.
			case AUDIO_CONTEXT_MENU_STOP:
				if (this.audioService != null && this.playlist != null) {
					boolean isPlayingSuffledTrack = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(postion)) {
						isPlayingSuffledTrack = true;
					}
					if (isPlayingSuffledTrack) {
						this.audioService.startIndex = 0; // Reset context.
						this.audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(this.audioService.getStopAction(), null, Audio493057.this, this.audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			
			// Resets stored progress: for the current track it also seeks the player to 0, and for
			// any other row it clears the cache service's progress only when that service is
			// bound. The rows are redrawn only if something changed.
			case AUDIO_CONTEXT_MENU_CLEAR:
				if (this.audioService != null && this.playlist != null) {
					boolean isPlayingSuffledTrack = false;
					boolean changed = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(postion)) {
						isPlayingSuffledTrack = true;
					}
					if (isPlayingSuffledTrack) {
						this.audioService.startIndex = 0; // Reset context.
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress2(this.playlist.getUri(postion), 0);
						}
						changed = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress2(this.playlist.getUri(postion), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			// Deletes the cached file through the bound cache service or, when unbound, through a
			// DELETE intent sent to it.
			case AUDIO_CONTEXT_MENU_DELETE:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(postion);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", audioItem.uri);
							startService(downloadIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Records the code and index, then asks for WRITE_EXTERNAL_STORAGE; when the system suggests a
	 * rationale, a confirm dialog asks first, and cancelling clears the pending values. With the
	 * permission already held, the ringtone type follows from the code at once. Example: code 2
	 * with storage granted calls setAsRingtone(index, TYPE_NOTIFICATION).
	 */
	private void requestStoragePermission(int newPermissionCode, int index) {
		this.pendingPermissionCode = newPermissionCode;
		this.pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio493057.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, newPermissionCode);
			}
		} else {
			// Permission already granted.
			switch (newPermissionCode) {
				case STORAGE_PERMISSION_CODE:
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case NOTIFICATION_PERMISSION_CODE:
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case ALARM_PERMISSION_CODE:
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			this.pendingPermissionCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both OK and Cancel and tells them apart by its which argument;
	 * dismissing by back or outside touch reaches cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * A result is acted on only when the first grant equals PERMISSION_GRANTED; an empty array,
	 * which the system sends when the request was interrupted, counts as refusal. Pending state is
	 * cleared in every case, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case STORAGE_PERMISSION_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_PERMISSION_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_PERMISSION_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingPermissionCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * OK opens the system's manage-write-settings screen for this package and waits for
	 * REQUEST_WRITE_SETTINGS in onActivityResult; the pending code and index stay set until that
	 * return.
	 */
	private void requestWriteSettingsPermission(int newPermissionCode, int index) {
		this.pendingPermissionCode = newPermissionCode;
		this.pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						grantIntent.setData(Uri.parse("package:com.mivorio.dev804224.app927803"));
						startActivityForResult(grantIntent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 write-settings is granted at install time, so the check simply returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Called from a metadata callback, which may run off the main thread, so the request state is
	 * cleared here while dialog and field changes are posted to the handler. The loading dialog is
	 * removed before the info dialog is shown, and scrolling restarts at the top for the new
	 * content.
	 */
	private void applyTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		this.metadataTask = null;
		this.pendingAudioItem = null;
		if (handler != null) {
			// Update UI on main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_LOADING_TRACK_INFO);

					setShoutcastTrackInfo(item, info);

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasTrackInfoChanged(item.uri);
				}
			});
		}
	}

	/**
	 * With real Shoutcast data the title becomes the item title, two line separators and the
	 * current song, and the Shoutcast block lists status, listeners, peak, maximum and bitrate on
	 * separate lines. Example: item Radio with song Tune gives Radio, a blank line, then Tune.
	 * With null or the empty() value only the item title is kept; artist, album and year are
	 * always cleared and the item description is used.
	 */
	private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
		if (info != null && info != ShoutcastInfo.empty()) {
			String eol = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + eol + eol + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
					getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True when url is non-null and differs from lastBadHtml; a null URL gives false.
	 */
	private boolean hasTrackInfoChanged(String url) {
		boolean badUrlChanged = url != null && !url.equals(this.lastBadHtml);
		return badUrlChanged;
	}

	/**
	 * Managed dialogs are created once per id and reused, and onPrepareDialog refills them on
	 * every show. The info dialog keeps its inflated view in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its children.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				int trackInfoId = R.layout.audio_track_info;
				trackInfoView = LayoutInflater.from(this).inflate(trackInfoId, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_LOADING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Backing out of the loading dialog cancels the fetch and removes the dialog, so
				// the next request creates and prepares it afresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingAudioItem = null;
							removeDialog(DIALOG_LOADING_TRACK_INFO);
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
	 * For the info dialog, artist, album, year, Shoutcast and description each have a heading, a
	 * divider and a text that are shown together when the value is non-empty and hidden together
	 * otherwise; a missing title shows track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling earlier would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_LOADING_TRACK_INFO) {
			final AudioItem audioItem = this.pendingAudioItem;
			if (audioItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_LOADING_TRACK_INFO);
						}
					});
				}
				return;
			}
			// Live streams fetch Shoutcast data over HTTP unless their URI equals lastBadHtml; in
			// that case the info dialog opens straight away with empty Shoutcast data.
			if (audioItem.type.isLive()) {
				if (hasTrackInfoChanged(audioItem.uri)) {
					this.pendingAudioItem = audioItem;
					MetadataTaskCallback callback = new MetadataTaskCallback() {
						private AudioItem playingItem = audioItem;

						@Override
						public void onTrackInfoLoaded(ShoutcastInfo metadataInfo, MP3Info mp3Info) {
							applyTrackInfo(playingItem, metadataInfo);
						}

						@Override
						public void onError(Exception exception) {
							metadataTask = null;
							pendingAudioItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_LOADING_TRACK_INFO);
									}
								});
							}
						}
					};
					HttpMetadataTask httpMetadataTask = new HttpMetadataTask(callback);
					this.metadataTask = httpMetadataTask;
					httpMetadataTask.execute(audioItem.uri);
				} else {
					applyTrackInfo(audioItem, ShoutcastInfo.empty());
				}
			} else {
				// Files and assets are read for MP3 tags. A null tag result falls back to the
				// item's own title and description; otherwise title, album, artist and year come
				// from the tags and the description is cleared.
				this.pendingAudioItem = audioItem;
				MetadataTaskCallback callback = new MetadataTaskCallback() {
					private AudioItem playingItem = audioItem;

					@Override
					public void onTrackInfoLoaded(ShoutcastInfo metadataInfo, final MP3Info mp3Info) {
						metadataTask = null;
						pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_LOADING_TRACK_INFO);

									if (mp3Info == null) {
										trackInfoTitle = playingItem.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = playingItem.description;
									} else {
										trackInfoTitle = mp3Info.getTitle();
										trackInfoAlbum = mp3Info.getAlbum();
										trackInfoArtist = mp3Info.getArtist();
										trackInfoYear = mp3Info.getYear();
										trackInfoShoutcast = "";
										trackInfoDescription = "";
									}

									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}

					@Override
					public void onError(Exception exception) {
						metadataTask = null;
						pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_LOADING_TRACK_INFO);
								}
							});
						}
					}
				};
				// Asset tracks live under the playlist folder when one is set, so the name becomes
				// folder, slash, uri; an asset that cannot be opened clears the request and closes
				// the loading dialog.
				if (audioItem.isAsset()) {
					AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
					this.metadataTask = assetMetadataTask;
					try {
						String assetName = audioItem.uri;
						String assetFolder = this.playlist.folder;
						if (assetFolder != null && !"".equals(assetFolder)) {
							assetName = assetFolder + "/" + assetName;
						}
						assetMetadataTask.execute(getAssets().openFd(assetName));
					} catch (IOException ioe) {
						ioe.printStackTrace();
						this.metadataTask = null;
						this.pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_LOADING_TRACK_INFO);
								}
							});
						}
					}
				} else {
					// Any other local item passes its URI string to the file task.
					FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
					this.metadataTask = fileMetadataTask;
					fileMetadataTask.execute(audioItem.uri);
				}
			}
		}
	}

	/**
	 * The result code is not read; canWriteSettings is asked again instead. On success the
	 * ringtone chain continues with the storage permission if a code and index are still pending;
	 * on refusal the pending state is cleared.
	 */
	@Override
	protected void onActivityResult(int inRequestCode, int resultCode, Intent data) {
		switch (inRequestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					// User granted WRITE_SETTINGS, so invoke appropriate handler.
					if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
						requestStoragePermission(this.pendingPermissionCode, this.pendingTrackIndex);
					}
				} else {
					this.pendingPermissionCode = -1;
					this.pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(inRequestCode, resultCode, data);
	}

	/**
	 * Overridden with an empty body, so the superclass handling of this callback does not run.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	// ---------------------------------------------------------------------

	private boolean hasTelephony() {
		// Reports telephony when the phone type is not PHONE_TYPE_NONE; if the TelephonyManager
		// cannot be obtained, telephony is assumed to be present.
		boolean hasTelephony = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (null == tm)
			hasTelephony = true;
		else {
			hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}
	
	/**
	 * Checks in order: external storage mounted, playlist present, index valid, item not a live
	 * stream, and a phone radio for the ringtone type. Each failure shows its own toast; only when
	 * all pass is SetRingtoneService started with the item, the playlist folder and the
	 * RingtoneManager type, reporting back through SetRingtoneReceiver.
	 */
	private void setAsRingtone(int itemIndex, int forType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(itemIndex)) {
					audioItem = this.playlist.getItem(itemIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(Audio493057.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(forType)), Toast.LENGTH_LONG)
								.show();
					} else if (!hasTelephony() && forType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio493057.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					} else {
						Intent stopIntent = new Intent(Audio493057.this, SetRingtoneService.class);
						stopIntent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.AUDIO_ITEM", audioItem);
						stopIntent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						stopIntent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_TYPE", forType);
						startService(stopIntent);
					}
				} else {
					Toast.makeText(Audio493057.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(Audio493057.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(Audio493057.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(forType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws, so callers
	 * pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new java.lang.IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Builds the parenthesised details in the order album, artist, year, joined by commas and
	 * skipping empty parts, appends the URI for remote items, and formats the result into
	 * listening_to. Example: title Song with album LP and artist Band gives Song (LP, Band). An
	 * item without a title uses its URI, and a null item gives the format filled with an empty
	 * string.
	 */
	private String listeningText(AudioItem audioItem) {
		String listeningTo = "";
		String title = null;
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				title = audioItem.title;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				title = audioItem.uri;
			} else {
				title = "";
			}
		}
		String formatText = getString(R.string.listening_to, title != null ? title : "");
		listeningTo = formatText;

		return listeningTo;
	}

	/**
	 * Called when a view has been clicked.
	 *
	 * @param v The view that was clicked.
	 */
	@Override
	public void onClick(final View v) {
		// Dispatches on the view id. Play and pause always go to the service; previous and next go
		// to the service only when it is playing this playlist, and otherwise just move this
		// list's cursor and redraw the rows.
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this playlist to the service and plays its current index, or index 0
				// when there is no playlist.
				audioService.setPlaylist(playlist); // Set service's playlist even if we might be re-setting it to the same one.
				audioService.startIndex = 0; 
				Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio493057.this, audioService.getClass());
				startIntent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
				startService(startIntent);

				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio493057.this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio493057.this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, Audio493057.this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio493057.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio493057.this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio493057.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles sequential and shuffle; the repeat button cycles OFF,
			// ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
			Playlist.PlaylistOrder mode = getShuffleMode();
			if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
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

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Reconciles the cache service's records with the files on disk and with the service's
	 * playback state on a background thread, then redraws the list on the main thread when any
	 * entry changed. It does this work only while the owner's playlist and cache service are both
	 * set.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio493057 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist ownerPlaylist = this.owner.playlist;
			boolean changed = false;
			if (ownerPlaylist != null && this.owner.audioCacheService != null) {
				// Read once per run; used to restart QUEUED downloads of remote, non-live tracks.
				boolean wifiConnected = NetworkState.isWifi();
				if (this.owner.audioService != null) {
					boolean playingOwnList = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
					// When the service plays another playlist the current item is the empty
					// AudioItem, so no row matches it.
					AudioItem serviceAudioItem = playingOwnList ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					int numberTracks = this.owner.playlist.size();
					for (int index = 0; index < numberTracks && !isCancelled(); ++index) {
						AudioItem audioItem = this.owner.playlist.getItem(index);
						if (audioItem != null) {
							String trackUrl = audioItem.uri;
							boolean isCurrentAudioItem = audioItem.isSameTrack(serviceAudioItem);
							if (this.owner.audioCacheService.isTracked(trackUrl)) {
								CacheItem item = this.owner.audioCacheService.getCacheItem(trackUrl);
								// An entry flagged cached whose file name is empty or whose file
								// is gone loses the flag; an unflagged DOWNLOADED entry gets the
								// flag back if its file exists, or drops to NONE if not.
								if (item.cached) {
									boolean isCacheableNow = (this.owner.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(this.owner.audioCacheService.getFilePath(item.fileName)).exists());
									if (!isCacheableNow) {
										this.owner.audioCacheService.setEntryFlag(trackUrl, false);
										changed = true;
									}
								} else {
									if (item.state == CacheItem.CacheState.DOWNLOADED) {
										boolean wasCached = (this.owner.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(this.owner.audioCacheService.getFilePath(item.fileName)).exists());
										if (wasCached) {
											this.owner.audioCacheService.setEntryFlag(trackUrl, true);
										} else {
											this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = item.state;
								// PLAYING and STREAMING entries that are not the current track of
								// this playlist in the service become STOPPED.
								if (wifiConnected && state == CacheItem.CacheState.QUEUED) {
									// Restart queued downloads once on Wi-Fi.
									if (audioItem.isRemote() && !audioItem.type.isLive()) {
										this.owner.audioCacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingOwnList || !isCurrentAudioItem)) {
									// Mark entries that are no longer playing as stopped.
									this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track is then marked STREAMING or PLAYING from the
							// service, or PAUSED; this runs even for URLs the cache does not track
							// yet.
							if (playingOwnList && isCurrentAudioItem) {
								if (this.owner.audioService.isPlaying()) {
									if (this.owner.audioService.isStreaming()) {
										this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
									} else {
										this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (this.owner.audioService.isPaused()) {
									this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run, and no playing state
					// is touched.
					int numberTracks = this.owner.playlist.size();
					for (int index = 0; index < numberTracks && !isCancelled(); ++index) {
						AudioItem audioItem = this.owner.playlist.getItem(index);
						if (audioItem != null) {
							String trackUrl = audioItem.uri;
							if (this.owner.audioCacheService.isTracked(trackUrl)) {
								CacheItem item = this.owner.audioCacheService.getCacheItem(trackUrl);
								if (item.cached) {
									boolean isCacheableNow = (this.owner.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(this.owner.audioCacheService.getFilePath(item.fileName)).exists());
									if (!isCacheableNow) {
										this.owner.audioCacheService.setEntryFlag(trackUrl, false);
										changed = true;
									}
								} else {
									if (item.state == CacheItem.CacheState.DOWNLOADED) {
										boolean wasCached = (this.owner.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(this.owner.audioCacheService.getFilePath(item.fileName)).exists());
										if (wasCached) {
											this.owner.audioCacheService.setEntryFlag(trackUrl, true);
										} else {
											this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (this.owner.playlist != null) {
				AudioCacheService audioCacheService = this.owner.audioCacheService;
			}

			// The result is boxed because the raw AsyncTask signature returns Object.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object obj) {
			Boolean changed = (Boolean) obj;
			// Rows are redrawn only for an uncancelled run that changed something.
			if (!isCancelled() && changed) {
				if (this.owner.recyclerView != null) {
					RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Copies the service position into the seek bar and current-time label, then reposts itself on
	 * the seek bar after 1000 ms while the service is playing, so it stops by itself once playback
	 * stops or seekBar is null. A position of -1 goes to setProgress, which clamps it to 0, and
	 * the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Matches the two actions SetRingtoneService broadcasts, RINGTONE_SET and ERROR, as registered
	 * in onStart.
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED and EXPANDED both adopt the manager's static playlist with the stored modes,
			// carry the service's current track into it, show it and update the icons. LOADED also
			// saves it back, refreshes the controls and restarts the blink if the service is
			// paused on it; EXPANDED hides the spinner.
			if ("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: the service should take the new list when
				// it has none or still holds the old one.
				boolean recreateAudioItemsList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				Playlist audioPlaylist = Audio493057_PlaylistManager.getPlaylist();
				if (audioPlaylist != null) {
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;

					applyCurrentPlaylistState(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (recreateAudioItemsList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0; // Reset context.
					}
					updateControls();

					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTicker != null) {
								blinkTicker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be loaded, so a full expansion starts instead.
				expandPlaylist();
			} else if ("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean recreateAudioItemsList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				Playlist audioPlaylist = Audio493057_PlaylistManager.getPlaylist();
				if (audioPlaylist != null) {
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;

					applyCurrentPlaylistState(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (recreateAudioItemsList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0; // Reset context.
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name must match a PlaylistStatus constant; only ERROR_EXPANDING
				// changes the screen, by hiding the spinner.
				String statusText = intent.getStringExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
							
						case ERROR_LOADING:
							break;
							
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts are ignored unless the service is playing this playlist, so playback of
			// another list leaves these controls alone.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev804224.app927803.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.STATE");
				intent.getIntExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
				// valueOf needs the exact state name the service sent.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Stopped resets the seek bar and time, shows play, stops blinking, and blanks
					// the title unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTickerBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
						
					// Preparing shows the now-playing text and the pause button before audio
					// starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTickerBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
						
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopTickerBlink();
						break;
						
					// Paused starts the blink that Stopped, Preparing and Playing stop.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTicker != null) {
							blinkTicker.start();
						}
						break;

					default:
						break;
				}
				
				// Every state change redraws the rows so the adapter can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev804224.app927803.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev804224.app927803.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.mivorio.dev804224.app927803.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.NOW_PLAYING_TEXT");
				String title = "";
				// Missing or empty text shows no_track. While the service is stopped a new
				// non-empty text becomes an empty title, unless the current title is null or
				// already no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					title = nowPlayingText;
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				} else {
					title = getString(R.string.no_track);
				}

				setTrackTitle(title);
			} else if ("com.mivorio.dev804224.app927803.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev804224.app927803.broadcast.ERROR".equals(action)) {
				// Error messages from the service take the place of the track title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Carries the service's position into a newly loaded playlist before the service receives it.
	 * If the service's list matches the current one nothing is remapped; if it is another playlist
	 * altogether the method returns without touching the service. Otherwise the service index is
	 * kept when its item is the service's current item, else the item is looked up in the new list
	 * by item and then by URI, and set only if valid.
	 */
	private void applyCurrentPlaylistState(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(serviceIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							serviceIndex = newPlaylist.indexOf(currentItem);
							if (serviceIndex == -1) {
								// Fall back to matching by URI.
								serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The new list takes the service's playback state before it replaces the service's
				// list.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0; // Reset context.
		}
	}

	/**
	 * Asks the manager to read Audio493057_playlist.json with maxAgeMillis as its age limit; the
	 * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.action.LOAD", null, this, Audio493057_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio493057_playlist.json");
		intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist must sit in the manager's static slot before the SAVE intent is sent, since the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev804224.app927803.Audio493057.PlaylistManager.action.SAVE", null, this, Audio493057_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio493057_playlist.json");
		Audio493057_PlaylistManager.setPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * With the menu item available the spinner layout replaces its icon; otherwise the request
	 * waits in startProgressWhenReady until onCreateOptionsMenu runs.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Refetches the seek bar and redraws the playback controls from the service. If the service is
	 * not playing this playlist everything resets to 0:00, no_track and the play button. Otherwise
	 * the seek bar range is the track duration, position and total time come from the service with
	 * -1 shown as 0:00, the title is taken from the service when none is shown yet, and
	 * progressUpdater starts while playing.
	 */
	private void updateControls() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (!(audioService != null && isPlayingPlaylist())) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTickerBlink();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				this.seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());
					if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormat.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						this.seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// A new listener replaces the previous one on each call; only user drags seek the
				// service, and only on this playlist, while the time label follows the drag either
				// way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing and the service is on
	 * this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on keeps the current drawable and tints it with the accent; off or any other value
	 * restores the plain shuffle drawable in the secondary colour.
	 */
	private void updateShuffleIcon(Playlist.PlaylistOrder mode) {
		ImageButton shuffleActionView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleActionView != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleActionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleActionView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleActionView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleActionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleActionView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
	 * drawable and differ only by accent versus secondary tint. In ALL_TRACKS the second
	 * setColorFilter call replaces the first.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatActionView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatActionView != null) {
			switch (mode) {
				case OFF:
					repeatActionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatActionView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatActionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatActionView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatActionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatActionView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					repeatActionView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatActionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatActionView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused so quick taps replace the visible text instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(Audio493057.this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Looked up lazily on first use and kept for the life of the instance.
	 */
	private TextView totalTimeView;

	private void setTotalTime(String timeString) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeString);
		}
	}

	private TextView currentTimeView;

	private void setCurrentTime(String timeString) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeString);
		}
	}

	/**
	 * Looked up lazily; onStop and playTrack clear it so it is found again.
	 */
	private TextView titleView;

	/**
	 * statusText is updated even when the view is missing, so saved state and the no_track checks
	 * still see the latest title.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	/**
	 * Stops the blink and forces the label visible, so stopping during an invisible phase never
	 * leaves the time hidden; does nothing until the time view has been looked up.
	 */
	private void stopTickerBlink() {
		if (this.blinkTicker != null && this.currentTimeView != null) {
			this.blinkTicker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder and its service reference read to reach the
			// AudioService instance.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;

			// Force UI update.
			updateControls();

			// Restores the blink when returning to a paused track of this playlist.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTicker != null) {
					blinkTicker.start();
				}
			}

			// Adopt the service's playlist if it matches ours, otherwise hand ours to the service.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service list that is the same playlist replaces ours, so both share
				// one object and its current index; an empty or missing one receives ours. A
				// different non-empty playlist is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;

						audioService.startIndex = 0; // Reset context.
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0; // Reset context.
					audioService.setAutoPlay(false);
				}

				// Pending auto-play is served here when the service connects after the playlist
				// already exists.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference, and playTrack
			// binds again when it sees serviceBound false.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Selects the shared audio_cache.dat store and merges this screen's
			// Audio493057_cache.dat into it once the cache service connects.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio493057_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Disconnection clears the bound flag and cacheBinding, while audioCacheService keeps
			// its reference.
			cacheBound = false;
			cacheBinding = null;
		}
	};

}

/*
 * Runs an audio player screen: a RecyclerView track list with play, pause, previous, next, shuffle
 * and repeat controls that drive a bound AudioService, plus a cache service and a playlist manager
 * service. onStart binds the player and registers three local-broadcast receivers, and onStop
 * unbinds and unregisters them; onServiceConnected reconciles the activity's playlist with the
 * service's and plays any pending auto-play track. Playlist loading and expanding run in
 * Audio493912_PlaylistManager, which returns results through its static playlist slot and
 * PLAYLIST_* broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver and
 * progressUpdater keep the seek bar, times, title and play/pause buttons in step with the service.
 * Shuffle and repeat choices persist in shared preferences and are pushed to both playlists, while
 * context menu groups route to the track info dialogs (ids 2 and 3), ringtone setting behind two
 * permission steps, caching and sharing.
 */
package com.mivorio.dev804224.app927803;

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

import com.mivorio.dev804224.app927803.AudioService.PlaybackState;
import com.mivorio.dev804224.app927803.Playlist.AdvanceMode;
import com.mivorio.dev804224.app927803.Playlist.PlaylistOrder;
import com.mivorio.dev804224.app927803.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so every user action lands in a method of this
 * class.
 */
public class Audio493912 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
     * so it is null until the connection arrives, and nearly every method checks it before use.
     */
    private AudioService audioService;

    /**
     * Tracks the cache connection; onServiceDisconnected clears it together with metadataLoader.
     */
    private boolean cacheBound;
    /**
     * Set in cacheConnection.onServiceConnected; when it is null, the cache actions fall back to
     * startService intents aimed at AudioCacheService.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache check task; onStop cancels it and drops the reference so it cannot post
     * results to a stopped screen.
     */
    private CacheSyncTask cacheTask;
    int trackInfoScrollY; // Used for saving/restoring state
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle and compared against the
     * no_track string to decide whether a more specific title is showing.
     */
    String statusText;
    String trackTitle; // Used when showing dialog
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose metadata is being fetched for the progress dialog (id 3). A non-null value means
     * a fetch is in progress; the item is parcelled into the saved state so onCreate knows a
     * dialog was pending.
     */
    AudioItem trackInfoItem;
    MetadataTask metadataTask;
    /**
     * Compared in isNewTrackInfo: a live stream whose uri equals this value skips the HTTP
     * metadata fetch. Volatile because metadata callbacks may touch shared state from other
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager service has to build.
     * This enables the refresh menu item, saving in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and reset in
     * onPause.
     */
    private boolean configChanging;
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private MenuItem refreshItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed; it survives
     * recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that a refresh began before the options menu existed, so onCreateOptionsMenu can
     * show the spinner once refreshItem has been found.
     */
    private boolean startProgressWhenReady;
    private CacheApi metadataLoader;
    boolean showingTrackInfo;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppId, and the share paths pass
     * it to AppInfo.getAppName.
     */
    int shareNameResId = -1;

    /**
     * Pending sound action across permission dialogs and the system settings screen: 1 ringtone, 2
     * notification, 3 alarm. -1 here, or -1 in pendingTrackIndex, means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Foreground colour for the main controls and time labels; applyToolbarColors replaces it with
     * the theme's title colour or an explicit colour.
     */
    private int textColor = 0xdfffffff;
    private int swatchColor;
    /**
     * Secondary colour for the shuffle and repeat indicators in their off state, derived from
     * textColor by applyToolbarColors.
     */
    private int tintColor = 0xdfffffff;
    private boolean serviceBound = false;
    /**
     * Set between bindService and the connection callback so that onStart and playTrack do not
     * bind twice; onStop unbinds when either flag is set.
     */
    private boolean bindPending = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Toggled on each blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkState = false;
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed, then
     * reset, by onServiceConnected or refreshPlaylistAdapter, whichever plays it first.
     */
    private int autoPlayTrack = -1;
    private static boolean initialized = true;

    private static MivorioActivity.ReachabilityChecker activityHelper = new MivorioActivity.ReachabilityChecker();

    /**
     * Connection to AudioService. When it connects it adopts or hands over the playlist, restores
     * the pause blink, plays any pending auto-play track and refreshes the shuffle and repeat
     * icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read from its service
            // reference; get() can return null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            // The UI is refreshed first, so the seek bar, times and title reflect the service
            // before any playlist change.
            refreshPlaybackUi();

            if (audioService != null) {
                // A service paused on this same playlist makes the current-time label blink,
                // matching the Paused case in AudioServiceReceiver.
                if (isPlayingThisPlaylist() && (audioService.getState() == PlaybackState.Paused)) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // A non-empty service list for the same playlist is adopted, so the activity and
                // the service share one instance with one current index. An empty or null service
                // list receives ours instead. A different non-empty list is left in place.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // The intent's track wins over autoPlayFirst. Both flags are cleared after
                // playing, so a later reconnect does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);

                    autoPlayFirst = false;
                }
            }

            // Icons are read back from preferences rather than from the service, so they match
            // what the user last chose.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it switches to the shared cache file and then
     * merges this screen's own cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio493912_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // metadataLoader is dropped along with the cache connection.
            metadataLoader = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible. stopBlink stops the timer and
     * leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service once and re-posts itself after 1000 ms
     * while the service reports playing. It stops once playback stops or seekBar is null, which
     * onStop arranges. A position of -1 means unknown and shows "0:00".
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

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the static ReachabilityChecker, with "material" as
        // its key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493912_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into contentAdLayout when the superclass signals a delayed ad
        // load.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager has to exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio493912_activity_title);

        // Create the playback controls from ViewStub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is a ViewStub. With an inflated id of -1 (View.NO_ID), the inflated root
        // keeps the id from its own layout, which applyToolbarColors and onToolbarSwatchReady look
        // up as music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because setPlayPauseVisible toggles them
        // often. The other buttons only need their click listener.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout is required to contain the recycler; later code calls recyclerView without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value already set before onCreate is kept.
        if (shareNameResId == -1) {
            shareNameResId = AppInfo.getAppId(this);
        }

        boolean trackInfoPending = false;

        // Restores the track-info dialog state, the last status text and the refresh and
        // expandable flags written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track info dialog was open or its metadata fetch was running. It forces
            // a playlist load with a maximum age of 0 below.
            trackInfoPending = showingTrackInfo || trackInfoItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored status text is shown at once, so the title does not flash the no_track
            // placeholder.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager service is idle, this run decides how the playlist is obtained. When it
        // is busy, a load or expand from an earlier instance is still running and its broadcast
        // will deliver the list.
        if (!Audio493912_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio493912_track_types, R.array.Audio493912_track_files);

            if (playlistExpandable) {
                // Expandable/refreshable playlist
                needRefreshAction = true;

                // The age limit is 24 hours: 1000 × 60 × 60 × 24 = 86,400,000 ms. When a track
                // info dialog is being restored, 0 is passed instead.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? 1000 * 60 * 60 * 24 : 0;

                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Asset folder for the tracks; the asset metadata path and SetRingtoneService both
                // combine it with item uris.
                expander.folder = "Audio493912/playlist_927803_804224_493912";

                // The non-expandable list is built directly from the four parallel resource
                // arrays, so no service round trip is needed.
                expander = expander.withTracks(
                        this,
                        R.array.Audio493912_track_files,
                        R.array.Audio493912_track_titles,
                        R.array.Audio493912_track_descriptions,
                        R.array.Audio493912_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Order and repeat come from the saved preferences, so a rebuilt playlist keeps
                // the user's shuffle and repeat choice.
                expander.order = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The id is the activity class name; expandPlaylist uses the same id for the
                // expanded list.
                expander.id = getClass().getName();

                playlist = expander.build();
                refreshPlaylistAdapter(); // Call this even if the playlist is null
            }
        } else {
            // On a fresh launch with the manager busy, the expandable flag is recomputed from the
            // resource arrays. On recreation the bundle values restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio493912_track_types,
                        R.array.Audio493912_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expand still running from earlier shows the spinner; PLAYLIST_EXPANDED or
            // ERROR_EXPANDING stops it.
            if (Audio493912_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // 0xffffffff tells applyToolbarColors to read the colour from the toolbar theme instead of
        // using it directly.
        applyToolbarColors(0xffffffff);
    }

    /**
     * Colours the control bar. The 0xffffffff sentinel reads textColor from the toolbar theme's
     * title colour; any other value is used as is. tintColor is the theme's secondary colour
     * derived from textColor. If the theme attribute resolves to 0, textColor keeps its earlier
     * value and tintColor equals it.
     */
    private void applyToolbarColors(int color) {
        if (color == 0xffffffff) {
            // No explicit color given, so read it from the toolbar theme
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                textColor = ThemeUtils.getTitleColor(ThemeUtils.getThemeContext(this, themeResId));
            }
        } else {
            textColor = color;
        }

        // tintColor starts as textColor, so it stays equal to it when no toolbar theme is set.
        tintColor = textColor;

        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeResId), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators get the dimmer tintColor here; updateShuffleIcon and
        // updateRepeatIcon switch an active mode to textColor.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int overrideColor) {
        // 0xffffffff means no swatch, and the bar keeps its background; the override colour is
        // still applied below.
        if (swatch != 0xffffffff) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(overrideColor);
    }

    /**
     * Returns "audio_event": "Audio" lower-cased with "_event" appended.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type comes from PodcastPreferences on every start; the bind intent below sends
        // PLAYER_TYPE 0.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with BIND_AUTO_CREATE, so the service is created if needed. bindPending stays set
        // until onStop, which unbinds and resets it.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev804224.app927803.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and nulled in onStop, so register and
        // unregister stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev804224.app927803.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev804224.app927803.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev804224.app927803.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev804224.app927803.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev804224.app927803.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev804224.app927803.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev804224.app927803.Audio493912.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev804224.app927803.Audio493912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev804224.app927803.Audio493912.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev804224.app927803.Audio493912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev804224.app927803.Audio493912.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The playback UI is drawn right away; with no service connected yet, this shows the
        // disabled, no_track state.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded on restart. EXPANDED status triggers a fresh
        // expand; SAVED status reloads the saved file, and anything more than 24 hours old is
        // refreshed.
        if (playlistExpandable) {
            // Resume ads
            AdManager.resume();

            PlaylistStatus status = Audio493912_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24); // If 24 hours old, reload and refresh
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
        // Scroll position and current track are written on every pause, before the activity can be
        // killed.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only if the manager is not already saving or expanding, so a save
        // does not compete with a running job.
        if (playlistExpandable && !Audio493912_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether the connection arrived or is still pending. Both flags are cleared so
        // the next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopBlink();

        // Clearing seekBar stops progressUpdater from re-posting. trackTitleView is looked up
        // again later, and refreshPlaybackUi treats its absence as permission to replace the
        // title.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and any deferred start, so a restarted screen does not show a stale
        // refresh.
        stopRefresh();
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled before the activity goes away, so its callback does not
        // try to show dialogs on a destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Saved only while a metadata fetch is pending; onCreate reads it back to decide
        // trackInfoPending.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is captured only while it is showing. Otherwise the key is
        // not written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a fresh expand in the manager service. A playlist with folder, modes and id, but no
     * tracks, is placed in the manager's static slot, and the intent carries the resource array
     * ids and file name for the service to fill and save it. The spinner starts here and stops on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev804224.app927803.Audio493912.PlaylistManager.action.EXPAND", null, context, Audio493912_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Audio493912/playlist_927803_804224_493912";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio493912_PlaylistManager.setPlaylist(expander.build());

        // Send resource parameters
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493912_track_files);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493912_track_titles);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493912_track_descriptions);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493912_track_types);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio493912_playlist.json");
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefresh();
    }

    /**
     * Creates the adapter the first time and swaps the playlist into it afterwards. It restores
     * the list position saved by savePlaylistState, then plays a pending auto-play track if the
     * service is connected. It works when playlist is null.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio493912));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // listIndex is the first fully visible row saved in onPause; 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(svcPlaylist);

                // A pending track starts only if the service is stopped, or paused on a different
                // playlist. A paused session on this same playlist is left alone, and the pending
                // index is cleared anyway.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (!autoPlayFirst) {
                return;
            } else {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(svcPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative adapter positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts playback of the track specified by trackIndex.
     *
     * @param trackIndex Index of the track to start playback for
     */
    private void playTrack(int trackIndex) {
        // Moves the playlist's current index first, even when the item or the service turns out to
        // be missing below.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so an index with no row yields null and nothing
        // plays.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item == null || audioService == null) {
            return;
        }

        // The service receives this playlist with startIndex 0 and auto-play off; the index to
        // play travels in the TRACK_INDEX extra of the play intent.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", trackIndex);

        startService(intent);
        trackTitleView = null;

        // If the service is not bound yet, the same intent is used to bind, and onServiceConnected
        // then refreshes the UI. Otherwise the UI is refreshed now.
        if (!serviceBound) {
            bindPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file. The list position and track
     * state go to the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev804224.app927803.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon and persists
     * the mode by enum name. Passing null or empty text suppresses the toast, as the menu items
     * do.
     */
    private void setRepeatMode(RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored as the enum name and read back with RepeatMode.valueOf in getRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Sets the order on the local playlist and on the service's playlist, shuffling each when
     * SHUFFLE is chosen, then updates the icon and persists the order.
     */
    private void setShuffleMode(PlaylistOrder playlistOrder, String text) {
        if (playlist != null) {
            playlist.order = playlistOrder;

            if (playlistOrder == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (svcPlaylist != null) {
            svcPlaylist.order = playlistOrder;

            if (playlistOrder == PlaylistOrder.SHUFFLE) {
                // When svcPlaylist.hasSameOrder(playlist) reports a match, the service list is not
                // shuffled a second time.
                boolean same = playlist != null && svcPlaylist.hasSameOrder(playlist);

                if (!same) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistOrder);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF. valueOf does not return null; it
     * throws on an unknown name, so the fallback chain below runs only when prefs is null.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode repeatMode = null;

        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode for the playlist order, defaulting to SEQUENTIAL.
     */
    private PlaylistOrder getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        PlaylistOrder order = null;

        if (prefs != null) {
            order = PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistOrder.SEQUENTIAL.name()));
        }

        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Saves the first completely visible row plus the playlist's playback state and current index.
     * The layout manager returns -1 when no row is fully visible, for example on an empty list,
     * and that is stored as 0.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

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
     * Inflates the options menu. Share is pinned to the action bar. Refresh is kept only for
     * playlists that need it, and a refresh started before the menu existed gets its spinner now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the saved modes; any order other than SEQUENTIAL
        // counts as shuffle on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                int id = (getShuffleMode() != PlaylistOrder.SEQUENTIAL) ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
                MenuItem submenuItem = shuffleMenu.findItem(id);

                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int id;

                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem submenuItem = repeatMenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false; // Only handled if onOptionsMenuSelected(superHandled) doesn't handle it

        switch (item.getItemId()) {
            // The scroll position is saved before expanding, so refreshPlaylistAdapter can restore
            // it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;
            // The repeat items act only once a playlist exists; otherwise handled stays false and
            // the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // handled is not set for the shuffle items, so super.onOptionsItemSelected also runs
            // for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            // Share text, in order of preference: the service's now-playing text unless empty or
            // equal to no_track, with a remote item's uri appended after a space; otherwise the
            // formatted current playlist item; otherwise listening_to with the app name.
            case R.id.share:
                String listeningTo = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = formatTrackLabel(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, shareNameResId));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(i);

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is connected and its playlist is the same playlist as this screen's,
     * as judged by isSamePlaylist. Most service-driven UI is gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }

        Playlist serviceList = audioService.getPlaylist();

        return playlist.isSamePlaylist(serviceList);
    }

    /**
     * The group id encodes the action and the item id carries the track index;
     * onContextItemSelected decodes both. This method adds groups 6 (track info), 1 (ringtone,
     * only on phones), 2 (notification), 3 (alarm) and 4 (share).
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 cannot be a track index, so such items go to the superclass.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        int index = item.getItemId();

        switch (item.getGroupId()) {
            // Resets stored progress. If the track is the current one on the service's playlist,
            // playback also seeks to 0. The cache entry's progress is set to 0 when the cache
            // service is bound, and the rows are redrawn.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;

                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        refreshList = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 11: // Cache and play entry
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    // Local files and live streams cannot be cached, so they are skipped.
                    if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLive()) {
                        break;
                    }

                    // Each PendingIntent gets a fresh request code from IdGenerator;
                    // PendingIntents with the same code and matching intents would otherwise refer
                    // to the same entry.
                    int requestCode = IdGenerator.next();
                    String title = audioItem.title;

                    Intent intent = new Intent("com.mivorio.dev804224.app927803.audio.action.PLAY", null, Audio493912.this, AudioService.class);
                    intent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);

                    if (playlist != null) {
                        intent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_ID", playlist.id);
                    }

                    intent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_MANAGER_PREFIX", Audio493912_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.mivorio.dev804224.app927803.extra.TITLE", title);
                    }

                    Context context = Audio493912.this;
                    // A PendingIntent that reloads this screen's saved playlist file is packed
                    // into the play intent as PLAYLIST_LOAD_INTENT.
                    Intent loadPlaylistIntent = Audio493912_PlaylistManager.createLoadIntent(context, "Audio493912_playlist.json");
                    PendingIntent pLoadIntent = PendingIntent.getService(context, IdGenerator.next(), loadPlaylistIntent, 0);
                    intent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_LOAD_INTENT", pLoadIntent);

                    PendingIntent autoplayIntent = PendingIntent.getService(context, requestCode, intent, 0);

                    if (autoplayIntent == null) {
                        Toast.makeText(Audio493912.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // The bound cache service is called directly when available. Otherwise a
                    // DOWNLOAD intent with AUTOPLAY true and the same autoplay PendingIntent is
                    // sent.
                    if (cacheService != null) {
                        cacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
                    } else {
                        Intent uriIntent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        uriIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", audioItem.uri);
                        uriIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", true);
                        uriIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(uriIntent);
                    }

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case 12: // Cache Entry
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLive()) {
                        break;
                    }

                    // Plain download with no autoplay; the fallback intent sets AUTOPLAY false.
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri);
                    } else {
                        Intent uriIntent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        uriIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", audioItem.uri);
                        uriIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", false);
                        startService(uriIntent);
                    }

                }
                break;
            case 13: // Cancel cache
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    // Cancelling needs the bound cache service; without it the group does nothing.
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14: {
                playTrack(index);

                buildEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case 15: {
                playTrack(index);

                buildEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case 16: {
                // Pause
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                    // Pause is sent only for the current track of the service's playlist;
                    // startIndex and auto-play are reset first.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case 17: {
                // Stop
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                    // Same guard as pause: only the current track on the service's playlist can be
                    // stopped from its row.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    // The cached copy is removed through the bound service, or with a DELETE
                    // intent when not bound.
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent uriIntent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            uriIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", audioItem.uri);
                            startService(uriIntent);
                        }
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // Storing the item and showing the progress dialog (id 3) is what starts
                        // the metadata fetch, in onPrepareDialog.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Sound actions need WRITE_SETTINGS first. When it is missing, requestWriteSettings
            // opens the system screen and onActivityResult resumes with the storage permission
            // step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }

                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }

                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }

                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String listeningTo = formatTrackLabel(audioItem);

                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, shareNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above returns true, whether or not the action could run.
        return true;
    }

    /**
     * Second permission step for the sound actions: needs WRITE_EXTERNAL_STORAGE. The request code
     * 1, 2 or 3 doubles as the permission request code, which onRequestPermissionsResult maps back
     * to a ringtone type. The pending fields are set first so the result handlers know the track.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String perm = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a dialog explains it first. OK requests the
            // permission; cancel, back or dismissal clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                // Show rationale
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String perm = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

                                        // pendingRequestCode is read at click time, so it carries
                                        // the sound type chosen before the dialog appeared.
                                        ActivityCompat.requestPermissions(Audio493912.this,new String[]{perm}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Request permission
                ActivityCompat.requestPermissions(Audio493912.this, new String[]{perm}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // With permission already granted, 1, 2 and 3 map to RingtoneManager types for
                // ringtone, notification and alarm.
                case 1:
                    setSoundForType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundForType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundForType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons, and its which argument tells them apart. Cancelling by
     * back or outside touch goes to onCancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(message);
        b.setPositiveButton(android.R.string.ok, listener);
        b.setNegativeButton(android.R.string.cancel, listener);
        b.setOnCancelListener(onCancelListener);
        b.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps the request code back to a ringtone type. An empty grantResults, as from an
        // interrupted request, counts as denial.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so continue with the action
                    setSoundForType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so continue
                    setSoundForType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so continue
                    setSoundForType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared after every result, so a later grant cannot reuse an old
        // track index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First permission step. It records the pending action and shows a dialog; OK opens the system
     * WRITE_SETTINGS screen for this package with request code 50, which onActivityResult checks.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev804224.app927803"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * WRITE_SETTINGS is a runtime-granted special permission only from API 23; earlier versions
     * report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Only need to ask permission on Android 6+
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Turns a metadata result into the track info dialog. The fields are cleared at once; the rest
     * runs on the UI thread through uiHandler because callbacks may arrive from the task. Example:
     * title "Radio" with song "Tune" gives "Radio", two line separators, then "Tune".
     */
    private void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // == compares by reference with ShoutcastInfo.empty(). The no-info branch
                    // shows only the item title and an empty shoutcast block, which hides that
                    // section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        // No track info from shoutcast
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineSep + lineSep  + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, each from a format string resource joined by
                        // the platform line separator.
                        trackShoutcast =
                                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + lineSep
                                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                        + lineSep
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + lineSep + getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + lineSep
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are set empty, which hides those sections;
                    // onPrepareDialog fills the dialog when showDialog(2) runs.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. With lastBadHtml null, any
     * non-null uri counts as new; a null uri is never new.
     */
    private boolean isNewTrackInfo(String url) {
        boolean newTrackInfo = (url != null && !url.equals(lastBadHtml));
        return newTrackInfo;
    }

    /**
     * Creates the managed dialogs. Id 2 inflates the track info view and keeps it in trackInfoView
     * for filling and for saving its scroll; id 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(R.string.track_info);
                b.setView(trackInfoView);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so the dialog is not restored
                        // after recreation.
                        showingTrackInfo = false;
                    }
                });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = b.create();
            }

            break;
            case 3: {
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog) dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and clears the
                        // pending item; the dialog is removed only when a task was running.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
     * Runs each time a managed dialog is shown. Id 2 fills the sections from the track fields; id
     * 3 starts the metadata fetch that later produces dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Filling happens only while showingTrackInfo is set; otherwise the view is left as it
            // was.
            if (showingTrackInfo && trackInfoView != null) {
                TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (v != null) {
                    // A null or empty title shows the track_has_no_title placeholder instead of a
                    // blank line.
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        v.setText(trackTitle);
                    } else {
                        v.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section has a heading, a divider line and a text. All three are shown for a
                // non-empty value and set to GONE for null or empty, so empty sections take no
                // space.
                View h = trackInfoView.findViewById(R.id.artist_heading);
                View l = trackInfoView.findViewById(R.id.artist_line);
                v = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && (trackArtist.length() > 0)) {
                    if (h != null) {
                        h.setVisibility(View.VISIBLE);
                    }

                    if (l != null) {
                        l.setVisibility(View.VISIBLE);
                    }

                    if (v != null) {
                        v.setText(trackArtist);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) {
                        h.setVisibility(View.GONE);
                    }

                    if (l != null) {
                        l.setVisibility(View.GONE);
                    }

                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                h = trackInfoView.findViewById(R.id.album_heading);
                l = trackInfoView.findViewById(R.id.album_line);
                v = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (h != null) {
                        h.setVisibility(View.VISIBLE);
                    }

                    if (l != null) {
                        l.setVisibility(View.VISIBLE);
                    }

                    if (v != null) {
                        v.setText(trackAlbum);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) {
                        h.setVisibility(View.GONE);
                    }

                    if (l != null) {
                        l.setVisibility(View.GONE);
                    }

                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                h = trackInfoView.findViewById(R.id.year_heading);
                l = trackInfoView.findViewById(R.id.year_line);
                v = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (h != null) {
                        h.setVisibility(View.VISIBLE);
                    }

                    if (l != null) {
                        l.setVisibility(View.VISIBLE);
                    }

                    if (v != null) {
                        v.setText(trackYear);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) {
                        h.setVisibility(View.GONE);
                    }

                    if (l != null) {
                        l.setVisibility(View.GONE);
                    }

                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                h = trackInfoView.findViewById(R.id.shoutcast_heading);
                l = trackInfoView.findViewById(R.id.shoutcast_line);
                v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (h != null) {
                        h.setVisibility(View.VISIBLE);
                    }

                    if (l != null) {
                        l.setVisibility(View.VISIBLE);
                    }

                    if (v != null) {
                        v.setText(trackShoutcast);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) {
                        h.setVisibility(View.GONE);
                    }

                    if (l != null) {
                        l.setVisibility(View.GONE);
                    }

                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                h = trackInfoView.findViewById(R.id.description_heading);
                l = trackInfoView.findViewById(R.id.description_line);
                v = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (h != null) {
                        h.setVisibility(View.VISIBLE);
                    }

                    if (l != null) {
                        l.setVisibility(View.VISIBLE);
                    }

                    if (v != null) {
                        v.setText(trackDescription);
                        v.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the text is laid out. It
                        // sits in the description branch, so without a description the offset is
                        // not applied.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (h != null) {
                        h.setVisibility(View.GONE);
                    }

                    if (l != null) {
                        l.setVisibility(View.GONE);
                    }

                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = trackInfoItem;

            // No item to fetch: the dialog is removed in a posted runnable, after this prepare
            // call returns.
            if (item == null) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio493912.this.removeDialog(3);
                        }
                    });
                }
            } else if (item.type.isLive()) {
                // Live streams are queried over HTTP only when their uri is new; otherwise the
                // dialog shows just the title.
                boolean newTrackInfo = isNewTrackInfo(item.uri);

                if (newTrackInfo) {
                    // Start the track info task for HTTP shoutcast streams
                    trackInfoItem = item;
                    // trackInfoItem is set first so a recreation during the fetch knows one was
                    // running. Both callbacks clear the task and the item.
                    metadataTask = new HttpMetadataTask(new MetadataTaskCallback() {
                        @Override
                        public void onTrackInfoLoaded(final ShoutcastInfo info, MP3Info tags) {
                            onTrackInfoReady(item, info);
                        }

                        @Override
                        public void onError(Exception e) {
                            metadataTask = null;
                            trackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio493912.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    });
                    metadataTask.execute(item.uri);
                } else {
                    // Just use the track title
                    onTrackInfoReady(item, ShoutcastInfo.empty());
                }
            } else {
                // Start the appropriate metadata loader (FILE or ASSET sources)
                trackInfoItem = item;
                // Shared listener for asset and file sources. Tags become title, artist, album and
                // year, and the description is set empty.
                MetadataTaskCallback metadataLoaderListener = new MetadataTaskCallback() {
                    @Override
                    public void onTrackInfoLoaded(ShoutcastInfo info, MP3Info tags) {
                        // With no tags every string is "", and an empty string hides its section.
                        // Example: a year tag 1999 gives "1999".
                        final String title = (tags != null) ? tags.getTitle() : "";
                        final String artist = (tags != null) ? tags.getArtist() : "";
                        final String album = (tags != null) ? tags.getAlbum() : "";
                        final String year = (tags != null) ? tags.getYear() : "";

                        metadataTask = null;
                        trackInfoItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackTitle = title;
                                    trackArtist = artist;
                                    trackAlbum = album;
                                    trackYear = year;
                                    trackDescription = "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        metadataTask = null;
                        trackInfoItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio493912.this.removeDialog(3);
                                }
                            });
                        }
                    }
                };

                // Asset paths are the playlist folder plus "/" plus the uri; with a null or empty
                // folder the uri is used as is. Example: folder
                // "Audio493912/playlist_927803_804224_493912" and uri "a.mp3" give
                // "Audio493912/playlist_927803_804224_493912/a.mp3".
                if (item.isAsset()) {
                    // Load metadata for an asset
                    metadataTask = new AssetMetadataTask(metadataLoaderListener);

                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        final String prefix = ((folder != null) && !"".equals(folder)) ? (folder + "/") : "";
                        String assetPath = prefix + uri;

                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor, for example when it is missing; the catch then clears state
                        // and shows an error toast.
                        metadataTask.execute(getAssets().openFd(assetPath));
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        metadataTask = null;
                        trackInfoItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    Toast.makeText(Audio493912.this,
                                            getString(R.string.error_cannot_start_metadata_loader, item.uri),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    // Load metadata for a file
                    metadataTask = new FileMetadataTask(metadataLoaderListener);
                    // Non-asset, non-live items are treated as files, and the uri string is passed
                    // to the file task.
                    metadataTask.execute(item.uri);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the WRITE_SETTINGS screen: if the grant now holds and an action is pending,
        // the storage permission step continues. Otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * False only when the telephony manager reports PHONE_TYPE_NONE; a null manager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sends the item, the playlist folder and the type to SetRingtoneService, which reports back
     * through RINGTONE_SET or ERROR broadcasts. It requires mounted external storage, refuses live
     * streams, and refuses ringtones on devices without telephony, each with a toast.
     */
    private void setSoundForType(int index, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // Invalid indexes, including -1 after a cleared pending action, give null and the
                // error toast below.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLive()) {
                        String unableToSet = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));

                        Toast.makeText(
                                this,
                                unableToSet,
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String unableToSet = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));

            Toast.makeText(
                    this,
                    unableToSet,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the share line. A title gets a parenthesised suffix from album, artist and year in
     * that order, skipping empty parts, and remote items get a space and the uri. Example: title
     * "Song", album "Blue", year "1999", no artist gives "Song (Blue, 1999)". Without a title the
     * uri is used. The result is wrapped in listening_to, with "" for a null item.
     */
    private String formatTrackLabel(AudioItem item) {
        String listeningTo = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";

                    if (hasAlbum) {
                        trackTitle += album;

                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                listeningTo = trackTitle;

                if (item.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }

                    listeningTo += item.uri;
                }
            } else {
                String tempUri = item.uri;

                if (tempUri != null && tempUri.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                // Plays the playlist's current index, or 0 when there is no playlist. Unlike
                // playTrack, this does not bind when the service is missing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
                    startService(i);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (view.getId() == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist. Otherwise
                // just the local current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // The icon toggles between SEQUENTIAL and SHUFFLE and shows a confirming toast.
                PlaylistOrder order = getShuffleMode();

                if (order == PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();

                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * An active shuffle is tinted with textColor. SEQUENTIAL restores the base drawable with the
     * dimmer tintColor.
     */
    private void updateShuffleIcon(PlaylistOrder order) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (order) {
                case SHUFFLE:
                    shuffle.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks the repeat drawable: repeat-one for ONE_TRACK, plain repeat otherwise. OFF gets
     * tintColor, and the two active modes end up with textColor.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the spinner when the refresh menu item exists. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu starts the spinner once the item is found.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * One Toast is reused, so rapid shuffle or repeat taps replace its text instead of queueing
     * separate toasts.
     */
    private void showToast(String text) {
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
     * statusText is recorded even when the view cannot be found, so the text still reaches the
     * saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    private void setCurrentTime(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    // Hands the loaded playlist to the service, carrying over the current track and playback state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new list exist. A service list for a
        // different playlist blocks the handover entirely. Otherwise the service's current track
        // is carried into the new list, its playback state copied, and the new list handed to the
        // service.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.checkState();

                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept if it still points at the playing item.
                    // Otherwise the item is searched in the new list, first as an item and then by
                    // uri, with -1 when nothing is playing.
                    int index = svcPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Redraws the playback area. If the service plays this playlist, it sets the seek range from
     * the duration, shows position and total, schedules progressUpdater and wires seeking.
     * Otherwise it disables the bar, resets times, shows no_track, stops the blink and redraws the
     * rows.
     */
    private void refreshPlaybackUi() {
        // seekBar is looked up again on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no view is cached, nothing is recorded, or the
                // placeholder is showing, so a more specific text, such as a service error, stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int tot = audioService.getDuration();

                if (tot != -1) {
                    setTotalTime(TimeFormat.format(tot));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek; progress set from code arrives with fromUser
                    // false, so the updater does not feed back into seekTo.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                // The time label follows the drag even when the service is playing
                                // another list, but seeking happens only on this playlist.
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            setPlayPauseVisible(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is younger than maxAgeInMillis. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expand.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent i = new Intent("com.mivorio.dev804224.app927803.Audio493912.PlaylistManager.action.LOAD", null, this, Audio493912_PlaylistManager.class);
        i.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio493912_playlist.json");
        i.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(i);
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent is sent, since the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev804224.app927803.Audio493912.PlaylistManager.action.SAVE", null, this, Audio493912_PlaylistManager.class);
        i.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio493912_playlist.json");
        Audio493912_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }

    /**
     * Stopping needs currentTimeView. The label is forced visible so it does not stay hidden after
     * an odd number of blinks.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pause button shows only while playing and the service is on this playlist; in every
     * other case the play button is shown.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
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
     * Receives the manager's results. A loaded or expanded playlist replaces the local one, takes
     * the saved modes, goes to the service and the adapter, and refreshes the icons. NOT_LOADED
     * starts an expand, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev804224.app927803.Audio493912.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds the same one, so the new list may be handed over below.
                boolean playlistsAreSame = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                PlaylistOrder order = getShuffleMode();

                Playlist loaded = Audio493912_PlaylistManager.getPlaylist();

                if (loaded != null) {
                    // The loaded list takes the user's saved repeat and order rather than whatever
                    // was stored with it.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again right away through the manager's static slot.
                    savePlaylist();
                    if (playlistsAreSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && (audioService.getState() == PlaybackState.Paused)) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev804224.app927803.Audio493912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, missing or too old, so it is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev804224.app927803.Audio493912.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsAreSame = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                PlaylistOrder order = getShuffleMode();
                Playlist expanded = Audio493912_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistsAreSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefresh();
            } else if ("com.mivorio.dev804224.app927803.Audio493912.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev804224.app927803.Audio493912.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not in
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts into the UI: state changes toggle the buttons, seek bar and
     * blink; position updates move the bar; now-playing text and errors replace the title.
     * Broadcasts are ignored unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev804224.app927803.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.STATE");
                intent.getIntExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);

                switch (PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the pause button and resets the position, before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlink();

                        // A stopped service clears a real title to "" but leaves the no_track
                        // placeholder as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and blinks the current time until playback
                    // resumes or stops.
                    case Paused:
                        setPlayPauseVisible(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Rows are redrawn after every state change, so the adapter can mark the current
                // row's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev804224.app927803.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev804224.app927803.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev804224.app927803.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.NOW_PLAYING_TEXT");

                // Missing text shows no_track. Text arriving while the service is stopped and a
                // real title is showing is replaced by "", matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev804224.app927803.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev804224.app927803.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Checks the cache against the playlist in the background and reports whether anything
     * changed. It reads the activity's playlist and services through the activity field, which has
     * to be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio493912 activity; // The activity that we are syncing

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheUpdated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Pinned entries whose files are missing lose their flag, and downloaded entries
                // without files are set back to NONE.
                boolean onNetwork = NetworkState.isOnline();

                if (activity.audioService != null) {
                    // Sync the cache for the playlist that the service is managing
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared with
                    // AudioItem.empty() instead of a playing item.
                    AudioItem current = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each row, so onStop's cancel ends it between
                    // rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(current);

                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            // A pinned entry whose file is gone loses its flag. Files are resolved
                            // through the cache service's getFilePath, and an empty file name
                            // counts as missing.
                            if (cacheItem.cached) {
                                boolean hasFile = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                if (!hasFile) {
                                    activity.cacheService.setEntryFlag(uri, false);
                                    cacheUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                if (!hasFile) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setEntryFlag(uri, true);
                                }

                                cacheUpdated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // QUEUED entries are re-requested only while online, and only for
                            // remote, non-live items.
                            if (onNetwork && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isRemote() && !item.type.isLive()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                        }

                        // The current track's status is set from the live player: STREAMING or
                        // PLAYING while playing, PAUSED while paused.
                        if (isPlayingThisPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }

                                cacheUpdated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                cacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only check the cached files of the playlist's tracks
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (!activity.cacheService.isTracked(uri)) {
                            continue;
                        }

                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                        // Without the service only file checks run. Entries whose file is present,
                        // or that are neither pinned nor downloaded, continue without counting as
                        // a change.
                        if (cacheItem.cached) {
                            boolean hasFile = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                            if (!hasFile) {
                                activity.cacheService.setEntryFlag(uri, false);
                            } else {
                                continue;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean hasFile = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                            if (!hasFile) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            } else {
                                activity.cacheService.setEntryFlag(uri, true);
                            }
                        } else {
                            continue;
                        }

                        cacheUpdated = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }

            // The result is boxed as a Boolean because the raw AsyncTask returns Object.
            return new Boolean(cacheUpdated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;

            // Rows are redrawn only for a completed run that changed something, and only while the
            // activity still has its recycler.
            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

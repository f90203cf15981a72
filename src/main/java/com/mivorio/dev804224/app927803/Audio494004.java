/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound playback service from it,
 * with play, pause, previous, next, seek, shuffle and repeat controls. onCreate either builds the
 * playlist straight from string-array resources or, when the list is expandable, asks a playlist
 * manager service to load a saved copy; if none loads, the list is expanded, and the results come
 * back as local broadcasts to PlaylistManagerReceiver. onStart binds the playback service and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * the service reference and receivers only live between those two calls. Playback changes come
 * back as broadcasts to AudioServiceReceiver, which ignores them unless the service holds this
 * screen's playlist. A per-row context menu offers a track info dialog, sharing, cache actions and
 * setting a track as ringtone, notification or alarm sound after permission checks.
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

import com.mivorio.dev804224.app927803.AudioService.PlaybackState;
import com.mivorio.dev804224.app927803.Playlist.AdvanceMode;
import com.mivorio.dev804224.app927803.Playlist.PlaylistOrder;
import com.mivorio.dev804224.app927803.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio494004 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * File name handed to the playlist manager for load, save and expand, and to createLoadIntent
     * for the play-from-cache pending intent. Every one of these uses reads this one constant, so
     * a list saved under it can be loaded again.
     */
    private static final String PLAYLIST_FILENAME = "Audio494004_playlist.json";

    /**
     * Managed dialog ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog
     * branch on them, so the two values must stay distinct.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;

    /**
     * Shared by every instance of this screen because it is static; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * The list shown in the RecyclerView. It is replaced wholesale when the manager broadcasts a
     * loaded or expanded list, or by the service's own instance in onServiceConnected when both
     * are the same playlist.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcast;
    private CacheApi cacheApi;
    private String statusText;

    /**
     * -1 until onCreate fills it from AppInfo; it is used to name the app in the generic share
     * text.
     */
    int appId = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Remembered sound kind (1 ringtone, 2 notification, 3 alarm) and row index while a permission
     * dialog or the system settings screen is open. -1 in either means nothing is pending; every
     * outcome path resets both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;

    private boolean cacheBound;

    /**
     * Gate both the context menu entries and their handlers in onContextItemSelected; all start
     * true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * bindPending is true from a bindService call until onStop. onStart binds only when both are
     * false, and onStop unbinds when either is true, because a bind that has not yet connected
     * still has to be released.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Receives the playback service; all UI that reads audioService waits for this callback, since
     * onStart's own refresh runs before the bind completes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service is established
            audioService = (AudioService)((ServiceBinder)service).service.get();

            serviceBound = true;

            // Runs the refresh again now that audioService is set, so the seek bar, times and
            // buttons reflect the service's real state.
            refreshPlaybackUi();

            // onStop calls resetTitleBlink, so the blinking of the current-time view is restarted
            // here when the service is still paused on this same playlist.
            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Hand-off rule: a service with no list (null or size 0) is given ours without
            // auto-play; a service holding the same playlist keeps its instance and this screen
            // adopts it, so both share one current index and state; a service playing some other
            // list is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // The AutoPlayTrack extra from the launching intent is consumed once: that row is
                // played and the field reset to -1, so a later reconnect does not replay it.
                // Without an explicit row, autoPlayPending plays row 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators read the persisted order and repeat mode, not the service's, so the
            // buttons match what the menu shows.
            updateShuffleIndicator(getPlaylistOrder());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service is unexpectedly lost
            serviceBound = false;
        }
    };

    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onSaveInstanceState reads
     * the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Text and scroll state of the track info dialog, filled by showTrackInfo or the metadata
     * callbacks and kept in the saved-state bundle so the dialog can be rebuilt after recreation.
     * onPrepareDialog hides any section whose string is null or empty.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * True from the moment the info dialog is shown until its OK button or cancel clears it. When
     * restored as true, onCreate passes a zero refresh age instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * Row whose info is being fetched, set before showing the progress dialog and cleared when
     * results or errors arrive. It is parcelled into saved state, and its presence there also
     * makes onCreate use a zero refresh age. metadataTask is the running fetch, cancelled from the
     * progress dialog or in onDestroy.
     */
    AudioItem pendingItem;
    MetadataTask metadataTask;

    /**
     * A uri compared by isNewBadHtml: when a live item's uri equals it, onPrepareDialog skips the
     * HTTP fetch and shows the item with empty station data. It is saved and restored under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Whether the track arrays must go through the playlist manager service. It selects the load,
     * expand and save path in onCreate, onRestart and onStop, and it is kept in the saved-state
     * bundle.
     */
    private boolean playlistExpandable;

    /**
     * On connection, the cache service is switched to "audio_cache.dat" first and only then merges
     * this screen's own cache file into it; the order matters because the merge targets whichever
     * cache is active.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).service.get();

            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio494004_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service is unexpectedly lost
            cacheBound = false;
            // The cache API is dropped with the connection so no stale handle outlives it.
            cacheApi = null;
        }
    };

    private AudioServiceReceiver audioReceiver;
    /**
     * autoPlayPending asks for row 0 to be played once the service and list are ready;
     * autoPlayTrack holds a requested row, -1 meaning none.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, or null before the menu exists or when needRefresh removed it.
     * startProgressWhenReady records a spinner request made while it is null, so
     * onCreateOptionsMenu can start the spinner later; needRefresh decides whether the refresh
     * item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefresh;

    /**
     * Cached on first lookup by onCreate or updatePlayPauseButtons; exactly one of the two is
     * visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Each tick toggles the current-time view between visible and invisible, so it blinks while
     * playback is paused; titleVisible flips after every tick that finds the view, and nothing
     * happens while currentTimeView is null.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }

    });

    private boolean titleVisible = false;

    /**
     * Created while the activity is constructed, so posted runnables run on the main thread; the
     * metadata callbacks use it to update dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while playing. A position of -1 means none, and the
     * time text then shows 0:00. It reposts itself only while isPlaying, so pausing or stopping
     * ends the loop; refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying() && seekBar != null) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    /**
     * shareEnabled gates the row share action; shareMenuEnabled decides whether the toolbar share
     * item is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent screen can be reached.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes this screen may return to, from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio494004_activity_title);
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
    protected void setContentView() {
        // Layout that holds the recycler, the music_controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts only reach receivers in this process registered on the same manager, so
        // every register and unregister goes through this one instance.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio494004_activity_title);

        // Inflates the playback controls into the stub. With the inflated id set to NO_ID the
        // inflated root keeps the id from its own layout file; if inflation returns nothing the
        // stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields for updatePlayPauseButtons; the other
        // buttons only get this activity as click listener and are told apart by id in onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The adapter is attached later by updateList, once a playlist exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 means not yet looked up.
        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        // Set when a metadata fetch was in progress at save time, which forces a zero refresh age
        // below.
        boolean skipRefresh = false;
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote; each key must match its write there, or the
            // value silently comes back as false, null or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                skipRefresh = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once, so the control bar keeps its text after rotation
            // before the service binds.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack defaults to -1 meaning no row requested; onServiceConnected or updateList
        // consumes it.
        Intent i = getIntent();
        if (i != null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, for example after a rotation, no new
        // request is sent; the result still arrives through PlaylistManagerReceiver, and only the
        // spinner is restarted here.
        if (!Audio494004_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio494004_track_types, R.array.Audio494004_track_files);
            if (playlistExpandable) {
                // Try to load playlist. If none, expand
                needRefresh = true;

                // Refresh once a day if not showing track info
                long interval;
                // One day is 1000 * 60 * 60 * 24 = 86,400,000 ms, passed as the saved list's
                // maximum age. With track info shown or being fetched, 0 is passed instead.
                if (!showingTrackInfo && !skipRefresh) {
                    interval = 1000 * 60 * 60 * 24;
                }
                else {
                    interval = 0;
                }

                loadPlaylist(interval);
            }
            else {
                // Non-expandable lists are built synchronously from the four arrays, reading
                // tracks under the asset folder; the id is the class name, as in
                // startExpandPlaylist, so both paths give lists the same id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio494004/playlist_927803_804224_494004";
                Playlist.PlaylistExpander tracksBuilder = builder
                        .withTracks(this, R.array.Audio494004_track_files, R.array.Audio494004_track_titles, R.array.Audio494004_track_descriptions, R.array.Audio494004_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.order = getPlaylistOrder();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                updateList();
            }
        }
        else {
            // On first creation the expandable check is done here; on recreation the value
            // restored from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio494004_track_types, R.array.Audio494004_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio494004_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fills the ad container; onDelayedAdLoad repeats this call.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the current display rotation into lastRotation.
        final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 selects the theme's toolbar colors; onToolbarSwatchReady later reapplies with a
        // swatch color.
        applyColors(-1);
    }

    /**
     * Tints the control bar. -1 is the sentinel for "use the toolbar theme's title color"; any
     * other value is used as is. activeColor tints buttons and time texts, and inactiveColor, the
     * theme's secondary color for it, tints the shuffle and repeat indicators while off. When the
     * theme attribute resolves to 0 the previous activeColor stays and inactiveColor equals it.
     */
    private void applyColors(int darkVibrantColor) {
        if (darkVibrantColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemeContext(this, themeId);
                activeColor = ThemeUtils.getTitleColor(themedContext);
            }
        }
        else {
            activeColor = darkVibrantColor;
        }

        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemeContext(this, themeId);
            inactiveColor = ThemeUtils.getSecondaryColor(themedContext, activeColor);
        }

        ImageView btn = (ImageView)findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView v = (TextView)findViewById(R.id.track_title);
        if (v != null) {
            v.setTextColor(activeColor);
        }

        v = (TextView)findViewById(R.id.time_current);
        if (v != null) {
            v.setTextColor(activeColor);
        }

        btn = (ImageView)findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        v = (TextView)findViewById(R.id.time_total);
        if (v != null) {
            v.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor) {
        // -1 means the swatch has no vibrant color, so the bar background is left as it is;
        // darkVibrantColor is passed on and may itself be -1, falling back to theme colors.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout;
            layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(darkVibrantColor);
    }

    private static String getEventName() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so repeated onStart calls do not stack bindings; the matching
        // unbind is in onStop.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // Action START with player type 0; BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent intent = new Intent("com.mivorio.dev804224.app927803.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so there is one registration per start/stop cycle.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app927803.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev804224.app927803.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev804224.app927803.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev804224.app927803.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev804224.app927803.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev804224.app927803.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the bind completes audioService may be null, which shows the idle state: disabled
        // seek bar, 0:00 and the no-track title.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists have manager state to act on. A status of EXPANDED runs the
        // expansion again; SAVED reloads the file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio494004_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startExpandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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

        // Stores the first fully visible row and the playlist's state and current row, so
        // updateList can scroll back on return.
        savePosition();
        retaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save is only queued when the manager is not already saving or expanding.
        if (playlistExpandable && !Audio494004_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancels any running cache check so it does not redraw the list after the screen stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when connected or when a bind was only requested, then clears both flags so
        // onStart binds afresh.
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // onServiceConnected starts the blink again if playback is still paused.
        resetTitleBlink();

        // Nulling titleView makes setTrackTitle look the view up again, and refreshPlaybackUi
        // treats a null titleView as a cue to rewrite the title. A null seekBar makes any pending
        // progressUpdater run do nothing.
        titleView = null;

        seekBar = null;
        // Clears the refresh spinner and any deferred spinner request.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) also interrupts the fetch thread; the field is cleared so no later code
        // treats it as running.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key here is read back in onCreate; changing one side alone loses that value.
        super.onSaveInstanceState(outState);

        // Saved only while a metadata fetch is in progress; onCreate uses its presence to skip the
        // daily refresh age.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is up; otherwise no key is
        // written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Last title shown in the control bar, put back by onCreate before the service binds.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager with a list that has folder, load mode, order, repeat mode and id but no
     * tracks, through its static setPlaylist, then passes the four array resource ids to expand
     * from and asks for a save afterwards. The result arrives as a PLAYLIST_EXPANDED broadcast;
     * the spinner started here stops there or on ERROR_EXPANDING.
     */
    private void startExpandPlaylist() {
        Intent listExpandIntent = new Intent("com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio494004_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio494004/playlist_927803_804224_494004";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.order = getPlaylistOrder();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio494004_PlaylistManager.setPlaylist(builder.build());
        listExpandIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILES_RES_ID", R.array.Audio494004_track_files);
        listExpandIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio494004_track_titles);
        listExpandIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio494004_track_descriptions);
        listExpandIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio494004_track_types);
        listExpandIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        listExpandIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(listExpandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * stored by savePosition in this activity's private preferences, defaulting to row 0.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio494004);
            recyclerView.setAdapter(adapter);
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play starts only when the service reports isStopped() or is paused on a different
        // list. A service paused on this same list is left paused.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                // The request is cleared whether or not it played, so it fires at most once.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions come from rows with no adapter position and are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index first, even when playback cannot start. The item is looked
     * up through the adapter, and both an item and a bound service are required. The playlist is
     * then handed to the service and a PLAY intent with TRACK_INDEX is started, so playback keeps
     * running after the screen unbinds.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", position);
        startService(intent);

        // Forces the next refresh to rewrite the title for the new track.
        titleView = null;

        // Without a live connection the same PLAY intent is used to bind, so onServiceConnected
        // refreshes the UI once connected.
        if (!serviceBound) {
            bindPending = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshPlaybackUi();
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding the shuffle and repeat modes, separate from
        // getPreferences, which stores the list position.
        return getSharedPreferences("com.mivorio.dev804224.app927803.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator and persists
     * the enum name with commit, which writes synchronously. The menu passes a null message so no
     * toast shows; the indicator button passes one.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local list; the service's list is reshuffled only when
     * there is no local list or hasSameOrder reports a different order, so a service list already
     * in the local order keeps it. The enum name is persisted under PLAYLIST_MODE.
     */
    private void setPlaylistOrder(PlaylistOrder playlistOrder, String message) {
        if (playlist != null) {
            playlist.order = playlistOrder;

            if (playlistOrder == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.order = playlistOrder;

            if (playlistOrder == PlaylistOrder.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistOrder);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name, default "OFF", is parsed with valueOf, which throws
     * IllegalArgumentException for a name that is not a RepeatMode. The playlist, service and OFF
     * fallbacks are reached only when the preferences object is null. Example: nothing stored
     * gives "OFF", which returns OFF.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();

        RepeatMode repeatMode = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode: stored name with "SEQUENTIAL" as default, parsed by valueOf;
     * the playlist, service and SEQUENTIAL fallbacks apply only without a preferences object.
     */
    private PlaylistOrder getPlaylistOrder() {
        SharedPreferences prefs = getPrefs();
        PlaylistOrder playlistOrder = prefs != null ? PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistOrder.SEQUENTIAL.name())) : null;

        if (playlistOrder == null) {
            if (playlist != null) {
                playlistOrder = playlist.order;
            }
            else if (audioService != null) {
                playlistOrder = audioService.getPlaylistOrder();
            }
            else {
                playlistOrder = PlaylistOrder.SEQUENTIAL;
            }
        }

        return playlistOrder;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) is returned when no row is fully visible, and 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Written only with a playlist; the list index is stored regardless.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is forced to show as an action with its icon when enabled, otherwise removed. The
     * refresh item is kept only when needRefresh is set, and a spinner requested before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Any order other than SEQUENTIAL checks the shuffle-on radio item.
        MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
        if (playlistModeItem != null) {
            SubMenu subMenu = playlistModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item;
                PlaylistOrder playlistOrder = getPlaylistOrder();
                item = subMenu.findItem(playlistOrder == PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        playlistModeItem = menu.findItem(R.id.repeat_mode);
        if (playlistModeItem != null) {
            SubMenu subMenu = playlistModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item;
                RepeatMode repeatMode = getRepeatMode();
                int repeatId;
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
                switch (repeatMode) {
                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    repeatId = R.id.repeat_mode_off;
                    break;
                }

                item = subMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
        // Shuffle choices are not marked consumed, so super also sees them; repeat choices count
        // as consumed only when a playlist exists.
        case R.id.shuffle_mode_off:
            setPlaylistOrder(PlaylistOrder.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistOrder(PlaylistOrder.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;
        case R.id.share:
            // Text is picked in order: the service's now-playing text unless it equals the
            // no-track string, plus the uri for a remote item; otherwise the local current item
            // via getShareText; otherwise a generic line with the app name.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText = shareText + currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = getShareText(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                // Fall back to generic share
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);

            consumed = true;

            break;
        case R.id.refresh:
            // Stores the list position before the list is replaced by a fresh expansion.
            savePosition();
            startExpandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            consumed = true;

            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            consumed = true;

            break;
        case R.id.goto_current_track:
            // Always answers with the no-current-track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;

            break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    private boolean isServicePlayingPlaylist() {
        // Gate used by the seek bar, buttons and receivers: true only when both sides exist and
        // the service's list is the same playlist as ours.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id the row position; onContextItemSelected
        // decodes both. The ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 means the item did not come from a row and goes
        // to super.
        int listIndex = item.getItemId();

        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids: 1-4 and 6 come from onCreateContextMenu, 11-19 from the list rows
        switch (item.getGroupId()) {
        // Stores the row and shows the progress dialog; onPrepareDialog for that dialog starts the
        // actual fetch.
        case 6:
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(listIndex);
                if (audioItem != null) {
                    audioItem.type.isLive();

                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            break;
        case 4:
            // Share
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(listIndex);
                    if (track != null) {
                        String message = getShareText(track);
                        // Falls back to a generic line with the app name when getShareText gives
                        // an empty string.
                        if (message.length() == 0) {
                            // Fall back to generic share
                            message = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                        }

                        shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }

            break;
        // Write-settings access is checked first; when granted the flow moves on to the storage
        // permission, otherwise the user is sent to the system settings screen and
        // onActivityResult continues with request code 50.
        case 3:
            // Alarm sound
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(3, listIndex);
                }
                else {
                    requestSettingsPermission(3, listIndex);
                }
            }

            break;
        case 2:
            // Notification sound
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(2, listIndex);
                }
                else {
                    requestSettingsPermission(2, listIndex);
                }
            }

            break;
        case 1:
            // Ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(1, listIndex);
                }
                else {
                    requestSettingsPermission(1, listIndex);
                }
            }

            break;
        // Groups 14 and 15 both start the tapped row.
        case 14:
            playTrack(listIndex);

            getEventName();
            getActivityTitleForAnalytics();

            break;
        case 15:
            playTrack(listIndex);

            getEventName();
            getActivityTitleForAnalytics();

            break;
        case 16:
            // Pause
            if (audioService != null && playlist != null) {
                boolean thisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
                if (thisTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }

            break;
        case 17:
            // Stop
            if (audioService != null && playlist != null) {
                boolean thisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
                if (thisTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }

            break;
        case 18:
            // Replay from the start
            if (audioService != null && playlist != null) {
                // On the playing row the service seeks to 0 and the stored progress is reset; on
                // any other row only the stored progress is reset, which needs the cache service.
                // The list is redrawn when something changed.
                boolean thisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
                boolean needRefresh = false;
                if (thisTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(listIndex), 0);
                    }
                    needRefresh = true;
                }
                else {
                    if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(listIndex), 0);
                        needRefresh = true;
                    }
                }

                if (needRefresh) {
                    RecyclerView.Adapter recycView = recyclerView.getAdapter();
                    if (recycView != null) {
                        recycView.notifyDataSetChanged();
                    }
                }
            }

            break;
        case 11:
            // Play from cache
            if (playlist != null) {
                AudioItem track = playlist.getItem(listIndex);
                // Only remote, non-live tracks can be cached. A PLAY intent for the service is
                // wrapped in a PendingIntent, with a second PendingIntent that reloads the
                // playlist file, and handed to the cache for firing after the download. Both
                // request codes come from IdGenerator.next().
                if (track != null && track.isRemote() && !track.type.isLive()) {
                    // Pending intent for playback
                    final int requestCode = IdGenerator.next();

                    final Playlist p = playlist;
                    final String fileHash = track.uri;
                    final String fileTitle = track.title;
                    final Intent playbackIntent = new Intent("com.mivorio.dev804224.app927803.audio.action.PLAY", null, this, AudioService.class);
                    playbackIntent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", listIndex);
                    playbackIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
                    if (p != null) {
                        playbackIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_ID", p.id);
                    }
                    playbackIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_MANAGER_PREFIX", Audio494004_PlaylistManager.getActionPrefix());
                    if (fileTitle != null && !fileTitle.isEmpty()) {
                        playbackIntent.putExtra("com.mivorio.dev804224.app927803.extra.TITLE", fileTitle);
                    }

                    final Intent playlistIntent = Audio494004_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playbackIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);

                    if (pendingIntent != null) {
                        if (cacheService != null) {
                            cacheService.downloadFile(fileHash, false, true, pendingIntent);
                        }
                        else {
                            Intent cacheItemIntent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheItemIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", fileHash);
                            cacheItemIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", true);
                            cacheItemIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheItemIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }

            break;
        case 12:
            // Download to cache
            if (playlist != null) {
                AudioItem track = playlist.getItem(listIndex);
                // Same download as group 11 but without auto-play; live and local tracks are
                // skipped.
                if (track != null && track.isRemote() && !track.type.isLive()) {
                    if (cacheService != null) {
                        cacheService.download(track.uri);
                    }
                    else {
                        Intent cacheItemIntent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheItemIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", track.uri);
                        cacheItemIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", false);
                        startService(cacheItemIntent);
                    }
                }
            }

            break;
        case 13:
            // Cancel download
            if (playlist != null && cacheService != null) {
                AudioItem track = playlist.getItem(listIndex);
                if (track != null) {
                    cacheService.cancelDownload(track.uri);
                }
            }

            break;
        case 19:
            // Delete cached file
            if (playlist != null) {
                AudioItem track = playlist.getItem(listIndex);
                if (track != null) {
                    // Deletion goes directly when bound and through a DELETE intent otherwise.
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(track.uri);
                    }
                    else {
                        Intent deleteFileIntent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteFileIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", track.uri);
                        startService(deleteFileIntent);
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
     * The sound kind (1, 2 or 3) is reused as the permission request code, so
     * onRequestPermissionsResult can map the answer back. With storage permission already granted
     * the sound is set at once and the pending pair cleared; otherwise the pair stays set until
     * the answer or a dismissal.
     */
    private void requestSoundPermission(int ringtoneType, int listIndex) {
        pendingType = ringtoneType;
        pendingIndex = listIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Reads pendingType at click time, which holds the kind stored above.
                            ActivityCompat.requestPermissions(Audio494004.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE: default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }

                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
            case 1:
                setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back or outside taps.
     */
    private void showConfirmDialog(String confirmMessage, final DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(confirmMessage).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound kind stored by requestSoundPermission. Example: code 2
        // with grantResults[0] granted sets TYPE_NOTIFICATION for pendingIndex. A denial or an
        // empty result only clears the pending pair, which is cleared on every path.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }

            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    private void requestSettingsPermission(final int ringtoneType, final int listIndex) {
        pendingType = ringtoneType;
        pendingIndex = listIndex;

        // On OK the system write-settings screen opens for this package with request code 50;
        // cancel or dismissal clear the pending pair.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev804224.app927803"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE: default:
                    pendingType = -1;
                    pendingIndex = -1;
                    break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }

        });
    }

    private boolean canWriteSettings() {
        // From Android M (API 23) writing system settings needs an explicit grant; earlier
        // versions allow it always.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing first marks the fetch finished before the UI work is posted to the main thread.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String nl = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by identity and means no station data. The
                    // title then stays the bare item title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + nl + nl + info.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }

                        // Station details, one per line: online or offline status, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl + getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + nl + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // A fresh result always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The boolean result is not used.
                    isNewBadHtml(item.uri);
                }

            });
        }
    }

    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused; removeDialog discards the instance, so
        // the next showDialog builds and prepares it anew.
        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }

            }).create();

            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the fetch and forgets the row, so no
                    // info dialog follows.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

            });

            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so the info text is refilled and, for the progress dialog, a
        // fetch is started each time it is prepared while pendingItem is set.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the no-title placeholder instead.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View v;
                View v2;

                // Each of the five sections (artist, album, year, station, description) shows its
                // heading, divider and text only when its string is non-empty, and hides all three
                // otherwise.
                v = trackInfoView.findViewById(R.id.artist_heading);
                v2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout has measured the new
                        // description text; restoring it earlier would clamp to zero.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (pendingItem != null) {
                if (pendingItem.type.isLive()) {
                    // A live item whose uri equals lastBadHtml skips the HTTP fetch and shows
                    // empty station data; both the success and error callbacks end in
                    // showTrackInfo.
                    boolean getShoutcast = isNewBadHtml(pendingItem.uri);
                    if (getShoutcast) {
                        // Get information
                        final AudioItem item = pendingItem;

                        final MetadataTaskCallback callback = new MetadataTaskCallback() {

                            public final void onTrackInfoLoaded(final ShoutcastInfo info, MP3Info tags) {
                                showTrackInfo(item, info);
                            }

                            public final void onError(Exception e) {
                                showTrackInfo(item, null);
                            }
                        };

                        metadataTask = new HttpMetadataTask(callback);
                        metadataTask.execute(pendingItem.uri);
                    }
                    else {
                        showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    // Get information
                    final AudioItem item = pendingItem;

                    final MetadataTaskCallback callback = new MetadataTaskCallback() {

                        // Non-live callback: all fields are reset, then filled from any non-empty
                        // tag. updated records whether any tag had text; when none did, the item
                        // title and description are shown with an unavailable note.
                        public final void onTrackInfoLoaded(ShoutcastInfo info, final MP3Info tags) {
                            boolean updated = false;

                            metadataTask = null;
                            pendingItem = null;

                            trackTitle = "";
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                            trackShoutcast = "";
                            trackDescription = "";

                            if (tags != null) {
                                String title;

                                title = tags.getTitle();
                                if (title.length() > 0) {
                                    trackTitle = title;
                                    updated = true;
                                }
                                else {
                                    // An empty tag title falls back to the item title without
                                    // counting as an update.
                                    trackTitle = item.title;
                                }

                                String artist;

                                artist = tags.getArtist();
                                if (artist.length() > 0) {
                                    trackArtist = artist;
                                    updated = true;
                                }

                                String album;

                                album = tags.getAlbum();
                                if (album.length() > 0) {
                                    trackAlbum = album;
                                    updated = true;
                                }

                                // The local title variable is reused here for the year tag.
                                title = tags.getYear();
                                if (title.length() > 0) {
                                    trackYear = title;
                                    updated = true;
                                }
                            }

                            if (!updated) {
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            trackTitle = item.title;
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackShoutcast = getString(R.string.track_info_unavailable);
                                            trackDescription = item.description;

                                            showingTrackInfo = true;

                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showDialog(DIALOG_TRACK_INFO);
                                        }

                                    });
                                }
                            }
                            else {
                                showingTrackInfo = true;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        }

                        public final void onError(Exception e) {
                            // Errors go through the same path as a result with no tags, which
                            // yields the unavailable note.
                            onTrackInfoLoaded(null, null);
                        }};

                    // Assets are read through a file descriptor and other uris are passed to the
                    // file reader as strings.
                    if (item.isAsset()) {
                        metadataTask = new AssetMetadataTask(callback);

                        try {
                            // Asset path, relative to the playlist folder if one is set
                            String actualAsset = item.uri;

                            // A non-empty folder prefixes the asset path, so folder "audio" with
                            // uri "a.mp3" opens "audio/a.mp3". Without a playlist no folder is used.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                actualAsset = folder + "/" + actualAsset;
                            }

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor.
                            AssetFileDescriptor afd = getAssets().openFd(actualAsset);

                            metadataTask.execute(afd);
                        }
                        catch (IOException e) {
                            // On failure the dialog still opens with the item's title and
                            // description but no tag data.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        trackTitle = item.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;

                                        showingTrackInfo = true;

                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showDialog(DIALOG_TRACK_INFO);
                                    }

                                });
                            }
                        }
                    }
                    else {
                        metadataTask = new FileMetadataTask(callback);
                        metadataTask.execute(item.uri);
                    }
                }
            }
            else {
                // No pending row, for example after the fetch was cancelled, so the progress
                // dialog is removed on the next loop pass.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestSettingsPermission; with the grant now present the flow
        // continues to the storage permission, otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSoundPermission(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager counts as having telephony; PHONE_TYPE_NONE, a device without a phone
        // radio, gives false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row with an item, not a live
     * stream, and telephony when the type is a ringtone. Each failure shows its own toast; on
     * success SetRingtoneService gets the item, folder and type.
     */
    private void setAsSound(int listIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
                if (item != null) {
                    if (!item.type.isLive()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are named; any other value throws
     * IllegalArgumentException, so callers pass only these.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, appends the uri for remote
     * tracks, and falls back to the uri when the title is empty. Example: title "Song", album "A",
     * no artist, year "1999" gives "Song (A, 1999)". The result is always wrapped in the
     * listening_to string.
     */
    private String getShareText(AudioItem track) {
        String message = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                message = title;
                if (track.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += track.uri;
                }
            }
            else {
                String path = track.uri;
                if (path != null && path.length() > 0) {
                    message = path;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    @Override
    public void onClick(View v) {
        // Play starts the playlist's current row, or row 0 without a playlist. Previous and next
        // go through the service only when it plays this list; otherwise they just move the local
        // index and redraw the rows without playing.
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter recycView = recyclerView.getAdapter();
                    if (recycView != null) {
                        recycView.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);

                    RecyclerView.Adapter recycView = recyclerView.getAdapter();
                    if (recycView != null) {
                        recycView.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            PlaylistOrder order = getPlaylistOrder();
            if (order == PlaylistOrder.SEQUENTIAL) {
                setPlaylistOrder(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistOrder(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (repeatMode) {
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

    private void startRefreshAnimation() {
        // Before the menu exists the request is only recorded, and onCreateOptionsMenu starts the
        // spinner once the refresh item is found.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Looked up anew on each call because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service plays this list; otherwise the whole
            // bar resets to the idle state.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is rewritten when the view was reset, nothing has been shown yet,
                    // or it still shows the no-track text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second position loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is playing this list;
                        // programmatic setProgress calls pass fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistLoadIntent = new Intent("com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.action.LOAD", null, this, Audio494004_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistLoadIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistLoadIntent);
    }

    /**
     * The list is handed over through the manager's static holder before the SAVE intent starts,
     * so the service finds it when the intent is handled.
     */
    private void savePlaylist() {
        Intent playlistSaveIntent = new Intent("com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.action.SAVE", null, this, Audio494004_PlaylistManager.class);
        playlistSaveIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio494004_PlaylistManager.setPlaylist(playlist);
        startService(playlistSaveIntent);
    }

    // Hands a freshly loaded or expanded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist curList = audioService.getPlaylist();
            if (curList != null) {
                // checkState runs whenever the service already holds a list, whether or not the
                // new list is taken.
                Playlist.checkState();

                // When the service's list matches ours nothing is re-indexed; when it is a
                // different playlist entirely the method returns without handing the new one over.
                if (!curList.matches(playlist)) {
                    if (!curList.isSamePlaylist(newList)) {
                        return;
                    }

                    // Example: the service is at index 3, but row 3 of the new list is another
                    // track; the playing item is found at 5 by indexOf, or by uri if that fails,
                    // and the new list's current index becomes 5. An index of -1 leaves the new
                    // list's index unchanged.
                    int index = curList.getCurrentIndex();
                    // The service list's index is trusted only if it points at the item the
                    // service is playing in the new list too. Otherwise that item is looked up, first
                    // as an item and then by its uri, giving -1 when absent.
                    if (index == -1 || !AudioItem.isSameTrack(newList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            index = newList.indexOf(curItem);
                            if (index == -1) {
                                index = newList.indexOfUri(curItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state so its rows show it.
                newList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    private void updatePlayPauseButtons(boolean trackLoaded) {
        // The pause button shows only when a track is loaded and the service plays this list;
        // every other case shows play.
        boolean play = trackLoaded && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(PlaylistOrder playlistOrder) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (playlistOrder) {
            // Shuffle keeps its drawable and takes the active tint; sequential resets the drawable
            // and uses the inactive tint.
            case SHUFFLE:
                shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
            // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF both use the plain
            // repeat drawable, active for all and inactive for off.
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid indicator taps replace the text rather than queue
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // Both time views are looked up once and cached in their fields.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // The text is also kept in statusText, which is saved in the bundle and compared with the
        // no-track string elsewhere.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void resetTitleBlink() {
        if (titleBlinker != null) {
            // Stops the blink and leaves the time visible, but only once currentTimeView has been
            // looked up.
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Its onReceive does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes the manager's load, expand and error broadcasts and moves the resulting list into this
     * screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service has no playlist or is already playing ours
                boolean servicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The persisted repeat mode and order are applied to the incoming list, replacing
                // whatever the loaded file held.
                RepeatMode repeatMode = getRepeatMode();
                PlaylistOrder order = getPlaylistOrder();

                Playlist newList = Audio494004_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);

                    updateList();

                    updateShuffleIndicator(getPlaylistOrder());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved again through the manager.
                    savePlaylist();

                    // servicePlaylist was computed against the previous list before it was
                    // replaced, so the service only receives the new list when it had none or was
                    // playing our old one.
                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable loaded, so the list is built by expansion.
                startExpandPlaylist();
            } else if ("com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service has no playlist or is already playing ours
                boolean servicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                PlaylistOrder order = getPlaylistOrder();

                Playlist newList = Audio494004_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);

                    updateList();

                    updateShuffleIndicator(getPlaylistOrder());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no list came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must hold a PlaylistStatus name, since valueOf throws for
                    // anything else; only ERROR_EXPANDING has an effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this screen's list, so
            // another screen's playback never changes these controls.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev804224.app927803.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.STATE");
                intent.getIntExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name. Preparing shows the title and
                // the pause button with zero progress; Playing runs a full refresh, which restarts
                // the position loop; Paused starts the blink; Stopped resets progress and clears
                // the title unless it already shows the no-track text.
                PlaybackState playbackState = PlaybackState.valueOf(stateStr);
                switch (playbackState) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    resetTitleBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    resetTitleBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);

                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }

                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    resetTitleBlink();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;
                }

                // Rows are redrawn after every state change so their per-row status follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev804224.app927803.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev804224.app927803.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev804224.app927803.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string; while stopped, a real title already on
                // screen is blanked instead.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }

                setTrackTitle(newTitle);
            }
            else if ("com.mivorio.dev804224.app927803.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev804224.app927803.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text in the control bar.
                String message = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Both actions are matched, but neither leads to any change here.
            if (!"com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev804224.app927803.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Compares the cache service's records for each row against files on disk and against the
     * service's playback state, off the main thread. doInBackground returns whether any record
     * changed, and onPostExecute redraws the list unless cancelled. The activity field must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio494004 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed) {
                    // Update UI
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return new Boolean(checkCacheSync());
        }

        private boolean checkCacheSync() {
            boolean changed = false;
            // Works on a snapshot of the activity's playlist reference taken at start.
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null) {
                // Network state is read once and used for every row in this run.
                final boolean online = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean playlistIsServicePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() matches no row, so no row counts as current while the
                    // service plays another list.
                    AudioItem currentItem = playlistIsServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = playlist.size();
                    // The loop checks isCancelled on every row, so onStop's cancel ends it early.
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            boolean trackIsPlaylistedTrack = item.isSameTrack(currentItem);
                            String uri = item.uri;
                            boolean tracked = activity.cacheService.isTracked(uri);
                            if (tracked) {
                                // File should be in cache
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record flagged as cached whose file is gone loses the flag; a
                                // DOWNLOADED record that is not flagged gets the flag if its file
                                // exists or falls back to NONE if not, and counts as a change
                                // either way.
                                if (cacheItem.cached) {
                                    // File must exist
                                    boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check to make sure file still exists
                                    boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        // Leave file in cache
                                        activity.cacheService.setEntryFlag(uri, true);
                                    } else {
                                        // Remove status
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads of remote, non-live tracks are requested again
                                // only while online.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    // Retry
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A row marked playing or streaming that is not the service's
                                    // current track is set back to STOPPED.
                                    if (!playlistIsServicePlaylist || !trackIsPlaylistedTrack) {
                                        // Reset to stopped
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and nothing is written when
                            // stopped.
                            if (playlistIsServicePlaylist && trackIsPlaylistedTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; playback statuses are
                    // left as they are.
                    int len = playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean tracked = activity.cacheService.isTracked(uri);
                            if (tracked) {
                                // File should be in cache
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // File must exist
                                    boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check to make sure file still exists
                                    boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        // Leave file in cache
                                        activity.cacheService.setEntryFlag(uri, true);
                                    } else {
                                        // Remove status
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                // No cache service
                AudioCacheService cacheService = activity.cacheService;
            }

            // True when any record was written, which tells onPostExecute to redraw the rows.
            return changed;
        }
    }
}

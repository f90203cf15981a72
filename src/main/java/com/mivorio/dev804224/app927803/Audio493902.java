/*
 * Shows a list of audio tracks and drives a separately running AudioService that plays them, with
 * play, pause, previous, next, seek, shuffle and repeat controls. For a plain playlist, onCreate
 * builds it directly from resource arrays. For an expandable one, it asks
 * Audio493902_PlaylistManager to load or expand it, and the result comes back as a local broadcast
 * to PlaylistManagerReceiver. onStart binds AudioService and registers the local receivers;
 * onServiceConnected shares the playlist with the service and may start an auto-play track; onStop
 * saves the playlist, unbinds and unregisters. The playlist, audioService and audioCacheService
 * fields are read by the click handlers, the receivers and the background CacheStatusTask alike.
 * Long-pressing a row opens a context menu whose group id selects the action and whose item id
 * carries the row position.
 */
package com.mivorio.dev804224.app927803;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Acts as its own click listener for the player buttons and as the adapter's row-click and
 * context-menu listener. refreshAdapter passes this activity in for both roles, so row taps reach
 * onItemClick and long presses reach onCreateContextMenu.
 */
public class Audio493902 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppId, and the share actions
     * use it to name the app when there is no track text.
     */
    int appIdentity = -1;
    /**
     * While a permission flow is open, pendingRequestCode holds the context-menu group (1
     * ringtone, 2 notification, 3 alarm) and pendingActionType holds the playlist position. Both
     * go back to -1 when the flow ends, is declined or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingActionType = -1;
    /**
     * Reassigned from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast reuses this one Toast, so quick repeated taps on shuffle or repeat replace the
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyColors. activeColor tints the play, pause, prev and
     * next icons, the labels and enabled indicators; inactiveColor tints shuffle and repeat while
     * they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // UI
    private SeekBar seekBar;
    /**
     * The view fields below are looked up lazily by their setters. onStop clears trackTitleView
     * and seekBar so they are found again after restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Pending track info
    AudioItem pendingItem;
    /**
     * The running metadata fetch for the track info dialog. It is cancelled in onDestroy and when
     * the progress dialog is cancelled, and cleared by showTrackInfo once a result arrives.
     * pendingItem above holds the item being queried and is saved under "GettingTrackInfo".
     */
    MetadataTask metadataTask;
    /**
     * isNewTrack compares live-stream URIs against this value; a match skips the HTTP fetch and
     * shows empty stream info. It is volatile so a write from another thread is seen by the UI
     * thread, and it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Decides where the playlist comes from: true sends load, expand and save requests to the
     * playlist manager, false builds the list in onCreate from the resource arrays.
     */
    private boolean playlistExpandable;
    private boolean playFirstPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu's refresh item, or null before the menu exists or when refresh was removed.
     * startRefreshAnimation falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * A spinner request that arrived before the menu was built; onCreateOptionsMenu applies it
     * once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is on screen; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be swapped for the service's instance when both describe the
     * same list, or for the manager's freshly loaded one, and it is handed to the service on play.
     */
    private Playlist playlist;
    private CacheApi cacheApi;
    private CacheStatusTask cacheStatusTask;

    /**
     * All receivers go through the local broadcast manager, so only broadcasts sent inside this
     * app process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Audio Service binding
    private AudioService audioService;
    /**
     * onStart binds only when both flags are false; onStop unbinds when either is set and clears
     * both. bindPending covers the gap between bindService and onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Runs when AudioService binds. It records the service, syncs the controls and blink state,
     * shares or adopts the playlist, then plays any requested start track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder passes the service through its service field, and the cast assumes the
            // bound service is an AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            // Runs after audioService is set, so the seek bar, times and title reflect the newly
            // bound service.
            updatePlayerControls();

            // Resume blinking if this playlist is paused
            if (audioService != null) {
                // onStop stopped the blink, so it is restarted here if the service is still paused
                // on this playlist.
                if (isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // Associate the current playlist with the service
            if (playlist != null && audioService != null) {
                // A service with no playlist, or an empty one, takes ours without auto-play. A
                // service already holding the same list keeps its instance, and the activity
                // adopts it so the current index and state are shared. A service playing some
                // other list is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The adapter is pointed at the adopted instance as well, so highlighted rows
                    // follow the service's position.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The intent's start track wins over playFirstPending. Both are cleared after one
                // use, so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // The indicators follow the stored preferences, which hold even when the service has
            // its own playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Binding to AudioCacheService switches it to the "audio_cache.dat" cache, then merges entries
     * from the "Audio493902_cache.dat" file. Disconnecting clears cacheBound and cacheApi.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio493902_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    // Blinking time when paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Blink state for the paused time label. BlinkTimer calls run repeatedly while started;
        // each call flips visibility, so the first call hides the label and the second shows it.
        private boolean blinkOn = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flip happens only when the label exists; without it, the phase does not
                // advance.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * metadata callbacks run there too.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;

    // Intents
    private int autoPlayTrack = -1;

    // State restore
    int trackInfoScrollY;

    // Track info
    String trackTitle;
    /**
     * Together with trackTitle, these fields hold the text for the track info dialog.
     * showTrackInfo fills them, onPrepareDialog shows them, and any empty one hides its section.
     * They survive recreation through the saved instance state.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Background colour for the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker =
            new MivorioActivity.ReachabilityChecker();
    /**
     * Each flag gates a context-menu entry in onCreateContextMenu and the matching branch in
     * onContextItemSelected; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionVisible = true;
    /**
     * Inflated in onCreateDialog(2). onSaveInstanceState reads its scroll view and onPrepareDialog
     * fills its text views.
     */
    private View trackInfoView;
    /**
     * The text last passed to setTrackTitle, kept even when no view exists. Several handlers
     * compare it with R.string.no_track before overwriting the title.
     */
    private String statusText;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Interface: MivorioActivity
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked with the key "material" through the shared static checker.
        return Audio493902.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the R.array.activity_000_classes resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493902_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    // End interface: MivorioActivity

    // Interface: Activity
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls are inflated before listeners attach, state is restored
        // before the playlist decision (which reads the restored flags), and colours are applied
        // last to the inflated views.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio493902_activity_title);

        // Inflate the music controls into the stub; hide it if nothing was inflated
        ViewStub inflater = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from R.layout.music_controls into this stub, and the stub is
        // hidden if nothing came back.
        if (inflater != null) {
            inflater.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own root instead of taking a
            // new one from the stub.
            inflater.setInflatedId(ViewStub.NO_ID);
            if (inflater.inflate() == null) {
                inflater.setVisibility(View.GONE);
            }
        }

        // Attach listeners
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // prev, next and the two indicators are looked up once just to attach listeners. Every
        // listener is this activity's onClick.
        if (playButton != null) playButton.setOnClickListener(this);
        if (null == pauseButton) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // Restore instance state
        boolean showTrackInfoPending = false;
        // Every key read here is written by onSaveInstanceState; missing keys give null, false or
        // 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a track info fetch was under way; onPrepareDialog(3)
            // restarts it when the managed progress dialog is shown again.
            if (pendingItem != null) showTrackInfoPending = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null status is pushed back to the title view, so a fresh start
            // keeps the layout's text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The layout must contain R.id.recycler; nothing guards against it being missing.
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance and kept at -1 only until this runs.
        if (appIdentity == -1) {
            appIdentity = AppInfo.getAppId(this);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack, -1 by default, is a playlist index to start once the service is
            // bound; refreshAdapter and onServiceConnected consume it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load the playlist
        playFirstPending = false;
        // While the manager is idle, the playlist is either requested from it (expandable) or
        // built here from resources. While it is busy loading or expanding, no new request is made
        // and its broadcast delivers the list.
        if (!Audio493902_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is judged from the track-type and track-file arrays together.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio493902_track_types,
                    R.array.Audio493902_track_files);
            if (playlistExpandable) {
                // Expandable playlists can be reloaded, so the refresh menu item stays.
                needRefreshAction = true;

                // Accept a saved playlist up to a day old, unless track info is being restored
                long delay =
                        (!showingTrackInfo && !showTrackInfoPending) ?
                                1000L * 60L * 60L * 24L : 0L;
                // The maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms in normal starts and 0
                // when the track info dialog is showing or being fetched. The reply arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers expandPlaylist.
                requestPlaylistLoad(delay);
            } else {
                // Builds the playlist in process: assets under this folder, plus titles,
                // descriptions and types from the parallel resource arrays.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.folder = "Audio493902/" +
                        "playlist_927803_804224_493902";
                Playlist.PlaylistExpander resources = expander.withTracks(this,
                        R.array.Audio493902_track_files,
                        R.array.Audio493902_track_titles,
                        R.array.Audio493902_track_descriptions,
                        R.array.Audio493902_track_types);
                // Order and repeat come from the stored preferences, so a rebuilt list keeps the
                // user's shuffle and repeat choices.
                resources.loadMode = Playlist.LoadMode.AUTOMATIC;
                resources.order = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClassName = this.getClass().getName();
                playlist = resources.build();
                // The service is not bound yet at this point in a fresh onCreate, so
                // refreshAdapter only attaches the list; any auto-play waits for
                // onServiceConnected.
                refreshAdapter();
            }
        } else {
            // On recreation these flags already came from the bundle, so they are recomputed only
            // on a first start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio493902_track_types,
                        R.array.Audio493902_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is deferred through startProgressWhenReady if the menu does not exist
            // yet.
            if (Audio493902_PlaylistManager.isExpanding(this)) {
                // PlaylistManager is already running
                startRefreshAnimation();
            }
        }

        // Volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner ad goes into the contentAdLayout container; onDelayedAdLoad repeats the same
        // call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColors take the toolbar theme's title colour.
        applyColors(-1);
    }

    @SuppressWarnings("deprecation")
    private void applyColors(int appBackgroundColor) {
        // -1 means take the title colour from the theme named by the toolbar_theme attribute, if
        // there is one; otherwise the given colour is used as is.
        if (appBackgroundColor == -1) {
            int toolbarTheme =  ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context colorScheme = ThemeUtils.getThemeContext(this, toolbarTheme);
                activeColor = ThemeUtils.getTitleColor(colorScheme);
            }
        } else {
            activeColor = appBackgroundColor;
        }

        // Inactive color is derived from the toolbar theme when there is one
        inactiveColor = activeColor;
        // The inactive colour starts equal to the active one and becomes the theme's secondary
        // colour only when a toolbar theme resolves (non-zero).
        int toolbarTheme =  ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context colorScheme = ThemeUtils.getThemeContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryColor(colorScheme, activeColor);
        }

        // SRC_IN replaces each icon's colour with the tint while keeping its shape.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(activeColor);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when a mode is on.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(activeColor);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int appBackgroundColor) {
        // -1 means no swatch colour; the controls then keep their current background and only the
        // tints are recomputed.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        // The tints follow appBackgroundColor, where -1 again falls back to the theme colour.
        applyColors(appBackgroundColor);
    }

    private static String audioEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // Each step here is undone in onStop, so binding and receivers exist only while the
        // activity is started.
        super.onStart();

        // Set the player type
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindPending) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind twice.
            bindPending = true;

            Intent intent = new Intent("com.mivorio.dev804224.app927803.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Register broadcast listeners
        if (audioServiceReceiver == null) {
            // The audio service receiver handles state, now-playing text, position, track and
            // error broadcasts; it ignores all of them unless the service is playing this
            // playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app927803.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev804224.app927803.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev804224.app927803.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev804224.app927803.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev804224.app927803.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts after
        // setAsRingtoneOrSound starts it.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev804224.app927803.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error replies
        // to the load, expand and save requests.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev804224.app927803.Audio493902.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev804224.app927803.Audio493902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev804224.app927803.Audio493902.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev804224.app927803.Audio493902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev804224.app927803.Audio493902.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects, audioService may be null (on a first start it always is),
        // so this shows the idle state: disabled seek bar, 0:00 and the no-track title.
        updatePlayerControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-expand or reload the playlist depending on the playlist manager's status
        if (playlistExpandable) {
            // Only expandable playlists react here. EXPANDED status re-runs the expansion, SAVED
            // reloads the saved file with a one-day maximum age, and any other status leaves the
            // list as is.
            AdManager.resume();
            PlaylistStatus status = Audio493902_PlaylistManager.getStatus(this);
            if (PlaylistStatus.EXPANDED == status) {
                expandPlaylist();
            } else if (PlaylistStatus.SAVED == status) {
                requestPlaylistLoad(1000L * 60L * 60L * 24L);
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
        // Stores the top visible row so refreshAdapter can scroll back to it.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        // Order: save before unbinding, while the playlist still reflects the service; stop the
        // blink after unregistering so no late broadcast restarts it.
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio493902_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, so overlapping writes of
            // the same file are not queued.
            requestPlaylistSave();
        }

        // The cache task reads activity fields from a background thread, so it is cancelled before
        // the activity stops.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        //
        // Unbind the service and unregister broadcast receivers to prevent
        // having multiple copies running when the activity is recreated.
        //
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // onServiceConnected starts the blink again if playback is still paused.
        stopBlinking();

        // A null trackTitleView makes the next updatePlayerControls rewrite the title from the
        // service; a null seekBar makes the position broadcast a no-op until updatePlayerControls
        // finds the view again.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner request does not outlive the stop.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps a late metadata callback from posting dialog changes for a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // The service reference is dropped last; the binding itself was already released in
        // onStop.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when non-null, so a restore without this key means no fetch was running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the track info dialog is up, since the view may
        // be stale otherwise; otherwise trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restores the exact title text, including error or status messages that the service would
        // not repeat.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The saved values are all read back in onCreate; this override only calls through.
        super.onRestoreInstanceState(savedInstanceState);
    }
    // End interface: Activity

    // Playlist management
    private void expandPlaylist() {
        // Asks the manager service to rebuild the playlist from the resource arrays and save it to
        // the JSON file afterwards. The reply arrives as PLAYLIST_EXPANDED, or as ERROR with
        // status ERROR_EXPANDING, and both stop the spinner started here.
        Intent intent = new Intent("com.mivorio.dev804224.app927803.Audio493902.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio493902_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.folder = "Audio493902/" +
                "playlist_927803_804224_493902";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // The template playlist is handed over through the manager's static setter before
        // startService, so it is in place when the manager handles the intent.
        Audio493902_PlaylistManager.setPlaylist(expander.build());
        // The resource ids and file name here match the ones onCreate uses, so an expanded list
        // and a built one cover the same tracks.
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio493902_track_files);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio493902_track_titles);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio493902_track_descriptions);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio493902_track_types);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME",
                "Audio493902_playlist.json");
        // Expansion is followed by a save, so the next start can load the file instead of
        // expanding again.
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void refreshAdapter() {
        // A null recyclerView means onCreate has not set up the list, so there is nothing to
        // attach.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as both listeners and the row
        // layout; later calls only swap the list the adapter shows.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio493902));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Could be a new list
                adapter.setPlaylist(playlist);
            }
        }

        // Return to saved list position or the top
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // The position comes from this activity's own preferences, written by saveListPosition,
        // and is 0 when never saved.
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending auto-play runs only once the service is bound. A track starts if the service is
        // stopped, or paused on a different list; a paused same list is not restarted.
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 2 with the service paused on this same list leaves playback
            // alone, yet autoPlayTrack still becomes -1, so the request is dropped rather than
            // retried.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Returning here skips the reset below, since no auto-play request was pending.
                return;
            }
            playFirstPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions (no row) are ignored.
        if (position < 0) return;

        playTrack(position);
        audioEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        // The index is set on the list first, so the service receives the list already pointing at
        // the chosen track.
        if (playlist != null) playlist.setCurrentIndex(position);

        // recyclerView must already exist. Nothing is sent to the service unless the adapter
        // returns an item for the position and the service is bound; without those only the index
        // changes.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // startIndex 0 and auto-play off mean the service plays only what the TRACK_INDEX
            // extra names.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Starting the service with the play action keeps it running independently of the
            // binding.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlayerControls fetch the new now-playing
            // text instead of keeping the old title.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the controls when the connection arrives.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }
    // End Playlist management

    // Shuffle and repeat modes
    private SharedPreferences getPrefs() {
        // A named preferences file shared across activities that holds the shuffle and repeat
        // modes, unlike getPreferences, which is private to this activity and stores the list
        // position.
        return getSharedPreferences("com.mivorio.dev804224.app927803.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // The mode is applied to the service and to this list separately because they can be
        // different instances.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        // commit writes synchronously, so getRepeatMode reads the new value right after.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                //noinspection deprecation
                editor.commit();
            }
        }
        // The menu passes null and gets no toast; the repeat button passes text and gets feedback.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setShuffleMode(Playlist.PlaylistOrder mode, String toast) {
        // Choosing SHUFFLE reshuffles this list every time; choosing SEQUENTIAL only sets the
        // order field.
        if (playlist != null) {
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list, if any, gets the same order. It is reshuffled only when we have no
        // list or hasSameOrder reports a different order, so an instance shared with this activity
        // is not reshuffled twice.
        Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The indicator and preference follow the chosen mode even with no playlist or service.
        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                //noinspection deprecation
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored constant name, defaulting to OFF. Enum.valueOf throws
        // IllegalArgumentException for a name that is not a RepeatMode constant.
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        // Since valueOf never returns null, this fallback chain applies only when the preferences
        // object is null.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.PlaylistOrder getShuffleMode() {
        // Same scheme as getRepeatMode, defaulting to SEQUENTIAL; an unknown stored name makes
        // valueOf throw.
        SharedPreferences preferences = getPrefs();
        Playlist.PlaylistOrder mode = null;
        if (preferences != null) {
            mode = Playlist.PlaylistOrder.valueOf(
                    preferences.getString("PLAYLIST_MODE",
                            Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            } else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }
    // End Shuffle and repeat modes

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example with an empty list or a row
            // taller than the screen; the top position 0 is stored then.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) position = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playlist's playback state name and current index are stored next to
                        // the list position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    //noinspection deprecation
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built fresh each time, so the share and refresh items are removed or kept
        // per call.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing allowed, the share item is forced into the toolbar with the share icon;
        // otherwise it is removed.
        if (shareOptionVisible) {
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

        // Refresh is offered only when needRefreshAction is set. Finding it here completes any
        // spinner request that came in earlier while refreshItem was null.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked sub-items mirror the stored preferences, not the service's state, so they
        // match the indicators.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem subitem =
                        submenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        // Any RepeatMode other than the three listed checks the "off" entry.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int mode_id = 0;
                switch (getRepeatMode()) {
                    case OFF:
                        mode_id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        mode_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mode_id = R.id.repeat_mode_all;
                        break;
                    default:
                        mode_id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subitem = submenu.findItem(mode_id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the two shuffle entries and for repeat entries without a
        // playlist, so super.onOptionsItemSelected is consulted for those.
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is saved first so the rebuilt list can scroll back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                audioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text priority: the service's now-playing text, if it is not the no-track
                // string, plus the item's URI for remote items; otherwise the list's current item
                // through describeItem; as a last resort the app name.
                String track = "";
                if (audioService != null && audioService.hasTrack()) {
                    // The no-track string is excluded so the shared text never says "listening to"
                    // a placeholder.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to,
                                title);
                    }
                    // Remote items get their URI appended after a space, so the recipient can open
                    // the stream or file.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (track.length() > 0) {
                            track = track + " ";
                        }
                        track = track + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when no service track exists, but only when this list has a current
                    // index.
                    track = describeItem(playlist.getCurrentItem());
                }
                // An empty result falls back to a sentence naming the app.
                if (track.length() == 0) {
                    // Fall back to the app name
                    track = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appIdentity));
                }
                // A plain-text ACTION_SEND intent opens the system share targets.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(intent);
                handled = true;
                break;
            // Stop goes to the service as a started command, and only when it is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Shows only the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries store the mode without a toast, since the checked sub-item
            // already shows it.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            // Each repeat entry needs a playlist; without one the selection goes to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
        }
        // Unhandled items go to the base class, which covers entries such as home navigation.
        return handled || super.onOptionsItemSelected(item);
    }
    // End Options menu

    // Context menu
    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the list is missing; otherwise Playlist.isSamePlaylist
        // decides, so a different instance of the same list still counts.
        return (audioService != null && playlist != null) ?
                playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    // Interface: PlaylistAdapter.ContextMenuListener
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Invalid positions produce an empty menu. Each entry's group id encodes the action and
        // its item id the row position; onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 (track info) is added only when the item exists; the header then shows
                // its title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry (group 1) appears only on devices that report telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the row position; -1 marks an entry this activity did not create.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Group ids: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 cache and
        // play, 12 cache only, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 rewind,
        // 19 delete cached file.
        switch (menuItem.getGroupId()) {
            // pendingItem must be set before showDialog(3), because onPrepareDialog(3) reads it to
            // start the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLive();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // The group number (1, 2 or 3) serves as the permission request code, and
            // onRequestPermissionsResult maps it back to the ringtone type.
            case 1:
                if (ringtoneMenuEnabled) {
                    // With system-settings write access already granted, the flow goes straight to
                    // the storage permission; otherwise the user is first asked to open the
                    // settings screen.
                    if (canWriteSettings()) {
                        requestWritePermissionFor(1, position);
                    } else {
                        requestSettingsPermissionFor(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionFor(2, position);
                    } else {
                        requestSettingsPermissionFor(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionFor(3, position);
                    } else {
                        requestSettingsPermissionFor(3, position);
                    }
                }
                break;
            // Shares the long-pressed item rather than the playing one; describeItem formats
            // title, metadata and URI.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String track = describeItem(item);
                            if (track.length() == 0) {
                                // Fall back to the app name
                                track = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appIdentity));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, track);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only remote, non-live items can be cached. A finished download triggers a PLAY
            // intent for this position, carrying the playlist id, the manager prefix, the title
            // and a PendingIntent that reloads the saved playlist JSON, so playback can start even
            // after this activity is gone.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLive()) {
                        // A fresh request code per PendingIntent keeps the system from treating
                        // two downloads' intents as the same one and merging their extras.
                        int requestCode = IdGenerator.next();

                        // Cache the file and start playback when complete
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent autoplayIntent = new Intent(
                                "com.mivorio.dev804224.app927803.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoplayIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio493902_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.mivorio.dev804224.app927803.extra.TITLE", title);
                        }
                        // The load intent is wrapped in its own PendingIntent under another fresh
                        // code, for the same reason.
                        Intent loadIntent = Audio493902_PlaylistManager.createLoadIntent(this,
                                "Audio493902_playlist.json");
                        autoplayIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Flags 0 create the PendingIntent for a service start.
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY set starts the cache
                            // service and carries the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI",
                                        item.uri);
                                intent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            audioEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same eligibility as group 11, but the file is only cached; the intent fallback sets
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLive()) {
                        // Cache the file without playing it
                        if (audioCacheService != null) {
                            // The bound service is used when available; otherwise the fallback
                            // below starts the cache service with a DOWNLOAD intent.
                            audioCacheService.download(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both play groups act like tapping the row.
            case 14:
            case 15:
                playTrack(position);
                audioEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause is sent only if this row is the current track of the list the service is
            // playing, so pausing another row has no effect.
            case 16:
                // startIndex 0 and auto-play off are set first so the service does not move to
                // another track after the command.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    // Pausing the currently playing track
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    // Stopping the currently playing track
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            // Rewind: on the playing track, the service seeks to 0 and the cached progress resets;
            // on any other row, only the stored progress in the cache service resets.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean didWork = false;
                    // Only the current track of the service's own list can be seeked; other rows
                    // go through the cache progress branch below.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Rewinding the currently playing track
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(
                                    playlist.getUri(position), 0);
                        }
                        didWork = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(
                                playlist.getUri(position), 0);
                        didWork = true;
                    }
                    // Rows are redrawn only when a position was actually reset, so progress
                    // indicators update.
                    if (didWork) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete uses the bound cache service when present; otherwise it starts the service
            // with a DELETE intent for the item's URI.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // The bound service is asked directly; without it, the DELETE intent below
                        // reaches the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent =
                                    new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every recognised group returns true, even when a guard inside skipped the action.
        return true;
    }
    // End interface: PlaylistAdapter.ContextMenuListener

    // Tools and utilities
    private void requestWritePermissionFor(int requestCode, int id) {
        // The fields are set before any dialog or request, because the dialog listeners, the
        // result callback and the granted branch below all read them.
        pendingRequestCode = requestCode;
        pendingActionType = id;

        // WRITE_EXTERNAL_STORAGE is needed before the ringtone service can use the file. If it is
        // missing, a rationale dialog or a direct request follows, and onRequestPermissionsResult
        // completes the action.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; show an explanation first if needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog shows when the system says the user denied before. Its OK
                // button requests the permission with pendingRequestCode, so the result still maps
                // to the right ringtone type.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Requested with the stored code rather than the
                                        // parameter, because the listener runs later when only the
                                        // fields remain.
                                        ActivityCompat.requestPermissions(Audio493902.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling resets both fields so a later
                                        // result cannot act on this request.
                                        pendingRequestCode = -1;
                                        pendingActionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or touching outside counts the same as Cancel.
                                pendingRequestCode = -1;
                                pendingActionType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // The permission callback below handles the results.
            }
        } else {
            // Permission has already been granted
            switch (pendingRequestCode) {
                // Already granted: the action runs at once from the stored fields, using the
                // code-to-type mapping from onRequestPermissionsResult.
                case 1:
                    setAsRingtoneOrSound(pendingActionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(pendingActionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(pendingActionType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no callback follows when permission was already granted.
            pendingRequestCode = -1;
            pendingActionType = -1;
        }
    }

    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons and tells them apart by the which argument; back or
        // outside taps go to the cancel listener.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        // create().show() displays the dialog at once; nothing keeps a reference to it.
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        // An empty grantResults array, which the system returns when the request is interrupted,
        // counts as a denial.
        switch (requestCode) {
            case 1:
                // Only the first result is checked because each request asks for one permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingActionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingActionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingActionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The fields are cleared after every result, whether granted, denied or passed to the base
        // class.
        pendingRequestCode = -1;
        pendingActionType = -1;
    }

    private void requestSettingsPermissionFor(int requestCode, int id) {
        // Stored before the dialog so onActivityResult can resume the same action once the user
        // returns from the settings screen.
        pendingRequestCode = requestCode;
        pendingActionType = id;

        // Explains why system-settings write access is needed before sending the user to the
        // settings screen.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens this app's page of the write-settings screen; request code
                                // 50 routes the return to onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev804224.app927803"));
                                // The pending fields stay set so onActivityResult can continue the
                                // flow.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingActionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingActionType = -1;
                    }
                });
    }

    @SuppressLint("NewApi")
    private boolean canWriteSettings() {
        // Before API 23 (M) the permission is granted at install time, so true is returned.
        boolean canWrite = true;
        // Settings.System.canWrite exists only from API 23, hence the guard and the NewApi
        // suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise the file
        // at the path the service builds is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track
    private void applyPlaylistChange(Playlist newPlaylist) {
        // Both callers assign the new list to the playlist field first, so the matches call
        // compares the service's list with the new one. A service with no list simply receives the
        // new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // A service playing an unrelated list is left untouched. For the same list, the
                // current track is carried over so the service does not lose its place.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is reused only while it still points at the item
                    // the service is actually playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the service's current item is looked up in the new list, first as
                    // an item and then by URI. Example: a playing URI found at row 4 gives index
                    // 4, and not found gives -1.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An invalid index, such as -1, leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list copies the service's playback state so row indicators show playing
                // or paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached with no service playlist too, so a service without a list always gets the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Audio service and cache service messages
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Update the UI
            if ("com.mivorio.dev804224.app927803.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlaybackState constant; valueOf throws
                // for null or an unknown name.
                String state = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.STATE");
                intent.getIntExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(state);
                // Each state sets the play/pause buttons and the blink. Playing also refreshes the
                // controls, which restarts position polling. Paused starts the blink. Stopped and
                // Preparing reset the seek bar and time to 0:00.
                switch (status) {
                    // Example: Playing → updatePlayerControls, then the pause button is shown and
                    // the time label is made visible again.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The blink makes the paused time label flash until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) blinkHelper.start();
                        break;
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before resetting.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop, any title other than the no-track text is blanked, so a
                        // finished track's name does not linger.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the new track's text shows at once and the pause button
                    // appears, since playback is about to start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Update the list control
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so their playing and paused markers
                // match the service.
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev804224.app927803.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while seekBar is cached; after onStop they are
                // dropped until updatePlayerControls finds the view again.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev804224.app927803.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev804224.app927803.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Allow empty and null argument
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev804224.app927803.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Example: the service is stopped, the title shows "Song A", and new text
                    // arrives; the title becomes empty rather than showing a track that is not
                    // playing.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev804224.app927803.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev804224.app927803.broadcast.ERROR".equals(action)) {
                // The service's error text replaces the title; a null message is ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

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
            // Replies are not filtered by the playing service, because they concern this
            // activity's own list.
            String action = intent.getAction();
            if ("com.mivorio.dev804224.app927803.Audio493902.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one. It is false without a service and true when the service
                // has no list.
                boolean isSamePlaylist = (audioService != null) ?
                        ((audioService.getPlaylist() != null) ?
                                audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;
                // The stored modes are applied to the loaded list, since the saved file may hold
                // older shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getShuffleMode();
                Playlist newPlaylist = Audio493902_PlaylistManager.getPlaylist();
                // A null result from the manager leaves the current list and UI untouched.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    applyPlaylistChange(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved straight back, so the file carries the current
                    // modes.
                    requestPlaylistSave();

                    // isSamePlaylist can be true only if audioService was non-null when it was
                    // computed, so the service is present here.
                    if (isSamePlaylist) {
                        // The service is playing this playlist. Update its saved playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The controls and blink are refreshed, since the service may now be
                    // recognised as playing this list.
                    updatePlayerControls();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) blinkHelper.start();
                    }
                }
            } else if ("com.mivorio.dev804224.app927803.Audio493902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list was returned, so it is rebuilt from the resources;
                // expandPlaylist also asks the manager to save the result.
                expandPlaylist();

            } else if ("com.mivorio.dev804224.app927803.Audio493902.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except for the save (the manager saves after
                // expanding) and the control refresh; the spinner stops whether or not a list
                // arrived.
                boolean isSamePlaylist = (audioService != null) ?
                        ((audioService.getPlaylist() != null) ?
                                audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getShuffleMode();
                Playlist newPlaylist = Audio493902_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    applyPlaylistChange(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // As in the loaded case, the service receives the new list only when it was
                    // playing the old one.
                    if (isSamePlaylist) {
                        // The service is playing this playlist. Update its saved playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the spinner started by expandPlaylist or by onCreate while the manager was
                // expanding.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev804224.app927803.Audio493902.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.mivorio.dev804224.app927803.Audio493902.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws; a
                // missing extra is ignored.
                String status = intent.getStringExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        // Only a failed expansion changes the UI: the spinner started for it
                        // stops.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                        default:
                            break;
                    }
                }
            }
        }
    }
    // End audio service and cache service listener

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; otherwise any phone type other
        // than PHONE_TYPE_NONE does.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Controls whether the ringtone entry is offered and whether setAsRingtoneOrSound accepts
        // a ringtone request.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        // Mounted external storage is required before the ringtone service is started; any other
        // state gets a toast naming the sound type.
        String storageState = Environment.getExternalStorageState();
        // Checks run in order: storage, playlist, valid index, non-live item, and telephony for
        // ringtones; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams have no fixed file, so they cannot become a ringtone,
                    // notification or alarm sound.
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without telephony gets a toast instead of a ringtone; notification
                    // and alarm sounds still proceed.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the list's asset folder and the sound type go to
                    // SetRingtoneService; SetRingtoneReceiver gets its RINGTONE_SET or ERROR
                    // broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the display name used in the failure toasts. Any type other than the three
     * RingtoneManager constants throws IllegalArgumentException; every caller here passes one of
     * the three.
     */
    private String getRingtoneTypeName(int type) {
        String text;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return text;
    }

    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" with only the parts present, appends the URI after
        // a space for remote items, and wraps the result in R.string.listening_to.
        String track = "";
        if (item != null) {
            String title = item.title;
            // An item without a title falls back to its URI alone, and one without either gives an
            // empty track inside the listening_to text.
            if (!(title == null || title.length() == 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = !(artist == null || artist.length() == 0);
                boolean hasAlbum = !(album == null || album.length() == 0);
                boolean hasYear = !(year == null || year.length() == 0);
                String metaData = "";
                // The opening " (" is added only when at least one metadata part exists; the
                // closing ")" is added below under the same condition.
                if (hasArtist || hasAlbum || hasYear) {
                    metaData = " (";
                }
                // Example: title "Song", artist "Ann", no album, year "Y" → metaData " (Ann, Y"
                // and then title "Song (Ann, Y)".
                if (hasArtist) {
                    metaData = metaData + artist;
                    if (hasAlbum) {
                        metaData = metaData + ", " + album;
                    }
                    if (hasYear) {
                        metaData = metaData + ", " + year;
                    }
                } else if (hasAlbum) {
                    metaData = metaData + album;
                    if (hasYear) {
                        metaData = metaData + ", " + year;
                    }
                } else if (hasYear) {
                    metaData = metaData + year;
                }

                // A non-empty metaData always begins with " (", so the closing bracket always
                // pairs with it.
                if (metaData.length() > 0) {
                    title = title + metaData + ")";
                }
                // Example: the remote item "Song (Ann, Y)" with URI u becomes "Song (Ann, Y) u".
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                track = title;
            } else if (!(item.uri == null || item.uri.length() == 0)) {
                // The untitled case uses the URI as is, with no metadata even if artist or album
                // are set.
                track = item.uri;
            }
        }
        // The track text is formatted into R.string.listening_to, so the result is the full share
        // sentence.
        return getString(R.string.listening_to, track);
    }
    // End tools and utilities

    // User interface
    // Interface: View.OnClickListener
    @Override
    public void onClick(View view) {
        // Dispatches on the view id; each branch that talks to the service needs it bound and does
        // nothing otherwise.
        if (view == null) return;

        int id = view.getId();
        // Play hands this list to the service and starts from its current index, or 0 without a
        // list. Unlike playTrack, it does not bind if the service is missing.
        if (id == R.id.play) {
            if (audioService != null) {
                // Passing the list each time makes the service switch to this list even if it was
                // playing another.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
                startService(intent);
                audioEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // If the service plays this list, prev and next go to the service. Otherwise only this
            // list's cursor moves and the rows redraw; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                // The local cursor step does not start playback; the moved highlight shows which
                // track Play would start.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                // A MANUAL advance moves one track as if the user pressed next.
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a toast with the new
            // state.
            Playlist.PlaylistOrder order = getShuffleMode();
            if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each
            // step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    // Progress indicator on the "refresh" menu item
    private void startRefreshAnimation() {
        // With the menu item available, its action view becomes the progress layout. Otherwise the
        // request is remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears both the visible spinner and any remembered request, so a later menu build does not
     * start it again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Polls the service for the playback position and reposts itself every 1000 ms while the
     * service is playing. The chain ends when playback stops, the seek bar is cleared or the
     * service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position is known; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Poll the position once a second while playing
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the next update to that view.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    // Update the UI
    private void updatePlayerControls() {
        // The seek bar is looked up again on every call, since onStop clears the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Controls are live only when the service plays this list; otherwise everything shows
            // the idle state.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Max is the track duration, so progress values from the service map directly onto
                // the bar.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no view is cached, no text is set, or it
                    // shows the no-track string, so error or status text stays until something
                    // replaces it.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means no known position and shows as 0:00; the same rule applies to the
                    // duration below.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Poll the position once a second while playing
                    if (audioService.isPlaying()) {
                        // Starts the one-second polling chain in progressUpdater while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only touch changes count: they seek the
                // service when it plays this list and always update the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }
                });

                // isPlaying picks play or pause; updatePlayPauseButtons shows pause only if the
                // service also plays this list.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: the bar is disabled at 0, times read 0:00, the no-track title shows,
                // the blink stops and the rows redraw.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Update the list control
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    // Playlist manager requests
    private void requestPlaylistLoad(long expiry) {
        // The manager loads the JSON file and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev804224.app927803.Audio493902.PlaylistManager.action.LOAD",
                null, this, Audio493902_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME",
                "Audio493902_playlist.json");
        // The maximum age in milliseconds comes from the caller: 86,400,000 (one day) in normal
        // cases and 0 while track info is being restored.
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry);
        startService(intent);
    }

    private void requestPlaylistSave() {
        // The manager saves whatever playlist sits in its static slot, so the current list is
        // placed there before the service starts.
        Intent intent = new Intent("com.mivorio.dev804224.app927803.Audio493902.PlaylistManager.action.SAVE",
                null, this, Audio493902_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME",
                "Audio493902_playlist.json");
        // If playlist is null, null is placed in the slot.
        Audio493902_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean enableStop) {
        // Pause shows only when enableStop is true and the service plays this list; otherwise play
        // shows. Exactly one of the two is visible when both views exist. Example: the Preparing
        // state passes true → pause visible.
        boolean playing = (enableStop && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Both buttons are looked up lazily, since they may not exist until the control stub is
        // inflated.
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

    private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
        ImageButton shuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL,
            // or any other value, resets the drawable and uses the inactive tint.
            switch (order) {
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            // ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain repeat icon, both with the
            // active tint; OFF uses the plain icon with the inactive tint.
            switch (mode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(
                            ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text is ignored; otherwise the single Toast is created once and its text
        // replaced.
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

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no view is found, so saved state and the no-track
        // comparisons see the latest text.
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopBlinking() {
        // Only acts once the time label has been cached. It then stops the timer and forces the
        // label visible, since a tick could have left it hidden.
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    // End user interface

    // Track info
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing these first means a cancel arriving after the result finds nothing to cancel.
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            // Metadata callbacks can arrive off the main thread, so all dialog and field updates
            // are posted to uiHandler.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog (id 3) is removed, not just dismissed, so the next
                    // showDialog(3) goes through onPrepareDialog and starts a new fetch.
                    removeDialog(3);   // Remove the querying dialog

                    // Shoutcast info
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // Example: title "Radio" with stream song "Tune" gives "Radio", two
                        // platform line separators, then "Tune"; an empty song title leaves just
                        // "Radio".
                        String lineFeed = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineFeed + lineFeed + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        String onlineText = getString(R.string.metadata_status_offline);
                        // A non-zero online value selects the online text.
                        if (info.online != 0)  {
                            onlineText = getString(R.string.metadata_status_online);
                        }
                        // The stream block lists status, current and unique listeners, peak and
                        // maximum listeners, and bitrate, one per line.
                        trackShoutcast = onlineText + lineFeed +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineFeed +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + lineFeed +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + lineFeed +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are cleared, which hides their sections in the
                    // dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog(2) fills the views, and so a saved
                    // state reopens the same info.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrack(item.uri);
                }
            });
        }
    }

    private boolean isNewTrack(String uri) {
        // False for a null URI; otherwise true unless the URI equals lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs: id 2 is the track info dialog, id 3 the indeterminate "getting track
        // info" progress dialog. Other ids go to the base class.
        switch(id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            case 2:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear the flag, so a later save does not
                                // report the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // The progress dialog only displays; the fetch itself starts in onPrepareDialog(3).
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so no result pops up
                // afterwards.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, so the content is refreshed from the fields
        // each time.
        if (id == 2) {
            // Each section (heading, divider line, text) is shown with its text when the field is
            // non-empty and hidden entirely otherwise; an empty title shows the no-title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleTextView.setText(trackTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist section is filled or hidden the same way as the other sections.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                // Album follows the same show-or-hide rule.
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream block from showTrackInfo shows only for live streams that returned
                // information.
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                // The saved scroll offset is restored only when a description is shown.
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Position the scroll bar
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout; before that the content has
                            // no height to scroll within.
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Requesting track metadata
            if (pendingItem != null) {
                AudioItem item = pendingItem;
                // Live streams are queried over HTTP for stream information; other items go to the
                // asset or file metadata tasks.
                if (item.type.isLive()) {
                    // A live URI equal to lastBadHtml skips the HTTP request and shows the dialog
                    // with empty stream information.
                    if (isNewTrack(item.uri)) {
                        pendingItem = item;
                        MetadataTaskCallback callback = new MetadataTaskCallback() {
                            @Override
                            public void onTrackInfoLoaded(ShoutcastInfo info, MP3Info tags) {
                                showTrackInfo(item, info);
                            }
                            @Override
                            public void onError(Exception e) {
                                showTrackInfo(item, null);
                            }
                        };
                        // The task is kept in metadataTask so cancel, onDestroy and showTrackInfo
                        // can reach it.
                        HttpMetadataTask httpTask = new HttpMetadataTask(callback);
                        metadataTask = httpTask;
                        httpTask.execute(new String[]{item.uri});
                    } else {
                        // ShoutcastInfo.empty() makes showTrackInfo take its title-only branch.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    MetadataTaskCallback callback = new MetadataTaskCallback() {
                        @Override
                        public void onTrackInfoLoaded(ShoutcastInfo info, MP3Info tags) {
                            showTrackInfo(item, null);
                        }
                        @Override
                        public void onError(Exception e) {
                            showTrackInfo(item, null);
                        }
                    };
                    // Whatever the callback returns, non-live items get the dialog with title and
                    // description only; the fetch just delays it until the task finishes.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try {
                            // Asset paths join the folder and the URI. Example: folder "f" and uri
                            // "t.mp3" give "f/t.mp3"; with a null or empty folder, the URI is used
                            // alone.
                            String trackName = item.uri;
                            // playlist is read without a null check and must be set here.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                trackName = folder + "/" + trackName;
                            }
                            // openFd throws IOException for a missing or compressed asset, which
                            // lands in the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackName)});
                        } catch (IOException e) {
                            // On failure, the state is cleared and the progress dialog is removed,
                            // so no track info dialog appears.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-live items are treated as file paths and passed as they are.
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed on the next loop pass instead of during preparation.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles general receipt of results after calling startActivityForResult()
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent resultIntent) {
        // Code 50 marks the return from the write-settings screen; resultCode is not used, and
        // canWriteSettings is checked again instead.
        if (requestCode == 50) {
            // Granted and still pending: the flow moves on to the storage permission for the same
            // action.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingActionType != -1) {
                    requestWritePermissionFor(pendingRequestCode, pendingActionType);
                }
            } else {
                // Still denied: the pending action is dropped.
                pendingRequestCode = -1;
                pendingActionType = -1;
            }
        }
        // The base class still gets every result, including code 50.
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields from the
         * background thread.
         */
        Audio493902 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean, and rows are redrawn only when it reports a change
            // and the task was not cancelled.
            Boolean changed = (Boolean) result;
            // isCancelled is checked again because onStop may cancel the task after the background
            // work finished.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing happens without a playlist or a bound cache service, and the result is then
            // false.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Storage and connectivity are read once per run, so every item is judged by the same
            // snapshot.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean connected = NetworkState.isOnline();
                // With the player bound, states are reconciled against both the files on disk and
                // what the player is doing; without it, only the cached flags are checked against
                // the files.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item for comparison.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop also stops as soon as the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            // Untracked URIs skip the cache checks but can still get a playback
                            // state below.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A flagged-cached entry whose file is gone, or whose storage is
                                // unavailable, loses the flag.
                                if (cacheItem.cached) {
                                    // Example: cached is true and storage is unmounted → the flag
                                    // is cleared and the rows will redraw.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry without the flag gets it when the file
                                    // exists; otherwise it resets to NONE. Either way changed is
                                    // set.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state is read from the CacheItem fetched above, not from any
                                // value just written by setEntryFlag or setStatus.
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading once online, but only for
                                // remote, non-live items.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current track is downgraded to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change when neither.
                            if (samePlaylist && isCurrent) {
                                // isStreaming decides between the STREAMING and PLAYING marks.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused: the item is skipped without
                                    // marking a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the cached flag is reconciled with the files;
                    // playback states are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A flagged entry is left alone when its file exists on available
                                // storage; otherwise its flag is cleared.
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setEntryFlag(uri, false);
                                } else {
                                    // Unflagged entries are looked at only when DOWNLOADED, which
                                    // gains the flag or resets to NONE.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the writes above, since the skip cases
                                // continue past it.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean is the result that onPostExecute receives.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}

/*
 * Runs a screen that lists the tracks of one playlist and drives an audio service from it. The
 * service is bound in onStart and unbound in onStop, and the screen sends it commands as
 * startService intents. It reports state, position, title and errors back through local
 * broadcasts, which AudioServiceReceiver turns into seek-bar, time, title and play/pause updates.
 * The playlist is built directly from resource arrays, or it is loaded, expanded and saved by
 * Audio494019_PlaylistManager. That manager receives and returns the Playlist object through its
 * static setPlaylist/getPlaylist and answers through PlaylistManagerReceiver. The context menu can
 * turn a track into a ringtone, notification or alarm sound behind a write-settings and
 * storage-permission chain, share it, or show its details in a progress dialog followed by an info
 * dialog that background metadata tasks fill. Shuffle and repeat modes are stored in shared
 * preferences and written into both the local playlist and the service's playlist.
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
 * The adapter calls onItemClick with the tapped row and onCreateContextMenu with the long-pressed
 * row; View.OnClickListener serves the transport and mode buttons wired in onCreate.
 */
public class Audio494019 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // ======== Analytics
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio494019_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static ReachabilityChecker parentResolver = new ReachabilityChecker();

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // ======== Member Variables
    private AudioService audioService;
    /**
     * Set only by cacheConnection; while it is null, the download, delete and play-after-download
     * actions fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; its background pass reads fields of the activity it points
     * at.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it, and onSaveInstanceState
     * reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved across recreation and reapplied after
     * layout in onPrepareDialog, and it is reset to 0 each time fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings feed the sections of the info dialog; a null or empty value hides that
     * section's heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is non-null while progress dialog 3 is pending and
     * is saved as "GettingTrackInfo", so a recreated screen can tell a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch. Cancelling progress dialog 3 or destroying the activity cancels it,
     * and each completion path clears it.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last live stream whose stats query failed; shouldQueryStats compares against it.
     * It is volatile so that a write made on one thread is seen on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list must be expanded by the playlist manager. It decides
     * whether onStop hands the playlist over for saving and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter or the service connection plays track 0 once a service and a
     * playlist are both present.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, whose action view becomes a progress layout during expansion. It is
     * null before the menu is built or after the item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so that onCreateOptionsMenu can
     * start the spinner later.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item survives menu creation; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible; it is saved so the dialog contents can be
     * rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list shows. It is swapped for the service's instance when both describe the
     * same playlist, so index and state changes are shared.
     */
    private Playlist playlist;
    private CacheApi cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet set; onCreate fills it, and the share fallbacks pass it to
     * AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step; -1 means
     * none is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Track position paired with permissionRequestCode; both are set together and reset together
     * to -1.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Placeholder tints until applyToolbarColors replaces them with theme or swatch colours.
     */
    private int primaryColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound and bindingInProgress together stop onStart from binding twice. onStop unbinds
     * when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Feature switches checked both when the context menu is built and again when an item is
     * chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility phase of the blinking current-time label; the blinker flips it on each tick.
     */
    private boolean labelVisible = false;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It survives recreation and is compared with the no_track
     * string to decide whether the title may be overwritten.
     */
    private String statusText;

    // ======== Lifecycle Event Handlers
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass onCreate calls setContentView(), so views can be looked up from here on.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio494019_activity_title);

        boolean savedShowingTrackInfo = false;
        boolean savedGettingTrackInfo = false;
        // With an inflated id of -1 (View.NO_ID), the inflated root keeps the id from its own
        // layout; onToolbarSwatchReady looks it up as R.id.music_controls.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The null checks let these fields double as lazy caches; setPlayPauseVisible uses the
        // same lookup pattern.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        final ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // Used later without null checks (playTrackAt, onClick, the receivers), so the layout must
        // contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Ensure we have the accent color
        if (accentColor == -1) {
            accentColor = AppInfo.getAppId(this);
        }

        // These keys must match those written in onSaveInstanceState exactly, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            savedGettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back before the service reconnects and updatePlayerUi can
            // rewrite it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no "AutoPlayTrack"; a value of 0 or more is played
            // once a service and a playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, the playlist source is chosen here; when it is busy, the
        // result will arrive as a broadcast instead.
        if (!Audio494019_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio494019_track_types,
                R.array.Audio494019_track_files);
            if (playlistExpandable) {
                // Start loading the playlist in the background.
                needRefreshAction = true;
                final long maxAgeMillis;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. When track-info state came back
                // from the bundle, 0 is passed instead.
                if (!savedShowingTrackInfo && !savedGettingTrackInfo) {
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }
                else {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A plain list is built in place from the four resource arrays, and the adapter is
                // filled at once without a manager round trip.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio494019/playlist_927803_804224_494019";
                final Playlist.PlaylistExpander resourceBuilder = builder.withTracks(this,
                                                 R.array.Audio494019_track_files,
                                                 R.array.Audio494019_track_titles,
                                                 R.array.Audio494019_track_descriptions,
                                                 R.array.Audio494019_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.order = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name is the playlist id; expandPlaylist uses the same id for the
                // playlists the manager builds.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // Only a fresh start recomputes these flags; on recreation the values restored from
            // the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio494019_track_types,
                    R.array.Audio494019_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Playlist manager is doing work -- reflect that in the UI
            if (Audio494019_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Set the behavior of the hardware volume controls.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads go into the content ad container; onDelayedAdLoad repeats this call.
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, ad);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Stays -1 if the default display is unavailable.
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's colours; onToolbarSwatchReady later calls again with a
        // concrete colour.
        applyToolbarColors(-1);
    }

    /**
     * A colour of -1 means "resolve from the toolbar theme"; any other value is used as is. Play,
     * pause, prev, next, title and both time labels get primaryColor, while shuffle and repeat get
     * inactiveColor. updateShuffleIcon and updateRepeatIcon later recolour those two by mode.
     */
    private void applyToolbarColors(int color) {
        // If the theme attribute does not resolve (0), primaryColor keeps its previous value.
        if (color == -1) {
            final int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                final Context themeRes = ThemeUtils.getThemeContext(this, themeAttr);
                primaryColor = ThemeUtils.getTitleColor(themeRes);
            }
        }
        else {
            primaryColor = color;
        }

        // inactiveColor starts equal to primaryColor and is replaced only when the theme attribute
        // resolves; primaryColor is passed to getSecondaryColor.
        inactiveColor = primaryColor;
        final int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            final Context themeRes = ThemeUtils.getThemeContext(this, themeAttr);
            inactiveColor = ThemeUtils.getSecondaryColor(themeRes, primaryColor);
        }

        final ImageView imageViewPlay = (ImageView) findViewById(R.id.play);
        if (imageViewPlay != null) {
            imageViewPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView imageViewPause = (ImageView) findViewById(R.id.pause);
        if (imageViewPause != null) {
            imageViewPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        final ImageView imageViewPrev = (ImageView) findViewById(R.id.prev);
        if (imageViewPrev != null) {
            imageViewPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView imageViewNext = (ImageView) findViewById(R.id.next);
        if (imageViewNext != null) {
            imageViewNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView imageViewShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageViewShuffle != null) {
            imageViewShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView imageViewRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageViewRepeat != null) {
            imageViewRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    /**
     * A backgroundColor of -1 leaves the control strip's background alone; the foreground colour
     * is forwarded either way, and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int color) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(color);
    }

    private static String getAudioEventName() {
        // Lowercases the type name and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a changed player preference takes effect on the next visit.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with player type 0; the screen is updated when
        // audioConnection reports the connection.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev804224.app927803.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if onStop has cleared it, so a receiver is
        // never registered twice.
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev804224.app927803.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev804224.app927803.Audio494019.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev804224.app927803.Audio494019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev804224.app927803.Audio494019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev804224.app927803.Audio494019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev804224.app927803.Audio494019.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // With no connected service this shows the idle state; audioConnection redraws once the
        // service arrives.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Non-expandable playlists are rebuilt in onCreate and need nothing here.
        if (playlistExpandable) {
            AdManager.resume();

            final PlaylistStatus status = Audio494019_PlaylistManager.getStatus(this);
            // EXPANDED triggers a fresh expansion, and SAVED reloads the saved file with a one-day
            // age limit; other statuses leave the playlist as is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                final long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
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

        // Stores the scroll position and the current track each time the screen loses the
        // foreground.
        savePlaylistState();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, ad);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding.
        if (playlistExpandable) {
            // Hand the playlist in memory to the playlist manager so it gets saved to a file.
            if (!Audio494019_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind started but not yet connected is still undone here, and both flags are cleared so
        // the next onStart binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // Receivers go before the screen is hidden, so no broadcast updates views while the
        // activity is stopped.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views forces fresh lookups; a null titleView also lets
        // updatePlayerUi rewrite the title.
        titleView = null;

        seekBar = null;

        // Removes the spinner and clears startProgressWhenReady.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // The task is cancelled before super.onDestroy.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;

        // Dropped only here; onStop unbinds but keeps this reference.
        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Called during a configuration change; onPause later resets the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending; onCreate treats its presence as "was getting track
        // info".
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog is shown;
        // otherwise the last stored value is written.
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

    // ======== Other Methods
    private void savePlaylist() {
        // Saving, loading and expanding all use "Audio494019_playlist.json", so each reads and
        // writes the same file.
        Intent expandIntent = new Intent("com.mivorio.dev804224.app927803.Audio494019.PlaylistManager.action.SAVE",
                                         null, this, Audio494019_PlaylistManager.class);
        expandIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio494019_playlist.json");
        // The playlist is handed over through the static setPlaylist, not the intent, and is
        // set before startService.
        Audio494019_PlaylistManager.setPlaylist(playlist);
        startService(expandIntent);
    }

    /**
     * Hands the manager a playlist shell carrying folder, load mode, order, repeat mode and id,
     * plus the resource array ids as extras. The manager fills the shell, saves it
     * (SAVE_AFTER_EXPANDING), and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.mivorio.dev804224.app927803.Audio494019.PlaylistManager.action.EXPAND",
                                               null, getApplicationContext(), Audio494019_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio494019/playlist_927803_804224_494019";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio494019_PlaylistManager.setPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILES_RES_ID", R.array.Audio494019_track_files);
        expandIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio494019_track_titles);
        expandIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio494019_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio494019_track_types);
        expandIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio494019_playlist.json");
        expandIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Shows the spinner at once, or flags it for when the menu is built.
        showRefreshItem();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver turns into an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev804224.app927803.Audio494019.PlaylistManager.action.LOAD",
                                       null, this, Audio494019_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio494019_playlist.json");
        loadIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap its playlist. The list then scrolls to the saved "listIndex" (0 if none), and a
     * pending auto-play request is resolved.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                                                        this, playlist, R.layout.audio_list_row_audio494019));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Read from the activity's own preferences file, which savePlaylistState writes.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If an autoplay index was specified, play the track.
        if (playlist != null && audioService != null) {
            // Auto-play interrupts nothing that is playing: it starts only if the service is
            // stopped, or paused on a different playlist. The request is cleared either way.
            // Example: AutoPlayTrack 3 while the service is paused on this same playlist plays
            // nothing and resets autoPlayTrack to -1.
            if (autoPlayTrack >= 0) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION (-1) occurs when no row is fully visible, for instance when one row is
            // taller than the list; 0 is stored then.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share becomes an always-visible action, or is removed entirely.
        if (shareMenuEnabled) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only while the refresh action is wanted. A spinner asked for earlier
        // by showRefreshItem starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument variant with the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                // SEQUENTIAL checks "off"; any other order checks "on".
                final int id = getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL
                                   ? R.id.shuffle_mode_off
                                   : R.id.shuffle_mode_on;
                final MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                // Defaults to "off" if the mode matches no case.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A named file separate from getPreferences(), so the shuffle and repeat modes here are kept
     * apart from the list position and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev804224.app927803.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the order on the local playlist and on the service's playlist, updates the icon, and
     * stores the mode name under "PLAYLIST_MODE". A non-empty message is toasted: the button
     * passes one, the menu passes null.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no local playlist or
                // hasSameOrder reports a different order.
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(order);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service through setRepeatMode and to the local playlist as a field,
     * then is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name (default SEQUENTIAL) is parsed with valueOf. The fallback chain of local
     * playlist, service, then SEQUENTIAL runs only if no preferences object is returned.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            order = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                                                              Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            }
            else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            }
            else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // Saves the list position first, then rebuilds the playlist through the manager, which
            // shows the spinner.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            // Shuffle choices leave consumed false, so the item is also passed to super.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices act only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                // Builds the share text from what the service is playing. Example: now-playing
                // text "Song" on a remote item gives the listening_to text for "Song", a space,
                // then the item's uri. With no service track, the playlist's current item is
                // formatted instead; if the text is still empty, the app name is used.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    text = formatTrackLabel(item1);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                // Add data and start the Intent
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop intent targets the service's own class with its own stop action.
                    startService(new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service and a local playlist exist and isSamePlaylist matches them.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets the local cursor first, then plays only if the adapter has an item at that position and
     * a service is present. The service gets the playlist, startIndex 0, auto-play off, and a play
     * intent carrying TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view lets updatePlayerUi write the new track's title.
            titleView = null;
            // If the service is not yet bound, binding with the play intent lets audioConnection
            // redraw the UI when it connects.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The seek bar is looked up on every call. The player UI is enabled only when the service
     * plays this playlist; otherwise the idle state is shown, the time label blinks and the list
     * is redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    final int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is overwritten only when the view was dropped, no status exists,
                    // or it still reads no_track, so an error text set by a broadcast survives.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();
                    // A position of -1 means none is known; the bar and label then show 0 and
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int trackDuration = audioService.getDuration();
                    if (trackDuration != -1) {
                        setTotalTimeText(TimeFormat.format(trackDuration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress loop; progressUpdater keeps
                        // rescheduling itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count, and they seek only while this playlist is the one
                        // playing; the time label follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                final RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * These setters look their views up once and cache them; with no view, the call does nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even if the view is absent, so it is saved and compared later.
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Acts only once currentTimeView has been looked up; the label is made visible, then the
     * blinker toggles it.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setPlayPauseVisible(boolean visible) {
        // true means playing: pause is shown and play is hidden. Unless this playlist is the one
        // playing, the play button is shown.
        visible = visible && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistOrder playlistOrder) {
        final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // SHUFFLE only recolours the current drawable; the other orders reset the drawable and
            // use the inactive tint.
            switch (playlistOrder) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS use
            // primaryColor, OFF and others the inactive tint.
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info),
        // and the item id is the row position, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry is added only on devices that report telephony.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position, and the group id picks the action; -1 falls
        // through to super.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first. Without it, the type and
                        // position are parked and the system settings screen is opened;
                        // onActivityResult resumes the chain. Example: group 2 on row 5 gives
                        // requestWriteSettings(2, 5).
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            final AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String text = formatTrackLabel(item1);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                // Add data and start the Intent
                                share.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Stores the item and opens progress dialog 3; onPrepareDialog(3) starts the fetch
                // that fills dialog 2.
                case 6:
                    if (this.playlist != null) {
                        final AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            final boolean showTrackInfo = item1.type.isLive();
                            trackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                // Remote, non-live items only. A pending intent that plays this track is built,
                // with index, player type, playlist id, manager prefix, title and a pending load
                // intent. It goes to the cache service (or a DOWNLOAD intent with AUTOPLAY), so
                // playback starts after the download.
                case 11: // Play
                    if (this.playlist != null) {
                        final AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null && item1.isRemote() && !item1.type.isLive()) {
                            // Distinct request codes from IdGenerator keep these PendingIntents
                            // from matching earlier ones, since request codes take part in
                            // PendingIntent matching.
                            int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = this.playlist;
                            String title = item1.title;
                            Intent intent = new Intent("com.mivorio.dev804224.app927803.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_MANAGER_PREFIX", Audio494019_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev804224.app927803.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio494019_PlaylistManager.createLoadIntent(this, "Audio494019_playlist.json");
                            intent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item1.uri, false, true, playIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", item1.uri);
                                    downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // Download
                    if (this.playlist != null) {
                        final AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null && item1.isRemote() && !item1.type.isLive()) {
                            // Direct call when the cache service is bound; otherwise a DOWNLOAD
                            // intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DOWNLOAD",
                                                                   null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling is possible only through a bound cache service; there is no
                    // intent fallback.
                    if (this.playlist != null && audioCacheService != null) {
                        final AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                case 14:
                {
                    playTrackAt(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 15:
                {
                    playTrackAt(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                // Pause and stop act only if the service plays this playlist and the row is its
                // current track.
                case 16: // Pause
                    if (audioService != null && this.playlist != null) {
                        final Playlist audioPlaylist = audioService.getPlaylist();
                        boolean needsPausing = this.playlist.isSamePlaylist(audioPlaylist)
                                && this.playlist.isCurrentIndex(position);
                        if (needsPausing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && this.playlist != null) {
                        final Playlist audioPlaylist = audioService.getPlaylist();
                        boolean needsStopping = this.playlist.isSamePlaylist(audioPlaylist)
                                && this.playlist.isCurrentIndex(position);
                        if (needsStopping) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the current track, the service seeks to 0 and stored progress is zeroed. For
                // other tracks, only stored progress is zeroed, and only with a bound cache
                // service. The list is redrawn when anything was reset.
                case 18: // Reset progress
                    if (audioService != null && this.playlist != null) {
                        boolean needsReset = false;
                        final Playlist audioPlaylist = audioService.getPlaylist();
                        needsReset = this.playlist.isSamePlaylist(audioPlaylist)
                                && this.playlist.isCurrentIndex(position);
                        if (needsReset) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            needsReset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            needsReset = true;
                        }
                        if (needsReset) {
                            final RecyclerView.Adapter playlistAdapter = this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete
                    if (this.playlist != null) {
                        final AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item1.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DELETE",
                                                                 null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", item1.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above reports the item as consumed.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the label as title, then artist, album and year in parentheses, then the uri for
     * remote items, and wraps it in listening_to. Example: title "Song", artist "A", year "1999",
     * no album gives "Song (A, 1999)". With no title, the uri alone is used; a null item wraps an
     * empty string.
     */
    private String formatTrackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            boolean haveArtist;
            boolean haveAlbum;
            boolean haveYear;

            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                haveArtist = artist != null && artist.length() > 0;
                String album = item.album;
                haveAlbum = album != null && album.length() > 0;
                String year = item.year;
                haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Values 1 to 3 equal the context-menu group ids and the types passed to
     * setRingtoneWithPermission, so a permission result's request code selects the ringtone type.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The pending pair is stored first, so the dialog and the permission result can use it later.
     * With storage permission granted, the sound is set at once and the pair is cleared. Without
     * it, either a rationale dialog or a direct request follows, and the type serves as the
     * request code.
     */
    private void setRingtoneWithPermission(int type, int position) {
        permissionRequestCode = type;
        pendingTrackIndex = position;
        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            final boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (rationale) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored permissionRequestCode, which still equals
                                    // the type here.
                                    ActivityCompat.requestPermissions(Audio494019.this,
                                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                      permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // We have permission
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Parks the type and position, then opens the system write-settings screen for this package on
     * OK. Cancel and dismiss clear the pair.
     */
    private void requestWriteSettings(final int type, final int position) {
        permissionRequestCode = type;
        pendingTrackIndex = position;

        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     switch (which) {
                                         case DialogInterface.BUTTON_POSITIVE:
                                         {
                                             // Open settings to allow user to approve writing settings
                                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             intent.setData(Uri.parse("package:com.mivorio.dev804224.app927803"));
                                             Audio494019.this.startActivityForResult(intent,
                                                                                     REQUEST_CODE_WRITE_SETTINGS);
                                         }
                                         break;
                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default:
                                             permissionRequestCode = -1;
                                             pendingTrackIndex = -1;
                                             break;
                                     }
                                 }
                                 },
                                 new DialogInterface.OnCancelListener() {
                                             @Override
                                             public void onCancel(DialogInterface dialog) {
                                                 permissionRequestCode = -1;
                                                 pendingTrackIndex = -1;
                                             }
                                         });
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener positiveHandler,
            DialogInterface.OnCancelListener cancelHandler) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The same listener serves both buttons; it tells them apart by the `which` value.
        dialog.setMessage(message)
              .setPositiveButton(android.R.string.ok, positiveHandler)
              .setNegativeButton(android.R.string.cancel, positiveHandler)
              .setOnCancelListener(cancelHandler)
              .create()
              .show();
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Write-settings access exists as a runtime check only from API 23; older versions report
        // true.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Clears the pending fetch, then posts to the handler so that dismissing dialog 3, filling the
     * fields and showing dialog 2 all run on the handler's thread.
     */
    private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo stats) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillShoutcastInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldQueryStats(item.uri);
                }
            });
        }
    }

    // Stats are only requested for a stream whose last stats page was not bad.
    private boolean shouldQueryStats(String uri) {
        // A null uri gives false.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * stats is compared by reference with ShoutcastInfo.empty(); null or that instance gives the
     * title alone and an empty stats section. For example, item title "Station" with song "Song"
     * gives "Station", a blank line, then "Song". A non-zero online reads as online.
     */
    private void fillShoutcastInfo(AudioItem item, ShoutcastInfo stats) {
        if (stats != null && stats != ShoutcastInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(stats.online != 0 ? R.string.metadata_status_online
                                                              : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                                      Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                                      Integer.valueOf(stats.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                                      Integer.valueOf(stats.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                                      Integer.valueOf(stats.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked so those sections hide; the description comes from
        // the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 is the info dialog. OK or cancel clears showingTrackInfo, and trackInfoView
            // is kept for onPrepareDialog to fill.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling works only while a task is running. It cancels the fetch and removes
                // dialog 3, so the next showDialog(3) builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog(2). Each section is shown only when its text is non-empty, and
        // the title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the text has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits for layout, so the saved offset is applied after the
                            // text has its height.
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
        }
        else if (id == 3) {
            // Dialog 3 starts a fetch from trackInfoItem. Live streams get stats, unless their uri
            // is marked bad, in which case the empty stats instance is shown. Other tracks get tag
            // data from an asset or file task. With no item, the progress dialog is simply
            // removed.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (shouldQueryStats(item.uri)) {
                        trackInfoItem = item;
                        // Success and failure both end in showShoutcastInfo; failure passes null
                        // stats, which yields the title-only layout.
                        final HttpMetadataTask statsTask = new HttpMetadataTask(new MetadataTaskCallback() {
                            @Override
                            public void onTrackInfoLoaded(ShoutcastInfo stats, MP3Info tags) {
                                showShoutcastInfo(item, stats);
                            }
                            @Override
                            public void onError(Exception e) {
                                // A failed query marks this uri as bad, so the next info
                                // request for it skips the query.
                                lastBadHtml = item.uri;
                                showShoutcastInfo(item, null);
                            }
                        });
                        metadataTask = statsTask;
                        statsTask.execute(new String[]{item.uri});
                        return;
                    }
                    showShoutcastInfo(item, ShoutcastInfo.empty());
                    return;
                }

                trackInfoItem = item;
                final MetadataTaskCallback listener = new MetadataTaskCallback() {
                    @Override
                    public void onTrackInfoLoaded(ShoutcastInfo info, MP3Info tags) {
                        // Null tags (as from onError) leave artist, album and year null, so those
                        // sections hide and the title falls back to the playlist title.
                        String title = tags == null ? null : tags.getTitle();
                        String artist = tags == null ? null : tags.getArtist();
                        String album = tags == null ? null : tags.getAlbum();
                        String year = tags == null ? null : tags.getYear();
                        metadataTask = null;
                        trackInfoItem = null;
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    @Override
                    public void onError(Exception e) {
                        // Failure reuses the success path with no data, so the dialog still
                        // appears with the playlist's own details.
                        onTrackInfoLoaded(null, null);
                    }
                };
                if (item.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = playlist.folder;
                        // The asset path is folder + "/" + uri when a folder is set; for example,
                        // folder "f" and uri "t.mp3" give "f/t.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // openFd throws IOException, for example when the asset is missing or
                        // stored compressed.
                        e.printStackTrace();
                        metadataTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            // Fall back to the details the playlist already has
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any track that is neither live nor an asset is read by uri through the file
                // task.
                final FileMetadataTask remoteTask = new FileMetadataTask(listener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        // The request code is the ringtone type set in setRingtoneWithPermission, and the track
        // comes from pendingTrackIndex.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after any result, granted or not.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                // The settings screen's result code is not used; access is checked again instead.
                if (canWriteSettings()) {
                    // Resumes the chain, which may still ask for storage permission before setting
                    // the sound.
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        // Settings approved
                        setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    // Settings rejected - reset permissionRequestCode and pendingTrackIndex
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getRingtoneTypeLabel(int type) {
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are accepted.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Needs mounted external storage. It refuses live streams, and refuses the ringtone type on
     * devices without telephony. Otherwise SetRingtoneService gets the item, the playlist folder
     * and the type.
     */
    private void setRingtone(int position, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position)
                                           ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text; later calls only change its text and
                // show it again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Plays the local playlist's current index, or 0 with no playlist.
                intent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist, the service moves; otherwise only the local
            // cursor moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null,
                                        this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                                        this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
            final Playlist.PlaylistOrder playlistMode = getShuffleMode();
            if (playlistMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast at each step.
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
            }
        }
    }

    private void showRefreshItem() {
        // Turns the refresh item into a progress view once the menu exists; before that it only
        // sets the flag for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            // Menu has not been created yet. Set a flag to start progress when the menu has been prepared.
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track it is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign `playlist` before calling, so `playlist` and `newPlaylist` are the
        // same object here. If the service's playlist differs from it and is not the same
        // playlist, the method returns and the service keeps what it has.
        if (audioService != null && newPlaylist != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when that slot still holds the service's current
                    // item. Otherwise the item is searched in the new list, first by item and then
                    // by uri. Example: the service plays "b.mp3" recorded at 4, but the new list
                    // holds it at 2, so index 2 is set.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.isSameTrack(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, so rows show the right state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * -1 means no auto-play request; the value is set from the launching intent in onCreate.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, and its service field provides the AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused service stops the blinking label.
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            // Update playlist after connecting to audio service
            if (playlist != null && audioService != null)  {
                final Playlist tempPlaylist = audioService.getPlaylist();
                // If the service already holds this same playlist, the screen adopts the service's
                // instance, so both share one object. If the service holds none or an empty one,
                // it is given the local playlist.
                if (tempPlaylist != null && tempPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(tempPlaylist)) {
                        playlist = tempPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(tempPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play requests that waited for the service run here, now that playTrackAt
                // has a service to call.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The default cache file is selected first, then this playlist's cache file is merged
            // into it; the order matters for which entries end up loaded.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio494019_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (labelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms while the service plays. The loop ends when playback stops
     * or when the screen drops seekBar in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        // Passes the -1 position straight to the seek bar.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on
     * that thread.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev804224.app927803.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service plays this playlist, so another playlist's
     * activity does not move this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev804224.app927803.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
                // The state extra holds an enum name; valueOf turns it into a PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        startBlinking();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and time, shows play and blinks. A real title is
                    // blanked, while a no_track title is left alone.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        startBlinking();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows so their per-track state icons follow.
                final RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev804224.app927803.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev804224.app927803.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev804224.app927803.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. When the service is stopped and a real title is
                // showing, the title is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev804224.app927803.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev804224.app927803.Audio494019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, so it tells whether the service had no
                // playlist or held the old one.
                final boolean sameAsService =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                         audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes come from preferences, overriding whatever the manager's playlist carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistOrder order = getShuffleMode();

                final Playlist lastPlaylist = Audio494019_PlaylistManager.getPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);

                    // Ensure that we get new playlist data
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded playlist back to its file.
                    savePlaylist();
                    // Re-hands the playlist to a service that was on the old one.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev804224.app927803.Audio494019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev804224.app927803.Audio494019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean sameAsService =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                         audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistOrder order = getShuffleMode();

                final Playlist lastPlaylist = Audio494019_PlaylistManager.getPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);

                    // Ensure that we get new playlist data
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // No save here; the expand request already asked the manager to save
                    // afterwards.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.mivorio.dev804224.app927803.Audio494019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // NO-OP
            }
            else if ("com.mivorio.dev804224.app927803.Audio494019.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Of the error statuses, only an expansion error clears the spinner.
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with playback state in the background,
     * then redraws the list on the UI thread if anything changed. It reads the playlist and
     * services through its `activity` field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio494019 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;
            // A cancelled task or a view-less activity skips the redraw.
            if (!isCancelled() && hasChanges && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params) {

            final Playlist playlist = activity.playlist;
            boolean hasChanges = false;

            if (playlist != null && activity.audioCacheService != null) {

                // Network state is sampled once, so every row in one pass is judged against the
                // same connection value.
                final boolean connected = NetworkState.isOnline();

                // With a service, each row's cache state is also matched to playback. Without one,
                // the other branch only checks files.
                if (activity.audioService != null) {
                    final Playlist audioPlaylist = activity.audioService.getPlaylist();
                    final boolean sameAsAudioService = activity.playlist.isSamePlaylist(audioPlaylist);
                    // The service's current item is used only when the service plays this
                    // playlist; otherwise the empty item is compared against.
                    final AudioItem audioServiceCurrentItem = sameAsAudioService
                                                                  ? activity.audioService.getCurrentItem()
                                                                  : AudioItem.empty();
                    final int size = activity.playlist.size();
                    // The loop checks isCancelled on each row, so cancellation stops it between
                    // rows.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean currentItemMatches = item.isSameTrack(audioServiceCurrentItem);
                        if (activity.audioCacheService.isTracked(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A pinned entry keeps its flag only with a non-empty file path whose
                            // file exists. In every other case the flag is cleared and the row is
                            // redrawn.
                            if (cacheItem.cached) {
                                if (activity.audioCacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 ||
                                        !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setEntryFlag(uri, false);
                                    hasChanges = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded, unpinned entry is flagged when its file is present;
                                // otherwise its state drops to NONE. Either way the
                                // list is redrawn.
                                if (activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setEntryFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                hasChanges = true;
                            }
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // While online, queued remote non-live items are handed to download.
                            if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLive()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                          cacheState == CacheItem.CacheState.STREAMING) &&
                                         (!sameAsAudioService || !currentItemMatches)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                hasChanges = true;
                            }
                        }
                        // The current track is marked STREAMING, PLAYING or PAUSED on each pass,
                        // so hasChanges is true and the list redraws while it plays.
                        if (sameAsAudioService && currentItemMatches) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                hasChanges = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                hasChanges = true;
                            }
                        }
                    }
                }
                else {
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (activity.audioCacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 ||
                                        !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setEntryFlag(uri, false);
                                    hasChanges = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setEntryFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    final AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            // Boxed result, unboxed in onPostExecute.
            return new Boolean(hasChanges);
        }
    }
}

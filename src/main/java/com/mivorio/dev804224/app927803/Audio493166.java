/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls
 * that drive a bound AudioService and mirror the state it broadcasts. The playlist is either built
 * at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio493166_PlaylistManager, whose results come back as local broadcasts. onStart binds the
 * service and registers three local receivers, and onStop saves, unbinds and unregisters them, so
 * updates reach the UI only between those calls. Context menu entries set a track as a system
 * sound after a permission chain, share it, run cache actions or show its metadata in managed
 * dialogs 2 and 3.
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
 * Audio player activity showing a playlist with player controls.
 */
public class Audio493166 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /** Static flag, never read. */
    private static boolean enabled = true;

    /** Accent index used for the app name in share text. */
    int accentIndex = -1;

    /** Pending request code (if waiting for permissions or settings). */
    private int pendingRequestCode = -1;

    /** Pending track position if waiting for writing permission to complete. */
    private int pendingRingtoneType = -1;

    /** Color for player controls. */
    private int activeTint = -536870913;

    /** Inactive color for player controls. */
    private int inactiveTint = -536870913;

    /** Color of the toolbar. */
    private int toolbarColor;

    /** Set if a player is bound. */
    private boolean serviceBound = false;

    /** Set if a player is binding. */
    private boolean serviceBinding = false;

    /** Is there an audio service cache instance bound. */
    private boolean cacheBound;

    /** Set to false to hide the ringtone context menu entry. */
    private boolean ringtoneEnabled = true;

    /** Set to false to hide the notification sound context menu entry. */
    private boolean notificationEnabled = true;

    /** Set to false to hide the alarm sound context menu entry. */
    private boolean alarmEnabled = true;

    /** Set to false to disable sharing. */
    private boolean shareEnabled = true;

    /** Set or clear visibility of share action on menu. */
    private boolean shareVisible = true;

    /** Text shown as track title. */
    private String statusText;

    /** Blink state of the current time view. */
    private boolean blinkVisible = false;

    /**
     * Built on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread. Metadata callbacks use it to remove dialogs, show toasts and fill the track-info
     * fields from whatever thread the task calls them on.
     */
    private final Handler handler = new Handler();

    /**
     * URI of the last live stream whose Shoutcast fetch failed. The error callback writes it and
     * isNewBadHtml compares against it, so the same stream is not fetched again. It survives
     * recreation under the "LastBad7Html" key, which onSaveInstanceState and onCreate must spell
     * the same way.
     */
    volatile String lastBadHtml;

    // References to player UI controls.
    private ImageButton playButton, pauseButton;

    /**
     * Rotation of the default display, read once in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    /** Automatically play this track when the player connects. */
    private int autoPlayTrack = -1;

    /** On arrival, automatically play track number zero. */
    private boolean pendingAutoPlay;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;

    /** List of playlist items. */
    protected RecyclerView recyclerView;

    /**
     * Used by updatePlaylistView to scroll to the saved "listIndex" and by savePlaylistState to
     * read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, kept only while refreshActionNeeded is set. It is null before the
     * menu is built or after the item was removed; showRefreshAction then only records the request
     * in startProgressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a spinner request made before refreshItem existed. onCreateOptionsMenu honours it
     * once the item is found, showRefreshAction and hideRefreshAction clear it, and it is carried
     * across recreation in the saved state.
     */
    private boolean startProgressWhenReady;

    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and restored
     * from saved state; when false, onCreateOptionsMenu removes the item.
     */
    private boolean refreshActionNeeded;

    /** Set if current playlist supports dynamic download. */
    private boolean playlistExpandable;

    /**
     * The playlist this activity lists. It is replaced by the manager's playlist on load and
     * expand broadcasts, and by the service's own instance when onServiceConnected finds the
     * service already holding the same playlist.
     */
    private Playlist playlist;

    /**
     * Dropped to null when the cache service disconnects.
     */
    private CacheApi pendingLoader;

    /**
     * Created and registered in onStart, unregistered and nulled in onStop; the null check in
     * onStart keeps each receiver registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Receives the outcome of SetRingtoneService requests started by setTrackAsSound.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the results of the LOAD, SAVE and EXPAND requests this activity sends to
     * Audio493166_PlaylistManager.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate and used for every registration, so only in-process local broadcasts
     * reach the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    // Player control views.
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime and setTotalTime and then kept. currentTimeView is also
     * the view the blinker toggles, so blinking has no effect until setCurrentTime has found it.
     */
    private TextView currentTimeView, totalTimeView;
    /**
     * Cleared in onStop and after playTrack so the next setTrackTitle looks the view up again;
     * updatePlayerControls treats a null view as a sign that the title must be refreshed from the
     * service.
     */
    private TextView trackTitleView;

    // Audio service.
    private AudioService audioService;

    // Audio cache service.
    private AudioCacheService cacheService;

    // Checks current cache state on a background thread.
    private Audio493166.CacheStateTask cacheTask;

    //region Track info
    private PlayerType playerType = PlayerType.STREAM;

    /** Track info view. */
    private View trackInfoView;

    /** Saved scroll Y position of track info view. */
    int trackInfoScrollY;

    /** Cached track info title. */
    String trackInfoTitle;

    /** Track info album (if any). */
    String trackInfoAlbum;

    /** Track info artist (if any). */
    String trackInfoArtist;

    /** Track info year (if any). */
    String trackInfoYear;

    /** Cached track info description. */
    String trackInfoDescription;

    /** Cached Shoutcast track info (if shoutcast stream). */
    String trackInfoShoutcast;

    /** Track info being retrieved (only valid while the task is running). */
    AudioItem pendingTrack;

    /** Task retrieving the track info. */
    MetadataTask trackInfoTask;

    /** Set when track metadata is shown. */
    boolean showingTrackInfo;
    //endregion

    private Toast toast = null;

    //region Analytics
    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Constant type tag handed to the analytics code of the base activity.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The same string resource that onCreate sets as the toolbar title.
        return getString(R.string.Audio493166_activity_title);
    }
    //endregion

    //region Reachability

    private static ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker, passing the key "material" as it stands.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    //endregion

    //region Lifecycle events

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Get the event name for this activity type.
     *
     * @return the event name
     */
    private static String getEventName()
    {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Written only while a metadata fetch is running. On recreation onCreate treats the
        // presence of this key as a fetch in progress and then asks the manager for the saved
        // playlist with a maximum age of 0 instead of a day.
        if (pendingTrack != null)
            state.putParcelable("GettingTrackInfo", pendingTrack);

        // Stored even when null so a restored activity keeps skipping a stream that already
        // failed.
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset can only be read from the live dialog view, so it is captured here
        // while the info dialog is showing; otherwise the key is left out and onCreate falls back
        // to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            // Track scroll position and save it.
            View sch = trackInfoView.findViewById(R.id.scrollview);
            if (sch != null)
            {
                trackInfoScrollY = sch.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Cache text views in case track info is to be redisplayed later.
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let the recreated menu show the refresh item and its spinner again, and
        // StatusText lets onCreate restore the title line before the service reconnects.
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", refreshActionNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        // Restoring is done in onCreate, which reads every key written by onSaveInstanceState;
        // this override only calls super.
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void setContentView()
    {
        // audio_main must provide the recycler view, which onCreate uses without a null check, and
        // the music_controls stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart runs, because all receiver registrations go through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio493166_activity_title);

        // Replaces the stub with the music_controls layout. With NO_ID the inflated root keeps the
        // id from its own layout rather than taking a new one from the stub.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null)
        {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null)
                vs.setVisibility(View.GONE);
        }

        // Every control sends clicks to onClick, which dispatches on the view id; a missing button
        // is simply skipped, so layouts without some controls still work.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so the frequent notifyDataSetChanged calls do not force a relayout of the parent.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance and later used as the index for the app name in fallback
        // share text.
        if (accentIndex == -1)
            accentIndex = AppInfo.getAppId(this);

        // These locals shadow the field of the same name so the expandable branch below can tell
        // whether track info was on screen or being fetched when the activity was recreated; both
        // stay false on a fresh start.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Unpack any track info.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null parcel means a metadata fetch was running at save time.
            gettingTrackInfo = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // onPrepareDialog reads the field, so a restored info dialog is refilled from the
            // cached strings restored above.
            this.showingTrackInfo = showingTrackInfo;
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Uses setTrackTitle so statusText is set again along with the view.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if this is a load with autoplay.
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no request. Any other value is consumed by onServiceConnected or by
            // updatePlaylistView, whichever first finds both a playlist and a bound service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // When true, track 0 plays once playlist and service are both ready; onServiceConnected
        // and updatePlaylistView clear it after use.
        pendingAutoPlay = false;
        // When the manager is idle, the activity decides here between an embedded and an
        // expandable list; when it is busy, its pending result arrives later through
        // PlaylistManagerReceiver.
        if (!Audio493166_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check if the playlist has to be expanded from the web.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio493166_track_types, R.array.Audio493166_track_files);

            if (playlistExpandable)
            {
                refreshActionNeeded = true;

                // The maximum age sent to the manager: 86400000 ms, that is 24 hours, on a normal
                // start, and 0 when track info was shown or being fetched at save time.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;

                // Load any saved playlist file.
                loadPlaylistFile(maxAge);
            }
            else
            {
                // Build embedded list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Asset folder of the tracks; the asset metadata task prefixes asset names with it
                // and SetRingtoneService receives it with each request.
                expander.folder = "Audio493166/playlist_927803_804224_493166";
                expander = expander.withTracks(this,
                        R.array.Audio493166_track_files,
                        R.array.Audio493166_track_titles,
                        R.array.Audio493166_track_descriptions,
                        R.array.Audio493166_track_types);
                // Shuffle and repeat come from the stored preferences, so the rebuilt list keeps
                // the user's modes.
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.order = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Attaches the adapter and restores the scroll position; any auto-play there waits
                // until the service is bound.
                updatePlaylistView();
            }
        }
        else
        {
            // On recreation the saved flags restored above stand; only a fresh launch recomputes
            // them while the manager is busy.
            if (savedInstanceState == null)
            {
                // The manager was left loading/expanding in the background. Set expandable status accordingly.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio493166_track_types, R.array.Audio493166_track_files);

                refreshActionNeeded = playlistExpandable;
            }

            // If a playlist expansion is still in progress, show the refresh action progress.
            if (Audio493166_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Control volume of audio stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            if (d != null)
            {
                displayRotation = d.getRotation();
            }
        }

        // Apply theme colors to the player controls.
        applyToolbarTheme(-1);
    }

    /**
     * Set theme colors of the player controls.
     *
     * @param toolbarColor new active color, or -1 to use the theme's color
     */
    private void applyToolbarTheme(int toolbarColor)
    {
        // -1 is the sentinel for using the theme. When no toolbar_theme attribute resolves,
        // activeTint keeps its previous value, at first the field default.
        if (toolbarColor == -1)
        {
            // If a theme is set, use the theme base color.
            int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0)
            {
                Context theme = ThemeUtils.getThemeContext(this, themeAttr);
                this.activeTint = ThemeUtils.getTitleColor(theme);
            }
        }
        else
            this.activeTint = toolbarColor;

        // The inactive tint starts equal to the active one and becomes the theme's secondary color
        // only when a toolbar theme exists, so without a theme the shuffle and repeat icons carry
        // the active color even when off.
        this.inactiveTint = this.activeTint;
        int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0)
        {
            Context theme = ThemeUtils.getThemeContext(this, themeAttr);
            this.inactiveTint = ThemeUtils.getSecondaryColor(theme, this.activeTint);
        }

        // Play, pause, previous, next, the title and both time labels take the active tint;
        // shuffle and repeat start with the inactive tint, and updateShuffleIcon and
        // updateRepeatIcon recolor them by mode later.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeTint);

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(activeTint);

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        TextView timeDurationView = (TextView)findViewById(R.id.time_total);
        if (timeDurationView != null)
            timeDurationView.setTextColor(activeTint);
    }

    /**
     * Handler method called when the toolbar swatch is ready.
     *
     * @param swatchColor toolbar background color, or -1 if not known
     * @param originalColor color for the player controls
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int originalColor)
    {
        // A swatch of -1 leaves the controls' background unchanged; otherwise the color is stored
        // in toolbarColor and painted behind music_controls.
        if (swatchColor != -1)
        {
            // Change media control background to match toolbar.
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }

        // originalColor may itself be -1, which makes applyToolbarTheme fall back to the theme
        // color.
        applyToolbarTheme(originalColor);
    }

    /**
     * In onStart, bind the player service and register the receivers.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start so a changed player preference takes effect after the user returns.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the time between bindService and onServiceConnected so a second
        // onStart does not bind twice; onStop clears both flags.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; player type 0 is the same
            // value sent with play requests.
            Intent startIntent = new Intent("com.mivorio.dev804224.app927803.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so each start pairs with one stop.
        if (this.audioReceiver == null)
        {
            // Register audio service receiver.
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev804224.app927803.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev804224.app927803.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev804224.app927803.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev804224.app927803.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev804224.app927803.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
                broadcastManager.registerReceiver(this.audioReceiver, broadcastFilter);
        }

        if (this.setRingtoneReceiver == null)
        {
            // Register ringtone setter receiver.
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev804224.app927803.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                broadcastManager.registerReceiver(this.setRingtoneReceiver, broadcastFilter);
        }

        if (this.playlistReceiver == null)
        {
            // Register playlist receiver.
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev804224.app927803.Audio493166.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev804224.app927803.Audio493166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev804224.app927803.Audio493166.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev804224.app927803.Audio493166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev804224.app927803.Audio493166.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                broadcastManager.registerReceiver(this.playlistReceiver, broadcastFilter);
        }

        // audioService may still hold the instance from an earlier binding, since only onDestroy
        // clears it, so the controls reflect that instance until onServiceConnected refreshes
        // them.
        updatePlayerControls();
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner into the same footer layout that onCreate used.
        super.onDelayedAdLoad();

        LinearLayout footerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, footerLayout);
    }

    /**
     * In onStop, release all bindings and receivers
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is saving or expanding; savePlaylistFile would
        // otherwise replace the manager's static playlist with this activity's.
        if (playlistExpandable)
        {
            // Save the playlist unless the manager is busy with it.
            if (!Audio493166_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistFile();
        }

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the list is not
        // repainted from a half-finished scan.
        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Release stream player.
        if (this.serviceBound || this.serviceBinding)
        {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // While stopped, local broadcasts from the player no longer reach the activity; onStart
        // resyncs the controls from the service instead.
        if (this.audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling seekBar also ends the progressRunnable chain, which returns when the seek bar is
        // null; updatePlayerControls finds the view again later.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears startProgressWhenReady, so a rebuilt menu does not restart the spinner from
        // an old request.
        hideRefreshAction();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Saving on every pause keeps the list position and playlist state current even when the
        // activity is only partly hidden and never stopped.
        super.onPause();

        // Always save list position etc.
        savePlaylistState();

        // A later configuration change sets the flag again through
        // onRetainCustomNonConfigurationInstance.
        this.retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // Only expandable lists react here. The ad is resumed, then a manager status of
            // EXPANDED starts a new expansion and SAVED reloads the file with a 24-hour maximum
            // age; every other status changes nothing.
            AdManager.resume();

            PlaylistStatus status = Audio493166_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Empty override, so the base class's handling of this hint does not run for this activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onDestroy()
    {
        // Cancel any track info retrieval.
        if (this.trackInfoTask != null)
        {
            // Cancelling the metadata task and clearing pendingTrack leave no fetch pointing at
            // this instance when it goes away.
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;

        // Stops the blink timer so it no longer toggles the time view of a destroyed activity.
        if (this.blinker != null)
            this.blinker.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set only while a configuration change retains state; the returned object
        // comes unchanged from the base class.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    //endregion

    //region Player message handlers and binding

    /**
     * A local BroadcastReceiver that receives messages from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this activity's playlist, so
            // another list's progress or state does not move these controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev804224.app927803.broadcast.STATE_CHANGED".equals(action))
            {
                String name = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.STATE");
                intent.getIntExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for any other string, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state)
                {
                    // Preparing shows the service's title, switches to the pause button and blinks
                    // a zeroed time label.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayControlsVisible(true);
                        startTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // The seek bar is looked up again because onStop nulls it. The title is
                    // cleared to "" unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        setPlayControlsVisible(false);
                        startTimeBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // updatePlayerControls also sets the seek range and starts the one-second
                    // progress updates.
                    case Playing:
                        updatePlayerControls();
                        setPlayControlsVisible(true);
                        startTimeBlink();
                        break;

                    // Paused shows the play button and stops the blink so the time label stays
                    // still.
                    case Paused:
                        setPlayControlsVisible(false);

                        if ((blinker != null))
                            blinker.stop();
                        break;

                    default:
                        break;
                }

                // Ensure playlist reflects current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are repainted so the row markers match the new playback state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev804224.app927803.broadcast.POSITION_CHANGED".equals(action))
            {
                // Show current seek position.
                if (seekBar != null)
                {
                    // Positions come in the same units as getDuration, which updatePlayerControls
                    // set as the seek bar's maximum.
                    int position = intent.getIntExtra("com.mivorio.dev804224.app927803.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev804224.app927803.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A missing or empty text becomes the no-track string. A real text arriving while
                // the service is stopped becomes "" when a real title is shown; for example,
                // stopped service, statusText "Song A", incoming "Song B": the title is cleared.
                String track = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.NOW_PLAYING_TEXT");
                if ((track == null) || (track.length() == 0))
                    track = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    // Clear the text if playback has stopped and a title is shown.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        track = "";
                }

                setTrackTitle(track);
            }
            else if ("com.mivorio.dev804224.app927803.broadcast.TRACK_CHANGED".equals(action))
            {
                // No action needed.
            }
            else if ("com.mivorio.dev804224.app927803.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Both actions are accepted without any change to the UI.
            if ("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Requested ringtone has been set.
            }
            else if ("com.mivorio.dev804224.app927803.SetRingtoneService.ERROR".equals(action))
            {
                // Error when trying to set a ringtone.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev804224.app927803.Audio493166.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Playlist has been loaded.
                boolean wasActive = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // wasActive above is computed before playlist is replaced, so it compares the
                // service's list with the one shown until now; a service with no list also counts.
                // The modes are read from the stored preferences, so the user's choice overrides
                // what the loaded file held.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistOrder shuffle = getShuffleMode();
                // The manager hands over its playlist through a static slot; a null slot leaves
                // the activity unchanged.
                Playlist manager = Audio493166_PlaylistManager.getPlaylist();
                if (manager != null)
                {
                    playlist = manager;
                    playlist.repeatMode = repeat;
                    playlist.order = shuffle;

                    // playlist already refers to the new list here, so adoptPlaylist compares the
                    // service's list with the new one.
                    adoptPlaylist(playlist);

                    // Update the list view with the current items.
                    updatePlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back through the manager at once.
                    savePlaylistFile();

                    // Repeats the hand-over for a service that had no list or the same one,
                    // covering the case where adoptPlaylist returned without handing it over.
                    if (wasActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    // After the refresh, a paused player of this playlist shows a steady time
                    // label.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                            blinker.stop();
                    }
                }
            }
            else if ("com.mivorio.dev804224.app927803.Audio493166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file, the list is expanded from its sources instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev804224.app927803.Audio493166.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED, but without saving here, since expandPlaylist
                // asked the manager to save after expanding, and without refreshing the player
                // controls.
                boolean wasActive = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistOrder shuffle = getShuffleMode();
                Playlist manager = Audio493166_PlaylistManager.getPlaylist();
                if (manager != null)
                {
                    playlist = manager;
                    playlist.repeatMode = repeat;
                    playlist.order = shuffle;

                    adoptPlaylist(playlist);

                    // Update the list view with the current items.
                    updatePlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager had no playlist to hand over.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev804224.app927803.Audio493166.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // No action needed.
            }
            else if ("com.mivorio.dev804224.app927803.Audio493166.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS must be the name of a PlaylistStatus constant; only ERROR_EXPANDING needs
                // action, which is stopping the spinner.
                String statusId = intent.getStringExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.STATUS");
                if (statusId != null)
                {
                    PlaylistStatus updatedStatus = PlaylistStatus.valueOf(statusId);
                    switch (updatedStatus)
                    {
                        case ERROR_LOADING:
                            // The playlist could not be read locally.
                            break;

                        case ERROR_SAVING:
                            // The playlist could not be saved.
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hand a freshly loaded playlist to the audio service, keeping the current track and state.
     */
    private void adoptPlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new list.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist current = audioService.getPlaylist();
            // A service with no list skips the index matching and simply receives the new one
            // below.
            if (current != null)
            {
                Playlist.checkState();
                // Callers have already set this.playlist to newPlaylist, so both checks compare
                // the service's list with the new one. When it neither matches nor is the same
                // playlist, the new list is not handed over.
                if (!current.matches(this.playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                        return;

                    // Find the service's current track in the new playlist.
                    int index = current.getCurrentIndex();
                    // The service list's current index is reused while it points at the item the
                    // service plays; otherwise the item is searched in the new list, first as an
                    // item and then by URI. For example, service plays X at index 3 of its list:
                    // index 3 is used; if index 3 holds another item, newPlaylist.indexOf(X) might
                    // give 5.
                    if ((index == -1) || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied even when the lists match, so rows show the
                // service's real state.
                newPlaylist.playbackState = audioService.getState();
            }
            // startIndex is reset to 0 after the hand-over, as after every other setPlaylist call
            // in this activity.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Manages the audio service.
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // binder.service.get() can yield null, which the checks below allow for.
            // serviceBinding stays set here; onStop clears both flags.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;

            // Update play/pause buttons.
            updatePlayerControls();

            if ((audioService != null) && Audio493166.this.isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                    blinker.stop();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a list, or with an empty one, gets this playlist without
                // starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Playlist already active - use it.
                    playlist = servicePlaylist;
                    // Sharing the service's instance keeps the current index and state in one
                    // object; the adapter is rebound so the rows read from it.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Update the adapter to use the newly-adopted playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Load any auto-playable track.
                if (autoPlayTrack >= 0)
                {
                    // A requested track wins over pendingAutoPlay; both are cleared so a later
                    // reconnect does not start playback again.
                    playTrack(autoPlayTrack);
                    Audio493166.this.autoPlayTrack = -1;
                    Audio493166.this.pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    // Automatically play the first track.
                    playTrack(0);
                    Audio493166.this.pendingAutoPlay = false;
                }
            }

            // The icons follow the stored preferences, whichever branch ran above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag drops; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Manages the audio cache service (if available).
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The shared cache file is selected first, then this activity's own cache file is
            // merged into it.
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;

            // Switch to the shared cache and merge this activity's cache.
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio493166_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // A loader waiting on the cache service is dropped with the connection.
            pendingLoader = null;
        }
    };

    /**
     * Checks the cache state of the playlist items on a background thread.
     */
    final class CacheStateTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground dereferences it without a null check.
         */
        Audio493166 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Records whether any cache entry was modified, so onPostExecute repaints the list
            // only then.
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Wi-Fi decides whether queued downloads start during this scan.
                boolean wifi = NetworkState.isWifi();

                if (activity.audioService != null)
                {
                    // isCurrent marks whether the service plays this list; when it does not, the
                    // comparison item is blank and no row is treated as the current track.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Current track item - a blank one for comparison if not the current playlist.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled between items, so the cancel in onStop ends the
                    // scan early.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            // Remember if this is the current track.
                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            // Only URIs the cache service tracks are examined; untracked rows are
                            // left alone.
                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A kept entry whose file is gone loses its flag; a null or empty
                                // file name counts as gone.
                                if (cacheItem.cached)
                                {
                                    // Check if kept file still exists and remove the flag if not.
                                    boolean exists = false;
                                    if (activity.cacheService != null)
                                    {
                                        String filename = cacheItem.fileName;
                                        if ((filename != null) && (filename.length() > 0))
                                        {
                                            File f = new File(activity.cacheService.getFilePath(filename));
                                            exists = f.exists();
                                        }
                                    }

                                    if (!exists)
                                    {
                                        activity.cacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Check if downloaded file still exists and reset if not.
                                    boolean exists = false;
                                    if (activity.cacheService != null)
                                    {
                                        String filename = cacheItem.fileName;
                                        if ((filename != null) && (filename.length() > 0))
                                        {
                                            File f = new File(activity.cacheService.getFilePath(filename));
                                            exists = f.exists();
                                        }
                                    }

                                    // A DOWNLOADED entry becomes a flagged one when its file
                                    // exists and is reset to NONE when it does not; changed is set
                                    // in both cases.
                                    if (exists)
                                        activity.cacheService.setEntryFlag(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                // Handle the queue.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote tracks start downloading only on Wi-Fi, and live
                                // streams are not downloaded.
                                if (wifi && (state == CacheItem.CacheState.QUEUED))
                                {
                                    // Start queued track.
                                    if (item.isRemote() && !item.type.isLive())
                                        activity.cacheService.download(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // If not the current playlist and current track, mark as stopped.
                                    if (!isCurrent || !isCurrentTrack)
                                    {
                                        // A PLAYING or STREAMING entry that is not the current
                                        // track of the list the service plays is marked STOPPED.
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Reflect the player state onto the current track.
                            if (isCurrent && isCurrentTrack)
                            {
                                // The current track gets STREAMING or PLAYING while the service
                                // plays and PAUSED while it is paused; otherwise it keeps the
                                // state set above.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the file checks run; queue and play states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    // Check if kept file still exists and remove the flag if not.
                                    boolean exists = false;
                                    if (activity.cacheService != null)
                                    {
                                        String filename = cacheItem.fileName;
                                        if ((filename != null) && (filename.length() > 0))
                                        {
                                            File f = new File(activity.cacheService.getFilePath(filename));
                                            exists = f.exists();
                                        }
                                    }

                                    if (!exists)
                                    {
                                        activity.cacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Check if downloaded file still exists and reset if not.
                                    boolean exists = false;
                                    if (activity.cacheService != null)
                                    {
                                        String filename = cacheItem.fileName;
                                        if ((filename != null) && (filename.length() > 0))
                                        {
                                            File f = new File(activity.cacheService.getFilePath(filename));
                                            exists = f.exists();
                                        }
                                    }

                                    if (exists)
                                        activity.cacheService.setEntryFlag(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                // Without a cache service nothing is examined and changed stays false.
                AudioCacheService cacheService = activity.cacheService;
            }

            // The result is boxed for the untyped AsyncTask and unboxed again in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object object)
        {
            // The list repaints only when the task was not cancelled and at least one entry
            // changed.
            boolean changed = ((Boolean)object).booleanValue();
            if (!isCancelled() && changed)
            {
                // Refresh list view to display updated state.
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
    //endregion

    //region Playlist

    private void expandPlaylist()
    {
        // Ask the playlist manager to expand the playlist and save it afterwards.
        Intent intent = new Intent("com.mivorio.dev804224.app927803.Audio493166.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio493166_PlaylistManager.class);

        // Configure the playlist into which to expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same folder as the embedded list built in onCreate.
        expander.folder = "Audio493166/playlist_927803_804224_493166";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The empty list goes into the manager's static slot first; the intent then carries the
        // resource ids of files, titles, descriptions and types from which the manager fills it.
        Playlist playlist = expander.build();
        Audio493166_PlaylistManager.setPlaylist(playlist);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493166_track_files);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493166_track_titles);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493166_track_descriptions);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493166_track_types);
        // Same file name as the load and save requests, so the expanded list is what the next load
        // reads.
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio493166_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not save.
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner shows now, or as soon as the menu exists.
        showRefreshAction();
    }

    /**
     * Show the playlist in the list view, restore the scroll position and start any pending auto-play.
     */
    private void updatePlaylistView()
    {
        // Called before the views exist, it does nothing.
        if (recyclerView == null)
            return;

        // The adapter is created once with this activity as click and context-menu listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio493166);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        // Scroll to the last saved list position.
        {
            // getPreferences(0) is private to this activity and separate from the named file of
            // getAppPreferences; "listIndex" is written by savePlaylistState and defaults to 0.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null)
                    this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a bound service; otherwise the request waits for
        // onServiceConnected.
        if ((this.playlist == null) || (this.audioService == null))
            return;

        // A requested track plays only when the service is stopped, or paused on another list, so
        // a service already playing is not interrupted; the request is dropped either way. For
        // example, paused on this list: nothing plays and autoPlayTrack becomes -1.
        if (this.autoPlayTrack >= 0)
        {
            boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist))
                playTrack(this.autoPlayTrack);
            this.autoPlayTrack = -1;
        }
        else
        {
            // Without a pending request the method ends here.
            if (!this.pendingAutoPlay)
                return;

            boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist))
                playTrack(0);
        }

        this.pendingAutoPlay = false;
    }

    /**
     * Play the track selected in the list.
     */
    @Override
    public final void onItemClick(int selected)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (selected < 0)
            return;

        playTrack(selected);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int selected)
    {
        // The playlist's current index moves first so adapter and service agree on the selection.
        if (playlist != null)
            playlist.setCurrentIndex(selected);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so nothing is played when no adapter is attached or it
        // returns no item.
        AudioItem newItem = (playlistAdapter != null) ? (AudioItem)playlistAdapter.getItem(selected) : null;
        if ((newItem != null) && (this.audioService != null))
        {
            // Auto-play is turned off; the explicit play intent below starts the selected track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start the audio service at the selected index.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Action and class come from the service instance, and TRACK_INDEX selects the row.
            playIntent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", selected);

            startService(playIntent);
            // Forces setTrackTitle to find the view again and updatePlayerControls to refresh the
            // title.
            trackTitleView = null;

            // When not yet bound, the same intent binds the service and onServiceConnected updates
            // the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else
                // If the service is already bound, update the UI at once.
                updatePlayerControls();
        }
    }

    private SharedPreferences getAppPreferences()
    {
        // Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
        // activity-private file used for list positions.
        String scope = "com.mivorio.dev804224.app927803.AudioActivity";
        return getSharedPreferences(scope, 0);
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText)
    {
        // The mode is applied to the service, the list and the icon, then committed synchronously;
        // a toast appears only for non-empty text, so menu callers passing null stay silent.
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null)
            playlist.repeatMode = repeat;
        updateRepeatIcon(repeat);

        // Save repeat state in application preferences.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeat.name());
                ed.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    private void setShuffleMode(Playlist.PlaylistOrder order, String toastText)
    {
        // Set shuffle.
        if (playlist != null)
        {
            // SHUFFLE reorders this list at once; SEQUENTIAL only sets the order field.
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE)
                playlist.shuffle();
        }

        // Pass the new order to the service's playlist.
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE)
            {
                // The service's list is reshuffled only when hasSameOrder reports a different
                // order, or when this activity has no list.
                boolean sameSet = playlist != null ? serviceList.hasSameOrder(playlist) : false;
                if (!sameSet)
                    serviceList.shuffle();
            }
        }

        updateShuffleIcon(order);

        // Save preference in app preferences.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null)
            {
                // The enum name is stored so getShuffleMode can turn it back with valueOf.
                ed.putString("PLAYLIST_MODE", order.name());
                ed.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        // From preferences, if any.
        SharedPreferences preferences = getAppPreferences();
        // The stored name must match a RepeatMode constant; a missing key yields OFF. The
        // fallbacks below run only when no preferences object comes back.
        if (preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (this.audioService != null)
                mode = this.audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF; // Default.
        }

        return mode;
    }

    private Playlist.PlaylistOrder getShuffleMode()
    {
        Playlist.PlaylistOrder order = null;

        // From preferences, if any.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            // Same scheme as getRepeatMode: the stored name must match a PlaylistOrder constant,
            // and a missing key yields SEQUENTIAL.
            String playlistModeName = preferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
            order = Playlist.PlaylistOrder.valueOf(playlistModeName);
        }

        if (order == null)
        {
            if (playlist != null)
                order = playlist.order;
            else if (this.audioService != null)
                order = this.audioService.getPlaylistOrder();
            else
                order = Playlist.PlaylistOrder.SEQUENTIAL; // Default.
        }

        return order;
    }

    /**
     * Save the list position, player state and current track.
     */
    private void savePlaylistState()
    {
        if (this.layoutManager != null)
        {
            // Get first completely visible item.
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, -1, is returned for instance for an empty list or a row taller than the
            // screen, and is stored as 0.
            if (first == RecyclerView.NO_POSITION)
                first = 0;

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", first);

                    // Playback state name and current index are stored only when a playlist
                    // exists.
                    if (this.playlist != null)
                    {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before the pause finishes.
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible)
        {
            // Share is pinned to the action bar with the share icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item stays only when needed; a spinner requested before the menu existed
        // starts now.
        if (refreshActionNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Goes to the base class's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // Runs each time the menu opens and checks the entry matching the stored mode:
                // SEQUENTIAL checks shuffle_mode_off, any other order shuffle_mode_on.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                // ONE_TRACK checks repeat_mode_single, ALL_TRACKS repeat_mode_all, anything else
                // keeps repeat_mode_off.
                switch (mode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This entry only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the expansion replaces the list.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Without a playlist the repeat entries are not handled here and go on to super.
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                String shareText = "";
                // With a loaded track, the text is "listening to" with its now-playing title, plus
                // a space and the URI for remote items; otherwise the playlist's current item is
                // used. For example, title "Song" and remote URI u give the formatted title, a
                // space, then u.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    shareText = buildShareText(playlist.getCurrentItem());

                // An empty text falls back to "listening to" with the app name.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                // handled stays false, so super also receives these items after the change.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop is requested by an intent carrying the service's own stop action.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Check if the audio service is playing this activity's playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        // False without a service or playlist; otherwise Playlist.isSamePlaylist decides.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Validate track number.
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;

        // The item id is the row position and the group id selects the action: 6 info, 1 ringtone,
        // 2 notification, 3 alarm, 4 share; onContextItemSelected decodes both.
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry appears only on devices with phone capability.
        if (ringtoneEnabled && isPhoneCapable())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Get index and group of clicked item - if position is -1, call the super method at once.
        int id = item.getItemId();
        // An id of -1 goes straight to super.
        if (id == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 6:
                // Show track info.
                if (playlist != null)
                {
                    // pendingTrack tells onPrepareDialog which track to fetch; showDialog(3) shows
                    // the progress dialog whose preparation starts the fetch.
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null)
                    {
                        selected.type.isLive();
                        pendingTrack = selected;
                        showDialog(3);
                    }
                }
                return true;

            // Groups 1 to 3 equal the RINGTONE_TYPE constants, which also serve as permission
            // request codes. Without write-settings access the settings screen is requested first
            // and the action resumes in onActivityResult.
            case RINGTONE_TYPE_RINGTONE:
                // Set as phone ringtone if enabled.
                if (ringtoneEnabled)
                {
                    if (!canWriteSettings()) // Needed on API >= 23.
                        requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, id);
                    else
                        setAsSoundWithPermission(RINGTONE_TYPE_RINGTONE, id);
                }
                return true;

            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                // Set as notification sound if enabled.
                if (notificationEnabled)
                {
                    if (!canWriteSettings()) // Needed on API >= 23.
                        requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION_SOUND, id);
                    else
                        setAsSoundWithPermission(RINGTONE_TYPE_NOTIFICATION_SOUND, id);
                }
                return true;

            case RINGTONE_TYPE_ALARM_SOUND:
                // Set as alarm sound if enabled.
                if (alarmEnabled)
                {
                    if (!canWriteSettings()) // Needed on API >= 23.
                        requestWriteSettingsPermission(RINGTONE_TYPE_ALARM_SOUND, id);
                    else
                        setAsSoundWithPermission(RINGTONE_TYPE_ALARM_SOUND, id);
                }
                return true;

            // The share entry sends buildShareText for the chosen row, falling back to the app
            // name; a missing playlist or item produces a toast instead.
            case 4:
                // Share link to track if enabled.
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null)
                        {
                            String shareText = buildShareText(audioItem);

                            if (shareText.length() == 0)
                            {
                                String appName = AppInfo.getAppName(this, accentIndex);
                                shareText = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            default:
                break;
        }

        // Cache and player actions by group id; each returns true unless it reaches the default
        // case.
        switch (groupId)
        {
            case 11:
                // Download the track and play it when complete.
                if (this.playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLive())
                    {
                        // Download-then-play: a PendingIntent for AudioService PLAY carries the
                        // row index, player type 0, playlist id, manager action prefix, title and
                        // a nested PendingIntent that reloads the playlist file. Each getService
                        // call takes a fresh IdGenerator code, since PendingIntent returns the
                        // existing one for an equal intent with the same code.
                        int downloadRequestId = IdGenerator.next();

                        Playlist expectedFullList = playlist;
                        String targetTitle = audioItem.title;

                        // Intent to play the track when the download completes.
                        Intent setExpectedItem = new Intent("com.mivorio.dev804224.app927803.audio.action.PLAY", null, this, AudioService.class);
                        setExpectedItem.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", id);
                        setExpectedItem.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
                        if (expectedFullList != null)
                            setExpectedItem.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_ID", expectedFullList.id);

                        setExpectedItem.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_MANAGER_PREFIX", Audio493166_PlaylistManager.getActionPrefix());

                        if ((targetTitle != null) && !targetTitle.isEmpty())
                            setExpectedItem.putExtra("com.mivorio.dev804224.app927803.extra.TITLE", targetTitle);

                        // Pending intent to reload the playlist.
                        Intent pendingLoadIntent = Audio493166_PlaylistManager.createLoadIntent(this, "Audio493166_playlist.json");
                        setExpectedItem.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), pendingLoadIntent, 0));

                        PendingIntent completionIntent = PendingIntent.getService(this, downloadRequestId, setExpectedItem, 0);
                        if (completionIntent != null)
                        {
                            // If cache service active, download the track immediately; otherwise start the service with a download request.
                            if (cacheService != null)
                                cacheService.downloadFile(audioItem.uri, false, true, completionIntent);
                            else
                            {
                                // Without a bound cache service the download is requested by
                                // intent, with the completion intent passed as AUTOPLAY_INTENT.
                                Intent downloadIntent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY_INTENT", completionIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download the track for later playback.
                if (this.playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLive())
                    {
                        // A bound cache service downloads at once; otherwise the service is
                        // started with AUTOPLAY false, so nothing plays when it finishes.
                        if (cacheService != null)
                            cacheService.download(audioItem.uri);
                        else
                        {
                            Intent downloadOnlyIntent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadOnlyIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", audioItem.uri);
                            downloadOnlyIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", false);
                            startService(downloadOnlyIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                // Cancel any download.
                if ((this.playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Groups 14 and 15 both play the selected row.
            case 14:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause, stop and seek-reset act only when the row is the current index of the list
            // the service plays.
            case 16:
                // Pause the selected entry if it is currently playing.
                if ((audioService != null) && (this.playlist != null))
                {
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                // Stop the selected entry if it is currently playing.
                if ((audioService != null) && (this.playlist != null))
                {
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // The stored progress is reset in the cache service even for rows that are not
            // playing, and the list repaints whenever something was reset.
            case 18:
                // Reset the position to the start.
                if ((audioService != null) && (this.playlist != null))
                {
                    boolean resetPosition = false;

                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress2(this.playlist.getUri(id), 0);
                        resetPosition = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(this.playlist.getUri(id), 0);
                        resetPosition = true;
                    }

                    if (resetPosition)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // The downloaded file is deleted through the bound cache service or, when unbound, by
            // a DELETE intent.
            case 19:
                // Delete any downloaded file.
                if (this.playlist != null)
                {
                    AudioItem itemDelete = playlist.getItem(id);
                    if (itemDelete != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(itemDelete.uri);
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", itemDelete.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void setAsSoundWithPermission(int type, int position)
    {
        // Type and position are stored before any prompt so the dialog listeners and
        // onRequestPermissionsResult can find them.
        this.pendingRequestCode = type;
        this.pendingRingtoneType = position;

        // Check if permission is needed.
        int hasPermission = PackageManager.PERMISSION_GRANTED;
        // Storage permission is required before SetRingtoneService is started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != hasPermission)
        {
            // When a rationale is due, a dialog explains first and the request then uses
            // pendingRequestCode, the ringtone type, as request code; declining or cancelling
            // clears both pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain the request, requesting the permission only when the user OKs it.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio493166.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        Audio493166.this.pendingRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                Audio493166.this.pendingRequestCode = -1;
                                Audio493166.this.pendingRingtoneType = -1;
                                break;

                            default:
                                Audio493166.this.pendingRequestCode = -1;
                                Audio493166.this.pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio493166.this.pendingRequestCode = -1;
                        Audio493166.this.pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            }
            else
            {
                // The request code is the ringtone type, so onRequestPermissionsResult can map the
                // answer back.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // With permission held, the type maps to RingtoneManager: 1 ringtone, 2 notification,
            // 3 alarm.
            switch (type)
            {
                case RINGTONE_TYPE_RINGTONE:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RINGTONE_TYPE_NOTIFICATION_SOUND:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case RINGTONE_TYPE_ALARM_SOUND:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // No permission callback needed - clear the saved details.
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both buttons and tells them apart by its which argument; the cancel
        // listener covers back presses and outside touches.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int callbackId, String[] permission, int[] grantResult)
    {
        // The request code is the ringtone type; only the first grant result is checked, and the
        // stored position names the track.
        switch (callbackId)
        {
            case RINGTONE_TYPE_RINGTONE:
                if ((grantResult.length > 0) && (grantResult[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                if ((grantResult.length > 0) && (grantResult[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case RINGTONE_TYPE_ALARM_SOUND:
                if ((grantResult.length > 0) && (grantResult[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(callbackId, permission, grantResult);
                break;
        }

        // No pending request is outstanding any more.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    private void requestWriteSettingsPermission(int type, int position)
    {
        // Type and position wait here until onActivityResult reports the settings screen's
        // outcome.
        this.pendingRequestCode = type;
        this.pendingRingtoneType = position;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        // Opens the system write-settings screen for this package; its result
                        // returns with RESULT_CODE_WRITE_SETTINGS_RESULT.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev804224.app927803"));
                        Audio493166.this.startActivityForResult(intent, RESULT_CODE_WRITE_SETTINGS_RESULT);
                        break;
                    }

                    case Dialog.BUTTON_NEGATIVE:
                        Audio493166.this.pendingRequestCode = -1;
                        Audio493166.this.pendingRingtoneType = -1;
                        break;

                    default:
                        Audio493166.this.pendingRequestCode = -1;
                        Audio493166.this.pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio493166.this.pendingRequestCode = -1;
                Audio493166.this.pendingRingtoneType = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; below that the permission is granted at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private void showTrackInfo(final AudioItem track, final ShoutcastInfo info)
    {
        // Clear task slot.
        this.trackInfoTask = null;
        // The task slot is cleared before the post because this method may run from the task's own
        // callback.
        this.pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dropping the progress dialog makes the next showDialog(3) create and prepare
                    // it afresh.
                    Audio493166.this.removeDialog(3);

                    // Without Shoutcast data only the track title is used; otherwise the song
                    // title follows after a blank line, for example "Radio" and "Tune" give
                    // "Radio", an empty line, then "Tune".
                    if ((info == null) || (info == ShoutcastInfo.empty()))
                    {
                        Audio493166.this.trackInfoTitle = track.title;
                        Audio493166.this.trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // Show Shoutcast info if found.
                        if (info.getSongTitle().length() > 0)
                            Audio493166.this.trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            Audio493166.this.trackInfoTitle = track.title;

                        // Five lines from string resources: online status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        Audio493166.this.trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those rows.
                    Audio493166.this.trackInfoArtist = "";
                    Audio493166.this.trackInfoAlbum = "";
                    Audio493166.this.trackInfoYear = "";
                    Audio493166.this.trackInfoDescription = track.description;

                    // A newly shown info dialog starts scrolled to the top.
                    Audio493166.this.trackInfoScrollY = 0;
                    Audio493166.this.showingTrackInfo = true;

                    // Dialog 2 is filled by onPrepareDialog from the fields set above.
                    Audio493166.this.showDialog(2);

                    Audio493166.this.isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from the last failed one. For example, with
     * lastBadHtml "u1", "u1" gives false and "u2" gives true.
     */
    private boolean isNewBadHtml(String newHtml)
    {
        // Check if the string is present and differs from the previous bad string.
        return (newHtml != null) && !newHtml.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear showingTrackInfo, so saved state does not
                        // reopen the dialog.
                        Audio493166.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio493166.this.showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case 3:
                // Indeterminate progress; cancelling it stops the running task and removes the
                // dialog, so the next showDialog(3) prepares a new fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (Audio493166.this.trackInfoTask != null)
                        {
                            Audio493166.this.trackInfoTask.cancel(true);
                            Audio493166.this.trackInfoTask = null;
                            Audio493166.this.pendingTrack = null;
                            Audio493166.this.removeDialog(3);
                        }
                    }
                });

                break;

            default:
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Managed dialogs pass through here on every showDialog, so case 3 starts a fetch each
        // time the progress dialog is shown.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                do // So we can use break to skip the code
                {
                    // Nothing is filled unless the info is meant to show and the view exists.
                    if (!showingTrackInfo)
                        break;
                    if (trackInfoView == null)
                        break;

                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        // A null or empty title shows the no-title text.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            titleTextView.setText(trackInfoTitle);
                        else
                            titleTextView.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each field controls its heading, rule and text together: non-empty shows all
                    // three, empty hides all three with GONE.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the text is laid out;
                            // trackInfoScrollY holds the saved offset, or 0 for a new dialog.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                while (false);
                break;

            case 3:
                // from is final so the callbacks below keep the track after pendingTrack is
                // cleared.
                final AudioItem from = pendingTrack;
                // Without a track a toast is posted and no fetch starts.
                if (from == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(Audio493166.this, R.string.error_track_is_empty, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    return;
                }

                // For live streams, read the Shoutcast info unless it failed for this stream before.
                if (from.type.isLive())
                {
                    // A live stream that failed before is shown at once with empty Shoutcast info
                    // instead of being fetched again.
                    if (isNewBadHtml(from.uri))
                    {
                        pendingTrack = from;

                        MetadataTaskCallback shoutcastCallback = new MetadataTaskCallback()
                        {
                            @Override
                            public void onTrackInfoLoaded(ShoutcastInfo info, MP3Info tags)
                            {
                                // showTrackInfo posts its UI work to the handler, so this callback
                                // may run on any thread.
                                showTrackInfo(from, info);
                            }

                            @Override
                            public void onError(Exception e)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Audio493166.this, R.string.error_error_downloading_shoutcast_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                                // Both fields are cleared right away while the toast waits on the
                                // handler.
                                trackInfoTask = null;
                                pendingTrack = null;

                                // Remember the failed stream so the search is not repeated.
                                lastBadHtml = from.uri;
                            }
                        };

                        // The HTTP task receives the stream URI and reports through the callback
                        // above.
                        HttpMetadataTask task = new HttpMetadataTask(shoutcastCallback);
                        this.trackInfoTask = task;
                        task.execute(new String[] { from.uri });
                    }
                    else
                    {
                        showTrackInfo(from, ShoutcastInfo.empty());
                    }
                    return;
                }

                pendingTrack = from;

                MetadataTaskCallback callback = new MetadataTaskCallback()
                {
                    @Override
                    public void onTrackInfoLoaded(ShoutcastInfo info, MP3Info tags)
                    {
                        showTrackInfo(from, info);
                    }

                    @Override
                    public void onError(Exception e)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Audio493166.this, R.string.error_error_downloading_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                        trackInfoTask = null;
                        pendingTrack = null;
                    }
                };

                // Assets are opened as file descriptors here on the UI thread; other items go to
                // FileMetadataTask by URI.
                if (from.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    this.trackInfoTask = task;

                    try
                    {
                        String assetName = from.uri;
                        // Needs a playlist; its folder prefixes the asset name, so folder "F" and
                        // URI "a.mp3" give "F/a.mp3", and an empty folder leaves the name as is.
                        String assetFolder = this.playlist.folder;
                        if ((assetFolder != null) && !"".equals(assetFolder))
                            assetName = assetFolder + "/" + assetName;

                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                    }
                    catch (IOException e)
                    {
                        // Occurs if asset is missing.
                        e.printStackTrace();
                        // openFd throws when the asset is missing; the slots are cleared and the
                        // dialog removed with a not-found toast.
                        this.trackInfoTask = null;
                        this.pendingTrack = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);

                                    Toast.makeText(Audio493166.this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
                else
                {
                    FileMetadataTask task = new FileMetadataTask(callback);
                    this.trackInfoTask = task;
                    task.execute(new String[] { from.uri });
                }
                break;
        }
    }
    //endregion

    //region Miscellaneous

    private static final int RESULT_CODE_WRITE_SETTINGS_RESULT = 50;

    /**
     * Values 1 to 3 are shared by the context-menu group ids, pendingRequestCode and the storage
     * permission request codes; RESULT_CODE_WRITE_SETTINGS_RESULT is the request code of the
     * settings screen.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;

    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;

    private static final int RINGTONE_TYPE_ALARM_SOUND = 3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case RESULT_CODE_WRITE_SETTINGS_RESULT:
                // With write access now granted and a request pending, setAsSoundWithPermission
                // runs again and continues with the storage check; a refusal drops the request.
                if (canWriteSettings())
                {
                    // Repeat the action if the request is still pending.
                    if ((this.pendingRequestCode != -1) && (this.pendingRingtoneType != -1))
                    {
                        setAsSoundWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
                    }
                }
                else
                {
                    this.pendingRequestCode = -1;
                    this.pendingRingtoneType = -1;
                }
                break;
        }
        // The base class sees every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable()
    {
        // Don't offer phone ringtones if the device has no phone.
        TelephonyManager telephonyService = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE rules a device out.
        return (telephonyService == null) || (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setTrackAsSound(int index, int type)
    {
        // If external storage is not available, refuse to allow the operation.
        boolean available = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // Needs mounted external storage; otherwise a toast names the sound type.
        if (available)
        {
            AudioItem item = null;
            if ((this.playlist != null))
            {
                item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null)
                {
                    // The index must be valid and the item not live before any request is sent.
                    if (item.type.isLive())
                    {
                        // A live stream cannot be set as a sound.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // If the intent is for a ringtone, ensure that the device is a phone.
                    if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the asset folder and the
                    // RingtoneManager type; its outcome comes back through SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Get the sound type to display in a toast.
    private String getSoundTypeName(int type)
    {
        // Only the ringtone, notification and alarm types have names; any other type throws
        // IllegalArgumentException, and setTrackAsSound is only called with those three.
        switch (type)
        {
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

    // Build share text for a single track: title, then artist, album and year, then the URI.
    private String buildShareText(final AudioItem item)
    {
        String shareText = "";
        if (item != null)
        {
            String trackTitle = item.title;
            // The full form needs a title; without one, the URI alone is used below.
            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));
                // Present parts are joined with ", " in parentheses. For example, title "Song",
                // artist "A", no album and year field "Y" give "Song (A, Y)"; album "B" alone
                // gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackTitle += " (";
                    if (hasArtist)
                    {
                        trackTitle += trackArtist;
                        if (hasAlbum)
                        {
                            trackTitle += ", " + trackAlbum;
                            if (hasYear)
                                trackTitle += ", " + trackYear;
                        }
                        else if (hasYear)
                            trackTitle += ", " + trackYear;
                    }
                    else if (hasAlbum)
                    {
                        trackTitle += trackAlbum;
                        if (hasYear)
                            trackTitle += ", " + trackYear;
                    }
                    else if (hasYear)
                        trackTitle += trackYear;

                    trackTitle += ")";
                }

                // Remote items append a space and their URI.
                if (item.isRemote())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += ' ';
                    trackTitle += item.uri;
                }

                shareText = trackTitle;
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                // Without a title, a non-empty URI becomes the whole text.
                shareText = item.uri;
            }
        }

        // The result is wrapped in the listening_to format even when nothing was found.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Handler for player control clicks.
     *
     * @param view clicked view
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands this list to the service and requests the list's current index, or 0
            // without a playlist, with player type 0.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio493166.this, audioService.getClass());
                    int currentTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, Audio493166.this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio493166.this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // Previous and next go through the service only when it plays this list; otherwise
                // only the list's current index moves and the rows repaint, without starting
                // playback.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, Audio493166.this, audioService.getClass()));
                }
                else
                {
                    // If not using the service, move the current index.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, Audio493166.this, audioService.getClass()));
                }
                else
                {
                    // If not using the service, move the current index.
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle shuffle status.
                if (this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                    this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycle repeat mode OFF -> ONE_TRACK -> ALL_TRACKS -> OFF.
                Playlist.RepeatMode repeat = getRepeatMode();

                // Each tap advances one step, OFF to ONE_TRACK to ALL_TRACKS and back, and a toast
                // names the new mode.
                switch (repeat)
                {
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

    //endregion

    //region Show/update UI

    /**
     * Show the refresh action progress.
     * <p/>
     * If the menu item is not available yet, set a flag to show it as soon as it is.
     */
    private void showRefreshAction()
    {
        if (this.refreshItem != null)
        {
            // The progress layout replaces the refresh icon as the item's action view.
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else
            this.startProgressWhenReady = true;
    }

    /**
     * Hide the refresh action progress.
     */
    private void hideRefreshAction()
    {
        // A null action view brings back the plain refresh icon.
        if (this.refreshItem != null)
            MenuItemCompat.setActionView(this.refreshItem, (View) null);

        this.startProgressWhenReady = false;
    }

    private void updatePlayerControls()
    {
        // The seek bar is looked up afresh each call because onStop nulls it; without one in the
        // layout the method ends.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar == null)
            return;

        // The controls are live only when the service plays this list.
        if ((this.audioService != null) && this.isPlayingThisPlaylist())
        {
            this.seekBar.setEnabled(true);

            // The maximum is the track duration, and service positions use the same units.
            if (this.audioService.hasTrack())
            {
                // Set the seekbar range.
                this.seekBar.setMax(this.audioService.getDuration());

                // The title comes from the service only when the view was dropped, no status is
                // known or it shows the no-track text, so an error message already shown stays.
                if ((this.trackTitleView == null) || (this.statusText == null) || this.statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(this.audioService.getNowPlayingText());

                // Set the time indicator to the current position.
                int currentPosition = this.audioService.getPosition();
                // A position of -1 shows as 0 and "0:00".
                if (currentPosition != -1)
                {
                    this.seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
                else
                {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // A duration of -1 shows as "0:00".
                int duration = this.audioService.getDuration();
                if (duration != -1)
                    setTotalTime(TimeFormat.format(duration));
                else
                    setTotalTime("0:00");

                // Keep the progress updated while playing.
                if (this.audioService.isPlaying())
                    this.seekBar.postDelayed(progressRunnable, 1000);
            }
            else
                this.seekBar.setProgress(0);

            // Only user drags seek, and only on this list's player; the time label follows the
            // thumb in either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && (Audio493166.this.audioService != null))
                    {
                        // Seek the player only if it plays this playlist.
                        if (Audio493166.this.isPlayingThisPlaylist())
                            Audio493166.this.audioService.seekTo(progress);

                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
            });

            // setPlayControlsVisible again checks that this list is the one playing.
            setPlayControlsVisible(this.audioService.isPlaying());
        }
        else
        {
            // Otherwise the seek bar is disabled, times are zeroed, the no-track title is shown,
            // the time blinks and the rows repaint.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            setPlayControlsVisible(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void loadPlaylistFile(long maxAgeInMillis)
    {
        // Ask the playlist manager to load the playlist file.
        Intent intent = new Intent("com.mivorio.dev804224.app927803.Audio493166.PlaylistManager.action.LOAD", null, this, Audio493166_PlaylistManager.class);
        // Same file name as expandPlaylist and savePlaylistFile; the maximum age goes along in
        // milliseconds.
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio493166_playlist.json");
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    private void savePlaylistFile()
    {
        // Ask the playlist manager to save the playlist.
        Intent intent = new Intent("com.mivorio.dev804224.app927803.Audio493166.PlaylistManager.action.SAVE", null, this, Audio493166_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio493166_playlist.json");

        Playlist manager = this.playlist;
        // The activity's list is placed in the manager's static slot before the service starts,
        // since the intent carries only the file name.
        Audio493166_PlaylistManager.setPlaylist(manager);
        startService(intent);
    }

    /**
     * Show either the play or the pause button.
     */
    private void setPlayControlsVisible(boolean playing)
    {
        // Only show as playing if this playlist is the one playing.
        playing = playing && isPlayingThisPlaylist();

        // Exactly one of play and pause is visible: pause while this list plays, play otherwise;
        // both buttons are looked up once and kept.
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void updateShuffleIcon(Playlist.PlaylistOrder order)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            // SHUFFLE keeps the current drawable with the active tint; SEQUENTIAL and any other
            // value reset the shuffle drawable with the inactive tint.
            switch (order)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                {
                    int color = activeTint;
                    shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // Update the repeat icon to match the mode if present.
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            // OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
            // the active tint, ALL_TRACKS the repeat icon with the active tint.
            switch (mode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message)
    {
        // Reuse the existing toast.
        if ((message != null) && (message.length() > 0))
        {
            // One Toast is created on first use and reused, its text replaced on each call.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Set the text for the total playing item time.
    private void setTotalTime(String timeText)
    {
        // The view is looked up once and kept; without it the call changes nothing.
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(timeText);
    }

    // Set the text for the current playing item time.
    private void setCurrentTime(String timeText)
    {
        // Besides the label, finding the view here is what lets startTimeBlink and the blinker act
        // on it.
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(timeText);
    }

    // Set the track title text and remember it as status text.
    private void setTrackTitle(String title)
    {
        // statusText is kept even without a view, so onSaveInstanceState still saves the title.
        this.statusText = title;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView)findViewById(R.id.track_title);

        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    // Toggles the visibility of the current time view.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips blinkVisible and shows or hides the time label; nothing happens
            // before setCurrentTime has found the view.
            if (Audio493166.this.currentTimeView != null)
            {
                if (Audio493166.this.blinkVisible)
                    Audio493166.this.currentTimeView.setVisibility(View.VISIBLE);
                else
                    Audio493166.this.currentTimeView.setVisibility(View.INVISIBLE);
                Audio493166.this.blinkVisible = !Audio493166.this.blinkVisible;
            }
        }
    });

    private void startTimeBlink()
    {
        // Leave the current time view visible afterwards.
        if (this.blinker != null && this.currentTimeView != null)
        {
            // The timer starts and the label is forced visible, so the blink begins from a visible
            // state.
            this.blinker.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The chain of one-second posts ends once the service or the seek bar is gone.
            if (Audio493166.this.audioService == null)
                return;

            if (Audio493166.this.seekBar == null)
                return;

            // A position of -1 means no track; the label then shows "0:00".
            int position = Audio493166.this.audioService.getPosition();

            // If no track is loaded, position may be -1.
            if (position != -1)
            {
                Audio493166.this.seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            }
            else
            {
                Audio493166.this.seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Repeat while playing.
            if (Audio493166.this.audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };
    //endregion
}

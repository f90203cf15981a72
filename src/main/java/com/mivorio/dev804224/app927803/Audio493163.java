/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while Audio493163_PlaylistManager loads, expands and saves the playlist in the background.
 * onCreate either builds the list straight from string-array resources or, for an expandable list,
 * asks the manager to load or expand it. onStart binds the player service and registers three
 * local receivers, and onStop saves, unbinds and unregisters them. Service and manager results
 * arrive as local broadcasts that swap in new playlists and redraw the controls. The shared fields
 * playlist, audioService and statusText tie these paths together, and context-menu actions add
 * track-info dialogs, ringtone setting behind a two-step permission flow, cache downloads and
 * sharing.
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
 * Activity that lists and plays the tracks of an audio playlist.
 */
public class Audio493163
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean verbose = true;

    /**
     * One static checker is shared by every instance of this activity; isParentReachable asks it
     * about the "material" key each time it is called.
     */
    private static MivorioActivity.ReachabilityChecker reachability = new MivorioActivity.ReachabilityChecker();

    /**
     * A value of -1 means not yet resolved; onCreate fills it from AppInfo.getAppId, and the share
     * paths pass it to AppInfo.getAppName for the fallback message.
     */
    int themeIndex = -1;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio493163_activity_title);
    }

    /**
     * The parent class names come from the activity_000_classes string-array resource, so changing
     * parents means editing that array rather than this code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static reachability checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The empty body replaces the inherited onUserLeaveHint, so nothing runs from this class when
     * the user leaves the activity with the Home key.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Obtained in onCreate; onStart registers and onStop unregisters all three receivers through
     * it, so the broadcasts they handle stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds the screen in a fixed order: controls and list first, then saved state, then the
     * playlist, because bindAdapter and setTrackTitle need the views to exist before they run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio493163_activity_title);

        // The stub is replaced by the music_controls layout; an inflated id of -1 (View.NO_ID)
        // keeps whatever id the layout root declares instead of overwriting it.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null)
        {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(-1);
            View inflated = vs.inflate();
            if (inflated == null)
                vs.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility later; the other buttons only need a click listener and stay local.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler is used without a null check here and in later methods, so the audio_main
        // layout must contain R.id.recycler; fixed size tells it item changes do not resize the
        // view itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved once per instance; a value other than -1 is left as it is.
        if (themeIndex == -1)
            themeIndex = AppInfo.getAppId(this);

        // Becomes true when a track-info lookup was running at save time, which forces the
        // playlist load below to use a max age of 0.
        boolean inhibitMetadataLookup = false;

        // Restores the same keys onSaveInstanceState writes, so any key renamed in one place must
        // be renamed in the other.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            inhibitMetadataLookup = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the saved title text to the title view so the control bar shows the same
            // text after recreation.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An AutoPlayTrack extra names a row to start once both the playlist and the service are
        // available; -1 means none, and bindAdapter or onServiceConnected consumes it.
        Intent activityIntent = getIntent();
        if (activityIntent != null)
        {
            autoPlayIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; its result
        // arrives later through PlaylistManagerReceiver. Expandability is only recomputed on a
        // fresh start, because otherwise the restored value is used.
        if (Audio493163_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio493163_track_types,
                        R.array.Audio493163_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Animate the refresh icon (if we have one)
            if (Audio493163_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else
        {
            // Nothing is in flight, so the activity decides here: an expandable list is requested
            // from the manager, any other list is built synchronously from the resource arrays.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio493163_track_types,
                    R.array.Audio493163_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // While track info is shown or pending the cached playlist is accepted at any age
                // limit of 0; otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms is passed to the
                // manager.
                loadPlaylist(
                        (showingTrackInfo || inhibitMetadataLookup)
                                ? 0 // load regardless
                                : 24 * (60 * (60 * 1000))); // default to 24 hours
            } else
            {
                // Builds the list from four parallel arrays (files, titles, descriptions, types)
                // read by index; the folder is later prefixed to asset paths when onPrepareDialog
                // opens a track's file.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio493163/playlist_927803_804224_493163";

                Playlist.PlaylistExpander expander = builder.withTracks(
                        this,
                        R.array.Audio493163_track_files,
                        R.array.Audio493163_track_titles,
                        R.array.Audio493163_track_descriptions,
                        R.array.Audio493163_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, so the list opens in the
                // modes the user last chose.
                expander.order = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();
                // The static list is complete at this point, so the adapter can be attached
                // immediately; expandable lists reach bindAdapter only from the manager
                // broadcasts.
                bindAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current rotation is recorded in lastRotation when a display is available; it stays
        // -1 otherwise.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Passing -1 makes applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies swatch colors.
        applyThemeColors(-1);
    }

    /**
     * Both colors keep these initial values until applyThemeColors replaces them;
     * updateShuffleIcon and updateRepeatIcon read them to tint the active and inactive indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    // A color of -1 means the colors are taken from the toolbar theme.
    private void applyThemeColors(int themeBackgroundColor)
    {
        if (themeBackgroundColor == -1)
        {
            int toolbarColorResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarColorResId != 0)
            {
                primaryColor = ThemeUtils.getTitleColor(ThemeUtils.getThemeContext(this, toolbarColorResId));
            }
        } else
            primaryColor = themeBackgroundColor;

        secondaryColor = primaryColor;
        int toolbarColorResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarColorResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarColorResId), primaryColor);
        }

        // SRC_IN keeps the icon's shape and replaces its pixels with the color, so the vector
        // icons take the theme color whatever color they were drawn in.
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null)
        {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null)
        {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(primaryColor);

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(primaryColor);

        v = (ImageView)findViewById(R.id.prev);
        if (v != null)
        {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.next);
        if (v != null)
        {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start in the secondary color; updateShuffleIcon and
        // updateRepeatIcon switch the active mode to the primary color afterwards.
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null)
        {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(primaryColor);
    }

    /**
     * Holds the last swatch background color applied to the control bar.
     */
    private int swatchColor;

    /**
     * A background of -1 leaves the control bar background as it is; the text color is always
     * forwarded, and a text color of -1 makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBgColor, int swatchTextColor)
    {
        if (swatchBgColor != -1)
        {
            swatchColor = swatchBgColor;

            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(swatchColor);
        }

        applyThemeColors(swatchTextColor);
    }

    /**
     * Lower-cases the fixed class label and appends a suffix, so the result is always
     * "audio_event".
     */
    private static String getEventName()
    {
        String className = "Audio";
        return className.toLowerCase() + "_event";
    }

    /**
     * Pairs with onStop: every binding and receiver set up here is released there, and the null
     * checks keep a second onStart from registering receivers twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        audioType = PodcastPreferences.getPlayerType(this);

        // bindRequested covers the gap between bindService and onServiceConnected, so a quick
        // second onStart does not bind again; onStop clears both flags.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the service object
            // becomes available only in playerConnection.onServiceConnected.
            Intent intent =
                    new Intent("com.mivorio.dev804224.app927803.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // The five player actions are all handled by AudioServiceReceiver, which ignores them
            // unless the service is playing this list.
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app927803.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev804224.app927803.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev804224.app927803.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev804224.app927803.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev804224.app927803.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                //noinspection ConstantConditions
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            // Result broadcasts of the ringtone service, started by setRingtone.
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev804224.app927803.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                //noinspection ConstantConditions
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // Results of the LOAD, SAVE and EXPAND requests this activity sends to the playlist
            // manager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                //noinspection ConstantConditions
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Before the service connects audioService is null, so this shows the disabled no-track
        // state; onServiceConnected calls it again once the service is available.
        updatePlayerUi();
    }

    /**
     * Flipped on every blink tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity; metadata callbacks post their dialog work
     * through it so it runs after the current message finishes.
     */
    private final Handler handler = new Handler();

    /**
     * Only expandable lists are refreshed here: an EXPANDED status triggers a new expansion, which
     * also saves, and a SAVED status reloads the saved file with the 24-hour age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio493163_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * (60 * (60 * 1000)));
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Stores the scroll position and playback state before the activity can be stopped, so
     * bindAdapter can scroll back to the same row next time.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        //noinspection deprecation
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in roughly reverse order; the playlist is saved first unless the manager is
     * already saving or expanding, which would write its own copy.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio493163_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind was requested, since bindService registers the connection
        // as soon as it is called.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            //noinspection ConstantConditions
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            //noinspection ConstantConditions
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            //noinspection ConstantConditions
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and updatePlayerUi look them up again
        // after the activity is restarted.
        titleView = null;
        seekBar = null;

        // Leaves the current-time view visible and hides any pending refresh spinner while
        // stopped.
        stopBlinking();

        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata lookup so its callback does not try to show dialogs after the
     * activity is gone.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataLoader != null)
        {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called while the activity is being recreated for a configuration change; the flag is set
     * here and cleared again in onPause.
     */
    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; pendingItem is stored only while a lookup is running,
     * and its presence later forces an immediate playlist load.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so it is only current when the info
        // dialog is actually showing.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The list of tracks; its adapter is created or updated only in bindAdapter.
     */
    protected RecyclerView recyclerView;

    /**
     * True when Playlist.isExpandable reports the resource list as expandable; it selects
     * manager-driven loading over building from resources and is kept across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Seeds the manager with a playlist built without withTracks, carrying only folder, load mode,
     * order, repeat mode and owner, then sends EXPAND with the four resource ids and the file
     * name. SAVE_AFTER_EXPANDING asks the manager to write the result, and PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status ends the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio493163_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio493163/playlist_927803_804224_493163";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.order = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // The seed playlist goes through the manager's static setter before the intent is sent, so
        // the manager can find it when the request runs.
        Audio493163_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio493163_track_files);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio493163_track_titles);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio493163_track_descriptions);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio493163_track_types);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio493163_playlist.json");
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Set in onCreate; bindAdapter scrolls it to the saved row and savePlaybackState reads the
     * first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the stored row (default 0). Autoplay runs only when both playlist and service exist;
     * onServiceConnected repeats the same check once the service arrives.
     */
    private void bindAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            final PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio493163);
            recyclerView.setAdapter(adapter);
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Without a service the autoplay request stays pending; playerConnection picks it up after
        // binding.
        if (playlist == null || audioService == null)
            return;

        // A requested row starts only if the service is stopped, or paused on a different list, so
        // playback already running is not interrupted. The index is cleared after this first
        // attempt whether or not it played.
        if (autoPlayIndex >= 0)
        {
            boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !playingThisList))
            {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
        } else if (autoPlayPending)
        {
            boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !playingThisList))
            {
                playTrack(0);
            }
        } else
            return;

        // Reached only when one of the autoplay branches ran, because the final else returns
        // first.
        autoPlayPending = false;
    }

    /**
     * Negative indices are ignored before playTrack, so no track is selected for them.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local playlist to the row, hands that playlist to the service and sends the
     * service's play action with the row index. Without an item or a bound service it returns
     * after only moving the local index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        audioService.setAutoPlay(false);

        // The play action and class come from the bound service instance rather than being fixed
        // here.
        Intent intent = new Intent(audioService.getPlayAction(), null, Audio493163.this, audioService.getClass());
        intent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the cached title view forces setTrackTitle to look it up again on its next
        // call.
        titleView = null;

        // When the service is not bound yet, binding with the same intent makes onServiceConnected
        // run and refresh the UI; otherwise the UI is refreshed directly.
        if (!serviceBound)
        {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else
        {
            updatePlayerUi();
        }
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private preferences that savePlaybackState uses for the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev804224.app927803.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator, then
     * persists it with a synchronous commit so getRepeatMode returns it at once; the toast shows
     * only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The local playlist is reshuffled whenever shuffle is chosen. The service's playlist is
     * reshuffled only when there is no local playlist, or hasSameOrder reports the two differ.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String message)
    {
        if (playlist != null)
        {
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioServicePlaylist =
                (audioService != null)
                        ? audioService.getPlaylist()
                        : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE
                    && (
                            playlist == null
                                    || !audioServicePlaylist.hasSameOrder(playlist)))
            {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // The mode is saved under PLAYLIST_MODE so getShuffleMode, onPrepareOptionsMenu and new
        // playlist builds all pick it up.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Preferences win and default to OFF; a stored string that is not a RepeatMode name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        // Fall back to the playlist or audioService when the preferences are unavailable.
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, defaulting to SEQUENTIAL under the PLAYLIST_MODE key.
     */
    private Playlist.PlaylistOrder getShuffleMode()
    {
        Playlist.PlaylistOrder mode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
            mode = Playlist.PlaylistOrder.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));

        // Fall back to the playlist or audioService when the preferences are unavailable.
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.order;
            else if (audioService != null)
                mode = audioService.getPlaylistOrder();
            else
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, the playlist's playback state name and its current index
     * into the activity-private preferences; nothing is written when the layout manager is
     * missing.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // prevent value returned from being set to -1 if we're at very top of view
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    // Save the first completely visible list item.
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Share becomes an always-visible action when enabled and is removed otherwise; refresh stays
     * only when needRefreshAction is true. A refresh that started before the menu existed is shown
     * now through refreshPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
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
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                startRefreshAnimation();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes: SEQUENTIAL checks the off entry and
     * any other order checks the on entry, while the repeat switch starts from off and changes
     * only for ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                menuItem =
                        subMenu.findItem(
                                (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                                        ? R.id.shuffle_mode_off
                                        : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true only for handled items; the shuffle cases leave result false, so the superclass
     * also receives those selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        int id = item.getItemId();
        switch (id)
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            // Repeat entries are handled only with a playlist; without one result stays false and
            // the item passes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // This entry always shows the no-current-track message and does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The scroll position is stored before expanding, because the expanded list will be
            // rebound and scrolled back to the saved row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                result = true;
                break;

            // Builds the shared text from the service's now-playing text plus the remote URI, from
            // the playlist's current item, or from the app name, in that order.
            case R.id.share:
                String shareMessage = "";

                // If audio is playing, share that.
                // If not, but the playlist has a current track, share that.
                // If not, share the application.
                if (audioService != null && audioService.hasTrack())
                {
                    String text = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title, so a service with nothing
                    // to report falls through to the later fallbacks.
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                        shareMessage = getString(R.string.listening_to, text);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (shareMessage.length() > 0)
                            shareMessage += " ";
                        shareMessage += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareMessage = buildShareText(playlist.getCurrentItem());

                // An empty message at this point means neither source gave any text, so the app
                // name is shared instead.
                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeIndex));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);

                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only with a bound service, a playlist and isSamePlaylist agreeing that the service
     * holds this list; the receivers and transport controls all use it as their gate.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Each entry uses the row index as its item id and an action code as its group id, which
     * onContextItemSelected decodes. An invalid index produces no entries; a null item still gets
     * the generic header and the remaining entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_MORE_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also requires hasTelephony, while notification and alarm entries
        // depend only on their flags.
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(
                    MENU_GROUP_RINGTONE,
                    index,
                    0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row index given to menu.add in onCreateContextMenu, and the group
        // id selects the action. An id of -1 is left to the superclass.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        Intent intent;
        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Stores the item and opens the progress dialog; onPrepareDialog for
            // DIALOG_GET_TRACK_INFO then starts the lookup for pendingItem.
            case MENU_GROUP_MORE_INFO:
                if (this.playlist != null)
                {
                    AudioItem item3 = this.playlist.getItem(index);
                    if (item3 != null)
                    {
                        item3.type.isLive();
                        this.pendingItem = item3;
                        this.showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            case MENU_GROUP_PLAY:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Only remote, non-live items are downloaded. A PLAY intent for the service carries
            // the row, playlist id, manager prefix, title and a pending intent that reloads the
            // saved playlist file, and the cache side fires it once the download finishes.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (this.playlist != null)
                {
                    AudioItem item3 = this.playlist.getItem(index);
                    if (item3 != null && item3.isRemote() && !item3.type.isLive())
                    {
                        // Create a unique request code for our pending intent
                        int autoPlayRequestCode = IdGenerator.next();

                        Playlist pl = this.playlist;
                        String playTrackTitle = item3.title;

                        Intent autoPlayIntent = new Intent("com.mivorio.dev804224.app927803.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
                        if (pl != null)
                            autoPlayIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_ID", pl.id);
                        autoPlayIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio493163_PlaylistManager.getActionPrefix());
                        if (playTrackTitle != null && !playTrackTitle.isEmpty())
                            autoPlayIntent.putExtra("com.mivorio.dev804224.app927803.extra.TITLE", playTrackTitle);

                        Intent loadIntent = Audio493163_PlaylistManager.createLoadIntent(this,
                                "Audio493163_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // The cache service sends this intent when it completes the download.
                        PendingIntent pendingIntent =
                                PendingIntent.getService(
                                        this,
                                        autoPlayRequestCode,
                                        autoPlayIntent,
                                        0);

                        if (pendingIntent != null)
                        {
                            // With a bound cache service the request goes straight to it;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true and the pending
                            // intent is sent to AudioCacheService.
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(item3.uri, false, true, pendingIntent);
                            } else
                            {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", item3.uri);
                                downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Same download path without an autoplay intent, and again only for remote, non-live
            // items.
            case MENU_GROUP_QUEUE_FOR_DOWNLOAD:
                if (this.playlist != null)
                {
                    AudioItem item4 = this.playlist.getItem(index);
                    if (item4 != null && item4.isRemote() && !item4.type.isLive())
                    {
                        if (cacheService != null)
                            cacheService.download(item4.uri);
                        else
                        {
                            Intent downloadIntent =
                                    new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI",
                                    item4.uri);
                            downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one this entry does nothing.
            case MENU_GROUP_REMOVE_FILE_FROM_CACHE:
                if (this.playlist != null)
                {
                    if (this.cacheService != null)
                    {
                        AudioItem item5 = this.playlist.getItem(index);
                        if (item5 != null)
                        {
                            this.cacheService.cancelDownload(item5.uri);
                        }
                    }
                }
                break;

            case MENU_GROUP_PLAY_NEXT:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when the service holds this list and the chosen row is its current
            // track; other rows are left alone.
            case MENU_GROUP_PAUSE:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                {
                    if (this.playlist.isCurrentIndex(index))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false); // Set the not in sync flag

                        this.startService(
                                new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;

            case MENU_GROUP_STOP:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                {
                    if (this.playlist.isCurrentIndex(index))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);

                        this.startService(
                                new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;

            // For the current track of the active list the service seeks to 0 and the cached
            // progress is reset; for any other row only the cached progress is reset. The list
            // redraws only when something changed.
            case MENU_GROUP_RESET_LIST_POSITION:
                if (this.audioService != null && this.playlist != null)
                {
                    boolean changed = false;
                    boolean activeAudioList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (activeAudioList && this.playlist.isCurrentIndex(index))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);

                        if (this.cacheService != null)
                            this.cacheService.setProgress2(this.playlist.getUri(index), 0);

                        changed = true;
                    } else if (this.cacheService != null)
                    {
                        this.cacheService.setProgress2(this.playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes through the bound cache service, or sends a DELETE intent for the item's URI
            // when none is bound.
            case MENU_GROUP_DELETE_FILE:
                if (this.playlist != null)
                {
                    AudioItem item2 = this.playlist.getItem(index);
                    if (item2 != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(item2.uri);
                        else
                        {
                            Intent deleteIntent =
                                    new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DELETE", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI",
                                    item2.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Each sound type first needs the write-settings permission; without it the user is
            // sent to the system screen, and onActivityResult resumes with the stored type and
            // row.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(MENU_GROUP_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettings(MENU_GROUP_RINGTONE, index);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(MENU_GROUP_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettings(MENU_GROUP_NOTIFICATION, index);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(MENU_GROUP_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettings(MENU_GROUP_ALARM, index);
                    }
                }
                break;

            // The share intent is started only when an item was found; missing playlist or item
            // shows an error toast instead.
            case MENU_GROUP_SHARE:
                intent = null;

                if (shareEnabled)
                {
                    if (this.playlist != null)
                    {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String text = buildShareText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeIndex));

                            // Send Intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // The request code is the context menu group of the ringtone type.
    private void setRingtoneWithPermission(int requestCode, int listPosition)
    {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = listPosition;
        int hasWriteExternalStoragePermission =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field rather than the parameter; both
                                        // hold the same group value here.
                                        ActivityCompat.requestPermissions(Audio493163.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else
        {
            // Maps the menu group to the RingtoneManager type; unknown groups set nothing, and the
            // pending fields are cleared either way.
            switch (requestCode)
            {
                case MENU_GROUP_RINGTONE:
                    setRingtone(listPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION:
                    setRingtone(listPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM:
                    setRingtone(listPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * -1 in either field means no ringtone request is pending; they are set before a dialog or
     * permission request and cleared on every completion path.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The same listener handles both buttons and tells them apart by its which argument;
     * dismissing with Back or outside the dialog calls the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onButtonClicked,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onButtonClicked);
        builder.setNegativeButton(android.R.string.cancel, onButtonClicked);
        builder.setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The request code is the menu group from setRingtoneWithPermission; a grant sets the sound
     * for the stored row. The pending fields are cleared afterwards for every code, including ones
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package; the return is handled in onActivityResult under REQUEST_CONTEXT_SYSTEM.
     */
    private void requestWriteSettings(int requestCode, int listPosition)
    {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = listPosition;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev804224.app927803"));
                                startActivityForResult(intent, REQUEST_CONTEXT_SYSTEM);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 the result is always true; from API 23 it is whatever Settings.System.canWrite
     * reports.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23)
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * Clears the loader state, then posts the dialog switch to the handler, replacing the progress
     * dialog with the info dialog. A stream's status block is built from the ShoutcastInfo fields.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // We're done getting info, null out the task
        metadataLoader = null;
        pendingItem = null;

        if (handler == null)
            return;

        handler.post(new Runnable()
        {
            public void run()
            {
                removeDialog(DIALOG_GET_TRACK_INFO);

                // With no info, or the empty info object, only the item title is shown; otherwise
                // the song title follows a blank line, e.g. "Station" and "Song" give "Station",
                // two line separators, then "Song".
                if (info == null || info == ShoutcastInfo.empty())
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else
                {
                    String endl = System.getProperty("line.separator");

                    if (info.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + endl + endl + info.getSongTitle();
                    else
                        trackInfoTitle = item.title;

                    // A non-zero online is shown as online, zero as offline.
                    String statusLine =
                            getString(info.online != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline);
                    String currentListenersLine =
                            getString(
                                    R.string.metadata_current_listeners,
                                    info.currentListeners,
                                    info.uniqueListeners);
                    String peakListenersLine =
                            getString(
                                    R.string.metadata_peak_listeners,
                                    info.peakListeners);
                    String maxListenersLine =
                            getString(
                                    R.string.metadata_max_listeners,
                                    info.maxListeners);
                    String bitrateLine =
                            getString(R.string.metadata_bitrate, info.bitrate);

                    // The five lines are joined with the platform line separator, giving status,
                    // current and unique listeners, peak, maximum and bitrate.
                    trackInfoShoutcast =
                            statusLine +
                                    endl +
                                    currentListenersLine +
                                    endl +
                                    peakListenersLine +
                                    endl +
                                    maxListenersLine +
                                    endl +
                                    bitrateLine;
                }
                // Streams have no tag data, so these are emptied and onPrepareDialog hides their
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;

                // A new dialog always opens scrolled to the top; only a restored dialog uses a
                // saved offset.
                trackInfoScrollY = 0;

                showingTrackInfo = true;

                showDialog(DIALOG_SHOW_TRACK_INFO);

                isNewTrackSource(item.uri);
            }
        });
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false, and a URI
     * equal to lastBadHtml gives false, which makes onPrepareDialog skip the network lookup.
     */
    private boolean isNewTrackSource(String s)
    {
        return (s != null) && ! s.equals(lastBadHtml);
    }

    /**
     * The legacy dialog API creates each dialog once and reuses it, so content is filled in
     * onPrepareDialog; removeDialog drops the instance so the next showDialog builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;

        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its subviews.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // recreating the dialog after a rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                result = builder.create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running lookup and removes the dialog; with no
                // lookup running the cancel has no further effect here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataLoader != null)
                        {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Ids for the legacy showDialog/onCreateDialog mechanism; the dialog API passes them back to
     * onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * True while the info dialog is showing; it is saved across recreation and makes onCreate load
     * the playlist with no age limit.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * The displayed info fields, filled by showTrackInfo or the file metadata listener, read in
     * onPrepareDialog, and saved so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; non-null means a lookup is running or about to start,
     * and it is stored in the saved state under GettingTrackInfo.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled from onDestroy and from the progress dialog's cancel
     * listener.
     */
    MetadataTask metadataLoader;

    /**
     * For the info dialog it copies the stored fields into the view, hiding heading, underline and
     * text for any field that is null or empty. For the progress dialog it starts the lookup that
     * will later replace it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        String s;

        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                // Nothing is filled when the dialog was not meant to be showing or its view was
                // never inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleTextView.setText(trackInfoTitle);
                    } else
                    {
                        s = getString(R.string.track_has_no_title);
                        titleTextView.setText(s);
                    }
                }

                View artistLabelTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistUnderlineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistLabelTextView != null)
                        artistLabelTextView.setVisibility(View.VISIBLE);
                    if (artistUnderlineView != null)
                        artistUnderlineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistLabelTextView != null)
                        artistLabelTextView.setVisibility(View.GONE);
                    if (artistUnderlineView != null)
                        artistUnderlineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumLabelTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumUnderlineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumLabelTextView != null)
                        albumLabelTextView.setVisibility(View.VISIBLE);
                    if (albumUnderlineView != null)
                        albumUnderlineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumLabelTextView != null)
                        albumLabelTextView.setVisibility(View.GONE);
                    if (albumUnderlineView != null)
                        albumUnderlineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearLabelTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearUnderlineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearLabelTextView != null)
                        yearLabelTextView.setVisibility(View.VISIBLE);
                    if (yearUnderlineView != null)
                        yearUnderlineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearLabelTextView != null)
                        yearLabelTextView.setVisibility(View.GONE);
                    if (yearUnderlineView != null)
                        yearUnderlineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastLabelTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastUnderlineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastLabelTextView != null)
                        shoutcastLabelTextView.setVisibility(View.VISIBLE);
                    if (shoutcastUnderlineView != null)
                        shoutcastUnderlineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastLabelTextView != null)
                        shoutcastLabelTextView.setVisibility(View.GONE);
                    if (shoutcastUnderlineView != null)
                        shoutcastUnderlineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionLabelTextView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionUnderlineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionLabelTextView != null)
                        descriptionLabelTextView.setVisibility(View.VISIBLE);
                    if (descriptionUnderlineView != null)
                        descriptionUnderlineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Posting defers the scroll until the description has been laid out, so a
                        // saved offset larger than the old content height can still be reached.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (descriptionLabelTextView != null)
                        descriptionLabelTextView.setVisibility(View.GONE);
                    if (descriptionUnderlineView != null)
                        descriptionUnderlineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
                break;

            // A progress dialog without an item is removed through the handler, so it is not
            // dismissed while it is still being prepared.
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }

                // Live streams go to the HTTP task unless their URI equals lastBadHtml, in which
                // case the dialog shows the title alone at once.
                if (item.type.isLive())
                {
                    if (!isNewTrackSource(item.uri))
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    } else
                    {
                        pendingItem = item;
                        MetadataTaskCallback callback = new MetadataTaskCallback()
                        {
                            @Override
                            public void onTrackInfoLoaded(ShoutcastInfo info, MP3Info tags)
                            {
                                showTrackInfo(item, info);
                            }
                            @Override
                            public void onError(Exception e)
                            {
                                showTrackInfo(item, null);
                            }
                        };
                        HttpMetadataTask httpTask = new HttpMetadataTask(callback);
                        metadataLoader = httpTask;

                        httpTask.execute(new String[]{item.uri});
                        return;
                    }
                }

                pendingItem = item;
                MetadataTaskCallback listener = new MetadataTaskCallback()
                {
                    @Override
                    public void onTrackInfoLoaded(ShoutcastInfo info, MP3Info tags)
                    {
                        // Each tag falls back to null when no tags were read, and the title
                        // further falls back to the playlist item's own title.
                        String title = tags == null ? null : tags.getTitle();
                        String album = tags == null ? null : tags.getAlbum();
                        String artist = tags == null ? null : tags.getArtist();
                        String year = tags == null ? null : tags.getYear();
                        metadataLoader = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);

                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_SHOW_TRACK_INFO);
                    }
                    @Override
                    public void onError(Exception e)
                    {
                        // Errors reuse the success path with no tags, so the dialog still opens
                        // with the item title and description.
                        onTrackInfoLoaded(null, null);
                    }
                };

                // Assets are opened through the asset manager with the playlist folder prefixed,
                // e.g. folder "Audio493163/playlist_927803_804224_493163" and URI "track.mp3" give
                // "Audio493163/playlist_927803_804224_493163/track.mp3".
                if (item.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.metadataLoader = assetTask;
                    try
                    {
                        AssetFileDescriptor afd;
                        String source = item.uri;
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        if (playlistFolder != null && !"".equals(playlistFolder))
                        {
                            source = playlistFolder + "/" + source;
                        }
                        afd = getAssets().openFd(source);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException e)
                    {
                        // If openFd fails the loader state is cleared and the info dialog opens
                        // with no tag data instead of waiting for a task that never started.
                        e.printStackTrace();

                        metadataLoader = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                } else
                {
                    // Items that are neither assets nor live streams are read by the file task
                    // from their URI.
                    FileMetadataTask fileTask = new FileMetadataTask(listener);
                    metadataLoader = fileTask;

                    fileTask.execute(new String[]{item.uri});
                }
                break;
        }
    }

    /**
     * Identifies the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_CONTEXT_SYSTEM = 50;

    /**
     * After the settings screen the permission is checked again: when granted and a request is
     * pending it continues to the storage-permission step, otherwise the pending request is
     * dropped. Every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CONTEXT_SYSTEM:
                if (canWriteSettings())
                {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as telephony being available.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks mounted external storage, a valid row, a non-live item and, for ringtones only,
     * telephony, each failure ending in a toast. On success the item, folder and type go to
     * SetRingtoneService, whose result arrives through SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);

            if (item != null)
            {
                boolean isStream = item.type.isLive();

                if (isStream)
                {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are named; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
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

    /**
     * Formats the title with optional details in parentheses, e.g. "Song", artist "Band" and year
     * "1999" give "Song (Band, 1999)", with " " plus the URI appended for remote items. Without a
     * title the URI alone is used, and the result always passes through the listening_to format.
     */
    private String buildShareText(final AudioItem audioItem)
    {
        // Construct the message
        String text = "";

        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                text = audioItem.title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";

                    if (hasArtist)
                    {
                        text += artist;

                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }

                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    } else if (hasAlbum)
                    {
                        text += album;

                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    } else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }

                if (audioItem.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0)
                text = audioItem.uri;
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Context-menu group ids that select the action in onContextItemSelected; 1 to 3 also serve as
     * permission request codes in setRingtoneWithPermission.
     */
    private static final int MENU_GROUP_MORE_INFO = 6;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_QUEUE_FOR_DOWNLOAD = 12;
    private static final int MENU_GROUP_REMOVE_FILE_FROM_CACHE = 13;
    private static final int MENU_GROUP_PLAY_NEXT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_LIST_POSITION = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    /**
     * Set when a refresh spinner is requested before the menu item exists; onCreateOptionsMenu
     * starts the spinner then, and the flag is kept across recreation.
     */
    private boolean refreshPending;

    /**
     * The refresh menu item, or null when the menu is not built yet or the refresh entry was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * True for expandable playlists; it decides whether onCreateOptionsMenu keeps the refresh
     * entry.
     */
    private boolean needRefreshAction;

    private boolean retainingInstance;
    /**
     * Compared with a live item's URI in isNewTrackSource and kept across recreation under
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    private boolean autoPlayPending;

    /**
     * Row to autoplay once playlist and service are ready; -1 means none.
     */
    private int autoPlayIndex = -1;

    private int lastRotation = -1;

    /**
     * On connection it stores the service, redraws the controls and starts blinking if this list
     * is paused. An empty service gets the local playlist; a service already holding the same list
     * has its playlist object adopted here, so both sides share one current index. Pending
     * autoplay runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds the service through service.get(); the cast requires the bound
            // service to return a ServiceBinder.
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist))
                {
                    // Taking the service's instance keeps its current track and state, which the
                    // adapter then displays.
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioServicePlaylist);
                }

                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);

                    // So we don't try to play it again.
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * On connection it stores the cache service, switches it to the shared cache file and merges
     * this activity's own cache data into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio493163_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheManager = null;
        }
    };

    private CacheApi cacheManager;

    /**
     * False when no cache service is bound, the name is null or empty, or no file exists at the
     * path the service reports.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and, with a service, with current playback. It returns whether anything changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio493163 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Both a playlist and a cache service are needed; without either, changed stays false.
            if (playlist != null && activity.cacheService != null)
            {
                boolean online = NetworkState.isOnline();

                if (activity.audioService != null)
                {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When another list is playing, the comparison item is AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentAudioItem =
                            playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String audioUrl = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(currentAudioItem);

                        // A cached entry whose file is gone is un-flagged; a DOWNLOADED entry is
                        // flagged when its file exists and reset to NONE when it does not.
                        if (activity.cacheService.isTracked(audioUrl))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
                            if (cacheItem.cached)
                            {
                                // A cached entry is un-flagged when its file is missing.
                                if (!activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setEntryFlag(audioUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setEntryFlag(audioUrl, true);
                                } else
                                {
                                    // File disappeared
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // While online, queued remote non-live entries start downloading;
                            // entries marked PLAYING or STREAMING that are not the current track
                            // of this list become STOPPED.
                            if (online && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isRemote() && !item.type.isLive())
                                    activity.cacheService.download(item.uri);
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingThisList || !isCurrentTrack))
                            {
                                activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's record mirrors the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and untouched when stopped because
                        // of the continue.
                        if (playingThisList && isCurrentTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                            } else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else
                {
                    // Without a player service only the file checks run: an existing cached file
                    // or a non-DOWNLOADED entry is skipped, everything else is corrected and
                    // counted as a change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String audioUrl = item.uri;

                        if (activity.cacheService.isTracked(audioUrl))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
                            if (cacheItem.cached)
                            {
                                if (activity.cachedFileExists(cacheItem.fileName))
                                    continue;

                                activity.cacheService.setEntryFlag(audioUrl, false);
                            } else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setEntryFlag(audioUrl, true);
                                } else
                                {
                                    // File disappeared
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The result is boxed because the untyped AsyncTask hands it to onPostExecute as an
            // Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The list is redrawn only for an uncancelled run that changed something and while the
         * recycler still exists.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            final Boolean result = (Boolean)obj;
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The running reconciliation task, if any; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True between onServiceConnected and unbinding or disconnection; playTrack binds again when
     * it is false.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;

    /**
     * True from bindService until onStop; it prevents onStart from binding a second time.
     */
    private boolean bindRequested = false;

    private AudioCacheService cacheService;
    private AudioService audioService;

    /**
     * Each tick flips the current-time view between visible and invisible; startBlinking runs it
     * while paused and stopBlinking leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run()
                {
                    if (timeCurrentView == null)
                        return;

                    if (blinkOn)
                        timeCurrentView.setVisibility(View.VISIBLE);
                    else
                        timeCurrentView.setVisibility(View.INVISIBLE);

                    blinkOn = !blinkOn;
                }
            }
    );

    /**
     * Re-found by updatePlayerUi and resetProgress; set to null in onStop so a fresh lookup
     * happens after restart.
     */
    private SeekBar seekBar;

    private AudioServiceReceiver audioReceiver;

    /**
     * Every action is ignored unless the bound service is playing this activity's playlist. State
     * changes drive the buttons, blinking and title; position updates move the bar; text and error
     * broadcasts replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev804224.app927803.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString =
                        intent.getStringExtra("com.mivorio.dev804224.app927803.extra.STATE");
                intent.getIntExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);

                // The state extra must hold a PlaybackState name; a missing extra makes valueOf
                // throw NullPointerException and an unknown name IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Stopping clears a real title but keeps the no_track text when that is
                    // already shown.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row indicators match the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev804224.app927803.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The extra is in milliseconds, the same unit updatePlayerUi uses for the
                    // bar's maximum, so progress and duration line up.
                    int ms = intent.getIntExtra("com.mivorio.dev804224.app927803.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(ms);
                    setCurrentTime(TimeFormat.format(ms));
                }
            } else if ("com.mivorio.dev804224.app927803.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes no_track; a non-empty text is blanked while the service is
                // stopped, unless the title currently shows no_track.
                String text = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                                text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev804224.app927803.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.mivorio.dev804224.app927803.broadcast.ERROR".equals(action))
            {
                // An error without a message is ignored; otherwise the message takes the title's
                // place.
                String errorMsg = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.ERROR_MESSAGE");
                if (errorMsg == null)
                    return;

                setTrackTitle(errorMsg);
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.mivorio.dev804224.app927803.SetRingtoneService.ERROR".equals(action))
            {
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

    /**
     * Registered in onStart and released in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Moves the service's current position and state onto the given playlist, then hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.checkState();
                // When the service's list no longer matches the current local one, the new list is
                // used only if it is the same logical playlist. Its position is taken from the
                // service's index when that still points at the service's current item, otherwise
                // by searching the new list for the item and then for its URI; -1 leaves the new
                // list's index unchanged.
                if (!audioServicePlaylist.matches(playlist))
                {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int position = audioServicePlaylist.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.isSameTrack(audioServicePlaylist.getItem(position), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1)
                                position = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            position = -1;
                    }

                    if (newPlaylist.isValidIndex(position))
                        newPlaylist.setCurrentIndex(position);
                }

                // The player's state is copied onto the new list whenever the service had a
                // playlist at all.
                newPlaylist.playbackState = audioService.getState();
            }

            // The service receives the new list even when it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Both indicators are redrawn from the stored preferences, not from the playlist objects.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * LOADED and EXPANDED both swap in the manager's playlist, restore the stored modes, sync it
     * with the service and rebind; LOADED also saves and redraws the controls, while EXPANDED ends
     * the spinner. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Computed before playlist is replaced, because the comparison must use the list
                // the service was given earlier; an empty service counts as playing this list.
                boolean playingThisPlaylist = (
                        audioService != null
                                && (
                                audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSamePlaylist(playlist)
                        )
                );

                // The modes are read before the swap and written onto the loaded list, so the
                // user's current settings override those stored in the file.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.PlaylistOrder previousPlaylistOrder = getShuffleMode();

                // Retrieve the playlist that was saved in the playlist intent service
                Playlist loadedPlaylist = Audio493163_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = previousRepeatMode;
                    playlist.order = previousPlaylistOrder;

                    syncServicePlaylist(playlist);

                    bindAdapter();
                    updateModeIcons();

                    // The freshly loaded list is handed back to the manager for saving, with the
                    // restored modes and synced position.
                    savePlaylist();

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                expandPlaylist();
            } else if ("com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                boolean playingThisPlaylist = (
                        audioService != null
                                && (
                                audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSamePlaylist(playlist)
                        )
                );

                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.PlaylistOrder previousPlaylistOrder = getShuffleMode();

                // Retrieve the playlist that was saved in the playlist intent service
                Playlist loadedPlaylist = Audio493163_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = previousRepeatMode;
                    playlist.order = previousPlaylistOrder;

                    syncServicePlaylist(playlist);

                    bindAdapter();
                    updateModeIcons();

                    // The EXPANDED case saves nothing here because expandPlaylist already asked
                    // the manager to save after expanding.
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
            } else if ("com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                    // the UI, by ending the refresh spinner.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    /**
     * Found lazily by the update helpers and cached; onStop clears titleView only.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView titleView;

    /**
     * Dispatches the control-bar buttons by view id; transport actions go to the service as start
     * intents on the class of the bound instance.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();

        // Play gives the service the local playlist and starts the current row, or row 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent serviceIntent =
                        new Intent(audioService.getPlayAction(), null,
                                Audio493163.this,
                                audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null,
                        Audio493163.this,
                        audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null,
                        Audio493163.this,
                        audioService.getClass()));
        }
        else if (id == R.id.prev) {
            // When the service holds this list it moves to the previous track itself; otherwise
            // only the local index moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null,
                        Audio493163.this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        Audio493163.this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
            Playlist.PlaylistOrder shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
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
                default:
                    break;
            }
        }
    }

    /**
     * With a menu item available the refresh action shows the refresh_progress view; otherwise
     * refreshPending records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else
            refreshPending = true;
    }

    /**
     * Restores the plain refresh icon and clears any pending request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);

        refreshPending = false;
    }

    /**
     * With the service on this list the bar is enabled, sized to the duration and moved to the
     * position, and a one-second progress loop starts while playing. Otherwise every control is
     * reset to the no-track state. Nothing happens when the layout has no seek bar.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        // Update the display to the current player state
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the view is unknown, no text is set or the
                    // text is no_track; any other current text, such as an error message, is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormat.format(duration));
                    } else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second progress loop; progressRunnable keeps re-posting
                    // itself while the service is playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call; only touches move the player,
                // and only when the service holds this list.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar bar) { }

                            @Override
                            public void onStartTrackingTouch(SeekBar bar) { }

                            @Override
                            public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
                                if (fromTouch && audioService != null)
                                {
                                    if (isPlayingThisPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist shown in the list; it may be replaced by the service's instance or by one the
     * manager loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType audioType = PlayerType.STREAM;

    /**
     * Each flag enables one context-menu action; setRingtone and the share case check them again
     * on selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Sends LOAD with the playlist file name and age limit; the result returns as PLAYLIST_LOADED,
     * or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.action.LOAD", null, this,
                Audio493163_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio493163_playlist.json");
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist must be placed in the manager's static slot before the SAVE intent is sent,
     * since the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev804224.app927803.Audio493163.PlaylistManager.action.SAVE", null, this,
                Audio493163_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio493163_playlist.json");
        Audio493163_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the bar and elapsed time from the service and re-posts itself every 1000 ms while
     * playing; the loop ends once the service stops playing or is gone.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int trackPosition = audioService.getPosition();
                if (trackPosition != -1)
                {
                    seekBar.setProgress(trackPosition);
                    setCurrentTime(TimeFormat.format(trackPosition));
                } else
                {
                    seekBar.setProgress(trackPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Exactly one of the two buttons is visible: pause only when the caller reports playing and
     * this list is the service's list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Show the pause button if the player is currently playing,
        // otherwise show the play button.
        boolean playing = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The active SHUFFLE state is tinted with the primary color and every other order with the
     * secondary one.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder order)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (order)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary color; ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain one, both in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            switch (mode)
            {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One toast instance is reused, so a new message replaces the visible text instead of queueing
     * behind it.
     */
    private Toast toast = null;

    private void showToast(String text)
    {
        if (text == null || text.length() == 0)
        {
            return;
        }

        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * The view is looked up once and cached; with no such view the text is dropped.
     */
    private void setTotalTime(String s)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(s);
    }

    private void setCurrentTime(String s)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    /**
     * Puts the bar and elapsed time back to zero, re-finding the bar if onStop cleared it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Last title text, kept across recreation and compared with the no_track string to decide
     * whether a title may be replaced.
     */
    private String statusText;

    /**
     * The text is stored even when no title view exists, so onCreate can show it again after
     * recreation.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(s);
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops the timer only when the time view is known, then forces that view visible so it does
     * not stay hidden mid-blink.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null)
        {
            if (timeCurrentView != null)
            {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }
}

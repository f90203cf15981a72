/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls that drive a bound AudioService. The playlist is either built at once from
 * the track resource arrays or, when Playlist.isExpandable says so, loaded and expanded by
 * Audio493941_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist. onStart binds the service and registers three receivers, and onStop
 * unbinds, unregisters and asks the manager to save. Shuffle and repeat choices are kept in shared
 * preferences and applied again to each playlist that arrives. Long-pressing a row offers sharing,
 * track info gathered by metadata tasks, or setting the track as ringtone, notification or alarm
 * sound after a write-settings then storage permission chain.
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
import android.content.res.Resources;
import android.graphics.Color;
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
 * Acts as the click listener for every control button, and as the PlaylistAdapter's row-click and
 * context-menu listener, so all user input for the screen arrives in onClick, onItemClick and
 * onCreateContextMenu.
 */
public class Audio493941 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Stays -1 until onCreate asks AppInfo for it; the share texts use it to fetch the app name
     * when nothing better is known about the track.
     */
    int appId = -1;

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ReachabilityChecker reachability = new MivorioActivity.ReachabilityChecker();

    /**
     * Used as a context menu group id; the group says which action was chosen, and the item id
     * carries the row position.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    // Request code and item position kept while waiting for a permission
    private int pendingRequest = -1;
    private int pendingType = -1;

    /**
     * Holds the last toolbar swatch that was not white; it paints the inflated music controls
     * background.
     */
    private int swatchColor;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    /**
     * Both colors are replaced by applyColors at the end of onCreate and again whenever the
     * toolbar swatch arrives.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * A white input means no usable color: the accent then comes from the toolbar theme's title
     * color when the theme attribute resolves, and otherwise keeps its previous value. The tint is
     * the theme's secondary color for that accent. Play, pause, previous, next, title and both
     * times get the accent; shuffle and repeat start from the tint, and updateShuffleIndicator and
     * updateRepeatIndicator switch them to the accent for active modes. Each view is null-checked
     * because the controls stub may not have inflated.
     */
    private void applyColors(int color)
    {
        if (color == Color.WHITE)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context context = ThemeUtils.getThemeContext(this,toolbarTheme);
                accentColor = ThemeUtils.getTitleColor(context);
            }
        }
        else
        {
            accentColor = color;
        }

        // Starts the tint equal to the accent so it still has a value when the toolbar theme
        // attribute resolves to 0.
        tintColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context context = ThemeUtils.getThemeContext(this,toolbarTheme);
            tintColor = ThemeUtils.getSecondaryColor(context,accentColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(accentColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(accentColor);

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(accentColor);
    }

    /**
     * A white swatch leaves the controls background as it was, but the title color is always
     * passed on, where white again means take the theme's title color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor,int toolbarTitleColor)
    {
        if (swatchColor != Color.WHITE)
        {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyColors(toolbarTitleColor);
    }

    /**
     * Returns "audio_event": the lower-cased "Audio" followed by "_event".
     */
    private static String getEventKey()
    {
        String fragmentName = "Audio";
        return fragmentName.toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Reads the parent class names from a string array resource, so the list changes without
        // touching this code.
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio493941_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Created in onCreate; layoutManager also serves savePlaylistIndex and setupAdapter, which
     * store and restore the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained here, before onStart, because onStart registers every receiver through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio493941_activity_title);

        // The controls come from a ViewStub; with NO_ID the inflated root keeps the id written in
        // its own layout instead of taking the stub's id, which is what later lookups of
        // R.id.music_controls find.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if(controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            View v = controls.inflate();
            if(v == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        // Every control is wired to this activity; onClick tells them apart by view id. Play and
        // pause are cached in fields because updatePlayButtons toggles them often.
        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes never resize the list itself, so RecyclerView can skip relayout of its own
        // size on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appId == -1)
        {
            appId = AppInfo.getAppId(this);
        }

        // Keys match those written by onSaveInstanceState. They are read before the playlist
        // decision below, because an open track-info dialog or a pending lookup changes the load
        // request.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title back right away so the controls do not flash the empty state
            // while the service reconnects.
            if (statusText != null)
                setTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        if (i != null)
        {
            // Row to start playing once both the service and the playlist are ready; -1 means
            // none. setupAdapter or onServiceConnected, whichever finds both first, consumes it.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;


        // A restored pendingItem means a track-info lookup must restart, which also asks for a
        // fresh load below.
        boolean pendingMetadata = (pendingItem != null);

        // When the manager is idle, an expandable playlist is requested through loadPlaylist, and
        // any other playlist is built from the resource arrays right away. When the manager is
        // already busy, for example after a rotation, no second request is sent and the running
        // one will broadcast its result.
        if (!Audio493941_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio493941_track_types, R.array.Audio493941_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Max age 0 is sent when the info dialog is up or a lookup is pending; otherwise
                // one day, 1000 * 60 * 60 * 24 = 86,400,000 ms, the same value onRestart sends.
                if (showingTrackInfo || pendingMetadata)
                    loadPlaylist(0);
                else
                    loadPlaylist(1000 * 60 * 60 * 24);
            }
            else
            {
                // Builds the playlist in place from the four track arrays, using the persisted
                // shuffle and repeat modes, then attaches the adapter since no broadcast will
                // come.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.folder = "Audio493941/playlist_927803_804224_493941";
                playlistExpander = playlistExpander.withTracks(this, R.array.Audio493941_track_files, R.array.Audio493941_track_titles, R.array.Audio493941_track_descriptions, R.array.Audio493941_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.order = getPlaylistOrder();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();

                setupAdapter();
            }
        }
        else
        {
            // Only a fresh start recomputes these; after recreation the restored values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio493941_track_types, R.array.Audio493941_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Puts the refresh spinner back while an expansion is still running; showRefreshAction
            // defers it if the menu is not built yet.
            if (Audio493941_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Makes the hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bottomAdContainer = null;
        bottomAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this,bottomAdContainer);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Records the display rotation at creation.
        if(display != null) { lastRotation = display.getRotation(); }

        // White means take the toolbar theme's title color as accent, until onToolbarSwatchReady
        // supplies a real one.
        applyColors(Color.WHITE);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on each start so a change made on another screen applies.
        streamMode = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bindService call while a connection is still outstanding.
        // onStop clears it when it releases the binding.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent bindIntent = new Intent("com.mivorio.dev804224.app927803.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);

            bindService(bindIntent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so one start/stop pair registers exactly once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app927803.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev804224.app927803.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev804224.app927803.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev804224.app927803.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev804224.app927803.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev804224.app927803.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app927803.Audio493941.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev804224.app927803.Audio493941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev804224.app927803.Audio493941.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev804224.app927803.Audio493941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev804224.app927803.Audio493941.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before the service connects, audioService may be null, so this usually shows the stopped
        // state; onServiceConnected calls it again with the live service.
        bindPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        // Only expandable playlists react here: an EXPANDED status triggers a new expansion, a
        // SAVED status a load with a one-day (86,400,000 ms) max age.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();


            PlaylistStatus status = Audio493941_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    public void onBackPressed()
    {

        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void onPause()
    {
        super.onPause();


        // Saves the first visible row and playback state each time the screen leaves the
        // foreground, so setupAdapter can scroll back to it.
        savePlaylistIndex();


        retaining = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads an ad into the same bottom container that onCreate used.
        super.onDelayedAdLoad();

        LinearLayout bottomAdContainer = null;
        bottomAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this,bottomAdContainer);

    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Skips the save while the manager is saving or expanding; expansions are started with
        // SAVE_AFTER_EXPANDING, so they write the file themselves.
        if (playlistExpandable && !Audio493941_PlaylistManager.isSavingOrExpanding(this))
            requestSave();

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        hideTimeTicker();

        // bindPending covers a bind whose connection has not arrived yet; unbinding then also
        // drops that pending bind, and both flags are cleared for the next onStart.
        if (serviceBound || bindPending)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Receivers are dropped so no broadcast reaches a stopped screen; onStart builds fresh
        // ones.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these makes the next setTitleText and bindPlaybackUi look the views up again
        // after the screen comes back.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels an outstanding lookup and drops the item it was for before the activity goes
        // away.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retaining;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item under lookup is saved so onCreate can restart the lookup and onPrepareDialog
        // can run it again.
        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read while the dialog is showing and its scroll view exists;
        // otherwise the key is omitted and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True from the moment the info dialog is filled until OK or cancel; saved with the instance
     * state so onPrepareDialog can refill the dialog after recreation.
     */
    boolean showingTrackInfo;

    /**
     * The screen's playlist; it may be replaced by the service's own instance in
     * onServiceConnected, or by the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    /**
     * Group ids 1 to 3 equal the REQUEST_WRITE_EXTERNAL_STORAGE codes below, so
     * onContextItemSelected passes the group straight on as the permission request code.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    /**
     * Further group ids that onContextItemSelected knows how to handle.
     */
    private static final int CONTEXT_MENU_PLAY_OFFLINE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_NEXT = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_ZERO_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    /**
     * Stores a track-less playlist with the folder, order and repeat mode in the manager, then
     * sends EXPAND with the resource ids of the four track arrays and the file name. The manager
     * fills the playlist, saves it because SAVE_AFTER_EXPANDING is true, and answers with
     * PLAYLIST_EXPANDED, which hides the spinner shown here.
     */
    private void expandPlaylist()
    {
        final Intent playlistIntent = new Intent("com.mivorio.dev804224.app927803.Audio493941.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio493941_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio493941/playlist_927803_804224_493941";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.order = getPlaylistOrder();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio493941_PlaylistManager.setPlaylist(expander.build());
        playlistIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILES_RES_ID", R.array.Audio493941_track_files);
        playlistIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio493941_track_titles);
        playlistIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio493941_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio493941_track_types);
        playlistIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio493941_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        this.showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, so the RecyclerView keeps
     * its state across loads. The saved row is restored, then any pending autoplay runs if both
     * playlist and service exist; otherwise the flags wait for onServiceConnected.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio493941);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            // Reads the row saved by savePlaylistIndex, 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist == null || audioService == null)
            return;

        // Plays when the service is stopped, or paused on a different playlist; paused on this
        // playlist leaves it alone. Either way the request is cleared, for example a paused
        // service on this playlist with autoPlayTrack 3 ends with autoPlayTrack -1 and nothing
        // started.
        if (autoPlayTrack >= 0)
        {
            boolean isPlaylistBusy = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistBusy))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else if (!autoPlayFirst)
        {
            return;
        }
        else
        {
            boolean isPlaylistBusy = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistBusy))
                playTrack(0);
        }
        autoPlayFirst = false;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventKey();
        this.getActivityTitleForAnalytics();

    }

    private void playTrack(int position)
    {
        // The index is set first so the row becomes current even when the service is not bound and
        // nothing else happens.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read through the adapter; without an item or a bound service no play request
        // is sent.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if(item != null)
        {
            if (audioService != null)
            {
                // The service gets this playlist before the PLAY intent, so TRACK_INDEX refers to
                // rows of this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", position);
                // Sent with startService so the service keeps playing when the activity later
                // unbinds.
                startService(playIntent);

                // Forces setTitleText to look the title view up again.
                titleView = null;
                // When not bound, binds again with the same intent so the UI attaches once the
                // connection arrives; otherwise the controls refresh now.
                if (!serviceBound)
                {
                    bindPending = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    bindPlaybackUi();
            }
        }
    }

    /**
     * Named preferences file for shuffle and repeat modes; the list row and playback state go to
     * the activity's own getPreferences store instead.
     */
    private static final String PREFS_NAME = "com.mivorio.dev804224.app927803.AudioActivity";

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, persists it
     * synchronously with commit, and shows the message only when one is given; menu items pass
     * null for a silent change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Switching to SHUFFLE shuffles the local playlist, and shuffles the service's playlist too
     * unless hasSameOrder says it already matches the local one or there is no local playlist.
     * Switching to SEQUENTIAL only sets the order field on both.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String message)
    {
        if (playlist != null)
        {
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE)
            {
                if (playlist != null ? (!servicePlaylist.hasSameOrder(playlist)) : true)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Enum.valueOf never returns null, so the fallback chain below runs only when getPrefs returns
     * null; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.PlaylistOrder getPlaylistOrder()
    {
        Playlist.PlaylistOrder mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
            mode = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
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

    private void savePlaylistIndex()
    {
        if (layoutManager != null)
        {
            // Returns -1 when no row is fully visible, for example on an empty list, which is
            // stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The playback state and current index are saved next to the row, under
                        // playerState and currentTrack.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced onto the toolbar with its icon when enabled; otherwise the item is
        // removed.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                int shareIcon = R.drawable.ic_share_black_24dp;
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(shareIcon);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be refreshed; its reference lets
        // showRefreshAction swap in a progress view, and a spinner requested before the menu
        // existed is shown now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens, checking the sub-items that match the persisted shuffle
        // and repeat modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem subItem = subMenu.findItem(getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeat = getRepeatMode();
                int subId = R.id.repeat_mode_off;
                switch (repeat)
                {
                    case OFF:
                        subId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(subId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // The visible row is saved before the expansion so the list can scroll back to it when
            // the new playlist arrives.
            case R.id.refresh:
            {
                this.savePlaylistIndex();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();

                handled = true;
                break;
            }


            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Shuffle items apply the mode but leave handled false, so the item also reaches the
            // superclass.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            // Repeat items act only when a playlist exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Prefers the service's now-playing text, with the stream URI added for remote items;
            // without a loaded track, the local current item is described by buildListeningText;
            // with nothing known, the app name is used. Example: title "News" on a remote item
            // gives listening_to("News") followed by a space and the URI.
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildListeningText(currentItem);
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }



    private boolean isPlayingPlaylist()
    {
        // Most controls and every service broadcast are acted on only while this is true, that is,
        // while the service holds a playlist that isSamePlaylist matches to this one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses its action as group id and the row position as item id, which is how
        // onContextItemSelected gets the row back.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only when the device reports telephony.
            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position; -1 is not a row and goes to the superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case CONTEXT_MENU_SHARE:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null)
                        {
                            String shareText = buildListeningText(playlistItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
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
                break;

            case CONTEXT_MENU_RINGTONE:
                // Each sound type needs write-settings access first; without it the user is sent
                // to the system screen, and onActivityResult resumes the chain with the storage
                // permission.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        ensureStoragePermission(CONTEXT_MENU_RINGTONE, position);
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        ensureStoragePermission(CONTEXT_MENU_NOTIFICATION, position);
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, position);
                    }

                }
                break;

            case CONTEXT_MENU_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        ensureStoragePermission(CONTEXT_MENU_ALARM, position);
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM, position);
                    }
                }
                break;

            // Only remote, non-live items can be played offline. The PLAY intent is wrapped in a
            // PendingIntent that the cache service fires after downloading, together with a second
            // PendingIntent that reloads the playlist file.
            case CONTEXT_MENU_PLAY_OFFLINE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator, since
                        // PendingIntents whose intents differ only in extras and share a request
                        // code would be merged into one.
                        int pendingId = IdGenerator.next();

                        Playlist finalPlaylist = playlist;

                        String trackTitle = audioItem.title;
                        Intent playOfflineIntent = new Intent("com.mivorio.dev804224.app927803.audio.action.PLAY", null, this, AudioService.class);
                        playOfflineIntent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", position);
                        playOfflineIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
                        if (finalPlaylist != null)
                            playOfflineIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_ID", finalPlaylist.id);
                        playOfflineIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_MANAGER_PREFIX", Audio493941_PlaylistManager.getActionPrefix());
                        if(trackTitle != null && !trackTitle.isEmpty())
                            playOfflineIntent.putExtra("com.mivorio.dev804224.app927803.extra.TITLE", trackTitle);

                        Intent loadPlaylistIntent = Audio493941_PlaylistManager.createLoadIntent(this, "Audio493941_playlist.json");
                        playOfflineIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, pendingId, playOfflineIntent, 0);

                        if (playIntent != null)
                        {
                            // Uses the bound cache service when available, otherwise the same
                            // request goes out as a DOWNLOAD intent with autoplay extras.
                            if (audioCacheService != null)
                                audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }

                            getEventKey();
                            this.getActivityTitleForAnalytics();

                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive())
                    {
                        // Same path as play offline, but with autoplay off and no completion
                        // intent.
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri);
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case CONTEXT_MENU_DELETE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Deletes through the bound cache service, or falls back to a DELETE
                        // intent for the same URI.
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev804224.app927803.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_TRACK_INFO:
                if(playlist != null)
                {
                    AudioItem trackInfoItem = playlist.getItem(position);
                    if (trackInfoItem != null)
                    {
                        trackInfoItem.type.isLive();
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to start the lookup.
                        pendingItem = trackInfoItem;
                        this.showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case CONTEXT_MENU_PLAY_NEXT:
                playTrack(position);
                getEventKey();
                this.getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_PLAY:
                playTrack(position);
                getEventKey();
                this.getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only on the row that is current in the service's playlist,
                // and only while that playlist is this one.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // On the service's current track the player seeks to 0 and the cached progress is
            // zeroed; on any other row only the cached progress is zeroed, which needs the bound
            // cache service. The list is redrawn only when something changed.
            case CONTEXT_MENU_ZERO_TRACK:
                boolean handled = false;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            String uri = playlist.getUri(position);
                            audioCacheService.setProgress2(uri, 0);
                        }

                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        String uri = playlist.getUri(position);
                        audioCacheService.setProgress2(uri, 0);
                        handled = true;
                    }

                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the selection, even when its conditions prevented any
        // action.
        return true;
    }

    /**
     * Equal to the matching context menu groups, so ensureStoragePermission can switch on either.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen, read back in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Stores the request and row first, so the dialog, the permission callback and
     * onActivityResult can finish the job later. When the permission is already granted the sound
     * is set at once and both fields are reset to -1.
     */
    private void ensureStoragePermission(int permissionRequest, final int position)
    {
        pendingRequest = permissionRequest;
        pendingType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the dialog explains first and OK asks with
            // the stored request code; Cancel, any other button and back clear the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int selected)
                            {
                                switch (selected)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Audio493941.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingRequest = -1;
                                        pendingType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequest = -1;
                                pendingType = -1;
                            }
                        });

            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequest);
            }
        }
        else
        {
            switch (permissionRequest)
            {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequest = -1;
            pendingType = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons; it tells them apart by the button constant it
        // receives.
        AlertDialog dlg =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();

        dlg.show();


    }

    @Override
    public void onRequestPermissionsResult(int permissionRequest,
                                           String permissions[],
                                           int[] grantResults)
    {
        // The callback only carries the request code, so the row comes from pendingType. Both
        // fields are cleared after every result, granted or not, including codes handed to the
        // superclass.
        switch (permissionRequest)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingType, RingtoneManager.TYPE_RINGTONE);

                }

                break;
            }


            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }


            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }


            default:

                super.onRequestPermissionsResult(permissionRequest, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingType = -1;
    }

    private void requestWriteSettingsPermission(int permissionRequest, int position)
    {
        // Stored before the dialog, because the answer arrives much later through
        // onActivityResult.
        pendingRequest = permissionRequest;
        pendingType = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int selected)
                    {
                        switch (selected)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system write-settings screen for this app's package;
                                // the return is matched on REQUEST_WRITE_SETTINGS_PERMISSION.
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev804224.app927803"));
                                startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequest = -1;
                                pendingType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingType = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before API 23 there is no runtime check, so the method reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * The running lookup; cleared when it reports, or when the progress dialog is cancelled.
     */
    MetadataTask metadataTask;
    private void onMetadataLoaded(final AudioItem item, final ShoutcastInfo result)
    {
        // Cleared before posting, so a second lookup can start and a cancel finds nothing to stop.
        metadataTask = null;
        pendingItem = null;

        Handler handler = this.handler;
        if (handler != null)
        {

            // All dialog changes are posted to the handler made with the activity, so they run on
            // its thread whatever thread delivered the callback.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {


                    Audio493941.this.removeDialog(DIALOG_PROGRESS);


                    // No result, or the empty marker, shows only the item title and no listener
                    // section.
                    if (result == null || result == ShoutcastInfo.empty())
                    {
                        Audio493941.this.trackInfoTitle = item.title;
                        Audio493941.this.trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        String title;
                        // Example: item "Radio" with song "Tune" gives "Radio", a blank line, then
                        // "Tune"; an empty song title keeps just "Radio".
                        if (result.getSongTitle().length() > 0)
                            title = item.title + newLine + newLine + result.getSongTitle();
                        else
                            title = item.title;
                        Audio493941.this.trackInfoTitle = title;


                        // Builds the listener section line by line: online or offline status,
                        // current and unique listeners, peak, maximum, then bitrate.
                        String shoutcast = Audio493941.this.getString(result.online != 0 ?  R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = shoutcast + newLine + Audio493941.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcast = shoutcast + newLine + Audio493941.this.getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast = shoutcast + newLine + Audio493941.this.getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast = shoutcast + newLine + Audio493941.this.getString(R.string.metadata_bitrate, result.bitrate);

                        Audio493941.this.trackInfoShoutcast = shoutcast;
                    }



                    // Lookups fill no artist, album or year, so those sections are hidden; the
                    // description comes from the playlist item.
                    Audio493941.this.trackInfoArtist = "";
                    Audio493941.this.trackInfoAlbum = "";
                    Audio493941.this.trackInfoYear = "";
                    Audio493941.this.trackInfoDescription = item.description;

                    // A new result always opens at the top; only a recreated dialog restores a
                    // scroll offset.
                    Audio493941.this.trackInfoScrollY = 0;

                    Audio493941.this.showingTrackInfo = true;
                    Audio493941.this.showDialog(DIALOG_TRACK_INFO);


                    Audio493941.this.hasChanged(item.uri);
                }
            });

        }
    }

    /**
     * Compared with item URIs in hasChanged, and saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True only for a non-null string that differs from lastBadHtml. A null URL always gives
     * false, which sends a live item to ShoutcastInfo.empty().
     */
    private boolean hasChanged(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Inflated when the info dialog is first created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Offset restored into the info dialog's scroll view after layout.
     */
    int trackInfoScrollY;

    /**
     * Contents of the info dialog; a null or empty value hides that section's heading, line and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set by the context menu, read by onPrepareDialog, cleared
     * when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Final alias so the progress dialog's cancel listener can reach the activity's fields.
        final Audio493941 owner = this;

        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // The dialog is only built here; its contents are set in onPrepareDialog each time
                // it is shown. OK and cancel both end the showing state so it is not reopened
                // after recreation.
                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Audio493941.this.showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        Audio493941.this.showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            }

            case DIALOG_PROGRESS:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;


                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next
                // showDialog builds a fresh one. With no running task the cancel does nothing
                // more.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (owner.metadataTask != null)
                        {
                            owner.metadataTask.cancel(true);
                            owner.metadataTask = null;
                            owner.pendingItem = null;


                            owner.removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Row requested by the launching intent; -1 when none is waiting.
     */
    private int autoPlayTrack = -1;

    /**
     * When true, the first row is played once playlist and service are both ready; onCreate sets
     * it false.
     */
    private boolean autoPlayFirst;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not read; canWriteSettings is checked again instead. If access was
        // granted and a request is still pending, the chain goes on to the storage permission,
        // otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingRequest != -1 && pendingType != -1)
                {
                    ensureStoragePermission(pendingRequest, pendingType);
                }
            }
            else
            {
                pendingRequest = -1;
                pendingType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo fields each time it is shown; for each section,
        // heading, divider line and text are shown or hidden together.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(textView != null)
                {
                    // An empty title falls back to the track_has_no_title string, while other
                    // sections are hidden instead.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {

                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            // Posted so the scroll runs after the dialog has been laid out, when
                            // the saved offset can take effect.
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, Audio493941.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams are looked up over HTTP only when hasChanged accepts the URI;
                // otherwise the empty result is delivered at once and only title and description
                // are shown.
                if (item.type.isLive())
                {
                    if (hasChanged(item.uri))
                    {
                        pendingItem = item;

                        final AudioItem m = item;

                        MetadataTaskCallback callback = new MetadataTaskCallback()
                        {
                            @Override
                            public void onTrackInfoLoaded(ShoutcastInfo info, MP3Info tags)
                            {
                                Audio493941.this.onMetadataLoaded(m, info);
                            }
                            @Override
                            public void onError(Exception e)
                            {
                                onMetadataLoaded(m, null);
                            }
                        };

                        HttpMetadataTask lookupTask = new HttpMetadataTask(callback);
                        metadataTask = lookupTask;
                        lookupTask.execute(new String[]{ item.uri });
                    }
                    else
                    {
                        onMetadataLoaded(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    final AudioItem m = item;

                    MetadataTaskCallback callback = new MetadataTaskCallback()
                    {
                        @Override
                        public void onTrackInfoLoaded(ShoutcastInfo info, MP3Info tags)
                        {
                            Audio493941.this.onMetadataLoaded(m, info);
                        }
                        @Override
                        public void onError(Exception e)
                        {
                            onMetadataLoaded(m, null);
                        }
                    };

                    // Bundled assets are opened under the playlist folder when one is set.
                    // Example: folder "music" and URI "track.mp3" open "music/track.mp3".
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try
                        {
                            String assetPath = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;


                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{ afd });
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Audio493941.this.removeDialog(DIALOG_PROGRESS);

                                        Audio493941.this.trackInfoTitle = m.title;
                                        Audio493941.this.trackInfoShoutcast = "";
                                        Audio493941.this.trackInfoArtist = "";
                                        Audio493941.this.trackInfoAlbum = "";
                                        Audio493941.this.trackInfoYear = "";
                                        Audio493941.this.trackInfoDescription = m.description;

                                        Audio493941.this.trackInfoScrollY = 0;

                                        Audio493941.this.showingTrackInfo = true;
                                        Audio493941.this.showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        // Anything not live and not an asset is passed to the file lookup by its
                        // URI.
                        FileMetadataTask task = new FileMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            }
            else
            {
                // With no item to look up, for example a progress dialog shown again with nothing
                // pending, the dialog is removed on the next handler turn rather than during its
                // own preparation.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Audio493941.this.removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private PlaybackCacheSyncTask syncTask;

    // True when the cache service knows a local file for the path and that file exists
    private static boolean fileExists(Audio493941 activity, String path)
    {
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getFilePath(path)).exists();
    }

    // Moves the current position of the service playlist over to a newly loaded playlist
    private static void applyLoadedPlaylist(Audio493941 activity, Playlist loaded)
    {
        // When the receivers call this, activity.playlist is already the loaded one. If the
        // service holds a different playlist that isSamePlaylist does not match to the loaded one,
        // the method returns and the service keeps its playlist.
        if (activity.audioService != null && loaded != null)
        {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                if (!servicePlaylist.matches(activity.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loaded))
                        return;

                    // The service's index is trusted only when it still points at the service's
                    // current item. Otherwise the current item is searched in the loaded playlist,
                    // first as an item, then by URI; for example a track moved from row 3 to row 5
                    // ends with index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), activity.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = loaded.indexOf(currentItem);
                            if (index == -1)
                                index = loaded.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }
                // The service's playback state is copied onto the loaded playlist, so the rows
                // show it as playing, paused or stopped.
                loaded.playbackState = activity.audioService.getState();
            }
            // Reached also when the service has no playlist, which simply gets the loaded one.
            activity.audioService.setPlaylist(loaded);
            activity.audioService.startIndex = 0;
        }
    }

    private void updateIndicators()
    {
        // Both indicators follow the persisted modes rather than a playlist's own fields.
        updateShuffleIndicator(getPlaylistOrder());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Set when the connection arrives; onStop unbinds but leaves it set, and onDestroy clears it.
     */
    private AudioService audioService;

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service instance is read from the ServiceBinder handed to the connection.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            // The UI is refreshed before the playlist reconciliation, and the time starts blinking
            // when the service is paused on this playlist.
            Audio493941.this.bindPlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                Audio493941.this.startTimeBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks gets this playlist. A service already holding the same
                // playlist keeps its instance, and the screen adopts it, so both share one current
                // index and order.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A row requested by the intent wins over autoPlayFirst; both flags are cleared
                // after playing.
                if (autoPlayTrack >= 0)
                {
                    Audio493941.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    Audio493941.this.playTrack(0);
                    autoPlayFirst = false;
                }
            }

            Audio493941.this.updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the service reference stays set.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Switches the cache to the shared file first, then merges this screen's cache file
            // into it; the merge relies on that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio493941_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheApi = null;
        }
    };

    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Each flag gates one context menu entry or the toolbar share item; all are on here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private CacheApi cacheApi;

    private boolean hasTelephony()
    {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A phone type of 0 is TelephonyManager.PHONE_TYPE_NONE; when no manager is returned,
        // telephony is assumed present.
        return (tm == null || tm.getPhoneType() != 0);
    }

    private void setAsSound(int position, int ringtoneType)
    {
        // Set sound on external storage if available
        String storageState = Environment.getExternalStorageState();
        // The checks run in order: storage mounted, playlist present, valid row, not a live
        // stream, and telephony for ringtones; each failure shows its own toast. Passing them
        // sends the item, folder and sound type to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position))
                    selectedItem = playlist.getItem(position);
                if (selectedItem != null)
                {
                    if (selectedItem.type.isLive())
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                        setRingtoneIntent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(setRingtoneIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int ringtoneType)
    {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". The URL is
     * appended after a space when isRemote() is true. Without a title, the URL alone is used. The
     * result always passes through listening_to, even when empty.
     */
    private String buildListeningText(AudioItem item)
    {
        String preText = "";
        if (item != null)
        {
            String trackText = item.title;
            if (trackText != null && trackText.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Present parts follow the title in the order album, artist, year, joined by ", ".
                // Example: only artist "B" gives "Song (B)"; all three give "Song (A, B, 1999)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackText = trackText + " (";
                    if (hasAlbum)
                    {
                        trackText += album;
                        if (hasArtist)
                        {
                            trackText += ", ";
                            trackText += artist;
                            if (hasYear)
                            {
                                trackText += ", ";
                                trackText += year;
                            }
                        } else if (hasYear)
                        {
                            trackText += ", ";
                            trackText += year;
                        }
                    } else if (hasArtist)
                    {
                        trackText += artist;
                        if (hasYear)
                        {
                            trackText += ", ";
                            trackText += year;
                        }
                    } else if (hasYear)
                    {
                        trackText += year;
                    }
                    trackText += ")";
                }

                if (item.isRemote())
                {
                    if (trackText.length() > 0)
                        trackText += " ";
                    trackText += item.uri;
                }
                preText = trackText;
            } else
            {
                String url = item.uri;

                if (url != null && url.length() > 0)
                    preText = item.uri;
            }
        }
        return getString(R.string.listening_to, preText);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // Play hands this playlist to the service and plays its current index, or 0 without a
            // playlist, even when the service was busy with another playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev804224.app927803.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);
                    startService(playIntent);


                    getEventKey();
                    this.getActivityTitleForAnalytics();


                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list redraws.
                if (isPlayingPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between the two orders and toasts the new state.
                Playlist.PlaylistOrder order = getPlaylistOrder();
                if (order == Playlist.PlaylistOrder.SEQUENTIAL)
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch(repeatMode)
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

    /**
     * Each run flips the current time between visible and invisible, giving a blinking time while
     * paused; hideTimeTicker stops it and makes the time visible again.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private void startTimeBlink()
    {
        if (blinkController != null)
            blinkController.start();
    }
    private boolean blinkState = false;

    /**
     * Records a spinner requested before the refresh item existed; saved with the instance state
     * and replayed in onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    private void showRefreshAction()
    {
        // Without the menu item yet, the request is remembered instead of lost.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        // Cleared in both cases, so a spinner still waiting for the menu is dropped as well.
        startProgressWhenReady = false;
    }

    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved with
     * the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Created with the activity, so posted work runs on the activity's thread; the metadata
     * callbacks rely on it.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays, updating the bar and current time; once
     * playback stops, it does not reschedule itself. A position of -1 shows "0:00".
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    Audio493941.this.setCurrentTime(TimeFormat.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    Audio493941.this.setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Cached view lookups; onStop clears seekBar and titleView so they are found again after a
     * restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True when the track arrays need expanding by the manager; it picks the load path in onCreate
     * and enables the onRestart reload and the onStop save.
     */
    private boolean playlistExpandable;

    private void bindPlaybackUi()
    {
        // Looked up again on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Only a service holding this playlist drives the bar; any other state shows a
            // disabled bar at 0:00 with the no_track title and redraws the list.
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                // initialize/update with service's current track info
                if (audioService.hasTrack())
                {
                    // The bar uses the service's duration as maximum, so positions map straight
                    // onto progress. A duration of -1 shows "0:00" as total.
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when no title is showing yet or
                    // it is the no_track text, so an error message or restored title is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getNowPlayingText());
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormat.format(duration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                hideTimeTicker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * start an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        final Intent playlistIntent = new Intent("com.mivorio.dev804224.app927803.Audio493941.PlaylistManager.action.LOAD", null, this, Audio493941_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio493941_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    private void requestSave()
    {
        final Intent playlistIntent = new Intent("com.mivorio.dev804224.app927803.Audio493941.PlaylistManager.action.SAVE", null, this, Audio493941_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.FILENAME", "Audio493941_playlist.json");
        // The intent carries only the file name, so the playlist to save is handed over through
        // the manager's static slot before the service starts.
        Audio493941_PlaylistManager.setPlaylist(playlist);
        startService(playlistIntent);
    }

    private void updatePlayButtons(boolean showPauseButton)
    {
        // The pause button is shown only when asked for and the service is on this playlist;
        // exactly one of the two buttons is visible.
        showPauseButton = showPauseButton && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);
        if (playButton != null)
        {
            if(showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if(showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistOrder mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            // SHUFFLE keeps the current drawable and uses the accent; any other order resets the
            // icon and uses the tint.
            switch(mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both in the
            // accent; OFF and anything else use the plain icon in the tint.
            switch(mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is made lazily and reused, its text replaced for each message.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Last title text set on the controls; saved with the instance state and compared with the
     * no_track string to decide whether new text may replace it.
     */
    private String statusText;

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTitleText(String title)
    {
        // The text is stored even when the view is missing, so it survives into saved state.
        statusText = title;

        if (titleView == null)
            titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void hideTimeTicker()
    {
        if (blinkController != null)
        {
            // Only acts once the time view has been looked up; stopping also restores visibility,
            // since the blink may have left it invisible.
            if (currentTimeView != null)
            {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resets the bar to 0 and the time to "0:00", looking the bar up if needed.
     */
    private static void resetTimeDisplay(Audio493941 view)
    {
        if (view.seekBar == null)
            view.seekBar = (SeekBar) view.findViewById(R.id.seekbar);

        if (view.seekBar != null)
            view.seekBar.setProgress(0);

        view.setCurrentTime("0:00");
    }

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Handles playback broadcasts from the service, and ignores them all unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!Audio493941.this.isPlayingPlaylist())
                return;

            if ("com.mivorio.dev804224.app927803.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.STATE");
                intent.getIntExtra("com.mivorio.dev804224.app927803.extra.PLAYER_TYPE", 0);

                // The state extra is an enum name turned back with valueOf.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the new title and the pause button and resets the time,
                    // which is not known yet.
                    case Preparing:
                        if (audioService != null)
                            Audio493941.this.setTitleText(audioService.getNowPlayingText());
                        Audio493941.this.updatePlayButtons(true);
                        Audio493941.this.hideTimeTicker();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        Audio493941.this.setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Playing runs a full rebind, which picks up the new duration and starts
                        // the position poll.
                        Audio493941.this.bindPlaybackUi();
                        Audio493941.this.updatePlayButtons(true);
                        Audio493941.this.hideTimeTicker();
                        break;

                    case Paused:
                        Audio493941.this.updatePlayButtons(false);
                        Audio493941.this.startTimeBlink();
                        break;

                    // Stopped resets the time and clears the title, unless the no_track text is
                    // showing.
                    case Stopped:
                        resetTimeDisplay(Audio493941.this);
                        Audio493941.this.updatePlayButtons(false);
                        Audio493941.this.hideTimeTicker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            Audio493941.this.setTitleText("");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev804224.app927803.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev804224.app927803.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    Audio493941.this.setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev804224.app927803.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; when the service is already stopped, text is blanked
                // unless the title shows no_track.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                Audio493941.this.setTitleText(text);
            }
            else if ("com.mivorio.dev804224.app927803.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev804224.app927803.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    Audio493941.this.setTitleText(errorMessage);
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Handles the manager's load, expand, save and error broadcasts, taking each new playlist into
     * the screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev804224.app927803.Audio493941.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or holds the one shown so far, false without a service.
                boolean isPlaylistBusy = audioService != null ?
                        (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true)
                        : false;

                Playlist.RepeatMode playlistRepeat = Audio493941.this.getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = Audio493941.this.getPlaylistOrder();

                Playlist loaded = Audio493941_PlaylistManager.getPlaylist();
                if(loaded != null)
                {
                    // The persisted modes override whatever the loaded file carried.
                    playlist = loaded;
                    playlist.repeatMode = playlistRepeat;
                    playlist.order = playlistOrder;

                    applyLoadedPlaylist(Audio493941.this, playlist);

                    Audio493941.this.setupAdapter();
                    Audio493941.this.updateIndicators();
                    // A loaded playlist is written back at once, with the modes just applied.
                    Audio493941.this.requestSave();

                    if (isPlaylistBusy)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    Audio493941.this.bindPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        Audio493941.this.startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev804224.app927803.Audio493941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev804224.app927803.Audio493941.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a load, but no save is requested here, since the expansion was
                // started with SAVE_AFTER_EXPANDING; the spinner is hidden even when nothing
                // arrived.
                boolean isPlaylistBusy = audioService != null ?
                        (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true)
                        : false;

                Playlist.RepeatMode playlistRepeat = Audio493941.this.getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = Audio493941.this.getPlaylistOrder();

                Playlist loaded = Audio493941_PlaylistManager.getPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = playlistRepeat;
                    playlist.order = playlistOrder;

                    applyLoadedPlaylist(Audio493941.this, playlist);

                    Audio493941.this.setupAdapter();

                    Audio493941.this.updateIndicators();

                    if (isPlaylistBusy)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                Audio493941.this.hideRefreshAction();
            }
            else if ("com.mivorio.dev804224.app927803.Audio493941.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev804224.app927803.Audio493941.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev804224.app927803.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Only an expansion error changes the screen, by hiding the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            Audio493941.this.hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; registered in onStart
     * and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev804224.app927803.SetRingtoneService.ERROR".equals(action))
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
     * Brings cache entries in line with the files on storage and with the service's playback, then
     * redraws the list if any entry changed.
     */
    final class PlaybackCacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads.
         */
        Audio493941 outer;

        @Override
        protected final Object doInBackground(Object[] ridiculousQuixoticSpecification)
        {
            boolean updated = false;
            // Needs both a playlist and a bound cache service; with no service bound, only the
            // file checks run.
            if (outer.playlist != null && outer.audioCacheService != null)
            {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean online = NetworkState.isOnline();

                if (outer.audioService != null)
                {
                    // When the service is on another playlist, the current item is the empty item,
                    // so no row counts as current.
                    boolean isPlaylistBusy = outer.playlist.isSamePlaylist(outer.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistBusy ? outer.audioService.getCurrentItem() : AudioItem.empty();

                    int size = outer.playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < size && !(isCancelled()); ++i)
                    {
                        AudioItem item = outer.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            if (outer.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = outer.audioCacheService.getCacheItem(uri);

                                // A local entry loses its local flag when storage is unavailable
                                // or its file is gone.
                                if (cacheItem.cached)
                                {
                                    if (!storageAvailable || !fileExists(outer, cacheItem.fileName))
                                    {
                                        outer.audioCacheService.setEntryFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry without the local flag gets it back when
                                    // its file exists, and is reset to NONE otherwise; both count
                                    // as a change.
                                    if (storageAvailable && fileExists(outer, cacheItem.fileName))
                                        outer.audioCacheService.setEntryFlag(uri, true);
                                    else
                                        outer.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download restarts only when online and the item is
                                // downloadable and not live.
                                if (online && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLive())
                                    {
                                        outer.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isPlaylistBusy || !isCurrent)
                                    {
                                        outer.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isPlaylistBusy && isCurrent)
                            {
                                if (outer.audioService.isPlaying())
                                {
                                    if (outer.audioService.isStreaming())
                                        outer.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        outer.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (outer.audioService.isPaused())
                                {
                                    outer.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = outer.playlist.size();
                    for (int i = 0; i < size && !(isCancelled()); ++i)
                    {
                        AudioItem item = outer.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (outer.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = outer.audioCacheService.getCacheItem(uri);
                                // Without a service: a local entry whose file is present is left
                                // as is, and any other local entry loses its flag.
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable)
                                    {
                                        if (fileExists(outer, cacheItem.fileName))
                                            continue;
                                    }

                                    outer.audioCacheService.setEntryFlag(uri, false);
                                    updated = true;
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && fileExists(outer, cacheItem.fileName))
                                        outer.audioCacheService.setEntryFlag(uri, true);
                                    else
                                        outer.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                            }
                        }
                    }

                }
            }
            else if (outer.playlist != null)
            {
                AudioCacheService cache = outer.audioCacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;
            // The list is redrawn only when an entry changed and the task was not cancelled.
            if (!(isCancelled()))
            {
                if (updated)
                {
                    if (outer.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = outer.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

package com.mivorio.dev804224.app927803;

import static com.mivorio.dev804224.app927803.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs every section does alike, driven as a user does with a real AudioService and the stand-in
 * web server. A section's class names its activity and data, and adds the tests of its own flows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDialogs.class)
public abstract class SectionTest<T extends Activity> {
    /** Context-menu groups the activity adds. */
    static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;
    static final String RINGTONE_TYPE = "com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_TYPE";
    /** By context-menu group: the sound type set, and what a live stream can't be set as. */
    private static final int[] SOUND_TYPES = { 0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM };
    /** Seeds the shuffled orders: the same every run, and the first few of 4 or 5 tracks not in the rows' (cyclic) order. */
    private static final long SEED = 3;
    private static final String[] SOUND_NAMES = { null, "the ringtone", "the notification sound", "the alarm sound" };

    protected final Application app = RuntimeEnvironment.getApplication();
    private final Class<T> type;
    /** The rows' titles, top to bottom. */
    protected final String[] titles;
    /** A playlist manager expands the list (there is a refresh action). */
    protected boolean expandable;
    /** The row the controls test plays first (a row follows it). */
    protected int playRow;
    /** A row whose track is on the web (a remote file, or the live stream), and its address. */
    protected int webRow;
    protected String webUri;
    /** An asset row: set as each sound, taken through the permission flow, shared. */
    protected int assetRow;
    /** The sound (context-menu group) the permission flow sets. */
    protected int permissionGroup = ALARM;
    /** The live stream's row; -1: the section has none. */
    protected int liveRow = -1;
    protected AudioService audio;
    protected T activity;

    protected SectionTest(Class<T> type, String... titles) {
        this.type = type;
        this.titles = titles;
    }

    @Before
    public void setUp() throws Exception {
        startServer();
        registerMedia();
        audio = bindAudioService();
        activity = launch(type);
    }

    /** A new instance of the screen, as the section's tests open one. */
    protected T again() throws Exception {
        return launch(type);
    }

    @Test
    public void listShowsTheSectionsTracks() throws Exception {
        assertRows(activity, titles);
        assertEquals("No track", text(window(activity), R.id.track_title));
        MenuItem refresh = optionsMenu(activity).findItem(R.id.refresh);
        if (expandable) {
            assertNotNull(refresh);
            return;
        }
        // Not expandable: no refresh action, and no manager was asked for the list.
        assertNull(refresh);
        for (Intent started : runStartedServices(audio)) {
            assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsAct() throws Exception {
        String title = titles[playRow];
        tap(audio, row(activity, playRow));
        assertNowPlaying(audio, activity, title, true);
        assertEquals("0:10", text(window(activity), R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        idleFor(2000);
        assertEquals("0:02", text(window(activity), R.id.time_current));
        assertEquals(2000, seekBar.getProgress(), 100);

        tap(audio, activity.findViewById(R.id.pause));
        assertNowPlaying(audio, activity, title, false);
        assertTrue(audio.isPaused());
        tap(audio, activity.findViewById(R.id.play));
        assertNowPlaying(audio, activity, title, true);

        tap(audio, activity.findViewById(R.id.next));
        assertNowPlaying(audio, activity, titles[playRow + 1], true);
        tap(audio, activity.findViewById(R.id.prev));
        assertNowPlaying(audio, activity, title, true);

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        idle();
        assertEquals(4000, audio.getPosition());
        assertEquals(4000, seekBar.getProgress());
        assertEquals("0:04", text(window(activity), R.id.time_current));

        // A track on the web streams from its address.
        tap(audio, row(activity, webRow));
        assertNowPlaying(audio, activity, titles[webRow], true);
        assertEquals(webUri, audio.getCurrentItem().uri);
        assertTrue(audio.isStreaming());
    }

    /** Next at the last row ends there with repeat off; with all tracks repeating it plays the first, and Previous the last again. */
    @Test
    public void nextAndPreviousAtTheEndFollowRepeat() throws Exception {
        int last = titles.length - 1;
        tap(audio, row(activity, last));
        assertNowPlaying(audio, activity, titles[last], true);
        tap(audio, activity.findViewById(R.id.next));
        assertNowPlaying(audio, activity, titles[last], true);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        tap(audio, activity.findViewById(R.id.next));
        assertNowPlaying(audio, activity, titles[0], true);
        tap(audio, activity.findViewById(R.id.prev));
        assertNowPlaying(audio, activity, titles[last], true);
    }

    /** The repeat button cycles through its three modes; shuffle and repeat set from buttons and menu are kept. */
    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        View repeat = activity.findViewById(R.id.indicator_repeat);
        String[] toasts = { "Repeating the current track", "Repeating all tracks", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getRepeatMode());
        }
        repeat.performClick();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, audio.getPlaylistOrder());
        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        T again = again();
        menu = optionsMenu(again);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, audio.getPlaylistOrder());
        again.findViewById(R.id.indicator_shuffle).performClick();
        again.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        shadowOf(again).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        menu = optionsMenu(again());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    /**
     * Shuffle leaves the rows, where a tap plays the row's track; off again, Next plays the row below.
     * A fresh start (new screen and service) with shuffle stored plays all the tracks in a random order.
     */
    @Test
    public void shufflePlaysARandomOrderAndOffTheRowsOrder() throws Exception {
        Playlist.random = new Random(SEED);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertRows(activity, titles);
        tap(audio, row(activity, playRow));
        assertNowPlaying(audio, activity, titles[playRow], true);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        tap(audio, activity.findViewById(R.id.next));
        assertNowPlaying(audio, activity, titles[playRow + 1], true);

        activity.findViewById(R.id.indicator_shuffle).performClick();
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        closeLaunched();
        audio = bindAudioService();
        T fresh = again();
        assertRows(fresh, titles);
        tap(audio, row(fresh, playRow));
        List<String> played = new ArrayList<>(), rowsOrder = new ArrayList<>();
        for (int i = 1; i <= titles.length; i++) {
            tap(audio, fresh.findViewById(R.id.next));
            played.add(audio.getCurrentItem().title);
            rowsOrder.add(titles[(playRow + i) % titles.length]);
        }
        assertNotEquals(rowsOrder, played);
        Collections.sort(played);
        Collections.sort(rowsOrder);
        assertEquals(rowsOrder, played);
    }

    /** The playback notification reopens this section at the track, with playback as it was: playing goes on, paused stays paused. */
    @Test
    public void notificationReopensTheSectionAsPlaybackIs() throws Exception {
        tap(audio, row(activity, playRow));
        idleFor(1000);
        Intent open = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(type.getName(), open.getComponent().getClassName());
        T opened = launch(type, open);
        runStartedServices(audio);
        assertNowPlaying(audio, opened, titles[playRow], true);
        assertTrue(audio.getPosition() >= 1000);

        tap(audio, opened.findViewById(R.id.pause));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        open = shadowOf(shadowOf(notifications).getNotification(R.id.audio_playback_notification).contentIntent).getSavedIntent();
        opened = launch(type, open);
        runStartedServices(audio);
        idleFor(1000);
        assertNowPlaying(audio, opened, titles[playRow], false);
    }

    @Test
    public void optionsMenuShareStopAndGoToCurrentTrack() throws Exception {
        tap(audio, row(activity, webRow));
        assertNowPlaying(audio, activity, titles[webRow], true);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + titles[webRow] + " " + webUri, share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.stop);
        runStartedServices(audio);
        assertTrue(audio.isStopped());
        assertEquals("", text(window(activity), R.id.track_title));
        assertEquals("0:00", text(window(activity), R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundIsSetWithPermissionsGranted() throws Exception {
        allowSoundSettings(true);
        final List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        for (int group : new int[] { RINGTONE, NOTIFICATION, ALARM }) {
            clickContextItem(activity, assetRow, group);
            List<Intent> started = startedFor(runStartedServices(audio), SetRingtoneService.class);
            assertEquals(1, started.size());
            assertEquals(SOUND_TYPES[group], started.get(0).getIntExtra(RINGTONE_TYPE, -1));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, SOUND_TYPES[group]));
        }
        assertEquals(3, replies.size());
    }

    @Test
    public void withoutPermissionsTheRequestFlowRuns() throws Exception {
        allowSoundSettings(false);
        clickContextItem(activity, assetRow, permissionGroup);
        Dialog ask = latestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Still not allowed when the user comes back: nothing more is asked.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        clickContextItem(activity, assetRow, permissionGroup);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        settings = shadowOf(activity).getNextStartedActivityForResult();
        allowSoundSettings(true);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertTrue(startedFor(runStartedServices(audio), SetRingtoneService.class).isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        List<Intent> started = startedFor(runStartedServices(audio), SetRingtoneService.class);
        assertEquals(SOUND_TYPES[permissionGroup], started.get(0).getIntExtra(RINGTONE_TYPE, -1));
    }

    /** None of the three sounds takes the live stream (a section without one has nothing to refuse). */
    @Test
    public void liveStreamIsRefusedAsASound() throws Exception {
        int row = liveRow;
        if (row < 0) {
            // No live stream in this section's data: its first row stands in for one.
            row = 0;
            item(activity, row).type = AudioItem.TrackType.LIVE;
        }
        allowSoundSettings(true);
        for (int group : new int[] { RINGTONE, NOTIFICATION, ALARM }) {
            clickContextItem(activity, row, group);
            assertEquals("A live stream cannot be set as " + SOUND_NAMES[group], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(startedFor(runStartedServices(audio), SetRingtoneService.class).isEmpty());
    }

    /**
     * The screen is made again from its saved state while an asset's track info is being read, with no list
     * loaded yet (as after the process was let go): the lookup starts over and ends, its progress dialog closed.
     */
    @Test
    public void trackInfoLookupGoesOnWhenTheScreenIsMadeAgain() throws Exception {
        closeLaunched();
        List<Runnable> lookups = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        ActivityController<T> first = Robolectric.buildActivity(type).setup();
        runStartedServices(audio);
        clickContextItem(first.get(), assetRow, TRACK_INFO);
        assertEquals(1, lookups.size());
        Bundle state = new Bundle();
        first.saveInstanceState(state).pause().stop().destroy();
        if (expandable) {
            Method setPlaylist = Class.forName(type.getName() + "_PlaylistManager").getDeclaredMethod("setPlaylist", Playlist.class);
            setPlaylist.setAccessible(true);
            setPlaylist.invoke(null, (Playlist) null);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<T> again = Robolectric.buildActivity(type).setup(state);
        assertTrue(idleUntil(() -> !(latestDialog() instanceof ProgressDialog) || !latestDialog().isShowing()));
        again.pause().stop().destroy();
    }

    /** A track on the web is shared with its address, an asset track by its title. */
    @Test
    public void contextMenuSharesATrack() {
        clickContextItem(activity, webRow, SHARE);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to " + titles[webRow] + " " + webUri, share.getStringExtra(Intent.EXTRA_TEXT));
        clickContextItem(activity, assetRow, SHARE);
        assertEquals("Listening to " + titles[assetRow], shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

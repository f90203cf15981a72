package com.mivorio.dev804224.app927803;

import static com.mivorio.dev804224.app927803.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Section Audio494004 (expandable: a podcast feed of three episodes, then two asset tunes), driven
 * as a user does with a real AudioService, its playlist manager and the stand-in web server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDialogs.class)
public class Audio494004Test {
    /** Context-menu groups the activity adds. */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;
    private static final String PM = "com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.action.";
    private static final String EPISODE_2 = "http://localhost:8927/files/episode-2.mp3";
    private static final String[] TITLES = { "Episode 1: First Light", "Episode 2: High Noon", "Episode 3: Night Shift",
            "Theme tune", "Closing credits" };

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private Audio494004 activity;
    private List<Intent> started;

    @Before
    public void setUp() throws Exception {
        startServer();
        registerMedia();
        audio = bindAudioService();
        activity = launch(Audio494004.class);
        started = runStartedServices(audio);
    }

    @After
    public void tearDown() {
        closeLaunched();
    }

    /** A new instance of the screen, the open one closed first (so its receivers go). */
    private Audio494004 open() {
        closeLaunched();
        return launch(Audio494004.class);
    }

    /** The actions of the intents to the playlist manager. */
    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : startedFor(intents, Audio494004_PlaylistManager.class)) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** The toolbar's refresh action shows its spinner. */
    private static boolean spinning(View view) {
        if (view instanceof Toolbar) {
            return ((Toolbar) view).getMenu().findItem(R.id.refresh).getActionView() != null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (spinning(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** No list saved yet: the manager's load finds none, so it expands the feed; the next screen loads the saved list. */
    @Test
    public void listIsExpandedByTheManagerThenLoaded() throws Exception {
        assertEquals(List.of(PM + "LOAD", PM + "EXPAND"), actions(started));
        assertRows(activity, TITLES);
        assertEquals("No track", text(window(activity), R.id.track_title));
        assertNotNull(optionsMenu(activity).findItem(R.id.refresh));

        Audio494004 again = open();
        List<String> actions = actions(runStartedServices(audio));
        assertTrue(actions.contains(PM + "LOAD"));
        assertFalse(actions.contains(PM + "EXPAND"));
        assertRows(again, TITLES);
    }

    /** The playback notification reopens this section (its list is named after its class) at the playing track. */
    @Test
    public void notificationReopensTheSection() throws Exception {
        tap(audio, row(activity, 3));
        Intent open = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio494004.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertEquals(3, open.getIntExtra("AutoPlayTrack", -1));
        activity = launch(Audio494004.class, open);
        runStartedServices(audio);
        assertNowPlaying(audio, activity, "Theme tune", true);
    }

    /** Refresh expands the feed again; the playing episode stays current in the new list, which the service takes. */
    @Test
    public void refreshExpandsAgainAndKeepsThePlayingTrack() throws Exception {
        tap(audio, row(activity, 1));
        Playlist before = audio.getPlaylist();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(spinning(window(activity)));
        assertEquals(List.of(PM + "EXPAND"), actions(runStartedServices(audio)));
        assertFalse(spinning(window(activity)));

        Playlist after = audio.getPlaylist();
        assertNotSame(before, after);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertSame(after.getItem(0), ((PlaylistAdapter) recycler.getAdapter()).getItem(0));
        assertRows(activity, TITLES);
        assertEquals(1, after.getCurrentIndex());
        assertNowPlaying(audio, activity, TITLES[1], true);
        tap(audio, activity.findViewById(R.id.next));
        assertNowPlaying(audio, activity, TITLES[2], true);
    }

    /** Refresh while shuffled: the new list, in feed order, marks the playing track as current. */
    @Test
    public void refreshWhileShuffledMarksThePlayingTrack() throws Exception {
        Playlist shuffled = audio.getPlaylist();
        do {
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        } while (shuffled.getItem(0).title.equals(TITLES[0]));
        tap(audio, row(activity, 0));
        String playing = shuffled.getItem(0).title;
        shadowOf(activity).clickMenuItem(R.id.refresh);
        runStartedServices(audio);
        assertEquals(playing, audio.getPlaylist().getCurrentItem().title);
        assertNowPlaying(audio, activity, playing, true);
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsAct() throws Exception {
        tap(audio, row(activity, 3));
        assertNowPlaying(audio, activity, "Theme tune", true);
        assertEquals("0:10", text(window(activity), R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        idleFor(2000);
        assertEquals("0:02", text(window(activity), R.id.time_current));
        assertEquals(2000, seekBar.getProgress(), 100);

        tap(audio, activity.findViewById(R.id.pause));
        assertNowPlaying(audio, activity, "Theme tune", false);
        assertTrue(audio.isPaused());
        tap(audio, activity.findViewById(R.id.play));
        assertNowPlaying(audio, activity, "Theme tune", true);

        tap(audio, activity.findViewById(R.id.next));
        assertNowPlaying(audio, activity, "Closing credits", true);
        tap(audio, activity.findViewById(R.id.prev));
        assertNowPlaying(audio, activity, "Theme tune", true);

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        idle();
        assertEquals(4000, audio.getPosition());
        assertEquals("0:04", text(window(activity), R.id.time_current));

        tap(audio, row(activity, 1));
        assertNowPlaying(audio, activity, TITLES[1], true);
        assertTrue(audio.isStreaming());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, audio.getPlaylistOrder());
        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        Audio494004 again = open();
        menu = optionsMenu(again);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(optionsMenu(open()).findItem(R.id.shuffle_mode_off).isChecked());
    }

    /** Shuffle reorders the list: the rows show the new order, and a tap plays the track its row shows. */
    @Test
    public void rowsFollowTheShuffledList() throws Exception {
        activity.findViewById(R.id.indicator_shuffle).performClick();
        idle();
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(audio.getPlaylist().getItem(i).title, text(row(activity, i), R.id.row_title));
        }
        String shown = text(row(activity, 2), R.id.row_title);
        tap(audio, row(activity, 2));
        assertNowPlaying(audio, activity, shown, true);
    }

    @Test
    public void optionsMenuShareStopAndGoToCurrentTrack() throws Exception {
        tap(audio, row(activity, 1));
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + TITLES[1] + " " + EPISODE_2, share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.stop);
        runStartedServices(audio);
        assertTrue(audio.isStopped());
        assertEquals("", text(window(activity), R.id.track_title));
        assertEquals("0:00", text(window(activity), R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    /** trackInfoDialog, then waits on until the info dialog shows (after a progress dialog that closed); returns it. */
    private Dialog trackInfo(int position) throws Exception {
        trackInfoDialog(activity, position, false);
        assertTrue(idleUntil(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing()));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()));
        return latestDialog();
    }

    private static void close(Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(info.isShowing());
    }

    @Test
    public void trackInfoShowsTheTagsOfAssetAndRemoteTracks() throws Exception {
        Dialog info = trackInfo(3);
        assertTags(info, "Show Theme Tune", "Late Show Band", "Show Themes", "2022");
        close(info);
        assertTags(trackInfo(0), "Episode 1: First Light", "Stub Radio Hosts", "The Stub Podcast", "2023");
    }

    /** An episode gone from the web: the dialog shows the item with the "no track info" note, which a later lookup drops. */
    @Test
    public void failedLookupShowsTheUnavailableNote() throws Exception {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        AudioItem item = ((PlaylistAdapter) recycler.getAdapter()).getItem(2);
        item.uri = "http://localhost:8927/files/missing.mp3";
        Dialog info = trackInfo(2);
        View view = info.getWindow().getDecorView();
        assertEquals(TITLES[2], text(view, R.id.title_text));
        assertEquals("No track info is available", text(view, R.id.shoutcast_text));
        assertEquals(item.description, text(view, R.id.description_text));
        assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
        close(info);
        assertTags(trackInfo(4), "Closing Credits Theme", "Late Show Band", "Show Themes", "2022");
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
        int[][] cases = { { RINGTONE, RingtoneManager.TYPE_RINGTONE }, { NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION },
                { ALARM, RingtoneManager.TYPE_ALARM } };
        for (int[] c : cases) {
            clickContextItem(activity, 3, c[0]);
            List<Intent> requests = startedFor(runStartedServices(audio), SetRingtoneService.class);
            assertEquals(1, requests.size());
            assertEquals(c[1], requests.get(0).getIntExtra("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_TYPE", -1));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, c[1]));
        }
        assertEquals(3, replies.size());
    }

    @Test
    public void withoutPermissionsTheRequestFlowRuns() throws Exception {
        allowSoundSettings(false);
        clickContextItem(activity, 4, ALARM);
        Dialog ask = latestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Still not allowed when the user comes back: nothing more is asked.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        clickContextItem(activity, 4, ALARM);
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
        List<Intent> requests = startedFor(runStartedServices(audio), SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_ALARM,
                requests.get(0).getIntExtra("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void contextMenuSharesATrack() {
        clickContextItem(activity, 1, SHARE);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to " + TITLES[1] + " " + EPISODE_2, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

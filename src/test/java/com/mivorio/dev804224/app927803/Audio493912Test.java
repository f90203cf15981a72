package com.mivorio.dev804224.app927803;

import static com.mivorio.dev804224.app927803.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;

/**
 * Section Audio493912 (expandable: a podcast feed of the stand-in web server, then two asset cues),
 * driven as a user does with a real AudioService, the section's PlaylistManager and the web server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDialogs.class)
public class Audio493912Test {
    /** Context-menu groups the activity adds. */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;
    private static final String MANAGER = "com.mivorio.dev804224.app927803.Audio493912.PlaylistManager.action.";
    private static final String EPISODE_2 = "http://localhost:8927/files/episode-2.mp3";
    private static final String[] TITLES = { "Episode 1: First Light", "Episode 2: High Noon", "Episode 3: Night Shift",
            "Opening remarks", "Intermission" };

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private Audio493912 activity;
    /** What the first start asked of the services. */
    private List<Intent> started;

    @After
    public void tearDown() {
        closeLaunched();
    }

    @Before
    public void setUp() throws Exception {
        startServer();
        registerMedia();
        audio = bindAudioService();
        activity = launch(Audio493912.class);
        started = runStartedServices(audio);
    }

    /** The manager actions among the started services. */
    private static List<String> managerActions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            if (intent.getAction().startsWith(MANAGER)) {
                actions.add(intent.getAction().substring(MANAGER.length()));
            }
        }
        return actions;
    }

    /** First start: no saved list, so the manager expands the feed; refresh expands again and keeps the playing track. */
    @Test
    public void theManagerExpandsTheListAndRefreshExpandsAgain() throws Exception {
        assertEquals(List.of("LOAD", "EXPAND"), managerActions(started));
        assertRows(activity, TITLES);
        assertEquals("No track", text(window(activity), R.id.track_title));
        assertEquals(PlaylistStatus.SAVED, Audio493912_PlaylistManager.getStatus(activity));

        tap(audio, row(activity, 3));
        Playlist before = audio.getPlaylist();
        MenuItem refresh = optionsMenu(activity).findItem(R.id.refresh);
        assertNull(refresh.getActionView());
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        assertEquals(List.of("EXPAND"), managerActions(runStartedServices(audio)));
        assertNull(refresh.getActionView());
        assertRows(activity, TITLES);
        assertNotSame(before, audio.getPlaylist());
        assertEquals(3, audio.getPlaylist().getCurrentIndex());
        assertNowPlaying(audio, activity, "Opening remarks", true);
    }

    /** A later start finds the saved list fresh: loaded, not expanded; its asset tracks still play. */
    @Test
    public void aNewScreenLoadsTheSavedList() throws Exception {
        activity = launch(Audio493912.class);
        assertEquals("LOAD", managerActions(runStartedServices(audio)).get(0));
        assertFalse(managerActions(runStartedServices(audio)).contains("EXPAND"));
        assertRows(activity, TITLES);
        tap(audio, row(activity, 4));
        assertNowPlaying(audio, activity, "Intermission", true);
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsAct() throws Exception {
        tap(audio, row(activity, 1));
        assertNowPlaying(audio, activity, TITLES[1], true);
        assertTrue(audio.isStreaming());
        tap(audio, row(activity, 3));
        assertNowPlaying(audio, activity, "Opening remarks", true);
        assertEquals("0:10", text(window(activity), R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        idleFor(2000);
        assertEquals("0:02", text(window(activity), R.id.time_current));

        tap(audio, activity.findViewById(R.id.pause));
        assertNowPlaying(audio, activity, "Opening remarks", false);
        assertTrue(audio.isPaused());
        tap(audio, activity.findViewById(R.id.play));
        assertNowPlaying(audio, activity, "Opening remarks", true);

        tap(audio, activity.findViewById(R.id.next));
        assertNowPlaying(audio, activity, "Intermission", true);
        tap(audio, activity.findViewById(R.id.prev));
        assertNowPlaying(audio, activity, "Opening remarks", true);

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        idle();
        assertEquals(4000, audio.getPosition());
        assertEquals("0:04", text(window(activity), R.id.time_current));
    }

    /** The playback notification reopens this section, which shows the track playing on. */
    @Test
    public void notificationReopensTheSection() throws Exception {
        tap(audio, row(activity, 3));
        Intent open = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio493912.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        activity = launch(Audio493912.class, open);
        runStartedServices(audio);
        idleFor(1000);
        assertNowPlaying(audio, activity, "Opening remarks", true);
        assertEquals(1000, audio.getPosition(), 200);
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

        Audio493912 again = launch(Audio493912.class);
        runStartedServices(audio);
        menu = optionsMenu(again);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(optionsMenu(launch(Audio493912.class)).findItem(R.id.shuffle_mode_off).isChecked());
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

    @Test
    public void trackInfoShowsTheTagsOfAssetAndRemoteTracks() throws Exception {
        Dialog info = trackInfoDialog(activity, 3, true);
        assertTags(info, "Opening Remarks Cue", "Lecture Hall Audio", "Talk Cues", "2023");
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(info.isShowing());
        assertTags(trackInfoDialog(activity, 1, true), "Episode 2: High Noon", "Stub Radio Hosts", "The Stub Podcast", "2024");
    }

    /** The section has no live stream of its own: a row made one shows the stream's Shoutcast status. */
    @Test
    public void trackInfoShowsTheShoutcastStatusOfALiveStream() throws Exception {
        startServer().setSongTitle("Keynote live");
        item(activity, 0).uri = "http://localhost:8927/stream";
        item(activity, 0).type = AudioItem.TrackType.LIVE;
        View view = trackInfoDialog(activity, 0, true).getWindow().getDecorView();
        assertEquals(TITLES[0] + System.lineSeparator() + System.lineSeparator() + "Keynote live", text(view, R.id.title_text));
        String status = text(view, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is online"));
        assertTrue(status, status.contains("Bitrate: "));
        assertEquals("Stub Radio Hosts, The Stub Podcast (2023)", text(view, R.id.description_text));
        assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
    }

    /** A file gone from the web closes the progress dialog; a missing asset also says it couldn't start. */
    @Test
    public void failedLookupsCloseTheProgressDialog() throws Exception {
        item(activity, 1).uri = "http://localhost:8927/files/missing.mp3";
        assertNull(trackInfoDialog(activity, 1, true));
        assertTrue(latestDialog() instanceof ProgressDialog);
        item(activity, 4).uri = "missing.mp3";
        assertNull(trackInfoDialog(activity, 4, true));
        assertEquals(app.getString(R.string.error_cannot_start_metadata_loader, "missing.mp3"), ShadowToast.getTextOfLatestToast());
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
            clickContextItem(activity, 4, c[0]);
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
        clickContextItem(activity, 3, RINGTONE);
        Dialog ask = latestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Still not allowed when the user comes back: nothing more is asked.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        clickContextItem(activity, 3, RINGTONE);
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
        assertEquals(RingtoneManager.TYPE_RINGTONE,
                requests.get(0).getIntExtra("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void liveStreamIsRefusedAsASound() throws Exception {
        allowSoundSettings(true);
        item(activity, 0).type = AudioItem.TrackType.LIVE;
        clickContextItem(activity, 0, NOTIFICATION);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertTrue(startedFor(runStartedServices(audio), SetRingtoneService.class).isEmpty());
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

package com.mivorio.dev804224.app927803;

import static com.mivorio.dev804224.app927803.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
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
 * Section Audio493163 (expandable: a podcast feed from the stand-in web server, then two asset
 * tracks), driven as a user does with a real AudioService and its PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDialogs.class)
public class Audio493163Test {
    /** Context-menu groups the activity adds. */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;
    private static final String PM = "com.mivorio.dev804224.app927803.PlaylistManager.extra.";
    private static final String EPISODE_2 = "http://localhost:8927/files/episode-2.mp3";
    private static final String[] TITLES = { "Episode 1: First Light", "Episode 2: High Noon", "Episode 3: Night Shift",
            "Welcome", "Sign-off" };

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private Audio493163 activity;
    /** What the first start asked of the services (the manager's LOAD, then its EXPAND). */
    private List<Intent> started;

    @Before
    public void setUp() throws Exception {
        startServer();
        registerMedia();
        audio = bindAudioService();
        activity = launch(Audio493163.class);
        started = runStartedServices(audio);
    }

    @After
    public void tearDown() {
        closeLaunched();
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> result = new ArrayList<>();
        for (Intent intent : startedFor(intents, Audio493163_PlaylistManager.class)) {
            result.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return result;
    }

    /** First start: nothing saved, so the manager's LOAD fails and the feed is expanded (and saved). */
    @Test
    public void listIsExpandedByTheManager() throws Exception {
        assertEquals("[LOAD, EXPAND]", actions(started).toString());
        Intent expand = started.get(started.size() - 1);
        assertEquals(R.array.Audio493163_track_files, expand.getIntExtra(PM + "FILES_RES_ID", 0));
        assertTrue(expand.getBooleanExtra(PM + "SAVE_AFTER_EXPANDING", false));
        assertRows(activity, TITLES);
        assertEquals("No track", text(window(activity), R.id.track_title));
        assertEquals(PlaylistStatus.SAVED, Audio493163_PlaylistManager.getStatus(activity));

        // Left and opened again, the screen loads the saved list instead of going to the web.
        closeLaunched();
        Audio493163 again = launch(Audio493163.class);
        List<String> asked = actions(runStartedServices(audio));
        assertTrue(asked.toString(), asked.contains("LOAD") && !asked.contains("EXPAND"));
        assertRows(again, TITLES);
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        MenuItem refresh = optionsMenu(activity).findItem(R.id.refresh);
        Playlist before = Audio493163_PlaylistManager.getPlaylist();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        assertEquals("[EXPAND]", actions(runStartedServices(audio)).toString());
        assertNull(refresh.getActionView());
        assertNotSame(before, Audio493163_PlaylistManager.getPlaylist());
        assertRows(activity, TITLES);
    }

    /** A refresh while a track plays hands the new list to the player, which goes on from the same track. */
    @Test
    public void refreshWhilePlayingKeepsTheTrack() throws Exception {
        tap(audio, row(activity, 1));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        runStartedServices(audio);
        assertSame(Audio493163_PlaylistManager.getPlaylist(), audio.getPlaylist());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertNowPlaying(audio, activity, TITLES[1], true);
        tap(audio, activity.findViewById(R.id.next));
        assertNowPlaying(audio, activity, TITLES[2], true);
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsAct() throws Exception {
        tap(audio, row(activity, 2));
        assertNowPlaying(audio, activity, TITLES[2], true);
        assertEquals("0:10", text(window(activity), R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        idleFor(2000);
        assertEquals("0:02", text(window(activity), R.id.time_current));
        assertEquals(2000, seekBar.getProgress(), 100);

        tap(audio, activity.findViewById(R.id.pause));
        assertNowPlaying(audio, activity, TITLES[2], false);
        assertTrue(audio.isPaused());
        tap(audio, activity.findViewById(R.id.play));
        assertNowPlaying(audio, activity, TITLES[2], true);

        tap(audio, activity.findViewById(R.id.next));
        assertNowPlaying(audio, activity, "Welcome", true);
        tap(audio, activity.findViewById(R.id.prev));
        assertNowPlaying(audio, activity, TITLES[2], true);

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        idle();
        assertEquals(4000, audio.getPosition());
        assertEquals("0:04", text(window(activity), R.id.time_current));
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

        Audio493163 again = launch(Audio493163.class);
        runStartedServices(audio);
        menu = optionsMenu(again);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(optionsMenu(launch(Audio493163.class)).findItem(R.id.shuffle_mode_off).isChecked());
    }

    /** Shuffle reorders the list: the rows show the new order, and a tap plays the track its row shows. */
    @Test
    public void rowsFollowTheShuffledList() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        idle();
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(audio.getPlaylist().getItem(i).title, text(row(activity, i), R.id.row_title));
        }
        String shown = text(row(activity, 3), R.id.row_title);
        tap(audio, row(activity, 3));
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

    /** The view of the info dialog trackInfoDialog opens for a row, which must show. */
    private View trackInfo(int position) throws Exception {
        Dialog info = trackInfoDialog(activity, position, true);
        assertNotNull(info);
        return info.getWindow().getDecorView();
    }

    private static void assertTags(View view, String title, String artist, String album, String year, String description) {
        assertEquals(title, text(view, R.id.title_text));
        assertEquals(artist, text(view, R.id.artist_text));
        assertEquals(album, text(view, R.id.album_text));
        assertEquals(year, text(view, R.id.year_text));
        assertEquals(description, text(view, R.id.description_text));
        assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoShowsTheTagsOfAssetAndRemoteTracks() throws Exception {
        assertTags(trackInfo(3), "Welcome to the Podcasts", "Feed Reader Crew", "Podcast Intros", "2022",
                "How the podcasts section works");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTags(trackInfo(1), TITLES[1], "Stub Radio Hosts", "The Stub Podcast", "2024",
                "Stub Radio Hosts, The Stub Podcast (2024)");
    }

    /** An episode gone from the web: the dialog still opens, with the row's title and description only. */
    @Test
    public void failedLookupShowsTitleAndDescriptionOnly() throws Exception {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) recycler.getAdapter()).getItem(1).uri = "http://localhost:8927/files/missing.mp3";
        View view = trackInfo(1);
        assertEquals(TITLES[1], text(view, R.id.title_text));
        assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.year_text).getVisibility());
        assertEquals("Stub Radio Hosts, The Stub Podcast (2024)", text(view, R.id.description_text));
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
        clickContextItem(activity, 3, ALARM);
        Dialog ask = latestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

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
        clickContextItem(activity, 3, SHARE);
        assertEquals("Listening to Welcome", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The playback notification of a track of the expanded list reopens this section. */
    @Test
    public void notificationReopensTheSection() throws Exception {
        tap(audio, row(activity, 3));
        Intent open = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio493163.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra("AutoPlayTrack", -1));
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

package com.mivorio.dev804224.app927803;

import static com.mivorio.dev804224.app927803.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.view.View;
import android.widget.SeekBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/**
 * Section Audio493957 (built from resources: three asset drones and a live stream),
 * driven as a user does with a real AudioService and the stand-in web server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDialogs.class)
public class Audio493957Test {
    /** Context-menu groups the activity adds. */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;
    private static final String STREAM = "http://localhost:8927/stream";
    private static final String EOL = System.lineSeparator();

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private Audio493957 activity;

    @Before
    public void setUp() {
        startServer();
        registerMedia();
        audio = bindAudioService();
        activity = launch(Audio493957.class);
    }

    @Test
    public void listShowsTheSectionsTracks() throws Exception {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(4, recycler.getAdapter().getItemCount());
        String[] titles = { "Low drone", "Mains hum", "Wind drone", "Drone stream" };
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(activity, i), R.id.row_title));
        }
        assertEquals("No track", text(window(activity), R.id.track_title));
        // Not expandable: no refresh action, and no manager was asked for the list.
        assertNull(optionsMenu(activity).findItem(R.id.refresh));
        for (Intent started : runStartedServices(audio)) {
            assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsAct() throws Exception {
        tap(audio, row(activity, 0));
        assertNowPlaying(audio, activity, "Low drone", true);
        assertEquals("0:10", text(window(activity), R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        idleFor(2000);
        assertEquals("0:02", text(window(activity), R.id.time_current));
        assertEquals(2000, seekBar.getProgress(), 100);

        tap(audio, activity.findViewById(R.id.pause));
        assertNowPlaying(audio, activity, "Low drone", false);
        assertTrue(audio.isPaused());
        tap(audio, activity.findViewById(R.id.play));
        assertNowPlaying(audio, activity, "Low drone", true);

        tap(audio, activity.findViewById(R.id.next));
        assertNowPlaying(audio, activity, "Mains hum", true);
        tap(audio, activity.findViewById(R.id.prev));
        assertNowPlaying(audio, activity, "Low drone", true);

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        idle();
        assertEquals(4000, audio.getPosition());
        assertEquals(4000, seekBar.getProgress());
        assertEquals("0:04", text(window(activity), R.id.time_current));
    }

    /** The live stream plays from the stand-in server like any track. */
    @Test
    public void tapPlaysTheLiveStream() throws Exception {
        tap(audio, row(activity, 3));
        assertNowPlaying(audio, activity, "Drone stream", true);
        assertEquals(STREAM, audio.getCurrentItem().uri);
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

        Audio493957 again = launch(Audio493957.class);
        menu = optionsMenu(again);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, audio.getPlaylistOrder());
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        menu = optionsMenu(launch(Audio493957.class));
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    /** Shuffle reorders the list: the rows show the new order, and a tap plays the track its row shows. */
    @Test
    public void rowsFollowTheShuffledList() throws Exception {
        activity.findViewById(R.id.indicator_shuffle).performClick();
        idle();
        for (int i = 0; i < 4; i++) {
            assertEquals(audio.getPlaylist().getItem(i).title, text(row(activity, i), R.id.row_title));
        }
        String shown = text(row(activity, 1), R.id.row_title);
        tap(audio, row(activity, 1));
        assertNowPlaying(audio, activity, shown, true);
    }

    /** Next wraps round from the last row when all tracks repeat; with repeat off it ends there. */
    @Test
    public void nextFollowsRepeat() throws Exception {
        tap(audio, row(activity, 3));
        tap(audio, activity.findViewById(R.id.next));
        assertNowPlaying(audio, activity, "Drone stream", true);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        tap(audio, activity.findViewById(R.id.next));
        assertNowPlaying(audio, activity, "Low drone", true);
    }

    /** A stream the player cannot open: playback stops and the title tells so. */
    @Test
    public void unplayableStreamShowsTheError() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("no stream"));
        tap(audio, row(activity, 3));
        assertTrue(audio.isStopped());
        assertEquals(app.getString(R.string.audio_unable_to_play, "Drone stream"), text(window(activity), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void optionsMenuShareStopAndGoToCurrentTrack() throws Exception {
        tap(audio, row(activity, 3));
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Drone stream " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));

        tap(audio, row(activity, 2));
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Wind drone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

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

    private static void assertShown(View view, int id, String expected) {
        if (expected == null) {
            assertEquals(View.GONE, view.findViewById(id).getVisibility());
        } else {
            assertEquals(View.VISIBLE, view.findViewById(id).getVisibility());
            assertEquals(expected, text(view, id));
        }
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        View view = trackInfo(0);
        assertEquals("Low drone" + EOL + EOL + "Low Drone in A", text(view, R.id.title_text));
        assertShown(view, R.id.artist_text, "Deep Field");
        assertShown(view, R.id.album_text, "Long Drones");
        assertShown(view, R.id.year_text, "2024");
        assertShown(view, R.id.description_text, "A deep fifth held for ever");
        assertShown(view, R.id.shoutcast_text, null);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(latestDialog().isShowing());
        assertEquals("Wind drone" + EOL + EOL + "Wind Over the Ridge", text(trackInfo(2), R.id.title_text));
    }

    @Test
    public void trackInfoShowsTheShoutcastStatusOfTheLiveStream() throws Exception {
        startServer().setSongTitle("Deep hum");
        View view = trackInfo(3);
        assertEquals("Drone stream" + EOL + EOL + "Deep hum", text(view, R.id.title_text));
        String status = text(view, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is online"));
        assertTrue(status, status.contains("Bitrate: "));
        assertShown(view, R.id.description_text, "An endless drone, live");
        assertShown(view, R.id.artist_text, null);
    }

    /** A failed lookup (no status server, an asset gone) still opens the info with title and description. */
    @Test
    public void failedLookupShowsTitleAndDescription() throws Exception {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        adapter.getItem(3).uri = "http://localhost:8928/stream";
        View view = trackInfo(3);
        assertEquals("Drone stream", text(view, R.id.title_text));
        assertShown(view, R.id.shoutcast_text, null);
        assertShown(view, R.id.description_text, "An endless drone, live");

        adapter.getItem(1).uri = "gone.mp3";
        view = trackInfo(1);
        assertEquals("Mains hum", text(view, R.id.title_text));
        assertShown(view, R.id.year_text, null);
        assertShown(view, R.id.description_text, "Fifty cycles of buzz");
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
            clickContextItem(activity, 1, c[0]);
            List<Intent> started = startedFor(runStartedServices(audio), SetRingtoneService.class);
            assertEquals(1, started.size());
            assertEquals(c[1], started.get(0).getIntExtra("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_TYPE", -1));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, c[1]));
        }
        assertEquals(3, replies.size());
    }

    @Test
    public void withoutPermissionsTheRequestFlowRuns() throws Exception {
        allowSoundSettings(false);
        clickContextItem(activity, 0, ALARM);
        Dialog ask = latestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Still not allowed when the user comes back: nothing more is asked.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        clickContextItem(activity, 0, ALARM);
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
        assertEquals(RingtoneManager.TYPE_ALARM,
                started.get(0).getIntExtra("com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void liveStreamIsRefusedAsASound() throws Exception {
        allowSoundSettings(true);
        clickContextItem(activity, 3, RINGTONE);
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
        assertTrue(startedFor(runStartedServices(audio), SetRingtoneService.class).isEmpty());
    }

    @Test
    public void contextMenuSharesATrack() {
        clickContextItem(activity, 0, SHARE);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Low drone", share.getStringExtra(Intent.EXTRA_TEXT));
        clickContextItem(activity, 3, SHARE);
        assertEquals("Listening to Drone stream " + STREAM, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

package com.mivorio.dev804224.app927803;

import static com.mivorio.dev804224.app927803.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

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
 * Section Audio493941 (built from resources: two asset tones, a remote file, a live stream),
 * driven as a user does with a real AudioService and the stand-in web server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDialogs.class)
public class Audio493941Test {
    /** Context-menu groups the activity adds. */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;
    private static final String REMOTE = "http://localhost:8927/files/episode-2.mp3";
    private static final String RINGTONE_TYPE = "com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_TYPE";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private Audio493941 activity;

    @Before
    public void setUp() {
        startServer();
        registerMedia();
        audio = bindAudioService();
        activity = launch(Audio493941.class);
    }

    @Test
    public void listShowsTheSectionsTracks() throws Exception {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(4, recycler.getAdapter().getItemCount());
        String[] titles = { "A 440", "Test tone 1 kHz", "Tone sweep", "Tone stream" };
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
        assertNowPlaying(audio, activity, "A 440", true);
        assertEquals("0:10", text(window(activity), R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        idleFor(2000);
        assertEquals("0:02", text(window(activity), R.id.time_current));
        assertEquals(2000, seekBar.getProgress(), 100);

        tap(audio, activity.findViewById(R.id.pause));
        assertNowPlaying(audio, activity, "A 440", false);
        assertTrue(audio.isPaused());
        tap(audio, activity.findViewById(R.id.play));
        assertNowPlaying(audio, activity, "A 440", true);

        tap(audio, activity.findViewById(R.id.next));
        assertNowPlaying(audio, activity, "Test tone 1 kHz", true);
        tap(audio, activity.findViewById(R.id.prev));
        assertNowPlaying(audio, activity, "A 440", true);

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        idle();
        assertEquals(4000, audio.getPosition());
        assertEquals(4000, seekBar.getProgress());
        assertEquals("0:04", text(window(activity), R.id.time_current));
    }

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

        Audio493941 again = launch(Audio493941.class);
        menu = optionsMenu(again);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, audio.getPlaylistOrder());
        again.findViewById(R.id.indicator_shuffle).performClick();
        again.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu(launch(Audio493941.class)).findItem(R.id.shuffle_mode_off).isChecked());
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

    /** Next plays the track of the row below and wraps round when all tracks repeat. */
    @Test
    public void nextFollowsTheRowsAndRepeat() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        tap(audio, row(activity, 3));
        assertNowPlaying(audio, activity, "Tone stream", true);
        tap(audio, activity.findViewById(R.id.next));
        assertNowPlaying(audio, activity, "A 440", true);

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        int current = audio.getPlaylist().getCurrentIndex();
        for (int i = 1; i <= 4; i++) {
            String shown = text(row(activity, (current + i) % 4), R.id.row_title);
            tap(audio, activity.findViewById(R.id.next));
            assertNowPlaying(audio, activity, shown, true);
        }
    }

    @Test
    public void optionsMenuShareStopAndGoToCurrentTrack() throws Exception {
        tap(audio, row(activity, 2));
        assertNowPlaying(audio, activity, "Tone sweep", true);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone sweep " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));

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

    @Test
    public void trackInfoOfAssetAndRemoteTracks() throws Exception {
        assertTitleAndDescription(trackInfo(0), "A 440", "Concert pitch for tuning");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(latestDialog().isShowing());
        assertTitleAndDescription(trackInfo(2), "Tone sweep", "A falling sweep, from the web");
    }

    @Test
    public void trackInfoShowsTheShoutcastStatusOfTheLiveStream() throws Exception {
        startServer().setSongTitle("Tone at noon");
        View view = trackInfo(3).getWindow().getDecorView();
        assertEquals("Tone stream" + System.lineSeparator() + System.lineSeparator() + "Tone at noon", text(view, R.id.title_text));
        String status = text(view, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is online"));
        assertTrue(status, status.contains("Bitrate: "));
        assertEquals("Tones without end, live", text(view, R.id.description_text));
        assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
    }

    /** A missing asset and a stream without a status page: the info dialog falls back to title and description. */
    @Test
    public void failedLookupsShowTitleAndDescription() throws Exception {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        adapter.getItem(1).uri = "missing.mp3";
        assertTitleAndDescription(trackInfo(1), "Test tone 1 kHz", "The classic line-up tone");
        adapter.getItem(3).uri = "http://localhost:1/stream";
        assertTitleAndDescription(trackInfo(3), "Tone stream", "Tones without end, live");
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
            assertEquals(c[1], started.get(0).getIntExtra(RINGTONE_TYPE, -1));
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, c[1]) != null);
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
        assertEquals(RingtoneManager.TYPE_ALARM, startedFor(runStartedServices(audio), SetRingtoneService.class).get(0).getIntExtra(RINGTONE_TYPE, -1));
    }

    @Test
    public void liveStreamIsRefusedAsASound() throws Exception {
        allowSoundSettings(true);
        clickContextItem(activity, 3, NOTIFICATION);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertTrue(startedFor(runStartedServices(audio), SetRingtoneService.class).isEmpty());
    }

    @Test
    public void contextMenuSharesATrack() {
        clickContextItem(activity, 2, SHARE);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Tone sweep " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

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
 * Section Audio493166 (built from resources: two asset tracks, a remote file, a live stream),
 * driven as a user does with a real AudioService and the stand-in web server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDialogs.class)
public class Audio493166Test {
    /** Context-menu groups the activity adds. */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;
    private static final String REMOTE = "http://localhost:8927/files/episode-1.mp3";
    private static final String TYPE_EXTRA = "com.mivorio.dev804224.app927803.SetRingtoneService.RINGTONE_TYPE";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private Audio493166 activity;

    @Before
    public void setUp() {
        startServer();
        registerMedia();
        audio = bindAudioService();
        activity = launch(Audio493166.class);
    }

    @Test
    public void listShowsTheSectionsTracks() throws Exception {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(4, recycler.getAdapter().getItemCount());
        String[] titles = { "Station ident", "Tuning in", "Last night on air", "Radio live" };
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
        assertNowPlaying(audio, activity, "Station ident", true);
        assertEquals("0:10", text(window(activity), R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        idleFor(2000);
        assertEquals("0:02", text(window(activity), R.id.time_current));
        assertEquals(2000, seekBar.getProgress(), 100);

        tap(audio, activity.findViewById(R.id.pause));
        assertNowPlaying(audio, activity, "Station ident", false);
        assertTrue(audio.isPaused());
        tap(audio, activity.findViewById(R.id.play));
        assertNowPlaying(audio, activity, "Station ident", true);

        tap(audio, activity.findViewById(R.id.next));
        assertNowPlaying(audio, activity, "Tuning in", true);
        tap(audio, activity.findViewById(R.id.prev));
        assertNowPlaying(audio, activity, "Station ident", true);

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        idle();
        assertEquals(4000, audio.getPosition());
        assertEquals(4000, seekBar.getProgress());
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

        Audio493166 again = launch(Audio493166.class);
        menu = optionsMenu(again);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, audio.getPlaylistOrder());
        assertTrue(optionsMenu(launch(Audio493166.class)).findItem(R.id.shuffle_mode_off).isChecked());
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

    /** With all tracks repeating, next after the last track plays the first. */
    @Test
    public void nextWrapsRoundWhenAllRepeat() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        tap(audio, row(activity, 3));
        tap(audio, activity.findViewById(R.id.next));
        assertNowPlaying(audio, activity, "Station ident", true);
    }

    @Test
    public void optionsMenuShareStopAndGoToCurrentTrack() throws Exception {
        tap(audio, row(activity, 2));
        assertNowPlaying(audio, activity, "Last night on air", true);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Last night on air " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));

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
    public void trackInfoOfAssetAndRemoteTracks() throws Exception {
        Dialog info = trackInfoDialog(activity, 0, false);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertTitleAndDescription(info, "Station ident", "The jingle between programmes");
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(info.isShowing());
        assertTitleAndDescription(trackInfoDialog(activity, 2, false), "Last night on air", "A recording of the late programme");
    }

    @Test
    public void trackInfoShowsTheShoutcastStatusOfTheLiveStream() throws Exception {
        startServer().setSongTitle("Late news");
        View view = trackInfoDialog(activity, 3, false).getWindow().getDecorView();
        assertEquals("Radio live" + System.lineSeparator() + System.lineSeparator() + "Late news", text(view, R.id.title_text));
        String status = text(view, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is online"));
        assertTrue(status, status.contains("Bitrate: "));
        assertEquals("The station, streaming now", text(view, R.id.description_text));
        assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
    }

    /** Failed lookups close the progress dialog with this section's own toasts; a bad stream is not asked again. */
    @Test
    public void failedLookupsEndWithTheirToasts() throws Exception {
        item(activity, 2).uri = "http://localhost:8927/files/missing.mp3";
        assertNull(trackInfoDialog(activity, 2, false));
        assertEquals("Error downloading the track info", ShadowToast.getTextOfLatestToast());

        item(activity, 0).uri = "missing.mp3";
        assertNull(trackInfoDialog(activity, 0, false));
        assertEquals("The track was not found", ShadowToast.getTextOfLatestToast());

        item(activity, 3).uri = "http://localhost:1/stream";
        assertNull(trackInfoDialog(activity, 3, false));
        assertEquals("Error downloading the stream status", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The same stream again: no lookup, the dialog opens at once with title and description.
        clickContextItem(activity, 3, TRACK_INFO);
        idle();
        assertTitleAndDescription(latestDialog(), "Radio live", "The station, streaming now");
        assertNull(ShadowToast.getTextOfLatestToast());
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
            assertEquals(c[1], started.get(0).getIntExtra(TYPE_EXTRA, -1));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, c[1]));
        }
        assertEquals(3, replies.size());
    }

    @Test
    public void withoutPermissionsTheRequestFlowRuns() throws Exception {
        allowSoundSettings(false);
        clickContextItem(activity, 0, NOTIFICATION);
        Dialog ask = latestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Still not allowed when the user comes back: nothing more is asked.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        clickContextItem(activity, 0, NOTIFICATION);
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
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.get(0).getIntExtra(TYPE_EXTRA, -1));
    }

    /** Storage refused before: the explanation comes first, and OK asks the system with the sound type as code. */
    @Test
    public void storageRationaleAsksAfterOk() throws Exception {
        allowSoundSettings(true);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        clickContextItem(activity, 1, ALARM);
        Dialog ask = latestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ALARM, request.requestCode);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(RingtoneManager.TYPE_ALARM, startedFor(runStartedServices(audio), SetRingtoneService.class).get(0).getIntExtra(TYPE_EXTRA, -1));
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
        clickContextItem(activity, 2, SHARE);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Last night on air " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

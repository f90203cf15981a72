/*
 * Drives the Audio494019 screen through the shared SectionTest harness, whose inherited tests use
 * the rows named in the constructor: asset row 0, remote file row 2 and live row 3. The tests
 * check the share and stop menu items and the track-info dialog for asset, remote and live items.
 * They also check the fallback when a lookup fails, and that a stream recorded in the activity's
 * lastBadHtml field is not asked again. The last test runs the ringtone flow: the write-settings
 * screen first, then the storage permission, and only after both does SetRingtoneService start.
 * Several tests change an adapter item's uri directly, so the next dialog lookup fails or reaches
 * a different address.
 */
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
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Section Audio494019 (built from resources: two asset signals, a remote file, a live stream),
 * driven as a user does with a real AudioService and the stand-in web server.
 */
public class Audio494019Test extends SectionTest<Audio494019> {
    /**
     * The web row's address; shared text puts it after the track title, separated by a space.
     */
    private static final String REMOTE = "http://localhost:8927/files/episode-3.mp3";

    public Audio494019Test() {
        // The titles are the expected rows in list order. The role fields set below tell the
        // inherited tests which row to use for each kind of source; other roles keep the harness's
        // values.
        super(Audio494019.class, "Time signal", "Call sign", "Signal log", "Beacon");
        webRow = 2;
        webUri = REMOTE;
        assetRow = 0;
        liveRow = 3;
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so each call returns the
     * share intent caused by its own click.
     */
    private String sharedText() {
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Share names what plays; with nothing playing, the list's current track; with none, the app. */
    @Override
    @Test
    public void optionsMenuShareStopAndGoToCurrentTrack() throws Exception {
        // Nothing has played and no track is current, so the text names only the app.
        assertEquals("Listening to Mivorio Audio", sharedText());
        tap(audio, row(activity, 2));
        assertNowPlaying(audio, activity, "Signal log", true);
        // Once a track plays, the text is "Listening to " plus its title, a space and its uri.
        assertEquals("Listening to Signal log " + REMOTE, sharedText());

        // The stop action reaches the service as a start intent, so it takes effect only once
        // runStartedServices has run it.
        shadowOf(activity).clickMenuItem(R.id.stop);
        runStartedServices(audio);
        assertTrue(audio.isStopped());
        assertEquals("", text(window(activity), R.id.track_title));
        assertEquals("0:00", text(window(activity), R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Stopping clears the title and time shown, but the list still has a current track, so
        // share keeps naming it.
        assertEquals("Listening to Signal log " + REMOTE, sharedText());

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With the player stopped there is nothing to scroll to, so only a toast appears.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    /** Title, artist, album, year, Shoutcast status and description shown; null for a hidden part. */
    private static void assertInfo(Dialog info, String... expected) {
        // expected must hold six entries in the order of ids, or the loop throws. A null entry
        // means that part must be GONE, and its text is not compared.
        View view = info.getWindow().getDecorView();
        int[] ids = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text };
        for (int i = 0; i < ids.length; i++) {
            View part = view.findViewById(ids[i]);
            assertEquals(expected[i] == null ? View.GONE : View.VISIBLE, part.getVisibility());
            if (expected[i] != null) {
                assertEquals(expected[i], text(view, ids[i]));
            }
        }
    }

    @Test
    public void trackInfoShowsTheTagsOfAssetAndRemoteTracks() throws Exception {
        // A progress dialog is shown while the tags are read, and the info dialog is returned
        // after it.
        Dialog info = trackInfoDialog(activity, 0, false);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        // For a file the Shoutcast part stays hidden (null) and the description comes from the
        // playlist.
        assertInfo(info, "Six Pips Time Signal", "Signal Corps Audio", "Signals and Beacons", "2017", null, "The pips on the hour");
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(info.isShowing());
        // The remote row's tags are read from the file that the stub server returns.
        assertInfo(trackInfoDialog(activity, 2, false), "Episode 3: Night Shift", "Stub Radio Hosts", "The Stub Podcast", "2024", null,
                "The night log, from the web");
    }

    @Test
    public void trackInfoShowsTheShoutcastStatusOfTheLiveStream() throws Exception {
        // The song title is set on the server before the lookup, so the status page already
        // reports it.
        startServer().setSongTitle("Midnight beacon");
        View view = trackInfoDialog(activity, 3, false).getWindow().getDecorView();
        String eol = System.lineSeparator();
        // The title part joins the playlist title and the stream's song title with one blank line
        // between, using the platform line separator.
        assertEquals("Beacon" + eol + eol + "Midnight beacon", text(view, R.id.title_text));
        String status = text(view, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is online"));
        assertTrue(status, status.contains("Bitrate: "));
        assertEquals("A beacon that never stops, live", text(view, R.id.description_text));
        assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
    }

    /** A failed lookup still shows the playlist's own title and description. */
    @Test
    public void failedLookupsFallBackToThePlaylistDetails() throws Exception {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // An asset name that does not exist: the lookup fails and only the playlist's title and
        // description remain visible.
        adapter.getItem(0).uri = "missing.mp3";
        assertInfo(trackInfoDialog(activity, 0, false), "Time signal", null, null, null, null, "The pips on the hour");
        adapter.getItem(2).uri = "http://localhost:8927/files/missing.mp3";
        assertInfo(trackInfoDialog(activity, 2, false), "Signal log", null, null, null, null, "The night log, from the web");
    }

    /** A stream whose status page failed is marked bad: title and description show, and it is not asked again. */
    @Test
    public void failedStatusLookupIsNotRepeated() throws Exception {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        String live = adapter.getItem(3).uri;
        // The status lookup at this address fails, and the activity stores the failing uri in
        // lastBadHtml, as asserted below.
        adapter.getItem(3).uri = "http://localhost:1/stream";
        assertInfo(trackInfoDialog(activity, 3, false), "Beacon", null, null, null, null, "A beacon that never stops, live");
        assertEquals("http://localhost:1/stream", activity.lastBadHtml);
        // The real stream, marked as after such a failure: its (working) status page is not asked.
        adapter.getItem(3).uri = live;
        // With the real uri already marked bad, the activity skips its status page. The result
        // then matches the failure case even though the server would answer.
        activity.lastBadHtml = live;
        assertInfo(trackInfoDialog(activity, 3, false), "Beacon", null, null, null, null, "A beacon that never stops, live");
    }

    /** Answers the pending storage-permission request the way the system does (through the activity's result). */
    private void answerPermissionRequest(int result) {
        // Robolectric records requestPermissions as an activity started for result. Its intent
        // carries the asked names under the extra read here.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, names[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting before the result is delivered makes a later permission check in the
            // activity agree with the result array.
            shadowOf(app).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result }));
    }

    /** Here the storage permission is asked and answered through the activity's result. */
    @Override
    @Test
    public void withoutPermissionsTheRequestFlowRuns() throws Exception {
        // With writing settings refused, the alarm item first shows the explaining dialog rather
        // than setting anything.
        allowSoundSettings(false);
        clickContextItem(activity, 0, ALARM);
        Dialog ask = latestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the manage-write-settings screen for this app's own package.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        // Still not allowed when the user comes back: nothing more is asked.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // The user came back without allowing it, so no storage permission request follows.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Allowed on the settings screen: storage is asked next; refused, nothing is set.
        clickContextItem(activity, 0, ALARM);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Second round: settings become allowed before the result arrives, and storage is denied.
        settings = shadowOf(activity).getNextStartedActivityForResult();
        allowSoundSettings(true);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The denied answer ends the flow, so no SetRingtoneService intent is started.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertTrue(startedFor(runStartedServices(audio), SetRingtoneService.class).isEmpty());

        // Asked again and granted: the alarm sound is set.
        clickContextItem(activity, 0, ALARM);
        // Write settings is already allowed, so the alarm item goes straight to the storage
        // request with no dialog to click.
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        List<Intent> started = startedFor(runStartedServices(audio), SetRingtoneService.class);
        // The first SetRingtoneService intent carries the alarm type; -1 is the default returned
        // when the extra is missing.
        assertEquals(RingtoneManager.TYPE_ALARM, started.get(0).getIntExtra(RINGTONE_TYPE, -1));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}

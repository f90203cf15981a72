package com.mivorio.dev804224.app927803;

import static com.mivorio.dev804224.app927803.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Section Audio493912 (expandable: a podcast feed of the stand-in web server, then two asset cues),
 * driven as a user does with a real AudioService, the section's PlaylistManager and the web server.
 */
public class Audio493912Test extends SectionTest<Audio493912> {
    private static final String MANAGER = "com.mivorio.dev804224.app927803.Audio493912.PlaylistManager.action.";
    private static final String[] TITLES = { "Episode 1: First Light", "Episode 2: High Noon", "Episode 3: Night Shift",
            "Opening remarks", "Intermission" };

    /** What the first start asked of the services. */
    private List<Intent> started;

    public Audio493912Test() {
        super(Audio493912.class, TITLES);
        expandable = true;
        playRow = 3;
        webRow = 1;
        webUri = "http://localhost:8927/files/episode-2.mp3";
        assetRow = 3;
        permissionGroup = RINGTONE;
    }

    @After
    public void tearDown() {
        closeLaunched();
    }

    @Before
    public void runManager() throws Exception {
        started = runStartedServices(audio);
    }

    @Override
    protected Audio493912 again() throws Exception {
        Audio493912 again = launch(Audio493912.class);
        runStartedServices(audio);
        return again;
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

}

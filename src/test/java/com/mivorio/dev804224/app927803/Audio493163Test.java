package com.mivorio.dev804224.app927803;

import static com.mivorio.dev804224.app927803.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Section Audio493163 (expandable: a podcast feed from the stand-in web server, then two asset
 * tracks), driven as a user does with a real AudioService and its PlaylistManager.
 */
public class Audio493163Test extends SectionTest<Audio493163> {
    private static final String PM = "com.mivorio.dev804224.app927803.PlaylistManager.extra.";
    private static final String[] TITLES = { "Episode 1: First Light", "Episode 2: High Noon", "Episode 3: Night Shift",
            "Welcome", "Sign-off" };

    /** What the first start asked of the services (the manager's LOAD, then its EXPAND). */
    private List<Intent> started;

    public Audio493163Test() {
        super(Audio493163.class, TITLES);
        expandable = true;
        playRow = 2;
        webRow = 1;
        webUri = "http://localhost:8927/files/episode-2.mp3";
        assetRow = 3;
    }

    @Before
    public void runManager() throws Exception {
        started = runStartedServices(audio);
    }

    @Override
    protected Audio493163 again() throws Exception {
        Audio493163 again = launch(Audio493163.class);
        runStartedServices(audio);
        return again;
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
}

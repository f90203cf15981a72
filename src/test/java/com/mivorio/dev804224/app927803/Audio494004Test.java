package com.mivorio.dev804224.app927803;

import static com.mivorio.dev804224.app927803.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Section Audio494004 (expandable: a podcast feed of three episodes, then two asset tunes), driven
 * as a user does with a real AudioService, its playlist manager and the stand-in web server.
 */
public class Audio494004Test extends SectionTest<Audio494004> {
    private static final String PM = "com.mivorio.dev804224.app927803.Audio494004.PlaylistManager.action.";
    private static final String[] TITLES = { "Episode 1: First Light", "Episode 2: High Noon", "Episode 3: Night Shift",
            "Theme tune", "Closing credits" };

    private List<Intent> started;

    public Audio494004Test() {
        super(Audio494004.class, TITLES);
        expandable = true;
        playRow = 3;
        webRow = 1;
        webUri = "http://localhost:8927/files/episode-2.mp3";
        assetRow = 4;
    }

    @Before
    public void runManager() throws Exception {
        started = runStartedServices(audio);
    }

    @After
    public void tearDown() {
        closeLaunched();
    }

    /** A new instance of the screen, the open one closed first (so its receivers go). */
    @Override
    protected Audio494004 again() throws Exception {
        closeLaunched();
        Audio494004 again = launch(Audio494004.class);
        runStartedServices(audio);
        return again;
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

        closeLaunched();
        Audio494004 again = launch(Audio494004.class);
        List<String> actions = actions(runStartedServices(audio));
        assertTrue(actions.contains(PM + "LOAD"));
        assertFalse(actions.contains(PM + "EXPAND"));
        assertRows(again, TITLES);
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
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        tap(audio, row(activity, 0));
        tap(audio, activity.findViewById(R.id.next));
        String playing = audio.getCurrentItem().title;
        shadowOf(activity).clickMenuItem(R.id.refresh);
        runStartedServices(audio);
        assertEquals(playing, audio.getPlaylist().getCurrentItem().title);
        assertNowPlaying(audio, activity, playing, true);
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
}

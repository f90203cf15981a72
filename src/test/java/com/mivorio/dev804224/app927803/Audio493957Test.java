/*
 * Runs the shared section tests on Audio493957, whose only network row is the live stream, so the
 * web and live rows are both row 3 and the web URI is the stream. Added tests play the stream,
 * make its playback fail by registering an IOException for its data source, and read the info
 * dialog through assertShown, which checks a view's visibility and text together.
 */
package com.mivorio.dev804224.app927803;

import static com.mivorio.dev804224.app927803.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Section Audio493957 (built from resources: three asset drones and a live stream),
 * driven as a user does with a real AudioService and the stand-in web server.
 */
public class Audio493957Test extends SectionTest<Audio493957> {
    /**
     * Serves as the row's URI and as the data-source key the player failure is registered under.
     */
    private static final String STREAM = "http://localhost:8927/stream";
    /**
     * Info titles join the row title and the tag or song title with two of these, leaving a blank
     * line.
     */
    private static final String EOL = System.lineSeparator();

    public Audio493957Test() {
        super(Audio493957.class, "Low drone", "Mains hum", "Wind drone", "Drone stream");
        webRow = 3;
        webUri = STREAM;
        assetRow = 0;
        liveRow = 3;
    }

    /** The live stream plays from the stand-in server like any track. */
    @Test
    public void tapPlaysTheLiveStream() throws Exception {
        tap(audio, row(activity, 3));
        assertNowPlaying(audio, activity, "Drone stream", true);
        // Confirms the current item is the stream row, by its URI.
        assertEquals(STREAM, audio.getCurrentItem().uri);
    }

    /** Besides the stream, an asset track is shared by its title. */
    @Override
    @Test
    public void optionsMenuShareStopAndGoToCurrentTrack() throws Exception {
        super.optionsMenuShareStopAndGoToCurrentTrack();
        // Row 2 is an asset, so the shared text uses its title.
        tap(audio, row(activity, 2));
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Wind drone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A stream the player cannot open: playback stops and the title tells so. */
    @Test
    public void unplayableStreamShowsTheError() throws Exception {
        // Registered before the tap, since ShadowMediaPlayer throws it when that data source is
        // set on the player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("no stream"));
        tap(audio, row(activity, 3));
        assertTrue(audio.isStopped());
        // The track title shows the unable-to-play message with the row's title, and the play
        // button is visible again.
        assertEquals(app.getString(R.string.audio_unable_to_play, "Drone stream"), text(window(activity), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /** The view of the info dialog trackInfoDialog opens for a row, which must show. */
    private View trackInfo(int position) throws Exception {
        Dialog info = trackInfoDialog(activity, position, true);
        assertNotNull(info);
        return info.getWindow().getDecorView();
    }

    /**
     * A null expected value means the view must be GONE; otherwise it must be VISIBLE with that
     * text, so hidden views holding stale text still fail.
     */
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
        // An asset has no Shoutcast status, so that view stays hidden.
        assertShown(view, R.id.shoutcast_text, null);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(latestDialog().isShowing());
        // Row 2's dialog carries its own title tag after the first one closed.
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
        // A stream shows no artist field.
        assertShown(view, R.id.artist_text, null);
    }

    /** A failed lookup (no status server, an asset gone) still opens the info with title and description. */
    @Test
    public void failedLookupShowsTitleAndDescription() throws Exception {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // A stream URI whose status lookup fails; the dialog still opens.
        adapter.getItem(3).uri = "http://localhost:8928/stream";
        View view = trackInfo(3);
        // No song title, so the title is the row title alone, without the blank line.
        assertEquals("Drone stream", text(view, R.id.title_text));
        assertShown(view, R.id.shoutcast_text, null);
        assertShown(view, R.id.description_text, "An endless drone, live");

        // An asset name that does not exist, so its tags cannot be read.
        adapter.getItem(1).uri = "gone.mp3";
        view = trackInfo(1);
        assertEquals("Mains hum", text(view, R.id.title_text));
        assertShown(view, R.id.year_text, null);
        assertShown(view, R.id.description_text, "Fifty cycles of buzz");
    }
}

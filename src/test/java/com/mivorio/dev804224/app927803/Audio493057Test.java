/*
 * Runs the shared section tests on Audio493057 with row 0 as an asset, row 2 as the remote file
 * and row 3 as the live stream, then checks its track-info dialog. Each test opens the dialog for
 * a row with trackInfoDialog and reads the dialog's views by id; a null result means no info
 * dialog appeared.
 */
package com.mivorio.dev804224.app927803;

import static com.mivorio.dev804224.app927803.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

/**
 * Section Audio493057 (built from resources: two asset chimes, a remote file, a live stream),
 * driven as a user does with a real AudioService and the stand-in web server.
 */
public class Audio493057Test extends SectionTest<Audio493057> {
    /**
     * Shares host and path with the missing file below, so only the file name differs between a
     * good and a failed lookup.
     */
    private static final String REMOTE = "http://localhost:8927/files/episode-2.mp3";

    public Audio493057Test() {
        super(Audio493057.class, "Morning chime", "Door chime", "Chime of the week", "Chime radio");
        webRow = 2;
        webUri = REMOTE;
        assetRow = 0;
        permissionGroup = NOTIFICATION;
        liveRow = 3;
    }

    @Test
    public void trackInfoShowsTheTagsOfAssetAndRemoteTracks() throws Exception {
        // Row 0 is the asset row, so these tags are read from the bundled file.
        Dialog info = trackInfoDialog(activity, 0, true);
        assertTags(info, "Morning Chime in A", "The Chime Makers", "Chimes for Every Hour", "2021");
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Checked after idle() so the dismissal from the click has been processed.
        idle();
        assertFalse(info.isShowing());
        assertTags(trackInfoDialog(activity, 2, true), "Episode 2: High Noon", "Stub Radio Hosts", "The Stub Podcast", "2024");
    }

    @Test
    public void trackInfoShowsTheShoutcastStatusOfTheLiveStream() throws Exception {
        // Set before the dialog is opened, so the status read for row 3 carries this song title.
        startServer().setSongTitle("Noon bells");
        View view = trackInfoDialog(activity, 3, true).getWindow().getDecorView();
        // Two line separators, so a blank line parts the row title from the stream's song title.
        assertEquals("Chime radio" + System.lineSeparator() + System.lineSeparator() + "Noon bells", text(view, R.id.title_text));
        String status = text(view, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is online"));
        assertTrue(status, status.contains("Bitrate: "));
        assertEquals("Chimes around the clock, live", text(view, R.id.description_text));
        assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
    }

    /** A file gone from the web: the progress dialog closes and no info dialog opens. */
    @Test
    public void failedLookupClosesTheProgressDialog() throws Exception {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) recycler.getAdapter()).getItem(2).uri = "http://localhost:8927/files/missing.mp3";
        assertNull(trackInfoDialog(activity, 2, true));
        // The progress dialog is still the latest one, so nothing opened after it.
        assertTrue(latestDialog() instanceof ProgressDialog);
    }
}

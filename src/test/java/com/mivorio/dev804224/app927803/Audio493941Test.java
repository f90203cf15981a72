package com.mivorio.dev804224.app927803;

import static com.mivorio.dev804224.app927803.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Section Audio493941 (built from resources: two asset tones, a remote file, a live stream),
 * driven as a user does with a real AudioService and the stand-in web server.
 */
public class Audio493941Test extends SectionTest<Audio493941> {
    private static final String REMOTE = "http://localhost:8927/files/episode-2.mp3";

    public Audio493941Test() {
        super(Audio493941.class, "A 440", "Test tone 1 kHz", "Tone sweep", "Tone stream");
        webRow = 2;
        webUri = REMOTE;
        assetRow = 0;
        liveRow = 3;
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
}

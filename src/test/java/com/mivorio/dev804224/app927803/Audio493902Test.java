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

import org.junit.Test;

/**
 * Section Audio493902 (built from resources: three asset bells and a remote file), driven as a user
 * does with a real AudioService and the stand-in web server.
 */
public class Audio493902Test extends SectionTest<Audio493902> {
    public Audio493902Test() {
        super(Audio493902.class, "Church bell", "Bicycle bell", "Ship bell", "Harbour bells");
        webRow = 3;
        webUri = "http://localhost:8927/files/episode-3.mp3";
        assetRow = 1;
    }

    /** The remote row also shows its description. */
    @Override
    @Test
    public void listShowsTheSectionsTracks() throws Exception {
        super.listShowsTheSectionsTracks();
        assertEquals("Bells across the water, from the web", text(row(activity, 3), R.id.row_description));
    }

    @Test
    public void trackInfoOfAssetAndRemoteTracks() throws Exception {
        Dialog info = trackInfoDialog(activity, 0, true);
        assertTitleAndDescription(info, "Church bell", "A single low stroke");
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(info.isShowing());
        assertTitleAndDescription(trackInfoDialog(activity, 3, true), "Harbour bells", "Bells across the water, from the web");
    }

    /** A remote file gone from the web still ends in the info dialog; an asset that can't be opened closes the progress. */
    @Test
    public void failedLookupsEndAsTheCodeSays() throws Exception {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        adapter.getItem(3).uri = "http://localhost:8927/files/missing.mp3";
        Dialog info = trackInfoDialog(activity, 3, true);
        assertTitleAndDescription(info, "Harbour bells", "Bells across the water, from the web");
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        adapter.getItem(1).uri = "missing.mp3";
        assertNull(trackInfoDialog(activity, 1, true));
        assertTrue(latestDialog() instanceof ProgressDialog);
    }
}

/*
 * Runs the shared section tests on Audio493166, with row 0 as an asset, row 2 as the remote file
 * and row 3 as the live stream, and adds checks of its track-info dialog and storage permission.
 * Info tests open a row's dialog and read its views; the failure test breaks row URIs one at a
 * time to see each lookup's own toast, and the permission test walks the rationale dialog through
 * to the intent that starts SetRingtoneService.
 */
package com.mivorio.dev804224.app927803;

import static com.mivorio.dev804224.app927803.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Section Audio493166 (built from resources: two asset tracks, a remote file, a live stream),
 * driven as a user does with a real AudioService and the stand-in web server.
 */
public class Audio493166Test extends SectionTest<Audio493166> {
    /** The context-menu group that opens the track info. */
    private static final int TRACK_INFO = 6;
    private static final String REMOTE = "http://localhost:8927/files/episode-1.mp3";

    public Audio493166Test() {
        super(Audio493166.class, "Station ident", "Tuning in", "Last night on air", "Radio live");
        webRow = 2;
        webUri = REMOTE;
        assetRow = 0;
        permissionGroup = NOTIFICATION;
        liveRow = 3;
    }

    @Test
    public void trackInfoOfAssetAndRemoteTracks() throws Exception {
        Dialog info = trackInfoDialog(activity, 0, false);
        // getShownDialogs lists every dialog shown so far, so this passes even though the progress
        // dialog has already closed.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertTitleAndDescription(info, "Station ident", "The jingle between programmes");
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(info.isShowing());
        assertTitleAndDescription(trackInfoDialog(activity, 2, false), "Last night on air", "A recording of the late programme");
    }

    @Test
    public void trackInfoShowsTheShoutcastStatusOfTheLiveStream() throws Exception {
        // Set before the dialog is opened, so the status read for row 3 carries this song title.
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
        // A remote file the server lacks: the download of the tags fails.
        item(activity, 2).uri = "http://localhost:8927/files/missing.mp3";
        assertNull(trackInfoDialog(activity, 2, false));
        assertEquals("Error downloading the track info", ShadowToast.getTextOfLatestToast());

        // A name with no matching asset: the file is not found.
        item(activity, 0).uri = "missing.mp3";
        assertNull(trackInfoDialog(activity, 0, false));
        assertEquals("The track was not found", ShadowToast.getTextOfLatestToast());

        // A stream URI whose status cannot be fetched; this failure also marks the stream, as the
        // retry below shows.
        item(activity, 3).uri = "http://localhost:1/stream";
        assertNull(trackInfoDialog(activity, 3, false));
        assertEquals("Error downloading the stream status", ShadowToast.getTextOfLatestToast());
        // Cleared so that a null latest toast at the end proves the retry raised none.
        ShadowToast.reset();
        // The same stream again: no lookup, the dialog opens at once with title and description.
        clickContextItem(activity, 3, TRACK_INFO);
        idle();
        assertTitleAndDescription(latestDialog(), "Radio live", "The station, streaming now");
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Storage refused before: the explanation comes first, and OK asks the system with the sound type as code. */
    @Test
    public void storageRationaleAsksAfterOk() throws Exception {
        allowSoundSettings(true);
        // Refused with a rationale due, so the explanation dialog must come first.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Asks to set row 1 as the alarm sound; ALARM is both the context-menu group and, as
        // checked below, the permission request code.
        clickContextItem(activity, 1, ALARM);
        Dialog ask = latestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
        // With a rationale due, nothing is requested until the user accepts the explanation.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ALARM, request.requestCode);
        // Hands the activity a granted result, as the system would after the user agrees.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        // The -1 default makes a missing extra fail; the service intent must carry the alarm
        // ringtone type.
        assertEquals(RingtoneManager.TYPE_ALARM, startedFor(runStartedServices(audio), SetRingtoneService.class).get(0).getIntExtra(RINGTONE_TYPE, -1));
    }
}

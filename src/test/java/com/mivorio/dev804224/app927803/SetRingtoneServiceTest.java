/*
 * Runs SetRingtoneService the way a section would start it, but synchronously. Each call to set()
 * builds an intent carrying the item, the playlist folder and a sound type, and calls
 * onHandleIntent on the test thread. It then idles the main looper so that the service's local
 * broadcast reaches the receiver registered in setUp. Asset and remote items are checked for all
 * three sound types against the default sound, its media row and the copied file's bytes. A live
 * item and a missing file must both answer ERROR and leave no media row and no default ringtone
 * behind.
 */
package com.mivorio.dev804224.app927803;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService through its intent, as the sections start it (section 493057: asset, asset, remote, live). */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra key and reply action starts with P, so cutting P.length() characters off a reply
     * action leaves just "RINGTONE_SET" or "ERROR".
     */
    private static final String P = "com.mivorio.dev804224.app927803.SetRingtoneService.";
    /**
     * TYPES and FOLDERS are parallel by index: the copy for TYPES[i] must land in FOLDERS[i], so
     * reordering one array means reordering the other.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order and never cleared; set() reads only the last entry.
     */
    private final List<String> replies = new ArrayList<>();
    private Playlist playlist;

    @Before
    public void setUp() {
        // One receiver catches both outcomes, so each call to set() yields exactly one recorded
        // reply to inspect.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        // The folder is set before the tracks are added and built; the same string is later sent
        // as AUDIO_FOLDER and used to open asset files.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
        expander.folder = "Audio493057/playlist_927803_804224_493057";
        playlist = expander.withTracks(ctx, R.array.Audio493057_track_files, R.array.Audio493057_track_titles,
                R.array.Audio493057_track_descriptions, R.array.Audio493057_track_types).build();
    }

    private String set(AudioItem item, int type) {
        Intent intent = new Intent(ctx, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the work on the test thread instead of the
        // IntentService worker, so the copy and the settings write are done when the call returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // The reply broadcast is delivered through the main looper; without this idle the receiver
        // has not run yet, and replies may be empty or hold the previous call's answer.
        shadowOf(Looper.getMainLooper()).idle();
        // If the service sent nothing, this returns an older reply, or throws when the list is
        // still empty.
        return replies.get(replies.size() - 1);
    }

    /** Sets the item as each kind of sound and checks the default, its media row and the copy in the public folder. */
    private void setsEveryType(AudioItem item, byte[] bytes) throws Exception {
        for (int i = 0; i < TYPES.length; i++) {
            // Worked case: with i = 1 (notification), only IS_NOTIFICATION must be 1, while
            // IS_RINGTONE and IS_ALARM must be 0.
            assertEquals("RINGTONE_SET", set(item, TYPES[i]));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(ctx, TYPES[i]);
            try (Cursor row = ctx.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(item.title, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                assertEquals(i == 0 ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
                assertEquals(i == 1 ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
                assertEquals(i == 2 ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
                File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                assertEquals(FOLDERS[i], copy.getParentFile().getName());   // the media store's public folder of that kind
                // The display name is the item URI's last segment, for example "episode-2.mp3" for
                // the remote item.
                assertEquals(Uri.parse(item.uri).getLastPathSegment(), row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
                // A byte-for-byte comparison shows the copy is an exact, unaltered copy of the
                // source.
                assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
            }
        }
    }

    @Test
    public void setsAnAssetAsEachSound() throws Exception {
        // Index 0 is an asset. Its uri is a file name relative to the playlist folder, which is
        // why the next line joins the two with "/".
        AudioItem asset = playlist.getItem(0);
        try (InputStream in = ctx.getAssets().open(playlist.folder + "/" + asset.uri)) {
            setsEveryType(asset, in.readAllBytes());
        }
    }

    @Test
    public void setsARemoteFileAsEachSound() throws Exception {
        // The remote item is fetched from the local server, so the server must be running before
        // set() is called.
        TestSupport.startServer();
        AudioItem remote = playlist.getItem(2);
        // The expected bytes are read straight from the directory the server serves, resolved
        // against the basedir property or the working directory.
        setsEveryType(remote, Files.readAllBytes(new File(System.getProperty("basedir", "."),
                "stubs/stubserver/files/episode-2.mp3").toPath()));
    }

    @Test
    public void refusesALiveStreamAndAMissingFile() {
        TestSupport.startServer();
        // Item 3 is the live stream, which must be refused even though the server is up.
        assertEquals("ERROR", set(playlist.getItem(3), RingtoneManager.TYPE_RINGTONE));
        // The server answers 404 for this path, so the download fails and the service must report
        // ERROR.
        AudioItem missing = new AudioItem("http://localhost:8927/files/none.mp3", "None", "", AudioItem.TrackType.REMOTE);
        assertEquals("ERROR", set(missing, RingtoneManager.TYPE_ALARM));
        // An empty external audio table shows that neither refusal left a media row behind.
        try (Cursor rows = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE));
    }
}

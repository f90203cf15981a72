/*
 * Expands section 493163's four parallel resource arrays against the server on port 8927 and
 * checks the resulting list, that re-expansion adds no duplicates, and that a cancel or a missing
 * feed gives no list. The Before method starts the server and loads the arrays that every expand
 * call takes.
 */
package com.mivorio.dev804224.app927803;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Expanding section 493163 (a podcast feed and two assets) from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {
    private static final String FOLDER = "Audio493163/playlist_927803_804224_493163";
    private final Context context = RuntimeEnvironment.getApplication();
    private String[] files, titles, descriptions, types;

    @Before
    public void startServer() throws Exception {
        TestSupport.startServer();
        Resources res = context.getResources();
        files = res.getStringArray(R.array.Audio493163_track_files);
        titles = res.getStringArray(R.array.Audio493163_track_titles);
        descriptions = res.getStringArray(R.array.Audio493163_track_descriptions);
        types = res.getStringArray(R.array.Audio493163_track_types);
    }

    @Test
    public void feedExpandsIntoItsEpisodes() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(FOLDER, FOLDER);
        expander.artist = "Artist";
        assertTrue(expander.isPending());
        // expand fetches the feed on the calling thread; afterwards the expander is neither
        // pending nor running.
        Playlist p = expander.expand(files, titles, descriptions, types).build();
        assertFalse(expander.isPending() || expander.isRunning());

        List<String> uris = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            uris.add(item.uri);
            assertTrue(item.title.length() > 0 && item.description.length() > 0);
            // The feed's three episodes come first as remote, non-live items, then the two assets
            // by file name; the artist set on the expander goes on every item.
            assertEquals(i < 3, item.isRemote() && !item.type.isLive());
            assertEquals("Artist", item.artist);
        }
        assertEquals(Arrays.asList("http://localhost:8927/files/episode-1.mp3", "http://localhost:8927/files/episode-2.mp3",
                "http://localhost:8927/files/episode-3.mp3", "welcome.mp3", "sign-off.mp3"), uris);
        assertEquals(FOLDER, p.folder);

        // A manager re-expanding with the list's own entries adds none of them twice.
        Playlist.PlaylistExpander again = new Playlist.PlaylistExpander(p.id, p.name);
        again.files = p.files;
        again.titles = p.titles;
        again.descriptions = p.descriptions;
        again.trackTypes = p.trackTypes;
        // The same arrays expanded on top of the five stored entries still give 5, not 10.
        assertEquals(5, again.expand(files, titles, descriptions, types).build().size());
    }

    @Test
    public void cancelledOrFailedExpansionGivesNoPlaylist() throws Exception {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(FOLDER, FOLDER);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                expander.expand(files, titles, descriptions, types);
            }
        });
        worker.start();
        // This races the worker; whichever comes first, after join the expander is expected to be
        // cancelled and to build null.
        expander.cancel();
        worker.join();
        assertTrue(expander.isCancelled());
        assertNull(expander.build());

        // A feed URL the server lacks fails the whole expansion, so build returns null here too.
        String[] missingFeed = {"http://localhost:8927/files/missing.xml"};
        assertNull(new Playlist.PlaylistExpander(FOLDER, FOLDER)
                .expand(missingFeed, new String[] {"t"}, new String[] {"d"}, new String[] {"podcast"}).build());
    }
}

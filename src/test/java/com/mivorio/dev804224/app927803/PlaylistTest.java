/*
 * Unit tests for Playlist and AudioItem, run under Robolectric so resources, assets, private files
 * and Parcel work on the JVM. Playlists come either from four parallel string arrays or from each
 * section's resource arrays. The tests step through them under the repeat modes and shuffle, look
 * items up, save and reload them as a file, and parcel an item. The reflection helpers setDistinct
 * and assertFieldEquals fill and compare public instance fields, so a field a round trip drops or
 * mixes up fails.
 */
package com.mivorio.dev804224.app927803;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Four tracks without web entries, so nothing is fetched. */
    private static Playlist fourTracks() {
        // The arrays are parallel by index: file, title, description, type. One remote file and
        // one live stream sit beside the assets, so each kind can be checked.
        return new Playlist.PlaylistExpander("id", "folder").expand(
                new String[] {"a.mp3", "b.mp3", "http://host/c.mp3", "http://host/live"},
                new String[] {"A", "B", "C", "Live"},
                new String[] {"a", "b", "c", "live"},
                new String[] {"asset", "asset", "remote", "live"}).build();
    }

    private int array(String section, String kind) {
        // Builds a name such as "Audio493057_track_files". getIdentifier returns 0 when no such
        // array exists.
        return context.getResources().getIdentifier(section + "_track_" + kind, "array", context.getPackageName());
    }

    @Test
    public void eachSectionsArraysGiveItsItems() throws Exception {
        String[] sections = {"493057", "493163", "493166", "493902", "493912", "493941", "493957", "494004", "494019"};
        for (String n : sections) {
            String section = "Audio" + n;
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
            expander.folder = section + "/playlist_927803_804224_" + n;
            Playlist p = expander.withTracks(context, array(section, "files"), array(section, "titles"),
                    array(section, "descriptions"), array(section, "types")).build();
            // The playlist id is taken from the folder the expander was given.
            assertEquals(expander.folder, p.id);
            String[] files = context.getResources().getStringArray(array(section, "files"));
            String[] titles = context.getResources().getStringArray(array(section, "titles"));
            String[] types = context.getResources().getStringArray(array(section, "types"));
            List<String> built = new ArrayList<>(), expected = new ArrayList<>();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.getItem(i);
                // Each item becomes "type title uri" with the type lowercased, so it matches the
                // raw "types" entries.
                built.add(item.type.name().toLowerCase() + " " + item.title + " " + item.uri);
                if (item.isAsset()) {
                    // Opens every asset under the playlist's folder, so a listed file missing from
                    // the assets throws and fails the test.
                    context.getAssets().openFd(p.folder + "/" + item.uri).close();
                }
            }
            for (int i = 0; i < types.length; i++) {
                // Podcast rows are expected to be left out of the built list.
                if (!types[i].equals("podcast")) {
                    expected.add(types[i] + " " + titles[i] + " " + files[i]);
                }
            }
            assertEquals(section, expected, built);
            // Expandable exactly when rows were dropped. For example, 5 files with one podcast
            // give size 4, so isExpandable must be true.
            assertEquals(section, files.length > p.size(), Playlist.isExpandable(context, array(section, "types"), array(section, "files")));
        }
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist p = fourTracks();
        // With no track chosen, the first advance lands on row 0, and there is nothing before it.
        assertTrue(p.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(3);
        // Repeat off: a manual advance from the last row fails and stays at 3.
        assertFalse(p.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(3, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same row only on automatic advance. A manual advance still stops
        // at the end and moves on mid-list (1 to 2).
        assertTrue(p.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(3, p.getCurrentIndex());
        assertFalse(p.advance(Playlist.AdvanceMode.MANUAL));
        p.setCurrentIndex(1);
        assertTrue(p.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(3);
        // ALL_TRACKS wraps both ways: 3 to 0 on advance, 0 to 3 on previous.
        assertTrue(p.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(3, p.getCurrentIndex());
    }

    /** While shuffled, play goes through all the tracks in a random order (made on first use) and the rows stay; sequential again, it follows the rows. */
    @Test
    public void shufflePlaysARandomOrderAndSequentialTheRows() {
        // A fixed seed gives the same shuffled order on each run, so the assertion that it differs
        // from the rows does not depend on chance.
        Playlist.random = new Random(3);
        Playlist p = fourTracks();
        p.order = Playlist.PlaylistOrder.SHUFFLE;
        List<String> played = new ArrayList<>();
        // Repeat is off, so the loop stops after the last shuffled track, having collected all
        // four titles.
        while (p.advance(Playlist.AdvanceMode.MANUAL)) {
            played.add(p.getCurrentItem().title);
        }
        List<String> rows = Arrays.asList("A", "B", "C", "Live");
        assertNotEquals(rows, played);
        List<String> sorted = new ArrayList<>(played);
        // Natural order puts "A", "B", "C" before "Live", so sorted titles equal the rows only if
        // each track played once.
        sorted.sort(null);
        assertEquals(rows, sorted);
        assertEquals("A", p.getItem(0).title);
        // While shuffled, the order differs from a freshly built playlist's.
        assertFalse(p.hasSameOrder(fourTracks()));
        // The current track is played[3]. Previous follows the shuffled order back to played[2],
        // not the row above.
        assertTrue(p.previous());
        assertEquals(played.get(2), p.getCurrentItem().title);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From played[2], two advances reach played[3] and then wrap to played[0].
        assertTrue(p.advance(Playlist.AdvanceMode.MANUAL) && p.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(played.get(0), p.getCurrentItem().title);

        p.order = Playlist.PlaylistOrder.SEQUENTIAL;
        int current = p.getCurrentIndex();
        assertTrue(p.advance(Playlist.AdvanceMode.MANUAL));
        // Sequential again, advance follows row indices. For example, from row 3 it wraps to 0.
        assertEquals((current + 1) % 4, p.getCurrentIndex());
        assertTrue(p.hasSameOrder(fourTracks()));
    }

    @Test
    public void lookupsByIndexItemAndUri() {
        Playlist p = fourTracks();
        // Out-of-range indices give null rather than throwing.
        assertEquals(null, p.getItem(4));
        assertEquals(null, p.getItem(-1));
        assertEquals("http://host/c.mp3", p.getUri(2));
        assertEquals(2, p.indexOfUri("http://host/c.mp3"));
        // The item comes from a separately built playlist, not from p itself.
        assertEquals(1, p.indexOf(fourTracks().getItem(1)));
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        AudioItem live = p.getItem(3);
        assertTrue(live.type.isLive() && live.isRemote() && !live.isAsset());
        assertTrue(p.getItem(0).isAsset() && !p.getItem(0).isRemote());
        // isSameTrack is false when either side is null.
        assertFalse(AudioItem.isSameTrack(null, live) || AudioItem.isSameTrack(live, null) || live.isSameTrack(AudioItem.empty()));
    }

    @Test
    public void savedPlaylistLoadsBackWithEveryField() throws Exception {
        Playlist p = fourTracks();
        // Static fields are skipped by setDistinct. Any other public field of an unhandled type
        // fails the test, so new field types need a case there.
        for (Field f : Playlist.class.getFields()) {
            setDistinct(f, p);
        }
        for (Field f : AudioItem.class.getFields()) {
            setDistinct(f, p.getItem(2));
        }
        // Marks the start time, bounding the loader's lastModified from below.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        Playlist q = loader.getPlaylist(context);
        assertTrue(loader.lastModified >= before && loader.lastModified <= System.currentTimeMillis());
        // The loaded playlist must be a new object, so equal fields come from the file.
        assertNotSame(p, q);
        for (Field f : Playlist.class.getFields()) {
            assertFieldEquals(f, p, q);
        }
        assertEquals(p.size(), q.size());
        for (int i = 0; i < p.size(); i++) {
            for (Field f : AudioItem.class.getFields()) {
                assertFieldEquals(f, p.getItem(i), q.getItem(i));
            }
        }
    }

    @Test
    public void missingFileThrowsAndBrokenFileFails() throws Exception {
        try {
            new Playlist.PlaylistLoader().load(context, "no_such_playlist.json");
            // Reached only if load returned without throwing for the missing file.
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
        FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        // Truncated JSON that cannot be parsed.
        out.write("{\"id\":".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "broken.json");
        // A parse error is reported through hasFailed instead of being thrown, and the loader is
        // neither still loading nor cancelled.
        assertTrue(loader.hasFailed() && !loader.isLoading() && !loader.isCancelled());
    }

    @Test
    public void audioItemSurvivesParcel() throws Exception {
        AudioItem item = fourTracks().getItem(3);
        for (Field f : AudioItem.class.getFields()) {
            setDistinct(f, item);
        }
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel. Without it, createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        for (Field f : AudioItem.class.getFields()) {
            assertFieldEquals(f, item, copy);
        }
    }

    /** A value that differs from the defaults and between fields. */
    private static void setDistinct(Field f, Object o) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (Modifier.isStatic(f.getModifiers())) {
            return;
        } else if (t == String.class) {
            // Each string carries its field's name, so two swapped fields compare unequal.
            f.set(o, f.getName() + "-value");
        } else if (t == int.class) {
            // The int is the name's length, for example 5 for a five-letter name.
            f.set(o, f.getName().length());
        } else if (t == String[].class) {
            // The null element checks that nulls inside arrays survive.
            f.set(o, new String[] {f.getName(), null});
        } else if (t.isEnum()) {
            Object[] constants = t.getEnumConstants();
            // The last constant is used.
            f.set(o, constants[constants.length - 1]);
        } else {
            throw new AssertionError("untested field type " + f);
        }
    }

    private static void assertFieldEquals(Field f, Object expected, Object actual) throws IllegalAccessException {
        if (f.getType() == String[].class) {
            // Arrays are compared element by element, since equals on arrays compares references.
            assertArrayEquals(f.getName(), (Object[]) f.get(expected), (Object[]) f.get(actual));
        } else if (!Modifier.isStatic(f.getModifiers())) {
            assertEquals(f.getName(), f.get(expected), f.get(actual));
        }
    }
}

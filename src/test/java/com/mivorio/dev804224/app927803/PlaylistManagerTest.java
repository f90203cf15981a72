/*
 * Exercises the per-section playlist manager services by class name, Audio<n>_PlaylistManager,
 * through reflection. Each run makes a new instance and passes one intent to its onHandleIntent on
 * the test thread. It then idles the main looper so that the local broadcasts the manager sent
 * reach a receiver. The managers keep the current playlist in static state reached through call,
 * so tests set or clear it with setPlaylist between runs and read it back with getPlaylist. Status
 * is checked both in the broadcasts' STATUS extra and under the STATUS key of each manager's
 * shared preferences.
 */
package com.mivorio.dev804224.app927803;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The PlaylistManager services driven through their intents, as the sections send them: LOAD, EXPAND, SAVE and
 * CANCEL, the broadcasts they answer with and the status they keep in preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * APP prefixes every class, action and preference name; EXTRA prefixes every extra the
     * managers read and send.
     */
    private static final String APP = "com.mivorio.dev804224.app927803.";
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadReadsWhatSaveWroteWhileItIsFresh() throws Exception {
        Playlist saved = fixedList();
        // SAVE writes the static playlist to list.json and answers PLAYLIST_SAVED.
        call("493057", "setPlaylist", saved);
        assertEquals("PLAYLIST_SAVED", names(run("493057", action("493057", "SAVE", "list.json"))));

        // Clearing the static list first proves that LOAD restores it from the file.
        call("493057", "setPlaylist", (Object) null);
        List<Intent> loaded = run("493057", action("493057", "LOAD", "list.json"));
        assertEquals("PLAYLIST_LOADED", names(loaded));
        assertEquals(saved.id, loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSameItems(saved, (Playlist) call("493057", "getPlaylist"));
        // A load from a file within the age limit leaves status FRESH.
        assertEquals(PlaylistStatus.FRESH, call("493057", "getStatus", context));

        // Older than the maximum age asked for is stale; createLoadIntent's 0 accepts any age.
        Thread.sleep(10);
        // After 10 ms the file is older than the 5 ms allowed, so the load is refused as STALE.
        assertNotLoaded("STALE", run("493057", action("493057", "LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L)));
        assertEquals("PLAYLIST_LOADED", names(run("493057", (Intent) call("493057", "createLoadIntent", context, "list.json"))));
        assertNotLoaded("NOT_FOUND", run("493057", action("493057", "LOAD", "missing.json")));
        // The status also persists in the manager's preferences.
        assertEquals("NOT_FOUND", context.getSharedPreferences(APP + "Audio493057.PlaylistManager", 0).getString("STATUS", null));

        call("493057", "setPlaylist", (Object) null);
        // With no list to write, SAVE answers ERROR with status ERROR_SAVING.
        List<Intent> error = run("493057", action("493057", "SAVE", "list.json"));
        assertEquals("ERROR", names(error));
        assertEquals("ERROR_SAVING", error.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesTheFeedThenSavesTheList() throws Exception {
        TestSupport.startServer();
        Playlist seed = seed();
        call("494004", "setPlaylist", seed);
        // EXPAND fetches the feed from the local server into the seed and, because
        // SAVE_AFTER_EXPANDING is set, then saves it, giving two broadcasts in that order.
        List<Intent> expanded = run("494004", expand());
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", names(expanded));
        assertEquals("Audio494004", expanded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, call("494004", "getStatus", context));

        Playlist list = (Playlist) call("494004", "getPlaylist");
        assertEquals("http://localhost:8927/files/episode-1.mp3", list.getUri(0));
        // Five tracks, starting with the feed's first episode; the seed's folder is kept.
        assertEquals(5, list.size());
        assertEquals(seed.folder, list.folder);
        // The file named in the EXPAND intent now loads back with the same items.
        assertEquals("PLAYLIST_LOADED", names(run("494004", action("494004", "LOAD", "Audio494004_playlist.json"))));
        assertSameItems(list, (Playlist) call("494004", "getPlaylist"));
    }

    @Test
    public void cancelDuringAnExpansionWins() throws Exception {
        TestSupport.startServer();
        Playlist seed = seed();
        call("494004", "setPlaylist", seed);
        final Intent expand = expand();
        // One instance has to see both the EXPAND, on the worker, and the CANCEL, on this thread.
        final IntentService service = create("494004", expand);
        final CountDownLatch fetching = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        ProxySelector direct = ProxySelector.getDefault();
        // The feed's connection waits for the CANCEL, which arrives on the main thread as from the section.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Signals that the fetch has begun, then holds the worker for at most 10 s until
                // the CANCEL has been sent, and only then lets it connect directly.
                fetching.countDown();
                try {
                    cancelled.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The worker stands in for the manager's own background thread, so this thread stays free
        // to deliver the CANCEL.
        Thread worker = new Thread(() -> handle(service, expand));
        List<Intent> received = listen("494004");
        try {
            worker.start();
            // The CANCEL is sent only once the fetch is under way.
            assertTrue(fetching.await(10, TimeUnit.SECONDS));
            service.onStartCommand(new Intent(APP + "Audio494004.PlaylistManager.action.CANCEL"), 0, 2);
        } finally {
            // Releasing the latch and restoring the default selector in finally keeps a failed
            // assert from leaving the worker blocked or the JVM-wide proxy selector replaced.
            cancelled.countDown();
            worker.join();
            ProxySelector.setDefault(direct);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A single ERROR with CANCELLED_EXPANDING: nothing is reported as expanded or saved, the
        // static list is still the seed object, and no file was written.
        assertEquals("ERROR", names(received));
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio494004", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(seed, call("494004", "getPlaylist"));
        assertFalse(context.getFileStreamPath("Audio494004_playlist.json").exists());

        // The cancel holds for the rest of this instance: a LOAD queued behind it is cancelled too.
        received.clear();
        handle(service, action("494004", "LOAD", "Audio494004_playlist.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /** The managers of sections not in the build: expand (keeping the current track only in 116 and 129), save, load. */
    @Test
    public void managersWithoutASectionExpandSaveAndLoad() throws Exception {
        // Five managers share the 493057 arrays; each seed has current index 2 to show whether
        // expansion keeps it.
        for (String n : new String[] {"493116", "493129", "493918", "493964", "493968"}) {
            Playlist seed = fixedList();
            seed.currentIndex = 2;
            call(n, "setPlaylist", seed);
            Intent expand = action(n, "EXPAND", "list.json")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio493057_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio493057_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio493057_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio493057_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            assertEquals(n, "PLAYLIST_EXPANDED PLAYLIST_SAVED", names(run(n, expand)));
            Playlist expanded = (Playlist) call(n, "getPlaylist");
            assertEquals(n, n.equals("493116") || n.equals("493129") ? 2 : -1, expanded.currentIndex);
            assertEquals(n, "PLAYLIST_LOADED", names(run(n, action(n, "LOAD", "list.json"))));
            // The loaded list matches the seed because both come from the same arrays.
            assertSameItems(seed, (Playlist) call(n, "getPlaylist"));
            // Loading the file just saved leaves status FRESH.
            assertEquals(n, "FRESH", context.getSharedPreferences(APP + "Audio" + n + ".PlaylistManager", 0).getString("STATUS", null));
        }
    }

    /**
     * Every manager: a file that is not a playlist ends the load in ERROR_LOADING, and an EXPAND after a CANCEL
     * is reported cancelled once.
     */
    @Test
    public void everyManagerReportsAFailedLoadAndACancelledExpandOnce() throws Exception {
        // A file in the app's private files that holds no playlist, loaded by every manager below.
        try (java.io.OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        for (String n : new String[] {"493057", "493116", "493129", "493163", "493166", "493902", "493912", "493918",
                "493941", "493957", "493964", "493968", "494004", "494019"}) {
            assertNotLoaded("ERROR_LOADING", run(n, action(n, "LOAD", "broken.json")));
            assertEquals(n, "ERROR_LOADING", context.getSharedPreferences(APP + "Audio" + n + ".PlaylistManager", 0).getString("STATUS", null));

            call(n, "setPlaylist", fixedList());
            Intent expand = action(n, "EXPAND", "list.json");
            IntentService service = create(n, expand);
            service.onStartCommand(new Intent(APP + "Audio" + n + ".PlaylistManager.action.CANCEL"), 0, 1);
            // Registering after the CANCEL means only broadcasts sent while the EXPAND is handled
            // are recorded.
            List<Intent> received = listen(n);
            handle(service, expand);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(n, "ERROR", names(received));
            assertEquals(n, "CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void manager494019ReadsAndSendsItsExtrasUnderTheExtraPrefix() throws Exception {
        List<Intent> answer = run("494019", action("494019", "LOAD", "Audio494019_playlist.json"));
        assertNotLoaded("NOT_FOUND", answer);
        // The FILENAME comes back under the EXTRA prefix as well.
        assertEquals("Audio494019_playlist.json", answer.get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    /**
     * The four-track 493057 list, built from resources without any network.
     */
    private Playlist fixedList() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = "Audio493057/playlist_927803_804224_493057";
        return expander.withTracks(context, R.array.Audio493057_track_files, R.array.Audio493057_track_titles,
                R.array.Audio493057_track_descriptions, R.array.Audio493057_track_types).build();
    }

    /** The track-less list section 494004 hands its manager before EXPAND. */
    private Playlist seed() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = "Audio494004/playlist_927803_804224_494004";
        expander.id = "Audio494004";
        return expander.build();
    }

    /**
     * EXPAND for 494004 with its resource arrays, saving afterwards to Audio494004_playlist.json.
     */
    private Intent expand() {
        return action("494004", "EXPAND", "Audio494004_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio494004_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio494004_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio494004_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio494004_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Intent action(String n, String action, String fileName) {
        // Builds the action Audio<n>.PlaylistManager.action.<action> with the file name under
        // EXTRA.
        return new Intent(APP + "Audio" + n + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    /**
     * Lists match when their sizes and each index's URI and title agree.
     */
    private static void assertSameItems(Playlist expected, Playlist actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.getUri(i), actual.getUri(i));
            assertEquals(expected.getItem(i).title, actual.getItem(i).title);
        }
    }

    private static void assertNotLoaded(String status, List<Intent> answer) {
        // Expects exactly one PLAYLIST_NOT_LOADED broadcast carrying the given status.
        assertEquals("PLAYLIST_NOT_LOADED", names(answer));
        assertEquals(status, answer.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /** The short names of the broadcasts, in order. */
    private static String names(List<Intent> received) {
        // Example: actions ending in .PLAYLIST_EXPANDED and .PLAYLIST_SAVED give
        // "PLAYLIST_EXPANDED PLAYLIST_SAVED"; no broadcasts give an empty string.
        StringBuilder names = new StringBuilder();
        for (Intent intent : received) {
            String action = intent.getAction();
            names.append(names.length() > 0 ? " " : "").append(action.substring(action.lastIndexOf('.') + 1));
        }
        return names.toString();
    }

    /** Records the manager's broadcasts (delivered when the main looper runs). */
    private List<Intent> listen(String n) {
        // Receivers are never unregistered, so each call gets its own list, and an older receiver
        // fills only its own.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(APP + "Audio" + n + ".PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** A new instance of the manager handles one intent, as its worker thread would. */
    private List<Intent> run(String n, Intent intent) throws Exception {
        List<Intent> received = listen(n);
        // create runs onCreate with the intent, handle then processes it synchronously, and the
        // idle delivers what was broadcast.
        handle(create(n, intent), intent);
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    @SuppressWarnings("unchecked")
    private static IntentService create(String n, Intent intent) throws ClassNotFoundException {
        // The class is looked up by section number, so a missing manager fails with
        // ClassNotFoundException.
        return Robolectric.buildService((Class<IntentService>) Class.forName(APP + "Audio" + n + "_PlaylistManager"), intent).create().get();
    }

    private static void handle(IntentService service, Intent intent) {
        try {
            // getDeclaredMethod finds onHandleIntent only where the manager class itself declares
            // it; it runs on the calling thread, not on the service's worker.
            Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            // Wrapping keeps the helper free of checked exceptions, so it can run inside the
            // worker's lambda.
            throw new IllegalStateException(e);
        }
    }

    /** A static of the manager, under the name the sections call it by. */
    private static Object call(String n, String name, Object... args) throws Exception {
        // Takes the first declared method with this name and parameter count, without comparing
        // types, and invokes it with no receiver, so the method must be static.
        for (Method method : Class.forName(APP + "Audio" + n + "_PlaylistManager").getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}

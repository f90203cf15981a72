package com.mivorio.dev804224.app927803;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService driven by its intents; the services it starts are run here, since Robolectric
 * only records startService. FileDownloader runs on its own worker thread, the others in place.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev804224.app927803.";
    private static final String FILE_URI = "http://localhost:8927/files/episode-2.mp3";
    private static final String SHARED = "audio_cache.dat";

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private ServiceController<FileDownloader> downloader;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "ERROR", "DELETED", "SAVED", "STATUS_CHANGE", "ALREADY_IN_CACHE"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        newService();
    }

    /** The one instance a process holds: the previous one is destroyed first. */
    private void newService() {
        if (controller != null)
            controller.destroy();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: its receivers go with it.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (String name : new String[] {SHARED, "A.dat", "B.dat", "Audio493166_cache.dat"})
            AudioCacheService.registerMap(name, null);
    }

    @Test
    public void downloadCachesTheFileWithNotificationAndStatusChanges() {
        service.onStartCommand(request("DOWNLOAD", FILE_URI), 0, 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("audio_cache", notification.getChannelId());
        assertEquals(app.getString(R.string.status_downloading), notification.extras.getString(Notification.EXTRA_TITLE));
        awaitState(FILE_URI, CacheItem.CacheState.DOWNLOADED);

        File file = new File(service.getFilePath(FILE_URI));
        assertTrue(service.isCached(FILE_URI));
        assertEquals(new File("stubs/stubserver/files/episode-2.mp3").length(), file.length());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses().toString());
        assertEquals(FILE_URI, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    }

    /** A file still in the cache is not fetched again, and its request leaves the foreground: the next download's end does too, and saves the map. */
    @Test
    public void downloadOfACachedFileEndsAtOnce() {
        service.switchCache(SHARED);
        service.onStartCommand(request("DOWNLOAD", FILE_URI), 0, 1);
        awaitState(FILE_URI, CacheItem.CacheState.DOWNLOADED);
        service.onStartCommand(request("DOWNLOAD", FILE_URI), 0, 2);
        drive();
        assertEquals(service.getFilePath(FILE_URI), last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        String other = "http://localhost:8927/files/episode-3.mp3";
        broadcasts.clear();
        service.onStartCommand(request("DOWNLOAD", other), 0, 3);
        assertFalse(shadowOf(service).isForegroundStopped());
        awaitState(other, CacheItem.CacheState.DOWNLOADED);
        await(() -> last("SAVED") != null);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void autoplayFiresThePendingIntentOnceDownloaded() {
        service.onStartCommand(autoplayRequest(), 0, 1);
        awaitState(FILE_URI, CacheItem.CacheState.DOWNLOADED);
        assertPlayFired();
    }

    @Test
    public void downloadFinishingAfterACacheSwitchIsRecordedByTheUpdater() throws Exception {
        service.switchCache("A.dat");
        drive();
        service.onStartCommand(autoplayRequest(), 0, 1);
        service.switchCache("B.dat");
        await(() -> otherStarts.size() > 0);

        assertPlayFired();
        assertFalse(service.isTracked(FILE_URI));
        AudioCacheMap saved = AudioCacheLoader.readFile(app, "A.dat");
        assertTrue(saved.isCached(FILE_URI));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(FILE_URI));
        assertTrue(new File(saved.getFilePath(FILE_URI)).exists());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() {
        String uri = "http://localhost:8927/stream";
        service.onStartCommand(request("DOWNLOAD", uri), 0, 1);
        File file = new File(service.getFilePath(uri));
        await(() -> service.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING && file.length() > 0);

        service.cancelDownload(uri);
        awaitState(uri, CacheItem.CacheState.CANCELLED);
        await(() -> !file.exists());
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        awaitWorkerEnd();
    }

    /** A CANCEL with no extras stops whatever is being downloaded. */
    @Test
    public void cancelWithoutExtrasStopsTheRunningDownload() {
        String uri = "http://localhost:8927/stream";
        service.onStartCommand(request("DOWNLOAD", uri), 0, 1);
        awaitState(uri, CacheItem.CacheState.DOWNLOADING);
        downloader.get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 2);
        awaitState(uri, CacheItem.CacheState.CANCELLED);
        awaitWorkerEnd();
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheEntry() {
        service.onStartCommand(request("DOWNLOAD", FILE_URI), 0, 1);
        awaitState(FILE_URI, CacheItem.CacheState.DOWNLOADED);
        File file = new File(service.getFilePath(FILE_URI));

        service.onStartCommand(request("DELETE", FILE_URI), 0, 2);
        awaitState(FILE_URI, CacheItem.CacheState.READY);
        assertFalse(file.exists());
        assertFalse(service.isCached(FILE_URI));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void savedCacheLoadsInANewService() {
        service.onStartCommand(request("DOWNLOAD", FILE_URI), 0, 1);
        awaitState(FILE_URI, CacheItem.CacheState.DOWNLOADED);
        String path = service.getFilePath(FILE_URI);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", SHARED), 0, 2);
        await(() -> last("SAVED") != null);

        AudioCacheService.registerMap(SHARED, null); // a new process
        newService();
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", SHARED), 0, 1);
        await(() -> AudioCacheService.getMap(SHARED) != null);
        AudioCacheMap loaded = AudioCacheService.getMap(SHARED);
        assertTrue(loaded.isCached(FILE_URI));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(FILE_URI));
        assertEquals(path, loaded.getFilePath(FILE_URI));

        service.switchCache(SHARED);
        assertEquals(path, service.getFilePath(service.getCacheItem(FILE_URI).fileName));
    }

    /** A change made after a save began is not counted as saved: the next save-if-changed writes it. */
    @Test
    public void changeWhileASaveRunsIsSavedNextTime() throws Exception {
        service.switchCache(SHARED);
        drive();
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", SHARED), 0, 1);
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(5);
        service.setStatus(FILE_URI, CacheItem.CacheState.QUEUED);
        drive();
        assertNotNull(last("SAVED"));
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", SHARED)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        drive();
        assertEquals(CacheItem.CacheState.QUEUED, AudioCacheLoader.readFile(app, SHARED).getStatus(FILE_URI));
    }

    @Test
    public void sectionCacheIsMergedIntoTheSharedCacheAndDeleted() {
        service.onStartCommand(request("DOWNLOAD", FILE_URI), 0, 1);
        awaitState(FILE_URI, CacheItem.CacheState.DOWNLOADED);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "Audio493166_cache.dat"), 0, 2);
        await(() -> last("SAVED") != null);
        AudioCacheService.registerMap("Audio493166_cache.dat", null);

        newService();
        service.switchCache(SHARED);
        service.setStatus("http://localhost:8927/files/episode-3.mp3", CacheItem.CacheState.QUEUED);
        service.loadAndMerge("Audio493166_cache.dat");
        await(() -> service.isCached(FILE_URI) && !app.getFileStreamPath("Audio493166_cache.dat").exists());
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("http://localhost:8927/files/episode-3.mp3").state);
        assertTrue(AudioCacheService.getMap(SHARED).isCached(FILE_URI));
    }

    @Test
    public void unansweredUrlBroadcastsTheError() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String uri = "http://localhost:" + port + "/files/episode-1.mp3";
        service.onStartCommand(request("DOWNLOAD", uri), 0, 1);
        awaitState(uri, CacheItem.CacheState.ERROR);
        assertNotNull(last("ERROR").getStringExtra(P + "extra.FILE"));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    private Intent request(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    /** DOWNLOAD as a section's "download & play" sends it. */
    private Intent autoplayRequest() {
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService")
                .putExtra(P + "extra.TRACK_INDEX", 1);
        return request("DOWNLOAD", FILE_URI).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, IdGenerator.next(), play, 0));
    }

    private void assertPlayFired() {
        drive();
        assertEquals(1, otherStarts.size());
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertEquals(1, otherStarts.get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));
    }

    /** Runs the services started so far, then the main looper. */
    private void drive() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                if (P.concat("FileDownloader.action.CANCEL").equals(intent.getAction())) {
                    downloader.get().onStartCommand(intent, 0, 2);
                    if (shadowOf(downloader.get()).isStoppedBySelf())
                        downloader.destroy();
                } else {
                    downloader = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
                }
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            } else {
                otherStarts.add(intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            drive();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The stopped download's worker sends its own CANCELLED when it ends: it is handled here, not in the next test. */
    private void awaitWorkerEnd() {
        await(() -> shadowOf(downloader.get()).getStopSelfId() != 0);
        drive();
    }

    private void awaitState(String uri, CacheItem.CacheState state) {
        await(() -> service.getCacheItem(uri).state == state);
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent b : broadcasts)
            if (b.getAction().equals(P + "AudioCache.broadcast." + action))
                found = b;
        return found;
    }

    private List<String> statuses() {
        List<String> list = new ArrayList<>();
        for (Intent b : broadcasts)
            if (b.getAction().endsWith("STATUS_CHANGE"))
                list.add(b.getStringExtra(P + "extra.STATUS"));
        return list;
    }
}

package com.mivorio.dev804224.app927803;

import java.io.File;
import java.net.BindException;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import stubserver.StubWebServer;

/**
 * Shared test helpers: the stand-in web server the sections' data points at, and media info for
 * Robolectric's MediaPlayer.
 */
final class TestSupport {
    /** Where the running server is kept for the whole JVM (each Robolectric sandbox has its own classes). */
    private static final String SERVER_KEY = "stubserver.running";
    private static StubWebServer server;
    private static AutoCloseable stopper;

    private TestSupport() {
    }

    /**
     * Starts the stand-in web server on localhost:8927 once and keeps it running; later calls return it.
     * A server started from another Robolectric sandbox is stopped first, so this one gets the port;
     * while another process holds the port (a test run in another checkout), this waits up to a minute.
     */
    static synchronized StubWebServer startServer() {
        Object running = System.getProperties().get(SERVER_KEY);
        if (server == null || running != stopper) {
            server = new StubWebServer(StubWebServer.DEFAULT_PORT,
                    new File(System.getProperty("basedir", "."), "stubs/stubserver/files"));
            try {
                if (running instanceof AutoCloseable) {
                    ((AutoCloseable) running).close();
                }
                for (int tries = 0; ; tries++) {
                    try {
                        server.start();
                        break;
                    } catch (BindException e) {
                        if (tries == 300) {
                            throw e;
                        }
                        Thread.sleep(200);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            stopper = server::stop;
            System.getProperties().put(SERVER_KEY, stopper);
        }
        return server;
    }

    /**
     * Lets ShadowMediaPlayer accept any data source as a device would decode it: 10 s long, prepared
     * after 50 ms. Robolectric resets this after each test, so call it in @Before.
     */
    static void registerMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 50));
    }
}

/*
 * Runs each metadata task on real input and checks that it ends in exactly one callback on the
 * main thread. The inputs are an asset, a file served by the local server at port 8927, temporary
 * files built byte by byte, and the SHOUTcast v1 status of a server this test starts itself.
 * Further cases check errors and silence after a cancel. run executes a task, waits up to 20
 * seconds for its background work, then idles the main looper so the posted result reaches the
 * callback, which records it in calls.
 */
package com.mivorio.dev804224.app927803;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubWebServer;

/**
 * The track-info lookups: ID3 tags of an asset, a served file and local files; the SHOUTcast v1
 * status page; failures; cancel. Each result must come as one callback on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    /** Each callback as {info, tags} or the exception; null entries mark a call off the main thread. */
    private final List<Object[]> calls = new ArrayList<>();

    /**
     * The entry length tells the two callbacks apart: two for a result, one for an error, as
     * failuresCallOnError checks.
     */
    private final MetadataTaskCallback callback = new MetadataTaskCallback() {
        @Override
        public void onTrackInfoLoaded(ShoutcastInfo info, MP3Info tags) {
            calls.add(Looper.myLooper() == Looper.getMainLooper() ? new Object[] { info, tags } : null);
        }

        @Override
        public void onError(Exception e) {
            calls.add(Looper.myLooper() == Looper.getMainLooper() ? new Object[] { e } : null);
        }
    };

    /** Runs the task to its end, delivers what it posted, and returns its single callback. */
    private Object[] run(MetadataTask task, Object input) throws Exception {
        task.execute(input);
        // get returns once the background work is done; the result then waits in the main looper
        // until idle delivers it.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // A second callback, or none, fails here.
        assertEquals(1, calls.size());
        return calls.get(0);
    }

    private static void assertTags(Object[] call, String title, String artist, String album, String year) {
        // A tag lookup reports no SHOUTcast info, only tags.
        assertNull(call[0]);
        MP3Info tags = (MP3Info) call[1];
        assertEquals(title, tags.getTitle());
        assertEquals(artist, tags.getArtist());
        assertEquals(album, tags.getAlbum());
        assertEquals(year, tags.getYear());
    }

    @Test
    public void assetTags() throws Exception {
        Object[] call = run(new AssetMetadataTask(callback), RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio493057/playlist_927803_804224_493057/door-chime.mp3"));
        assertTags(call, "Door Chime, Two Notes", "The Chime Makers", "Chimes for Every Hour", "2021");
    }

    @Test
    public void servedFileTags() throws Exception {
        TestSupport.startServer();
        Object[] call = run(new FileMetadataTask(callback), "http://localhost:8927/files/episode-1.mp3");
        assertTags(call, "Episode 1: First Light", "Stub Radio Hosts", "The Stub Podcast", "2023");
    }

    /** ID3v2.4 with UTF-16 and UTF-8 text and a TDRC date; ID3v1 only; no tag at all. */
    @Test
    public void localFileTagForms() throws Exception {
        // 400 bytes of audio without any tag; used alone below for the tag-less case.
        byte[] audio = new byte[400];
        audio[0] = (byte) 0xff;
        audio[1] = (byte) 0xf3;
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // Encodings follow ID3v2.4: 1 is UTF-16 with the FF FE byte-order mark, 3 is UTF-8 and 0
        // is ISO-8859-1.
        frames.write(frame("TIT2", 1, "Caf\u00e9 \u00c0 Nuit".getBytes(StandardCharsets.UTF_16LE), true));
        frames.write(frame("TPE1", 3, "\u00c9mile".getBytes(StandardCharsets.UTF_8), false));
        frames.write(frame("TDRC", 0, "2019-04-01".getBytes(StandardCharsets.ISO_8859_1), false));
        // Zero bytes of padding end the frame list.
        frames.write(new byte[32]);
        byte[] body = frames.toByteArray();
        // ID3v2 header: version 4, no flags, then the body size as a synchsafe integer of 7 bits
        // per byte. Here the body is 35 + 17 + 21 + 32 = 105 bytes, so the last two size bytes are
        // 0 and 105; this split holds only while the body is under 16384 bytes.
        byte[] v24 = concat(new byte[] { 'I', 'D', '3', 4, 0, 0, 0, 0, (byte) (body.length >> 7), (byte) (body.length & 0x7f) },
                body, audio);
        // ID3v1 is a 128-byte block at the end of the file: TAG and a 30-byte title, the artist
        // from offset 33 and the year at offset 93. The album stays zero and must read back as
        // empty, and the artist's trailing spaces must come back trimmed.
        byte[] v1 = new byte[128];
        System.arraycopy("TAGOld Title".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 0, 12);
        System.arraycopy("Old Band     ".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 33, 13);
        System.arraycopy("1999".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 93, 4);

        // TDRC holds a full date; only its year, 2019, is expected.
        assertTags(runLocal(v24), "Caf\u00e9 \u00c0 Nuit", "\u00c9mile", "", "2019");
        assertTags(runLocal(concat(audio, v1)), "Old Title", "Old Band", "", "1999");
        // A file with no tag gives a result with both entries null, not an error.
        Object[] none = runLocal(audio);
        assertEquals(2, none.length);
        assertNull(none[0]);
        assertNull(none[1]);
    }

    private Object[] runLocal(byte[] data) throws Exception {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), data);
        calls.clear();
        // calls is cleared first because run expects exactly one entry.
        return run(new FileMetadataTask(callback), file.getPath());
    }

    private static byte[] frame(String id, int encoding, byte[] text, boolean bom) {
        // v2.4 frame sizes are synchsafe as well, so they are split the same way. The size counts
        // the encoding byte, any BOM and the text, e.g. 1 + 2 + 22 = 25 for the UTF-16 title.
        int size = 1 + (bom ? 2 : 0) + text.length;
        byte[] head = id.getBytes(StandardCharsets.ISO_8859_1);
        return concat(head, new byte[] { 0, 0, (byte) (size >> 7), (byte) (size & 0x7f), 0, 0, (byte) encoding },
                bom ? new byte[] { (byte) 0xff, (byte) 0xfe } : new byte[0], text);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * A server of its own, so the numbers are known: four stream listeners from two addresses, one
     * of them gone again, give current 3, peak 4, unique 2.
     */
    @Test
    public void shoutcastStatus() throws Exception {
        // Port 0 lets the server take a free port; its files come from stubs/stubserver/files
        // under basedir.
        StubWebServer server = new StubWebServer(0, new File(System.getProperty("basedir", "."), "stubs/stubserver/files"));
        server.start();
        List<Socket> listeners = new ArrayList<>();
        try {
            server.setMaxListeners(50);
            server.setBitrate(96);
            server.setSongTitle("Late Show, part 2, live");
            for (String from : new String[] { "127.0.0.1", "127.0.0.1", "127.0.0.2", "127.0.0.1" }) {
                Socket socket = new Socket();
                socket.bind(new InetSocketAddress(from, 0));
                socket.connect(new InetSocketAddress("127.0.0.1", server.getPort()));
                OutputStream out = socket.getOutputStream();
                out.write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                socket.getInputStream().read();
                listeners.add(socket);
            }
            listeners.remove(3).close();
            String page = "http://localhost:" + server.getPort() + "/7.html";
            // The server notices the close on its own time, so the status page is polled every 50
            // ms, for up to 10 s, until its current count reads 3.
            for (long end = System.currentTimeMillis() + 10000; !read(page).contains(">3,"); ) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(50);
            }

            // The task is given the stream URL, not the status page.
            Object[] call = run(new HttpMetadataTask(callback), "http://localhost:" + server.getPort() + "/stream");
            ShoutcastInfo info = (ShoutcastInfo) call[0];
            assertNull(call[1]);
            assertEquals(3, info.currentListeners);
            assertEquals(1, info.online);
            assertEquals(4, info.peakListeners);
            assertEquals(50, info.maxListeners);
            assertEquals(2, info.uniqueListeners);
            assertEquals(96, info.bitrate);
            // The title contains commas, the separator of the status line, and must still come
            // back whole.
            assertEquals("Late Show, part 2, live", info.getSongTitle());
        } finally {
            // Runs even when an assertion fails, so no listener or server outlives the test.
            for (Socket socket : listeners) {
                socket.close();
            }
            server.stop();
        }
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A port where nothing listens; a file the server does not have; a missing local file. */
    @Test
    public void failuresCallOnError() throws Exception {
        TestSupport.startServer();
        int port;
        // Binding port 0 and closing at once yields a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Object[][] cases = {
                { new HttpMetadataTask(callback), "http://localhost:" + port + "/stream" },
                { new FileMetadataTask(callback), "http://localhost:8927/files/missing.mp3" },
                { new FileMetadataTask(callback), "/no/such/track.mp3" } };
        for (Object[] c : cases) {
            calls.clear();
            Object[] call = run((MetadataTask) c[0], c[1]);
            // One entry means onError ran, not onTrackInfoLoaded.
            assertEquals(1, call.length);
            assertTrue(call[0] instanceof Exception);
        }
    }

    /** Cancelled after its work is done but before the result reached the main thread. */
    @Test
    public void cancelledTaskCallsNothing() throws Exception {
        TestSupport.startServer();
        FileMetadataTask task = new FileMetadataTask(callback);
        task.execute("http://localhost:8927/files/episode-1.mp3");
        task.get(20, TimeUnit.SECONDS);
        // The work is done and its result posted, but it has not been delivered since the main
        // looper has not run; the cancel must keep the callback from running when the looper is
        // idled.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertEquals(0, calls.size());
    }
}

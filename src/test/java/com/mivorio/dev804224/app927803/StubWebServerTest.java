/*
 * Exercises the local web server over real HTTP. The first test starts a private server on a free
 * port, holds stream connections open on raw sockets, and polls the status page until its first
 * field follows the number of open connections. The test then changes the listener limit and the
 * title and checks that both show up. The second test uses the shared server: it pulls every
 * audio/mpeg enclosure URL out of the feed, downloads the second one, and compares it with the
 * file on disk. It also checks that a missing file answers 404.
 */
package com.mivorio.dev804224.app927803;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubWebServer;

/** The stand-in web server: its status page follows the stream's listeners; its feed points back at it. */
@RunWith(RobolectricTestRunner.class)
public class StubWebServerTest {

    @Test
    public void statusFollowsOpenStreamConnections() throws Exception {
        // Port 0 lets the system choose a free port, read back with getPort, so this server does
        // not collide with the shared one.
        StubWebServer server = new StubWebServer(0, new File(System.getProperty("basedir", "."), "stubs/stubserver/files"));
        server.start();
        String base = "http://localhost:" + server.getPort();
        try (Socket first = listen(server); Socket second = listen(server)) {
            // With two sockets open the first field is 2. After setMaxListeners(5), the fourth
            // field becomes 5 and the last field carries the new title.
            assertEquals("2,1,2,32,1,16,Episode 1: First Light", awaitStatus(base, "2,"));
            first.close();
            assertEquals("1,1,2,32,1,16,Episode 1: First Light", awaitStatus(base, "1,"));
            server.setMaxListeners(5);
            server.setSongTitle("Night, live");
            assertEquals("1,1,2,5,1,16,Night, live", awaitStatus(base, "1,"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave this server running.
            server.stop();
        }
    }

    @Test
    public void feedEnclosuresPointBackAtTheServerWhichServesThem() throws Exception {
        TestSupport.startServer();
        String feed = new String(get("http://localhost:8927/podcast.xml"), StandardCharsets.UTF_8);
        List<String> urls = new ArrayList<>();
        // Captures only url attributes followed directly by type="audio/mpeg".
        Matcher m = Pattern.compile("<enclosure url=\"([^\"]+)\" type=\"audio/mpeg\"").matcher(feed);
        while (m.find()) {
            urls.add(m.group(1));
        }
        assertEquals(3, urls.size());
        assertTrue(feed.contains("<title>Episode 2: High Noon</title>"));
        // The second enclosure, index 1, points at episode-2.mp3 on the shared port.
        assertEquals("http://localhost:8927/files/episode-2.mp3", urls.get(1));
        byte[] file = Files.readAllBytes(new File(System.getProperty("basedir", "."), "stubs/stubserver/files/episode-2.mp3").toPath());
        assertArrayEquals(file, get(urls.get(1)));
        // getResponseCode is used because reading the stream of a 404 response would throw instead
        // of returning the code.
        assertEquals(404, ((HttpURLConnection) new URL("http://localhost:8927/files/none.mp3").openConnection()).getResponseCode());
    }

    /** Opens a stream connection and waits for its first bytes. */
    private static Socket listen(StubWebServer server) throws IOException {
        Socket socket = new Socket("localhost", server.getPort());
        OutputStream out = socket.getOutputStream();
        // A raw socket keeps the stream connection open under the test's control; closing it is
        // what the status page must then reflect.
        out.write("GET /stream HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        // Blocks until the server sends its first byte; -1 would mean the connection was closed
        // without data.
        assertTrue(socket.getInputStream().read() >= 0);
        return socket;
    }

    /** The body of /7.html once it starts with the prefix (a closed connection is noticed on a later write). */
    private static String awaitStatus(String base, String prefix) throws Exception {
        String status = "";
        // Polls up to 50 times, 100 ms apart (about 5 s). If the prefix never appears, the last
        // status is returned so the assertion shows what the page said.
        for (int i = 0; i < 50 && !status.startsWith(prefix); i++) {
            Thread.sleep(100);
            // Strips the tags, for example "<body>2,1,…</body>" becomes "2,1,…".
            status = new String(get(base + "/7.html"), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "");
        }
        return status;
    }

    private static byte[] get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies until end of stream, so the whole response body is returned.
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}

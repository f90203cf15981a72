package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the web servers the app talks to: the podcast host, the file host and a Shoutcast v1
 * radio server. Plain Java, no dependencies; start it with
 * {@code java stubs/stubserver/StubWebServer.java [port] [folder]} (default 8927, stubs/stubserver/files).
 * <ul>
 * <li>{@code /files/<name>}: a file from its folder.</li>
 * <li>{@code /podcast.xml}: an RSS 2.0 feed of the folder's .mp3 files (titles and descriptions from
 * their ID3v2 tags), whose enclosures point back at this server.</li>
 * <li>{@code /stream}: a live MP3 stream that loops the audio of the folder's first .mp3, paced at its
 * bitrate; each open connection is a current listener.</li>
 * <li>{@code /7.html}: Shoutcast v1 status {@code current,1,peak,max,unique,bitrate,songtitle}, taken
 * from this server's own state.</li>
 * </ul>
 */
public class StubWebServer {
    public static final int DEFAULT_PORT = 8927;
    private static final int[] MPEG1_L3 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] MPEG2_L3 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

    private final int port;
    private final File folder;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean stopped;
    private byte[] streamAudio;
    private int currentListeners, peakListeners, maxListeners = 32, bitrate;
    private final Set<String> listenerAddresses = new HashSet<>();
    private String songTitle;

    public StubWebServer(int port, File folder) {
        this.port = port;
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/stubserver/files");
        StubWebServer server = new StubWebServer(port, folder);
        server.start();
        System.out.println("Stand-in web server on http://localhost:" + server.getPort() + "/ serving " + folder
                + ": /files/<name>, /podcast.xml, /stream, /7.html");
    }

    /**
     * Binds the port and serves; the stream loops the folder's first .mp3 file, whose title tag and
     * bitrate are reported unless set.
     */
    public synchronized void start() throws IOException {
        File[] mp3 = mp3Files();
        if (mp3.length > 0) {
            byte[] data = Files.readAllBytes(mp3[0].toPath());
            int audioStart = tagSize(data);
            streamAudio = Arrays.copyOfRange(data, audioStart, data.length);
            if (songTitle == null) {
                String title = tag(data, "TIT2");
                songTitle = title != null ? title : mp3[0].getName();
            }
            if (bitrate == 0) {
                bitrate = frameBitrate(data, audioStart);
            }
        }
        stopped = false;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (IOException e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Closes the port, every open connection and the stream threads. */
    public synchronized void stop() {
        stopped = true;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    public synchronized void setMaxListeners(int maxListeners) {
        this.maxListeners = maxListeners;
    }

    public synchronized void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public synchronized void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/7.html")) {
            send(exchange, "text/html", ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/podcast.xml")) {
            send(exchange, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/stream") && streamAudio != null) {
            stream(exchange);
        } else if (path.startsWith("/files/") && path.indexOf('/', 7) < 0 && new File(folder, path.substring(7)).isFile()) {
            File file = new File(folder, path.substring(7));
            send(exchange, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, "text/plain", 404, "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized String status() {
        return currentListeners + ",1," + peakListeners + "," + maxListeners + "," + listenerAddresses.size() + ","
                + bitrate + "," + songTitle;
    }

    private String feed() throws IOException {
        String base = "http://localhost:" + getPort();
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n")
                .append("<title>").append(xml(folder.getName())).append("</title><link>").append(base)
                .append("/</link><description>Episodes served by the stand-in web server</description>\n");
        for (File file : mp3Files()) {
            byte[] data = Files.readAllBytes(file.toPath());
            String title = tag(data, "TIT2");
            String url = base + "/files/" + file.getName();
            rss.append("<item><title>").append(xml(title != null ? title : file.getName()))
                    .append("</title><description>").append(xml(tag(data, "TPE1") + ", " + tag(data, "TALB")
                            + " (" + tag(data, "TYER") + ")"))
                    .append("</description><enclosure url=\"").append(url).append("\" type=\"audio/mpeg\" length=\"")
                    .append(file.length()).append("\"/><guid>").append(url).append("</guid></item>\n");
        }
        return rss.append("</channel></rss>\n").toString();
    }

    /** Writes the stream's audio in a loop, a quarter of a second of it at a time, until the client leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        int chunk;
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(address);
            chunk = Math.max(16, bitrate * 125 / 4);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (int pos = 0; !stopped; ) {
                int n = Math.min(chunk, streamAudio.length - pos);
                out.write(streamAudio, pos, n);
                out.flush();
                pos = (pos + n) % streamAudio.length;
                Thread.sleep(250);
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        send(exchange, type, 200, body);
    }

    private static void send(HttpExchange exchange, String type, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private File[] mp3Files() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".mp3"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "xml": return "text/xml";
            case "html": return "text/html";
            case "txt": return "text/plain";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            default: return "application/octet-stream";
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The length of the ID3v2 tag at the start of the data, 0 if there is none. */
    private static int tagSize(byte[] d) {
        return d.length >= 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3' ? 10 + syncsafe(d, 6) : 0;
    }

    /** A text frame (e.g. TIT2) of the ID3v2.3/2.4 tag, or null. */
    private static String tag(byte[] d, String id) {
        int end = Math.min(tagSize(d), d.length);
        for (int p = 10; p + 10 <= end && d[p] != 0; ) {
            int size = d[3] == 4 ? syncsafe(d, p + 4)
                    : (d[p + 4] & 0xFF) << 24 | (d[p + 5] & 0xFF) << 16 | (d[p + 6] & 0xFF) << 8 | (d[p + 7] & 0xFF);
            if (size > 0 && p + 10 + size <= end && new String(d, p, 4, StandardCharsets.ISO_8859_1).equals(id)) {
                byte enc = d[p + 10];
                Charset charset = enc == 0 ? StandardCharsets.ISO_8859_1 : enc == 3 ? StandardCharsets.UTF_8
                        : enc == 2 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_16;
                return new String(d, p + 11, size - 1, charset).replace("\0", "").trim();
            }
            p += 10 + size;
        }
        return null;
    }

    private static int syncsafe(byte[] d, int p) {
        return (d[p] & 0x7F) << 21 | (d[p + 1] & 0x7F) << 14 | (d[p + 2] & 0x7F) << 7 | (d[p + 3] & 0x7F);
    }

    /** The bitrate in kbit/s of the first MPEG audio layer III frame from position p. */
    private static int frameBitrate(byte[] d, int p) {
        for (; p + 2 < d.length; p++) {
            if ((d[p] & 0xFF) == 0xFF && (d[p + 1] & 0xE0) == 0xE0) {
                int index = (d[p + 2] & 0xF0) >> 4;
                return ((d[p + 1] & 0x18) == 0x18 ? MPEG1_L3 : MPEG2_L3)[index];
            }
        }
        return 0;
    }
}

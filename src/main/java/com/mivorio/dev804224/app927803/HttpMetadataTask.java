/*
 * Fetches a live stream's server status for MetadataTask. It builds the /7.html address from the
 * stream URI and requests it with a browser User-Agent. It then takes the text between body tags
 * and parses its seven comma-separated fields into a ShoutcastInfo. Any HTTP, layout or number
 * error becomes the task's failure.
 */
package com.mivorio.dev804224.app927803;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Status of a live stream's server: the SHOUTcast v1 page /7.html on the stream's host and port.
 * Input: the stream URI (String). Its body is one line
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class HttpMetadataTask extends MetadataTask {
    /** v1 servers give the status page to browsers only. */
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    public HttpMetadataTask(MetadataTaskCallback c) {
        super(c);
    }

    @Override
    Object load(Object input) throws Exception {
        URL stream = new URL((String) input);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + page);
            }
            String html = readText(connection.getInputStream());
            // The tags are searched in a lowercased copy so that <BODY> matches too. The fields
            // are cut from the original text, so the song title keeps its case.
            String lower = html.toLowerCase(Locale.US);
            int start = lower.indexOf("<body>");
            int end = lower.indexOf("</body>");
            if (start < 0 || end < start) {
                throw new IOException("No status line in " + page);
            }
            // The song title is the last field and may hold commas.
            String[] fields = html.substring(start + 6, end).trim().split(",", 7);
            if (fields.length < 7) {
                throw new IOException("Not a status line: " + html);
            }
            ShoutcastInfo info = new ShoutcastInfo(fields[6]);
            // parseInt throws NumberFormatException on a non-numeric field, and MetadataTask
            // delivers that as an error like any other.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the whole body into memory before decoding it as UTF-8, so a multi-byte character
     * split across reads stays intact. The stream is closed even when a read fails.
     */
    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}

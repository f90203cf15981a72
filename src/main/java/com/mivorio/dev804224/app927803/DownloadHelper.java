package com.mivorio.dev804224.app927803;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Blocking HTTP download into a file, with progress reports that can cancel it.
 */
public class DownloadHelper {

    public interface Listener {
        int getChunkSize();

        void setTotalBytes(long total);

        /**
         * @return true to cancel the download
         */
        boolean reportProgress(long bytes);
    }

    /**
     * Fetches fromUri into toFile (whose folder exists). Every failure, including a response of one
     * of the unacceptable MIME types, is an IOException; a failed or cancelled download leaves no
     * file behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, Listener l) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        OutputStream out = null;
        boolean complete = false;
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                String mimeType = type.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes)
                    if (mimeType.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            l.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(toFile);
            // Reads up to a chunk at a time and reports after each read.
            byte[] buffer = new byte[l.getChunkSize()];
            long bytes = 0;
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                bytes += n;
                if (l.reportProgress(bytes))
                    return;
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (out != null) {
                out.close();
                if (!complete)
                    toFile.delete();
            }
        }
    }
}

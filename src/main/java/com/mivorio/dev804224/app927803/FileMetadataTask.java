package com.mivorio.dev804224.app927803;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * ID3 tags of a track by its uri: a local file path, or an http(s) URL that is fetched.
 */
public class FileMetadataTask extends MetadataTask {
    public FileMetadataTask(MetadataTaskCallback c) {
        super(c);
    }

    @Override
    Object load(Object input) throws Exception {
        String uri = (String) input;
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            if (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8)) {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // A status other than 200 ends the load with an IOException, which MetadataTask
                // hands to the callback's onError.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
                }
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(uri);
            }
            return MP3Info.read(in);
        } finally {
            // The stream is closed before the connection is dropped, whether reading succeeded or
            // threw.
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

package com.mivorio.dev804224.app927803;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads a saved cache map from the app's private files and registers it with AudioCacheService
 * before it broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. FILENAME and MERGE_AND_DELETE
 * are echoed in the broadcast.
 */
public class AudioCacheLoader extends IntentService {

    private static final String P = "com.mivorio.dev804224.app927803.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(P + "extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = readFile(this, filename);
            if (map == null)
                result = "FILE_NOT_FOUND";
            else
                AudioCacheService.registerMap(filename, map);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent notice = new Intent(P + "AudioCacheLoader.broadcast." + result);
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra(P + "extra.FILENAME", filename);
        notice.putExtra(P + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(notice);
    }

    /**
     * The map saved in the private file, or null when there is no such file.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        File file = filename == null || filename.length() == 0 ? null : context.getFileStreamPath(filename);
        if (file == null || !file.exists())
            return null;
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }
}

/*
 * Persists a cache map to the app's private storage and reports the outcome by local broadcast.
 * onHandleIntent looks up the registered map, hands it to writeFile and turns any failure into
 * ERROR. AudioCacheUpdater reuses writeFile and createNotification, so both services share one
 * file format and one notification style.
 */
package com.mivorio.dev804224.app927803;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that private file, then
 * broadcasts SAVED (or ERROR) with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String P = "com.mivorio.dev804224.app927803.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On Android O and later a started background service must soon go foreground, so this
        // happens in onCreate, before any intent is handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(R.id.audio_cache_saver_notification, createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(P + "extra.FILENAME");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // A missing map becomes an IOException so it ends on the same ERROR path as a failed
            // write.
            if (map == null)
                throw new IOException("No cache map for " + filename);
            writeFile(this, filename, map);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent notice = new Intent(P + "AudioCacheSaver.broadcast." + result);
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra(P + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(notice);
    }

    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents. AudioCacheLoader.readFile reads the
        // AudioCacheMap.write format back, and close in finally flushes the buffer.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}

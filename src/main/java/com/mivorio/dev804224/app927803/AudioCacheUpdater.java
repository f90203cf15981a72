package com.mivorio.dev804224.app927803;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache AUDIO_CACHE_FILENAME (its registered
 * map, else the map in its file) and saves that cache. Broadcasts SAVED with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String P = "com.mivorio.dev804224.app927803.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(P + "extra.KEY");
        Intent notice = new Intent(P + "AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null)
                map = AudioCacheLoader.readFile(this, filename);
            if (map == null)
                map = new AudioCacheMap(null);
            map.setFilePath(key, intent.getStringExtra(P + "extra.PATH"));
            map.setEntryFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeFile(this, filename, map);
            notice.putExtras(intent.getExtras());
        } catch (IOException | RuntimeException e) {
            notice.setAction(P + "AudioCacheUpdater.broadcast.ERROR");
            notice.putExtra(P + "extra.KEY", key);
        }
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(notice);
    }
}

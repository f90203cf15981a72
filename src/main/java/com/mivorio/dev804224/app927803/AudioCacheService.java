/*
 * Keeps an in-memory map of remote audio URIs to local cached files, starts the downloader, saver,
 * loader and updater services that act on it, and relays their results to the rest of the app as
 * local broadcasts. A download starts in downloadFile, which raises activeDownloads and puts the
 * service in the foreground. FileDownloaderReceiver and AudioCacheUpdaterReceiver update item
 * status and the pendingDownloads set, then call finishDownload; when the count reaches zero it
 * saves unsaved changes and leaves the foreground. Saves and loads are kept apart through
 * savingFilename, loadingFilename and queuedLoadFilename, so a load of a file that is being saved
 * waits until the saver reports. Maps for several cache files sit in a static registry keyed by
 * filename, and switchCache or selectCache swaps which one is current.
 */
package com.mivorio.dev804224.app927803;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by the actions in onStartCommand, and as a bound service
 * whose binder exposes the public CacheApi methods directly.
 */
public class AudioCacheService extends Service implements CacheApi {

    private static final String PREFS_TAG = "AudioCacheService";

    /**
     * Every notice this service sends and every result it receives travels through this in-process
     * broadcast manager, so none of the traffic leaves the app.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * lastChangeTime and lastSaveTime drive isUnsaved. saveStartTime records when the running save
     * began and becomes lastSaveTime only when that save succeeds.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads that have started in the foreground but not yet finished. finishDownload
     * lowers it and stops the foreground state at zero.
     */
    private int activeDownloads;
    /**
     * currentFilename names the cache file that cacheMap belongs to. savingFilename and
     * loadingFilename name the operation in flight and are reset to an empty string when it ends.
     * queuedLoadFilename holds a load that must wait for a save of the same file.
     */
    private String currentFilename = "", savingFilename, loadingFilename, queuedLoadFilename = "";
    /**
     * Static, so every instance of the service sees the same maps, and entries outlive the service
     * itself. The ConcurrentHashMap is created lazily by registerMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // filename -> map

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose download is running under this service. The set is null whenever it would be
     * empty, so every access goes through markPending, removePending and isPending.
     */
    private Set<String> pendingDownloads;

    private CacheApi.CacheListener externalListener;

    // reports the result of deleting a cached file
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            if (success)
                broadcastDeleted(fromUri, toPath);
            else {
                broadcastErrorMessage(fromUri,
                        getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Starts with an empty map that has no file; it is bound to a filename only when switchCache
     * or selectCache runs.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every status change in the current map counts as an unsaved change, goes out as a
     * STATUS_CHANGE broadcast, and is passed on to the external listener if one is set.
     */
    private CacheApi.CacheListener statusListener = new CacheApi.CacheListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.CacheState newState) {
            markChanged();
            broadcastStatusChange(file, newState);
            if (externalListener != null)
                externalListener.onStatusChanged(file, newState);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id audio_cache must match the one
        // used in createNotificationBuilder. Low importance with lights, vibration and badge
        // turned off keeps the download notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the shared empty placeholder with a private map, so that attaching
        // statusListener below never changes the placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only once per instance, and onDestroy unregisters it and
        // nulls the field. Registering the saver and loader receivers also resets their in-flight
        // filename to an empty string, which is what the equals checks later compare against.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app927803.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev804224.app927803.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev804224.app927803.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev804224.app927803.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev804224.app927803.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app927803.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev804224.app927803.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev804224.app927803.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app927803.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev804224.app927803.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev804224.app927803.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev804224.app927803.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app927803.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev804224.app927803.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev804224.app927803.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Turns FileDownloader broadcasts into status changes on the current map. A result counts when
     * its cache filename equals currentFilename, or when the URI is tracked by the current map.
     * Downloads started for another cache file before a switchCache are finished through the
     * updater service instead.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFile = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.AUDIO_CACHE_FILENAME");
            // Compares the broadcast's cache file with currentFilename. A broadcast without that
            // extra is never current, so it is handled only when its URI is tracked.
            final boolean isCurrent = cacheFile != null && cacheFile.equals(currentFilename);

            if ("com.mivorio.dev804224.app927803.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        (!isCurrent && !cacheMap.isTracked(fromUri)))
                    return;
                final String toPath = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.TO_PATH");
                // update status
                cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                // Marks the URI as pending here as well, so a download that this instance did not
                // start itself still ends the foreground state when it finishes.
                markPending(fromUri);
                broadcastDownloading(fromUri, toPath);
            }

            if ("com.mivorio.dev804224.app927803.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isCurrent || cacheMap.isTracked(fromUri)) {

                    final String toPath = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.TO_PATH");
                    // update flag in map
                    cacheMap.setEntryFlag(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    if (intent.getBooleanExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // Read before removePending, because once the URI is removed isPending can no
                    // longer tell that this service owned the download and must lower
                    // activeDownloads.
                    boolean finish = isCurrent || isPending(fromUri);

                    // notify listeners of the finished download
                    removePending(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    // leave the foreground state once no downloads remain
                    if (finish)
                        finishDownload();
                }

                // the download belongs to another cache file; let the
                // updater service record it there
                if (!isCurrent) {
                    String toPath = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.TO_PATH");
                    startUpdater(cacheFile, fromUri, toPath, intent);
                }
            }
            else if ("com.mivorio.dev804224.app927803.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        (!isCurrent && !cacheMap.isTracked(fromUri)))
                    return;

                final long progress = intent.getLongExtra("com.mivorio.dev804224.app927803.extra.PROGRESS_BYTES", 0);
                final long max = intent.getLongExtra("com.mivorio.dev804224.app927803.extra.TOTAL_BYTES", 0);

                final String toPath = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.TO_PATH");
                // Only the last path segment is shown in the notification; for example
                // /x/cache/song.mp3 appears as song.mp3.
                final String shortName = toPath != null ? getFileName(toPath) : "";

                // Progress and maximum are byte counts, so the bar shows the ratio directly. For
                // example, 512000 of 1024000 bytes shows half full.
                Notification progressNotification = createNotificationBuilder()
                        .setContentText(shortName)
                        .setProgress((int) max, (int) progress, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, progressNotification);
            }
            else if ("com.mivorio.dev804224.app927803.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        (!isCurrent && !cacheMap.isTracked(fromUri)))
                    return;

                // The status is updated for any tracked URI, but activeDownloads is lowered only
                // for downloads this service owns. That keeps the counter from dropping because of
                // another component's cancellation.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                if (isCurrent || isPending(fromUri)) {
                    removePending(fromUri);
                    finishDownload();
                }
            }
            else if ("com.mivorio.dev804224.app927803.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        (!isCurrent && !cacheMap.isTracked(fromUri)))
                    return;

                cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                final String errorMsg = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.ERROR_MESSAGE");

                // A non-empty message from the downloader is forwarded in the FILE extra of the
                // ERROR notice. Without one, the generic error with an empty FILE is sent.
                if (errorMsg != null && errorMsg.length() > 0) {
                    Intent notice = new Intent();
                    notice.setAction("com.mivorio.dev804224.app927803.AudioCache.broadcast.ERROR");
                    notice.addCategory(Intent.CATEGORY_DEFAULT);
                    notice.putExtra("com.mivorio.dev804224.app927803.extra.FILE", errorMsg);
                    localBroadcastManager.sendBroadcast(notice);
                }
                else
                    broadcastError();

                if (isCurrent || isPending(fromUri)) {
                    removePending(fromUri);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Creates the set on first use. Adding the same URI twice has no effect, because it is a set.
     */
    private void markPending(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Drops the set once it is empty, which keeps the invariant that pendingDownloads is either
     * null or non-empty.
     */
    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Used by downloadFile to reject a second request for the same URI, and by the receivers to
     * decide whether a finished download lowers activeDownloads.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Handles the results of the saver service and starts a queued load once
     * the save is over.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only a result for the file currently being saved counts, since saveCache allows one
            // save per filename at a time. Each of the three outcomes frees savingFilename and
            // then starts a load that was queued by loadFile while that file was being saved.
            if ("com.mivorio.dev804224.app927803.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Uses the time the save started rather than now, so changes made while the
                    // save was running still count as unsaved. For example, a save that starts at
                    // 1000 with a change at 1500 leaves lastSaveTime at 1000, which is below 1500.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev804224.app927803.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev804224.app927803.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. Plain loads started by loadFile set loadingFilename. Merge loads
     * started by loadAndMerge carry MERGE_AND_DELETE and never touch loadingFilename, so their
     * results are matched by that flag instead of by filename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev804224.app927803.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev804224.app927803.extra.MERGE_AND_DELETE", false)) {
                        // Broadcasts LOADED only when a map was registered for the source file and
                        // has now become the current cache.
                        if (mergeAndDelete(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // loadingFilename is cleared only after this call. If no map is
                        // registered, selectCache's nested loadFile sees the same name still in
                        // flight and returns without starting a second load.
                        selectCache(filename, true);
                        if (filename.equals(queuedLoadFilename))
                            queuedLoadFilename = "";
                        markChanged();
                        broadcastLoaded(filename);
                        if (filename.equals(loadingFilename))
                            loadingFilename = "";
                    }
                    // Another file's map stays registered for a later switchCache to adopt.
                    else if (filename.equals(loadingFilename))
                        loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev804224.app927803.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev804224.app927803.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev804224.app927803.extra.MERGE_AND_DELETE", false)) {
                    // Records that the merge source is missing, so loadAndMerge never asks for it
                    // again.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev804224.app927803.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.FILENAME");
                // errors while merging and deleting are not reported
                if (!intent.getBooleanExtra("com.mivorio.dev804224.app927803.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Writes a per-file flag under the key notfound_ plus the filename. loadAndMerge reads this
     * flag to skip files that are known to be missing or already merged. Empty names are ignored
     * so that no blank key is stored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_TAG, 0);
        SharedPreferences.Editor editor;
        if (prefs != null
                && (editor = prefs.edit()) != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * Receives the result of AudioCacheUpdater, which records downloads that finished for a cache
     * file other than the current one. It mirrors the DOWNLOADED handling above, but keys on the
     * URI carried in the KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev804224.app927803.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                final String toPath = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.PATH");

                if (intent.getBooleanExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", false)) {
                    final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                }

                // notify listeners of the finished download
                if (isPending(key)) {
                    removePending(key);
                    broadcastDownloaded(key, toPath);
                    // leave the foreground state once no downloads remain
                    finishDownload();
                }
                else {
                    broadcastDownloaded(key, toPath);
                }

            }
            else if ("com.mivorio.dev804224.app927803.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.KEY");
                // Cancellation and error only release the pending slot; listeners were already
                // told through the downloader's own broadcasts.
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            }
            else if ("com.mivorio.dev804224.app927803.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            }
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent notice = new Intent();
        notice.setAction("com.mivorio.dev804224.app927803.AudioCache.broadcast.DOWNLOADED");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", fromUri);
        notice.putExtra("com.mivorio.dev804224.app927803.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(notice);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent notice = new Intent();
        notice.setAction("com.mivorio.dev804224.app927803.AudioCache.broadcast.DOWNLOADING");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", fromUri);
        notice.putExtra("com.mivorio.dev804224.app927803.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(notice);
    }

    private void broadcastSaved(String filename) {
        Intent notice = new Intent();
        notice.setAction("com.mivorio.dev804224.app927803.AudioCache.broadcast.SAVED");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra("com.mivorio.dev804224.app927803.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(notice);
    }

    final void broadcastLoaded(String filename) {
        Intent notice = new Intent();
        notice.setAction("com.mivorio.dev804224.app927803.AudioCache.broadcast.LOADED");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra("com.mivorio.dev804224.app927803.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(notice);
    }

    final void broadcastCancelled(String filename) {
        Intent notice = new Intent();
        notice.setAction("com.mivorio.dev804224.app927803.AudioCache.broadcast.CANCELLED");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra("com.mivorio.dev804224.app927803.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(notice);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent notice = new Intent();
        notice.setAction("com.mivorio.dev804224.app927803.AudioCache.broadcast.DELETED");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", fromUri);
        notice.putExtra("com.mivorio.dev804224.app927803.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(notice);
    }

    final void broadcastError() {
        Intent notice = new Intent();
        notice.setAction("com.mivorio.dev804224.app927803.AudioCache.broadcast.ERROR");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra("com.mivorio.dev804224.app927803.extra.FILE", "");
        localBroadcastManager.sendBroadcast(notice);
    }

    /**
     * The state is sent as its enum name, so receivers have to use valueOf to turn it back into a
     * CacheState.
     */
    final void broadcastStatusChange(String file, final CacheItem.CacheState state) {
        Intent notice = new Intent();
        notice.setAction("com.mivorio.dev804224.app927803.AudioCache.broadcast.STATUS_CHANGE");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra("com.mivorio.dev804224.app927803.extra.STATUS", state.name());
        notice.putExtra("com.mivorio.dev804224.app927803.extra.FILE", file);
        localBroadcastManager.sendBroadcast(notice);
    }

    /**
     * Uses the same ERROR action as broadcastError, but adds an ERROR_MESSAGE extra and puts the
     * URI in FILE, so a receiver can tell the two kinds apart by those extras.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent notice = new Intent();
        notice.setAction("com.mivorio.dev804224.app927803.AudioCache.broadcast.ERROR");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra("com.mivorio.dev804224.app927803.extra.ERROR_MESSAGE", message);
        notice.putExtra("com.mivorio.dev804224.app927803.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(notice);
    }

    /**
     * Called from finishDownload and onDestroy. It saves under currentFilename, so nothing is
     * saved while no file has been chosen, because saveCache rejects empty names.
     */
    private void saveIfChanged() {
        if (isUnsaved()) {
            System.currentTimeMillis();
            saveCache(currentFilename, cacheMap);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Every action except START reads extras from the intent. SET_ITEM is accepted but does
        // nothing. START_NOT_STICKY means the system does not recreate the service after killing
        // it, so callers resend actions as they need them.
        if (action.equals("com.mivorio.dev804224.app927803.AudioCache.action.START")) {
            // nothing to do besides starting the service
        }
        else if (action.equals("com.mivorio.dev804224.app927803.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache file. If neither is
            // set, saveCache ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED, the save is skipped when lastChangeTime is not newer than
            // lastSaveTime.
            if (intent.getBooleanExtra("com.mivorio.dev804224.app927803.extra.ONLY_IF_CHANGED", false)) {
                if (isUnsaved())
                    saveFile(filename);
            }
            else
                saveFile(filename);
        }
        else if (action.equals("com.mivorio.dev804224.app927803.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadFile(filename);
        }
        else if (action.equals("com.mivorio.dev804224.app927803.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.mivorio.dev804224.app927803.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev804224.app927803.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev804224.app927803.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev804224.app927803.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    private void saveFile(String filename) {
        saveCache(filename, cacheMap);
    }

    /**
     * Allows one save per filename at a time. The map is registered under the filename before the
     * saver starts, so getMap returns it while the save runs. The saver's result comes back
     * through AudioCacheSaverReceiver.
     */
    private void saveCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (filename.equals(savingFilename)) {
                return;
            }
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            saverIntent.putExtra("com.mivorio.dev804224.app927803.extra.FILENAME", filename);
            saveStartTime = System.currentTimeMillis();
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * A repeat request for the file already loading is dropped. A request for the file being saved
     * is parked in queuedLoadFilename, and the saver receiver replays it when the save ends. Only
     * one load can be queued, so a newer request replaces an older one.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFilename)) {
                return;
            }
            if (filename.equals(savingFilename)) {
                queuedLoadFilename = filename;
                return;
            }
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev804224.app927803.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);

            if (filename.equals(queuedLoadFilename))
                queuedLoadFilename = "";
        }
    }

    /**
     * Passing a null map removes the entry for that path, so the registry holds no null values.
     * Putting a map for a path that is already registered replaces the old one without merging.
     */
    public static void registerMap(String path, AudioCacheMap map) {
        if (path == null || path.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(path, map); // replaces existing map, if present
            }
            else
                cacheMaps.remove(path);
        }
    }

    /**
     * Returns null for an empty path or before any map has been registered. selectCache and
     * mergeAndDelete treat null as meaning the file has no loaded map.
     */
    public static AudioCacheMap getMap(String path) {
        return path == null || path.length() <= 0 ||
                cacheMaps == null ? null : cacheMaps.get(path);
    }

    /**
     * Loads the given cache file to merge it into the current cache; the
     * loaded file is deleted after merging. Files marked as not found are
     * skipped.
     *
     * @param fromFilename name of the file in the app's private storage
     */
    public final void loadAndMerge(String fromFilename) {
        if (fromFilename.length() > 0) {
            // The merge is skipped when the file was earlier marked not found or already merged,
            // and also when it is the current cache file, which would otherwise merge into itself
            // and then be deleted.
            boolean prevAttempted = false;
            if (fromFilename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_TAG, 0);
                if (prefs != null) {
                    prevAttempted = prefs.getBoolean("notfound_" + fromFilename, false);
                }
            }
            if (!prevAttempted && !fromFilename.equals(currentFilename)) {
                // No loadingFilename is set here, so a merge can run beside a normal load. Its
                // result comes back flagged with MERGE_AND_DELETE.
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev804224.app927803.extra.FILENAME", fromFilename);
                loaderIntent.putExtra("com.mivorio.dev804224.app927803.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Makes the map registered for the given file the current cache, or
     * starts a new map and loads the file if none is registered.
     *
     * @param path              filename
     * @param mergeCurrentCache merge any existing cache content into the chosen cache
     */
    private void selectCache(String path, boolean mergeCurrentCache) {
        AudioCacheMap map = getMap(path);
        // With no registered map, the current entries are dropped in favour of a fresh map that is
        // registered at once. The load then fills the registry entry.
        if (map == null) {
            // replaces existing map in current use
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerMap(path, cacheMap);
            loadFile(path);
        }
        else {
            // Moves both callbacks onto the adopted map, so its events reach this service's
            // broadcasts and its changes mark the cache unsaved.
            map.deleteCallback = mapListener;
            map.statusListener = statusListener;
            if (mergeCurrentCache && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map; // the registered map becomes the current cache
        }
        currentFilename = path;
    }

    /**
     * With no current file yet, the in-memory entries are merged into the chosen file's map, so
     * items added before any file was chosen are kept. Otherwise the current map is registered and
     * saved under its own name before switching, and the new file's map is used without merging.
     */
    public final void switchCache(String outputFile) {
        if (outputFile.length() <= 0)
            return;
        if (cacheMap == null)
            selectCache(outputFile, true);
        else if (!outputFile.equals(currentFilename)) {
            if (currentFilename == null || currentFilename.length() <= 0)
                selectCache(outputFile, true);
            else {
                registerMap(currentFilename, cacheMap);
                saveFile(currentFilename);
                selectCache(outputFile, false);
            }
        }
    }

    /**
     * Takes the text after the last slash. A backslash is tried only when there is no slash. For
     * example, C:\a\b.ogg gives b.ogg, and a name with neither separator comes back unchanged.
     */
    private static String getFileName(String path) {
        if (path == null)
            return "";
        int index = path.lastIndexOf('/');
        if (index < 0)
            index = path.lastIndexOf('\\');
        if (index >= 0)
            return path.substring(index + 1);
        return path;
    }

    // marks the cache as changed since the last save
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Compares times in milliseconds. Equal values count as saved, so a change made in the same
     * millisecond as a save's start is not detected.
     */
    private boolean isUnsaved() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so results of that save and of any running
        // download or load no longer reach this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The in-flight names were just reset, so this final save cannot be skipped as a duplicate
        // of one already running.
        saveIfChanged();
        // The map may stay in the static registry after this service is gone, so its callbacks are
        // detached to stop it reporting to a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Adopts the map registered for the loaded source file, merges the current entries into it,
     * and re-registers it under currentFilename as the current cache. It then deletes the source
     * file, marks it not found, and drops its registry entry. It returns false, with nothing
     * changed, when the source is empty, is the current file, or has no registered map.
     */
    private boolean mergeAndDelete(String sourceFilename) {
        if (sourceFilename != null && sourceFilename.length() > 0 &&
                !sourceFilename.equals(currentFilename)) {
            AudioCacheMap map = getMap(sourceFilename);
            if (map != null) { // replaces existing map in current use
                if (map != null) {
                    map.deleteCallback = mapListener;
                    map.statusListener = statusListener;
                    if (map != cacheMap && cacheMap != null)
                        map.merge(cacheMap);
                    cacheMap = map;
                    registerMap(currentFilename, cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory,
                // which is where the cache files named in loadAndMerge are kept.
                File deleted = getFileStreamPath(sourceFilename);
                final String fullPath = deleted.getAbsolutePath();
                if (deleted.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean success) {
                            // result is ignored
                        }
                    }).execute(fullPath);
                }
                // Set even when the file was not on disk, so loadAndMerge will not retry a source
                // that has already been merged.
                markNotFound(this, sourceFilename);
                if (sourceFilename != null && sourceFilename.length() > 0 &&
                        cacheMaps != null) {
                    cacheMaps.remove(sourceFilename);
                }
                return true;
            }
        }
        return false;
    }

    public final boolean download(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * One builder is cached and reused, so every caller sets the fields it changes itself. The
     * channel id must match the one created in onCreate.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Returns true when the file is already pending, already on disk, or a download has started.
     * It returns false when there is no map, no URI, or the device is offline. Every path after
     * the pending check raises activeDownloads, and either calls finishDownload at once or leaves
     * that call to the receiver that handles the download's result.
     */
    public final boolean downloadFile(final String fromUri, final boolean overwrite,
            final boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri))
            // already downloading
            return true;
        Notification startNotification = createNotificationBuilder()
                .setContentText("")
                .build();
        // Counts this request before going to the foreground. For example, two downloads in flight
        // give a count of 2; the first to finish brings it to 1 and keeps the notification, and
        // the second brings it to 0, which saves and stops the foreground state.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, startNotification);
        String path;
        if (cacheMap != null &&
                fromUri != null && fromUri.length() > 0) {
            if (!overwrite &&
                    cacheMap.isCached(fromUri)) {
                path = cacheMap.getFilePath(fromUri);
                // A cached entry counts only if its file still exists. A missing file falls
                // through and is downloaded again.
                if (new File(path).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent alreadyInCache = new Intent();
                    alreadyInCache.setAction("com.mivorio.dev804224.app927803.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCache.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", fromUri);
                    alreadyInCache.putExtra("com.mivorio.dev804224.app927803.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(alreadyInCache);
                    finishDownload();
                    return true;
                }
            }
            if (NetworkState.isOnline()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory before the downloader writes into it. A new path is
                // generated and stored in the map, so TO_PATH below reads back the value just set.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                final String filePath = cacheMap.generateFilePath(fromUri);
                cacheMap.setFilePath(fromUri, filePath);
                Intent downloader = new Intent(this, FileDownloader.class)
                        .putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", fromUri)
                        .putExtra("com.mivorio.dev804224.app927803.extra.TO_PATH", cacheMap.getFilePath(fromUri))
                        .putExtra("com.mivorio.dev804224.app927803.extra.ACCEPT_HEADER", "audio/*")
                        .putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY", autoplay)
                        .putExtra("com.mivorio.dev804224.app927803.extra.AUDIO_CACHE_FILENAME", currentFilename)
                        .putExtra("com.mivorio.dev804224.app927803.extra.TIMESTAMP", System.currentTimeMillis())
                        .putExtra("com.mivorio.dev804224.app927803.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.mivorio.dev804224.app927803.extra.UNACCEPTABLE_MIME_TYPES",
                        mimeTypes);
                if (autoplayIntent != null)
                    downloader.putExtra("com.mivorio.dev804224.app927803.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(downloader);
                // Marked pending after the service starts. The DOWNLOADING broadcast marks it
                // again, which has no effect on a set.
                markPending(fromUri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    public final void cancelDownload(String fromUri) {
        if (cacheMap == null)
            return;
        if (fromUri == null || fromUri.length() <= 0) {
            return;
        }
        // Only a queued or running download is sent a cancel. The downloader's CANCELLED broadcast
        // then updates the status and releases the pending slot.
        CacheItem.CacheState status = cacheMap.getStatus(fromUri);
        if (status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.mivorio.dev804224.app927803.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.mivorio.dev804224.app927803.extra.FROM_URI", fromUri);
            cancelIntent.putExtra("com.mivorio.dev804224.app927803.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(cancelIntent);
        }
    }

    public final boolean deleteCachedFile(final String fromUri) {
        // Returns false without doing anything when the device is offline or the URI is not
        // cached. Otherwise it returns true, even though the actual delete finishes later and may
        // still fail.
        if (cacheMap == null ||
                fromUri == null || fromUri.length() <= 0 ||
                !NetworkState.isOnline() ||
                !cacheMap.isCached(fromUri)) {
            return false;
        }
        final String path = cacheMap.getFilePath(fromUri);
        if (path != null && path.length() > 0) {
            File deleted = new File(path);
            if (deleted.exists()) {
                // Deletes on a background task. The map is updated and DELETED broadcast only
                // after the file is gone, and a failure is reported with the path in the message.
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    // if success, sends update notice
                    @Override
                    public final void onResult(boolean success) {
                        if (success) {
                            cacheMap.setEntryFlag(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        }
                        else {
                            broadcastErrorMessage(fromUri,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            }
            else {
                // The file was already missing, so the entry is reset at once and no DELETED
                // notice is sent.
                cacheMap.setEntryFlag(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Clamps the count at zero, so an extra call cannot make it negative. The save runs before the
     * foreground state ends, while the service is still in the foreground.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    public final CacheItem getCacheItem(String fromUri) {
        // These accessors act on whichever map is current, and fall back to an empty item, false,
        // or an empty path when there is none.
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        return cacheMap != null && cacheMap.isTracked(key);
    }

    public final boolean isCached(String url) {
        return cacheMap != null && cacheMap.isCached(url);
    }

    public final void setEntryFlag(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setEntryFlag(key, value);
        }
    }

    public final void setProgress2(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setStatus(String key, final CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    /**
     * Copies every extra of the downloader broadcast, including any autoplay flag and intent, so
     * that AudioCacheUpdaterReceiver can fire autoplay. Then it adds the target cache file, the
     * URI as KEY, and the downloaded path.
     */
    private void startUpdater(final String sourceFilename, final String key,
            final String path, Intent sourceIntent) {
        if (sourceFilename == null || sourceFilename.isEmpty()
                || key == null || key.isEmpty() || path == null || path.isEmpty())
            return;
        Intent updateIntent = new Intent("com.mivorio.dev804224.app927803.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (sourceIntent != null)
            updateIntent.putExtras(sourceIntent.getExtras());
        updateIntent.putExtra("com.mivorio.dev804224.app927803.extra.AUDIO_CACHE_FILENAME", sourceFilename);
        updateIntent.putExtra("com.mivorio.dev804224.app927803.extra.KEY", key);
        updateIntent.putExtra("com.mivorio.dev804224.app927803.extra.PATH", path);
        ContextCompat.startForegroundService(this, updateIntent);
    }
}

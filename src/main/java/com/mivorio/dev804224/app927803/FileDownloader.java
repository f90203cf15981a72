/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's own extras. onHandleIntent reads the source
 * URL and target path, and downloadFile resolves the target file and hands it to DownloadHelper
 * together with a ProgressListener. The outcome is then sent as a downloaded, cancelled or error
 * broadcast. Cancel requests are handled in onStartCommand, before they reach the queue, by
 * setting volatile flags on the service and on the active listener, which the worker reads during
 * and after the transfer. A request timestamp keeps an older cancel from stopping a newer
 * download.
 */
package com.mivorio.dev804224.app927803;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.mivorio.dev804224.app927803.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev804224.app927803.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev804224.app927803.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev804224.app927803.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev804224.app927803.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev804224.app927803.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev804224.app927803.extra.TIMESTAMP";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev804224.app927803.extra.ERROR_MESSAGE";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev804224.app927803.extra.TOTAL_BYTES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev804224.app927803.extra.PROGRESS_BYTES";

    private static final String BROADCAST_CANCELLED = "com.mivorio.dev804224.app927803.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev804224.app927803.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev804224.app927803.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev804224.app927803.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev804224.app927803.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Set in onCreate; every broadcast method sends through it, so none of them can run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each download; the cancel paths set its flag so that its next progress report
     * returns true.
     */
    volatile ProgressListener listener;
    /**
     * Written on the main thread by cancel handling and onDestroy and read on the worker thread
     * after each download, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URL and timestamp of the download most recently started by onHandleIntent, compared against
     * incoming cancel requests.
     */
    private volatile String currentUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the worker and the active listener so a download still running stops
        // broadcasting progress and ends as cancelled.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                // This is a command to cancel whatever we're currently downloading. Check that the request
                // is for the same URL.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel is stale only when both timestamps are set and it predates the current
                // request: a cancel stamped 100 against a download stamped 200 is ignored, while a
                // zero on either side never counts as stale.
                boolean isStale = timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp;
                // A null URL cancels whatever is running, and an empty URL cancels nothing; any
                // other URL must match the current download and must not be stale.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && !isStale)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // Announced at once, since the worker thread may still be busy inside the
                    // download.
                    broadcastCancelled(currentUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is still passed on and queued; onHandleIntent drops the
        // cancel ones.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are overwritten unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (currentUri != null && toPath != null) {
            // Download the file
            File result = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // A cancel that arrives during the download wins over its result, even when the file
            // is complete.
            if (cancelled) {
                broadcastCancelled(currentUri, intent);
                return;
            }

            // Null means downloadFile has already broadcast an error.
            if (result != null) {
                broadcastDownloaded(currentUri, result.getAbsolutePath(), intent);
            }
        } else {
            // A missing URL or target path is reported as an error and no download is attempted.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File toFile = null;
        if (fromUri != null && toPath != null) {
            toFile = new File(toPath);
            // A directory target gets a file name guessed from the URL; for example, a URL ending
            // in /files/report.pdf is saved as report.pdf inside that directory.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            // With overwriting off and the file present, the existing file is returned untouched
            // and later reported as downloaded.
            if (overwrite || !toFile.exists()) {
                // Acquire a WifiLock to keep the wifi radio awake while downloading
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the one release in finally frees it.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    broadcastDownloading(fromUri, toFile.getAbsolutePath(), sourceIntent);
                    // The listener gets its own copy of the request intent for its progress
                    // broadcasts.
                    listener = new ProgressListener(fromUri, new Intent(sourceIntent));
                    DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The exception message becomes the error text, and the null result tells
                    // onHandleIntent not to report success.
                    broadcastError(fromUri, e.getMessage(), sourceIntent);
                    toFile = null;
                } finally {
                    // Runs on success and on failure, and also when an unchecked exception leaves
                    // the download.
                    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                }
            }
        }

        return toFile;
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent dlIntent = new Intent();
        dlIntent.setAction(BROADCAST_CANCELLED);
        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied first so the URL and values added afterwards replace any
        // caller extras under the same keys.
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            dlIntent.putExtras(sourceIntent.getExtras());
        }
        dlIntent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(dlIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent dlIntent = new Intent();
        dlIntent.setAction(BROADCAST_ERROR);
        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            dlIntent.putExtras(sourceIntent.getExtras());
        }
        dlIntent.putExtra(EXTRA_FROM_URI, fromUri);
        dlIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(dlIntent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent dlIntent = new Intent();
        dlIntent.setAction(BROADCAST_DOWNLOADING);
        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            dlIntent.putExtras(sourceIntent.getExtras());
        }
        dlIntent.putExtra(EXTRA_FROM_URI, fromUri);
        dlIntent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(dlIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent dlIntent = new Intent();
        dlIntent.setAction(BROADCAST_DOWNLOADED);
        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            dlIntent.putExtras(sourceIntent.getExtras());
        }
        dlIntent.putExtra(EXTRA_FROM_URI, fromUri);
        dlIntent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(dlIntent);
    }

    /**
     * Total is whatever DownloadHelper last passed to setTotalBytes, or zero until it does.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent dlIntent = new Intent();
        dlIntent.setAction(BROADCAST_PROGRESS);
        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            dlIntent.putExtras(sourceIntent.getExtras());
        }
        dlIntent.putExtra(EXTRA_FROM_URI, fromUri);
        dlIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        dlIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(dlIntent);
    }

    /**
     * Turns DownloadHelper callbacks into progress broadcasts; the service sets its cancelled flag
     * from the main thread.
     */
    private final class ProgressListener implements DownloadHelper.Listener {
        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getChunkSize() {
            // For 100 MiB (104,857,600 bytes), 5% is 5,242,880, so chunks are 5 MiB; for 10 MiB,
            // 5% is 524,288, below 2,097,152, so 2 MiB is used; an unknown total of zero also
            // gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), (1024 * 1024 * 2));  // Return either 5% or 2 megs, whichever is greater
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Progress broadcasts stop once cancelled, and the returned flag reports the cancel
            // back to DownloadHelper.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }
    }
}

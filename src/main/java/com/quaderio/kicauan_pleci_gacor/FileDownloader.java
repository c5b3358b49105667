/*
 * Downloads a file from a URI to a local path on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the request extras. downloadToFile resolves the
 * target file, holds a Wi-Fi lock and passes the transfer to DownloadHelper with a
 * ProgressListener. onHandleIntent then broadcasts either cancelled or downloaded. A cancel
 * arrives through onStartCommand on the main thread and sets the volatile cancelled flags on the
 * service and on the current listener, which onProgress returns. Each broadcast first copies the
 * extras of the request intent, when one is given.
 */
package com.quaderio.kicauan_pleci_gacor;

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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    // ================================================================================
    // Constants
    // ================================================================================

    // Intent actions for starting this service
    public static final String ACTION_CANCEL = "com.quaderio.kicauan_pleci_gacor.FileDownloader.action.CANCEL";

    // Broadcast receiver actions emitted by this service
    // Broadcast Actions
    public static final String BROADCAST_DOWNLOADING = "com.quaderio.kicauan_pleci_gacor.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.quaderio.kicauan_pleci_gacor.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.quaderio.kicauan_pleci_gacor.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.quaderio.kicauan_pleci_gacor.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.quaderio.kicauan_pleci_gacor.FileDownloader.broadcast.PROGRESS";

    // Extra parameters
    public static final String EXTRA_TIMESTAMP = "com.quaderio.kicauan_pleci_gacor.extra.TIMESTAMP"; // long
    public static final String EXTRA_FROM_URI = "com.quaderio.kicauan_pleci_gacor.extra.FROM_URI"; // String
    public static final String EXTRA_TO_PATH = "com.quaderio.kicauan_pleci_gacor.extra.TO_PATH"; // String
    public static final String EXTRA_ACCEPT_HEADER = "com.quaderio.kicauan_pleci_gacor.extra.ACCEPT_HEADER"; // String
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.quaderio.kicauan_pleci_gacor.extra.UNACCEPTABLE_MIME_TYPES"; // ArrayList<String>
    public static final String EXTRA_OVERWRITE = "com.quaderio.kicauan_pleci_gacor.extra.OVERWRITE"; // boolean

    public static final String EXTRA_PROGRESS_BYTES = "com.quaderio.kicauan_pleci_gacor.extra.PROGRESS_BYTES"; // long
    public static final String EXTRA_TOTAL_BYTES = "com.quaderio.kicauan_pleci_gacor.extra.TOTAL_BYTES"; // long

    public static final String EXTRA_ERROR_MESSAGE = "com.quaderio.kicauan_pleci_gacor.extra.ERROR_MESSAGE"; // String

    /**
     * fromUri and timestamp describe the request now being handled. onStartCommand reads them on
     * the main thread to decide whether a cancel applies, which is why they are volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy. onHandleIntent checks it after downloadToFile
     * returns, to choose the cancelled broadcast over the downloaded one.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each download. onStartCommand and onDestroy set its flag so the running
     * transfer sees the cancel through onProgress.
     */
    volatile ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses broadcastManager, so none may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(FileDownloader.this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a running download reports cancelled at its next progress
        // callback.
        cancelled = true;
        if(progressListener != null) progressListener.cancelled = true;

        super.onDestroy();
    }

    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Add any extras from original intent
        if(intent != null) {
            // The request's extras go in first, so the keys put afterwards override any same-named
            // extras from the request.
            broadcast.putExtras(intent);
        }

        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Add any extras from original intent
        if(intent != null) {
            broadcast.putExtras(intent);
        }

        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Returns the target file when the download succeeds, or when the file already exists and
     * overwrite is false. Returns null for null arguments, and also after an IOException, once the
     * error has been broadcast. The IllegalArgumentException for an unguessable name is thrown to
     * the caller.
     */
    private File downloadToFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if(fromUri == null || toPath == null) return null;

        File targetFile = new File(toPath);
        // When toPath is a directory, the file name is guessed from the URI, so a URI ending in
        // /song.mp3 with toPath dir gives dir/song.mp3.
        if(targetFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if(filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            targetFile = new File(targetFile, filename);
        }

        // If the file exists and overwrite is disabled just return the path
        if(!overwrite && targetFile.exists()) {
            // This early return sends no downloading broadcast, but onHandleIntent still sends
            // downloaded for the existing file.
            return targetFile;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if(wifiLock != null) {
                // With reference counting off, the single release in finally frees the lock. If
                // acquire is unsupported, the error is logged and the download runs without the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch(UnsupportedOperationException ex) {
                    ex.printStackTrace();
                    // Try downloading anyway
                }
            }

            // Announce that the download is starting
            String toFullPath = targetFile.getAbsolutePath();
            broadcastDownloadingStatus(fromUri, toFullPath, intent);

            // The listener gets its own copy of the request intent, which it uses for its progress
            // broadcasts.
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            DownloadHelper.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return targetFile;
        }
        catch(IOException ex) {
            ex.printStackTrace();

            broadcastError(fromUri, ex.getMessage(), intent);
        }
        finally {
            // Because this is in finally, the lock is released on success, failure and cancel
            // alike. isHeld skips the release when acquire failed.
            if(wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
        // Reached only after an IOException.
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; here it has nothing left to do.
        if(ACTION_CANCEL.equals(intent.getAction())) return;
        // These fields are written before the download starts, so a cancel arriving during it is
        // compared against this request. A missing timestamp reads as 0.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing overwrite extra defaults to true, so an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // fromUri may itself be null in the resulting error broadcast.
        if(fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadToFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Because the flag is checked before the result, a cancelled request sends no downloaded
        // broadcast even when a file was returned.
        if(cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // null here means the error was already broadcast by downloadToFile.
        if(downloadedFile != null) {
            String toFullPath = downloadedFile.getAbsolutePath();
            broadcastDownloadedStatus(fromUri, toFullPath, intent);
        }
    }
    private void broadcastDownloadingStatus(String fromUri, String toUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Add any extras from original intent
        if(intent != null) {
            broadcast.putExtras(intent);
        }

        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toUri);
        broadcastManager.sendBroadcast(broadcast);
    }
    private void broadcastDownloadedStatus(String fromUri, String toUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Add any extras from original intent
        if(intent != null) {
            broadcast.putExtras(intent);
        }

        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toUri);
        broadcastManager.sendBroadcast(broadcast);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent goes straight to the base class and is never treated as a cancel.
        if(intent == null) return super.onStartCommand(intent,flags,startId);
        final String action = intent.getAction();
        if(action != null && action.equals(ACTION_CANCEL)) {
            // Check if action applies to the current file
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
            // The cancel applies when either timestamp is 0 or the cancel is not older than the
            // current request. For example, with a current timestamp of 1000, a cancel stamped 900
            // is ignored, while one stamped 1000, 1500 or 0 matches.
            boolean isCurrent = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
            // A cancel without a URI stops whatever is running. An empty URI never matches. Any
            // other URI must equal the current one and pass the timestamp check.
            if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isCurrent)) {
                cancelled = true;
                if (progressListener != null) progressListener.cancelled = true;
                // The broadcast names the current URI, not the cancel's.
                broadcastCancelled(this.fromUri, intent);
                stopSelf();
            }
        }

        // The cancel intent is still queued, so onHandleIntent runs for it later and skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Connects DownloadHelper callbacks to progress broadcasts, and holds the cancel flag that
     * onProgress returns.
     */
    final class ProgressListener implements DownloadHelper.Listener {
        private Intent intent;
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, onProgress sends no more progress broadcasts and returns true.
            if(!cancelled) {
                broadcastProgress(fromUri, bytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MB
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
        }
    }

    /**
     * totalBytes is whatever the listener last received, which is 0 if setTotalBytes was never
     * called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Add any extras from original intent
        if(intent != null) {
            broadcast.putExtras(intent);
        }

        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }
}

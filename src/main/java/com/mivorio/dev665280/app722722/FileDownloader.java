/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the request extras; downloadFile resolves
 * the target file, holds a Wi-Fi lock, broadcasts DOWNLOADING and streams the body through
 * FileFetcher with a DownloadListener that broadcasts PROGRESS; onHandleIntent then broadcasts
 * DOWNLOADED or CANCELLED. Missing parameters and I/O failures go out as ERROR. Cancel requests
 * are handled on the main thread in onStartCommand, which matches them against the current URI and
 * timestamp and sets the volatile flags that the worker and listener read. Every broadcast copies
 * the request intent's extras so receivers can tell requests apart.
 */
package com.mivorio.dev665280.app722722;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Used by every broadcast path; onCreate sets it before any intent is handled.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Receives FileFetcher's callbacks for one download and turns each progress report into a
     * PROGRESS broadcast carrying the request's extras and the total size.
     */
    private final class DownloadListener implements FileFetcher.TransferCallback {
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;

        /**
         * Set on the main thread by a cancel or by onDestroy and read on the worker thread;
         * onProgress hands its value back to FileFetcher.
         */
        volatile boolean cancelled;

        DownloadListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // The progress step is 5% of the total but never below 2 MiB: a 100 MiB file reports
            // every 5 MiB, while a 10 MiB file (0.5 MiB at 5%) reports every 2 MiB. Before
            // setTotalBytes runs, or with a total of zero or less, the step is the 2 MiB floor.
            return Math.max((int) (totalBytes * 0.05), 2*1024*1024);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, no more PROGRESS broadcasts go out, and true is returned instead.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev665280.app722722.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                if (requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }

                intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev665280.app722722.extra.PROGRESS_BYTES", bytes);
                intent.putExtra("com.mivorio.dev665280.app722722.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Listener of the download in progress, replaced for each new download; the main thread reads
     * it to flag a cancel.
     */
    DownloadListener listener;

    /**
     * URI of the request the worker is handling; cancel requests must match it.
     */
    private volatile String currentUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwriteExisting, Intent requestIntent) {
        // Null inputs return null with no broadcast; onHandleIntent rejects these before calling
        // here anyway.
        if (fromUri == null || toPath == null) return null;

        File outFile = new File(toPath);
        // A directory target gets a file name guessed from the URI, and that file inside the
        // directory becomes the destination.
        if (outFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            outFile = new File(outFile, filename);
        }
        // An existing file is returned untouched when overwriting is off, so the caller broadcasts
        // DOWNLOADED with no network access.
        if (!overwriteExisting && outFile.exists()) {
            return outFile;
        }

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Keeps Wi-Fi awake during the transfer. Because the lock is not reference counted, the
        // single release in finally frees it.
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    e.printStackTrace();
                }
            }

            String path = outFile.getAbsolutePath();

            // Send broadcast notification that we're downloading.
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev665280.app722722.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            if (requestIntent != null) {
                intent.putExtras(requestIntent.getExtras());
            }

            intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev665280.app722722.extra.TO_PATH", path);

            broadcastManager.sendBroadcast(intent);

            // Download the file.
            listener = new DownloadListener(fromUri, new Intent(requestIntent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = FileFetcher.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // A null connection skips the transfer but still returns outFile, which leads to a
            // DOWNLOADED broadcast.
            if (connection != null) {
                // A response whose content type is in the rejected list is dropped. The
                // FileNotFoundException is caught below as an IOException and becomes an ERROR
                // broadcast.
                if (unacceptableContentTypes != null && FileFetcher.hasUnacceptableContentType(connection, unacceptableContentTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                FileFetcher.download(connection, outFile, listener);
            }
            return outFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), requestIntent);
            return null;
        } finally {
            // Runs on every exit, including throws, so a held lock is released.
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
    }

    private void sendCancelledBroadcast(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665280.app722722.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665280.app722722.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Set from onStartCommand and onDestroy on the main thread, and cleared and read on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;

    /** Set once onStartCommand has broadcast CANCELLED, so the worker does not send it again. */
    private volatile boolean cancelledBroadcastSent;

    @Override
    public void onDestroy() {
        // Flags the running download so the listener stops sending progress and the worker ends
        // with CANCELLED instead of DOWNLOADED.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Timestamp extra of the current request, or 0 when absent; cancels with an older stamp are
     * ignored.
     */
    private volatile long lastTimestamp;

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Cancel requests are fully handled in onStartCommand.
        if ("com.mivorio.dev665280.app722722.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // A cancel stops the download it was sent for; the downloads queued behind it still run.
        cancelled = false;
        cancelledBroadcastSent = false;
        currentUri = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.FROM_URI");
        lastTimestamp = intent.getLongExtra("com.mivorio.dev665280.app722722.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.mivorio.dev665280.app722722.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so a request without the extra replaces an existing file.
        boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev665280.app722722.extra.OVERWRITE", true);

        if (currentUri == null || toPath == null) {
            // We received an invalid intent so send an error and return.
            sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Begin downloading.
        File destFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableContentTypes, overwriteExisting, intent);

        // Check the cancelled flag before sending finished broadcast.
        if (cancelled) {
            // This is skipped when onStartCommand already broadcast CANCELLED for this request, so
            // receivers get it once.
            if (!cancelledBroadcastSent) sendCancelledBroadcast(currentUri, intent);
        } else {
            // A null file means any error was already broadcast, so nothing more is sent.
            if (destFile != null) {
                String fromUri = currentUri;
                String toFilePath = destFile.getAbsolutePath();
                Intent finishedIntent = new Intent();
                finishedIntent.setAction("com.mivorio.dev665280.app722722.FileDownloader.broadcast.DOWNLOADED");
                finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    finishedIntent.putExtras(intent.getExtras());
                }

                finishedIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", fromUri);
                finishedIntent.putExtra("com.mivorio.dev665280.app722722.extra.TO_PATH", toFilePath);

                broadcastManager.sendBroadcast(finishedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancels are acted on here, on the main thread, because the worker handles queued
            // intents one at a time and would only see a cancel after the download ends.
            if (action != null && action.equals("com.mivorio.dev665280.app722722.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev665280.app722722.extra.TIMESTAMP", 0);

                // Ignore a cancel request that is older than the current download
                boolean timestampsMatch = !(timestamp != 0 && lastTimestamp != 0 && timestamp < lastTimestamp);
                // A null URI cancels whatever is running, and an empty URI matches nothing.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && timestampsMatch)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }

                    cancelledBroadcastSent = true;
                    sendCancelledBroadcast(currentUri, intent);
                }
            }
        }
        // Every intent, cancels included, is still queued; onHandleIntent drops the cancel when it
        // reaches it.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Downloads a file over HTTP on the IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the request extras, and downloadFile holds a Wi-Fi lock
 * while HttpDownloadHelper writes the body. A ProgressTracker turns the helper's callbacks into
 * PROGRESS broadcasts and hands back the cancel flag. Every broadcast copies the request's extras
 * and adds the source URI. CANCEL intents are handled on the main thread in onStartCommand, which
 * shares the volatile cancelled, downloadUri and timestamp fields with the worker.
 */
package net.mivorio.dev260045.app790948;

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
     * Written on the main thread by onStartCommand and onDestroy and read by the worker, so it is
     * volatile.
     */
    private volatile boolean cancelled;

    /**
     * URI of the request being handled, matched against a CANCEL intent's FROM_URI.
     */
    private volatile String downloadUri;

    LocalBroadcastManager broadcastManager;

    /**
     * Replaced per download; the cancel paths set its flag so reportProgress returns true from
     * then on.
     */
    ProgressTracker progressTracker;

    /**
     * Request time of the current download, 0 when absent; a 0 on either side disables the cancel
     * age check.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String fromUri,
                              String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite,
                              Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;
        File file = new File(toPath);
        // A directory target gets a file name guessed from the URI; a null guess throws
        // IllegalArgumentException, which the IOException handler below does not catch.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }

        // With overwrite off, an existing file is returned untouched, with no network access and
        // no DOWNLOADING broadcast.
        if (!overwrite && file.exists())
            return file;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {

            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                // Not reference counted, so the single release in finally undoes this; a device
                // refusing the lock only logs it and the download continues.
                try { wifiLock.acquire(); } catch (UnsupportedOperationException e) { e.printStackTrace(); }
            }

            String actualPath = file.getAbsolutePath();

            Intent broadcast = new Intent()
                    .setAction("net.mivorio.dev260045.app790948.FileDownloader.broadcast.DOWNLOADING")
                    .addCategory(Intent.CATEGORY_DEFAULT);

            // The request's extras go in first so the fixed keys written afterwards replace any of
            // the same name.
            if (originalIntent != null)
                broadcast.putExtras(originalIntent.getExtras());

            broadcast.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", fromUri);
            broadcast.putExtra("net.mivorio.dev260045.app790948.extra.TO_PATH", actualPath);

            broadcastManager.sendBroadcast(broadcast);

            // Each download gets its own tracker, whose intent copy supplies the extras for
            // PROGRESS broadcasts.
            progressTracker = new ProgressTracker(fromUri, new Intent(originalIntent));
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = HttpDownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected type ends below as an
                // ERROR broadcast with this message.
                if (unacceptableMimeTypes != null && HttpDownloadHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                HttpDownloadHelper.downloadToFile(connection, file, progressTracker);
            }

        } catch (IOException e) {
            // Network and file errors become an ERROR broadcast and a null result, and the finally
            // block still releases the lock.
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return file;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {

        Intent broadcast = new Intent()
                .setAction("net.mivorio.dev260045.app790948.FileDownloader.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());

        broadcast.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {

        Intent broadcast = new Intent()
                .setAction("net.mivorio.dev260045.app790948.FileDownloader.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());

        broadcast.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", fromUri);
        broadcast.putExtra("net.mivorio.dev260045.app790948.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressTracker != null)
            progressTracker.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // CANCEL intents are acted on in onStartCommand but still queued here by its superclass
        // call, so they are dropped.
        if (intent != null && "net.mivorio.dev260045.app790948.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        downloadUri = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.FROM_URI");
        // Set before the download starts so a CANCEL arriving meanwhile on the main thread can be
        // matched against them.
        timestamp = intent.getLongExtra("net.mivorio.dev260045.app790948.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev260045.app790948.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app790948.extra.OVERWRITE", true);

        if (downloadUri == null || toPath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File targetFile = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked after downloadFile returns, so a cancelled transfer reports CANCELLED instead of
        // DOWNLOADED even when a file came back.
        if (cancelled){
            broadcastCancelled(downloadUri, intent);
            return;
        }

        if (targetFile != null) {

            String actualPath = targetFile.getAbsolutePath();

            Intent broadcast = new Intent()
                    .setAction("net.mivorio.dev260045.app790948.FileDownloader.broadcast.DOWNLOADED")
                    .addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null)
                broadcast.putExtras(intent.getExtras());

            broadcast.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", downloadUri);
            broadcast.putExtra("net.mivorio.dev260045.app790948.extra.TO_PATH", actualPath);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * A CANCEL action is handled at once on the main thread and skipped by onHandleIntent; any
     * other intent is downloaded there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action == null || !action.equals("net.mivorio.dev260045.app790948.FileDownloader.action.CANCEL"))
                return super.onStartCommand(intent, flags, startId);
            String targetUri = intent.getStringExtra("net.mivorio.dev260045.app790948.extra.FROM_URI");
            long messageTimestamp = intent.getLongExtra("net.mivorio.dev260045.app790948.extra.TIMESTAMP", 0);
            // A cancel request older than the running download is ignored
            boolean isNewer = messageTimestamp == 0 || timestamp == 0 || messageTimestamp >= timestamp;
            // A null FROM_URI cancels whatever is running and an empty one never matches;
            // otherwise the URI must equal downloadUri and be newer, e.g. a cancel stamped 100
            // against a download stamped 200 is ignored, while 200 against 200 cancels.
            if (targetUri == null || (targetUri.length() > 0 && targetUri.equals(downloadUri) && isNewer)) {
                cancelled = true;
                if (progressTracker != null)
                    progressTracker.cancelled = true;
                broadcastCancelled(downloadUri, intent);
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpDownloadHelper callbacks to PROGRESS broadcasts for one download, holding the
     * reported total size and a cancel flag.
     */
    private final class ProgressTracker implements HttpDownloadHelper.DownloadListener {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;

        ProgressTracker(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, never below 2 MiB: 104,857,600 bytes gives 5,242,880,
            // while 10 MiB gives 524,288 and so 2,097,152; with totalBytes still 0 it is 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {

            if (!cancelled) {

                Intent broadcast = new Intent()
                        .setAction("net.mivorio.dev260045.app790948.FileDownloader.broadcast.PROGRESS")
                        .addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null)
                    broadcast.putExtras(originalIntent.getExtras());

                broadcast.putExtra("net.mivorio.dev260045.app790948.extra.FROM_URI", fromUri);
                broadcast.putExtra("net.mivorio.dev260045.app790948.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("net.mivorio.dev260045.app790948.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(broadcast);
            }

            // Hands the cancel flag back to the helper, so every call after a cancel returns true.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }

}

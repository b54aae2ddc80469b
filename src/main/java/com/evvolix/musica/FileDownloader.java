/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each step as a
 * local broadcast carrying the caller's extras. onHandleIntent reads the request extras and drops
 * a request that was cancelled while it waited. Otherwise it calls downloadFile, which resolves
 * the target file, holds a Wi-Fi lock and streams the data through Downloader with a
 * ProgressReporter. Cancel requests are read on the main thread in onStartCommand. One for the
 * running download sets the cancelled flags that the worker checks; one for another URI is
 * recorded in queuedCancels. The volatile fields carry this state between the two threads.
 */
package com.evvolix.musica;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    /**
     * URI and request timestamp of the download being handled; onStartCommand matches cancel
     * requests against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a cancel or by onDestroy, and checked after downloadFile returns to choose CANCELLED
     * over DOWNLOADED.
     */
    private volatile boolean cancelled;
    // The time of each cancel request for a download that waits in the queue, by URI
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<String, Long>();
    /**
     * Reporter of the running download; Downloader learns of a cancel only through its flag,
     * returned from onProgress.
     */
    volatile ProgressReporter listener;
    /**
     * Set in onCreate, before any intent is handled, and used by every broadcast method.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the downloaded file, or the existing file when overwriting is off. Returns null on
     * missing arguments or on an IOException, which is also broadcast as ERROR. Throws
     * IllegalArgumentException when toPath is a directory and no file name can be guessed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMediaTypes, boolean overwrite, Intent callerIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        // A directory target gets a file name guessed from the URI, e.g. a folder path plus a URI
        // ending in song.mp3 gives that folder's song.mp3.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // An existing file is returned without being fetched, and onHandleIntent then reports it
        // as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A lock that cannot be acquired is only logged, and the download goes on
                    // without it.
                    e.printStackTrace();
                }
            }

            String path = file.getAbsolutePath();
            // DOWNLOADING goes out before any bytes are fetched and carries the resolved absolute
            // path.
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.evvolix.musica.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (callerIntent != null) {
                downloadingIntent.putExtras(callerIntent.getExtras());
            }
            downloadingIntent.putExtra("com.evvolix.musica.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.evvolix.musica.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(downloadingIntent);

            // A fresh reporter for each download, so a cancel flag set on an earlier download does
            // not carry over.
            listener = new ProgressReporter(fromUri, new Intent(callerIntent));
            Downloader.download(fromUri, file, acceptHeader,
                    unacceptableMediaTypes, listener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), callerIntent);
            return null;
        } finally {
            // isHeld covers the case where acquire threw or was never reached.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * This method and the other broadcast methods copy the caller's extras first and then put
     * FROM_URI and their own keys, so those keys replace any caller value of the same name.
     */
    private void broadcastCancelled(String fromUri, Intent callerIntent) {
        Intent intent = new Intent();
        intent.setAction("com.evvolix.musica.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerIntent != null) {
            intent.putExtras(callerIntent.getExtras());
        }
        intent.putExtra("com.evvolix.musica.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent callerIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.evvolix.musica.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerIntent != null) {
            intent.putExtras(callerIntent.getExtras());
        }
        intent.putExtra("com.evvolix.musica.extra.FROM_URI", fromUri);
        intent.putExtra("com.evvolix.musica.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a running download to stop when the service is destroyed.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it only passes through the queue
        if ("com.evvolix.musica.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Each download starts uncancelled
        cancelled = false;
        // These fields are set before the download starts, so a cancel arriving meanwhile is
        // matched against this request. A missing TIMESTAMP reads as 0, which cancelApplies treats
        // as matching any cancel.
        fromUri = intent.getStringExtra("com.evvolix.musica.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.evvolix.musica.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.evvolix.musica.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.evvolix.musica.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMediaTypes = intent.getStringArrayListExtra("com.evvolix.musica.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite is on when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.evvolix.musica.extra.OVERWRITE", true);

        // Requests lacking a URI or target path are reported as ERROR and never reach
        // downloadFile.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // A download cancelled while it waited is dropped; its CANCELLED went out with the request.
        Long cancelTime = queuedCancels.remove(fromUri);
        // The entry is removed whether or not it applies, so it affects only one request. A cancel
        // stamped 500 drops a request stamped 400 but not one stamped 600.
        if (cancelTime != null && cancelApplies(cancelTime, timestamp))
            return;

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMediaTypes, overwrite, intent);
        // cancelled is checked first, so a stopped download reports CANCELLED even if downloadFile
        // returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            String path = file.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.evvolix.musica.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.evvolix.musica.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.evvolix.musica.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.evvolix.musica.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.evvolix.musica.extra.FROM_URI");
                long messageTimestamp = intent.getLongExtra("com.evvolix.musica.extra.TIMESTAMP", 0);
                // Compared with the running download's timestamp, e.g. a cancel stamped 700
                // applies to a download stamped 700 but not to one stamped 800.
                boolean timestampOk = cancelApplies(messageTimestamp, this.timestamp);

                // A cancel request without a URI cancels whatever is currently downloading. That
                // download reports CANCELLED once it has stopped, and the queued ones still run.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                } else if (fromUri.length() > 0) {
                    // Any other URI waits in the queue: it is dropped when its turn comes.
                    queuedCancels.put(fromUri, messageTimestamp);
                    // CANCELLED is sent at once, while the queued request still waits for its
                    // turn.
                    broadcastCancelled(fromUri, intent);
                }
            }
        }

        // The cancel intent still goes to super, which queues it like any other intent;
        // onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A zero on either side means no timestamp was given, so the cancel applies. Otherwise it
     * applies only to downloads requested at or before the cancel time.
     */
    private static boolean cancelApplies(long cancelTimestamp, long downloadTimestamp) {
        return cancelTimestamp == 0 || downloadTimestamp == 0 || cancelTimestamp >= downloadTimestamp;
    }

    /**
     * Turns Downloader callbacks into PROGRESS broadcasts and asks Downloader to stop by returning
     * true from onProgress.
     */
    private final class ProgressReporter implements Downloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent intent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, but at least 2 MiB. A 100 MiB file gives 5 MiB,
            // while a 10 MiB file or an unset total of 0 gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent callerIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.evvolix.musica.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerIntent != null) {
            intent.putExtras(callerIntent.getExtras());
        }
        intent.putExtra("com.evvolix.musica.extra.FROM_URI", fromUri);
        intent.putExtra("com.evvolix.musica.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.evvolix.musica.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}

package fr.norvivan.ringtones;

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
public class FileDownloader extends IntentService
{
    public static final String BROADCAST_DOWNLOADING =
            "fr.norvivan.ringtones.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS =
            "fr.norvivan.ringtones.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED =
            "fr.norvivan.ringtones.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR =
            "fr.norvivan.ringtones.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED =
            "fr.norvivan.ringtones.FileDownloader.broadcast.CANCELLED";

    public static final String ACTION_CANCEL =
            "fr.norvivan.ringtones.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI =
            "fr.norvivan.ringtones.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "fr.norvivan.ringtones.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE =
            "fr.norvivan.ringtones.extra.OVERWRITE";
    public static final String EXTRA_TOTAL_BYTES =
            "fr.norvivan.ringtones.extra.TOTAL_BYTES";
    public static final String EXTRA_PROGRESS_BYTES =
            "fr.norvivan.ringtones.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP =
            "fr.norvivan.ringtones.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE =
            "fr.norvivan.ringtones.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER =
            "fr.norvivan.ringtones.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "fr.norvivan.ringtones.extra.UNACCEPTABLE_MIME_TYPES";

    LocalBroadcastManager broadcastManager;

    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String fromUri;
    /**
     * Zero means no timestamp, so cancel requests skip the timestamp check.
     */
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Set when onStartCommand broadcasts the cancel, so the worker does not broadcast it again.
     */
    private volatile boolean cancelBroadcast;

    /**
     * Kept in a field so cancel and onDestroy can flag the running fetch.
     */
    ProgressReporter listener;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Caller extras go in first so the fields put after them win on a key clash.
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the destination, or null on missing arguments or IOException. With overwrite off, an
     * existing file is returned without fetching or a DOWNLOADING broadcast.
     */
    private File downloadFile(final String fromUri,
                              final String toPath,
                              final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite,
                              final Intent originalIntent)
    {
        if (fromUri == null || toPath == null)
            return null;

        File dest = new File(toPath);
        if (dest.isDirectory())
        {
            // Name the file inside the directory after the source URI.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            // Thrown outside the IOException catch, so it is not reported as BROADCAST_ERROR.
            if (fileName == null)
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            dest = new File(dest, fileName);
        }

        if (!overwrite && dest.exists())
            return dest;

        WifiManager.WifiLock wifiLock = null;
        try
        {
            wifiLock = ((WifiManager)getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            // createWifiLock may return null; the download goes on without a lock.
            if (wifiLock != null)
            {
                // A single release frees the lock.
                wifiLock.setReferenceCounted(false);

                try
                {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e)
                {
                    // The lock is optional; go on without it.
                    e.printStackTrace();
                }
            }

            final String toFile = dest.getAbsolutePath();

            // Let the world know we're starting.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                intent.putExtras(originalIntent.getExtras());
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toFile);
            broadcastManager.sendBroadcast(intent);

            // A copy of the request intent, so progress broadcasts carry the caller's extras.
            listener = new ProgressReporter(fromUri, new Intent(originalIntent));
            FileFetcher.fetch(fromUri, dest, acceptHeader, unacceptableMimeTypes, listener);

            // If successful, return the destination file.
            return dest;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        }
        finally
        {
            // Always release the wifi lock.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Flags both so a fetch still running stops sending progress and is reported as cancelled.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel was acted on in onStartCommand; it is queued only so the service stops in turn.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing flag means overwrite.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null)
        {
            broadcastError(fromUri, 
                    this.getString(R.string.error_invalid_parameters), 
                    intent);
            return;
        }
        
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked after the fetch returns, so a cancelled request sends CANCELLED, not DOWNLOADED,
        // even if a file came back. A cancel that onStartCommand already broadcast is not repeated.
        if (cancelled)
        {
            if (!cancelBroadcast)
                broadcastCancelled(fromUri, intent);
            return;
        }

        if (file != null)
        {
            String filePath = file.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so a cancel can reach the download running on the worker
        // thread.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel matches unless both stamps are set and it is older. With the running
                // request stamped 100, a cancel stamped 90 is ignored and one stamped 100 or 0
                // applies.
                boolean timestampMatches = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);
                // A null URI cancels whatever is running. An empty URI cancels nothing. Otherwise
                // it must equal the current URI.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && timestampMatches))
                {
                    cancelBroadcast = true;
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private final class ProgressReporter implements FileFetcher.ProgressListener
    {
        boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        /**
         * With 100 MiB total the buffer is 5 MiB. With 10 MiB, or before setTotalBytes sets a size
         * (0), it is the 2 MiB floor.
         */
        @Override
        public final int getBufferSize()
        {
            // 5% of the total size, but never less than 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            if (!cancelled)
            {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Hands the cancel flag back to FileFetcher on each progress call. The service's flag
            // also counts, for a cancel that came before this reporter was made.
            return cancelled || FileDownloader.this.cancelled;
        }
    }
}

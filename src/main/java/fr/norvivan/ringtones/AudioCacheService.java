/*
 * Keeps one in-memory audio cache map for the selected cache file and coordinates the background
 * services that load, save, update and download its entries, talking to them only through local
 * broadcasts. Commands arrive as onStartCommand actions or as direct CacheController calls. Four
 * inner receivers, registered in onCreate, consume the workers' broadcasts, update entry status,
 * the pending-URL set and the active job counter, and rebroadcast results under AudioCache action
 * names. A static filename-to-map registry lets the loader and saver work from a file name alone.
 * Status changes stamp lastChangeTime, and a save starts when the last active download ends or the
 * service is destroyed, if anything changed since the last completed save.
 */
package fr.norvivan.ringtones;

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
 * Audio cache controller service
 */
public class AudioCacheService extends Service implements CacheController {

    // List of already-loaded cache maps
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Register loaded map. Used for passing cache map around
     * @param filename
     * @param cacheMap
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        // Null or empty names are ignored. Passing a null map removes the registration, so
        // registerMap(name, null) unregisters a file. These checks matter because
        // ConcurrentHashMap throws NullPointerException on null keys or values.
        if (filename != null && filename.length() > 0) {

            // The registry is created lazily on the first registration. Until then findMap returns
            // null for every name, and the merge path in AudioCacheLoaderReceiver treats that as
            // an invalid load.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Search for a loaded AudioCacheMap by filename
     *
     * @param filename
     * @return
     */
    public static AudioCacheMap findMap(String filename) {
        // Returns null for a null or empty name, before any map has been registered, and for names
        // with no entry.
        AudioCacheMap match = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            match = cacheMaps.get(filename);
        }

        return match;
    }

    // Broadcaster for sending local broadcasts
    LocalBroadcastManager broadcaster;

    // Active cache file name
    private String currentFile = "";

    // Cache filename waiting for load
    private String queuedFile = "";

    /**
     * Obtained in onCreate. It posts the progress notification under the same id that download()
     * passes to startForeground, so each update replaces the foreground notification in place.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started through download() while caching is enabled. Matching DOWNLOADED,
     * CANCELLED or ERROR results decrement it, and it is clamped at zero. When it reaches zero,
     * the map is saved if it changed and the foreground state and its notification are dropped.
     */
    private int activeJobs;

    /**
     * Stamped by every map status change and after each accepted load or merge.
     * hasChangedSinceSave compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only by a matching SAVED result, to the time that save started, not the time it
     * finished.
     */
    private long lastSaveTime;

    /**
     * Each receiver is created and registered in onCreate, and unregistered and set back to null
     * in onDestroy. The null checks in both places keep a receiver from being registered twice or
     * unregistered when absent.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * When non-null, it receives every map status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private StatusListener statusListener;

    // URL's of audio files pending for download
    private Set<String> pendingUrls;

    /**
     * Broadcast receiver for handling AudioCacheUpdater broadcasts
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // AudioCacheUpdater writes download results into the map of a cache file other than
            // the current one. Its broadcasts identify the downloaded URL by KEY and the local
            // file by PATH.
            String action = intent.getAction();

            // Any autoplay PendingIntent is fired first, so playback can start before the
            // bookkeeping. A PendingIntent that was already cancelled is ignored.
            if ("fr.norvivan.ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("fr.norvivan.ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("fr.norvivan.ringtones.extra.PATH");

                    // Start any associate playback
                    if (intent.getBooleanExtra("fr.norvivan.ringtones.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("fr.norvivan.ringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // Ignore
                            }
                        }
                    }

                    // Only URLs tracked in pendingUrls count against activeJobs. Other keys are
                    // rebroadcast as downloaded without touching the counter.
                    if (isPending(key)) {

                        // Remove from "pending" list on success
                        if (pendingUrls != null) {
                            // The set is reset to null once empty, so isPending short-circuits and
                            // addPending recreates it on the next download.
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        // Stop foreground service when active jobs run out
                        activeJobs--;
                        // The clamp keeps extra results from pushing the counter below zero. For
                        // example, with activeJobs at 1, this result takes it to 0. The map is
                        // then persisted if changed, and stopForeground(true) removes the download
                        // notification.
                        if (activeJobs <= 0) {
                            activeJobs = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Just broadcast as downloaded
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("fr.norvivan.ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update is not rebroadcast. For a pending key it only releases the
                // job slot.
                String key = intent.getStringExtra("fr.norvivan.ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // Remove from "pending" list
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Stop foreground service when active jobs run out
                        activeJobs--;
                        if (activeJobs <= 0) {
                            activeJobs = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("fr.norvivan.ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is not rebroadcast here either. It releases the job slot the
                // same way as a cancellation, so the service can leave the foreground state.
                String key = intent.getStringExtra("fr.norvivan.ringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // Remove from "pending" list on error
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Stop foreground service when active jobs run out
                        activeJobs--;
                        if (activeJobs <= 0) {
                            activeJobs = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Check if file is in pending list;
     * @param url
     * @return
     */
    final boolean isPending(String url) {
        // Returns false for a null URL and whenever the set is null, which happens before the
        // first download and again after it empties.
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Add file download to pending list
     * @param url
     */
    private void addPending(String url) {
        // The set is created on demand. Adding the same URL twice leaves one entry, so a single
        // result clears it.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Broadcast receiver for handling FileDownloader broadcasts
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A download carries the cache file name that was current when download() started it.
            // After selectFile switches files, results for the old file arrive with active false
            // and go down the updater path below.
            String fname = intent.getStringExtra("fr.norvivan.ringtones.extra.AUDIO_CACHE_FILENAME");
            boolean active = fname != null && fname.equals(currentFile);

            if ("fr.norvivan.ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("fr.norvivan.ringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // A result for another file is still applied to the current map when that map
                    // already reports the URL as downloaded. Otherwise the current map is left
                    // untouched.
                    if (active || cacheMap.isDownloaded(from)) {
                        String to = intent.getStringExtra("fr.norvivan.ringtones.extra.TO_PATH");
                        cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADING);

                        // Registering here means later DOWNLOADED, CANCELLED or ERROR events for
                        // this URL are treated as pending and decrement activeJobs, even if the
                        // download began elsewhere.
                        addPending(from);

                        // Re-broadcast locally
                        Intent downloadingIntent = new Intent();
                        // Local listeners receive the same FROM_URI and TO_PATH under the
                        // service's own DOWNLOADING action, so they never need to listen to
                        // FileDownloader directly.
                        downloadingIntent.setAction("fr.norvivan.ringtones.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("fr.norvivan.ringtones.extra.FROM_URI", from);
                        downloadingIntent.putExtra("fr.norvivan.ringtones.extra.TO_PATH", to);
                        broadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("fr.norvivan.ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("fr.norvivan.ringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (active || cacheMap.isDownloaded(from)) {
                        String to = intent.getStringExtra("fr.norvivan.ringtones.extra.TO_PATH");
                        // The entry is marked as cached and its status set to DOWNLOADED in the
                        // current map before the result is broadcast.
                        cacheMap.setCacheFlag(from, true);
                        cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADED);

                        // Captured before the pending entry is removed below. After removal
                        // isPending would return false, and the counter check further down would
                        // skip this job.
                        boolean pending = isPending(from);
                        if (intent.getBooleanExtra("fr.norvivan.ringtones.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("fr.norvivan.ringtones.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                    // Ignore
                                }
                            }
                        }

                        // Remove from "pending" list
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(from, to);

                        // The counter only moves for downloads of the current file or tracked
                        // URLs. For example, a result for another file whose URL was never pending
                        // leaves activeJobs unchanged.
                        if (active || pending) {
                            // Stop foreground service when active jobs run out
                            activeJobs--;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Every DOWNLOADED result for a file other than the current one is forwarded
                    // to AudioCacheUpdater, including when the current map was also updated above.
                    // The updater answers with the broadcasts handled by
                    // AudioCacheUpdaterReceiver.
                    if (!active) {
                        // Hand the download result to AudioCacheUpdater for the owning cache file
                        String to = intent.getStringExtra("fr.norvivan.ringtones.extra.TO_PATH");
                        // If the owning file name, source URL or local path is missing or empty,
                        // the result is dropped without reaching the updater.
                        if (fname != null && fname.length() > 0 && from != null && from.length() > 0 && to != null && to.length() > 0) {
                            Intent downloadIntent = new Intent("fr.norvivan.ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied, including any autoplay flag and
                                // PendingIntent. The three putExtra calls below then add or
                                // override the owning file name, KEY and PATH.
                                downloadIntent.putExtras(intent.getExtras());
                            }
                            downloadIntent.putExtra("fr.norvivan.ringtones.extra.AUDIO_CACHE_FILENAME", fname);
                            downloadIntent.putExtra("fr.norvivan.ringtones.extra.KEY", from);
                            downloadIntent.putExtra("fr.norvivan.ringtones.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent);
                        }

                    }
                }
            }

            if ("fr.norvivan.ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("fr.norvivan.ringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (active || cacheMap.isDownloaded(from)) {
                        // Missing byte counts default to 0.
                        long progress = intent.getLongExtra("fr.norvivan.ringtones.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("fr.norvivan.ringtones.extra.TOTAL_BYTES", 0);

                        // Retrieve filename
                        String fileName = "";
                        // The notification shows only the last path segment. It splits at the last
                        // '/', or at the last '\' when there is no '/'. For example,
                        // "/data/cache/a.mp3" gives "a.mp3". A path with no separator is shown
                        // whole, and a missing path gives empty text.
                        String toPath = intent.getStringExtra("fr.norvivan.ringtones.extra.TO_PATH");
                        if (toPath != null) {
                            fileName = toPath;
                            int ofs = fileName.lastIndexOf('/');
                            if (ofs < 0) {
                                ofs = fileName.lastIndexOf('\\');
                            }
                            if (ofs >= 0) {
                                fileName = fileName.substring(ofs + 1);
                            }
                        }

                        // Build notification object
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // This reuses the shared builder, so the text and progress set here stay
                        // on it for later builds.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A cancelled download is marked CANCELLED in the current map. The job slot is
            // released only for the current file or for tracked URLs.
            if ("fr.norvivan.ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("fr.norvivan.ringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (active || cacheMap.isDownloaded(from)) {

                        cacheMap.setStatus(from, CacheItem.CacheState.CANCELLED);

                        // This repeats the pending cleanup and counter decrement of the other
                        // terminal results, so a cancellation also lets the service leave the
                        // foreground state.
                        if (active || isPending(from)) {
                            // Remove from "pending" list
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            // Stop foreground service when active jobs run out
                            activeJobs--;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("fr.norvivan.ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("fr.norvivan.ringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (active || cacheMap.isDownloaded(from)) {
                        cacheMap.setStatus(from, CacheItem.CacheState.ERROR);

                        // A message from the downloader is rebroadcast in the FILE extra. With no
                        // message, broadcastError sends an ERROR with an empty FILE.
                        String errorMessage = intent.getStringExtra("fr.norvivan.ringtones.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Re-broadcast error message locally
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("fr.norvivan.ringtones.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("fr.norvivan.ringtones.extra.FILE", errorMessage);
                            broadcaster.sendBroadcast(errorIntent);

                        } else {
                            // Use DEFAULT error message
                            broadcastError();
                        }

                        // Once the error has been reported, a failed download frees its job slot
                        // under the same rule as a cancellation.
                        if (active || isPending(from)) {
                            // Remove from "pending" list
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            // Stop foreground service when active jobs run out
                            activeJobs--;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    // Delete listener for AudioCacheMap
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
        // AudioCacheMap reports deletions it performs through this listener. Success becomes a
        // DELETED broadcast; failure becomes an ERROR carrying the URL and a message naming the
        // local path.
        @Override
        public void onFileDeleted(final String url, final String localPath, boolean success) {
            if (success) {
                broadcastDeleted(url, localPath);
            } else {
                // Report error message to user
                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, localPath));
            }
        }
    };

    // AudioCacheMap instance
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    // Status listener for AudioCacheMap
    private StatusListener mapStatusListener = new StatusListener() {
        // Stamping the time here is what makes hasChangedSinceSave true after any status change,
        // so the next persistIfChanged starts a save.
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            // Send status change broadcast
            Intent statusIntent = new Intent();
            statusIntent.setAction("fr.norvivan.ringtones.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state goes out by enum name, so receivers compare it against
            // CacheItem.CacheState names.
            statusIntent.putExtra("fr.norvivan.ringtones.extra.STATUS", state.name());
            statusIntent.putExtra("fr.norvivan.ringtones.extra.FILE", key);
            broadcaster.sendBroadcast(statusIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this service instance.
        return new LocalBinder<>(this);
    }

    /**
     * The broadcaster and notification manager are set up before the receivers are registered,
     * because the receivers and download() use both.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain the broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create notification channel (if compatible)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the id used in getNotificationBuilder. The
            // channel is low importance, hidden on the lock screen, and has no badge, lights or
            // vibration.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Setup default cache map instance
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        // The status listener is attached even when the field initializer already built the map,
        // because that map was created without one.
        cacheMap.statusListener = mapStatusListener;

        // Setup FileDownloader listener
        if (downloaderReceiver == null) {
            // Covers the five FileDownloader results handled by FileDownloaderReceiver. PROGRESS
            // is included so the foreground notification can be updated.
            IntentFilter filter = new IntentFilter("fr.norvivan.ringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("fr.norvivan.ringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("fr.norvivan.ringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("fr.norvivan.ringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("fr.norvivan.ringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Setup AudioCacheSaver listener
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.ringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("fr.norvivan.ringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("fr.norvivan.ringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Resetting the in-flight save name keeps a stale value from making startSaver
                // refuse a file.
                savingFile = "";
            }
        }

        // Setup AudioCacheLoader listener
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.ringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("fr.norvivan.ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("fr.norvivan.ringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("fr.norvivan.ringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // The in-flight load name is reset for the same reason, so loadFile does not skip
                // a file.
                loadingFile = "";
            }
        }

        // Setup AudioCacheUpdater listener
        if (updaterReceiver == null) {
            // These three updater results are the only ones AudioCacheUpdaterReceiver handles.
            IntentFilter filter = new IntentFilter("fr.norvivan.ringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("fr.norvivan.ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("fr.norvivan.ringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Save updated cache map to storage if last change time is after last save time
     */
    private void persistIfChanged() {
        // The save always targets currentFile. startSaver ignores an empty name, so nothing is
        // saved before a file has been selected, and it also skips a file whose save is already
        // running.
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Remove all resources
     */
    @Override
    public void onDestroy() {

        // Remove FileDownloader listener
        if (downloaderReceiver != null) {
            // Receivers are removed first, so no worker broadcast can touch the map while it is
            // persisted and detached below.
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Remove AudioCacheSaver listener
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        // Remove AudioCacheLoader receiver
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        // Remove AudioCacheUpdater receiver
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save map and clean up
        persistIfChanged();
        // Detaching the listeners stops the map from calling back into this destroyed service,
        // since the map may still be held by the static registry.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // After this, the CacheController wrappers below return their defaults instead of touching
        // a map.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Adds nothing beyond the default handling.
        super.onLowMemory();
    }

    /**
     * Handle commands and notifications
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action string picks the command. Extras carry the file name, URL and flags for each
        // one.
        String action = intent.getAction();

        // Starting with START only ensures onCreate has run, which registers the receivers.
        if (action.equals("fr.norvivan.ringtones.AudioCache.action.START")) {
            // Nothing to do

        } else if (action.equals("fr.norvivan.ringtones.AudioCache.action.SAVE_CACHE")) {
            // Save AudioCacheMap to storage using background service (only one simultaneously allowed)
            String filename = intent.getStringExtra("fr.norvivan.ringtones.extra.FILENAME");
            // An empty name falls back to the current file. If that is also empty, startSaver
            // ignores the request.
            if (filename == null || filename.length() == 0) {
                filename = currentFile; // Use current
            }

            // Save unless only requested when changed and nothing has changed
            if (!intent.getBooleanExtra("fr.norvivan.ringtones.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                // Without ONLY_IF_CHANGED the save runs whether or not anything changed. With it,
                // a map that has not changed since the last completed save is not written.
                saveFile(filename);
            }

        } else if (action.equals("fr.norvivan.ringtones.AudioCache.action.LOAD_CACHE")) {
            // Re-load AudioCacheMap from storage using background service (only one simultaneously allowed)
            String filename = intent.getStringExtra("fr.norvivan.ringtones.extra.FILENAME");
            // A reload of the current file is ignored by loadFile while a load of that same file
            // is still in flight.
            if (filename == null || filename.length() == 0) {
                // Use current file
                filename = currentFile;
            }
            // Ensure non-empty
            if (filename != null && filename.length() > 0) {
                // When both the extra and currentFile are empty, nothing is loaded.
                loadFile(filename); // Reload
            }

        } else if (action.equals("fr.norvivan.ringtones.AudioCache.action.SET_ITEM")) {
            // Nothing to do

        } else if (action.equals("fr.norvivan.ringtones.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI makes download return false without doing anything.
            String from = intent.getStringExtra("fr.norvivan.ringtones.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("fr.norvivan.ringtones.extra.OVERWRITE", false);
            // Start download in background
            boolean autoplay = intent.getBooleanExtra("fr.norvivan.ringtones.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("fr.norvivan.ringtones.extra.AUTOPLAY_INTENT");
            // The result of download() is ignored here; callers learn the outcome through the
            // AudioCache broadcasts.
            download(from, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("fr.norvivan.ringtones.AudioCache.action.DELETE")) {
            // Delete file from disk
            String from = intent.getStringExtra("fr.norvivan.ringtones.extra.FROM_URI");
            // The result of deleteCached is ignored here as well; its outcome reaches callers only
            // through DELETED or ERROR broadcasts.
            deleteCached(from);
        }

        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    /**
     * Delete cached file
     * @param url
     * @return
     */
    public final boolean deleteCached(final String url) {
        // Returns false when there is no map, the URL is empty, caching is disabled or the URL is
        // not cached. Otherwise it returns true once work has been started, before any deletion
        // has finished.
        if (cacheMap != null && url != null && url.length() > 0 && CacheSettings.isCacheEnabled()) {
            if (cacheMap.isCached(url)) {
                final String localPath = cacheMap.getLocalPath(url);
                if (localPath != null && localPath.length() > 0) {
                    // Ensure file exists and can be deleted
                    File localFile = new File(localPath);
                    // When the file is already gone, the entry is reset to uncached and READY at
                    // once, and no DELETED broadcast is sent.
                    if (!localFile.exists()) {
                        // Non-existing, so simply delete underlying entry, and ignore file delete
                        cacheMap.setCacheFlag(url, false);
                        cacheMap.setStatus(url, CacheItem.CacheState.READY);
                    } else {

                        // Delete file in background
                        FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean success) {
                                // This runs when FileDeleteTask finishes. The map entry is only
                                // cleared after the file was actually removed, so a failed delete
                                // leaves the entry pointing at the file.
                                if (success) {
                                    // Remove map entry and update status
                                    cacheMap.setCacheFlag(url, false);
                                    cacheMap.setStatus(url, CacheItem.CacheState.READY);

                                    // Broadcast deletion
                                    broadcastDeleted(url, localPath);
                                } else {
                                    // Report error message to user
                                    broadcastErrorFor(url, getString(R.string.unable_to_delete_file, localPath));
                                }
                            }
                        };
                        // The file is deleted in the background. The true returned below says
                        // nothing about whether the deletion will succeed.
                        new FileDeleteTask(deleteCallback).execute(localPath);
                    }
                    return true;
                }
                // A cached entry with no local path also returns true, without changing anything.
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // Adds nothing beyond the default handling.
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    ///////////////////////////////////////////////////////////////////

    public final void setValue(String key, int value) {
        // This and the following CacheController methods forward to the current map. When the map
        // is null after onDestroy, setters do nothing and getters return an empty CacheItem, false
        // or "".
        if (cacheMap != null) {
            cacheMap.setValue(key, value);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(key);
        } else {
            // A fresh empty item is returned instead of null, so callers can read it without a
            // null check.
            return CacheItem.createEmpty();
        }
    }

    @Override
    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public final String getLocalPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getLocalPath(key);
        }
        return "";
    }

    @Override
    public final void setCacheFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCacheFlag(key, flag);
        }
    }

    /**
     * Returns true when the URL is already pending, already cached with an existing file, or newly
     * queued, and false when caching is disabled or the URL is empty.
     */
    @Override
    public final boolean downloadFile(String url) {
        // Wraps download() without overwrite or autoplay
        return download(url, false, false, null);
    }

    /**
     * Get active notification builder
     * @return
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is built once and shared. Each caller changes its text or progress in place,
        // so values set by a PROGRESS update remain until they are overwritten.
        if (notificationBuilder == null) {
            // Build notification
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Name of the file whose regular load is in flight, or "" when none. loadFile refuses the same
     * name while it is set, so repeated load requests collapse into one. Merge loads do not use
     * it.
     */
    private String loadingFile;
    /**
     * Load data to AudioCacheMap from a file
     * @param filename
     */
    final void loadFile(String filename) {
        // A load of a different file is not blocked by an in-flight one. Only the same name is
        // refused.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("fr.norvivan.ringtones.extra.FILENAME", filename);
            // The name is recorded before the loader starts, so the loader's result broadcasts can
            // be matched against it.
            loadingFile = filename;
            startService(loadIntent);
            // Remove queued file (if any)
            if (filename.equals(queuedFile)) {
                // A queued request for the same file is cleared here, since this load now covers
                // it.
                queuedFile = "";
            }
        }
    }

    /**
     * Name of the file whose save is in flight, or "" when none. Saver results are only acted on
     * when their file name matches it.
     */
    private String savingFile;
    /**
     * Recorded when the save starts, so changes made while saving still count as unsaved. For
     * example, a save starting at t=100, a change at t=150 and a SAVED at t=200 give lastSaveTime
     * 100, which is less than lastChangeTime 150.
     */
    private long saveStartTime;
    /**
     * Save data from the given AudioCacheMap and store to file
     * @param filename
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // Ensure valid filename and map object
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            // The map is registered first, so the saver can find it by the file name carried in
            // the intent.
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);

            // Register map for saving
            registerMap(filename, map);

            // Only filename is passed, the saver looks up the registered map
            saveIntent.putExtra("fr.norvivan.ringtones.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            // Because the saver is started as a foreground service, it can still run when the app
            // is in the background.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }
    /**
     * Save data from the current AudioCacheMap and store to file
     * @param filename
     */
    private void saveFile(String filename) {
        // Always saves the map that is current at the moment of the call.
        startSaver(filename, cacheMap);
    }

    /**
     * Mark file as not found via shared preferences
     *
     * @param context
     * @param filename
     */
    private static void markNotFound(Context context, String filename) {
        // Writes "notfound_" plus the file name as true into the private "AudioCacheService"
        // preferences, which is the key mergeFile reads. apply() stores the value asynchronously.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Load a cache file to be merged into the current map and deleted afterwards
     * @param filename
     */
    public final void mergeFile(String filename) {
        // The merge is skipped when the file was marked not found before, or when it is the
        // current file, because merging a file into itself and then deleting it would lose that
        // file.
        if (filename.length() > 0) {
            // Skip files already marked as not found
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }

            if (!notFound && !filename.equals(currentFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("fr.norvivan.ringtones.extra.FILENAME", filename);
                // The receiver reads this flag from the loader's broadcasts to choose the merge
                // path. Because loadingFile is not set, a merge does not block a regular load of
                // another file.
                loadIntent.putExtra("fr.norvivan.ringtones.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Broadcast receiver for handling AudioCacheLoader broadcasts
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Regular loads and merge loads share these broadcasts. The MERGE_AND_DELETE extra
            // tells them apart.
            String action = intent.getAction();

            // For a merge, the loaded map takes over the current entries and becomes the current
            // map. The merged file is then deleted and dropped from the registry.
            if ("fr.norvivan.ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("fr.norvivan.ringtones.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // Check if merge and delete was requested
                    if (intent.getBooleanExtra("fr.norvivan.ringtones.extra.MERGE_AND_DELETE", false)) {
                        // Stays true only when the loaded map was found. Otherwise no LOADED
                        // broadcast is sent and the change time is not stamped.
                        boolean valid = true;
                        // Merge and delete after load
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // The map loaded for the merge file is looked up in the static
                            // registry by name. If it is missing, the merge is treated as invalid.
                            AudioCacheMap loadedMap = AudioCacheService.findMap(filename);
                            if (loadedMap != null) {

                                if (loadedMap != null) {
                                    // Both listeners are attached so deletions and status changes
                                    // in the loaded map reach this service.
                                    loadedMap.deleteListener = mapDeleteListener;
                                    loadedMap.statusListener = mapStatusListener;

                                    // Cross-load from current map
                                    if (loadedMap != cacheMap && cacheMap != null) {
                                        // The current entries are merged into the loaded map, and
                                        // the loaded map then replaces the current one.
                                        loadedMap.mergeFrom(cacheMap);
                                    }
                                    // The merged map becomes current and is registered under
                                    // currentFile, so the next save of that file writes the merged
                                    // entries.
                                    cacheMap = loadedMap;

                                    // Register current map
                                    registerMap(currentFile, cacheMap);
                                }

                                // Delete loaded file
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                String path = file.getAbsolutePath();

                                // The deletion runs in the background and its result is not
                                // checked.
                                if (file.exists()) {
                                    FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                            // Nothing to do on completion
                                        }
                                    };
                                    new FileDeleteTask(deleteCallback).execute(path);
                                }

                                // The file is marked not found right away, so later mergeFile
                                // calls skip it even if the deletion fails.
                                markNotFound(AudioCacheService.this, filename);
                                // The merged file's registry entry is dropped, so findMap no
                                // longer returns its map.
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            } else {
                                valid = false;
                            }
                        } else {
                            valid = false;
                        }

                        if (valid) {

                            // Stamping the change time makes the merged map count as unsaved, so
                            // the next persistIfChanged writes it under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            // Listeners are told about the merged file's name, not the current
                            // file's name.
                            broadcastLoaded(filename);
                        }

                    } else {

                        // Only regular LOAD request
                        if (filename.equals(currentFile)) {

                            // Set and register current map
                            switchToFile(filename, true);

                            // Remove queued file (if any)
                            if (filename.equals(queuedFile)) {
                                // A queued load of this file is cleared, since this result
                                // satisfies it.
                                queuedFile = "";
                            }

                            // The load counts as a change, so the next persistIfChanged saves the
                            // combined entries.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // A result for a file that is no longer current does not reach this
                            // block, so it is ignored.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("fr.norvivan.ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the regular load in flight is reported as cancelled. Merge cancellations
                // are ignored.
                String filename = intent.getStringExtra("fr.norvivan.ringtones.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("fr.norvivan.ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Specific case for the not found cache file
                String filename = intent.getStringExtra("fr.norvivan.ringtones.extra.FILENAME");
                // A merge file that does not exist is only marked, so mergeFile skips it from now
                // on. A missing regular file becomes a generic error broadcast.
                if (intent.getBooleanExtra("fr.norvivan.ringtones.extra.MERGE_AND_DELETE", false)) {
                    // Mark as not found in storage
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("fr.norvivan.ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("fr.norvivan.ringtones.extra.FILENAME");
                // Merge errors are silent. Regular load errors are reported only for the file in
                // flight, which is then cleared.
                if (!intent.getBooleanExtra("fr.norvivan.ringtones.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for handling AudioCacheSaver broadcasts
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every saver result clears the in-flight save name and starts any queued load. Only
            // SAVED updates lastSaveTime.
            String action = intent.getAction();

            if ("fr.norvivan.ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("fr.norvivan.ringtones.extra.FILENAME");
                // A result for a file other than the one being saved is ignored, including a late
                // result from an earlier save.
                if (filename != null && filename.equals(savingFile)) {
                    // Only the save in flight sets the save time, the time it started. Any status
                    // change after that makes hasChangedSinceSave true again.
                    lastSaveTime = saveStartTime;

                    // Broadcast saved message locally
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("fr.norvivan.ringtones.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("fr.norvivan.ringtones.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(saveIntent);

                    // Clearing the name lets startSaver accept this file again.
                    savingFile = "";

                    // Launch queued-up load operation (if any)
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // Runs any load that was waiting for the save to finish.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }

                }
            } else if ("fr.norvivan.ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("fr.norvivan.ringtones.extra.FILENAME");
                // lastSaveTime stays unchanged, so a cancelled save leaves the map counted as
                // changed.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    // Launch queued-up load operation (if any)
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("fr.norvivan.ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("fr.norvivan.ringtones.extra.FILENAME");
                // After a failed save the map also stays counted as changed, and a generic error
                // is broadcast.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    // Launch queued-up load operation (if any)
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Select and load primary CacheItem data index.
     * @param filename
     */
    public final void selectFile(String filename) {
        // Selecting the current file again does nothing. The first selection keeps the current
        // map's entries, and any later switch saves the old map before changing files.
        if (filename.length() > 0) {

            if (cacheMap != null) {

                // Skip already-active file
                if (filename.equals(currentFile)) {
                    return;
                }

                // No previous file, so keep the current map contents
                if (currentFile == null || currentFile.length() <= 0) {
                    // With no file selected yet, keepMap true carries entries made before the
                    // first selection, such as earlier downloads, into the new file's map.
                    switchToFile(filename, true);
                    return;
                }

                // Backup old file
                registerMap(currentFile, cacheMap);
                // The old file is saved whether or not it changed, because ONLY_IF_CHANGED is not
                // checked on this path.
                saveFile(currentFile);
            }
            // With keepMap false, the new file starts without the old file's entries. When the map
            // is null after destroy, the switch happens without a save.
            switchToFile(filename, false);
        }
    }

    /**
     * If no map is registered under this name, a fresh empty map (with keepMap, the current one)
     * is registered at once and filled asynchronously. When the loader's LOADED arrives for the
     * current file, this method runs again with keepMap true and merges the in-memory entries into
     * whatever map is then registered. With keepMap false, the previous map's entries are not
     * carried over.
     */
    private void switchToFile(String filename, boolean keepMap) {
        // Load/switch to new file
        AudioCacheMap loadedMap = AudioCacheService.findMap(filename);
        // Also called from the loader receiver once a load finishes. Because loadFile refuses a
        // name already loading, calling this again for the same file does not start a second load.
        if (loadedMap == null) {
            // Setup new map to start clean, unless the current entries are kept for the merge
            if (!keepMap || cacheMap == null) {
                // With keepMap true and an existing map, that same object is registered under the
                // new name and keeps its entries.
                cacheMap = new AudioCacheMap(mapDeleteListener);
            }
            cacheMap.statusListener = mapStatusListener;
            // Registering before the load starts lets findMap return this map at once.
            AudioCacheService.registerMap(filename, cacheMap);
            // Initiate async load operation
            loadFile(filename);
        } else {
            // Use previously loaded map
            loadedMap.deleteListener = mapDeleteListener;
            // Listeners are re-attached because a registered map may still carry listeners from an
            // earlier service instance, or none after onDestroy cleared them.
            loadedMap.statusListener = mapStatusListener;

            // Cross-load from current map
            if (keepMap && cacheMap != null && loadedMap != cacheMap) {
                // The in-memory entries are merged into the registered map only when it is a
                // different object.
                loadedMap.mergeFrom(cacheMap);
            }

            // The registered map replaces the current map as the object every later call uses.
            cacheMap = loadedMap;
        }

        // Set valid current file
        currentFile = filename;
    }

    private boolean hasChangedSinceSave() {
        // Both times start at 0, so this is false until the first change. The comparison is
        // strict: a change stamped in the same millisecond as the save start counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Ignore if already download in progress
        if (isPending(url)) {
            // A URL already pending returns true without starting a second job or incrementing
            // activeJobs.
            return true;
        }

        if (cacheMap != null && url != null && url.length() > 0) {
            // If already downloaded locally, re-broadcast success locally
            if (!overwrite && cacheMap.isCached(url)) {
                // Already downloaded local file
                String toPath = cacheMap.getLocalPath(url);
                // Ensure that file actually exists
                File cacheFile = new File(toPath);
                // A cached entry whose file no longer exists falls through to a fresh download, as
                // does any request with overwrite set.
                if (cacheFile.exists()) {
                    // The entry is set to READY and ALREADY_IN_CACHE is broadcast with the
                    // existing path. No job is counted.
                    cacheMap.setStatus(url, CacheItem.CacheState.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("fr.norvivan.ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("fr.norvivan.ringtones.extra.FROM_URI", url);
                    cachedIntent.putExtra("fr.norvivan.ringtones.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(cachedIntent);
                    return true;
                }
            }
            // With caching disabled, the method returns false without queuing anything.
            if (CacheSettings.isCacheEnabled()) {
                // Build notification
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Increment number of active jobs
                activeJobs++;

                // Every call posts the same notification id, so concurrent downloads share one
                // notification. The builder text is reset to "", but any progress from an earlier
                // download stays on it.
                startForeground(R.id.audio_download_notification, notification);

                // QUEUED is the state cancelDownload checks before it asks the downloader to
                // cancel.
                cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);

                // Ensure that destination cache folder exists
                File cacheDir = new File(cacheMap.getCacheDir());
                // The result of mkdirs is not checked. It returns false when the folder already
                // exists.
                cacheDir.mkdirs();

                // Generate target local file name
                String toPath = cacheMap.createLocalPath(url);
                // The local path is stored before the download starts, so getLocalPath returns it
                // while the download is still running.
                cacheMap.setLocalPath(url, toPath);

                // Start download
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("fr.norvivan.ringtones.extra.FROM_URI", url);
                downloadIntent.putExtra("fr.norvivan.ringtones.extra.TO_PATH", cacheMap.getLocalPath(url));
                // The downloader is asked for audio content types.
                downloadIntent.putExtra("fr.norvivan.ringtones.extra.ACCEPT_HEADER", "audio/*"); // For audio playback
                downloadIntent.putExtra("fr.norvivan.ringtones.extra.AUTOPLAY", autoplay);
                // Add timestamp and current cache filename (results are matched against the current file)
                downloadIntent.putExtra("fr.norvivan.ringtones.extra.AUDIO_CACHE_FILENAME", currentFile);
                // The file name recorded here is how FileDownloaderReceiver decides whether a
                // result is active.
                downloadIntent.putExtra("fr.norvivan.ringtones.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra("fr.norvivan.ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // NOT OK to overwrite
                downloadIntent.putExtra("fr.norvivan.ringtones.extra.OVERWRITE", false);

                // Filter text/html mime-type
                ArrayList<String> filtered = new ArrayList<>();
                // The overwrite argument only decides whether an existing cached file is reused;
                // the downloader itself is always told not to overwrite. Responses of type
                // text/html are listed as unacceptable.
                filtered.add("text/html");
                downloadIntent.putStringArrayListExtra("fr.norvivan.ringtones.extra.UNACCEPTABLE_MIME_TYPES", filtered);

                // Start download service
                startService(downloadIntent);
                // The URL is added to the pending set only after the downloader has been started,
                // and only on this path.
                addPending(url);

                return true;
            }
        }

        return false;
    }

    /**
     * Cancel specified download process
     * @param url
     */
    @Override
    public final void cancelDownload(String url) {
        // Only QUEUED or DOWNLOADING entries get a cancel request. The status change and job
        // release happen later, when the downloader's CANCELLED broadcast arrives.
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(url);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("fr.norvivan.ringtones.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("fr.norvivan.ringtones.extra.FROM_URI", url);

                // Add timestamp and current cache filename
                intent.putExtra("fr.norvivan.ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                // The current file name is included, matching the extras download() attached when
                // it started the download.
                intent.putExtra("fr.norvivan.ringtones.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(intent);
            }
        }
    }

    /**
     * Error messages and messaging
     */

    final void broadcastLoaded(String filename) {
        // The helpers below send local broadcasts that listeners match by action with the default
        // category.
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.ringtones.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.ringtones.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String localPath) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.ringtones.extra.FROM_URI", url);
        intent.putExtra("fr.norvivan.ringtones.extra.TO_PATH", localPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String localPath) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.ringtones.extra.FROM_URI", url);
        intent.putExtra("fr.norvivan.ringtones.extra.TO_PATH", localPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE means the error is not tied to a specific file.
        intent.putExtra("fr.norvivan.ringtones.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Here the message goes in ERROR_MESSAGE and the URL in FILE. Downloader errors instead put
     * their message in FILE, so listeners must handle both layouts.
     */
    final void broadcastErrorFor(String url, String error) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.ringtones.extra.ERROR_MESSAGE", error);
        intent.putExtra("fr.norvivan.ringtones.extra.FILE", url);
        broadcaster.sendBroadcast(intent);
    }

}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and also in shared preferences under "STATUS", so the static helpers can read the last
 * status from any context. A loaded or expanded playlist is kept in a static field, and later
 * EXPAND and SAVE requests work on it, so they need an earlier LOAD or setCurrentPlaylist call.
 * CANCEL is acted on in onStartCommand on the main thread, where it flags the running loader or
 * builder instead of waiting in the queue.
 */
package fr.norvivan.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio29960_PlaylistManager extends IntentService {

    /**
     * Written only through setStatus on the worker thread and read by onDestroy on the main
     * thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each loadPlaylist and savePlaylist call, and read by onStartCommand and
     * onDestroy to mark the current read or write as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL request and never cleared, so every later LOAD or EXPAND handled by
     * this service instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio29960_PlaylistManager() {
        super("Audio29960_PlaylistManager");
    }

    /**
     * Works from the persisted status, so a value such as LOADING stays visible until the next
     * setStatus call overwrites it, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus playlistStatus = readStatus(c);
        boolean loading = playlistStatus == PlaylistStatus.LOADING;
        boolean expanding = playlistStatus == PlaylistStatus.EXPANDING;
        return loading || expanding;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus playlistStatus = readStatus(c);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static  boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus playlistStatus = readStatus(c);
        boolean saving = playlistStatus == PlaylistStatus.SAVING;
        boolean expanding = playlistStatus == PlaylistStatus.EXPANDING;
        return saving || expanding;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is absent; the stored string is always an enum name written by
     * setStatus, and valueOf throws IllegalArgumentException on any other name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                c.getSharedPreferences("fr.norvivan.ringtones.Audio29960.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "fr.norvivan.ringtones.Audio29960.PlaylistManager.";
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences("fr.norvivan.ringtones.Audio29960.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("fr.norvivan.ringtones.Audio29960.PlaylistManager.action.LOAD", null,
            context, Audio29960_PlaylistManager.class);
        intent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.FILENAME", filename);
        // 0*24*60*60*1000L is 0, and loadPlaylist checks age only when it is above 0. So loads
        // from this intent never become STALE. The fallback below is one day and applies
        // only when the extra is absent.
        intent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0*24*60*60*1000L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While SAVING the loader is left alone so a write in progress runs on; an expansion still
     * pending or running is cancelled in any case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("fr.norvivan.ringtones.Audio29960.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename check, so readers see the attempt even when it
            // fails at once with ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("fr.norvivan.ringtones.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra("fr.norvivan.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancel overrides a successful read: the playlist is dropped and currentPlaylist
            // keeps its old value. The expander check can trip on a builder cancelled during an
            // earlier EXPAND on this instance.
            if (cancelled || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction("fr.norvivan.ringtones.Audio29960.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers can fetch the playlist with
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    loaded.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.FILENAME", filename);
                    loaded.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loaded);
                }
                return;
            }
            // Reached only when loadPlaylist returned null without any cancel flag being set.
            Intent loaded = new Intent();
            loaded.setAction("fr.norvivan.ringtones.Audio29960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // This carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            loaded.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.STATUS", status.name());
            loaded.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(loaded);
        } else if ("fr.norvivan.ringtones.Audio29960.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // With no current playlist there is nothing to expand, so this reports ERROR_EXPANDING
            // with neither a filename nor an id.
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;
            String playlistId = currentPlaylist.id;
            // A missing extra leaves 0, which is not a valid resource id, so getStringArray throws
            // Resources.NotFoundException; all four array ids must be supplied.
            int filesResId = intent.getIntExtra("fr.norvivan.ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("fr.norvivan.ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("fr.norvivan.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("fr.norvivan.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("fr.norvivan.ringtones.PlaylistManager.extra.FILENAME");
            // Saving needs the flag set to true and a filename other than ""; a null filename
            // passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean save = !"".equals(filename) && intent.getBooleanExtra("fr.norvivan.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The builder takes only the id and name, so the metadata is copied below to
                    // keep it on the expanded playlist.
                    expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                    if (expander != null) {
                        files = res.getStringArray(filesResId);
                        titles = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = currentPlaylist.description;
                        expander.publisher = currentPlaylist.publisher;
                        expander.author = currentPlaylist.author;
                        expander.imageUrl = currentPlaylist.imageUrl;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Catches a cancel from onStartCommand or onDestroy that arrived while the tracks were
            // being added or built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast goes out and before currentPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent expanded = new Intent();
                    expanded.setAction("fr.norvivan.ringtones.Audio29960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expanded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expanded.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(expanded);
                }
                // Runs on the same worker thread, so the status moves from EXPANDED to SAVING and
                // then to SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("fr.norvivan.ringtones.Audio29960.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; a null playlist or a missing filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("fr.norvivan.ringtones.PlaylistManager.extra.FILENAME"));
        } else if ("fr.norvivan.ringtones.Audio29960.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("fr.norvivan.ringtones.Audio29960.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startid);
    }

    /**
     * Returns null on cancel, open failure, staleness, a missing file or an IOException, each with
     * its own status, except a cancel, which leaves LOADING for onHandleIntent to turn into
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String name, long maxage) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();

                // The loader's timestamp is used only after open returns without a cancel or
                // failure.
                loader.open(this, name);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // a positive max age rejects playlists that are too old or dated in the future
                final long age = now - loader.timestamp;
                // Example: maxage is one day, 86,400,000 ms; a file stamped 25 hours ago gives an
                // age of 90,000,000, so it is STALE, and a stamp ahead of now gives a negative
                // age, also STALE.
                if (maxage > 0L && (age < 0L || age > maxage)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is stored and AudioService told before the playlist goes back to
                // onHandleIntent.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Replaces loader with one wrapping the playlist, so a CANCEL during the write marks the
     * writer's state; onDestroy leaves it alone because the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent saved = new Intent();
            saved.setAction("fr.norvivan.ringtones.Audio29960.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(saved);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the current status name, so callers set the error status first; filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent failed = new Intent();
        failed.setAction("fr.norvivan.ringtones.Audio29960.PlaylistManager.broadcast.ERROR");
        failed.addCategory(Intent.CATEGORY_DEFAULT);
        failed.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            failed.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            failed.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(failed);
    }

}

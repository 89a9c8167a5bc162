/*
 * An IntentService that loads, expands, saves and cancels a playlist, taking one action intent at
 * a time on its worker thread and reporting each outcome by local broadcast. onHandleIntent
 * dispatches on the action. LOAD reads a file through a PlaylistLoader and may reject it as stale.
 * EXPAND builds a new playlist from lastPlaylist plus track arrays held in resources. SAVE writes
 * a playlist back through a loader. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so other components can poll it through readStatus and the is*
 * helpers. CANCEL is acted on in onStartCommand, on the main thread, by flagging the instance and
 * cancelling whichever loader or expander it holds.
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

public class Audio29956_PlaylistManager extends IntentService {
    private static final String PACKAGE_PREFIX = "fr.norvivan.ringtones.Audio29956.PlaylistManager.";
    private static final String PREFERENCES_NAME = "fr.norvivan.ringtones.Audio29956.PlaylistManager";
    public static final String ACTION_LOAD_PLAYLIST = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST= PACKAGE_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = "fr.norvivan.ringtones.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "fr.norvivan.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID  = "fr.norvivan.ringtones.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID  = "fr.norvivan.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID  = "fr.norvivan.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID  = "fr.norvivan.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING  = "fr.norvivan.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID  = "fr.norvivan.ringtones.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATUS  = "fr.norvivan.ringtones.PlaylistManager.extra.STATUS";

    public static final String PLAYLIST_STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives a single service instance within the process. It is set by the loaded
     * and expanded broadcasts and by setCurrentPlaylist, and it is the source for EXPAND and SAVE.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader used for reading in load() and the one used for writing in save().
     * Cancellation only reaches the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Never reset in this class, so once set, any LOAD or EXPAND this instance handles afterwards
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;


    public Audio29956_PlaylistManager() {
        super("Audio29956_PlaylistManager");
    }


    /**
     * Creates an intent that asks this service to load the playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness test in load(), because that test requires maxAge
        // > 0. The file is read however old it is.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio29956_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String path = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A missing or empty path ends in ERROR_LOADING. The error broadcast omits the
            // filename extra when path is null.
            if (path == null || "".equals(path)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(path, null);
                return;
            }

            Playlist playlist = load(path, maxAge);
            // Checked before the null test because load() returns null when cancelled. This way a
            // cancel is reported as CANCELLED_LOADING rather than as not loaded. An expander
            // cancelled by an earlier EXPAND in this instance also counts.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(path, null);
                return;
            }

            // A null result means load() has already set STALE, NOT_FOUND or ERROR_LOADING, and
            // that status travels in the not-loaded broadcast.
            if (playlist != null) {
                sendPlaylistLoadedBroadcast(path, playlist);
            } else {
                sendPlaylistNotLoadedBroadcast(path);
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs an earlier successful load or setCurrentPlaylist; without one it ends in
            // ERROR_EXPANDING.
            Playlist source = lastPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            // Ids default to 0. getStringArray throws Resources.NotFoundException for an id that
            // does not exist, so callers must supply all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String path = intent.getStringExtra(EXTRA_FILENAME);
            // A null path passes this test. save() then rejects it and reports ERROR_SAVING.
            boolean save = (!"".equals(path)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (source != null) {
                final Resources res = getResources();
                if (res != null) {
                    // Stored in the field so onStartCommand and onDestroy can cancel it while
                    // addTracks and build run.
                    expander = new Playlist.PlaylistBuilder(source.id, source.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Copies the base playlist's metadata so the expanded list keeps its
                        // author, publisher, description and image.
                        expander.author = source.author;
                        expander.publisher = source.publisher;
                        expander.description = source.description;
                        expander.imageUrl = source.imageUrl;

                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation is checked first, so a cancel during the build reports
            // CANCELLED_EXPANDING even if build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService hears of the playlist before the broadcast. The broadcast also
                // makes it lastPlaylist, so a later SAVE writes the expanded list.
                AudioService.onPlaylistExpanded(playlist);

                sendPlaylistExpandedBroadcast(playlist);

                if (save) {
                    // Runs after EXPANDED is recorded. save() then overwrites the status with
                    // SAVING and then SAVED or ERROR_SAVING.
                    save(playlist, path);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final String path = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever load, expand or setCurrentPlaylist last stored. A null playlist or
            // path leads to ERROR_SAVING and an error broadcast.
            save(lastPlaylist, path);
        } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Only the success path returns early. A rejected argument or an IOException from write falls
     * through to ERROR_SAVING. The new loader replaces the field, and onDestroy spares it while
     * the status is SAVING.
     */
    private void save(Playlist playlist, final String path) {
        if (playlist != null && path != null && !"".equals(path)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.write(this, path);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(Audio29956_PlaylistManager.ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio29956_PlaylistManager.EXTRA_FILENAME, path);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path, null);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Sets the loader state directly, so a read or write in progress can see the
                    // cancel through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop. onDestroy then cancels any loader or expander that is
                // still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel work that is still running, unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the current status is.
        if (expander != null && (expander.isRunning() || expander.isPending())
        ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * now is taken before open, so age measures from the moment loading began. Example: maxAge =
     * 86,400,000 (one day) and a timestamp two days old give age = 172,800,000 > maxAge, so the
     * status becomes STALE and the result is null. A timestamp in the future gives a negative age
     * and is also STALE.
     */
    private Playlist load(final String pathname, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.open(this, pathname);

                // A cancelled loader returns null without changing the status. onHandleIntent then
                // records CANCELLED_LOADING.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return null;

                final long age = now - loader.timestamp;

                if ((maxAge > 0) && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // lastPlaylist is not set here. That happens in sendPlaylistLoadedBroadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored status rather than the field, so it works from other components even when
     * the service is not running. It returns UNKNOWN when nothing is stored. valueOf throws
     * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PLAYLIST_STATUS_KEY)) {
                final String statusName = sharedPreferences.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before any
     * broadcast that follows it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sets lastPlaylist before sending, so receivers calling getCurrentPlaylist get the playlist
     * this broadcast names.
     */
    private void sendPlaylistLoadedBroadcast(final String path, final Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(Audio29956_PlaylistManager.ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        lastPlaylist = playlist;
        intent.putExtra(Audio29956_PlaylistManager.EXTRA_FILENAME, path);
        intent.putExtra(Audio29956_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private void sendPlaylistNotLoadedBroadcast(final String path) {
        Intent intent = new Intent();
        intent.setAction(Audio29956_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio29956_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Audio29956_PlaylistManager.EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpandedBroadcast(final Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(Audio29956_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        lastPlaylist = playlist;
        intent.putExtra(Audio29956_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are optional and are left out when null. The status comes from the
     * field, which callers set just before calling this.
     */
    private void broadcastError(final String path, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio29956_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio29956_PlaylistManager.EXTRA_STATUS, status.name());
        if (path != null) {
            intent.putExtra(Audio29956_PlaylistManager.EXTRA_FILENAME, path);
        }
        if (playlistId != null) {
            intent.putExtra(Audio29956_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This and the two helpers below decide from the stored status, not from the in-memory field.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}

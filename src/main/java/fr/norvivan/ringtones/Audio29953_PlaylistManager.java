/*
 * Runs playlist loading, expanding and saving as an IntentService: LOAD, EXPAND and SAVE intents
 * are handled one at a time on its worker thread, while CANCEL is caught in onStartCommand on the
 * main thread. Each step records its progress through setStatus, which keeps the status in a field
 * and writes its enum name to private SharedPreferences, so the static readStatus and is* checks
 * can query it from other components. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND reads as its source and SAVE writes out, so those two need a prior
 * load or a setCurrentPlaylist call. Outcomes go out as local broadcasts carrying the filename,
 * playlist id or status name, and AudioService is told of each loaded or expanded playlist.
 * Cancellation is shared through the volatile cancelled flag and the store and builder fields.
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

/**
 * Loads, expands and saves the current playlist in the background and reports the
 * outcome through local broadcasts.
 */
public class Audio29953_PlaylistManager extends IntentService {
    /**
     * Status is persisted here so that readStatus and the is* checks work without binding to the
     * service.
     */
    private static final String PREFS_NAME = "fr.norvivan.ringtones.Audio29953.PlaylistManager";
    /**
     * Key under which setStatus stores the status enum name; readStatus parses it back with
     * valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * These three are dispatched in onHandleIntent.
     */
    private static final String ACTION_LOAD = "fr.norvivan.ringtones.Audio29953.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "fr.norvivan.ringtones.Audio29953.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "fr.norvivan.ringtones.Audio29953.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "fr.norvivan.ringtones.Audio29953.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "fr.norvivan.ringtones.Audio29953.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "fr.norvivan.ringtones.Audio29953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "fr.norvivan.ringtones.Audio29953.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "fr.norvivan.ringtones.Audio29953.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "fr.norvivan.ringtones.Audio29953.PlaylistManager.broadcast.ERROR";

    /**
     * MAX_AGE_MILLISECS holds a long in milliseconds, STATUS holds a PlaylistStatus name, and the
     * four RES_ID extras hold string-array resource ids.
     */
    private static final String EXTRA_FILENAME = "fr.norvivan.ringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "fr.norvivan.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "fr.norvivan.ringtones.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "fr.norvivan.ringtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "fr.norvivan.ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "fr.norvivan.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "fr.norvivan.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "fr.norvivan.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "fr.norvivan.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast carries this category, and a receiver's IntentFilter only matches an intent
     * whose categories it all lists, so receivers must add it.
     */
    private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    /**
     * Static, so it outlives a service instance and is shared by all three actions and by
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Once set it stays set for this instance, so a LOAD or EXPAND still queued ends as cancelled;
     * SAVE does not check it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Stays UNKNOWN until the first setStatus; broadcastError reads it for the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio29953_PlaylistManager() {
        super("Audio29953_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so any saved copy loads;
     * without this extra onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio29953_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. If the
     * store reports cancelled, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new loader replaces any earlier one, so cancelling through the field reaches the
        // current load.
        store = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (store != null) {
            PlaylistStatus failure;
            try {
                long now = System.currentTimeMillis();
                store.open(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example: with a one-day maximum (86,400,000 ms), a copy saved 25 hours ago
                    // has age 90,000,000 and is STALE; a negative age, from a timestamp after now,
                    // is STALE too.
                    long age = now - store.timestamp;
                    // a non-positive maximum age accepts any saved copy
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = store.read(this);
                    // FRESH is set and AudioService is notified here, before onHandleIntent checks
                    // for cancellation and sends the LOADED broadcast.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)
                ? PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN;
    }

    /**
     * Shared leading part of every ACTION_ and BROADCAST_ string above.
     */
    public static String getActionPrefix() {
        return "fr.norvivan.ringtones.Audio29953.PlaylistManager.";
    }

    /**
     * Lets other code supply the source for EXPAND or SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, such as when nothing was loaded, or a null or empty filename skips to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                // An IOException from write falls through to ERROR_SAVING below.
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the calling thread, so a receiver that calls readStatus after
     * the next broadcast sees this value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status, so the result reflects the last setStatus of any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding.
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast path needs it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still running or pending is marked cancelled when the service is destroyed;
        // during SAVING the store doing the write is left alone.
        if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Three cancellation sources are checked: the CANCEL flag, the loader's own
                    // state, and a builder left from an earlier EXPAND in this instance.
                    if (!cancelled && (store == null || !store.isCancelled())
                            && (this.builder == null || !this.builder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loaded = new Intent();
                                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                loaded.addCategory(CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a load that was not cancelled.
                                currentPlaylist = playlist;
                                loaded.putExtra(EXTRA_FILENAME, filename);
                                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loaded);
                            }
                            return;
                        }
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoaded);
                        return;
                    }
                    // A playlist loaded before the cancel is dropped here, though loadPlaylist has
                    // already passed it to AudioService.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Reached for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so a setCurrentPlaylist during the build does not change the source;
                // a null source ends as ERROR_EXPANDING with no playlist id.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    boolean saveAfterExpanding = false;
                    // All four ids must name string-array resources; getStringArray throws
                    // Resources.NotFoundException otherwise, for example for the default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand can cancel it. The new playlist
                            // keeps the source's id, name and metadata.
                            this.builder = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (this.builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder currentBuilder = this.builder;
                                currentBuilder.author = source.author;
                                currentBuilder.publisher = source.publisher;
                                currentBuilder.description = source.description;
                                currentBuilder.imageUrl = source.imageUrl;
                                // The copied fields carry the source's metadata into the built
                                // playlist.
                                playlist = currentBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A cancel during the build wins over a playlist that was built anyway.
                    if (this.builder != null && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // Order: status, then AudioService, then currentPlaylist and the
                        // broadcast, then the optional save, which moves the status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is reached in the queue.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as CANCEL arrives, not after queued work, so a running
        // load or build sees the flag and the cancelled state. The intent is still passed to super
        // and queued, where onHandleIntent matches none of its actions.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

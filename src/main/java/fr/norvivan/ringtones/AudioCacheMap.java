/*
 * Thread-shared table from source URL to CacheItem, persisted as one JSON object in a private app
 * file. Services change entries through the synchronized setters, which create missing entries on
 * demand, while readers get an empty item for unknown keys instead of null. Replacing an entry's
 * path deletes the old file in a FileDeleteTask and reports the deletion through
 * MapDeleteListener. Status changes go to statusListener. load and save round-trip the four entry
 * fields, and mergeFrom folds a loaded map into a live one.
 */
package fr.norvivan.ringtones;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cache entries by source URL, with their downloaded files under the cache folder. The saver and
 * updater services use a map on their own threads, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told when the map has deleted a file that an entry no longer uses
     */
    public interface MapDeleteListener {
        void onFileDeleted(String url, String localPath, boolean success);
    }

    // Placeholder for "no map"
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public StatusListener statusListener;
    public MapDeleteListener deleteListener;

    /**
     * Keyed by source URL, and touched only while this map's lock is held.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // The key's entry, created when missing
    private CacheItem item(String key) {
        // Not synchronized itself: callers are synchronized methods, or load working on a map no
        // other thread has yet.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.createEmpty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * True when the map holds an entry for the key, whatever its state.
     */
    public synchronized boolean isDownloaded(String key) {
        // An entry created only by setStatus(key, QUEUED) already counts here.
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        // An unknown key reads as a fresh empty item, so the answer is false.
        return getCacheItem(key).cached;
    }

    /**
     * The key's entry, or a new empty item (not added) when there is none.
     */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // A stored entry is returned by reference, so changing its fields changes the map, without
        // this map's lock.
        return item != null ? item : CacheItem.createEmpty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getCacheItem(key).state;
    }

    /**
     * "" when the key has no local file.
     */
    public synchronized String getLocalPath(String key) {
        return getCacheItem(key).localPath;
    }

    public synchronized void setCacheFlag(String key, boolean flag) {
        // Any setter on an unknown key creates its entry, which from then on counts for
        // isDownloaded.
        item(key).cached = flag;
    }

    public synchronized void setValue(String key, int value) {
        item(key).value = value;
    }

    /**
     * Every call is reported to the status listener, even with an unchanged state.
     */
    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        item(key).state = state;
        if (statusListener != null) {
            // The listener is called on the caller's thread while the map's lock is held.
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * A different file the entry used before is deleted, and the delete listener told.
     */
    public synchronized void setLocalPath(final String url, String path) {
        CacheItem item = item(url);
        final String oldPath = item.localPath;
        item.localPath = path;
        // A new entry has oldPath "", so nothing is deleted; setting the same path again, or an
        // old file that is already gone, also deletes nothing.
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            // The delete listener is told only from the task's callback, not from this method.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteFinished(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(url, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    /**
     * Audio files are kept in the app's folder on external storage.
     */
    public String getCacheDir() {
        // A fixed path on external storage, usable only while CacheSettings.isStorageAvailable
        // holds.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/fr.norvivan.ringtones/cache/audio").getPath();
    }

    /**
     * A new path in the cache folder named after the URL's file, e.g. "…/audio/lq3k2x1c_tone.mp3"
     * for "http://host/tone.mp3". The time prefix keeps a fresh download apart from an older file.
     */
    public String createLocalPath(String url) {
        // Radix 36 keeps the prefix short; two calls for the same URL within the same millisecond
        // give the same path.
        String name = Long.toString(System.currentTimeMillis(), 36) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getCacheDir(), name).getPath();
    }

    /**
     * Adds the other map's entries; on a shared key the other map's entry wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Both locks are held while copying, this map's first. Entries are shared rather than
        // copied, so afterwards both maps hold the same CacheItem objects.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Writes the entries as JSON to the app file filename.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("path", item.localPath)
                        .put("state", item.state.name()).put("value", item.value));
            }
            // The JSON is built before the file is opened, so a JSONException leaves the old file
            // as it was; opening with MODE_PRIVATE replaces the whole file.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException, so callers handle a single exception type.
            throw new IOException(e);
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        // A missing file throws here, before anything is read; the loader and updater catch that
        // case apart from other errors.
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads the whole file into memory in 8 KB chunks until read returns -1.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // A loaded map has no listeners; whoever keeps it must set them.
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.item(key);
                item.cached = entry.getBoolean("cached");
                item.localPath = entry.getString("path");
                // An unknown state name makes valueOf throw IllegalArgumentException, which is not
                // turned into IOException.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.value = entry.getInt("value");
            }
            return map;
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            // Closed on every path, including the JSON failure.
            in.close();
        }
    }
}

/*
 * Holds a list of AudioItem tracks with a current index and player modes. It moves through them
 * either in list order or in a shuffled order, built when first needed, that maps play positions
 * to track indexes. PlaylistBuilder assembles a playlist from parallel resource arrays and
 * recursively expands asset playlist files, whose lines become further tracks. PlaylistLoader
 * saves a playlist as JSON in private app storage and reads it back. Both nested classes track
 * their progress with LoaderState in a volatile field, so another thread can cancel a run; the
 * static appContext lets the builder open asset files.
 */
package fr.norvivan.ringtones;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one list screen, with the current track, the play order and the player modes.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    /** AUTOMATIC: the player reached the end of a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }
    public enum PlaylistLoadMode { AUTOMATIC }

    /**
     * Application context captured by the Context-taking entry points, so that the (id, name)
     * builder of the playlist managers can read asset playlist files.
     */
    private static Context appContext;

    public String id;
    public String name, author, publisher, description, imageUrl;
    public String key;
    /** Asset sub-folder of the tracks, the simple class name of id. */
    public String folder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Package-private so the builder and loader fill it directly; the current index and the play
     * order are indexes into this list.
     */
    final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; getCurrentItem then returns null, and shuffle puts no particular
     * track first.
     */
    private int currentIndex = -1;
    /** Track indexes in shuffled play order. */
    private List<Integer> order;

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    /**
     * Besides answering whether shuffle is on, makes sure order covers every track, reshuffling
     * when the track count changed; trackAt and positionOf rely on this before they index order.
     */
    private boolean shuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (order == null || order.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Maps a play position to a track index; in sequential mode both are the same number.
     */
    private int trackAt(int position) {
        return shuffled() ? order.get(position) : position;
    }

    /**
     * Inverse of trackAt; a current index of -1 is not in order, so indexOf gives -1, and callers
     * then add or subtract one from it.
     */
    private int positionOf(int index) {
        return shuffled() ? order.indexOf(index) : index;
    }

    /** Moves back in play order, from the first track to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Example, sequential with 5 tracks: from track 0 the position is -1 and wraps to track 4;
        // with no current track (-1) it is -2 and also wraps to the last.
        int position = positionOf(currentIndex) - 1;
        currentIndex = trackAt(position < 0 ? items.size() - 1 : position);
        return true;
    }

    /**
     * Moves on in play order. At the end of a track (AUTOMATIC) ONE_TRACK keeps the track, and
     * past the last track only ALL_TRACKS starts again; a MANUAL move always wraps.
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        boolean automatic = mode == AdvanceMode.AUTOMATIC;
        // On an automatic advance, ONE_TRACK replays the same track without moving, provided a
        // track is current.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From no current track the position becomes 0 in both modes, so play starts at the first
        // track in play order.
        int position = positionOf(currentIndex) + 1;
        // Example, 3 tracks with the current one at position 2: a MANUAL move, or ALL_TRACKS, goes
        // to position 0; an AUTOMATIC move with OFF returns false and leaves currentIndex
        // unchanged.
        if (position >= items.size()) {
            if (automatic && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** New random play order that starts with the current track. */
    public void shuffle() {
        // Starts from the identity order 0 to n-1, so each track index appears exactly once after
        // shuffling.
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // The cast makes remove drop the value rather than the element at that position;
            // putting the current track first lets play go on from it in the new order.
            order.remove((Integer) currentIndex);
            order.add(0, currentIndex);
        }
    }

    /**
     * Matching ids make two playlists the same whatever tracks they hold; two null ids also match.
     */
    public boolean isSamePlaylist(Playlist p) {
        return p != null && TextUtils.equals(id, p.id);
    }

    public boolean isEqualTo(Playlist p) {
        return p == this;
    }

    /**
     * Compares track by track in list order with AudioItem.isSameAs, so the same tracks in another
     * order do not match.
     */
    public boolean sameTracks(Playlist p) {
        if (p == null || p.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(p.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameInstance(Playlist p) {
        return p == this;
    }

    /**
     * An out-of-range index gives a null item and so false, as do a playlist-type entry and an
     * empty url.
     */
    public boolean isPlayable(int i) {
        AudioItem item = getItem(i);
        return item != null && item.stream != AudioItem.StreamType.PLAYLIST && !TextUtils.isEmpty(item.url);
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public int indexOfItem(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Returns the first match or -1; a null url matches the first track whose url is null.
     */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(url, items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public String getUrl(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.url : null;
    }

    /**
     * Nothing to check: a playlist keeps its current index and play order in step with its tracks
     * itself.
     */
    public static void checkConsistency() {
    }

    /** True when a track of the resource arrays is a playlist file, which the manager expands. */
    public static boolean isExpandable(Context c, int typesRes, int filesRes) {
        // Kept for a later build() that reads asset playlist files.
        appContext = c.getApplicationContext();
        String[] types = c.getResources().getStringArray(typesRes);
        String[] files = c.getResources().getStringArray(filesRes);
        // Loops over the length of files and reads types at the same index, so types must be at
        // least as long as files.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.StreamType.of(types[i]) == AudioItem.StreamType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes as UTF-8, drops the line breaks and closes the stream even when reading fails.
     */
    static List<String> readLines(InputStream stream) throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                lines.add(line);
            }
        } finally {
            in.close();
        }
        return lines;
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types. A
     * track of type "playlist" names an asset file in the playlist's folder whose lines
     * ("file|title|description|type") become tracks. Tracks are read in build(), which a cancel()
     * stops between entries.
     */
    public static class PlaylistBuilder {
        public String key, id, author, publisher, description, imageUrl;
        public PlaylistLoadMode loadMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        private String name;
        private final List<String[]> entries = new ArrayList<>();
        /**
         * Volatile so that a cancel() from another thread is seen by build() and add() between
         * entries.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * Only captures the application context; id stays null, so folder is null and playlist
         * files are opened by their name alone.
         */
        public PlaylistBuilder(Context c) {
            appContext = c.getApplicationContext();
        }

        /**
         * Leaves appContext as it is, so expanding a playlist file depends on an earlier
         * Context-taking call having set it.
         */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context c, int filesRes, int titlesRes, int descsRes, int typesRes) {
            Resources res = c.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descsRes), res.getStringArray(typesRes));
        }

        /**
         * Entry i takes element i of each array, so titles, descs and types must be at least as
         * long as files.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] { files[i], titles[i], descs[i], types[i] });
            }
            return this;
        }

        /** Returns null when cancelled or when a playlist file cannot be read. */
        public Playlist build() {
            // A builder cancelled before it starts returns null without creating a playlist.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.author = author;
            p.publisher = publisher;
            p.description = description;
            p.imageUrl = imageUrl;
            p.key = key;
            // Example: id "a.b.Podcasts" gives folder "Podcasts"; an id with no dot is used whole,
            // because lastIndexOf then returns -1.
            p.folder = id != null ? id.substring(id.lastIndexOf('.') + 1) : null;
            // Null modes leave the Playlist defaults, SEQUENTIAL and OFF.
            if (shuffleMode != null) {
                p.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                p.repeatMode = repeatMode;
            }
            try {
                for (String[] entry : entries) {
                    add(p, entry);
                }
            } catch (IOException e) {
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
                return null;
            }
            // A cancel during the loop makes add() skip the remaining entries, and the partial
            // playlist is dropped here.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            state = PlaylistLoader.LoaderState.FINISHED;
            return p;
        }

        /**
         * Recursive: a playlist-type entry opens its asset file and feeds each line back into add,
         * so a playlist file may name further playlist files, all resolved against the same
         * folder.
         */
        private void add(Playlist p, String[] entry) throws IOException {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return;
            }
            AudioItem item = new AudioItem(entry[0], entry[1], entry[2], AudioItem.StreamType.of(entry[3]));
            if (item.stream != AudioItem.StreamType.PLAYLIST) {
                p.items.add(item);
                return;
            }
            // With no folder the file name is opened as given; otherwise it is relative to the
            // folder, as in "Podcasts/list.txt".
            String path = TextUtils.isEmpty(p.folder) ? item.url : p.folder + "/" + item.url;
            for (String line : readLines(appContext.getAssets().open(path))) {
                // Blank lines and lines starting with # are skipped; a # after leading spaces does
                // not mark a comment.
                if (line.trim().length() > 0 && !line.startsWith("#")) {
                    // Appending three separators guarantees at least four fields: "a.mp3|Title"
                    // becomes "a.mp3|Title|||", and split with limit -1 gives a.mp3, Title and
                    // three empty strings, so entry[2] and entry[3] exist.
                    add(p, (line + "|||").split("\\|", -1));
                }
            }
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * Takes effect at the next check in build() or add(); an asset read already under way
         * finishes first.
         */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    /**
     * Writes a playlist as JSON with its save time to the app's files directory, and reads it
     * back: open() reads the file and its save time, read() makes the playlist.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile so a manager on another thread can set CANCELLED; end() never
         * overwrites that value.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time of the file, in epoch milliseconds. */
        public long timestamp;
        /**
         * Set only by the one-argument constructor and read only by write().
         */
        private Playlist playlist;
        /**
         * Kept between open() and read(), so read() needs a successful open() first.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A cancel set by the manager is kept. */
        private void end(LoaderState s) {
            if (state != LoaderState.CANCELLED) {
                state = s;
            }
        }

        /**
         * Marks the run failed unless it was cancelled, and wraps a JSONException so that callers
         * handle only IOException.
         */
        private IOException failed(Exception e) {
            end(LoaderState.FAILED);
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        /** Throws FileNotFoundException when the file does not exist. */
        public void open(Context c, String filename) throws IOException {
            // A cancelled loader returns without reading, leaving timestamp and json as they were.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            // The state stays RUNNING after a successful open; read() is what finishes it.
            state = LoaderState.RUNNING;
            try {
                // The lines are joined back with newlines so the parser gets the file as one text;
                // a missing timestamp key makes getLong throw, and the open fails.
                json = new JSONObject(TextUtils.join("\n", readLines(c.openFileInput(filename))));
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        private static String string(JSONObject o, String name) {
            // A JSON null and a missing key both give null; a null value passed to JSONObject.put
            // leaves the key out of the file.
            return o.isNull(name) ? null : o.optString(name);
        }

        public Playlist read(Context c) throws IOException {
            try {
                Playlist p = new Playlist();
                p.id = string(json, "id");
                p.name = string(json, "name");
                p.author = string(json, "author");
                p.publisher = string(json, "publisher");
                p.description = string(json, "description");
                p.imageUrl = string(json, "imageUrl");
                p.key = string(json, "key");
                p.folder = string(json, "folder");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // valueOf needs the exact constant name that write() stores with name().
                    AudioItem item = new AudioItem(string(t, "url"), string(t, "title"), string(t, "description"),
                            AudioItem.StreamType.valueOf(t.getString("stream")));
                    item.album = string(t, "album");
                    item.artist = string(t, "artist");
                    item.year = string(t, "year");
                    p.items.add(item);
                }
                end(LoaderState.FINISHED);
                return p;
            } catch (JSONException e) {
                throw failed(e);
            }
        }

        public void write(Context c, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                Playlist p = playlist;
                JSONArray tracks = new JSONArray();
                for (AudioItem t : p.items) {
                    tracks.put(new JSONObject().put("url", t.url).put("title", t.title)
                            .put("description", t.description).put("album", t.album).put("artist", t.artist)
                            .put("year", t.year).put("stream", t.stream.name()));
                }
                // timestamp is the write time that open() reads back; shuffle mode, repeat mode
                // and the current index are not saved, so a playlist that is read back gets the
                // defaults.
                JSONObject o = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", p.id)
                        .put("name", p.name).put("author", p.author).put("publisher", p.publisher)
                        .put("description", p.description).put("imageUrl", p.imageUrl).put("key", p.key)
                        .put("folder", p.folder).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name; the writer is closed
                // even when writing fails.
                Writer out = new OutputStreamWriter(c.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    out.write(o.toString());
                } finally {
                    out.close();
                }
                end(LoaderState.FINISHED);
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}

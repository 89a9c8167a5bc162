/*
 * Each test body runs once for each of three playlist manager classes. Each parameter row supplies
 * the class plus method references to its static action prefix, status reader, and
 * current-playlist getter and setter, so one body exercises any manager. A typical test seeds the
 * static current playlist or the playlist file, has a new manager handle one intent directly,
 * idles the main looper so local broadcasts reach the receiver, and compares the recorded
 * broadcast names. The file name and the resource arrays are both derived from the row's name.
 */
package fr.norvivan.ringtones;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The LOAD / EXPAND / SAVE / CANCEL jobs of the three playlist managers: every case runs once for
 * each manager class, through its real IntentService and local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The prefix for every extra key that the test puts on manager intents and reads from
     * broadcasts.
     */
    private static final String EXTRA = "fr.norvivan.ringtones.PlaylistManager.extra.";

    /**
     * The "{0}" pattern puts the manager name into each test's display name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return asList(
                row("Audio29953", Audio29953_PlaylistManager.class, Audio29953_PlaylistManager::getActionPrefix,
                        Audio29953_PlaylistManager::readStatus, Audio29953_PlaylistManager::getCurrentPlaylist,
                        Audio29953_PlaylistManager::setCurrentPlaylist,
                        (s, i) -> ((Audio29953_PlaylistManager) s).onHandleIntent(i)),
                row("Audio29956", Audio29956_PlaylistManager.class, Audio29956_PlaylistManager::getActionPrefix,
                        Audio29956_PlaylistManager::readStatus, Audio29956_PlaylistManager::getCurrentPlaylist,
                        Audio29956_PlaylistManager::setCurrentPlaylist,
                        (s, i) -> ((Audio29956_PlaylistManager) s).onHandleIntent(i)),
                row("Audio29960", Audio29960_PlaylistManager.class, Audio29960_PlaylistManager::getActionPrefix,
                        Audio29960_PlaylistManager::readStatus, Audio29960_PlaylistManager::getCurrentPlaylist,
                        Audio29960_PlaylistManager::setCurrentPlaylist,
                        (s, i) -> ((Audio29960_PlaylistManager) s).onHandleIntent(i)));
    }

    /**
     * The array order must match the constructor's parameter order, because the runner passes the
     * row's elements positionally.
     */
    private static Object[] row(String name, Class<? extends IntentService> cls, Supplier<String> prefix,
            Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
            BiConsumer<IntentService, Intent> handle) {
        return new Object[] { name, cls, prefix, status, current, setCurrent, handle };
    }

    private final String name, file;
    private final Class<? extends IntentService> cls;
    private final Supplier<String> prefix;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final BiConsumer<IntentService, Intent> handle;
    /**
     * A new list for every test instance; send() returns this same list, so broadcasts build up
     * across calls within one test.
     */
    private final List<String> received = new ArrayList<>();
    private Application ctx;

    public PlaylistManagerTest(String name, Class<? extends IntentService> cls, Supplier<String> prefix,
            Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
            BiConsumer<IntentService, Intent> handle) {
        this.name = name;
        // For example, the name Audio29953 gives the file Audio29953_playlist.json in the app's
        // private files.
        this.file = name + "_playlist.json";
        this.cls = cls;
        this.prefix = prefix;
        this.status = status;
        this.current = current;
        this.setCurrent = setCurrent;
        this.handle = handle;
    }

    /** Records each broadcast as its name, with ":STATUS" when it carries one. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For example, a PLAYLIST_NOT_LOADED broadcast with STATUS "STALE" is recorded as
            // "PLAYLIST_NOT_LOADED:STALE".
            String status = intent.getStringExtra(EXTRA + "STATUS");
            received.add(intent.getAction().substring((prefix.get() + "broadcast.").length())
                    + (status != null ? ":" + status : ""));
        }
    };

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast names can reach the receiver.
        for (String b : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(prefix.get() + "broadcast." + b);
        }
        // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering after each test stops this receiver from recording broadcasts sent in
        // later tests.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
    }

    private Intent intent(String action) {
        // Every action intent names the same file through the FILENAME extra.
        return new Intent(prefix.get() + "action." + action).putExtra(EXTRA + "FILENAME", file);
    }

    /** Handles the intent on a new manager and returns the broadcasts it sent. */
    private List<String> send(Intent intent) {
        // Each call builds a new manager and runs onHandleIntent on the test thread. Idling the
        // main looper then delivers any broadcasts queued on it.
        handle.accept(Robolectric.buildService(cls).create().get(), intent);
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    private int array(String kind) {
        // Looks the array up by name; getIdentifier returns 0 when no such resource exists.
        return ctx.getResources().getIdentifier(name + "_track_" + kind, "array", ctx.getPackageName());
    }

    /** The list the activity starts with: empty until expanded, unless built with its tracks. */
    private Playlist playlist(boolean withTracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ctx);
        // This id is what the expand test later expects on the expanded list.
        builder.id = "fr.norvivan.ringtones." + name;
        if (withTracks) {
            builder.addTracks(ctx, array("files"), array("titles"), array("descriptions"), array("types"));
        }
        return builder.build();
    }

    private Playlist readSaved() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The loader must be opened on the file before read is called.
        loader.open(ctx, file);
        return loader.read(ctx);
    }

    private void writeFile(String text) throws Exception {
        OutputStream out = ctx.openFileOutput(file, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void loadOfFreshFileSetsCurrentPlaylist() throws Exception {
        Playlist saved = playlist(true);
        new Playlist.PlaylistLoader(saved).write(ctx, file);
        // Clearing the current playlist first makes sure the LOAD is what sets it.
        setCurrent.accept(null);
        // no max age extra: the one-day default applies
        assertEquals(asList("PLAYLIST_LOADED"), send(intent("LOAD")));
        // The list must match both as the same playlist and by its tracks.
        assertTrue(saved.isSamePlaylist(current.get()) && saved.sameTracks(current.get()));
        assertEquals(PlaylistStatus.FRESH, status.apply(ctx));
    }

    @Test
    public void loadOfStaleFileIsNotLoaded() throws Exception {
        // A timestamp of 1000 lies far below the current time, so the file is older than the
        // default max age and counts as stale.
        writeFile("{\"timestamp\":1000,\"tracks\":[]}");
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), send(intent("LOAD")));
    }

    @Test
    public void loadOfMissingFileIsNotFound() {
        // Nothing is written, so the file is absent.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), send(intent("LOAD")));
    }

    @Test
    public void loadOfUnreadableFileIsError() throws Exception {
        writeFile("not a playlist");
        // Text that is not JSON makes reading the file fail.
        assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), send(intent("LOAD")));
    }

    private Intent expandIntent() {
        // Points the manager at this manager's four resource arrays and asks it to save after
        // expanding, which is why two broadcasts are expected.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandThenSaveWritesExpandedPlaylist() throws Exception {
        // The seeded list has its id but no tracks, so every track in the result comes from the
        // expansion.
        setCurrent.accept(playlist(false));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expandIntent()));
        Playlist expanded = current.get();
        assertEquals("fr.norvivan.ringtones." + name, expanded.id);
        assertTrue(expanded.size() >= 3);
        for (int i = 0; i < expanded.size(); i++) {
            assertTrue("playlist files are expanded into tracks", expanded.isPlayable(i));
        }
        // readSaved reads the file again on each call, once for each comparison.
        assertTrue(expanded.isSamePlaylist(readSaved()) && expanded.sameTracks(readSaved()));
        assertEquals(PlaylistStatus.SAVED, status.apply(ctx));
    }

    /** A player waiting for this list (a PLAY for track 1) is handed the expanded list. */
    @Test
    public void expandHandsExpandedPlaylistToWaitingPlayer() throws Exception {
        // registerMedia makes the asset tones known to the media shadows, so the player can open
        // track 1.
        Host.registerMedia();
        AudioService player = Host.bindAudioService();
        setCurrent.accept(playlist(false));
        // The PLAY intent names track 1, the id of the still-empty current list, and a pending
        // intent that starts this manager class with request code 1.
        Intent play = new Intent(player.getPlayAction(), null, ctx, AudioService.class)
                .putExtra("fr.norvivan.ringtones.extra.TRACK_INDEX", 1)
                .putExtra("fr.norvivan.ringtones.extra.PLAYLIST_ID", current.get().id)
                .putExtra("fr.norvivan.ringtones.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(ctx, 1, new Intent(ctx, cls), 0));
        // Host.run delivers the intent to the bound player instance through onStartCommand.
        Host.run(play);
        send(expandIntent());
        // The player must hold the very same playlist object the manager expanded, not a copy.
        assertSame(current.get(), player.getPlaylist());
        assertEquals(current.get().getItem(1).title, player.getTrackTitle());
    }

    @Test
    public void saveWritesCurrentPlaylist() throws Exception {
        Playlist playlist = playlist(true);
        setCurrent.accept(playlist);
        assertEquals(asList("PLAYLIST_SAVED"), send(intent("SAVE")));
        assertTrue(playlist.isSamePlaylist(readSaved()) && playlist.sameTracks(readSaved()));
    }

    @Test
    public void cancelMakesLaterLoadReportCancelled() throws Exception {
        new Playlist.PlaylistLoader(playlist(true)).write(ctx, file);
        setCurrent.accept(null);
        // CANCEL reaches this instance only through startCommand, and the LOAD below is then
        // handled by that same instance.
        IntentService service = Robolectric.buildService(cls, intent("CANCEL")).create().startCommand(0, 1).get();
        handle.accept(service, intent("LOAD"));
        shadowOf(Looper.getMainLooper()).idle();
        // The list is read directly because send() is not used here.
        assertEquals(asList("ERROR:CANCELLED_LOADING"), received);
        // The cancelled load leaves the current playlist null.
        assertNull(current.get());
    }

    @Test
    public void cancelMakesLaterExpandReportCancelledOnce() {
        setCurrent.accept(playlist(false));
        IntentService service = Robolectric.buildService(cls, intent("CANCEL")).create().startCommand(0, 1).get();
        handle.accept(service, expandIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast is recorded, which is the "once" in this test's name.
        assertEquals(asList("ERROR:CANCELLED_EXPANDING"), received);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(ctx));
    }

    @Test
    public void expandWithoutCurrentPlaylistIsError() {
        setCurrent.accept(null);
        // With no current playlist and no resource extras, the expansion reports ERROR_EXPANDING.
        assertEquals(asList("ERROR:ERROR_EXPANDING"), send(intent("EXPAND")));
    }
}

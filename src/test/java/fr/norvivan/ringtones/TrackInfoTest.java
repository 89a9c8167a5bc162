/*
 * Every test opens the dialog the same way, through trackInfo, and then reads TextViews by id from
 * the dialog Robolectric saw last. A loopback HttpServer answers any path with the current page
 * and logs each path, which lets tests count requests and change what a live stream reports.
 * Playlist items are reached through the private playlist field and edited before the dialog
 * opens, for instance to point the live stream at the server. Background steps normally run
 * inline, but their results come back through the main looper, which is why trackInfo idles after
 * each step.
 */
package fr.norvivan.ringtones;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * "Track info" picked from a row's context menu in the real Audio29953 list (3 asset tones, then
 * a remote file, then a live stream): file tags, live statistics from a Shoutcast 7.html served
 * on loopback, and the failure, cancel and rotation paths.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Positions in the real playlist: the first asset tone, the remote file and the live stream.
     */
    private static final int CHIME = 0, REMOTE = 3, LIVE = 4;
    /**
     * Expected texts join their lines with the platform separator, so the assertions use it too.
     */
    private static final String NL = System.getProperty("line.separator");

    private HttpServer server;
    /**
     * Written on the server's thread and read on the test thread, hence a thread-safe list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server thread reads it. The live test expects 12 and 9 as current
     * listeners, 40 as peak, 100 as maximum and 128 as bitrate, and takes everything after the
     * sixth comma as the song title.
     */
    private volatile String page = "<html><body>12,1,40,100,9,128,Tones, all day</body></html>";
    private ActivityController<Audio29953> controller;
    private Audio29953 activity;

    @Before
    public void setUp() throws IOException
    {
        // Port 0 picks a free port; a single context at "/" serves every path.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The retriever reads the LIST/INFO tags of the asset tones, as a device would.
        Host.registerMedia();
        Host.bindAudioService();
        controller = Robolectric.buildActivity(Audio29953.class).setup();
        activity = controller.get();
        // Points the live stream at the server's root; the request that follows is for /7.html
        // beneath it.
        item(LIVE).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Background steps run at once; their results still reach the activity through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown()
    {
        // Frees the port after each test.
        server.stop(0);
    }

    @Test
    public void assetTrackShowsTheTagsItsFileCarries()
    {
        // The expected values are the tags stored in the asset file itself, read by the media
        // retriever.
        Dialog dialog = trackInfo(CHIME);
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("Norvivan Tones", text(dialog, R.id.artist_text));
        assertEquals("Classic Rings", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("A falling two-note chime", text(dialog, R.id.description_text));
    }

    @Test
    public void remoteFileShowsItsTagsAndFallsBackToTheItemTitle()
    {
        AudioItem remote = item(REMOTE);
        remote.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bell.wav";
        // The shadow retriever answers by data source, so tags are keyed by the exact url the
        // dialog will load; no title tag is given, so the item's title must show.
        ShadowMediaMetadataRetriever.addMetadata(remote.url, METADATA_KEY_ARTIST, "Bell Ringers");
        ShadowMediaMetadataRetriever.addMetadata(remote.url, METADATA_KEY_ALBUM, "Towers");
        ShadowMediaMetadataRetriever.addMetadata(remote.url, METADATA_KEY_YEAR, "1999");
        Dialog dialog = trackInfo(REMOTE);
        assertEquals(remote.title, text(dialog, R.id.title_text));
        assertEquals("Bell Ringers", text(dialog, R.id.artist_text));
        assertEquals("Towers", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals(remote.description, text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsShoutcastStatistics()
    {
        Dialog dialog = trackInfo(LIVE);
        // Exactly one request, for /7.html beneath the stream url.
        assertEquals(List.of("/7.html"), requests);
        // The song title keeps its comma: it is the rest of the line after the sixth field.
        assertEquals(item(LIVE).title + NL + NL + "Tones, all day", text(dialog, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + NL
                + activity.getString(R.string.metadata_current_listeners, 12, 9) + NL
                + activity.getString(R.string.metadata_peak_listeners, 40) + NL
                + activity.getString(R.string.metadata_max_listeners, 100) + NL
                + activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
        // Tag fields such as artist are hidden for a live stream.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void streamThatIsNotShoutcastIsNotQueriedAgain()
    {
        // A page without the comma-separated list makes the activity record the stream as bad.
        page = "<html><body>It works!</body></html>";
        Dialog dialog = trackInfo(LIVE);
        assertEquals(item(LIVE).url, activity.lastBadHtml);
        assertEquals(item(LIVE).title, text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();
        // The dialog opens again, but requests still holds a single path, so a bad stream is not
        // fetched twice.
        assertTrue(trackInfo(LIVE).isShowing());
        assertEquals(1, requests.size());
    }

    @Test
    public void unreachableStreamStillOpensTheDialog()
    {
        // With the server down the fetch fails, yet the dialog still opens with the item's own
        // texts.
        server.stop(0);
        Dialog dialog = trackInfo(LIVE);
        assertEquals(item(LIVE).url, activity.lastBadHtml);
        assertEquals(item(LIVE).description, text(dialog, R.id.description_text));
    }

    @Test
    public void assetThatCannotBeOpenedStillOpensTheDialog()
    {
        // Pointing the asset at a file that does not exist makes tag reading fail, leaving only
        // the item's title and description.
        item(CHIME).url = "missing.wav";
        Dialog dialog = trackInfo(CHIME);
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("A falling two-note chime", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask()
    {
        List<Runnable> queued = new ArrayList<>();
        // Queues background steps instead of running them, so the progress dialog is still the
        // latest dialog when it is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Dialog progress = trackInfo(LIVE);
        TrackInfoLoader task = activity.trackInfoTask;
        assertTrue(progress instanceof ProgressDialog);
        // cancel, unlike dismiss, fires the dialog's cancel listener, which must cancel the task.
        progress.cancel();
        Host.idle();
        assertTrue(task.isCancelled());
        // Running the held steps after cancellation must not reach the server.
        queued.forEach(Runnable::run);
        Host.idle();
        assertTrue(requests.isEmpty());
        assertFalse(activity.showingTrackInfo);
        // No info dialog followed the cancelled progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void infoDialogSurvivesRotation()
    {
        // Opened on the live stream so that there are both a title and statistics to carry over.
        Dialog before = trackInfo(LIVE);
        String title = text(before, R.id.title_text), stats = text(before, R.id.shoutcast_text);
        // Re-creates the activity with saved state; the new instance must still know that the info
        // dialog was open.
        controller.recreate();
        activity = controller.get();
        assertTrue(activity.showingTrackInfo);
        // A device re-creates and re-prepares the open managed dialog from the saved state;
        // Robolectric's ShadowActivity keeps its own dialogs and does not, so do it here.
        activity.showDialog(2);
        Dialog after = ShadowDialog.getLatestDialog();
        // The dialog is a new object, yet it must show the same texts as before.
        assertNotSame(before, after);
        assertEquals(title, text(after, R.id.title_text));
        assertEquals(stats, text(after, R.id.shoutcast_text));
    }

    /** Long-press menu of a row, as the list builds it; picks "Track info" and lets the work finish. */
    private Dialog trackInfo(int index)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolls first so the row has a view holder to build its menu from.
        list.scrollToPosition(index);
        Host.idle();
        // Entry 6 of the row's menu is Track info; idling lets the work and the dialog it leads to
        // finish.
        Host.pickFromContextMenu(activity, index, 6);
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    private AudioItem item(int index)
    {
        // Read through reflection because playlist is private; tests change fields of the returned
        // item before opening the dialog.
        return ReflectionHelpers.<Playlist>getField(activity, "playlist").getItem(index);
    }

    private static String text(Dialog dialog, int id)
    {
        // Throws if the id does not name a TextView in that dialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}

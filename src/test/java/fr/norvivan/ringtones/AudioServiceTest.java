/*
 * Drives AudioService through the Audio29953 screen: taps on rows, the transport buttons, the menu
 * and the seek bar. Each test then checks the service's state and the title the screen shows. The
 * service is bound in setUp before any activity is built. Every user action is followed by a run
 * of the started services, so that commands reach the player first. Time passes on the paused main
 * looper, and ShadowMediaPlayer's playback clock moves with it, so idleFor drives track progress,
 * track ends and scheduled errors.
 */
package fr.norvivan.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player service, bound to and driven by the real Audio29953 screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bound anew before each test and shared by the helpers and assertions.
     */
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        Host.registerMedia();
        service = Host.bindAudioService();
    }

    private Audio29953 start() {
        Audio29953 a = Robolectric.buildActivity(Audio29953.class).setup().get();
        // Idles so that the playlist reaches the adapter before any row is looked up.
        Host.idle();
        return a;
    }

    private static AudioItem item(Audio29953 a, int i) {
        return (AudioItem) ((PlaylistAdapter) Host.list(a).getAdapter()).getItem(i);
    }

    private static void tap(Audio29953 a, int i) {
        Host.list(a).findViewHolderForAdapterPosition(i).itemView.performClick();
        // The tap only sends a command, so started services must run before the player state can
        // change.
        Host.runStartedServices();
    }

    private static void click(Audio29953 a, int id) {
        a.findViewById(id).performClick();
        Host.runStartedServices();
    }

    private static String title(Audio29953 a) {
        return ((TextView) a.findViewById(R.id.track_title)).getText().toString();
    }

    private static void idleFor(long ms) {
        // Advances the main looper's virtual clock, which also moves ShadowMediaPlayer's playback
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the track in the player run to its end (and the next one, if any, start). */
    private void playToEnd() {
        // The remaining time plus 5 ms: a 400 ms clip at position 100 idles 305 ms, which crosses
        // the end.
        idleFor(service.getDuration() - service.getPosition() + 5);
    }

    /** The remote and live entries, as the device would open them: short 400 ms clips. */
    private static void registerUrls(Audio29953 a) {
        for (int i = 3; i < 5; i++) {
            // Gives ShadowMediaPlayer a 400 ms duration with no preparation delay for items 3 and
            // 4.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(a, i).url), new ShadowMediaPlayer.MediaInfo(400, 0));
        }
    }

    @Test
    public void tappedTrackPlaysPausesResumesAndStops() {
        Audio29953 a = start();
        tap(a, 0);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(item(a, 0).title, title(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());

        // 100 ms of playback, so the paused position must be at least 100.
        idleFor(100);
        click(a, R.id.pause);
        int paused = service.getPosition();
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertTrue(paused >= 100);

        click(a, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        // The position may have moved on after resuming, so only "not behind the pause point" is
        // checked.
        assertTrue("resumed where it paused", service.getPosition() >= paused);

        shadowOf(a).clickMenuItem(R.id.stop);
        Host.runStartedServices();
        // Stop keeps the track loaded while the screen shows no_track.
        assertTrue(service.isStopped() && service.isLoaded());
        assertEquals(a.getString(R.string.no_track), title(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThePlayer() {
        Audio29953 a = start();
        registerUrls(a);
        tap(a, 0);
        click(a, R.id.next);
        assertSame(item(a, 1), service.getCurrentItem());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(item(a, 1).title, title(a));
        click(a, R.id.prev);
        // From item 1 the first Previous goes to 0 and the second wraps to item 4, the last row.
        click(a, R.id.prev);
        assertEquals("previous wraps to the last track", item(a, 4).title, service.getTrackTitle());
    }

    @Test
    public void withoutServiceNextAndPreviousMoveTheSelection() {
        // The screen cannot bind, so it works alone, while the service field still refers to the
        // instance bound in setUp.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        Audio29953 a = start();
        click(a, R.id.next);
        click(a, R.id.next);
        click(a, R.id.prev);
        assertTrue(Host.bold(a, 0));
        assertTrue(!Host.bold(a, 1));
        // The service exists but was never given a playlist, so the buttons acted on the screen
        // only.
        assertTrue(service.isLoaded());
        assertNull("nothing was handed to the player", service.getPlaylist());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        Audio29953 a = start();
        registerUrls(a);
        tap(a, 0);
        // The repeat mode starts as OFF, so the end of item 0 moves on to item 1.
        playToEnd();
        assertSame("OFF moves on", item(a, 1), service.getCurrentItem());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        // Item 4 is the last row, so under OFF its end stops the player.
        tap(a, 4);
        playToEnd();
        assertTrue("OFF stops after the last track", service.isStopped());
        assertEquals(a.getString(R.string.no_track), title(a));

        // Each click on the repeat indicator advances the mode: OFF to ONE_TRACK here, then to
        // ALL_TRACKS below.
        click(a, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tap(a, 1);
        playToEnd();
        assertSame("ONE_TRACK plays it again", item(a, 1), service.getCurrentItem());
        // A position under 100 ms shows that the track restarted rather than stopped or moved on.
        assertTrue(service.isPlaying() && service.getPosition() < 100);

        click(a, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tap(a, 4);
        playToEnd();
        assertSame("ALL_TRACKS starts again", item(a, 0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio29953 a = start();
        tap(a, 0);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        int target = service.getDuration() / 2;
        // Calls the listener directly with fromUser true, as a drag would, without setting the bar
        // itself.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, target, true);
        Host.idle();
        assertEquals(target, service.getPosition());
        // The bar was not set above, so its progress can only have come from the service reporting
        // the new position.
        assertEquals("POSITION_CHANGED moved the bar", target, bar.getProgress());
    }

    @Test
    public void unplayableTrackShowsTheError() {
        Audio29953 a = start();
        AudioItem remote = item(a, 3);
        // Opening this URL throws, so the tap fails before anything plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote.url), new IOException("unreachable"));
        tap(a, 3);
        assertTrue(service.isStopped() && !service.hasTrack());
        assertEquals(a.getString(R.string.error_unable_to_play, remote.title), title(a));

        // A stream that fails while playing: the player's error callback
        AudioItem live = item(a, 4);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(400, 0);
        // The error fires 50 ms into playback, and idling 100 ms below passes it while the stream
        // plays.
        info.scheduleErrorAtOffset(50, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live.url), info);
        tap(a, 4);
        assertTrue(service.isStreaming());
        idleFor(100);
        assertTrue(service.isStopped());
        assertEquals(a.getString(R.string.error_unable_to_play, live.title), title(a));
    }

    /** A play request from a finished download names a playlist the service does not hold. */
    @Test
    public void playRequestForAnotherPlaylistLoadsItThenPlays() throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio29953_track_files,
                R.array.Audio29953_track_titles, R.array.Audio29953_track_descriptions, R.array.Audio29953_track_types);
        // The id names a playlist that the service does not hold, which is the case under test.
        builder.id = Audio29953.class.getName();
        Playlist saved = builder.build();
        // Written under the file name that the load intent below names, so the load finds this
        // playlist.
        new Playlist.PlaylistLoader(saved).write(app, "Audio29953_playlist.json");

        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra("fr.norvivan.ringtones.extra.TRACK_INDEX", 2);
        play.putExtra("fr.norvivan.ringtones.extra.PLAYLIST_ID", saved.id);
        // The service fires this PendingIntent to load the named playlist; request code 1 and
        // flags 0 are passed as they stand.
        play.putExtra("fr.norvivan.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio29953_PlaylistManager.createLoadIntent(app, "Audio29953_playlist.json"), 0));
        Host.run(play);
        // Only the load has been requested so far; nothing is playing yet.
        assertNull(service.getPlaylist());
        // Running the load service delivers the playlist, after which the service plays track
        // index 2.
        Host.runStartedServices();

        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(saved.getItem(2).title, service.getTrackTitle());
    }
}

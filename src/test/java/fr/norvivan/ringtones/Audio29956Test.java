/*
 * Robolectric tests of the Audio29956 screen, driven through the Host helpers. Each test registers
 * media and binds AudioService before it builds the activity. It then runs the started services
 * after each action, so that intents sent to services are handled before the assertions. The three
 * cases are: a first launch that saves the expanded playlist and plays a tapped row; a rotation
 * during a track info load; and a Refresh while a track plays.
 */
package fr.norvivan.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Audio29956, the third list screen: its tracks come through its own playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio29956Test {
    /**
     * First start: LOAD finds no saved list, EXPAND builds it from the arrays and saves it, the rows
     * show, and a tapped row plays in the bound AudioService.
     */
    @Test
    public void listsItsExpandedTracksAndPlaysATappedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.registerMedia();
        AudioService player = Host.bindAudioService();
        Audio29956 activity = Robolectric.buildActivity(Audio29956.class).setup().get();
        // The saved-status and playlist-file checks that follow depend on this run of the started
        // services.
        Host.runStartedServices();
        assertEquals(PlaylistStatus.SAVED, Audio29956_PlaylistManager.readStatus(app));
        assertTrue(new File(app.getFilesDir(), "Audio29956_playlist.json").exists());

        RecyclerView list = Host.list(activity);
        assertTrue(list.getAdapter().getItemCount() > 0);
        AudioItem first = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0);
        // setup() has laid out the list, so a view holder exists for position 0.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(first.title, ((TextView) row.findViewById(R.id.title)).getText().toString());

        row.performClick();
        // The click only sends a request, so the service must run before isPlaying can be true.
        Host.runStartedServices();
        assertTrue(player.isPlaying());
        assertTrue(first.isSameAs(player.getCurrentItem()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    /**
     * Rotation while an asset's track info loads: the restored progress dialog starts the load
     * again before the reloaded playlist has arrived, and the info still shows the file's tags.
     */
    @Test
    public void trackInfoRestoredBeforeThePlaylistArrivesShowsTheTags() throws Exception {
        Host.registerMedia();
        Host.bindAudioService();
        ActivityController<Audio29956> controller = Robolectric.buildActivity(Audio29956.class).setup();
        Host.runStartedServices();
        List<Runnable> queued = new ArrayList<>();
        // AsyncTask work is queued rather than run, so the info load stays pending across
        // recreate().
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        // Opens track info for row 0 from the context menu; the load that starts here only waits
        // in the queue.
        Host.pickFromContextMenu(controller.get(), 0, 6);
        controller.recreate();
        // A device re-creates the managed progress dialog from the saved state; Robolectric does not.
        controller.get().showDialog(3);
        // The last queued runnable is the load restarted by the re-shown dialog; it runs before
        // the rest of the queue, which includes any playlist reload.
        queued.get(queued.size() - 1).run();
        // Idling the main looper delivers the loader's result to the dialog.
        Host.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Soft", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Gentle Alerts", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
    }

    /** After Refresh the playing row is still current and Next plays the track after it. */
    @Test
    public void refreshKeepsThePlayingTrackCurrent() throws Exception {
        Host.registerMedia();
        AudioService player = Host.bindAudioService();
        Audio29956 activity = Robolectric.buildActivity(Audio29956.class).setup().get();
        Host.runStartedServices();
        // Playing row 1 means Next must land on row 2.
        Host.list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.runStartedServices();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        Host.runStartedServices();
        // After Refresh the rows come from a reloaded list, and row 1 must still be marked as
        // current.
        assertTrue(Host.bold(activity, 1));
        activity.findViewById(R.id.next).performClick();
        Host.runStartedServices();
        // Compares against the adapter's item 2 after the reload, not an item held from before
        // Refresh.
        assertTrue(((PlaylistAdapter) Host.list(activity).getAdapter()).getItem(2).isSameAs(player.getCurrentItem()));
    }
}

package fr.norvivan.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        Host.runStartedServices();
        assertEquals(PlaylistStatus.SAVED, Audio29956_PlaylistManager.readStatus(app));
        assertTrue(new File(app.getFilesDir(), "Audio29956_playlist.json").exists());

        RecyclerView list = Host.list(activity);
        assertTrue(list.getAdapter().getItemCount() > 0);
        AudioItem first = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(first.title, ((TextView) row.findViewById(R.id.title)).getText().toString());

        row.performClick();
        Host.runStartedServices();
        assertTrue(player.isPlaying());
        assertTrue(first.isSameAs(player.getCurrentItem()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    /** After Refresh the playing row is still current and Next plays the track after it. */
    @Test
    public void refreshKeepsThePlayingTrackCurrent() throws Exception {
        Host.registerMedia();
        AudioService player = Host.bindAudioService();
        Audio29956 activity = Robolectric.buildActivity(Audio29956.class).setup().get();
        Host.runStartedServices();
        Host.list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.runStartedServices();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        Host.runStartedServices();
        assertTrue(Host.bold(activity, 1));
        activity.findViewById(R.id.next).performClick();
        Host.runStartedServices();
        assertTrue(((PlaylistAdapter) Host.list(activity).getAdapter()).getItem(2).isSameAs(player.getCurrentItem()));
    }
}

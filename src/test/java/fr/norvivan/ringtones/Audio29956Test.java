package fr.norvivan.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 640);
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
}

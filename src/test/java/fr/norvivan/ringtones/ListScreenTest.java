/*
 * Drives the list activity the way a user would and checks what results: rows, the current-track
 * highlight, the shuffle and repeat indicators, options and context menus, shared text, and the
 * saved scroll position. Before each test, setUp binds the real AudioService through Host, so the
 * activity connects to an instance the test can inspect, and sets a GSM phone type. open() builds
 * the activity and caches the controller, activity and list that every helper reads, so a test
 * calls it once its device setup is done and calls it again to get a fresh activity. The
 * small-screen qualifier leaves some rows unbound until the list is scrolled.
 */
package fr.norvivan.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The list screen (Audio29953, built straight from its arrays) as a user works it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListScreenTest {
    /**
     * These three fields are set by open(), and each call replaces them.
     */
    private ActivityController<Audio29953> controller;
    private Audio29953 activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Binding has to happen before open(), so that the activity's bindService finds this
        // service.
        Host.bindAudioService();
        // With a GSM phone type the row context menu offers a ringtone item; one test switches to
        // PHONE_TYPE_NONE before opening.
        setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    private void open() {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(Audio29953.class).setup();
        activity = controller.get();
        settle();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static void settle() {
        // Advances the main looper clock by 100 ms and runs the tasks that fall due, such as
        // posted layout passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void setPhoneType(int type) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    private String[] titles() {
        // The titles come from the same resource array the activity builds its list from, so
        // positions line up.
        return activity.getResources().getStringArray(R.array.Audio29953_track_titles);
    }

    /** The row view showing this position. */
    private View row(int position) {
        // findViewByPosition gives null for rows that are not laid out, and the assertion then
        // names the missing position.
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("row " + position + " shown", row);
        return row;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    private Menu optionsMenu() {
        // Invalidating the menu and settling rebuilds it, so its checked states reflect the latest
        // clicks before the toolbar menu is read.
        activity.invalidateOptionsMenu();
        settle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private boolean checked(int id) {
        return optionsMenu().findItem(id).isChecked();
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // started activity.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses a row and returns the context menu dialog it opens. */
    private AlertDialog longPress(int position) {
        // performLongClick returns true only when a listener handled the press; the menu is then
        // read as the latest AlertDialog.
        assertTrue(row(position).performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("context menu shown", dialog);
        return dialog;
    }

    private static List<MenuItem> items(AlertDialog dialog) {
        // The cast relies on the dialog's list adapter holding the menu items themselves.
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((MenuItem) adapter.getItem(i));
        }
        return items;
    }

    private List<String> itemTitles(AlertDialog dialog) {
        List<String> names = new ArrayList<>();
        for (MenuItem item : items(dialog)) {
            names.add(item.getTitle().toString());
        }
        return names;
    }

    @Test
    public void listShowsThePlaylistTitlesAndDescriptions() {
        open();
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio29953_track_descriptions);
        assertEquals(titles().length, list.getAdapter().getItemCount());
        // Requires at least two bound rows, so the check below covers more than the first row.
        assertTrue(list.getChildCount() > 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each bound child is matched through its adapter position, so the order of the
            // children does not matter.
            int position = list.getChildAdapterPosition(row);
            assertEquals(titles()[position], title(row));
            assertEquals(descriptions[position], ((TextView) row.findViewById(R.id.description)).getText().toString());
        }
    }

    @Test
    public void tappingARowPlaysItAndMarksItCurrent() {
        open();
        // Clears the starts made while opening, so the next started service is the one caused by
        // the tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        assertTrue(row(1).performClick());
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Host.audioService.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra("fr.norvivan.ringtones.extra.TRACK_INDEX", -1));
        // The index is read from the same AudioService instance that Host bound.
        assertEquals(1, Host.audioService.getPlaylist().getCurrentIndex());

        // Rebinding the rows makes their typefaces reflect the new current track.
        list.getAdapter().notifyDataSetChanged();
        settle();
        assertTrue(((TextView) row(1).findViewById(R.id.title)).getTypeface().isBold());
        assertFalse(((TextView) row(0).findViewById(R.id.title)).getTypeface().isBold());
    }

    @Test
    public void shuffleIndicatorTogglesAndIsKeptAndShownInTheMenu() {
        open();
        // The mode is stored as a string under PLAYLIST_MODE in this preferences file; a new test
        // starts with no value, so shuffle starts off.
        SharedPreferences prefs = activity.getSharedPreferences("fr.norvivan.ringtones.AudioActivity", 0);
        assertTrue(checked(R.id.shuffle_mode_off));
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(checked(R.id.shuffle_mode_on));
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(checked(R.id.shuffle_mode_off));
    }

    @Test
    public void repeatIndicatorCyclesOffOneAllOff() {
        open();
        SharedPreferences prefs = activity.getSharedPreferences("fr.norvivan.ringtones.AudioActivity", 0);
        View repeat = activity.findViewById(R.id.indicator_repeat);
        // The arrays are aligned by index. Starting from off, three clicks give ONE_TRACK, then
        // ALL_TRACKS, then OFF again.
        String[] modes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
        int[] shown = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
        int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        for (int i = 0; i < modes.length; i++) {
            repeat.performClick();
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            // The mode name is the assertion message, so a failure shows which step broke.
            assertTrue(modes[i], checked(shown[i]));
            // The service's repeat mode has the same name as the stored preference string.
            assertEquals(modes[i], Host.audioService.getRepeatMode().name());
        }
    }

    @Test
    public void menuShareSendsWhatIsSelected() {
        open();
        // Tapping row 2 makes it current, and the shared text uses its title.
        row(2).performClick();
        assertTrue(optionsMenu().performIdentifierAction(R.id.share, 0));
        assertEquals(activity.getString(R.string.listening_to, titles()[2]), sharedText());
    }

    @Test
    public void menuShareWithoutATrackNamesTheApp() {
        open();
        assertTrue(optionsMenu().performIdentifierAction(R.id.share, 0));
        // When no track is current, the shared text uses the app name instead.
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), sharedText());
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        open();
        assertTrue(optionsMenu().performIdentifierAction(R.id.goto_current_track, 0));
        // No track has been tapped, so the toast reports that there is no current track.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowContextMenuOffersInfoRingtoneNotificationAlarmShare() {
        open();
        AlertDialog dialog = longPress(0);
        List<String> expected = new ArrayList<>();
        for (int id : new int[] { R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
                R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
                R.string.audio_context_menu_share }) {
            expected.add(activity.getString(id));
        }
        assertEquals(expected, itemTitles(dialog));
        for (MenuItem item : items(dialog)) {
            // Every item has id 0, so the items can only be told apart by title or position.
            assertEquals(0, item.getItemId());
        }
    }

    @Test
    public void contextMenuHasNoRingtoneWithoutTelephony() {
        // The phone type is set before the activity is built.
        setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        open();
        List<String> titles = itemTitles(longPress(1));
        assertFalse(titles.contains(activity.getString(R.string.audio_context_menu_ringtone)));
        assertTrue(titles.contains(activity.getString(R.string.audio_context_menu_alarm_sound)));
    }

    @Test
    public void contextMenuShareSendsTheTrackWithItsAddress() {
        open();
        // Row 3 may be off screen at this height, so the list is scrolled and settled before the
        // long press.
        list.scrollToPosition(3);
        settle();
        AlertDialog dialog = longPress(3);
        // The share item is found by its title, and its index is used to click it in the dialog.
        int share = itemTitles(dialog).indexOf(activity.getString(R.string.audio_context_menu_share));
        shadowOf(dialog).clickOnItem(share);
        settle();
        AudioItem bell = Host.audioService.getPlaylist().getItem(3);
        // The shared text is the playlist item's title, a space, and its url.
        assertEquals(activity.getString(R.string.listening_to, bell.title + " " + bell.url), sharedText());
    }

    @Test
    public void listPositionIsSavedOnPauseAndRestored() {
        open();
        // Scrolling to the last row must move the first fully visible row past 0, or the restore
        // check below would prove nothing.
        list.scrollToPosition(titles().length - 1);
        settle();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue("list scrolled", first > 0);
        // Going through pause is what writes listIndex into the activity's own preferences.
        controller.pause().stop().destroy();
        assertEquals(first, activity.getPreferences(0).getInt("listIndex", -1));

        // The second activity shares the test's application and preferences, so it finds the saved
        // index and scrolls back to it.
        open();
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}

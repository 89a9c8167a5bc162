/*
 * Drives the Audio29953 list through its long-press menu to check how a track becomes the default
 * ringtone, notification sound or alarm. Menu groups 1, 2 and 3 map to ringtone, notification and
 * alarm, which is why DIRS and FLAGS are indexed by group minus one. A choice either starts
 * SetRingtoneService, which startedSave captures from Robolectric's started-service queue, or is
 * held back by a permission, a settings screen or a toast. Captured intents are pushed through
 * run. The outcome is then read from three places: the service's local broadcasts in answers, the
 * rows kept by MediaProvider, and the default uri RingtoneManager reports.
 */
package fr.norvivan.ringtones;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prefix of every action and extra name the service uses; names such as "RINGTONE_SET",
     * "ERROR" and "RINGTONE_TYPE" are appended to it.
     */
    private static final String SERVICE = "fr.norvivan.ringtones.SetRingtoneService.";
    /**
     * Public folder each kind of copy must land in, in the order of menu groups 1 to 3.
     */
    private static final String[] DIRS =
            { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
    /**
     * Column that must be true in the media row inserted for group 1, 2 or 3, in the same order as
     * DIRS.
     */
    private static final String[] FLAGS = { MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };

    /** Stands in for the device's media provider: keeps the inserted rows and answers DATA by uri. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Holds every inserted ContentValues in insertion order; a row's position in this list
         * plus one is the id handed back for it.
         */
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert gives id 1 and the second id 2, so ids start at one, unlike list
            // indices.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Ignores projection, selection and sort and always returns one row with only the DATA
         * column, taken from the row whose id ends the uri: id 3 reads rows.get(2). An id that was
         * never inserted throws IndexOutOfBoundsException.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
            cursor.addRow(new Object[] { rows.get((int) ContentUris.parseId(uri) - 1).get(MediaStore.MediaColumns.DATA) });
            return cursor;
        }
        /**
         * Deletes and updates change nothing and report zero rows, so no test can observe them.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every local broadcast caught by the receiver registered in setUp, oldest first; tests read
     * the last one.
     */
    private final List<Intent> answers = new ArrayList<>();
    private MediaProvider media;
    private Audio29953 activity;

    @Before
    public void setUp() {
        // Registered under the media store authority so the app's media store calls land on this
        // provider and its rows stay readable through media.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // IntentFilter requires every category of an incoming intent to be listed, so adding the
        // default category keeps broadcasts that carry it matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { answers.add(intent); }
        }, filter);
        // A granted storage permission and mounted storage are the happy path; tests that need a
        // refusal undo one of them.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.bindAudioService();
        // setup() takes the activity through create, start and resume; idle then runs whatever it
        // posted to the main looper.
        activity = Robolectric.buildActivity(Audio29953.class).setup().get();
        idle();
    }

    @Test
    public void setsTheCopiedAssetAsDefaultRingtoneNotificationSoundAndAlarm() throws Exception {
        // The first asset track; its bytes, read straight from the assets folder, are what each
        // copy must equal.
        int track = track(false);
        AudioItem item = adapter().getItem(track);
        byte[] sound;
        try (InputStream in = app.getAssets().open("Audio29953/" + item.url)) {
            sound = in.readAllBytes();
        }
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        // Each pass opens a fresh menu for the same row and checks one kind end to end: group 2,
        // for instance, expects TYPE_NOTIFICATION, the notifications folder and IS_NOTIFICATION.
        for (int group = 1; group <= 3; group++) {
            choose(menu(track), group);
            Intent started = startedSave();
            assertEquals(types[group - 1], started.getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
            // Nothing is written until the captured intent is run here.
            run(started);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]);
            // The last broadcast, since earlier passes leave theirs in the list.
            Intent answer = answers.get(answers.size() - 1);
            assertEquals(SERVICE + "RINGTONE_SET", answer.getAction());
            assertEquals(uri, answer.getParcelableExtra(SERVICE + "RINGTONE_URI"));
            // Resolves the default uri through MediaProvider.query to the path stored in DATA.
            File copy = fileOf(uri);
            assertEquals(Environment.getExternalStoragePublicDirectory(DIRS[group - 1]), copy.getParentFile());
            assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
            // The newest row is the one this pass inserted.
            assertTrue(media.rows.get(media.rows.size() - 1).getAsBoolean(FLAGS[group - 1]));
        }
    }

    @Test
    public void withoutWriteSettingsTheConfirmOpensTheSettingsScreenWhoseResultResumesTheSave() {
        // With the write-settings app op errored, choosing an entry brings up a confirmation
        // dialog instead of a service start.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(menu(track(false)), 2);
        assertNull(startedSave());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Request code 50 is the one that must come back through the activity's result handling to
        // resume the save.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, asked.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertNull(startedSave());
        // The op is allowed before the result is delivered; even RESULT_CANCELED then leads to the
        // save.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        idle();
        // Group 2 was chosen, so the resumed save carries TYPE_NOTIFICATION.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, startedSave().getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
    }

    @Test
    public void withoutStoragePermissionTheRequestGoesOutAndAGrantResumesTheSave() {
        // With storage permission denied, the alarm choice (group 3) asks for the permission
        // instead of saving.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        choose(menu(track(false)), 3);
        assertNull(startedSave());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code equals the menu group, 3 here.
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Robolectric does not deliver the permission result by itself; 0 is
        // PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] { 0 });
        idle();
        assertEquals(RingtoneManager.TYPE_ALARM, startedSave().getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
    }

    @Test
    public void liveStreamNoTelephonyAndUnmountedStorageGiveToastsAndStartNothing() {
        // Group 2 on a live stream is refused with a toast naming the notification sound.
        choose(menu(track(true)), 2);
        refused(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)));
        int track = track(false);
        // Built before telephony goes away, to keep the ringtone entry that a fresh menu no longer
        // offers.
        ContextMenuBuilder before = menu(track);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With PHONE_TYPE_NONE, a menu built now has no group 1 entry.
        assertNull(entry(menu(track), 1));
        // A menu opened while the phone still had telephony offers the ringtone entry.
        choose(before, 1);
        // Telephony is checked again when the entry is chosen, so the stale entry gets the wifi
        // toast.
        refused(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Unmounted storage refuses group 3 with a toast naming the alarm sound.
        choose(menu(track), 3);
        refused(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)));
    }

    @Test
    public void serviceDownloadsARemoteTrackAndBroadcastsAnErrorWhenItCannot() throws Exception {
        // Bytes the loopback server serves; the copy on disk must match them exactly.
        byte[] sound = { 'O', 'g', 'g', 'S', 0, 2, 0, 0 };
        // Port 0 lets the system pick a free port, which is read back below to build the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.ogg", exchange -> {
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            AudioItem item = new AudioItem(base + "/tone.ogg", "Tone", "", AudioItem.StreamType.REMOTE_FILE);
            // Built by hand, so the remote track reaches the service without going through the
            // menu.
            run(serviceIntent(item, RingtoneManager.TYPE_NOTIFICATION));
            assertArrayEquals(sound, Files.readAllBytes(
                    fileOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)).toPath()));

            // The default alarm before the failed download, used to prove that the failure leaves
            // it unchanged.
            Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
            item.url = base + "/missing.ogg";
            // No context serves /missing.ogg, so HttpServer's default handler answers 404.
            run(serviceIntent(item, RingtoneManager.TYPE_ALARM));
            Intent answer = answers.get(answers.size() - 1);
            assertEquals(SERVICE + "ERROR", answer.getAction());
            // The error message has to name the file that could not be fetched.
            assertTrue(answer.getStringExtra(SERVICE + "ERROR_MESSAGE").contains("missing.ogg"));
            assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
            // A failed download must leave no partial file in the alarms folder.
            assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                    "missing.ogg").exists());
        } finally {
            // Stopped even when an assertion fails, so the port is released.
            server.stop(0);
        }
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so posted work, local broadcasts, dialogs and
        // toasts take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlaylistAdapter adapter() {
        // The list's adapter, cast to PlaylistAdapter so AudioItems can be read by position.
        return (PlaylistAdapter) activity.recyclerView.getAdapter();
    }

    /** Index of the first live stream, or of the first asset track. */
    private int track(boolean live) {
        // Scans from the top, so the first match wins; with live false, non-asset tracks such as
        // remote files are skipped.
        for (int i = 0; i < adapter().getItemCount(); i++) {
            AudioItem item = adapter().getItem(i);
            if (live ? item.stream.isLive() : item.isAsset()) {
                return i;
            }
        }
        // Fails the test, rather than returning -1, when the playlist holds no such track.
        throw new AssertionError("no such track");
    }

    /** The context menu the list builds for the track's row. */
    private ContextMenuBuilder menu(int track) {
        RecyclerView list = activity.recyclerView;
        // Only a measured and laid-out list has view holders for its rows; without this layout
        // findViewHolderForAdapterPosition gives null and no menu can be built.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Asks the row's own view to fill the menu, the same path a long press takes.
        list.findViewHolderForAdapterPosition(track).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first item whose group id matches, or null when the menu offers no such group.
     */
    private static MenuItem entry(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(ContextMenuBuilder menu, int group) {
        // Passes the item to the activity's own handler, then idles so whatever it posted (a
        // service start, dialog, toast or permission request) is visible.
        activity.onContextItemSelected(entry(menu, group));
        idle();
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package; tests switch it to steer
        // the activity between asking and saving.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The next intent that started SetRingtoneService, or null. */
    private Intent startedSave() {
        // Each call removes intents from Robolectric's started-service queue and skips starts of
        // other services, so a second call sees only later starts.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private void refused(String toast) {
        // The latest toast text must match exactly and no save may have started, so a refusal is
        // both shown and final.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(startedSave());
    }

    private Intent serviceIntent(AudioItem item, int type) {
        // Carries the same three extras the menu path sends, with the asset folder name, so the
        // service can be run without the menu.
        return new Intent(app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", "Audio29953").putExtra(SERVICE + "RINGTONE_TYPE", type);
    }

    /** Robolectric does not run started services: the intent goes through the real service here. */
    private static void run(Intent started) {
        // Host.run receives the captured intent; idling afterwards lets the service's broadcast
        // reach answers.
        Host.run(started);
        idle();
    }

    private File fileOf(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            // DATA is the only column MediaProvider returns, hence column 0.
            cursor.moveToFirst();
            return new File(cursor.getString(0));
        }
    }
}

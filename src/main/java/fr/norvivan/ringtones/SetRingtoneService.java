/*
 * Runs on the IntentService worker thread: it reads the track, folder and sound type from the
 * intent extras and copies the sound from assets or from its URL into the public directory for
 * that type. The copy is registered in the media store with the matching IS_ flags, and the
 * resulting uri becomes the system default. Success and any IOException or SecurityException along
 * the way all end in exactly one local broadcast, so a receiver registered for both actions always
 * hears back.
 */
package fr.norvivan.ringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track's sound into the shared folder for a sound type, adds it to the media store and
 * makes it the default ringtone, notification sound or alarm. The outcome is a local broadcast,
 * RINGTONE_SET with the media uri or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The extra keys and broadcast actions all start with this prefix, so senders and receivers
     * must build the same names from it.
     */
    private static final String PREFIX = "fr.norvivan.ringtones.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // 1, 2 and 4 are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // The copy takes the last path segment of the track URL as its file name, so a later
            // track with the same file name replaces the earlier file.
            String name = Uri.parse(item.url).getLastPathSegment();
            // Any type other than ringtone or notification goes to the alarms directory.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_RINGTONE
                    ? Environment.DIRECTORY_RINGTONES : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
            dir.mkdirs();
            File file = new File(dir, name);
            // The source is opened first, so a failed download leaves no empty file behind.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url)
                    : new URL(item.url).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                // Copies in 8 KB chunks; try-with-resources closes both streams before the file is
                // registered.
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file extension, and an unknown extension gives
            // null.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Each flag is true only for its own type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri from insert becomes an IOException, so it is reported through the same
            // ERROR broadcast.
            if (uri == null) {
                throw new IOException("The media store did not accept " + file);
            }
            // Writing the system default can throw SecurityException when the app may not change
            // system settings; the catch below reports it.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_URI", uri);
        } catch (IOException | SecurityException e) {
            result.setAction(PREFIX + "ERROR");
            // toString gives the exception's class name and its message.
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

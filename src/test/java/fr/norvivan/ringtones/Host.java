package fr.norvivan.ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of a device for tests and the start class: binds the real AudioService, runs the
 * services the app starts (Robolectric records startService calls but runs none), and registers
 * what the device's decoders would tell about the app's own asset tones.
 */
final class Host {
    /**
     * The last instance built by bindAudioService; tests read player state from this same object
     * that the app binds to.
     */
    static AudioService audioService;
    /**
     * Holds one live instance per non-IntentService class, so repeated starts reach the same
     * object, as they would on a device; run() fills it and app() empties it.
     */
    private static final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * The application that the running map belongs to, compared by identity in app().
     */
    private static Application owner;

    private Host() {}

    /** The test's application; services kept for an earlier test's application are dropped. */
    private static Application app() {
        // Robolectric gives each test a new application, so a changed identity means any kept
        // services come from an earlier test.
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            running.clear();
        }
        return owner;
    }

    /** Creates the real AudioService and makes bindService hand out its binder. */
    static AudioService bindAudioService() {
        Intent intent = new Intent("fr.norvivan.ringtones.audio.action.START", null, app(), AudioService.class);
        audioService = Robolectric.buildService(AudioService.class, intent).create().get();
        // Stored so that a later run() of an intent for AudioService reaches this bound instance
        // instead of building a second one.
        running.put(AudioService.class, audioService);
        // Any bindService call for this component now gets the binder from onBind, so the activity
        // and the tests share one instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioService.class), audioService.onBind(intent));
        return audioService;
    }

    /** Runs every started service intent through its real service, until none is left. */
    static void runStartedServices() {
        Intent intent;
        // Idling first lets posted work that starts services run before the queue is read.
        idle();
        // A handled intent may start further services, so the loop idles after each one and stops
        // only when no started intent remains.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            run(intent);
            idle();
        }
    }

    static void run(Intent intent) {
        // Called only for its side effect: it clears the running map when the application has
        // changed, so a service from an earlier test is not reused.
        app();
        try {
            // The intent must name its component class explicitly; the class is loaded from that
            // name.
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // Each IntentService intent gets a new instance, and onHandleIntent runs on this
                // thread through reflection. The instance is then destroyed, so nothing is kept
                // between intents.
                IntentService service = (IntentService) Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create().get();
                // getDeclaredMethod finds only a method declared in cls itself, not one inherited
                // from a superclass.
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
                return;
            }
            Service service = running.get(cls);
            if (service == null) {
                service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                running.put(cls, service);
            }
            // Every start uses flags 0 and start id 1.
            service.onStartCommand(intent, 0, 1);
        } catch (ReflectiveOperationException e) {
            // A missing class or method, or an exception thrown inside onHandleIntent (wrapped as
            // InvocationTargetException), fails the test.
            throw new AssertionError(e);
        }
    }

    /** The activity's track list, measured and laid out so that its rows are bound. */
    static RecyclerView list(Activity a) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // A RecyclerView binds rows only during layout, so without this measure and layout pass
        // findViewHolderForAdapterPosition would find no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Whether row i of the activity's list shows its title in bold, as the current track. */
    static boolean bold(Activity a, int i) {
        // Row i must fall inside the 1080×1920 layout, or there is no holder for it. A null
        // typeface counts as not bold, and BOLD_ITALIC also counts as bold because of the bit
        // test.
        Typeface face = ((TextView) list(a).findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getTypeface();
        return face != null && (face.getStyle() & Typeface.BOLD) != 0;
    }

    /** Long-presses row i of the activity's list and picks the context menu item of the group. */
    static void pickFromContextMenu(Activity a, int i, int group) {
        // The row view's own listener fills this builder, giving the same items a real long press
        // would.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        list(a).findViewHolderForAdapterPosition(i).itemView.createContextMenu(menu);
        for (int k = 0; k < menu.size(); k++) {
            // Every item in the group is selected, not only the first one, and items in other
            // groups are skipped.
            if (menu.getItem(k).getGroupId() == group) {
                a.onContextItemSelected(menu.getItem(k));
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers each asset tone (a PCM WAV file) with Robolectric's media player, with the duration
     * its header gives, and with the metadata retriever, with the tags of its LIST/INFO chunk.
     */
    static void registerMedia() throws IOException {
        // The key depends only on the start offset, so two descriptors opened separately for the
        // same asset map to the same data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetManager assets = app().getAssets();
        // Robolectric lists every asset's whole path under "".
        for (String path : assets.list("")) {
            if (path.endsWith(".wav")) {
                AssetFileDescriptor afd = assets.openFd(path);
                DataSource byFd = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                Map<Integer, String> tags = new HashMap<>();
                int duration;
                // The stream is opened separately from the descriptor and is used only to read the
                // header and tags.
                try (InputStream in = assets.open(path)) {
                    duration = readWav(new DataInputStream(in), tags);
                }
                // The duration is also stored as a tag, so the retriever returns it as text; for
                // example, 2000 ms becomes "2000".
                tags.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
                // Each tone is registered under two keys, one built from descriptor, offset and
                // length and one from the AssetFileDescriptor itself, so both ways of setting a
                // data source find it.
                for (DataSource ds : new DataSource[] { byFd, DataSource.toDataSource(afd) }) {
                    // The second argument is a preparation delay of 0.
                    ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(duration, 0));
                    for (Map.Entry<Integer, String> tag : tags.entrySet()) {
                        ShadowMediaMetadataRetriever.addMetadata(ds, tag.getKey(), tag.getValue());
                    }
                }
                // The keys are strings built by the transform, so closing the descriptor does not
                // affect later lookups.
                afd.close();
            }
        }
    }

    /** Reads a RIFF/WAVE stream; returns its duration in ms and puts its INFO tags into tags. */
    private static int readWav(DataInputStream in, Map<Integer, String> tags) throws IOException {
        // Skips the 12-byte RIFF header (the "RIFF" id, the size and the "WAVE" id) without
        // checking it.
        in.skipBytes(12);
        // Starts at 1 so the final division can never divide by zero; a file with no "fmt " chunk
        // then gives dataSize × 1000.
        int byteRate = 1;
        long dataSize = 0;
        byte[] id = new byte[4];
        // Reads chunks until fewer than 4 id bytes remain. Chunk sizes are little-endian while
        // readInt is big-endian, so each size is byte-reversed.
        while (in.read(id) == 4) {
            int size = Integer.reverseBytes(in.readInt());
            String chunk = new String(id, "US-ASCII");
            if (chunk.equals("fmt ")) {
                // Skips the format tag, channel count and sample rate (2 + 2 + 4 bytes) to reach
                // the byte rate, then skips the rest of the chunk, which is size − 12 bytes.
                in.skipBytes(8);
                byteRate = Integer.reverseBytes(in.readInt());
                in.skipBytes(size - 12);
            } else if (chunk.equals("data")) {
                dataSize = size;
                in.skipBytes(size);
            } else if (chunk.equals("LIST")) {
                // Skips the 4-byte list type without checking it, so every LIST chunk is read as
                // INFO subchunks.
                in.skipBytes(4);
                // left counts the bytes that remain in the list. Each subchunk uses 8 header bytes
                // plus its padded text; for example, an INAM of length 5 uses 8 + 6 = 14.
                for (int left = size - 4; left > 0; ) {
                    in.readFully(id);
                    int len = Integer.reverseBytes(in.readInt());
                    // An odd length gets one pad byte, so the next subchunk starts on an even
                    // offset.
                    byte[] text = new byte[len + (len & 1)];
                    in.readFully(text);
                    left -= 8 + text.length;
                    // Only the first len bytes are decoded, which drops the pad byte, and NUL
                    // terminators are removed.
                    String value = new String(text, 0, len, "UTF-8").replace("\0", "");
                    // Subchunks whose ids are not in INFO_KEYS are read and then dropped.
                    Integer key = INFO_KEYS.get(new String(id, "US-ASCII"));
                    if (key != null) {
                        tags.put(key, value);
                    }
                }
            } else {
                in.skipBytes(size + (size & 1));
            }
        }
        // Multiplying in long avoids overflow. For example, 88200 data bytes at a byte rate of
        // 44100 give 88200 × 1000 / 44100 = 2000 ms.
        return (int) (dataSize * 1000 / byteRate);
    }

    /**
     * Maps RIFF INFO ids to retriever keys; only these four ids become tags.
     */
    private static final Map<String, Integer> INFO_KEYS = new HashMap<>();
    static {
        INFO_KEYS.put("INAM", MediaMetadataRetriever.METADATA_KEY_TITLE);
        INFO_KEYS.put("IART", MediaMetadataRetriever.METADATA_KEY_ARTIST);
        INFO_KEYS.put("IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM);
        INFO_KEYS.put("ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}

package fr.norvivan.ringtones;

import android.widget.Toast;

final class Audio29960$19
    implements Runnable {

    final Audio29960 outer;

    Audio29960$19(Audio29960 audio29960) {
        outer = audio29960;
    }

    /**
     * Removes dialog 3, then shows a long toast saying the track info could not be obtained.
     */
    public final void run() {
        outer.removeDialog(3);
        android.widget.Toast.makeText(outer, fr.norvivan.ringtones.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

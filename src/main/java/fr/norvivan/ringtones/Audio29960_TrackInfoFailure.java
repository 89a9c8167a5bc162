/*
 * Runnable bound to one Audio29960 that ends a failed track-info request: run drops the progress
 * dialog, then shows an error toast with the activity as context.
 */
package fr.norvivan.ringtones;

import android.widget.Toast;

final class Audio29960_TrackInfoFailure
    implements Runnable {

    final Audio29960 outer;

    Audio29960_TrackInfoFailure(Audio29960 audio29960) {
        outer = audio29960;
    }

    /**
     * Removes the progress dialog, then shows a long toast saying the track info could not be
     * obtained.
     */
    public final void run() {
        outer.removeDialog(Audio29960.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

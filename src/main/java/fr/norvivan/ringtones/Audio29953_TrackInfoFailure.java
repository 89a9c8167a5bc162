/*
 * Runnable for a track-info fetch that produced nothing. It holds only the activity, because
 * ending a failed fetch needs no item details.
 */
package fr.norvivan.ringtones;

import android.widget.Toast;

final class Audio29953_TrackInfoFailure implements Runnable {
    final Audio29953 activity;

    Audio29953_TrackInfoFailure(Audio29953 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before reporting the failure with a long toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Links a stream-info request for one item back to the outer activity: onLoaded forwards the item
 * and the result to onTrackInfoLoaded, and onError never opens a dialog.
 */
package fr.norvivan.ringtones;

final class Audio29960_StreamInfoListener implements StreamInfoTask.Listener {
    final Audio29960 outer;
    final AudioItem item;

    Audio29960_StreamInfoListener(Audio29960 audio29960, AudioItem audioItem) {
        outer = audio29960;
        item = audioItem;
    }

    /**
     * Only codes -3 and -1 keep the failing URL in lastBadHtml; every other error code is
     * ignored.
     */
    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            outer.lastBadHtml = url;
        }
    }

    @Override
    public final void onLoaded(StreamInfo streaminfo) {
        outer.onTrackInfoLoaded(item, streaminfo);
    }
}

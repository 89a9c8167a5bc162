/*
 * Relays a stream-info lookup for one item back to the activity: a successful load hands the item
 * and the result to showStreamInfo, while errors at most record the failing URL.
 */
package fr.norvivan.ringtones;

final class Audio29956_StreamInfoListener implements StreamInfoTask.Listener {
    final Audio29956 activity;
    final AudioItem item;

    Audio29956_StreamInfoListener(Audio29956 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo info) {
        activity.showStreamInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the failing URL on the activity. Other errors are dropped
        // silently.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = url;
        }
    }
}

package fr.norvivan.ringtones;

final class Audio29960$16 implements StreamInfoTask.Listener {
    final Audio29960 outer;
    final AudioItem item;

    Audio29960$16(Audio29960 audio29960, AudioItem audioItem) {
        outer = audio29960;
        item = audioItem;
    }

    /**
     * Only codes -3 and -1 keep the failing URL (html) in lastBadHtml; every other error code is
     * ignored.
     */
    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1)
        {
            outer.lastBadHtml = html;
            return;
        }
    }

    @Override
    public final void onLoaded(StreamInfo streaminfo) {
        outer.onTrackInfoLoaded(item, streaminfo);
    }
}

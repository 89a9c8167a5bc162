/*
 * Turns a track-info result for one item into the activity's trackInfo* fields and then opens
 * dialog 2. Title and description always come from the item, and the stream section is emptied.
 * Artist, album and year come from the result when there is one. The old info view is discarded
 * just before dialog 2 is shown.
 */
package fr.norvivan.ringtones;

final class Audio29953_TrackInfoListener implements TrackInfoListener {
    final Audio29953 activity;
    final AudioItem item;

    Audio29953_TrackInfoListener(Audio29953 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Track info is cleared and refilled before refreshTrackInfoViews, so the views show only
        // this item's values.
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = this.item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            // A null result still opens the dialog, with blanks instead of nulls.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.hideTrackInfoView();
        activity.showDialog(2);
    }
}

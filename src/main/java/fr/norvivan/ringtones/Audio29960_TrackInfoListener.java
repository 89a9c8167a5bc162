/*
 * Callback for one AudioItem that writes a track's metadata into the shared track-info fields of
 * the Audio29960 it was built with, then opens the track-info dialog. The order matters: it resets
 * the fields, fills them, refreshes the views, and only then shows the dialog, so the dialog opens
 * with the new values.
 */
package fr.norvivan.ringtones;

final class Audio29960_TrackInfoListener implements TrackInfoListener {
    final Audio29960 outer;
    final AudioItem item;

    Audio29960_TrackInfoListener(Audio29960 audio29960, AudioItem audioItem) {
        outer = audio29960;
        item = audioItem;
    }

    /**
     * Fills the track-info fields from the metadata, or blanks artist, album and year when it is
     * null. Title and description always come from the item. The progress dialog is removed, and
     * showingTrackInfo is set before the track-info dialog is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackmetadata) {
        outer.removeDialog(Audio29960.DIALOG_TRACK_INFO_PROGRESS);
        // The reset comes before the fields are set, so anything it clears that is not assigned
        // below stays cleared.
        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;
        if (trackmetadata != null) {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is blanked for every item on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.hideTrackInfoView();
        outer.showDialog(Audio29960.DIALOG_TRACK_INFO);
    }
}

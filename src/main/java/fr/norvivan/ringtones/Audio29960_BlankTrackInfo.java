/*
 * A Runnable that shows the track info dialog for an item with no fetched metadata, writing
 * straight into the outer activity's track info fields before refreshing its views.
 */
package fr.norvivan.ringtones;

final class Audio29960_BlankTrackInfo
    implements Runnable {

    final Audio29960 outer;
    final AudioItem item;

    Audio29960_BlankTrackInfo(Audio29960 audio29960, AudioItem audioItem) {
        outer = audio29960;
        item = audioItem;
    }

    /**
     * Same result as the metadata callback with null metadata, except that hideTrackInfoView runs before
     * the fields are set. Artist, album and year are blank; title and description come from the
     * item.
     */
    public final void run() {
        outer.removeDialog(Audio29960.DIALOG_TRACK_INFO_PROGRESS);
        outer.resetTrackInfoState();
        outer.hideTrackInfoView();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        // The flag is set only after the views are refreshed and just before DIALOG_TRACK_INFO is
        // shown, so it is not set if an earlier step throws.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio29960.DIALOG_TRACK_INFO);
    }
}

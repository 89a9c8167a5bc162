/*
 * Runnable that replaces the activity's track info with a blank entry for one item and opens
 * dialog 2 on it. It dismisses dialog 3, drops the old info view, takes title and description from
 * the item, refreshes the views, marks the dialog as showing and then shows it.
 */
package fr.norvivan.ringtones;

final class Audio29953_BlankTrackInfo implements Runnable {
    final Audio29953 activity;
    final AudioItem item;

    Audio29953_BlankTrackInfo(Audio29953 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Every field except the title and description is reset to empty, so nothing from a
        // previously shown track remains.
        activity.resetTrackInfoState();
        activity.hideTrackInfoView();
        String title = this.item.title;
        activity.trackInfoTitle = title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

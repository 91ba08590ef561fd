/*
 * Runs on Audio353275 when no metadata exists for one AudioItem: DIALOG_TRACK_INFO_PROGRESS is
 * removed, the fields are filled from the item's title and description with every other field
 * emptied, showingTrackInfo is raised and DIALOG_TRACK_INFO is shown. The owner and item are fixed
 * at construction.
 */
package com.torvilia.nehakakkar;

final class Audio353275NoTrackInfo implements Runnable {
    final Audio353275 owner;
    final AudioItem item;

    Audio353275NoTrackInfo(final Audio353275 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same as the DialogCallback path with no TrackInfo, except that resetTrackInfoViews runs before
        // the fields are set.
        owner.removeDialog(Audio353275.DIALOG_TRACK_INFO_PROGRESS);
        owner.clearTrackInfoViews();
        owner.resetTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio353275.DIALOG_TRACK_INFO);
    }
}

/*
 * Runs on Audio353108 when no metadata exists for one AudioItem: it removes dialog 3, fills the
 * track info fields from the item alone, with artist, album, year and shoutcast set to empty
 * strings, raises showingTrackInfo and shows dialog 2. The owner and item are fixed at
 * construction.
 */
package com.torvilia.nehakakkar;

final class Audio353108NoTrackInfo implements Runnable {
    final Audio353108 owner;
    final AudioItem item;

    Audio353108NoTrackInfo(final Audio353108 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same as the DialogCallback path with no TrackInfo, except that resetTrackInfoViews runs before
        // the fields are set.
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }
}

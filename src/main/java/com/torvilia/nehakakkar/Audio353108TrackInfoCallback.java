/*
 * Receives the metadata read for one AudioItem and moves Audio353108 from dialog 3 to dialog 2.
 * Artist, album and year come from the TrackInfo when one is given and are empty otherwise, while
 * shoutcast is always emptied; dialog 2 is shown only after every field is set.
 */
package com.torvilia.nehakakkar;

final class Audio353108TrackInfoCallback implements DialogCallback {
    final Audio353108 owner;
    final AudioItem item;

    Audio353108TrackInfoCallback(final Audio353108 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    /**
     * Fills the track info fields, blanking artist, album and year when trackInfo is null, then
     * replaces dialog 3 with dialog 2.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoViews();
        // Title and description always come from the item, never from trackInfo.
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist =  trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // The scroll reset comes after the fields and the flag here, the reverse of the order in
        // Audio353108NoTrackInfo.
        owner.resetTrackInfoViews();
        owner.showDialog(2);
    }
}

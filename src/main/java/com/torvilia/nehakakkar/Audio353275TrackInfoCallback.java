/*
 * Receives the metadata read for one AudioItem on Audio353275 and swaps DIALOG_TRACK_INFO_PROGRESS
 * for DIALOG_TRACK_INFO. clearTrackInfoViews runs before any field is written and showDialog runs
 * last, so the dialog opens with every field set.
 */
package com.torvilia.nehakakkar;

final class Audio353275TrackInfoCallback implements DialogCallback {
    final Audio353275 owner;
    final AudioItem item;

    Audio353275TrackInfoCallback(final Audio353275 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    /**
     * Fills the track info fields, blanking artist, album and year when trackInfo is null, then
     * replaces the progress dialog with the track info dialog.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(Audio353275.DIALOG_TRACK_INFO_PROGRESS);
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
        // No shoutcast text comes from a TrackInfo, so it is emptied on both branches.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // The scroll reset follows the fields and the flag here, whereas Audio353275NoTrackInfo
        // resets before filling them.
        owner.resetTrackInfoViews();
        owner.showDialog(Audio353275.DIALOG_TRACK_INFO);
    }
}

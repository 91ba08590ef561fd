/*
 * Receives the metadata lookup result for one AudioItem on Audio353280. The activity and item are
 * fixed at construction; onTrackInfo writes the activity's track-info fields and switches dialogs,
 * and the item supplies the title and description whatever the result holds.
 */
package com.torvilia.nehakakkar;

final class Audio353280TrackInfoCallback implements DialogCallback {
    final Audio353280 activity;
    final AudioItem item;

    Audio353280TrackInfoCallback(Audio353280 audio353280, AudioItem audioItem) {
        this.activity = audio353280;
        this.item = audioItem;
    }

    /**
     * Replaces DIALOG_GETTING_TRACK_INFO with DIALOG_TRACK_INFO, filling the track-info fields from the item and the lookup
     * result.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio353280.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearTrackInfoViews();
        // Title and description are taken from the item, so a TrackInfo never changes them.
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            // Empty strings rather than null, so these fields never hold null after this path.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // The reset runs after the views are refreshed and the flag is set, just before the dialog
        // is shown.
        this.activity.resetTrackInfoViews();
        // DIALOG_TRACK_INFO opens only once every field above has been written.
        this.activity.showDialog(Audio353280.DIALOG_TRACK_INFO);
    }
}

/*
 * A Runnable holding one Audio353280 and one AudioItem, run when the lookup produced no metadata.
 * It removes DIALOG_GETTING_TRACK_INFO, drops the finished lookup through clearTrackInfoViews,
 * then fills the fields and sets showingTrackInfo before DIALOG_TRACK_INFO is shown.
 */
package com.torvilia.nehakakkar;

/**
 * Shows DIALOG_TRACK_INFO with only the item's title and description. Artist, album, year and shoutcast are
 * left empty.
 */
final class Audio353280NoTrackInfo implements Runnable {
    final Audio353280 activity;
    final AudioItem item;

    Audio353280NoTrackInfo(Audio353280 audio353280, AudioItem audioItem) {
        this.activity = audio353280;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio353280.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearTrackInfoViews();
        // Here the reset runs before the fields are filled, unlike the result callback.
        this.activity.resetTrackInfoViews();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // showDialog comes last, once showingTrackInfo is true and every field is set.
        this.activity.showDialog(Audio353280.DIALOG_TRACK_INFO);
    }
}

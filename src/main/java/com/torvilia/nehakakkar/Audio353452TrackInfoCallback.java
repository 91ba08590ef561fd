/*
 * Receives track details for one AudioItem on Audio353452 and moves from PROGRESS_DIALOG to
 * INFO_DIALOG. Artist, album and year come from the details when given; title and description
 * always come from the item, and shoutcast is always emptied.
 */
package com.torvilia.nehakakkar;

/** Shows the track info dialog with the looked-up track details */
final class Audio353452TrackInfoCallback implements DialogCallback {
    final Audio353452 outer;
    final AudioItem item;

    Audio353452TrackInfoCallback(Audio353452 audio353452, AudioItem audioitem) {
        outer = audio353452; item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tracks) {
		// PROGRESS_DIALOG is removed before the fields are refilled, and INFO_DIALOG opens only after
		// every field is set.
		outer.removeDialog(Audio353452.PROGRESS_DIALOG);
        outer.clearTrackInfoViews();
        // The title is the item's own even when details are present.
        outer.trackTitle = item.title;

        // Load the track metadata
        if (null != tracks) {
            outer.trackArtist = tracks.artist;
            outer.trackAlbum = tracks.album;
            outer.trackYear = tracks.year;
        } else {
            // Empty strings rather than null, so the track fields never hold null after this
            // callback.
            outer.trackArtist = "";
    		outer.trackAlbum = "";
    		outer.trackYear = "";
        }
        // Cleared on both paths, because no value for it comes from the looked-up details.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshTrackInfoViews();

        outer.showingTrackInfo = true;
        // The reset runs after the fields and the flag here, while Audio353452NoTrackInfo resets
        // before filling them.
        outer.resetTrackInfoViews();
        outer.showDialog(Audio353452.INFO_DIALOG);
    }
}

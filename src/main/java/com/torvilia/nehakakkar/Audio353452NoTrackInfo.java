/*
 * Runs on Audio353452 when the lookup yields no track details for one AudioItem. PROGRESS_DIALOG
 * is closed, the finished lookup is cleared, and the track fields are filled from the item's title
 * and description alone before showingTrackInfo is raised and INFO_DIALOG opens.
 */
package com.torvilia.nehakakkar;

// Shows the track info dialog without any looked-up track details
final class Audio353452NoTrackInfo implements Runnable {
    final Audio353452 outer;
    final AudioItem item;

    Audio353452NoTrackInfo(Audio353452 audio353452, AudioItem audioitem) {
        outer = audio353452; item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio353452.PROGRESS_DIALOG);
        outer.clearTrackInfoViews();
        // A dialog view left from earlier track info scrolls back to the top; onPrepareDialog sets
        // the labels once showingTrackInfo is true.
        outer.resetTrackInfoViews();
        outer.trackTitle = item.title;
        // Same empty values as the null-details path of the track-info callback.
        outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        // INFO_DIALOG opens last, once every field is set.
        outer.showDialog(Audio353452.INFO_DIALOG);
    }
}

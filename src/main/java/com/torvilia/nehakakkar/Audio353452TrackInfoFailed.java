/*
 * Handles a failed lookup on Audio353452 with a long toast. Only the activity is kept, as nothing
 * about the item is shown.
 */
package com.torvilia.nehakakkar;

import android.widget.Toast;

// Reports that the track info could not be retrieved
final class Audio353452TrackInfoFailed implements Runnable {
    final Audio353452 outer;

    Audio353452TrackInfoFailed(Audio353452 audio353452) {
        outer = audio353452;
    }

    @Override
    public final void run() {
        // Only PROGRESS_DIALOG closes; the track fields and showingTrackInfo are left unchanged.
        outer.removeDialog(Audio353452.PROGRESS_DIALOG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

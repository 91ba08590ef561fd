/*
 * Handles a failed lookup on Audio353280. Only the activity is kept, since no item is needed, and
 * the track-info fields and showingTrackInfo are left untouched.
 */
package com.torvilia.nehakakkar;

import android.widget.Toast;

/**
 * Closes DIALOG_GETTING_TRACK_INFO and shows a long toast saying track info is unavailable.
 */
final class Audio353280TrackInfoFailed implements Runnable {
    final Audio353280 activity;

    Audio353280TrackInfoFailed(Audio353280 audio353280) {
        this.activity = audio353280;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio353280.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

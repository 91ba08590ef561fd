/*
 * Handles a failed lookup on Audio353275 by closing DIALOG_TRACK_INFO_PROGRESS and showing a
 * toast; it needs no item and keeps only the owner.
 */
package com.torvilia.nehakakkar;

import android.widget.Toast;

final class Audio353275TrackInfoFailed implements Runnable {
    final Audio353275 owner;

    Audio353275TrackInfoFailed(final Audio353275 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Dismisses the progress dialog and shows a long toast. The track info fields are left as they were.
        owner.removeDialog(Audio353275.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

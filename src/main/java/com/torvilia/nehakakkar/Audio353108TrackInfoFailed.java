/*
 * Handles a failed lookup on Audio353108: only dialog 3 is removed and a toast shown, so no item
 * is needed and only the owner is kept.
 */
package com.torvilia.nehakakkar;

import android.widget.Toast;

final class Audio353108TrackInfoFailed implements Runnable {
    final Audio353108 owner;

    Audio353108TrackInfoFailed(final Audio353108 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast. The track info fields are left as they were.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

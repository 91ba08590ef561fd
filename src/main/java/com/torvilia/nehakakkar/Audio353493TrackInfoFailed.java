/*
 * Ends a failed track-info fetch on Audio353493: dialog 3 is closed and the
 * unable_to_get_track_info text is shown as a long toast, with audio as its Context.
 */
package com.torvilia.nehakakkar;

import android.widget.Toast;

/**
 * Runs when track info could not be fetched.
 */
final class Audio353493TrackInfoFailed implements Runnable
{
    final Audio353493 audio;

    Audio353493TrackInfoFailed(Audio353493 audio)
    {
		super();
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the long toast appears.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

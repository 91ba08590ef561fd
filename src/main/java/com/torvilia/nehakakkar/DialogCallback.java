/*
 * One callback, implemented by whatever shows the track info dialog.
 */
package com.torvilia.nehakakkar;

/**
 * Receives an audio file's tags on the main thread, to show them in the track info dialog.
 */
public interface DialogCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}

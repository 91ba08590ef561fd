/*
 * Fills Audio353493's track-info fields from one item alone and swaps dialog 3 for dialog 2. Only
 * title and description come from the item; artist, album, year and shoutcast are left blank.
 */
package com.torvilia.nehakakkar;

/**
 * Shows the track info dialog for an item using only its title and description.
 */
final class Audio353493NoTrackInfo implements Runnable 
{

	     final Audio353493 audio;
		final  AudioItem item;

	    Audio353493NoTrackInfo(final Audio353493 audio, final AudioItem item)
	    {
			super();
	        this.audio = audio;
	        this.item = item;
	    }

	    @Override
	    public final void run()
	    {
	        // The views are cleared and reset before any field is written. Every field is in place
	        // before refreshTrackInfoViews and showDialog(2) are called.
	        audio.removeDialog(3);
	        audio.clearTrackInfoViews();
	        audio.resetTrackInfoViews();
	        audio.trackInfoTitle = item.title;
	        // Blanked so details from a previously shown item do not carry over.
	        audio.trackInfoArtist = "";
	        audio.trackInfoAlbum = "";
	        audio.trackInfoYear = "";
	        audio.trackInfoShoutcast = "";
	        audio.trackInfoDescription = item.description;
	        audio.refreshTrackInfoViews();
	        audio.showingTrackInfo = true;
	        audio.showDialog(2);
	    }
}

/*
 * Fills Audio353493's track-info fields for one item when a DialogCallback delivers TrackInfo,
 * then replaces dialog 3 with dialog 2. Title and description always come from the item. Artist,
 * album and year come from the TrackInfo when there is one.
 */
package com.torvilia.nehakakkar;

final class Audio353493TrackInfoCallback
        implements DialogCallback
{

     final Audio353493 audio;
    final  AudioItem item;

    Audio353493TrackInfoCallback(final Audio353493 audio, final AudioItem item)
    {
		super();
        this.audio = audio;
        this.item = item;
    }

    /**
     * Runs when track info arrives. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfoViews();
        audio.trackInfoTitle = item.title;
        // With no track info, the fields are blanked so values from an earlier item are not shown.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared for this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        // Set before showDialog(2) so the flag is already true while the dialog is built.
        audio.showingTrackInfo = true;
        // Unlike Audio353493NoTrackInfo, which resets the views right after clearing them, this
        // path resets them after refreshTrackInfoViews, just before dialog 2 opens. Keep this
        // order in mind when changing either path.
        audio.resetTrackInfoViews();
        audio.showDialog(2);
    }
}

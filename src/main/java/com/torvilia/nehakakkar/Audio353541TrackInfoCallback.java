/*
 * Delivers fetched TrackInfo for one item into Audio353541's track-info fields and swaps dialog 3
 * for dialog 2. Title and description come from the item, and shoutcast is always blank.
 */
package com.torvilia.nehakakkar;

final class Audio353541TrackInfoCallback implements DialogCallback
{
   final Audio353541 outer;
   final AudioItem item;

   Audio353541TrackInfoCallback(Audio353541 audio, AudioItem audioitem)
   {
      outer = audio;
      item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      outer.removeDialog(3);
      outer.clearTrackInfoViews();
      outer.trackInfoTitle = item.title;
      // Without info the fields are cleared, so nothing from a previous track shows up in the
      // dialog.
      if (info != null)
      {
         outer.trackInfoArtist = info.artist;
         outer.trackInfoAlbum = info.album;
         outer.trackInfoYear = info.year;
      } else
      {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      // All track-info fields and showingTrackInfo are set before showDialog(2), which displays
      // them.
      outer.refreshTrackInfoViews();
      outer.showingTrackInfo = true;
      // As in the Audio353493 callback, reset runs after refresh here, while
      // Audio353541NoTrackInfo resets before writing.
      outer.resetTrackInfoViews();
      outer.showDialog(2);
   }
}

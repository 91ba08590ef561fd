/*
 * Does for Audio353541 what Audio353493NoTrackInfo does for Audio353493. It fills the track-info
 * fields from the item's title and description only, blanks the rest, and replaces dialog 3 with
 * dialog 2.
 */
package com.torvilia.nehakakkar;

final class Audio353541NoTrackInfo implements Runnable
{
   final Audio353541 outer;
   final AudioItem item;

   Audio353541NoTrackInfo(Audio353541 audio, AudioItem audioitem)
   {
      outer = audio;
      item = audioitem;
   }

   @Override
   public final void run()
   {
      // The views are cleared and reset first, before any field is written.
      outer.removeDialog(3);
      outer.clearTrackInfoViews();
      outer.resetTrackInfoViews();
      outer.trackInfoTitle = item.title;
      // Same result as a track-info callback with no info: only title and description come from
      // the item.
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.refreshTrackInfoViews();
      // This is set before showDialog(2), in the same order as the callback path.
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}

/*
 * Routes an HtmlMetadataTask's reports for one AudioItem back to Audio353541. A result goes to
 * showTrackInfo with that item, and a MALFORMED or UNREACHABLE status stores the failing uri in
 * lastBadHtml.
 */
package com.torvilia.nehakakkar;

final class Audio353541StatusPageListener implements HtmlMetadataTask.PlaylistListener
{
   final Audio353541 outer;
   final AudioItem item;

   Audio353541StatusPageListener(Audio353541 audio, AudioItem audioitem)
   {
      outer = audio;
      item = audioitem;
   }

   @Override
   public final void onResult(DownloadResult result)
   {
      outer.showTrackInfo(item, result);
   }

   @Override
   public final void onStatus(String uri, int status)
   {
      // Only MALFORMED and UNREACHABLE keep the uri in lastBadHtml; other codes are ignored.
      if (status != HtmlMetadataTask.MALFORMED && status != HtmlMetadataTask.UNREACHABLE)
         return;
      outer.lastBadHtml = uri;
   }
}

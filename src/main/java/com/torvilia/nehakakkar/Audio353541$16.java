package com.torvilia.nehakakkar;

final class Audio353541$16 implements HtmlMetadataTask.PlaylistListener
{
   final Audio353541 outer;
   final AudioItem item;

   Audio353541$16(Audio353541 audio, AudioItem audioitem)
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
   public final void onStatus(String s, int i)
   {
      // Only codes -3 and -1 keep the returned text in lastBadHtml; other codes are ignored.
      if (i != -3 && i != -1)
         return;
      outer.lastBadHtml = s;
   }
}

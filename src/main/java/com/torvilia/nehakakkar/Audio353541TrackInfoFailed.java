/*
 * When track info could not be fetched, closes dialog 3 on Audio353541 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.torvilia.nehakakkar;

import android.widget.Toast;

final class Audio353541TrackInfoFailed implements Runnable
{
   final Audio353541 outer;

   Audio353541TrackInfoFailed(Audio353541 audio)
   {
      outer = audio;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

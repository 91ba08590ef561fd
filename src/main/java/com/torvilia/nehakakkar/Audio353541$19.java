package com.torvilia.nehakakkar;

import android.widget.Toast;

final class Audio353541$19 implements Runnable
{
   final Audio353541 outer;

   Audio353541$19(Audio353541 audio)
   {
      outer = audio;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
   }
}

/*
 * An IntentService that loads, saves and expands playlists on its worker thread, reporting each
 * outcome through local broadcasts and through a status name kept in private SharedPreferences.
 * onHandleIntent dispatches on the action: LOAD runs loadPlaylist, SAVE writes the static current
 * playlist through savePlaylist, and EXPAND builds a new playlist from the current one plus four
 * string-array resources, optionally saving it. Successful loads and expansions replace the static
 * currentPlaylist, which other classes share through getCurrentPlaylist and setCurrentPlaylist.
 * CANCEL is acted on in onStartCommand on the main thread, which flags the volatile fields and the
 * loader or expander the worker is using; onDestroy does the same unless a save is underway.
 */
package com.torvilia.nehakakkar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio353493_PlaylistManager extends IntentService
{
   /**
    * Volatile because the worker thread creates these while onStartCommand and onDestroy, on the
    * main thread, read them to cancel work in progress.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Holds the last value passed to setStatus; error and not-loaded broadcasts send its name, so
    * it must be set before they are sent.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a CANCEL in onStartCommand; onHandleIntent checks it after a load finishes and
    * before an expansion starts.
    */
   private volatile boolean cancelled;

   /**
    * Static so the playlist outlives this service instance and can be read by SAVE and EXPAND runs
    * and by callers through the accessors below.
    */
   private static Playlist currentPlaylist = null;

   private LocalBroadcastManager localBroadcastManager;

   public Audio353493_PlaylistManager()
   {
      super("Audio353493_PlaylistManager");
   }

   /**
    * Matches the start of the action and broadcast strings; the extra keys use the shorter
    * "com.torvilia.nehakakkar.PlaylistManager." prefix instead.
    */
   public static String getPrefixKey()
   {
      return "com.torvilia.nehakakkar.Audio353493.PlaylistManager.";
   }

   /**
    * Passing 0 as the max age switches off the staleness check in loadPlaylist, which needs a
    * positive value, so the one-day default in onHandleIntent applies only when the extra is
    * absent.
    */
   static Intent createLoadIntent(Context ctx, final String filename)
   {
      Intent intent = new Intent("com.torvilia.nehakakkar.Audio353493.PlaylistManager.action.LOAD", null, ctx, Audio353493_PlaylistManager.class);
      intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Reads the file and key that setStatus writes, giving UNKNOWN when nothing has been stored
    * yet; a stored string that is not a PlaylistStatus constant name would make valueOf throw
    * IllegalArgumentException.
    */
   static PlaylistStatus readStatus(final ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.torvilia.nehakakkar.Audio353493.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         if (prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   static boolean isExpanding(final ContextWrapper context)
   {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }

   /**
    * Like its neighbours, this reflects whatever setStatus last committed, which may come from an
    * earlier run of the service.
    */
   static boolean isLoadingOrExpanding(final ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }

   static boolean isSavingOrExpanding(final ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }

   static Playlist getCurrentPlaylist()
   {
      return Audio353493_PlaylistManager.currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A loader is left alone during a save so the write in savePlaylist can finish; an expander
      // is cancelled in either case.
      if (this.status != PlaylistStatus.SAVING)
      {
         if ((this.loader != null) && (this.loader.isRunning() || this.loader.isPending()))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
         this.expander.cancel();
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         // onStartCommand runs on the main thread even while onHandleIntent is busy, so cancelling
         // here takes effect at once instead of queueing behind the running job; the intent still
         // goes to super and later reaches the empty CANCEL branch in onHandleIntent.
         if ("com.torvilia.nehakakkar.Audio353493.PlaylistManager.action.CANCEL".equals(action))
         {
            // Client wants to cancel playlist loading
            this.cancelled = true;
            if (this.loader != null)
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
               this.expander.cancel();
            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if ("com.torvilia.nehakakkar.Audio353493.PlaylistManager.action.LOAD".equals(action))
         {
            // Load playlist requested
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME");
            // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms is used only when the extra is
            // missing; createLoadIntent always sends 0.
            final long maxAgeMillisecs = intent.getLongExtra("com.torvilia.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000));   // max age 1 day by default

            // A null filename makes broadcastError leave out the FILENAME extra, while an empty
            // one is sent as is.
            if ((filename == null) || "".equals(filename))
            {
               // Error in filename
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               // Do the actual playlist loading
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
               // Checked before the null test because loadPlaylist returns null on cancel and
               // leaves the status at LOADING; this branch turns that into CANCELLED_LOADING.
               if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
               {
                  // Playlist loading was cancelled
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     // Send Intent to notify client that a playlist has been loaded
                     Intent activityIntent = new Intent();
                     activityIntent.setAction("com.torvilia.nehakakkar.Audio353493.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The shared playlist is replaced before the broadcast goes out, so a
                     // receiver that calls getCurrentPlaylist sees the new one.
                     setCurrentPlaylist(playlist);
                     activityIntent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME", filename);
                     activityIntent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.localBroadcastManager.sendBroadcast(activityIntent);

                  }
                  return;
               }
               else
               {
                  // Send Intent to notify client that a playlist has not been loaded
                  Intent activityIntent = new Intent();
                  activityIntent.setAction("com.torvilia.nehakakkar.Audio353493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Receivers tell the cause apart by this status: STALE, NOT_FOUND,
                  // or ERROR_LOADING, the last also when the loader failed.
                  activityIntent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.STATUS", this.status.name());
                  activityIntent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME", filename);
                  this.localBroadcastManager.sendBroadcast(activityIntent);
               }
            }
         }
         else if ("com.torvilia.nehakakkar.Audio353493.PlaylistManager.action.SAVE".equals(action))
         {
            // Save playlist requested

            setStatus(PlaylistStatus.SAVING);

            // Saves whatever the shared playlist holds; if it is null, savePlaylist records
            // ERROR_SAVING and broadcasts an error.
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME");

            this.savePlaylist(playlist, filename);
         }
         else if ("com.torvilia.nehakakkar.Audio353493.PlaylistManager.action.EXPAND".equals(action))
         {
            // Expand playlist template requested

            setStatus(PlaylistStatus.EXPANDING);

            // Use current playlist as the template
            Playlist playlist = getCurrentPlaylist();
            if (playlist == null)
            {
               // No template to expand
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            // Kept so the error broadcasts further down can name the template playlist.
            String playlistId = playlist.id;

            // Get the expansion parameters
            final int filesResId = intent.getIntExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.torvilia.nehakakkar.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descrsResId = intent.getIntExtra("com.torvilia.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.torvilia.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME");
            // "".equals(null) is false, so a null filename with the flag set still asks for a
            // save, which savePlaylist then rejects with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.torvilia.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist = null;

            // Expand the playlist
            if (this.cancelled == true)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return;
            }
            else if (playlist != null)
            {
               Resources res = getResources();
               String[] filenames = null;
               String[] titles = null;
               String[] descrs = null;
               String[] trackTypes = null;

               if (res != null)
               {
                  // Stored in the field so a CANCEL or onDestroy can cancel it while expand is
                  // running; the template's display range and depths are copied onto it first.
                  this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                  if (this.expander != null)
                  {
                     filenames = res.getStringArray(filesResId);
                     titles = res.getStringArray(titlesResId);
                     descrs = res.getStringArray(descrsResId);
                     trackTypes = res.getStringArray(trackTypesResId);

                     this.expander.showFrom = playlist.showFrom;
                     this.expander.showTo = playlist.showTo;
                     this.expander.shuffleDepth = playlist.shuffleDepth;
                     this.expander.loadDepth = playlist.loadDepth;

                     expandedPlaylist = this.expander.expand(filenames, titles, descrs, trackTypes).build();
                  }
               }
            }

            // Report the result of the expansion
            if ((this.expander != null) && (this.expander.isCancelled()))
            {
               // Expansion was cancelled
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null)
            {
               // The status is EXPANDED before the broadcast and before any save, which then moves
               // it to SAVING and on to SAVED or ERROR_SAVING.
               setStatus(PlaylistStatus.EXPANDED);

               // Pass the template playlist on to the audio service
               AudioService.onPlaylistExpanded(playlist);

               if (expandedPlaylist != null)
               {
                  // Send Intent to notify client that a playlist has been expanded
                  Intent activityIntent = new Intent();
                  activityIntent.setAction("com.torvilia.nehakakkar.Audio353493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  setCurrentPlaylist(expandedPlaylist);
                  activityIntent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                  this.localBroadcastManager.sendBroadcast(activityIntent);
               }

               // The save runs after PLAYLIST_EXPANDED is sent, so receivers learn of the
               // expansion before the file is written.
               if (saveAfterExpanding)
                  this.savePlaylist(expandedPlaylist, filename);
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if ("com.torvilia.nehakakkar.Audio353493.PlaylistManager.action.CANCEL".equals(action))
         {
            // Cancellation is handled in onStartCommand()
         }
      }
   }

   /**
    * Returns null on cancel, failure, stale or missing file, or I/O error. The status records why,
    * except that a cancel leaves it at LOADING.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
   {
      Playlist playlist = null;

      // Stored in the field so CANCEL and onDestroy can mark it cancelled while load runs.
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader == null)
         return null;

      try
      {
         // Sampled before loading, so age is measured from when the request started, not from when
         // loading ended.
         final long timeNow = System.currentTimeMillis();

         // Load the playlist
         this.loader.load(this, filename);

         // Stop if loading of the playlist resource was cancelled or failed
         if (this.loader.isCancelled() || this.loader.hasFailed())
         {
            if (this.loader.hasFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
         }

         // Determine how old the playlist resource is
         final long age = timeNow - this.loader.timestamp;
         // Example: timestamp 1,000, timeNow 90,000,000 and max age 86,400,000 give age
         // 89,999,000, which exceeds the max, so STALE; a timestamp later than timeNow gives a
         // negative age and is also treated as stale.
         if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
         {
            // The playlist resource is older than the given max age
            setStatus(PlaylistStatus.STALE);
            return null;
         }

         // Load the playlist from the given resource
         playlist = this.loader.getPlaylist(this);

         // Mark the playlist as fresh and pass it on to the audio service
         setStatus(PlaylistStatus.FRESH);
         // Status becomes FRESH before the audio service is told, so a status read triggered by
         // that call already sees FRESH.
         AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e)
      {
         // This catch has to precede the IOException one, since FileNotFoundException is its
         // subclass and would otherwise be unreachable.
         setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return playlist;
   }

   private void savePlaylist(final Playlist playlist, final String filename)
   {
      // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
      // broadcast; nothing is written.
      if ((playlist == null) || (filename == null) || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      // Save the playlist
      setStatus(PlaylistStatus.SAVING);

      // Replacing the loader lets onDestroy see the saving loader; the SAVING status keeps it
      // from cancelling the write.
      this.loader = new Playlist.PlaylistLoader(playlist);          // Create a loader for the playlist
      if (this.loader == null)
         return;

      try
      {
         // On success the status becomes SAVED and PLAYLIST_SAVED carries the filename; an
         // IOException instead yields ERROR_SAVING and an ERROR broadcast.
         this.loader.save(this, filename);

         // Send Intent to notify client
         setStatus(PlaylistStatus.SAVED);
         Intent intent = new Intent();
         intent.setAction("com.torvilia.nehakakkar.Audio353493.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME", filename);
         this.localBroadcastManager.sendBroadcast(intent);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * The field is updated first, for broadcasts from this thread; commit then writes
    * synchronously, so readStatus in other components sees the new value before any broadcast that
    * follows.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;

      SharedPreferences prefs = this.getSharedPreferences("com.torvilia.nehakakkar.Audio353493.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   /**
    * Receivers tell failures apart by the STATUS extra, which is why every caller sets the status
    * before calling this; FILENAME and PLAYLIST_ID are added only when not null.
    */
   private void broadcastError(final String filename, final String playlistId)
   {
      // Send Intent to notify client
      Intent intent = new Intent();
      intent.setAction("com.torvilia.nehakakkar.Audio353493.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null)
         intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME", filename);
      if (playlistId != null)
         intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      this.localBroadcastManager.sendBroadcast(intent);
   }

}

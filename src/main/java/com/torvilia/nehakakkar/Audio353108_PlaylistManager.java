/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a playlist
 * from a file, expanding the current playlist from string-array resources, and saving it.
 * onHandleIntent dispatches on the intent action, loadPlaylist and savePlaylist do the file work
 * through a Playlist.PlaylistLoader, and each outcome goes out as a local broadcast through
 * broadcaster, which onCreate sets up. Every status change goes through setStatus, which also
 * writes it to a shared preference so the static helpers such as isLoading can read it from other
 * components. The static currentPlaylist links the jobs: a successful load or expand sets it, and
 * expand and save read it. Cancel intents are acted on in onStartCommand on the main thread,
 * flagging the live loader or expander while the worker is still busy.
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

/**
 * An IntentService subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio353108_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared across service instances and is reachable through getCurrentPlaylist
     * and setCurrentPlaylist without a running service; only a successful load or expand replaces
     * it here.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. status mirrors the stored preference, and
     * broadcastError copies it into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the job in progress so that a cancel or onDestroy can mark it cancelled;
     * savePlaylist replaces it with a loader wrapping the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; once set, a later load on this instance reports
     * CANCELLED_LOADING and a later expand reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /******** INTENT AND BROADCAST CONSTANTS ********/
    private static final String kActionPrefix = "com.torvilia.nehakakkar.Audio353108.PlaylistManager.";
    private static final String kActionLoad = kActionPrefix + "action.LOAD";
    private static final String kActionExpand = kActionPrefix + "action.EXPAND";
    private static final String kActionSave = kActionPrefix + "action.SAVE";
    private static final String kActionCancel = kActionPrefix + "action.CANCEL";

    /**
     * Extra keys use their own prefix, distinct from kActionPrefix; senders and receivers must use
     * these exact constants.
     */
    private static final String kExtraPrefix = "com.torvilia.nehakakkar.PlaylistManager.extra.";
    private static final String kExtraFileName = kExtraPrefix + "FILENAME";
    private static final String kExtraPlaylistId = kExtraPrefix + "PLAYLIST_ID";
    private static final String kExtraStatus = kExtraPrefix + "STATUS";
    /**
     * Value is a long in milliseconds; zero or less accepts a playlist file of any age.
     */
    private static final String kExtraMaxAge = kExtraPrefix + "MAX_AGE_MILLISECS";
    private static final String kExtraFilesResId = kExtraPrefix + "FILES_RES_ID";
    private static final String kExtraTitlesResId = kExtraPrefix + "TITLES_RES_ID";
    private static final String kExtraDescriptionsResId = kExtraPrefix + "DESCRIPTIONS_RES_ID";
    private static final String kExtraTrackTypesResId = kExtraPrefix + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only together with a non-empty filename extra; see the expand branch.
     */
    private static final String kExtraSaveAfterExpanding = kExtraPrefix + "SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions that listeners register for with the local broadcaster; every broadcast
     * also carries CATEGORY_DEFAULT.
     */
    private static final String kBroadcastActionComplete = kActionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String kBroadcastActionSaved = kActionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String kBroadcastActionNotLoaded = kActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String kBroadcastActionExpanded = kActionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String kBroadcastError = kActionPrefix + "broadcast.ERROR";

    /**
     * Name of the private preferences file that holds the status, so getStatus and setStatus must
     * use the same name.
     */
    private static final String kPlaylistKey = "com.torvilia.nehakakkar.Audio353108.PlaylistManager";
    private static final String kStatusKey = "STATUS";

    public Audio353108_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio353108_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action "Load" with the given parameters.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(kActionLoad, null, context, Audio353108_PlaylistManager.class);
        intent.putExtra(kExtraFileName, filename);
        // Stored as a long literal so that getLongExtra in onHandleIntent reads it; zero means any
        // file age is accepted instead of the one-day default.
        intent.putExtra(kExtraMaxAge, 0l);
        return intent;
    }

    /**
     * Returns a playlist loaded from the given file name.
     * @param filename The file name from which to load the playlist.
     * @param maxAge The maximum age of the file to use.
     * @return A valid playlist object (nonnull), if successful; otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        long endTime, age;
        Playlist result = null;

        // Stored in the field before load starts, so a cancel arriving meanwhile can flag this
        // loader and the caller can see isCancelled afterwards.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load runs, so the age is measured from the start of the load
                // call.
                endTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null; a failed one is recorded as
                // ERROR_LOADING, a cancelled one is left to the caller.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Job was cancelled or failed
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // Example: a timestamp 30 minutes old gives age 1,800,000 ms, which passes a
                    // one-day maxAge of 86,400,000 ms and is FRESH. A timestamp in the future
                    // gives a negative age, which is STALE unless maxAge is zero or less.
                    age = endTime - loader.timestamp;
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts the result.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        // Playlist found but it was stale
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                }// load did not fail
            }
            catch (FileNotFoundException e) {
                /* Playlist not found */
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                /* An unknown error has occurred. */
                e.printStackTrace();
                // Any other I/O failure is recorded as ERROR_LOADING and the method returns null.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null covers missing, stale, failed and cancelled loads; the status set above tells them
        // apart.
        return result;
    }

    /**
     * Saves the given playlist with the given filename.
     * @param p The playlist to save. Must not be null.
     * @param filename A non-null, non-empty string that represents the filename to use when saving the playlist.
     */
    private void savePlaylist(Playlist p, String filename) {
        // Invalid input is reported as ERROR_SAVING; the error broadcast then carries no filename
        // extra when filename is null.
        if ((p == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // While SAVING, onDestroy leaves the loader alone and isBusySaving returns true.
            setStatus(PlaylistStatus.SAVING);
            
            try {
                loader = new Playlist.PlaylistLoader(p);
                if (loader == null) return;
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // The saved broadcast is sent only after save returned without an exception.
                Intent intent = new Intent();
                intent.setAction(kBroadcastActionSaved);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(kExtraFileName, filename);
                broadcaster.sendBroadcast(intent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent;
        Playlist result;

        // A null intent is ignored and no status is changed.
        if (intent != null) {
            final String action = intent.getAction();

            if (kActionLoad.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(kExtraFileName);
                // Without the extra the maximum age is one day: 24*60*60*1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(kExtraMaxAge, 24*60*60*1000);
                result = null;
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    result = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load and takes precedence over a
                    // successful result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (result != null) {
                        if (result != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(kBroadcastActionComplete);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared playlist that later
                            // expand and save jobs read.
                            currentPlaylist = result;
                            broadcastIntent.putExtra(kExtraFileName, filename);
                            broadcastIntent.putExtra(kExtraPlaylistId, result.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }// successfully loaded playlist from cache
                    else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(kBroadcastActionNotLoaded);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing was loaded: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra(kExtraStatus, status.name());
                        broadcastIntent.putExtra(kExtraFileName, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }// action load
            else if (kActionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the rest of the job uses one playlist even if
                // currentPlaylist changes during it.
                final Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = source.id;
                    // A missing id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so a caller must supply all four ids.
                    final int filesResId = intent.getIntExtra(kExtraFilesResId, 0);
                    final int titlesResId = intent.getIntExtra(kExtraTitlesResId, 0);
                    final int descriptionsResId = intent.getIntExtra(kExtraDescriptionsResId, 0);
                    final int trackTypesResId = intent.getIntExtra(kExtraTrackTypesResId, 0);
                    final String filename = intent.getStringExtra(kExtraFileName);
                    // An empty filename turns saving off; a null filename still reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(kExtraSaveAfterExpanding, false);
                    result = null;
                    // A cancel already received stops the job before any resource work and returns
                    // without a broadcast other than the error.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel or onDestroy can reach this expander
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander exp = expander;
                                // The source metadata is copied onto the expander before expand
                                // and build create the new playlist.
                                exp.title = source.title;
                                exp.author = source.author;
                                exp.description = source.description;
                                exp.copyright = source.copyright;
                                result = exp.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked after expanding and wins over a non-null result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist; currentPlaylist is then
                        // replaced by the expanded result.
                        AudioService.onPlaylistExpanded(source);
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(kBroadcastActionExpanded);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        broadcastIntent.putExtra(kExtraPlaylistId, result.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        // The save runs synchronously on the same worker thread, after the
                        // expanded broadcast, and sends its own saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }// action expand
            else if (kActionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and reports ERROR_SAVING if no playlist has been
                // loaded or expanded.
                savePlaylist(currentPlaylist, intent.getStringExtra(kExtraFileName));
            }// action save
            else if (kActionCancel.equals(action)) {
            }// action cancel
        }// action != null
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Non-cancel intents pass straight to super, which queues them for the worker thread. A
        // cancel is handled here at once because a queued cancel would wait behind the running
        // job.
        if ((intent == null) || !kActionCancel.equals(intent.getAction())) {
        }
        else {
            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by setting its state directly; loadPlaylist and
                // onHandleIntent then see isCancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued by super; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return kActionPrefix;
    }

    /**
     * Current status of this service. This value is stored in a shared preference.
     * @return A PlaylistStatus value; or UNKNOWN if there is no status set.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        
        prefs = context.getSharedPreferences(kPlaylistKey, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(kStatusKey)) {
            String sValue = prefs.getString(kStatusKey, PlaylistStatus.UNKNOWN.name());
            // valueOf accepts only enum names; setStatus is the only writer here and stores
            // value.name().
            result = PlaylistStatus.valueOf(sValue);
        }

        return result;
    }

    /**
     * Sets the current status of this service. This value is stored in a shared preference.
     * @param value The status to set
     */
    private void setStatus(PlaylistStatus value) {
        // The field is set first so broadcastError sees the new status even if the preference
        // write does not happen.
        status = value;
        SharedPreferences prefs = getSharedPreferences(kPlaylistKey, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(kStatusKey, value.name());
                // commit writes synchronously on the worker thread, so getStatus in other
                // components reads the new value once setStatus returns.
                editor.commit();
            }
        }

    }

    /**
     * Plain static access with no locking; the worker thread writes this field during load and
     * expand.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Returns true if the playlist manager is busy "expanding" a playlist that was loaded.
     * @param context The context from which to access shared preferences.
     * @return True if the status indicates Expanding; otherwise false
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /**
     * Returns true if the playlist manager is busy loading a playlist.
     * @param context The context from which to access shared preferences.
     * @return True if the status indicates Loading or Expanding; otherwise false
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading as well as its own state.
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as busy saving too, alongside SAVING.
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(kBroadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use the STATUS extra to tell error kinds apart, so setStatus must run before
        // this is called.
        intent.putExtra(kExtraStatus, status.name());
        // Filename and playlist id are added only when non-null, so receivers must allow either to
        // be missing.
        if (filename != null) {
            intent.putExtra(kExtraFileName, filename);
        }
        if (playlistId != null) {
            intent.putExtra(kExtraPlaylistId, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because IntentService runs onCreate before any intent reaches onHandleIntent,
        // which broadcasts through this field.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is in progress.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A running or pending expander is cancelled whatever the status.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

}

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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio353280_PlaylistManager extends IntentService {
    
    /**
     * The shared-preferences file name is this prefix without its trailing dot, so the prefix must
     * keep ending in exactly one dot.
     */
    private static final String ACTION_BASE = "com.torvilia.nehakakkar.Audio353280.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * constants rather than rebuilding the strings.
     */
    private static final String EXTRA_BASE = "com.torvilia.nehakakkar.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    /**
     * 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms. It applies only when a load intent has no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, so it must stay
     * volatile.
     */
    private volatile boolean cancelled;
    
    /**
     * Static so it outlives this service instance. EXPAND and SAVE work from whatever an earlier
     * LOAD or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;   // the playlist currently held by the manager
    private LocalBroadcastManager broadcaster;
    
    public Audio353280_PlaylistManager() {
        // Start up the worker thread using the name of the class as a tag for debugging
        super("Audio353280_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; the persisted status is left unchanged until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    //
    // Intent creation methods
    //

    // Create an {@link Intent} to load a {@link Playlist} from a file into memory, whatever its age.
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio353280_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a playlist of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //
    // Static helper methods
    //

    // Read the current playlist status from memory
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// Mode 0 is private. The file name must stay identical to the one used in setStatus.
		SharedPreferences prefs = context.getSharedPreferences(ACTION_BASE.substring(0, ACTION_BASE.length() - 1), 0);

		if (null != prefs && prefs.contains("STATUS")) {
            // valueOf throws if the stored name is not a PlaylistStatus constant, so renaming a
            // constant breaks reading of a status persisted before the rename.
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
        return playlistStatus;
	}

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    // Set the current playlist.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Save a playlist to a file (in a background handler thread).
    private void savePlaylist(Playlist playlist, String filename) {
        
        boolean failed = false;
        
        // If we have a playlist and a valid filename
        if (null != playlist && null != filename && !"".equals(filename)) {
            // Save the playlist
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onStartCommand and onDestroy can reach it. onDestroy does not
            // cancel it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (null != loader) {
                // Save the playlist to a file
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    failed = true;
                }
            }
        } else {
            // A null playlist, a null filename or an empty filename all end as ERROR_SAVING with
            // an error broadcast.
            failed = true;
            setStatus(PlaylistStatus.ERROR_SAVING);
        }
        
        if (failed) {
            // broadcastError reports the status field, so ERROR_SAVING has to be set before this
            // call.
            broadcastError(filename, null);
        }
    }
    
    // Store a new status.
    private void setStatus(PlaylistStatus status) {
        // Write the status to memory
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(ACTION_BASE.substring(0, ACTION_BASE.length() - 1), 0);
		if (null != prefs) {
    		SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // commit() writes synchronously, so a readStatus call after this returns sees the
                // new value.
                editor.putString("STATUS", status.name());
        		editor.commit();
            }
        }
    }

    // Broadcast an error with the current status and an optional filename and playlist ID
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is never null, because the constructor sets it before any intent is handled.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    // Attempt to load a playlist. If the maximum age is > 0, a newly loaded playlist is only returned if
    // it is newer than the maximum age.
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if (null != loader) {
            try {
                // Captured before loading, so the time spent loading is not counted in the
                // playlist's age.
                long nowMillisecs = System.currentTimeMillis();
                
                loader.load(this, filename);
                
                // A file that is no playlist is ERROR_LOADING. onHandleIntent sets
                // CANCELLED_LOADING when the loader reports a cancelled load.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // The load was cancelled or the file was no playlist, so nothing is returned
                    playlist = null;
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // If we are only interested in more recent playlists, check how old this one is
                    long ageInMillic = nowMillisecs - loader.timestamp;
                    // Example: with the 86,400,000 ms default, a timestamp 90,000,000 ms old is
                    // STALE. A timestamp in the future gives a negative age and is STALE too.
                    if (maxAgeMilliSecs > 0 && (ageInMillic < 0 || ageInMillic > maxAgeMilliSecs)) {
                        // If the playlist is too old, pretend that we could not load a playlist
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Else return the new playlist
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // The audio service is told only about fresh playlists, and before any
                        // broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }               
                
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the IOException catch.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    //
    // @-overridden methods
    //

    // On creation
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this object, so nothing can broadcast before
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    };

    // On destruction
    @Override
    public void onDestroy() {
        // Stop any loading, parsing or expanding that is still going on
        if (status != PlaylistStatus.SAVING) {
            // While the status is SAVING the loader is not cancelled, so a save in progress runs
            // to completion.
            if (null != loader && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    };

    // This method is invoked on the worker thread with a request to process.
    // Only one Intent is processed at a time, but the processing happens on a
    // worker thread that runs independently from other application logic.
    // So, if this code takes a long time, it will hold up other requests to
    // the same IntentService, but it will not hold up anything else.
    // When all requests have been handled, the IntentService stops itself.
    @Override
    protected void onHandleIntent(Intent intent) {

        if (null != intent) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so readStatus and isLoadingOrExpanding report the load while it
                // runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, loads are limited to the 24-hour default. createLoadIntent
                // always passes 0 instead.
                final long maxAgeMillicSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist if it's not too old and if it actually got loaded and parsed
                    // and if we haven't got the cancel flag set
                    Playlist playlist = loadPlaylist(filename, maxAgeMillicSecs);
                    // expander may be left over from an earlier EXPAND handled by this instance,
                    // and its cancelled state also counts here.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        // Report the cancellation
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == playlist) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, the last also when the file could not be read as a playlist.
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(loadIntent);
                    } else {
                        // Broadcast a playlist loaded message
                        if (null != playlist) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Copy the playlist to the static instance of the playlist manager
                            currentPlaylist = playlist;

                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, because the static field can be replaced by setCurrentPlaylist
                // while this intent runs.
                Playlist sourcePlaylist = currentPlaylist;
                if (null != sourcePlaylist) { 
                    Playlist playlist = null;
                    String playlistId = sourcePlaylist.id;
                    
                    // All four resource ids must be supplied. 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int fileList = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleList = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsList = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeList = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set it reaches
                    // savePlaylist and ends as ERROR_SAVING.
                    final boolean shouldSavePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (null != res) {
                            // Stored in the field so a CANCEL arriving through onStartCommand can
                            // stop the expansion midway.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            
                            if (null != expander) {
                                String[] filesArray = res.getStringArray(fileList);
                                String[] titlesArray = res.getStringArray(titleList);
                                String[] descriptionsArray = res.getStringArray(descriptionsList);
                                String[] typesArray = res.getStringArray(typeList);
                                
                                // The constructor takes only the id and name, so the remaining
                                // metadata is copied over by hand.
                                expander.baseUrl = sourcePlaylist.baseUrl;
                                expander.metadataUrl = sourcePlaylist.metadataUrl;
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;

                                playlist = expander.expand(
                                        filesArray, titlesArray, descriptionsArray, typesArray).build();
                            }
                        }
                    }
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (null != playlist) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service receives the source playlist, and it does so
                            // before currentPlaylist is replaced by the expanded one.
                            AudioService.onPlaylistExpanded(sourcePlaylist);

                            // Broadcast a playlist expanded message
                            if (null != playlist) {
                                Intent loadIntent = new Intent();
                                loadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Copy the playlist to the static instance of the playlist manager
                                currentPlaylist = playlist;

                                loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(loadIntent);
                            }
                            // Saving runs after the broadcast and moves the persisted status on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (shouldSavePlaylist) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // onStartCommand runs on the main thread, so a cancel takes effect at once instead of
        // waiting behind the intent being handled.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // Stopping also runs onDestroy, which repeats the loader and expander cancellation.
            stopSelf();
        }
        
        // super still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work without a running instance. A status
	 * left at LOADING or EXPANDING stays until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}

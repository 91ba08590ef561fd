/*
 * Runs a background intent service that loads, expands and saves one process-wide playlist, and
 * reports each outcome by local broadcast. Requests arrive as intents whose action is the shared
 * prefix plus LOAD, EXPAND, SAVE or CANCEL. IntentService runs LOAD, EXPAND and SAVE one at a time
 * on its worker thread, while CANCEL acts at once in onStartCommand by raising a flag and
 * cancelling the current loader and expander. Every step records a status both in a field and in
 * private shared preferences, so the static queries can read progress from any context. A
 * successful load or expand replaces the static current playlist, which SAVE later writes out.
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

public class Audio353275_PlaylistManager extends IntentService {

    /**
     * Every action string is this prefix plus a suffix such as "action.LOAD", and onHandleIntent
     * and onStartCommand compare against the same concatenation. The extra keys and broadcast
     * actions use their own fixed strings, not this prefix.
     */
    public static String getActionPrefix() {
        return "com.torvilia.nehakakkar.Audio353275.PlaylistManager.";
    }

    /**
     * Static, so it outlives one service instance. onPlaylistLoaded and onPlaylistExpanded write
     * it on the worker thread, and the EXPAND and SAVE handling reads it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio353275_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Passing 0 as max age turns off the staleness check in loadPlaylist, which only runs when
     * maxAgeMillis > 0. A LOAD intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String playlistDataFilename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio353275_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistDataFilename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Keys shared by request intents and outgoing broadcasts, so receivers must read extras with
     * these exact strings.
     */
    private static final String EXTRA_STATUS = "com.torvilia.nehakakkar.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.torvilia.nehakakkar.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torvilia.nehakakkar.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torvilia.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torvilia.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.torvilia.nehakakkar.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE = "com.torvilia.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torvilia.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_ERROR = "com.torvilia.nehakakkar.Audio353275.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.torvilia.nehakakkar.Audio353275.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torvilia.nehakakkar.Audio353275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.torvilia.nehakakkar.Audio353275.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.torvilia.nehakakkar.Audio353275.PlaylistManager.broadcast.PLAYLIST_EXPANDED";


    /**
     * Reads the status that setStatus last wrote to the same preferences file, and returns UNKNOWN
     * if nothing was stored. A stored name that matches no PlaylistStatus constant would make
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.torvilia.nehakakkar.Audio353275.PlaylistManager", MODE_PRIVATE);
        if (null != sp && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * status mirrors the last value passed to setStatus, and broadcasts copy it. storage and
     * expander hold the helpers of the current or last job, so onStartCommand and onDestroy can
     * cancel them from the main thread. volatile makes those cross-thread writes visible.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL request. For this instance, later LOADs then end as
     * CANCELLED_LOADING, and later EXPANDs with a current playlist end as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager manager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio353275_PlaylistManager() {
        super("Audio353275_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here and used by every broadcast. onHandleIntent runs only after onCreate,
        // so manager is already set.
        manager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status goes to LOADING first. loadPlaylist then sets FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING, and this branch chooses which broadcast to send.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistDataFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86,400,000 ms (24*60*60*1000) default applies only when the extra is absent;
                // createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, (24 * 60 * 60 * 1000));
                // A null or empty filename fails before any file access. broadcastError includes
                // the filename extra only when it is non-null, so "" is sent but null is not.
                if ((null == playlistDataFilename) || ("".equals(playlistDataFilename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistDataFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistDataFilename, maxAgeMillis);
                    // Cancellation is checked after loading, so a load that completed before
                    // CANCEL arrived still reports cancelled rather than loaded.
                    if (cancelled
                            || ((null != storage) && (storage.isCancelled()))
                            || ((null != expander) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistDataFilename, null);
                    } else {
                        // A null playlist here means stale, missing or failed data.
                        // PLAYLIST_NOT_LOADED carries the status loadPlaylist set, for example
                        // STALE, so receivers can tell these cases apart.
                        if (null != playlist) {
                            onPlaylistLoaded(playlist, playlistDataFilename);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistDataFilename);
                            manager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Fills the current playlist with tracks taken from four string-array resources
                // whose ids arrive as extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Audio353275_PlaylistManager.currentPlaylist;
                if (null != currentPlaylist) {
                    String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistDataFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a filename that is not "". A null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistDataFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A CANCEL that arrived earlier stops the job before any resources are read,
                    // and the error broadcast carries the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (null != currentPlaylist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The expander copies the current playlist's id, name and four folder
                            // fields. expand takes the four arrays, and build returns a separate
                            // Playlist object.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (null != expander) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.sourceFolder = currentPlaylist.sourceFolder;
                                expander.descriptionFolder = currentPlaylist.descriptionFolder;
                                expander.titleFolder = currentPlaylist.titleFolder;
                                expander.trackTypeFolder = currentPlaylist.trackTypeFolder;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If onStartCommand cancelled the expander while expand ran, the job reports
                    // cancelled and does not use the built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (null != playlist) {
                            // Order: status becomes EXPANDED, then AudioService receives the
                            // pre-expansion playlist captured earlier. onPlaylistExpanded then
                            // makes the new one current and broadcasts, and finally the optional
                            // save writes the new playlist.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            if (null != playlist) {
                                this.onPlaylistExpanded(playlist);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, playlistDataFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There is no loaded playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Writes whatever the static current playlist is at this moment. savePlaylist
                // reports ERROR_SAVING if none is loaded or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                String playlistDataFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, playlistDataFilename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * The playlist becomes current before the broadcast is sent, so a PLAYLIST_LOADED receiver
     * already sees it through getCurrentPlaylist.
     */
    private void onPlaylistLoaded(Playlist playlist, String playlistDataFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, playlistDataFilename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        manager.sendBroadcast(intent);
    }

    /**
     * Sets the current playlist first, even when it is null, but broadcasts only for a non-null
     * playlist.
     */
    private void onPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        if (null != playlist) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            manager.sendBroadcast(intent);
        }
    }

    /**
     * Returns a playlist only when the stored data loaded without cancellation or failure and is
     * fresh enough. Age is now minus the stored timestamp. With maxAgeMillis 86,400,000, a
     * 25-hour-old timestamp gives 90,000,000, which is stale, and a future timestamp gives a
     * negative age, also stale. With 0 the age test is skipped. A load that was cancelled without
     * failing returns null and leaves status at LOADING.
     */
    private Playlist loadPlaylist(String playlistDataFilename, long maxAgeMillis) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (null != storage) {
            try {
                // Sampled before load, so age is measured from when loading began.
                long now = System.currentTimeMillis();
                storage.load(this, playlistDataFilename);
                if ((!storage.isCancelled()) && (!storage.hasFailed())) {
                    long age = now - storage.timestamp;
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise storage
     * becomes a loader wrapping the playlist, so a CANCEL now targets this write. Success sets
     * SAVED and broadcasts PLAYLIST_SAVED with the filename. An IOException sets ERROR_SAVING and
     * sends an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistDataFilename) {
        if ((null == playlist) || (null == playlistDataFilename) || ("".equals(playlistDataFilename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistDataFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (null != storage) {
                try {
                    storage.save(this, playlistDataFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    if (false) throw new IOException();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, playlistDataFilename);
                    manager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistDataFilename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((null != intent) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (null != storage) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so the write continues. Otherwise a
        // running or pending loader and expander are marked cancelled.
        if ((status != PlaylistStatus.SAVING)
                && (null != storage)
                && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((null != expander)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit writes synchronously, so getStatus in any context sees the new value once this
     * returns. Callers set the status before broadcastError, because broadcasts copy the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.torvilia.nehakakkar.Audio353275.PlaylistManager", MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor editor = sp.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and id are added only when non-null, so receivers must treat both extras as
     * optional.
     */
    private void broadcastError(String playlistDataFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != playlistDataFilename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistDataFilename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        manager.sendBroadcast(broadcastIntent);
    }


    /**
     * Reads the persisted status, which stays as last written after the service stops. For
     * example, a service destroyed mid-expand leaves EXPANDING, and this keeps returning true
     * until another setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True during LOADING or EXPANDING; any other stored status, including UNKNOWN, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True during SAVING or EXPANDING, the two states in which the current playlist is being read
     * or replaced.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}

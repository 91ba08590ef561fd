/*
 * An IntentService that loads, expands and saves playlists on its worker thread, recording each
 * step as a PlaylistStatus in SharedPreferences and reporting outcomes through local broadcasts.
 * onHandleIntent dispatches on the intent action. LOAD reads a file through
 * Playlist.PlaylistLoader, EXPAND builds a longer playlist from string-array resources with
 * Playlist.PlaylistExpander, and SAVE writes the current playlist back through a loader. The
 * static currentPlaylist links these actions: LOAD and EXPAND replace it on success, and EXPAND
 * and SAVE read it. CANCEL is handled in onStartCommand on the main thread, setting flags and
 * loader/expander state that the worker checks after each long step.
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

public class Audio353541_PlaylistManager extends IntentService
{
    private static final String EXTRA_PREFIX = "com.torvilia.nehakakkar.PlaylistManager.extra.";

    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE work on whatever was
     * stored here by an earlier LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_PREFIX = "com.torvilia.nehakakkar.Audio353541.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String NAME  = "com.torvilia.nehakakkar.Audio353541.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read it,
     * so setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * age limit is positive; without this extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context ctx, String fn) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio353541_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fn);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the loaded playlist, or null after recording why. Age is the load start time minus
     * the loader's timestamp; for example, with a limit of 86,400,000 ms and a timestamp
     * 90,000,000 ms before the start, the age exceeds the limit and the result is STALE. A
     * negative age, meaning a timestamp after the start, is also treated as stale. A load that was
     * cancelled but did not fail leaves the status at LOADING for the caller to handle.
     */
    private Playlist loadPlaylist(String fn, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long loadStartTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, fn);

                // check if loaded OK
                boolean loadCancelled = playlistLoader.isCancelled() || playlistLoader.hasFailed();
                if (!loadCancelled) {
                    long loadedAgeMillis = loadStartTimeMillis - playlistLoader.timestamp;
                    if ((maxAgeMillis > 0L) && ((loadedAgeMillis < 0L) || (loadedAgeMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    Playlist pl = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears about the playlist here, before onHandleIntent checks for
                    // cancellation and broadcasts.
                    AudioService.onPlaylistLoaded(pl);

                    return pl;
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = wrapper.getSharedPreferences(NAME, MODE_PRIVATE);
        if (null != sp) {
            // check that we have saved the values
            if (sp.contains(PREF_STATUS))
            {
                String statusName = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }

        return result;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both checks are true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING)
          || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING)
          || (status == PlaylistStatus.EXPANDING);
    }

    public Audio353541_PlaylistManager() {
        super("Audio353541_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast path uses this manager; onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress its loader is left alone, but an expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is one day, 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000L * 60L * 60L * 24L));

                // A null or empty filename fails at once with ERROR_LOADING, and the broadcast
                // carries no filename when it is null.
                if ((fn == null) || ("".equals(fn))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fn, null);
                    return;
                }

                Playlist pl = loadPlaylist(fn, maxAgeMillis);
                // Cancellation wins even when pl was loaded: AudioService has already been
                // notified, but currentPlaylist is not replaced and CANCELLED_LOADING is
                // broadcast.
                if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fn, null);
                    return;
                }

                if (pl != null) {
                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is updated before the broadcast so receivers calling
                        // getCurrentPlaylist see the new one.
                        setCurrentPlaylist(pl);
                        broadcastIntent.putExtra(EXTRA_FILENAME, fn);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status extra names the reason set by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fn);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = getCurrentPlaylist();
                final String plId = (pl != null) ? pl.id : null;

                Playlist exPl = null;
                if (pl != null) {
                    // All four array IDs default to 0; Resources.getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, so callers must
                    // supply real ones.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fn = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fn)
                      && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander keeps the current playlist's id and name, and the next
                            // lines copy its description, artwork, author and language.
                            playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                playlistExpander.description = pl.description;
                                playlistExpander.artworkUrl = pl.artworkUrl;
                                playlistExpander.author = pl.author;
                                playlistExpander.language = pl.language;

                                exPl = playlistExpander
                                  .expand(files, titles, descriptions, trackTypes)
                                  .build();
                            }
                        }
                    }

                    // Checked after build, so a cancel arriving during expansion discards exPl and
                    // the current playlist stays unexpanded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                        return;
                    }

                    if (exPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist as it was before expansion, not exPl.
                        AudioService.onPlaylistExpanded(pl);

                        if (exPl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // exPl replaces the current playlist before the broadcast, and it is
                            // exPl that gets saved below.
                            setCurrentPlaylist(exPl);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, exPl.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and each
                        // step is persisted.
                        if (saveAfterExpanding) {
                            savePlaylist(exPl, fn);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                } else {
                    // With no current playlist there is nothing to expand; the error broadcast
                    // then carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded before any validation; savePlaylist overwrites it with
                // ERROR_SAVING or SAVED.
                setStatus(PlaylistStatus.SAVING);

                Playlist pl = getCurrentPlaylist();
                String fn = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(pl, fn);
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename, otherwise wraps the playlist in a fresh
     * loader and writes it. The loader is stored in the field, so onStartCommand can mark it
     * cancelled, and onDestroy deliberately skips it while the status is SAVING.
     */
    private void savePlaylist(Playlist pl, String fn)
    {
        if ((pl == null) || (fn == null) || "".equals(fn)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fn, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(pl);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fn);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fn);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fn, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so readStatus called from another component right after sees
     * the new value; a failed commit is ignored.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences sp = getSharedPreferences(NAME, MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor ed = sp.edit();

            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the status currently held in the field, so callers set it first; filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String fn, String plId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (fn != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fn);
        }
        if (plId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

}

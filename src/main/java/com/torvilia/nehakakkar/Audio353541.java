package com.torvilia.nehakakkar;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and receives row taps and row
 * context-menu requests from AudioListAdapter through the two adapter interfaces.
 */
public class Audio353541 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo only while it is still -1, and the
     * value is passed to AppInfo.getLabel when a share message needs a fallback.
     */
    int accentColor = -1;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The list this screen shows. Broadcast handlers replace it as a whole, and it is compared
     * with the service's list through isSamePlaylist to decide whether these controls act on the
     * playing list.
     */
    private Playlist playlist;
    /**
     * Ringtone action waiting for a permission answer: 1 ringtone, 2 notification sound, 3 alarm
     * sound; -1 means none. It is also used as the permission request code.
     */
    private int pendingRequest = -1;
    /**
     * Track index that belongs to pendingRequest; -1 when nothing waits. Both are cleared together
     * after every grant, refusal or cancel.
     */
    private int pendingTrack = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private MenuItem refreshItem;
    /**
     * Set when the audio binding connects and cleared only in onDestroy, so a disconnect leaves
     * the old reference in place while serviceBound turns false.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the playlist comes through the playlist manager instead of being built in place;
     * it decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Requests that the first track be played once both a playlist and the service are available;
     * cleared after one attempt.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; it is used
     * once, by whichever of onServiceConnected or refreshPlaylistAdapter runs with both the list
     * and the service present.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the refresh spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later; it is saved across recreation.
     */
    private boolean progressActive;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so quick mode toggles replace the visible text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and time labels, recomputed by applyThemeColors; secondaryColor is
     * the dimmer tint for inactive shuffle and repeat icons.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between connect and disconnect; bindingInProgress is set before
     * bindService so onStart does not bind twice while the first connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Last text given to setTrackTitle, kept even when the view is absent so it survives
     * recreation through the saved bundle.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Shows the share action as a toolbar icon; when false, onCreateOptionsMenu removes the item.
     */
    private boolean showShareAction = true;
    /**
     * These four flags gate both whether the context menu offers ringtone, notification, alarm and
     * share entries and whether a selected entry is acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private static boolean enabled = true;
    /**
     * True while track info dialog 2 is on screen; its OK button and cancel both clear it, and it
     * is saved so the dialog can be restored.
     */
    boolean showingTrackInfo;
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog, read back from the view on save and applied again
     * after the description is set.
     */
    int infoScrollY;
    /**
     * The six trackInfo fields hold the texts dialog 2 displays; fillTrackInfo writes them,
     * onPrepareDialog reads them, and all are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. Non-null means progress dialog 3 is meant to be up; it
     * is saved as a parcelable, and onCreate uses it to load the playlist with no maximum age.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    BaseInfoTask infoTask;
    /**
     * Blink phase of the current-time label, flipped on every blinker tick.
     */
    private boolean titleVisible = false;
    /**
     * Created when the activity object is built, on the main thread, so posted runnables run on
     * the UI thread; used to change dialogs outside onPrepareDialog.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Each tick shows the time label when titleVisible is true and hides it otherwise, then flips
     * the flag, so successive ticks alternate visible and invisible; this is used while playback
     * is paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * URI of a status page recorded as bad; a live-stream info request for the same URI skips the
     * HTML lookup. Saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * One checker shared by all instances, used to decide whether the parent screen can be
     * reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private AudioCacheService cacheService;
    /**
     * True from cache connection until disconnect or onStop's unbind; it gates a new cache bind in
     * onStart.
     */
    private boolean cacheBound;
    /**
     * Background reconciliation started on every cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheLoadTask progressTracker;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio353541_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared ParentChecker for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchDarkRgb, int swatchLightRgb) {
        // -1 means no dark swatch; the toolbar colour and the colour of the music controls bar are
        // then left as they are.
        if (swatchDarkRgb != -1) {
            toolbarColor = swatchDarkRgb;
            LinearLayout colorPart = (LinearLayout) findViewById(R.id.music_controls);

            if (colorPart != null)
                colorPart.setBackgroundColor(toolbarColor);
        }

        // The light swatch goes to applyThemeColors; when it is -1 the controls fall back to the
        // toolbar theme's text colour.
        applyThemeColors(swatchLightRgb);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is taken from the binder's serviceRef; everything after this
            // reads the new reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Called after audioService is set so the seek bar, times and play/pause buttons
            // reflect the service's current state.
            updateSeekBar();

            // A service already paused when the activity binds starts the time label blinking, as
            // a Paused broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A service with no list, or an empty one, is given this screen's list; autostart
                // is turned off so handing it over does not start playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    AudioListAdapter rvAdapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (rvAdapter != null)
                        rvAdapter.setPlaylist(serviceList);
                }

                // Example: the launching intent asked for track 3. With the service stopped, track
                // 3 plays; paused on another list, track 3 plays; paused on this list, or playing,
                // nothing changes. Either way the request is consumed.
                if (autoPlayTrack >= 0) {
                    // As when the playlist arrives later, ongoing playback is never interrupted.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed last because getShuffleMode and getRepeatMode can fall back
            // on the service when preferences are unavailable.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Entries from the shared cache file are merged in first, then this screen's own cache
            // file is set for later writes.
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCacheFile("Audio353541_cache.dat");
            // The cache entries are brought in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio353541.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // progressTracker is dropped with the binding.
            cacheBound = false;
            progressTracker = null;
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "Band", year "1999" with
     * no album gives "Song (Band, 1999)"; a stream item then gets " " and its URI appended. With
     * no title the URI alone is used, and a null item gives an empty string. The result is always
     * passed through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String s = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                boolean haveArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean haveAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean haveYear = audioItem.year != null && audioItem.year.length() > 0;

                // With title only, no brackets are added; otherwise the bracket holds the present
                // fields in artist, album, year order, separated by ", ".
                if (!haveArtist && !haveAlbum && !haveYear) {
                    s = audioItem.title;
                } else {
                    s = audioItem.title + " (";

                    if (haveArtist) {
                        s = s + audioItem.artist;

                        if (haveAlbum)
                            s = s + ", " + audioItem.album;

                        if (haveYear)
                            s = s + ", " + audioItem.year;
                    } else if (haveAlbum) {
                        s = s + audioItem.album;

                        if (haveYear)
                            s = s + ", " + audioItem.year;
                    } else if (haveYear) {
                        s = s + audioItem.year;
                    }

                    s = s + ")";
                }

                if (audioItem.isStream()) {
                    if (s.length() > 0)
                        s += " ";

                    s += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                s = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Negative positions are ignored; any other position is played through playTrackAt.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0)
            return;

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses its group id as the action code and the row position as the item id, which
     * onContextItemSelected decodes. Group 6 is track info; 1 to 4 are ringtone, notification,
     * alarm and share; AudioListAdapter.addTrackActions adds further entries, given whether the
     * services are bound and whether this row is the playing track.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is offered only on a device with a phone radio.
            if (ringtoneMenuEnabled && isPhoneAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            AudioListAdapter.addTrackActions(menu, position, audioItem, audioService != null, cacheService != null,
                    isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // Back from the system write-settings page with access granted, the stored ringtone
            // request is retried through the storage permission step; without access it is
            // dropped.
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrack != -1)
                    requestSetRingtone(pendingRequest, pendingTrack);
            } else {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the service this list, resets its retry count and sends the play action
            // for the list's current index, or 0 with no list, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.torvilia.nehakakkar.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous is the service's job; otherwise only
                // the local cursor moves and rows are redrawn so the highlight follows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter rva = recyclerView.getAdapter();

                    if (rva != null)
                        rva.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                // Next mirrors previous, moving the local cursor with the MANUAL advance reason
                // when the service is playing some other list.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter rva = recyclerView.getAdapter();

                    if (rva != null)
                        rva.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // step with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The type and track are stored before any prompt so the permission callbacks can finish the
     * request. With storage access already granted, type 3 is mapped to ringtone type 4 for the
     * alarm sound and the pending values are cleared. Without it, a rationale dialog or the system
     * prompt is shown, using the type as the request code.
     */
    private void requestSetRingtone(int type, int trackIndex) {
        pendingRequest = type;
        pendingTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type (1 to 3), which
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio353541.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Example: type 1 sets a ringtone (1), type 2 a notification sound (2), type 3 an
            // alarm sound (4); any other type does nothing but still clears the pending values.
            switch (type) {
                case 1:
                    setRingtoneFromItem(trackIndex, 1);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, 2);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, 4);
                    break;
                default:
                    break;
            }

            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set when the menu was built; -1 marks an item this
        // class did not add.
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();

        switch (group) {
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup
                        // for pendingItem, and the result later opens dialog 2.
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1:
                if (ringtoneMenuEnabled) {
                    // Setting a ringtone type needs write-settings access first; without it the
                    // user is sent to the system page, and onActivityResult resumes the request.
                    if (canWriteSettings()) {
                        requestSetRingtone(1, position);
                        return true;
                    }

                    requestWriteSettingsPermission(1, position);
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, position);
                        return true;
                    }

                    requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, position);
                        return true;
                    }

                    requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;
            // Share builds the same text as the now-playing share for the chosen row; failures
            // show a toast and fall through to the final return.
            case 4: {
                if (!shareMenuEnabled)
                    break;

                Intent intent = null;

                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        String msg = getNowPlayingText(audioItem);

                        if (msg.length() == 0)
                            msg = getString(R.string.listening_to,
                                    AppInfo.getLabel(this, accentColor));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                    } else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }

                break;
            }
            // Download and play: a play intent for this row, with playlist id, manager prefix,
            // title and a pending intent that reloads the playlist file, is wrapped in a
            // PendingIntent given to the cache service so playback can start once the file is
            // downloaded. Live streams and items that are not downloadable are not offered this.
            case 11: {
                // download and play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code because PendingIntents that
                        // differ only in extras are treated as the same one.
                        int requestCode = NotificationIds.nextId();
                        Playlist currentList = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.torvilia.nehakakkar.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.torvilia.nehakakkar.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE", 0);

                        if (currentList != null)
                            playIntent.putExtra("com.torvilia.nehakakkar.extra.PLAYLIST_ID",
                                    currentList.id);

                        playIntent.putExtra("com.torvilia.nehakakkar.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio353541_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.torvilia.nehakakkar.extra.TITLE", title);

                        Intent loadIntent = Audio353541_PlaylistManager.createLoadIntent(this,
                                "Audio353541_playlist.json");
                        playIntent.putExtra("com.torvilia.nehakakkar.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(),
                                        loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);

                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service takes the job directly; otherwise the cache
                        // service is started with the DOWNLOAD action and the same URI and
                        // autoplay intent as extras.
                        if (cacheService != null)
                            cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                        else {
                            Intent startIntent = new Intent("com.torvilia.nehakakkar.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.torvilia.nehakakkar.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.torvilia.nehakakkar.extra.AUTOPLAY", true);
                            startIntent.putExtra("com.torvilia.nehakakkar.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(startIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Download to the cache only, with autoplay off; it goes through the bound service
            // when there is one and otherwise through a started DOWNLOAD intent.
            case 12: {
                // download to cache
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }

                        Intent startIntent = new Intent("com.torvilia.nehakakkar.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra("com.torvilia.nehakakkar.extra.FROM_URI", audioItem.uri);
                        startIntent.putExtra("com.torvilia.nehakakkar.extra.AUTOPLAY", false);
                        startService(startIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; without it the menu item falls
            // through as handled.
            case 13: {
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when this row is the current track of the list the service
            // is playing.
            case 16:
                if (audioService != null && this.playlist != null) {
                    if (isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null) {
                    if (isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Rewind: on the row the service is playing, playback seeks to 0 and the stored cache
            // position is cleared too; on any other row only the cache position is set to 0. Rows
            // are redrawn so shown progress changes.
            case 18: {
                // rewind to start
                if (audioService != null && this.playlist != null) {
                    boolean rewound = false;

                    if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setPosition(this.playlist.getUri(position), 0);

                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(this.playlist.getUri(position), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Delete the cached file, through the bound cache service or a started DELETE intent.
            case 19: {
                // delete cached file
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                            return true;
                        }

                        Intent startIntent = new Intent("com.torvilia.nehakakkar.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra("com.torvilia.nehakakkar.extra.FROM_URI", audioItem.uri);
                        startService(startIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Cases that break fall here and report the item as handled even when no action ran.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio353541_activity_title);
        // The controls bar is a ViewStub; NO_ID keeps the inflated layout's own id, and the stub
        // is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
        // can skip relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean statusDialogShowing = false;

        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

        // Values from a previous instance are restored before the playlist is loaded, since the
        // dialog state decides the maximum age passed to loadPlaylist.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                statusDialogShowing = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            progressActive = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The autoplay index is read from the launching intent on every creation, including
            // after rotation.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A loading manager is already working on the list, so nothing is loaded here. On a
        // fresh start the expandable flag is recomputed; after a recreate the bundle values
        // stand. An expanding manager is shown by the spinner.
        if (Audio353541_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio353541_track_types,
                        R.array.Audio353541_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio353541_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio353541_track_types,
                    R.array.Audio353541_track_files);

            // An expandable list is fetched through the manager: a maximum age of 0 while a
            // track-info dialog is being restored, otherwise one day (86,400,000 ms). Its LOADED
            // or NOT_LOADED broadcast then supplies or expands the list.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(statusDialogShowing || showingTrackInfo ?
                        0L :
                        86400000L);
            } else {
                // A fixed list is built at once from the four resource arrays, with the stored
                // shuffle and repeat modes and the class name as id, then put into the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio353541/playlist_824022_681005_353541";
                expander = expander.fromResources(this,
                        R.array.Audio353541_track_files,
                        R.array.Audio353541_track_titles,
                        R.array.Audio353541_track_descriptions,
                        R.array.Audio353541_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // Colours come from the theme until a toolbar swatch arrives through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are built once per id and reused; onPrepareDialog fills them on every show.
     * Dialog 2 shows track info, dialog 3 is the indeterminate progress shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // "getting track info" progress dialog
                ProgressDialog pds = new ProgressDialog(this);
                pds.setMessage(getString(R.string.getting_track_info));
                pds.setIndeterminate(true);
                pds.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the lookup, forgets the track and removes
                        // the dialog so the next showDialog(3) builds it again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pds;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable lists; a spinner asked for before the menu
        // existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressActive)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info lookup is cancelled so it does not post results to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        // The time label's blinking posts to the main looper until it is stopped.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Shuffle selections leave handled false, so the base class also sees them; repeat
        // selections count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Refresh saves the scroll position and state first, then asks the manager to expand
            // the list again.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String msg = "";

                // With a prepared service, the service's now-playing text is used unless it is
                // empty or equals the no_track string; stream items then get their URI appended.
                // Otherwise the local list's current item is used, and the app label is the last
                // fallback.
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String sn = audioService.getNowPlayingText();

                    if (sn != null && sn.length() > 0 &&
                            !sn.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, sn);

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null)
                        if (audioItem.isStream()) {
                            if (msg.length() > 0)
                                msg += " ";

                            msg += audioItem.uri;
                        }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    msg = getNowPlayingText(playlist.getCurrentItem());

                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppInfo.getLabel(this, accentColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
            default:
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first fully visible row and playback state are stored so the list reopens at the
        // same place.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the trackInfo fields on every show; each of artist, album,
        // year, stream status and description shows its heading, divider and text when the value
        // is non-empty and hides all three otherwise.
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (infoView != null) {
                        TextView textView;

                        textView = (TextView) infoView.findViewById(R.id.title_text);

                        if (textView != null) {
                            String s;

                            // An empty or null title shows the track_has_no_title string instead.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                s = trackInfoTitle;
                            else
                                s = getString(R.string.track_has_no_title);

                            textView.setText(s);
                        }

                        View headerElem = infoView.findViewById(R.id.artist_heading);
                        View lineElem = infoView.findViewById(R.id.artist_line);
                        textView = (TextView) infoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headerElem != null)
                                headerElem.setVisibility(View.VISIBLE);

                            if (lineElem != null)
                                lineElem.setVisibility(View.VISIBLE);

                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerElem != null)
                                headerElem.setVisibility(View.GONE);

                            if (lineElem != null)
                                lineElem.setVisibility(View.GONE);

                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headerElem = infoView.findViewById(R.id.album_heading);
                        lineElem = infoView.findViewById(R.id.album_line);
                        textView = (TextView) infoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headerElem != null)
                                headerElem.setVisibility(View.VISIBLE);

                            if (lineElem != null)
                                lineElem.setVisibility(View.VISIBLE);

                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerElem != null)
                                headerElem.setVisibility(View.GONE);

                            if (lineElem != null)
                                lineElem.setVisibility(View.GONE);

                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headerElem = infoView.findViewById(R.id.year_heading);
                        lineElem = infoView.findViewById(R.id.year_line);
                        textView = (TextView) infoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headerElem != null)
                                headerElem.setVisibility(View.VISIBLE);

                            if (lineElem != null)
                                lineElem.setVisibility(View.VISIBLE);

                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerElem != null)
                                headerElem.setVisibility(View.GONE);

                            if (lineElem != null)
                                lineElem.setVisibility(View.GONE);

                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headerElem = infoView.findViewById(R.id.shoutcast_heading);
                        lineElem = infoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) infoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headerElem != null)
                                headerElem.setVisibility(View.VISIBLE);

                            if (lineElem != null)
                                lineElem.setVisibility(View.VISIBLE);

                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerElem != null)
                                headerElem.setVisibility(View.GONE);

                            if (lineElem != null)
                                lineElem.setVisibility(View.GONE);

                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headerElem = infoView.findViewById(R.id.description_heading);
                        lineElem = infoView.findViewById(R.id.description_line);
                        textView = (TextView) infoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headerElem != null)
                                headerElem.setVisibility(View.VISIBLE);

                            if (lineElem != null)
                                lineElem.setVisibility(View.VISIBLE);

                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                ScrollView scrollView = (ScrollView) infoView.findViewById(
                                        R.id.scrollview);

                                if (scrollView != null) {
                                    // Scrolling is posted so it runs after the new text has been
                                    // laid out; scrolling sooner could be clamped to the old
                                    // content height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, Audio353541.this.infoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headerElem != null)
                                headerElem.setVisibility(View.GONE);

                            if (lineElem != null)
                                lineElem.setVisibility(View.GONE);

                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            // Dialog 3 starts the lookup matching the item: live streams use the HTML status page
            // task, assets are read through an asset file descriptor, anything else through
            // StreamInfoTask. Each result ends up in showTrackInfo or the failure callbacks.
            case 3: {
                final AudioItem audioItem = pendingItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A status page already recorded as bad is skipped, and the dialog opens
                        // with an empty metadata result.
                        if (hasChangedHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            HtmlMetadataTask htmlInfoTask = new HtmlMetadataTask(new Audio353541StatusPageListener(this, audioItem));
                            infoTask = htmlInfoTask;
                            htmlInfoTask.execute(new String[]{audioItem.uri});
                        } else
                            showTrackInfo(audioItem, DownloadResult.empty());

                        return;
                    }

                    pendingItem = audioItem;

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio353541TrackInfoCallback(this, audioItem),
                                new Audio353541NoTrackInfo(this, audioItem), new Audio353541TrackInfoFailed(this));
                        infoTask = assetInfoTask;

                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ?
                                    folder + "/" + fileName :
                                    fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        fillTrackInfo(audioItem, null);
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio353541TrackInfoCallback(this, audioItem),
                                new Audio353541NoTrackInfo(this, audioItem), new Audio353541TrackInfoFailed(this));
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                } else if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });

                break;
            }
            default:
                break;
        }
    }

    /**
     * Radio items in the shuffle and repeat submenus are checked to match the stored modes each
     * time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

            if (shuffleMenu != null) {
                int checkedModeId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    checkedModeId = R.id.shuffle_mode_off;
                else
                    checkedModeId = R.id.shuffle_mode_on;

                MenuItem item = shuffleMenu.findItem(checkedModeId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();

            if (repeatMenu != null) {
                int checkedModeId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedModeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatMenu.findItem(checkedModeId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type from requestSetRingtone; type 3 again becomes
        // ringtone type 4. A refusal does nothing, and pendingRequest and pendingTrack are cleared
        // for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrack, 1);

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrack, 2);

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrack, 4);

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequest = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are reloaded on return: a last status of EXPANDED re-expands,
        // SAVED reloads with a one-day maximum age, and other statuses leave the current list.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio353541_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track is saved only while set; its presence after restore means a lookup was
        // under way.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read from the view only while the dialog is showing;
        // otherwise the last stored offset is saved.
        if (showingTrackInfo) {
            if (infoView != null) {
                View scrollView = infoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read from preferences each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with the START action and player type 0; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;

            Intent startIntent = new Intent("com.torvilia.nehakakkar.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent("com.torvilia.nehakakkar.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.torvilia.nehakakkar.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.torvilia.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.torvilia.nehakakkar.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.torvilia.nehakakkar.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.torvilia.nehakakkar.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.torvilia.nehakakkar.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.torvilia.nehakakkar.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.torvilia.nehakakkar.Audio353541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.torvilia.nehakakkar.Audio353541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.torvilia.nehakakkar.Audio353541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.torvilia.nehakakkar.Audio353541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.torvilia.nehakakkar.Audio353541.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Runs with whatever service reference is held; the connection callback calls it again
        // once the binding completes.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written before the activity goes to the background, unless a
        // save or expansion is running.
        if (playlistExpandable && !Audio353541_PlaylistManager.isSaving(this))
            savePlaylist();

        // The cache sync task is cancelled so it stops touching cache state after the screen
        // leaves.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting both flags lets the next onStart bind again.
        // A binding still connecting, or one whose service died, is released too.
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the cached views forces fresh lookups; a null trackTitleView also makes the next
        // updateSeekBar fetch the service's now-playing text again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * One listener handles both OK and Cancel and tells them apart by the button id it receives.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * The type and track are stored before opening the system write-settings page for this
     * package; request code 50 is what onActivityResult checks to resume the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequest = type;
        pendingTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.torvilia.nehakakkar"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Pause is shown only when playback is running and the service plays this list; exactly one of
     * the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean p = false;

        if (playing && isPlayingThisPlaylist())
            p = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (p)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (p)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the service is bound, a local list exists and the service holds an equivalent
     * list; it does not check whether audio is actually running.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()))
            return true;
        else
            return false;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The primary colour is the swatch when given, else the toolbar theme's text colour when the
     * theme attribute resolves; the secondary colour is the theme's inactive variant of it. Play,
     * pause, previous, next, the title and both times get the primary colour; shuffle and repeat
     * get the secondary one.
     */
    private void applyThemeColors(int toolbarLightColor) {
        if (toolbarLightColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);

            if (themeId != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        } else
            primaryColor = toolbarLightColor;

        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);

        if (themeId != 0)
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId),
                    primaryColor);

        ImageView iv;
        iv = (ImageView) findViewById(R.id.play);

        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);

        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);

        if (tv != null)
            tv.setTextColor(primaryColor);

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null)
            tv.setTextColor(primaryColor);

        iv = (ImageView) findViewById(R.id.prev);

        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);

        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null)
            tv.setTextColor(primaryColor);
    }

    /**
     * statusText is updated even when the view is not found, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The local index is set first; the item is then read through the adapter, and the play
     * request goes out only when both that item and the service exist.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = audioListAdapter != null ?
                (AudioItem) audioListAdapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.torvilia.nehakakkar.extra.TRACK_INDEX",
                    trackIndex);
            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar take the new track's
            // text from the service.
            trackTitleView = null;

            // With no live binding, the same play intent is also used to bind; otherwise the seek
            // bar is refreshed right away.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else
                updateSeekBar();
        }
    }

    /**
     * Maps the ringtone types used by SetRingtoneService to labels: 1 ringtone, 2 notification
     * sound, 4 alarm sound; any other value throws IllegalArgumentException.
     */
    private int getRingtoneTypeResId(int type) {
        int resId;

        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return resId;
    }

    private String getRingtoneTypeName(int type) {
        return getString(getRingtoneTypeResId(type));
    }

    /**
     * External storage must be mounted, the index valid and the item not a live stream, and a
     * ringtone (type 1) also needs a phone radio. The item, playlist folder and type are then
     * given to SetRingtoneService; each failure shows its own toast.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;

                if (this.playlist.isValidIndex(trackIndex))
                    audioItem = this.playlist.getItem(trackIndex);

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == 1)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torvilia.nehakakkar.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.torvilia.nehakakkar.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra("com.torvilia.nehakakkar.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Shared by the mode getters and setters; the scroll position and playback state use
     * getPreferences, a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.torvilia.nehakakkar.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored name is turned back into the enum with valueOf, which throws on a name that is
     * not a constant. The fallback to playlist, service and SEQUENTIAL applies only when getPrefs
     * returns null, because getString returns the default when the key is absent.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dim colour; SHUFFLE keeps the current drawable and
     * uses the primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Setting SHUFFLE reshuffles the local list; the service's list is reshuffled as well unless
     * it already has the same order as the local one, or always when there is no local list. The
     * mode is then stored and the toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = audioService != null ?
                audioService.getPlaylist() :
                null;

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ?
                        !serviceList.hasSameOrder(playlist) :
                        true)
                    serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor spe = prefs.edit();

            if (spe != null) {
                spe.putString("PLAYLIST_MODE", shuffleMode.name());
                spe.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF uses the dim repeat icon, ONE_TRACK the repeat-one icon in the primary colour, and
     * ALL_TRACKS the repeat icon in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first so the running player sees the mode, then the local list, the
     * indicator and preferences follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor spe = prefs.edit();

            if (spe != null) {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list, then scrolls to the row
     * saved by savePlaylistState (0 when none).
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        Context context = this;
        AudioListAdapter.ContextMenuListener ctxMenuLstnr = this;
        AudioListAdapter.ItemClickListener itemClkLstnr = this;
        Playlist list = playlist;
        int rowResId = R.layout.audio_list_row_audio353541;

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new AudioListAdapter(context, itemClkLstnr,
                    ctxMenuLstnr, list, rowResId);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter rvAdapter = (AudioListAdapter)
                    recyclerView.getAdapter();

            if (rvAdapter != null)
                rvAdapter.setPlaylist(list);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Same autoplay rule as onServiceConnected, so whichever of the playlist and the service
        // arrives second starts the requested track. Playback already running, or paused on this
        // list, is left alone.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList))
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList))
                    playTrackAt(0);

                autoPlayPending = false;
            }
        }
    }

    /**
     * The first fully visible row is stored, with -1 (no row fully visible) stored as 0, together
     * with the list's playback state name and current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt("listIndex", index);

                    if (playlist != null) {
                        edit.putString("playerState",
                                playlist.playbackState.name());
                        edit.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Before API 23 (M) there is no runtime check for writing settings, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as having
     * one.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                return false;

        return true;
    }

    /**
     * With the refresh item present, the spinner view goes in now and progressActive is cleared;
     * otherwise progressActive records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean shouldSave = false;

        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        else
            shouldSave = true;

        progressActive = shouldSave;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);

        progressActive = false;
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stopping only happens when the time view has been found; the view is forced visible so it
     * does not stay hidden in the off phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * True only with a bound cache service and a non-empty name whose path, as the service maps
     * it, exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands the
     * list on the latter.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.torvilia.nehakakkar.Audio353541.PlaylistManager.action.LOAD",
                null,
                this,
                Audio353541_PlaylistManager.class);
        intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME", "Audio353541_playlist.json");
        intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The template playlist is stored in the manager before the service starts, so it is in place
     * when the expand action is handled; the four resource arrays supply the tracks. The spinner
     * stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.torvilia.nehakakkar.Audio353541.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio353541_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio353541/playlist_824022_681005_353541";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio353541_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio353541_track_files);
        intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio353541_track_titles);
        intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio353541_track_descriptions);
        intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio353541_track_types);
        intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME", "Audio353541_playlist.json");
        intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The seek bar is looked up on every call and disabled, without further work, unless the
     * service plays this list.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist())
                seekBar.setEnabled(true);
            else {
                seekBar.setEnabled(false);
                return;
            }

            // For a prepared track the bar's maximum is the duration and its progress the current
            // position; a position or duration of -1 shows "0:00". While playing, progressUpdater
            // is scheduled one second later.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getCurrentPosition();
                String pos;

                if (position != -1) {
                    seekBar.setProgress(position);
                    pos = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    pos = "0:00";
                }

                setCurrentTimeText(pos);
                int duration = audioService.getDuration();
                pos = duration != -1 ?
                        TimeFormatter.format(duration) :
                        "0:00";
                setTotalTimeText(pos);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else
                seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean fromUser) {
                    // Only user drags seek, and only while the service plays this list; the time
                    // label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager saves whatever list is stored in it, so the current list is stored before the
     * service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.torvilia.nehakakkar.Audio353541.PlaylistManager.action.SAVE",
                null,
                this,
                Audio353541_PlaylistManager.class);
        intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME", "Audio353541_playlist.json");
        Audio353541_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected
     * when it plays an equivalent list.
     */
    private void syncServicePlaylist(Playlist newList) {
        // If the service already has a list that does not match ours but is the same playlist, the
        // service's current track is located in the new list: by the service's index when that
        // still points at the playing item, else by item, else by URI. The new list takes the
        // service's playback state and is then handed over. A service list for a different
        // playlist makes the method return without handing anything over.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.sync();

                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newList))
                        return;

                    int trackIndex = serviceList.getCurrentIndex();

                    if (trackIndex == -1 ||
                            !AudioItem.same(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            trackIndex = newList.indexOf(audioItem);

                            if (trackIndex == -1)
                                trackIndex = newList.indexOf(audioItem.uri);
                        } else
                            trackIndex = -1;
                    }

                    if (newList.isValidIndex(trackIndex))
                        newList.setCurrentIndex(trackIndex);
                }

                newList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing; a pause or stop, or a seek
     * bar nulled in onStop, ends the loop until updateSeekBar schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Empty or null messages are ignored; otherwise the single reused toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True for any non-null URI other than the one recorded as bad.
     */
    private boolean hasChangedHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * With real metadata, the title becomes the item title, a blank line and the stream title
     * (just the item title if the stream title is empty), and the status block lists online or
     * offline (status != 0 is online), current and unique listeners, peak, maximum and bitrate on
     * separate lines. Artist, album and year are always blanked and the description comes from the
     * item.
     */
    private void fillTrackInfo(AudioItem audioItem, DownloadResult result) {
        String shoutcastInfo;

        if (result != null && result != DownloadResult.empty()) {
            String delimiter = System.getProperty("line.separator");
            trackInfoTitle = result.getStreamTitle().length() > 0 ?
                    audioItem.title + delimiter + delimiter + result.getStreamTitle() :
                    audioItem.title;
            shoutcastInfo =
                    getString(result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            delimiter +
                            getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(result.currentListeners),
                                    Integer.valueOf(result.uniqueListeners)) +
                            delimiter +
                            getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(result.peakListeners)) +
                            delimiter +
                            getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(result.maxListeners)) +
                            delimiter +
                            getString(R.string.metadata_bitrate,
                                    Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /** The lookup is over: neither its task nor its track is kept. */
    void clearTrackInfoViews() {
        infoTask = null;
        pendingItem = null;
    }

    /** New track info starts at the top of the dialog. */
    void refreshTrackInfoViews() {
        infoScrollY = 0;
    }

    /** A dialog view left from earlier track info scrolls back to the top. */
    void resetTrackInfoViews() {
        if (infoView != null)
            infoView.scrollTo(0, 0);
    }

    /**
     * The lookup state is cleared at once; the dialog swap is posted so it runs on the main thread
     * even when this is called from a background task's callback.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, result);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the player on a background thread,
     * reading the activity's fields directly. It returns whether any entry changed, and
     * onPostExecute redraws the rows only then and only if not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio353541 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;

            if (list != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean downloadsEnabled = CachePolicy.isAutoDownloadEnabled();

                // With a bound audio service the pass also corrects playback states; without one
                // only the cached flag and DOWNLOADED state are reconciled.
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this list is not the one playing, AudioItem.empty() is used as the
                    // current item for the per-row comparisons.
                    AudioItem currentItem = playlistIsPlaying ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);

                                // A cached flag is cleared when caching is off or the file is
                                // gone; a DOWNLOADED entry not yet flagged gets the flag when the
                                // file exists, or falls back to NONE.
                                if (item.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(item.fileName))) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName))
                                        activity.cacheService.setFlag(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = item.state;

                                // A queued entry is started when auto-download is on and the item
                                // is downloadable and not live; a PLAYING or STREAMING state on a
                                // row that is not the current item of the playing list becomes
                                // STOPPED.
                                if (downloadsEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.cacheService.download(audioItem.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsPlaying || !isCurrentItem)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row of the playing list gets STREAMING or PLAYING from
                            // the service, or PAUSED; a stopped service leaves its state as is.
                            if (playlistIsPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);

                                // Entries already consistent are skipped with continue, so changed
                                // is set only when a flag or state was written.
                                if (item.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName))
                                        continue;

                                    activity.cacheService.setFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (cacheEnabled && activity.cachedFileExists(item.fileName))
                                        activity.cacheService.setFlag(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;

            if (!isCancelled() && b.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this list. State changes update title,
     * buttons, progress and blinking, then redraw the rows; position changes move the bar; text
     * changes and errors set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.torvilia.nehakakkar.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.torvilia.nehakakkar.extra.STATE");
                intent.getIntExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button early and zeroes progress so the old
                    // track's position is not shown while the new one loads.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is blanked unless it already shows the no_track
                        // string.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    case Playing:
                        // Playing goes through updateSeekBar, which restarts the one-second
                        // progress updates.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.torvilia.nehakakkar.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.torvilia.nehakakkar.extra.SEEK_POSITION",
                            0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.torvilia.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent.getStringExtra(
                        "com.torvilia.nehakakkar.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; while the service is stopped and a real title is
                // showing, new text is replaced by an empty string.
                if (npText == null || npText.length() == 0) {
                    npText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            npText = "";
                }

                setTrackTitle(npText);
            } else if ("com.torvilia.nehakakkar.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.torvilia.nehakakkar.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.torvilia.nehakakkar.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receives both the success and the error broadcast from SetRingtoneService and takes no
     * action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvilia.nehakakkar.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torvilia.nehakakkar.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded list replaces the local one and is
     * pushed to the service and adapter, a missing saved list triggers expansion, and errors stop
     * the spinner only for expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvilia.nehakakkar.Audio353541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced, so it compares the service's list
                // with the old local list; an empty service list also counts as the same.
                boolean serviceListsAreSame = false;

                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();

                    if (serviceList == null ||
                            serviceList.isSamePlaylist(playlist))
                        serviceListsAreSame = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio353541_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    Audio353541.this.playlist = loadedList;
                    // The loaded list keeps the modes from preferences, not those stored with it.
                    Audio353541.this.playlist.repeatMode = repeatMode;
                    Audio353541.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio353541.this.playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded list is written back through the manager, as it now carries the
                    // stored modes and any synced track index.
                    savePlaylist();

                    // A service that had no list or this same playlist receives the new instance,
                    // so later isSamePlaylist checks keep matching.
                    if (serviceListsAreSame) {
                        audioService.setPlaylist(Audio353541.this.playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.torvilia.nehakakkar.Audio353541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.torvilia.nehakakkar.Audio353541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceListIsSame = false;

                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();

                    if (serviceList == null ||
                            serviceList.isSamePlaylist(playlist))
                        serviceListIsSame = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedList = Audio353541_PlaylistManager.getCurrentPlaylist();

                if (expandedList != null) {
                    Audio353541.this.playlist = expandedList;
                    Audio353541.this.playlist.repeatMode = repeatMode;
                    Audio353541.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio353541.this.playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // Expansion was requested with SAVE_AFTER_EXPANDING, so no savePlaylist
                    // follows here.
                    if (serviceListIsSame) {
                        audioService.setPlaylist(Audio353541.this.playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops on every expanded broadcast, even when the manager holds no
                // list.
                stopRefreshAnimation();
            } else if ("com.torvilia.nehakakkar.Audio353541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torvilia.nehakakkar.Audio353541.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.torvilia.nehakakkar.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;

                // valueOf throws on a status name that is not a constant; a missing status ends
                // handling.
                if (statusString != null)
                    status = PlaylistStatus.valueOf(statusString);
                else
                    return;

                switch (status) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}

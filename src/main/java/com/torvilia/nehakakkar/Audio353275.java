/*
 * Shows a playlist of audio tracks in a list with transport controls. It drives a bound
 * AudioService by starting it with action intents and mirrors the service's state from the local
 * broadcasts that AudioServiceReceiver handles. The playlist is either built at once from resource
 * arrays or, when expandable, loaded from a JSON file or expanded by Audio353275_PlaylistManager;
 * the manager answers with broadcasts that PlaylistManagerReceiver turns into the activity's
 * playlist and hands to the service through syncServicePlaylist. A bound AudioCacheService keeps
 * per-track download state, which CacheSyncTask reconciles with the files on disk and with the
 * player each time that service connects. onCreate builds the views and starts the playlist work,
 * onStart binds both services and registers three receivers, and onStop saves, unbinds and
 * unregisters, so anything added to one side needs its mirror on the other.
 */
package com.torvilia.nehakakkar;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Implements the click listener for the transport buttons wired up in onCreate and the adapter's
 * two callbacks: a row tap arrives in onTrackSelected, and a long press builds the menu in
 * onCreateTrackContextMenu, whose choice then comes back through onContextItemSelected.
 */
public class Audio353275 extends AndromoActivity

        implements View.OnClickListener,

        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{



    /**
     * One checker is shared by every instance of the activity; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * Managed dialog ids for showDialog. onCreateDialog builds each dialog and onPrepareDialog
     * fills it or starts its work. The framework shows an open managed dialog again after
     * recreation, which is why the state these dialogs read is saved in the bundle.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * -1 marks the value as unset; onCreate replaces it with the app's accent color before it is
     * first passed to AppInfo.getLabel.
     */
    int defaultColor =-1;

    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the sound type 1, 2 or 3 while a permission round trip is in flight and doubles as the
     * request code, so onRequestPermissionsResult can switch on it; pendingItemIndex is the
     * playlist row the sound applies to. Both go back to -1 once the request finishes or is
     * declined.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding is set before each
     * bindService so onStart does not bind a second time while a connection is still pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;


    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton pauseButton, playButton;
    private SeekBar seekBar;
    /**
     * Flipped on each blinker tick so the time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Starting values for the control tints. applyThemeColors replaces both from the toolbar
     * colors, and the shuffle and repeat indicators pick one of them according to their mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * The inflated track info layout, kept after onCreateDialog so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View infoView;
    /**
     * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, and a restored true value makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a stream URI by hasNewHtml and carried through recreation under the bundle key
     * used in both onCreate and onSaveInstanceState.
     */
    volatile String lastBadHtml;
    private String statusText;
    /**
     * The track whose info is being looked up. The context menu sets it before showing the
     * progress dialog, onPrepareDialog starts the lookup from it, and it is saved in the bundle so
     * a recreated activity restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * Set when a refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * starts the spinner once refreshItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * needRefresh keeps the refresh menu item. playlistExpandable chooses between the
     * PlaylistManager path and building the playlist straight from resources, and it also gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;

    private Playlist playlist;


    private int rotation = -1;


    /**
     * Row index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * consumed once, by refreshList or by onServiceConnected, whichever finds both the playlist
     * and the service first.
     */
    private int autoPlayTrack =-1;
    /**
     * When set and no track index is given, track 0 is started once both the playlist and the
     * service are present.
     */
    private boolean autoPlayPending;


    /**
     * One toast is reused by showToast so that a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * The cache reconciliation started from the cache connection's onServiceConnected and
     * cancelled in onStop.
     */
    private CacheSyncTask infoTask;
    private CacheLoadTask cacheConnectionState;
    /**
     * The running track info lookup. It is cancelled by the progress dialog's cancel and by
     * onDestroy, and cleared when its result is shown.
     */
    BaseInfoTask infoLoadTask;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean retainingInstance;
    /**
     * The refresh action, or null when onCreateOptionsMenu removed it or the menu is not built
     * yet; both spinner helpers check it before touching it.
     */
    private MenuItem refreshItem;


    /**
     * Text shown in the track info dialog. showTrackInfo fills these fields, onPrepareDialog binds
     * them to the views, and they round-trip through the bundle so the dialog shows the same
     * content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;



    /**
     * Gates for the ringtone, notification, alarm and share context menu entries and for the share
     * action bar item; each entry is added, and acted on, only while its flag is set.
     */
    private boolean ringtoneMenuEnabled=true;
    private boolean notificationMenuEnabled=true;
    private boolean alarmMenuEnabled=true;
    private boolean shareMenuEnabled=true;
    private boolean shareActionEnabled=true;

    // Blinks the current time while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily and cleared in onStop, so a tick without it does
            // nothing. Each tick applies the current blinkVisible value and then flips it, giving
            // one visible and one hidden phase every two ticks.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible
                                ? View.VISIBLE
                                : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });



    /**
     * Builds the share text for a track: the title, then a bracket holding whichever of album,
     * artist and year are non-empty in that order, then the URI for streams. For title "Song",
     * album "A", no artist and year "1999" the middle part is "Song (A, 1999)"; a stream adds a
     * space and its URI. A null item gives an empty string, and the result is wrapped by
     * R.string.listening_to.
     */
    private String buildListeningText(final AudioItem item) {
        String currentlyPlaying = "";

        if (item != null) {
            currentlyPlaying = item.title;
            String tempStr = currentlyPlaying;

            if (tempStr != null && tempStr.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    tempStr += " (";

                    if (hasAlbum) {
                        tempStr += album;

                        if (hasArtist)
                            tempStr += (", " + artist);

                        if (hasYear)
                            tempStr += (", " + year);
                    } else if (hasArtist) {
                        tempStr += artist;

                        if (hasYear)
                            tempStr += (", " + year);
                    } else if (hasYear)
                        tempStr += year;

                    tempStr += ")";
                }

                if (item.isStream()) {
                    if (tempStr.length() > 0)
                        tempStr += " ";

                    tempStr += item.uri;
                }

                currentlyPlaying = tempStr;
            } else {
                // Without a title the album, artist and year are dropped as well, and only the URI
                // is shown if there is one.
                currentlyPlaying = "";
                final String itemStr = item.uri;

                if (itemStr != null && itemStr.length() > 0)
                    currentlyPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to,
                currentlyPlaying);
    }

    /**
     * Only drags by the user act here, so setProgress calls from the updater and from broadcasts,
     * which arrive with fromUser false, never cause a seek. The seek is sent only while the
     * service plays this activity's playlist, but the time label follows the thumb in every case.
     * Progress is in the same units as getDuration, which bindPlayerControls sets as the bar's
     * max.
     */
    private SeekBar.OnSeekBarChangeListener seekChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, final int progress,
                                      boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isPlayingPlaylist())
                    audioService.seekTo(progress);

                setCurrentTimeText(TimeFormatter.format(progress));
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    
    /**
     * Applies a track as ringtone (1), notification sound (2) or alarm (3) once external storage
     * may be written. The type and row are stored first because a permission request returns
     * later, in onRequestPermissionsResult, which reads them back. If the system wants a rationale
     * the user is asked, and OK sends the request with the sound type as its request code;
     * declining or cancelling clears the pending state. With permission already granted the sound
     * is set at once, for example type 2 calls setRingtone with TYPE_NOTIFICATION.
     */
    private void setSoundWithPermission(final int soundType, 
                                        final int itemIndex) {
        permissionRequestCode = soundType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, 
                                      android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                                      android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog routes both buttons to this listener, so which
                                // is what tells OK from Cancel.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio353275.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            switch (soundType) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            
            // No permission callback follows on this path, so the pending values are cleared here.
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    
    /**
     * Asks Audio353275_PlaylistManager to load the playlist from its JSON file, passing the given
     * age limit in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the second one makes the activity expand the
     * playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent openPlaylist = new Intent("com.torvilia.nehakakkar.Audio353275.PlaylistManager.action.LOAD",
                null, this, Audio353275_PlaylistManager.class);
        openPlaylist.putExtra(
                "com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME",
                "Audio353275_playlist.json");
        openPlaylist.putExtra(
                "com.torvilia.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillisecs);
        startService(openPlaylist);
    }
    
    /** The lookup is over: neither its task nor its track is kept. */
    void clearTrackInfoViews() {
        infoLoadTask = null;
        pendingItem = null;
    }

    /** New track info starts at the top of the dialog. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** A dialog view left from earlier track info scrolls back to the top. */
    void resetTrackInfoViews() {
        if (infoView != null)
            infoView.scrollTo(0, 0);
    }

    /**
     * Shows a finished lookup. The title gets the stream's current title two line breaks below it,
     * and five lines of status, listener and bitrate figures are built when a result other than
     * DownloadResult.empty() is given; for "Radio" with stream title "Song" the title is "Radio",
     * a blank line, then "Song". The work is posted to the handler so it runs on the thread that
     * created the activity whatever thread calls it. Artist, album and year are blanked, so
     * onPrepareDialog hides those sections, and the progress dialog is removed before the info
     * dialog appears.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoLoadTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String shoutcastInfo;
                    String trackTitle;

                    if (result != null
                            && result
                            != DownloadResult.empty()) {
                        final String line = System
                                .getProperty("line.separator");
                        trackTitle = result
                                .getStreamTitle();
                        if (trackTitle.length() > 0)
                            trackTitle = item.title + line + line
                                    + trackTitle;
                        else
                            trackTitle = item.title;

                        // The status line depends on result.status: a non-zero value picks the
                        // online string and zero the offline one.
                        shoutcastInfo = getString(
                                result.status
                                        != 0 ?
                                        R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + line
                                + getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners)
                                + line
                                + getString(
                                R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + line
                                + getString(
                                R.string.metadata_max_listeners,
                                result.maxListeners)
                                + line
                                + getString(
                                R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes activeColor; SEQUENTIAL resets to the plain
     * icon with inactiveColor; any other mode gets the plain icon and the inactive tint and
     * returns early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a shuffle mode into the activity's playlist, the service's playlist, the indicator
     * and the saved preferences, then shows the message if there is one; menu callers pass null
     * and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String notificationMsg) {
        if (playlist != null) {
            
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        final Playlist servicePlaylist = audioService != null
                ?
                audioService.getPlaylist()
                : null;

        if (servicePlaylist != null) {
            
            servicePlaylist.shuffleMode = mode;

            // The service's playlist is shuffled only when hasSameOrder reports that its order
            // differs from the activity playlist just shuffled above, and always when the activity
            // has no playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                final boolean needShuffle =
                        playlist != null
                                ? !servicePlaylist.hasSameOrder(playlist)
                                : true;
                if (needShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(PREF_SHUFFLE_MODE, mode.name());
                // commit writes synchronously, so getSavedShuffleMode sees the new value straight
                // away, for example in the next onPrepareOptionsMenu.
                edit.commit();
            }
        }

        
        if (notificationMsg != null && notificationMsg.length() > 0)
            showToast(notificationMsg);
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. OFF is
     * tinted inactive and the other two active; the tint applied after the switch replaces any
     * filter set inside it.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            int color;

            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same fan-out as setShuffleMode: the service first, then the activity's playlist, the
     * indicator, the stored preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String notificationMsg) {
        if (audioService != null) {
            
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }

        if (notificationMsg != null && notificationMsg.length() > 0)
            showToast(notificationMsg);
    }

    /**
     * Both buttons report to okButtonListener; cancelListener runs only when the dialog is
     * dismissed without a button, such as with Back or a touch outside.
     */
    private void showConfirmDialog(final String desc,
                                   final DialogInterface.OnClickListener okButtonListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(
                this).setMessage(desc)
                .setPositiveButton(android.R.string.ok, okButtonListener)
                .setNegativeButton(android.R.string.cancel, okButtonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only while the service plays and holds this activity's playlist; otherwise
     * play is shown, so playback of another playlist leaves this screen offering play. Both
     * buttons are found once and cached in their fields.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPauseButton =
                playing
                        && isPlayingPlaylist()
                        ? true
                        : false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null URI and for the URI held in lastBadHtml. onPrepareDialog fetches HTML
     * metadata for a live stream only while this is true and otherwise shows the info without it.
     */
    private boolean hasNewHtml(final String streamUri) {
        return streamUri != null && streamUri.equals(lastBadHtml) == false;
    }

    /**
     * Needs the bound cache service to turn a cache file name into a path, and checks the file
     * system, which is why CacheSyncTask calls it from its background work.
     */
    private boolean isCacheFileAvailable(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * From Android M on, writing system settings needs the user to enable it on a system screen.
     * OK opens that screen for this package with request code 50, and onActivityResult rechecks
     * canWriteSettings and resumes setSoundWithPermission with the stored type and row.
     */
    private void requestWriteSettingsPermission(int soundType, 
                                                int itemIndex) {
        permissionRequestCode = soundType;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse(
                                        "package:com.torvilia.nehakakkar"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Ignores null or empty text; the one Toast is created on first use and afterwards given new
     * text with setText.
     */
    private void showToast(final String message) {
        if (message != null
                && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(final String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Tints the controls. A color of -1 means take the text color of the toolbar theme; any other
     * value is used as given, and if the theme attribute is missing activeColor keeps its old
     * value. inactiveColor is derived from activeColor by ThemeUtils.getInactiveColor when the
     * theme exists and equals it otherwise. Transport buttons, title and both time labels get
     * activeColor and the two indicators inactiveColor, which the indicator updaters later adjust
     * per mode.
     */
    private void applyThemeColors(int color) {
        final TextView timeTotal;
        final ImageView indicatorRepeat, indicatorShuffle;
        final ImageView next, prev;
        final TextView currentTime;
        final TextView title;
        final ImageView pause;
        final ImageView play;

        if (color == -1) {
            final int themeId = ThemeUtils.resolveResourceId(Audio353275.this,
                    R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));

                activeColor = color;
            }
        } else
            activeColor = color;

        inactiveColor = activeColor;

        final int themeId = ThemeUtils.resolveResourceId(Audio353275.this,
                R.attr.toolbar_theme);

        if (themeId != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId),
                    activeColor);

        play = (ImageView) findViewById(R.id.play);

        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        pause = (ImageView) findViewById(R.id.pause);

        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        title = (TextView) findViewById(R.id.track_title);

        if (title != null)
            title.setTextColor(activeColor);

        currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null)
            currentTime.setTextColor(activeColor);

        prev = (ImageView) findViewById(R.id.prev);

        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        next = (ImageView) findViewById(R.id.next);

        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }
    
    /**
     * The checks run in order: external storage mounted, a playlist present, a valid row, not a
     * live stream, and for TYPE_RINGTONE a device with phone service. Each failing check shows its
     * own long toast; when all pass, SetRingtoneService receives the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setRingtone(int itemIndex, int type) {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(itemIndex) ?
                        playlist.getItem(itemIndex)
                        : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else  if (!hasPhoneService()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone
                                .putExtra(
                                        "com.torvilia.nehakakkar.SetRingtoneService.AUDIO_ITEM",
                                        item);
                        setRingtone
                                .putExtra(
                                        "com.torvilia.nehakakkar.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        setRingtone
                                .putExtra(
                                        "com.torvilia.nehakakkar.SetRingtoneService.RINGTONE_TYPE",
                                        type);
                        startService(setRingtone);
                    }
                } else
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Created with the activity on the main thread; showTrackInfo and onPrepareDialog post their
     * dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the seek bar and the current time once a second while the service plays. When
     * isPlaying is false no new run is posted and the loop ends until bindPlayerControls posts it
     * again. A position of -1 means none and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    
    /**
     * Starts a row. The activity's playlist gets the index, the item is read from the adapter, and
     * the service receives this playlist with its retry count reset and auto start off before the
     * PLAY intent with TRACK_INDEX is sent. trackTitleView is cleared so that bindPlayerControls
     * fetches the new now-playing title. Without a connection the same intent is used to bind and
     * onServiceConnected sets up the controls; otherwise they are refreshed now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        final AudioListAdapter audioAdapter = (AudioListAdapter)
                recyclerView.getAdapter();
        final AudioItem item = audioAdapter != null
                ? (AudioItem) audioAdapter.getItem(trackIndex)
                : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            Intent startPlay = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startPlay.putExtra("com.torvilia.nehakakkar.extra.TRACK_INDEX", trackIndex);
            startService(startPlay);

            trackTitleView = null;

            if (serviceBound == false) {
                serviceBinding = true;
                bindService(startPlay, audioConnection, BIND_AUTO_CREATE);
            } else
                bindPlayerControls();
        }
    }

    /**
     * Builds "audio_event" from the lower-cased type name.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three types handled in
     * setSoundWithPermission.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        type);
        }
    }

    /**
     * The text is also kept in statusText, which is saved in the bundle and compared with
     * R.string.no_track by AudioServiceReceiver.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Describes the playlist built from resources: a fixed name, the AUTOMATIC source, the saved
     * shuffle and repeat modes, and this class's name as its id.
     */
    private Playlist.PlaylistExpander getExpander() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio353275/playlist_824022_681005_353275";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();

        return expander;
    }

    /**
     * Makes Audio353275_PlaylistManager rebuild the playlist from the four resource arrays and
     * save it to the JSON file afterwards. The starting playlist is handed over through the
     * manager's static setter before the service is started. The reply is PLAYLIST_EXPANDED, or
     * ERROR with ERROR_EXPANDING, and both stop the refresh spinner started here.
     */
    private void expandPlaylist() {
        final Intent expand = new Intent("com.torvilia.nehakakkar.Audio353275.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio353275_PlaylistManager.class);
        Audio353275_PlaylistManager.setCurrentPlaylist(getExpander().build());
        expand.putExtra(
                "com.torvilia.nehakakkar.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio353275_track_files);
        expand.putExtra(
                "com.torvilia.nehakakkar.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio353275_track_titles);
        expand.putExtra(
                "com.torvilia.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio353275_track_descriptions);
        expand.putExtra(
                "com.torvilia.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio353275_track_types);
        expand.putExtra(
                "com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME",
                "Audio353275_playlist.json");
        expand.putExtra(
                "com.torvilia.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expand);

        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list: the adapter is created on the first call and only given the
     * new playlist afterwards, then the list scrolls to the row stored by savePlaybackState.
     * Auto-play needs both playlist and service and runs only if the service is stopped, or paused
     * on another playlist, so a paused track of this playlist is left alone.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            
            final AudioListAdapter adapter = new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio353275);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        
        // getPreferences is the activity's own preference file, separate from getPrefs where the
        // modes are kept; "listIndex" is written by savePlaybackState.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playlistInService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && playlistInService == false)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared even when nothing started, so a launch request is tried once. Example:
                // AutoPlayTrack 3 while the service is paused on this playlist plays nothing and
                // leaves -1 here.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean playlistInService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && playlistInService == false)) {
                    playTrack(0);
                }
            } else {
                // Nothing to auto-play, so autoPlayPending stays as it was.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Named preference file that holds the shuffle and repeat modes under PREF_SHUFFLE_MODE and
     * PREF_REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.torvilia.nehakakkar.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Reads the stored repeat mode by enum name, defaulting to OFF when none is stored; a stored
     * name that is not a RepeatMode constant makes valueOf throw. The fallback to the playlist,
     * then the service, then OFF is reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                        Playlist.RepeatMode.OFF.name()))
                :
                null;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * The stored key is "PLAYLIST_MODE"; changing this string loses every saved shuffle choice.
     */
    private static final String PREF_SHUFFLE_MODE= "PLAYLIST_MODE";

    /**
     * Works like getSavedRepeatMode, with SEQUENTIAL as the default and the same fallback order.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE,
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                :
                null;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }
    
    /**
     * Saves the first fully visible row for refreshList, turning -1 (no fully visible row) into 0,
     * plus the playlist's playback state and current index when a playlist exists. Runs from
     * onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor select = prefs.edit();

                if (select != null) {
                    select.putInt("listIndex", index);

                    if (playlist != null) {
                        select.putString("playerState",
                                playlist.playbackState.name());
                        select.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    select.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds this activity's playlist, whether or not it is playing;
     * seeking, prev/next routing and the receiver's filtering all depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M apps may write system settings without asking, so the result there is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none, which hides the ringtone entry and stops a ringtone from being set.
     */
    private boolean hasPhoneService() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the progress action view on the refresh item; before the menu exists the request is
     * kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startLater = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startLater = false;
        }

        startProgressWhenReady = startLater;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar, since onStop clears it. The bar is disabled unless the service plays
     * this playlist; when the track is prepared its max becomes the duration, and the position,
     * both times and the one-second updater are set, with -1 shown as 0:00. The user listener is
     * attached and the play/pause pair updated last.
     */
    private void bindPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || isPlayingPlaylist() == false) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Only a cleared title view is refilled, which playTrack and onStop arrange.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(seekChanged);

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Runs when the bindService from onStart or playTrack connects; the binder is cast to
     * ServiceBinder and the service taken from its serviceRef.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            bindPlayerControls();

            if (audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null
                        && servicePlaylist.size() != 0) {
                    

                    // When the service already holds this playlist with items, the activity
                    // switches to the object getPlaylist returns and gives it to the adapter; an
                    // empty or missing service playlist is replaced by the activity's own.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        
                        final AudioListAdapter adapter = (AudioListAdapter)
                                recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }

                if (autoPlayTrack >= 0) {
                    // As in refreshList, ongoing playback is never interrupted.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the saved modes, which may differ from those of the playlist
            // taken from the service.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection the shared "audio_cache.dat" file is merged in before the service switches to
     * this activity's own cache file, and then a CacheSyncTask is started on the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCacheFile("Audio353275_cache.dat");
            // The cache entries are brought in line with the files and the player.
            infoTask = new CacheSyncTask();
            infoTask.activity = Audio353275.this;
            infoTask.execute();
        }

        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags are cleared here, so the next onStart binds again.
            cacheServiceBound = false;
            cacheConnectionState = null;
        }
    };

    /**
     * Writes the current playlist to the JSON file through Audio353275_PlaylistManager; the
     * playlist travels through the manager's static setter, not the intent. The receiver takes no
     * action on the resulting PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.torvilia.nehakakkar.Audio353275.PlaylistManager.action.SAVE", null,
                this, Audio353275_PlaylistManager.class);
        save.putExtra(
                "com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME",
                "Audio353275_playlist.json");

        
        Audio353275_PlaylistManager.setCurrentPlaylist(playlist);

        startService(save);
    }

    // Hands a reloaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.sync();

                // Both callers assign newPlaylist to playlist first, so this compares the
                // service's copy with the new one. When they differ and the service's copy is a
                // different playlist entirely, the method returns and the service keeps what it
                // plays.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int oldTrackIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is kept when it still points at the service's current
                    // item; otherwise that item is looked up in the new playlist, first as an item
                    // and then by URI. Example: the item was at row 4 and the reload put a track
                    // before it, so indexOf gives 5.
                    if (oldTrackIndex == -1
                            || !AudioItem.same(servicePlaylist.getItem(oldTrackIndex),
                            audioService.getCurrentItem())) {

                        final AudioItem selectedItem = audioService
                                .getCurrentItem();

                        if (selectedItem != null) {
                            oldTrackIndex =
                                newPlaylist.indexOf(
                                    selectedItem);

                            if (oldTrackIndex == -1)
                                oldTrackIndex =
                                    newPlaylist.indexOf(
                                        selectedItem
                                            .uri);
                        } else
                            oldTrackIndex = -1;
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(oldTrackIndex))
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                }

                // The new playlist takes over the playback state reported by the service.
                newPlaylist.playbackState = audioService
                        .getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Brings the cache service's per-track state in line with the files and the player, off the
     * main thread. It is started from the cache connection and cancelled in onStop, and each loop
     * step checks isCancelled so a cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio353275 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean cacheChanged = false;

            // Both the playlist and the bound cache service are needed; without them nothing
            // changes and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cacheValidate = CachePolicy.isCacheEnabled();
                final boolean reDownload = CachePolicy.isAutoDownloadEnabled();

                // With the audio service present, file checks are combined with play-state
                // updates; the else branch further down does the file checks only.
                if (activity.audioService != null) {
                    final boolean matchesService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist matchesService is false, so no item
                    // takes a play state below.
                    final AudioItem currentItem = matchesService
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int numItems = activity.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String serviceUri = item.uri;
                            final boolean currentItemMatch = item.matches(currentItem);

                            if (activity.cacheService.isTracked(serviceUri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(serviceUri);

                                if (cacheItem.cached) {
                                    // fileExists needs CachePolicy.isCacheEnabled as well as the
                                    // file, so with that setting off every cached flag is cleared.
                                    boolean fileExists = cacheValidate
                                            && activity.isCacheFileAvailable(cacheItem.fileName);

                                    if (fileExists == false) {
                                        activity.cacheService.setFlag(serviceUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheValidate
                                            && activity.isCacheFileAvailable(cacheItem.fileName);

                                    if (fileExists) {
                                        activity.cacheService.setFlag(serviceUri, true);
                                    } else {
                                        activity.cacheService.setState(serviceUri, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // With auto download on, a QUEUED track is downloaded if it is
                                // downloadable and not a live stream; a PLAYING or STREAMING entry
                                // that is not the service's current item becomes STOPPED.
                                if (reDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (matchesService == false || currentItemMatch == false)) {
                                    activity.cacheService.setState(serviceUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The service's current item takes STREAMING, PLAYING or PAUSED from
                            // the player; in any other player state its entry is left as it is.
                            if (matchesService && currentItemMatch) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.cacheService.setState(serviceUri, newState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only file checks run; items that need no change
                    // continue before cacheChanged is set.
                    final int numItems = activity.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String serviceUri = item.uri;

                            if (activity.cacheService.isTracked(serviceUri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(serviceUri);

                                if (cacheItem.cached) {
                                    if (cacheValidate && activity.isCacheFileAvailable(cacheItem.fileName))
                                        continue;

                                    activity.cacheService.setFlag(serviceUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (cacheValidate && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(serviceUri, true);
                                    } else {
                                        activity.cacheService.setState(serviceUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            // Reports whether any entry changed so onPostExecute can skip redrawing.
            return new Boolean(cacheChanged);
        }

        /**
         * Runs on the main thread; the list is redrawn only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final boolean cacheChanged = ((Boolean) result).booleanValue();

            if (isCancelled() == false && cacheChanged && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
            
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A negative index means no row and is ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index < 0)
            return;

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            Intent intent = null;

            // Play gives the service this activity's playlist and starts it at the playlist's
            // current index, or 0 without a playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    final int index = playlist != null
                            ? playlist.getCurrentIndex()
                            : 0;
                    intent.putExtra("com.torvilia.nehakakkar.extra.TRACK_INDEX", index);
                    intent.putExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it holds this playlist; otherwise only
                // the local selection moves and the list is redrawn, with nothing played.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                
                // The shuffle button toggles relative to the saved mode, not to the playlist's
                // field.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                final Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the list row and the group id is the action, as set up in
        // onCreateTrackContextMenu. An id of -1 goes to the superclass.
        final int listIndex = item.getItemId(),
                groupId = item.getGroupId();
        boolean handled = false;
        AudioItem audioItem;

        switch (listIndex) {
            case -1:
                handled = false;
                break;
            default:
                switch (groupId) {
                    // Track info: the row's item becomes pendingItem and the progress dialog is
                    // shown; onPrepareDialog then starts the lookup that fits the item's type.
                    case 6:
                        if (playlist != null) {
                            audioItem = playlist.getItem(listIndex);

                            if (audioItem != null) {
                                audioItem.type.isLiveStream();

                                pendingItem = audioItem;
                                showDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        }

                        handled = true;
                        break;
                    // Both groups play the row as a tap would.
                    case 14:
                    case 15:
                        playTrack(listIndex);
                        handled = true;

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Download and then play. A PLAY intent for AudioService carrying the row,
                    // player type 0, the playlist id, the manager's action prefix, the title and a
                    // PendingIntent that loads the playlist file is wrapped in a PendingIntent and
                    // passed with the download request. Each PendingIntent gets a new id from
                    // NotificationIds because PendingIntents that differ only in extras share one
                    // identity, and a repeated request code would hand back an earlier one.
                    case 11:
                        if (playlist != null) {
                            audioItem = playlist.getItem(listIndex);

                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                final int requestCode = NotificationIds.nextId();

                                final Playlist currentPlaylist = playlist;
                                final String fileUri = audioItem.uri;
                                final String title = audioItem.title;
                                final Intent runService = new Intent(
                                        "com.torvilia.nehakakkar.audio.action.PLAY",
                                        null, this, AudioService.class);
                                runService.putExtra("com.torvilia.nehakakkar.extra.TRACK_INDEX", listIndex);
                                runService.putExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE",
                                        0);

                                if (currentPlaylist != null) {
                                    runService.putExtra("com.torvilia.nehakakkar.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }

                                runService.putExtra("com.torvilia.nehakakkar.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio353275_PlaylistManager.getActionPrefix());

                                if (title != null && title.isEmpty() == false)
                                    runService.putExtra("com.torvilia.nehakakkar.extra.TITLE", title);

                                final Intent loadIntent = Audio353275_PlaylistManager.createLoadIntent(this,
                                                        "Audio353275_playlist.json");
                                // The load PendingIntent gets its own new id for the same reason.
                                runService.putExtra("com.torvilia.nehakakkar.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                NotificationIds.nextId(),
                                                loadIntent,
                                                0));

                                final PendingIntent pendingIntent = PendingIntent.getService(
                                        this,
                                        requestCode,
                                        runService,
                                        0);
                                boolean playQueued = false;

                                // A null PendingIntent means nothing can be queued, and the user
                                // gets a toast instead.
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(fileUri, false, true,
                                                pendingIntent);
                                        playQueued = true;
                                    } else {
                                        // With the cache service not bound, the download is
                                        // requested by starting AudioCacheService with the same
                                        // details as extras.
                                        final Intent intent = new Intent(
                                                "com.torvilia.nehakakkar.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.torvilia.nehakakkar.extra.FROM_URI",
                                                fileUri);
                                        intent.putExtra("com.torvilia.nehakakkar.extra.AUTOPLAY",
                                                true);
                                        intent.putExtra("com.torvilia.nehakakkar.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                        playQueued = true;
                                    }
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }

                                if (playQueued) {
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }

                        handled = true;
                        break;
                    // Download only: through the bound cache service, or else a DOWNLOAD intent
                    // with AUTOPLAY false. Live streams and items that are not downloadable are
                    // skipped.
                    case 12:
                        if (playlist != null) {
                            audioItem = playlist.getItem(listIndex);

                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.torvilia.nehakakkar.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.torvilia.nehakakkar.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.torvilia.nehakakkar.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }

                        handled = true;
                        break;
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    case 13:
                        if (playlist != null && cacheService != null) {
                            audioItem = playlist.getItem(listIndex);

                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }

                        handled = true;
                        break;
                    // Deletes the cached file through the bound service or, when it is not bound,
                    // with a DELETE intent.
                    case 19:
                        if (playlist != null) {
                            audioItem = playlist.getItem(listIndex);

                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.delete(audioItem.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.torvilia.nehakakkar.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.torvilia.nehakakkar.extra.FROM_URI",
                                            audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }

                        handled = true;
                        break;
                    // Resets the track's position to 0. For the service's current track it seeks
                    // to 0 and clears the stored cache position; for any other row only the stored
                    // position is cleared, which needs the cache service. The list is redrawn when
                    // anything was reset.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean removed = false;
                            boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist())
                                    ?
                                    playlist.isCurrentIndex(listIndex)
                                    : false;

                            if (currentItem) {
                                audioService.retryCount = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);

                                if (cacheService != null)
                                    cacheService.setPosition(
                                            playlist.getUri(listIndex),
                                            0);

                                removed = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setPosition(
                                            playlist.getUri(listIndex),
                                            0);
                                    removed = true;
                                }
                            }

                            if (removed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }

                        handled = true;
                        break;
                    // Pause and stop act only when the row is the current track of the service's
                    // copy of this playlist.
                    case 16:
                        if (audioService != null && playlist != null) {
                            boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist())
                                    ?
                                    playlist.isCurrentIndex(listIndex)
                                    : false;

                            if (currentItem) {
                                audioService.retryCount = 0;
                                audioService.setAutoStart(false);

                                final Intent intent =
                                        new Intent(audioService.getPauseAction(),
                                                null, this, audioService.getClass());
                                this.startService(intent);
                            }
                        }

                        handled = true;
                        break;
                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist())
                                    ?
                                    playlist.isCurrentIndex(listIndex)
                                    : false;

                            if (currentItem) {
                                audioService.retryCount = 0;
                                audioService.setAutoStart(false);

                                final Intent intent =
                                        new Intent(audioService.getStopAction(),
                                                null, this, audioService.getClass());
                                this.startService(intent);
                            }
                        }

                        handled = true;
                        break;
                    // Setting a sound takes two steps: the write-settings grant on Android M and
                    // later, then the storage permission in setSoundWithPermission, and each
                    // step's result resumes the next.
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings())
                                setSoundWithPermission(1,
                                        listIndex);
                            else
                                requestWriteSettingsPermission(
                                        1, listIndex);
                        }
                        handled = true;
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings())
                                setSoundWithPermission(2,
                                        listIndex);
                            else
                                requestWriteSettingsPermission(
                                        2,
                                        listIndex);
                        }
                        handled = true;
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings())
                                setSoundWithPermission(3,
                                        listIndex);
                            else
                                requestWriteSettingsPermission(3,
                                        listIndex);
                        }
                        handled = true;
                        break;
                    // Sends the row's listening text as plain text with ACTION_SEND; an empty text
                    // falls back to the app label.
                    case 4:
                        if (shareMenuEnabled) {
                            Intent intent = null;
                            AudioItem trackItem;

                            if (playlist != null) {
                                trackItem = playlist.getItem(listIndex);

                                if (trackItem != null) {
                                    String currentlyPlaying = buildListeningText(trackItem);

                                    if (currentlyPlaying.length() == 0)
                                        currentlyPlaying = getString(R.string.listening_to,
                                                AppInfo.getLabel(this,
                                                        defaultColor));

                                    intent = new Intent(
                                            Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT,
                                            currentlyPlaying);
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }

                            if (intent != null)
                                startActivity(intent);
                        }
                        handled = true;
                        break;
                }

                break;
        }

        // Every group handled above reports true even when it had nothing to do; only unknown
        // groups and item id -1 reach the superclass.
        if (handled == false)
            return super.onContextItemSelected(item);
        else
            return true;
    }

    /**
     * Sets up the views and starts loading the playlist. The controls come from a ViewStub so the
     * bar can be hidden if inflation yields nothing, and setInflatedId(View.NO_ID) lets the
     * inflated root keep whatever id its own layout gives it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio353275_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);

            // If inflation returns nothing the stub is hidden so no empty space remains.
            if (controls.inflate() == null)
                controls.setVisibility(View.GONE);
        }

        if (playButton==null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton==null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        // recyclerView must exist in audio_main, since it is used below without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = AppInfo.getAccentColor(this);

        boolean needAutoPlay = false;

        // Restores dialog and title state; a pending lookup sets needAutoPlay, which here only
        // shortens the playlist's max age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                needAutoPlay = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent inputIntent = getIntent();

        if (inputIntent != null) {
            // The launching intent may name a row to play; it is acted on once the playlist and
            // the service are both ready.
            autoPlayTrack = inputIntent.getIntExtra("AutoPlayTrack", -1);
            inputIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle the playlist is loaded or built here. When it is busy nothing
        // new is started, the playlist arrives through PlaylistManagerReceiver, only a fresh start
        // recomputes the expandable flag, and the spinner shows while it expands.
        if (Audio353275_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio353275_track_types,
                    R.array.Audio353275_track_files);

            if (playlistExpandable) {
                
                needRefresh = true;
                // A pending lookup or an open info dialog asks for a max age of 0; otherwise a
                // saved playlist up to 86400000 ms (24 hours) old is accepted.
                final long maxAgeMillisecs =
                        (needAutoPlay || showingTrackInfo)
                                ? 0
                                : 86400000L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays with the same settings as getExpander and bound to the list right away.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio353275/playlist_824022_681005_353275";
                final Playlist.PlaylistExpander resources = expander.fromResources(this,
                        R.array.Audio353275_track_files,
                        R.array.Audio353275_track_titles,
                        R.array.Audio353275_track_descriptions,
                        R.array.Audio353275_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getSavedShuffleMode();
                resources.repeatMode = getSavedRepeatMode();
                resources.id = getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio353275_track_types,
                        R.array.Audio353275_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio353275_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // While the activity is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        applyThemeColors(-1);
    }

    /**
     * Reflects service broadcasts in the controls, but only while the service holds this
     * activity's playlist; for any other playlist every broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingPlaylist() == false) {
                
                return;
            }

            if ("com.torvilia.nehakakkar.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra(
                        "com.torvilia.nehakakkar.extra.STATE");
                intent.getIntExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE",
                        0);

                // The state extra must be the name of a PlaybackState constant, otherwise valueOf
                // throws.
                switch (AudioService.PlaybackState
                        .valueOf(state)) {
                    // Preparing: shows the new title and the pause button, stops the blinking and
                    // resets the bar and the time to 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    // Playing: bindPlayerControls sets the bar's max and starts the one-second
                    // updater.
                    case Playing:
                        bindPlayerControls();

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;
                    // Stopped: resets the bar and time and shows play; the title is blanked unless
                    // it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null
                                && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torvilia.nehakakkar.broadcast.POSITION_CHANGED".equals(
                    action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.torvilia.nehakakkar.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.torvilia.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.torvilia.nehakakkar.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track string. While the service is stopped, other text
                // is blanked unless the title currently shows the no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        &&
                        (statusText != null
                                && statusText.equals(getString(R.string.no_track)) == false)) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.torvilia.nehakakkar.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torvilia.nehakakkar.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here, since TRACK_CHANGED is excluded; its message replaces
                // the title when present.
                final String errorText = intent.getStringExtra(
                        "com.torvilia.nehakakkar.extra.ERROR_MESSAGE");

                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"com.torvilia.nehakakkar.SetRingtoneService.RINGTONE_SET".equals(
                    action)) {
                "com.torvilia.nehakakkar.SetRingtoneService.ERROR".equals(
                        action);
            }
        }
    }

    /**
     * Completes the playlist work started by loadPlaylist and expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean startPlayback;

            if (
                    "com.torvilia.nehakakkar.Audio353275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: true when the service has no playlist or
                // holds the current one. It is false whenever audioService is null, so the calls
                // guarded by startPlayback need no null check.
                startPlayback = audioService == null
                        ? false
                        : audioService.getPlaylist() == null
                        ? true
                        : audioService.getPlaylist().isSamePlaylist(
                        playlist);

                final Playlist.RepeatMode savedRepeatMode =
                        getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode =
                        getSavedShuffleMode();
                final Playlist loadedPlaylist = Audio353275_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    
                    // The saved shuffle and repeat modes override those stored in the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Writes the playlist back, including the modes just applied.
                    savePlaylist();

                    if (startPlayback) {
                        
                        audioService.setPlaylist(
                                playlist);
                        audioService.retryCount = 0;
                    }

                    bindPlayerControls();

                    // A paused track of this playlist starts the time label blinking, as
                    // onServiceConnected does.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.torvilia.nehakakkar.Audio353275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                
                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.torvilia.nehakakkar.Audio353275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                startPlayback = audioService == null
                        ? false
                        : audioService.getPlaylist() == null
                        ? true
                        : audioService.getPlaylist()
                        .isSamePlaylist(playlist);
                final Playlist.RepeatMode repeatMode =
                        getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode =
                        getSavedShuffleMode();
                final Playlist expandedPlaylist =
                        Audio353275_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    // Same steps as for a loaded playlist, but without saving here, since
                    // expandPlaylist asked the manager to save after expanding.
                    playlist = expandedPlaylist;

                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs even when no playlist arrived, so the spinner does not stay up.
                stopRefreshAnimation();
            } else if (!"com.torvilia.nehakakkar.Audio353275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)
                    && "com.torvilia.nehakakkar.Audio353275.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                final String statusText = intent.getStringExtra(
                        "com.torvilia.nehakakkar.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    final PlaylistStatus status = PlaylistStatus
                            .valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Called once per id until removeDialog; the info dialog keeps infoView for later passes
     * through onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        final android.support.v7.app.AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                // Both OK and cancel clear showingTrackInfo so a later recreation does not reopen
                // the dialog.
                dialog = builder.setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                final ProgressDialog progress = new ProgressDialog(
                        this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and drops the dialog, so the
                // next lookup gets a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showing, including the re-show after recreation, so an info dialog is
     * refilled from the saved fields and a progress dialog restarts its lookup from the saved
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View line, heading;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, divider and text show only when its field is non-empty;
                // the title falls back to R.string.track_has_no_title.
                if (showingTrackInfo && infoView != null) {
                    tv = (TextView) infoView.findViewById(R.id.title_text);

                    if (tv != null) {
                        
                        final String title = trackInfoTitle != null
                                &&
                                trackInfoTitle.length() > 0
                                ?
                                trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }

                    heading = infoView.findViewById(R.id.artist_heading);
                    line = infoView.findViewById(R.id.artist_line);
                    tv = (TextView) infoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    tv = (TextView) infoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    tv = (TextView) infoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) infoView
                            .findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    tv = (TextView) infoView
                            .findViewById(R.id.description_text);

                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) infoView
                                            .findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out, when the offset can take effect.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // With no pending item, for instance after recreation following a finished lookup,
                // the dialog is removed through the handler instead of starting work.
                final AudioItem item = pendingItem;

                if (item != null) {
                    

                    // Live streams use HTML metadata only while hasNewHtml holds for their URI;
                    // otherwise the info is shown at once from the item alone.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            
                            pendingItem = item;
                            final HtmlMetadataTask htmlTask = new HtmlMetadataTask(
                                    new Audio353275StatusPageListener(this, item));
                            infoLoadTask = htmlTask;
                            htmlTask.execute(item.uri);
                            
                        } else {
                            
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        
                        pendingItem = item;

                        // Assets are opened from the app's assets with the playlist folder as
                        // prefix: folder "tracks" and URI "a.mp3" open "tracks/a.mp3", and an
                        // empty folder opens "a.mp3".
                        if (item.isAsset()) {
                            
                            final AssetInfoTask assetTask = new AssetInfoTask(
                                    new Audio353275TrackInfoCallback(this, item), new Audio353275NoTrackInfo(this, item), new Audio353275TrackInfoFailed(this));
                            infoLoadTask = assetTask;

                            String partialPath = item.uri,
                                    assetDir = playlist != null ? playlist.folder : null;

                            if (assetDir != null && assetDir.equals("") == false) {
                                assetDir += "/";
                                partialPath = assetDir + partialPath;
                            }

                            try {
                                assetTask.execute(
                                        getAssets()
                                                .openFd(
                                                        partialPath));
                            } catch (IOException ioException) {
                                // When the asset cannot be opened the lookup state is cleared and,
                                // through the handler, the dialog removed and a toast shown.
                                ioException.printStackTrace();
                                infoLoadTask =
                                        null;
                                pendingItem =
                                        null;

                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                                    showToast(getString(R.string.unable_to_get_track_info));
                                                }
                                            });
                                }
                            }
                        } else {
                            
                            // Other tracks get their info from a StreamInfoTask on the URI.
                            final StreamInfoTask streamTask = new StreamInfoTask(
                                    new Audio353275TrackInfoCallback(this, item), new Audio353275NoTrackInfo(this, item), new Audio353275TrackInfoFailed(this));
                            infoLoadTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                break;
        }
    }



    /**
     * The share item is shown as an action when enabled; the refresh item is kept only while
     * needRefresh holds, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        MenuItem item;

        inflater.inflate(
                R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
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

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        pendingItem = null;

        audioService = null;

        // The time label's blinking posts to the main looper until it is stopped.
        if (blinker != null)
            blinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // Share: with a prepared track the service's now-playing text is used unless it is the
            // no-track string, and streams add a space and their URI. Otherwise the playlist's
            // current item goes through buildListeningText, and an empty text falls back to the
            // app label.
            case R.id.share:
                AudioItem audioItem;
                String currentlyPlaying = "";
                boolean playing = false;

                if (audioService != null) {
                    playing =
                            audioService.isPrepared();

                    if (playing) {
                        
                        final String nowPlayingText =
                            audioService.getNowPlayingText();

                        if (nowPlayingText != null
                                && nowPlayingText.length() > 0) {
                            if (nowPlayingText.equals(getString(R.string.no_track)) == false) {
                                currentlyPlaying = getString(
                                        R.string.listening_to,
                                        nowPlayingText);
                            }
                        }

                        audioItem = audioService
                                .getCurrentItem();

                        if (audioItem != null
                                &&
                                audioItem.isStream()) {
                            if (currentlyPlaying.length() > 0)
                                currentlyPlaying += ' ';

                            currentlyPlaying += audioItem.uri;
                        }
                    }
                }

                // Also reached when no service is bound, since playing starts as false.
                if (playing == false) {
                    if (playlist != null
                            && playlist.getCurrentIndex() != -1) {
                        
                        audioItem = playlist.getCurrentItem();
                        currentlyPlaying = buildListeningText(audioItem);
                    }
                }

                if (currentlyPlaying.length() == 0)
                    currentlyPlaying = getString(R.string.listening_to,
                            AppInfo.getLabel(this, defaultColor));

                final Intent intent = new Intent(
                        Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        currentlyPlaying);
                startActivity(intent);

                handled = true;
                break;
            // Repeat entries need a playlist; without one the item goes on to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            // Shuffle entries change the mode but report unhandled, so the superclass also
            // receives them.
            case R.id.shuffle_mode_on:
                
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;

                break;
            case R.id.shuffle_mode_off:
                
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            // Refresh remembers the scroll position and rebuilds the playlist from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (handled == false) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        } else
            return true;
    }

    /**
     * Stores the list position and playlist state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes; an unknown repeat
     * mode shows as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem orderItem;
        SubMenu menuItems;
        int orderId;

        orderItem = menu.findItem(R.id.shuffle_mode);

        if (orderItem != null) {
            menuItems = orderItem.getSubMenu();

            if (menuItems != null) {
                final Playlist.ShuffleMode mode =
                    getSavedShuffleMode();
                orderId = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ?
                        R.id.shuffle_mode_off
                        :
                        R.id.shuffle_mode_on;

                final MenuItem itemToCheck =
                        menuItems.findItem(orderId);
                if (itemToCheck != null)
                    itemToCheck.setChecked(true);
            }
        }

        orderItem = menu.findItem(R.id.repeat_mode);

        if (orderItem != null) {
            menuItems = orderItem.getSubMenu();

            if (menuItems != null) {
                final Playlist.RepeatMode mode =
                    getSavedRepeatMode();
                MenuItem itemToCheck;

                switch (mode) {
                    case OFF:
                        orderId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        orderId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        orderId = R.id.repeat_mode_all;
                        break;
                    default:
                        orderId = R.id.repeat_mode_off;
                        break;
                }

                itemToCheck = menuItems.findItem(orderId);

                if (itemToCheck != null)
                    itemToCheck.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    


    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission; a grant applies the
     * sound to pendingItemIndex and a denial does nothing. The pending state is cleared after any
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, 
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);

                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }



    /**
     * Returning to an expandable playlist: an EXPANDED status expands again, a SAVED one reloads
     * with a max age of 86400000 ms, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio353275_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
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

    /**
     * The scroll offset is read only while the info dialog is shown; otherwise the key is absent
     * and onCreate restores 0. The keys must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null) {
            final View scrollView = infoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService through a START intent and binds the cache service, then registers the
     * three receivers. Each receiver is registered only when its field is null, and onStop nulls
     * them, so one start never registers a receiver twice. bindPlayerControls runs last to find
     * the seek bar that onStop cleared.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBinding == false) {
            
            Intent startAudio;

            serviceBinding = true;
            startAudio = new Intent("com.torvilia.nehakakkar.audio.action.START",
                    null, this, AudioService.class);
            startAudio.putExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE", 0);

            bindService(startAudio, audioConnection,
                    BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            bindService(new Intent("com.torvilia.nehakakkar.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.torvilia.nehakakkar.broadcast.STATE_CHANGED");
            filter.addAction("com.torvilia.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torvilia.nehakakkar.broadcast.POSITION_CHANGED");
            filter.addAction("com.torvilia.nehakakkar.broadcast.TRACK_CHANGED");
            filter.addAction("com.torvilia.nehakakkar.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
        }

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.torvilia.nehakakkar.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torvilia.nehakakkar.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver,
                        filter);

        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.torvilia.nehakakkar.Audio353275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torvilia.nehakakkar.Audio353275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torvilia.nehakakkar.Audio353275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torvilia.nehakakkar.Audio353275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torvilia.nehakakkar.Audio353275.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(
                        playlistReceiver,
                        filter);
        }

        bindPlayerControls();
    }

    /**
     * Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding, the sync task is cancelled, the services unbound and the receivers dropped.
     * Cached views are cleared so onStart finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        
        if (playlistExpandable
                && Audio353275_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // unbindService is called only when a connection exists. Both flags are reset so the next
        // onStart binds again.
        // A binding still connecting, or one whose service died, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
            
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        final Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    
    /**
     * Request 50 returns from the write-settings screen: with the grant and a pending request the
     * flow resumes at the storage permission step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1
                        && pendingItemIndex != -1)
                    setSoundWithPermission(permissionRequestCode,
                            pendingItemIndex);
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A primary color of -1 leaves the control bar's background alone; the accent color, -1
     * included, goes to applyThemeColors, where -1 means the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarPrimaryColor,
                                        int toolbarAccentColor) {
        if (toolbarPrimaryColor != -1) {
            toolbarColor = toolbarPrimaryColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(toolbarAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
        
    }

    /**
     * Builds a track's menu with the action as group id and the row as item id, as
     * onContextItemSelected expects. The ringtone entry needs phone service;
     * AudioListAdapter.addTrackActions is given whether each service is bound and whether the row
     * is the one the service plays. An invalid row leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(listIndex)) {
            item =
                playlist.getItem(listIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6, listIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled) {
                if (hasPhoneService()) {
                    menu.add(1,
                            listIndex, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled)
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, listIndex, 0,
                        R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            AudioListAdapter.addTrackActions(menu, listIndex, item, audioService != null, cacheService != null,
                    isPlayingPlaylist() && playlist.isCurrentIndex(listIndex));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio353275_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Supplies the activity's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}

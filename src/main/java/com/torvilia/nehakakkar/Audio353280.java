/*
 * Lists one fixed audio playlist and drives playback through a bound AudioService, with per-track
 * cache, ringtone, share and track-info actions. onStart binds the playback and cache services and
 * registers three local broadcast receivers, and onStop undoes all of it. The playlist comes
 * either at once from resource arrays or later from Audio353280_PlaylistManager broadcasts: load
 * first, then expand when nothing was loaded. Each new playlist is handed to the service when the
 * service holds the same one. The playlist field, the service reference and the
 * autoPlayTrack/autoPlayPending pair are read by both the connection callback and refreshList,
 * because either can run first. Shuffle and repeat modes go to named preferences, and the list
 * position goes to this activity's own preferences.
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
import android.content.res.AssetFileDescriptor;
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
 * The screen handles its own control buttons and the list adapter's row taps and context-menu
 * requests, so every track action ends up in onClick, onTrackSelected, onCreateTrackContextMenu or
 * onContextItemSelected.
 */
public class Audio353280 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Managed dialog ids for showDialog and removeDialog. onCreateDialog builds the dialog for
	 * each id and onPrepareDialog fills it. DIALOG_TRACK_INFO is the result dialog, and
	 * DIALOG_GETTING_TRACK_INFO is the indeterminate progress shown while a lookup runs.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean enabled = true;
	/**
	 * Shared by all instances of this screen. isParentReachable asks it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set only from the audio binder in onServiceConnected and cleared in onDestroy. Almost every
	 * playback path checks it for null, because user actions can arrive before the binding
	 * completes.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * bindRequested marks a bindService call that has not been undone yet, so onStart does not
	 * bind twice while the connection is still pending. serviceBound is true only between
	 * onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string when playback stops.
	 */
	private String statusText;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder must be a ServiceBinder whose serviceRef holds the AudioService; any
			// other binder type fails the cast.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// A paused session found on binding starts the time label blinking, the same cue the
			// Paused broadcast gives.
			if (audioService.getState() == AudioService.PlaybackState.Paused) startBlinking();

			// Playlist might have finished loading before service bound
			if ((playlist != null) && (audioService != null))
			{
				Playlist loadedPlaylist = audioService.getPlaylist();
				// There are three outcomes. If the service holds this same playlist, its instance
				// is adopted. If it holds nothing or an empty list, ours is handed over. If it
				// holds some other non-empty playlist, it is left untouched and nothing is
				// adopted.
				if ((loadedPlaylist != null) && (loadedPlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(loadedPlaylist))
					{
						// Currently playing same playlist, sync with activity playlist
						playlist = loadedPlaylist;
						// Every setPlaylist in this class is followed by retryCount = 0, and in
						// most places also by setAutoStart(false). Keep these calls together when
						// adding new handovers.
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						// The adapter is switched to the adopted instance, so the list shows the
						// object the service is working on.
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(loadedPlaylist);
					}
				}
				else
				{
					// Not playing anything, pass activity playlist to service
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}

				// autoPlayTrack comes from the launching intent's AutoPlayTrack extra. It is
				// consumed once, here or in refreshList, by whichever runs with both playlist and
				// service present. Example: extra 3 with the service stopped calls playTrack(3).
				// With the service paused on this same playlist there is no call, but the value is
				// still reset to -1.
				if (autoPlayTrack >= 0)
				{
					// As when the playlist arrives later, ongoing playback is never interrupted.
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The shuffle and repeat icons are redrawn from the stored modes whichever branch
			// above ran.
			updateIndicators();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared. The audioService reference stays set until onDestroy, so
			// code gated on audioService != null keeps calling into it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Same binder pattern as the audio connection. The shared cache file is merged in
			// before the service is given this screen's own cache file name.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.setCacheFile("Audio353280_cache.dat");
			// The cache entries are brought in line with the files and the player.
			prefetchTask = new PrefetchTask();
			prefetchTask.activity = Audio353280.this;
			prefetchTask.execute();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheServiceBinding = null;
		}
	};

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio353280_activity_title);
	}

	private int toolbarColor;
	private boolean playlistExpandable;

	/**
	 * Builds the share text for one track. With a title and any of album, artist or year, those
	 * extras go in parentheses in that order. Example: title Song, no album, artist A, year 2001
	 * gives "Song (A, 2001)". Without a title the uri is used instead. The result always goes
	 * through the listening_to format string, even when the track text is empty or item is null.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if ((title == null) || (title.length() <= 0))
			{
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) text = item.uri;
			}
			else
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				if (haveAlbum || haveArtist || haveYear)
				{
					text = title + " (";
					if (haveAlbum)
					{
						text += album;
						if (haveArtist) text += ", " + artist;
						if (haveYear) text += ", " + year;
					}
					else if (haveArtist)
					{
						text += artist;
						if (haveYear) text += ", " + year;
					}
					else if (haveYear)
						text += year;
					text += ")";
				}
				else
					text = title;

				// Streams get their uri after the title text. Untitled items already show the uri,
				// so this runs only on the titled branch.
				if (item.isStream())
				{
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		// -1 means no swatch colour; the previous toolbarColor and the controls' background are
		// then left as they are.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}

		// An accent of -1 makes applyThemeColors fall back to the toolbar theme's text colour.
		applyThemeColors(accentColor);
	}
	/**
	 * Overrides without calling super, so the base class's own leave-hint handling does not run
	 * for this screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	private int rotation = -1;

	private boolean retainingInstance;
	/**
	 * retainingInstance is raised when the framework asks for a non-configuration instance and
	 * lowered again in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private MenuItem refreshItem;
	private boolean refreshSpinning;
	private boolean needRefresh;

	/**
	 * refreshSpinning means a spinner is wanted but could not be shown yet. With no menu item the
	 * flag is set, and onCreateOptionsMenu calls back here once the refresh item exists. Once the
	 * action view is applied, the flag is cleared.
	 */
	private void updateRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshSpinning = false;
		}
		else
			refreshSpinning = true;
	}
	/**
	 * Removes the spinner action view when the menu exists, and forgets any pending spin request
	 * either way.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		refreshSpinning = false;
	}

	/**
	 * -1 means no track to start automatically. When autoPlayPending is set, track 0 is requested
	 * once both the playlist and the service are present.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * The list this screen shows. The manager broadcasts replace it wholesale, and so does
	 * onServiceConnected when the service already holds the same playlist. Other references to the
	 * old instance then go stale.
	 */
	private Playlist playlist;

	private CacheLoadTask cacheServiceBinding;
	private PrefetchTask prefetchTask;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int accentColor = -1;

	/**
	 * Track info dialog content, filled by fillTrackInfo and kept in the saved state so the dialog
	 * can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * pendingItem is the track whose info lookup is running or about to start in onPrepareDialog.
	 * pendingTask is that lookup, which the progress dialog or onDestroy can cancel. Both are
	 * cleared once results are shown.
	 */
	AudioItem pendingItem;
	BaseInfoTask pendingTask;
	/**
	 * Uri that isNewHtml compares against to decide whether a live stream's status page needs a
	 * new fetch.
	 */
	volatile String lastHtml;
	boolean showingTrackInfo;

	/**
	 * pendingRequestCode is 1, 2 or 3 for ringtone, notification or alarm, and
	 * pendingPermissionType carries the track index. Both are -1 when nothing is waiting on a
	 * permission or settings result.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionType = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Tints for the player controls, replaced by applyThemeColors from the theme or the swatch.
	 * indicatorColor is the inactive shade used for the shuffle and repeat icons when they are
	 * off.
	 */
	private int primaryColor = -536870913;
	private int indicatorColor = -536870913;

	/**
	 * Feature switches. The first four decide which context-menu entries appear and are checked
	 * again in onContextItemSelected. shareOnMenu shows the share action in the toolbar instead of
	 * removing it.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOnMenu = true;

	/**
	 * The playlist does not travel in the intent. It is placed in the manager's static
	 * current-playlist slot just before the SAVE request starts. Completion comes back as a
	 * PLAYLIST_SAVED or ERROR broadcast.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.torvilia.nehakakkar.Audio353280.PlaylistManager.action.SAVE", null, this, Audio353280_PlaylistManager.class);
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME", "Audio353280_playlist.json");
		Audio353280_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Named preferences that hold the shuffle and repeat modes. They are separate from
	 * getPreferences, which holds this activity's list position and playback state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.torvilia.nehakakkar.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Resolves the shuffle mode from preferences, defaulting to SEQUENTIAL when nothing is stored.
	 * valueOf throws on a stored name that is not a ShuffleMode constant. getString returns the
	 * default when the key is missing, so the playlist and service fallbacks below run only when
	 * no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String pref = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(pref);
		}
		if (mode == null)
		{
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
	 * Same resolution as getShuffleMode, for the repeat mode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String pref = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(pref);
		}
		if (mode == null)
		{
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
	 * Asks the manager to load the saved playlist file, passing maxAgeMillisecs through as an age
	 * limit. Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. The answer arrives as
	 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR on the local broadcast receiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.torvilia.nehakakkar.Audio353280.PlaylistManager.action.LOAD", null, this, Audio353280_PlaylistManager.class);
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME", "Audio353280_playlist.json");
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	/**
	 * Rebuilds the playlist from the four resource arrays through the manager. An empty shell with
	 * name, id, source and current modes goes into the static slot, and the arrays are named by
	 * resource id. SAVE_AFTER_EXPANDING asks the manager to write the result to the same file. The
	 * refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.torvilia.nehakakkar.Audio353280.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio353280_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio353280/playlist_824022_681005_353280";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Playlist pl = expander.build();
		Audio353280_PlaylistManager.setCurrentPlaylist(pl);
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio353280_track_files);
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio353280_track_titles);
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio353280_track_descriptions);
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio353280_track_types);
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME", "Audio353280_playlist.json");
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}
	/**
	 * Points the adapter at the current playlist and scrolls to the position saved by
	 * savePlaybackState. It then runs the same one-shot autoplay check as onServiceConnected, for
	 * the case where the playlist arrives after the service.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;

		// There generally should be an adapter already, but if there isn't, set one up
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio353280));
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex is the first fully visible row, stored on pause or refresh; it is 0 when
			// never saved.
			int listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listPosition);
		}

		if ((playlist != null) && (audioService != null))
		{
			boolean sameTrack;
			if (autoPlayTrack >= 0)
			{
				sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameTrack))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameTrack))
					playTrack(0);
			}
			else
			{
				// Neither autoplay request is set, so there is nothing to clear.
				return;
			}
			autoPlayPending = false;
		}
	}
	/**
	 * Sets the playlist's current index first. Then, only when the adapter has a row at index and
	 * the service is bound, it hands the whole playlist to the service and starts the play action
	 * for that index. With no service or no row, only the index changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if ((selectedItem != null) && (audioService != null))
		{
			// Pass activity playlist to service so we don't have to wait for the service to load the playlist
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.torvilia.nehakakkar.extra.TRACK_INDEX", index);

			// Start playback
			startService(intent);

			// UI will get updated when service sends broadcast
			trackTitleView = null;
			// Dropping trackTitleView makes updatePlaybackUi re-read the now-playing text, because
			// it sets the title only while that reference is null. When the service is not bound
			// yet, the same play intent is used to bind, and the UI refresh waits for
			// onServiceConnected.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}
	/**
	 * Opens the system screen for changing system settings for this package, for devices where
	 * canWriteSettings is false. Request code 50 brings the user back to onActivityResult, which
	 * retries saveToStorage with the pending values. Any other button, or a cancel, clears them.
	 */
	private void requestWriteSettings(int requestCode, int type)
	{
		pendingRequestCode = requestCode;
		pendingPermissionType = type;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int button)
			{
				switch (button)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.torvilia.nehakakkar"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingPermissionType = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	/**
	 * One listener serves both buttons and tells them apart by the button argument; cancelling
	 * with back goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		builder.create().show();
	}
	/**
	 * Setting a sound needs permission to write external storage. Without it, either a rationale
	 * dialog leads to the system request or the request is made at once, and the result comes to
	 * onRequestPermissionsResult with the same request code. With it, the code maps to a sound
	 * type: saveToStorage(2, 5) calls setAsRingtone(5, TYPE_NOTIFICATION). Any other code only
	 * clears the pending pair.
	 */
	private void saveToStorage(int requestCode, int type)
	{
		pendingRequestCode = requestCode;
		pendingPermissionType = type;

		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses pendingRequestCode, which still holds the code set at the
								// top of saveToStorage.
								ActivityCompat.requestPermissions(Audio353280.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingPermissionType = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPermissionType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
			return;
		}

		switch (requestCode)
		{
			case 1: setAsRingtone(type, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setAsRingtone(type, RingtoneManager.TYPE_ALARM); break;
		}

		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}
	/**
	 * Label used in the error toasts. Only the three RingtoneManager types used here are accepted;
	 * any other value throws.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}
	/**
	 * Checks, in order, that external storage is mounted, the index is valid and the track is not
	 * a live stream. For the ringtone type only, it also checks that the device has a phone radio.
	 * Each failure shows a toast and stops. SetRingtoneService does the actual work from the item,
	 * the playlist folder and the type.
	 */
	private void setAsRingtone(int index, int ringtoneType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem selectedItem = null;
			if (playlist.isValidIndex(index)) selectedItem = playlist.getItem(index);
			if (selectedItem != null)
			{
				if (selectedItem.type.isLiveStream())
				{
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}

				if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.torvilia.nehakakkar.SetRingtoneService.AUDIO_ITEM", selectedItem);
				intent.putExtra("com.torvilia.nehakakkar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.torvilia.nehakakkar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
				return;
			}

			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Reuses one Toast so rapid mode toggles replace the text instead of queueing several toasts.
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be the
	 * same object. After the activity list is shuffled, the service list is shuffled only when its
	 * order differs, so a shared instance is not shuffled twice. With no activity playlist, the
	 * service list is shuffled whenever SHUFFLE is chosen. The choice is then saved with commit,
	 * which writes synchronously.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		Playlist pl = (audioService != null) ? audioService.getPlaylist() : null;
		if (pl != null)
		{
			pl.shuffleMode = shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !pl.hasSameOrder(playlist) : true))
				pl.shuffle();
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) showToast(toastText);
	}
	/**
	 * The service gets the mode through its setter and the activity's list by a direct field
	 * write. The mode is stored the same way as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) showToast(toastText);
	}

	/**
	 * -1 takes the toolbar theme's text colour; if no toolbar theme resolves, primaryColor keeps
	 * its earlier value. indicatorColor is then derived from primaryColor as an inactive shade,
	 * again only when the theme resolves. Every control found in the layout is tinted, and missing
	 * views are skipped.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			// Get color from theme
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				primaryColor = color;
			}
		}
		else
			primaryColor = color;

		indicatorColor = primaryColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);

		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(primaryColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(primaryColor);

		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null) icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		icon = (ImageView)findViewById(R.id.next);
		if (icon != null) icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null) icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(primaryColor);
	}

	/**
	 * Shuffle on tints the icon with primaryColor and leaves the drawable as it is. Any other mode
	 * sets the plain shuffle icon in the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		final ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * OFF and unknown modes show the plain repeat icon in the inactive colour. ONE_TRACK switches
	 * to the repeat-one icon and ALL_TRACKS to the plain icon, and both end up tinted with
	 * primaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Redraws both indicators from the stored modes.
	 */
	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	/**
	 * Pause is shown and play hidden only when the caller says playback is on and the service
	 * holds this playlist. Every other case shows play.
	 */
	private void updatePlayButtons(boolean playingThisPlaylist)
	{
		boolean isPlayingThisPlaylist = playingThisPlaylist && isPlayingThisPlaylist();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlayingThisPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlayingThisPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The text is kept in statusText even when the view cannot be found, so it survives recreation
	 * and feeds the stopped-state checks.
	 */
	private void setTrackTitle(String trackTitle)
	{
		this.statusText = trackTitle;

		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(trackTitle);
	}
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeText);
	}
	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(timeText);
	}

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the time label between visible and invisible; while currentTimeView is null,
	 * the ticks change nothing.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second while it plays. The runnable reposts itself on the seek bar
	 * only when isPlaying is true, so the chain ends by itself on pause or stop. A position of -1
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			@Override
			public void run()
			{
				if ((audioService == null) || (seekBar == null)) return;

				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
			}
		};

	private void startBlinking()
	{
		if (blinkController != null) blinkController.start();
	}
	private void stopBlinking()
	{
		// Stopping forces the label visible so it does not stay hidden after an odd number of
		// ticks. Nothing happens while the label reference is null.
		if ((blinkController != null) && (currentTimeView != null))
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Looks up the seek bar if needed, then zeroes it and the time label.
	 */
	private void resetProgress()
	{
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks up the seek bar again on every call, since onStop drops it. The bar is enabled only
	 * when the bound service holds this playlist. When the player is prepared, the bar's maximum,
	 * the title, the position and the duration come from the service, and the once-a-second poll
	 * starts if it plays. A new change listener is set each time; it seeks only for user drags and
	 * only while this playlist is playing.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only after trackTitleView was dropped,
					// as playTrack and onStop do.
					if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalPosition = audioService.getDuration();
					if (totalPosition != -1)
						setTotalTimeText(TimeFormatter.format(totalPosition));
					else
						setTotalTimeText("0:00");

					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar sliderView, int currentPosition, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlayingThisPlaylist()) audioService.seekTo(currentPosition);
							setCurrentTimeText(TimeFormatter.format(currentPosition));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar sliderView)
					{
					}
					@Override
					public void onStopTrackingTouch(SeekBar sliderView)
					{
					}
				});

				// updatePlayButtons gets isPlaying, so a prepared but paused track shows the play
				// button.
				updatePlayButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	@Override
	public void onTrackSelected(int position)
	{
		// Negative positions are ignored.
		if (position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Each entry's item id is the track position and its group id is the action: 1 ringtone, 2
	 * notification, 3 alarm, 4 share, 6 track info. onContextItemSelected decodes the pair. The
	 * ringtone entry also needs a phone radio. addTrackActions is told whether the playback and
	 * cache services are bound and whether this row is the track the service is on.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if ((playlist == null) || !playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (ringtoneEnabled && isPhoneCapable()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
		AudioListAdapter.addTrackActions(menu, position, item, audioService != null, audioCacheService != null,
				isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int viewId = view.getId();

		// Play hands the playlist over and resumes at the activity's current index, or 0 without a
		// playlist. Unlike playTrack, it does not bind, so it does nothing until the service is
		// bound.
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// Pass activity playlist to service so we don't have to wait for the service to load the playlist
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.torvilia.nehakakkar.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE", 0);

				// Start playback
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (viewId == R.id.prev)
		{
			// With the service on this playlist, previous and next go to the service. Otherwise
			// only the activity's current index moves and the list is redrawn, without starting
			// playback.
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
			// counts as on.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			// each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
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

	// Brings a freshly loaded playlist in line with what the service is currently playing
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens unless both the service and the new list exist. The service may hold a
		// list that no longer matches the activity's current one but is the same playlist as the
		// new one. Then the playing track's position is carried over: the service's own index is
		// kept if it still points at the current item, otherwise the new list is searched by item
		// and then by uri. A service playing some other playlist keeps it.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.sync();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

					// Keep currently playing track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1) index = newPlaylist.indexOf(item.uri);
						}
						else
							index = -1;
					}
					// Example: service index 4 still holds the current item, so the new list is
					// set to 4 if that index is valid there. With service index -1 and the item
					// found at 6 in the new list, the list is set to 6.
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// The service's state is copied whenever it had a playlist, before the new list
				// replaces the service's.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.torvilia.nehakakkar.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.torvilia.nehakakkar.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Receives the manager's results. LOADED and EXPANDED both adopt the manager's static
	 * playlist, put the stored modes over the loaded ones, sync with the service and redraw.
	 * NOT_LOADED falls through to a fresh expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.torvilia.nehakakkar.Audio353280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, because it compares the service's list
				// with the old activity list. It is also true when the service has no playlist.
				boolean wasPlaying = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) : false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist pl = Audio353280_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateIndicators();
					// A loaded playlist is written back to the file after syncing; the expanded
					// branch relies on SAVE_AFTER_EXPANDING instead.
					savePlaylist();

					// When the service was on the old list or had none, it is given the new
					// instance even if syncServicePlaylist returned early.
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlaybackUi();

					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
						startBlinking();
				}
			}
			else if ("com.torvilia.nehakakkar.Audio353280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.torvilia.nehakakkar.Audio353280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) : false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist pl = Audio353280_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateIndicators();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Runs whether or not the manager had a playlist to hand over.
				hideRefreshSpinner();
			}
			else if ("com.torvilia.nehakakkar.Audio353280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.torvilia.nehakakkar.Audio353280.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String code = intent.getStringExtra("com.torvilia.nehakakkar.PlaylistManager.extra.STATUS");
				if (code != null)
				{
					// valueOf throws for a status name outside PlaylistStatus. Only an expansion
					// error needs UI work, hiding the spinner; save and load errors are ignored
					// here.
					PlaylistStatus status = PlaylistStatus.valueOf(code);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored while the service is not on this playlist, so playback
			// from another playlist does not touch these controls.
			if (!isPlayingThisPlaylist()) return;

			if ("com.torvilia.nehakakkar.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.torvilia.nehakakkar.extra.STATE");
				intent.getIntExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE", 0);
				// valueOf throws for null or for a name that is not a PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state)
				{
					case Preparing:
					{
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

						updatePlayButtons(true);
						stopBlinking();

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						break;
					}
					case Stopped:
					{
						resetProgress();

						updatePlayButtons(false);
						stopBlinking();

						// A stopped track clears the title, unless it already shows the no_track
						// text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
					}
					case Playing:
					{
						updatePlaybackUi();

						updatePlayButtons(true);
						stopBlinking();

						break;
					}
					case Paused:
					{
						updatePlayButtons(false);
						startBlinking();

						break;
					}
					default:
						break;
				}

				// The list is redrawn after every state change so rows can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.torvilia.nehakakkar.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.torvilia.nehakakkar.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.torvilia.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String titleText = intent.getStringExtra("com.torvilia.nehakakkar.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, any other text is blanked unless
				// no_track is already shown, which matches the Stopped handling above.
				if ((titleText == null) || (titleText.length() == 0))
					titleText = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && !statusText.equals(getString(R.string.no_track)))
					titleText = "";
				setTrackTitle(titleText);
			}
			else if ("com.torvilia.nehakakkar.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.torvilia.nehakakkar.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.torvilia.nehakakkar.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	// Brings the cache entries of the playlist tracks in line with the cached files and the playback state
	final class PrefetchTask extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute and read from the worker thread.
		 */
		Audio353280 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean refresh = false;
			if ((playlist != null) && (activity.audioCacheService != null))
			{
				boolean downloadEnabled = CachePolicy.isCacheEnabled();
				boolean queueEnabled = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist the current item is an empty item, and
					// playingThisPlaylist is false for every row.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int index = 0, len = activity.playlist.size(); (index < len) && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;

						String uri = item.uri;
						boolean isSameTrack = item.matches(currentItem);

						// If item is in cache
						if (activity.audioCacheService.isTracked(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached)
							{
								// If entry is not downloaded, unpin it
								if (!(downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.audioCacheService.setFlag(uri, false);
									refresh = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.audioCacheService.setFlag(uri, true);
								else
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								refresh = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// A QUEUED entry starts downloading when auto-download is on and the
							// track is downloadable and not a live stream. A PLAYING or STREAMING
							// entry that is not the service's current track here is set to
							// STOPPED.
							if (queueEnabled && (state == CacheItem.CacheState.QUEUED))
							{
								// If item can be downloaded, start downloading
								if (item.isDownloadable() && !item.type.isLiveStream()) activity.audioCacheService.download(item.uri);
							}
							else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& (!playingThisPlaylist || !isSameTrack))
							{
								// Track is no longer playing
								activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								refresh = true;
							}
						}

						// The current track's entry mirrors the player: STREAMING or PLAYING while
						// playing, PAUSED while paused. Any other state skips the entry without
						// marking a change.
						if (playingThisPlaylist && isSameTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
							}
							else
							{
								if (!activity.audioService.isPaused()) continue;
								activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
							}
							refresh = true;
						}
					}
				}
				else
				{
					for (int index = 0, len = activity.playlist.size(); (index < len) && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;

						String uri = item.uri;

						// If item is in cache
						if (activity.audioCacheService.isTracked(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached)
							{
								if (downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) continue;
								activity.audioCacheService.setFlag(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
								if (downloadEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.audioCacheService.setFlag(uri, true);
								else
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
							}
							refresh = true;
						}
					}
				}
			}

			return new Boolean(refresh);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object results)
		{
			Boolean refresh = (Boolean)results;

			// Redraws only when the task was not cancelled, something changed and the list still
			// exists.
			if (!isCancelled() && refresh && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The stored name is resolved through the cache service's getFilePath. A null service, or a
	 * null or empty name, counts as no file.
	 */
	private boolean isCachedFileAvailable(String filePath)
	{
		return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0)
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	private boolean isNewHtml(String uri)
	{
		// False for a null uri.
		return ((uri != null) && !uri.equals(lastHtml));
	}
	/**
	 * A real metadata result is told apart from the DownloadResult.empty() sentinel by identity.
	 * For a real result, the stream title goes after a blank line under the track title, and five
	 * lines are built: status, current and unique listeners, peak, maximum and bitrate. Any
	 * non-zero status counts as online. Artist, album and year are always blanked, so the dialog
	 * hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult downloads)
	{
		String shoutcastText;
		if ((downloads != null) && (downloads != DownloadResult.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (downloads.getStreamTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + downloads.getStreamTitle() : item.title;
			StringBuilder builder = new StringBuilder();
			builder.append(getString(downloads.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator);
			builder.append(getString(R.string.metadata_current_listeners, downloads.currentListeners, downloads.uniqueListeners)).append(lineSeparator);
			builder.append(getString(R.string.metadata_peak_listeners, downloads.peakListeners)).append(lineSeparator);
			builder.append(getString(R.string.metadata_max_listeners, downloads.maxListeners)).append(lineSeparator);
			builder.append(getString(R.string.metadata_bitrate, downloads.bitrate));
			shoutcastText = builder.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	/** The lookup is over: neither its task nor its track is kept. */
	void clearTrackInfoViews()
	{
		pendingTask = null;
		pendingItem = null;
	}

	/** New track info starts at the top of the dialog. */
	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/** A dialog view left from earlier track info scrolls back to the top. */
	void resetTrackInfoViews()
	{
		if (trackInfoView != null)
			trackInfoView.scrollTo(0, 0);
	}

	/**
	 * Called when a lookup ends. The dialog work is posted to handler, which was created on the
	 * main thread with the activity, so callers on any thread can hand over results. The runnable
	 * closes the progress dialog, fills the text, resets the scroll offset and shows the result
	 * dialog.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult downloads)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					fillTrackInfo(item, downloads);

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Reverses the encoding from onCreateTrackContextMenu: the item id is the track index and
		// the group id is the action. An id of -1 goes to the base class.
		int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Track info only shows the progress dialog; onPrepareDialog for that dialog starts the
		// actual lookup from pendingItem.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null)
				{
					selectedItem.type.isLiveStream();
					pendingItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId)
		{
			// Sound entries first check that the app may write system settings, then go through
			// the storage-permission path. The index travels as the pending type.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						saveToStorage(1, index);
					else
						requestWriteSettings(1, index);
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						saveToStorage(2, index);
					else
						requestWriteSettings(2, index);
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						saveToStorage(3, index);
					else
						requestWriteSettings(3, index);
				}
				break;
			// Share sends plain text about this track through ACTION_SEND.
			case 4:
			{
				if (!shareEnabled) break;

				Intent intent = null;
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						String text = buildNowPlayingText(selectedItem);
						if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getLabel(this, accentColor));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (intent != null) startActivity(intent);
				break;
			}
			// Download then play. Two PendingIntents get fresh request codes from NotificationIds:
			// one reloads the playlist file, and the other, which carries it, plays this index
			// with this playlist's id. Distinct request codes keep the system from returning an
			// earlier PendingIntent for an equal intent. The cache service gets the play intent
			// with the download, directly when bound or through a DOWNLOAD intent otherwise.
			case 11:
			{
				if (playlist == null) break;
				AudioItem selectedItem = playlist.getItem(index);

				boolean selectedOk = (selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream();
				if (!selectedOk) break;

				int autoplayRequestCode = NotificationIds.nextId();
				Playlist pl = playlist;
				String title = selectedItem.title;

				// Create playback intent to start once the download is done
				Intent playIntent = new Intent("com.torvilia.nehakakkar.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.torvilia.nehakakkar.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE", 0);
				if (pl != null) playIntent.putExtra("com.torvilia.nehakakkar.extra.PLAYLIST_ID", pl.id);
				playIntent.putExtra("com.torvilia.nehakakkar.extra.PLAYLIST_MANAGER_PREFIX", Audio353280_PlaylistManager.getActionPrefix());
				if ((title != null) && !title.isEmpty()) playIntent.putExtra("com.torvilia.nehakakkar.extra.TITLE", title);

				// Create playlist intent
				Intent playlistIntent = Audio353280_PlaylistManager.createLoadIntent(this, "Audio353280_playlist.json");
				playIntent.putExtra("com.torvilia.nehakakkar.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, NotificationIds.nextId(), playlistIntent, 0));

				PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);
				if (autoplayIntent == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}

				if (audioCacheService != null)
					audioCacheService.enqueueDownload(selectedItem.uri, false, true, autoplayIntent);
				else
				{
					Intent downloadIntent = new Intent("com.torvilia.nehakakkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.torvilia.nehakakkar.extra.FROM_URI", selectedItem.uri);
					downloadIntent.putExtra("com.torvilia.nehakakkar.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.torvilia.nehakakkar.extra.AUTOPLAY_INTENT", autoplayIntent);
					startService(downloadIntent);
				}

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Plain download, again only for downloadable tracks that are not live streams.
			case 12:
			{
				if (playlist == null) break;
				AudioItem selectedItem = playlist.getItem(index);

				boolean selectedOk = (selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream();
				if (!selectedOk) break;

				if (audioCacheService != null)
					audioCacheService.download(selectedItem.uri);
				else
				{
					Intent downloadIntent = new Intent("com.torvilia.nehakakkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.torvilia.nehakakkar.extra.FROM_URI", selectedItem.uri);
					downloadIntent.putExtra("com.torvilia.nehakakkar.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			}
			// Cancelling needs the bound cache service; without it the entry does nothing.
			case 13:
			{
				if (playlist == null) break;
				if (audioCacheService == null) break;

				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem == null) break;

				audioCacheService.cancelDownload(selectedItem.uri);
				break;
			}
			// Both entries start playback of that row.
			case 14:
			case 15:
			{
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause, like stop below, acts only when the service is on this playlist and this row
			// is its current track.
			case 16:
			{
				if (audioService == null) break;
				if (playlist == null) break;

				boolean selectedOk = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (!selectedOk) break;

				audioService.retryCount = 0;
				audioService.setAutoStart(false);

				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				break;
			}
			case 17:
			{
				if (audioService == null) break;
				if (playlist == null) break;

				boolean selectedOk = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (!selectedOk) break;

				audioService.retryCount = 0;
				audioService.setAutoStart(false);

				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			}
			// Restart from the beginning. The current track is sought to 0 and its saved cache
			// position reset. For any other row only the saved position is reset, which needs the
			// cache service.
			case 18:
			{
				if (audioService == null) break;
				if (playlist == null) break;

				boolean changed = false;
				boolean selectedOk = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (selectedOk)
				{
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) audioCacheService.setPosition(playlist.getUri(index), 0);
					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setPosition(playlist.getUri(index), 0);
					changed = true;
				}

				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				break;
			}
			// Deletes the cached copy, through the bound service or a DELETE intent.
			case 19:
			{
				if (playlist == null) break;

				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem == null) break;

				if (audioCacheService != null)
					audioCacheService.delete(selectedItem.uri);
				else
				{
					Intent deleteIntent = new Intent("com.torvilia.nehakakkar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.torvilia.nehakakkar.extra.FROM_URI", selectedItem.uri);
					startService(deleteIntent);
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Return from the write-settings screen. If writing is now allowed, the stored request is
		// retried; otherwise the pending pair is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingPermissionType != -1)) saveToStorage(pendingRequestCode, pendingPermissionType);
			}
			else
			{
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio353280_activity_title);

		// The controls are inflated from a stub. View.NO_ID leaves the inflated layout's own root
		// id in place, and a stub that yields nothing is hidden.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			if (controls.inflate() == null) controls.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		// The layout must contain the recycler view; it is used without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) accentColor = AppInfo.getAccentColor(this);

		boolean pending;
		// Restores dialog, title and spinner state. A saved pendingItem means a lookup was
		// running, which counts like a visible dialog for the load below.
		if (savedInstanceState != null)
		{
			pending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = pending;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) pending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			pending = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack is read once, and autoPlayPending always starts cleared.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded asynchronously and a fixed
		// one is built from the resource arrays right away. The load's age limit is one day, or 0
		// while a dialog or lookup is being restored. When the manager is busy, its pending
		// broadcast will deliver the playlist. A fresh start then only recomputes whether the
		// playlist is expandable, and an expansion in progress shows the spinner.
		if (!Audio353280_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio353280_track_types, R.array.Audio353280_track_files);
			if (playlistExpandable)
			{
				// Playlist is expandable - load playlist, then expand it
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !pending ? 86400000L : 0L);
			}
			else
			{
				// Playlist is not expandable, get and process resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio353280/playlist_824022_681005_353280";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio353280_track_files, R.array.Audio353280_track_titles, R.array.Audio353280_track_descriptions, R.array.Audio353280_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio353280_track_types, R.array.Audio353280_track_files);

			if (Audio353280_PlaylistManager.isExpanding(this)) updateRefreshItem();
		}

		// Hardware volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) rotation = display.getRotation();
		// Initial tint from the theme; a later toolbar swatch repaints the controls.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Share is either forced into the toolbar as an always-shown action with its icon (2 is
		// MenuItem.SHOW_AS_ACTION_ALWAYS) or removed. Refresh stays only when the playlist is
		// expandable, and a spinner requested before the menu existed is applied now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOnMenu)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(2);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(2);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) updateRefreshItem();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each time the menu is prepared, the shuffle and repeat submenu entries that match the
		// stored modes are checked.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subitem = submenu.findItem(resId);
				if (subitem != null) subitem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK: resId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
					default: break;
				}
				MenuItem subitem = submenu.findItem(resId);
				if (subitem != null) subitem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
			// This entry only ever shows the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Saves the scroll position and playback state before rebuilding the playlist, so
			// refreshList can restore the position afterwards.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Repeat entries need a playlist; without one they fall through to the base class.
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			// With a prepared player, the text is the service's now-playing text plus the stream
			// uri, and the now-playing text is skipped when it is the no_track text. Otherwise the
			// text comes from the playlist's current track. The app label is the last fallback.
			case R.id.share:
			{
				String text = "";

				if ((audioService != null) && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isStream())
					{
						if (text.length() > 0) text += " ";
						text += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getLabel(this, accentColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);

				handled = true;
				break;
			}
			// The shuffle entries leave handled false, so the base class also receives them.
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			}
			default:
				break;
		}
		if (!handled) return super.onOptionsItemSelected(item);

		return true;
	}

	/**
	 * True only when both exist and isSamePlaylist says the service holds the activity's playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Before API 23 there is no runtime check for writing system settings, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
		return true;
	}
	/**
	 * A missing telephony service is treated as phone-capable; otherwise any phone type except
	 * NONE counts.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, in this activity's own preferences.
	 * With a playlist, it also stores the playlist's playback state name and current index.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int selectedItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (selectedItem == -1) selectedItem = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", selectedItem);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// An unfinished info lookup is cancelled, and the service reference is dropped before the
		// base class tears down.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		// The time label's blinking posts to the main looper until it is stopped.
		stopBlinking();
		super.onDestroy();
	}
	@Override
	protected void onPause()
	{
		super.onPause();

		// Saved on every pause, so the list position is stored even if the activity is killed
		// afterwards.
		savePlaybackState();

		retainingInstance = false;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the ones saveToStorage requested. On a grant, the track index kept in
		// pendingPermissionType is set as the matching sound. Denials and grants both clear the
		// pending pair.
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// When a stopped screen comes back, the manager's stored status is checked again. EXPANDED
		// triggers a fresh expansion and SAVED a reload with a one-day age limit; other statuses
		// change nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			// Playlist is expandable - check whether it has to be expanded or reloaded
			PlaylistStatus newPlaylistStatus = Audio353280_PlaylistManager.readStatus(this);
			if (newPlaylistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (newPlaylistStatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		// Binds the playback service with a START intent and binds the cache service. It then
		// registers the three local receivers, each only if it is not already registered. With no
		// service yet, updatePlaybackUi only disables the seek bar, and the connection callback
		// refreshes it.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.torvilia.nehakakkar.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE", 0);

			// Bind Audio service
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) bindService(new Intent("com.torvilia.nehakakkar.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);

		// Create broadcast receiver for Audio service notifications
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torvilia.nehakakkar.broadcast.STATE_CHANGED");
			filter.addAction("com.torvilia.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torvilia.nehakakkar.broadcast.POSITION_CHANGED");
			filter.addAction("com.torvilia.nehakakkar.broadcast.TRACK_CHANGED");
			filter.addAction("com.torvilia.nehakakkar.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}

		// Create broadcast receiver for SetRingtone service notifications
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torvilia.nehakakkar.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torvilia.nehakakkar.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Create broadcast receiver for PlaylistManager service notifications
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torvilia.nehakakkar.Audio353280.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torvilia.nehakakkar.Audio353280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torvilia.nehakakkar.Audio353280.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torvilia.nehakakkar.Audio353280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torvilia.nehakakkar.Audio353280.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updatePlaybackUi();
	}
	@Override
	protected void onStop()
	{
		// Undoes onStart. It saves an expandable playlist unless the manager is already saving or
		// expanding, and cancels the prefetch pass. It unbinds both services, unregisters the
		// receivers and drops cached view references so the next start looks them up again.
		super.onStop();
		if (playlistExpandable && !Audio353280_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

		if (prefetchTask != null)
		{
			prefetchTask.cancel(true);
			prefetchTask = null;
		}

		// Unbind Audio service
		// A binding still connecting, or one whose service died, is released too.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Remove broadcast receiver for Audio service notifications
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Remove broadcast receiver for SetRingtone service notifications
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Remove broadcast receiver for PlaylistManager service notifications
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read and stored only while the dialog is showing.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The track info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
		// onSaveInstanceState. Both its OK button and a cancel mark it as no longer showing.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int button)
						{
							showingTrackInfo = false;
						}
					};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					};
				return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup and removes the dialog,
				// but only when a task exists.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (pendingTask != null)
							{
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs before each showing. In the info dialog, each section is shown only when its text
		// is non-empty, and the saved scroll offset is applied after layout through post.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				if (!showingTrackInfo || (trackInfoView == null)) return;
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem item = pendingItem;
				// Without a pending item there is nothing to look up, so the dialog removes
				// itself. The removal is posted so it does not happen while the dialog is being
				// prepared.
				if (item == null)
				{
					if (handler != null)
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					return;
				}

				// Live streams fetch their status page only when the uri differs from lastHtml;
				// otherwise the dialog shows just the item's own fields.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						HtmlMetadataTask downloadTask = new HtmlMetadataTask(new Audio353280StatusPageListener(this, item));
						pendingTask = downloadTask;
						downloadTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, DownloadResult.empty());
					return;
				}

				pendingItem = item;
				// Bundled assets are read from the playlist folder joined with the uri, or from
				// the uri alone when there is no folder. An asset that cannot be opened shows the
				// item's own fields instead.
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(new Audio353280TrackInfoCallback(this, item),
							new Audio353280NoTrackInfo(this, item), new Audio353280TrackInfoFailed(this));
					pendingTask = assetTask;
					try
					{
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;

						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(item, DownloadResult.empty());
								}
							});
					}
					return;
				}

				// Any other track has its info read from its uri by a StreamInfoTask, which is
				// kept as pendingTask so it can be cancelled.
				StreamInfoTask downloadTask = new StreamInfoTask(new Audio353280TrackInfoCallback(this, item),
						new Audio353280NoTrackInfo(this, item), new Audio353280TrackInfoFailed(this));
				pendingTask = downloadTask;
				downloadTask.execute(new String[] { item.uri });
				break;
			}
			default:
				break;
		}
	}

}

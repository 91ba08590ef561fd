/*
 * Runs one audio playlist screen. The playlist is built straight from string-array resources or,
 * when expandable, loaded and expanded by Audio353493_PlaylistManager, whose broadcasts hand the
 * new list over through the manager's static slot. The list sits in a RecyclerView and plays
 * through a bound AudioService; onStart binds that service and the cache service and registers
 * three local receivers, and onStop undoes all of it, so service references and receivers live
 * only between those calls. Track info is fetched under wait dialog 3 and shown in dialog 2, and
 * context menu actions set sounds after permission steps, share, cache and control tracks.
 */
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
 * The activity is its own click listener for the control buttons and its own item and context-menu
 * listener for the list adapter, which refreshPlaylistAdapter creates by passing this three times.
 */
public class Audio353493
	extends
		AndromoActivity
	implements
		View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * One ParentChecker is shared by all instances; isReachable keeps nothing between calls, so
	 * sharing it is enough.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown and handed to the service. It is replaced when the manager broadcasts a
	 * loaded or expanded list, and onServiceConnected may swap it for the service's own instance
	 * when both describe the same playlist.
	 */
	private Playlist playlist;
	private CacheLoadTask pendingAction;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created by the first showToast and reused for every later message.
	 */
	private Toast toast = null;
	private AudioService audioService;
	/**
	 * Both tints start at the same value until applyThemeColors, run at the end of onCreate and
	 * from onToolbarSwatchReady, replaces them from the accent colour or the toolbar theme. The
	 * shuffle and repeat icons use the inactive tint when their mode is off.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * serviceBinding is raised when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only while both are false, and onStop unbinds when either is true and
	 * then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set by the cache connection and cleared by its disconnect or by onStop; onStart binds the
	 * cache service only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * The running track info fetch. showTrackInfo, clearTrackInfoViews, the wait dialog's cancel
	 * and onDestroy each clear it, and the wait dialog's cancel listener acts only while it is
	 * set.
	 */
	private BaseInfoTask metadataTask;
	/**
	 * The three receivers are non-null only while registered: onStart creates and registers them,
	 * and onStop unregisters them and sets them back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set in onCreate, before onStart registers and onStop unregisters the receivers through it.
	 */
	private LocalBroadcastManager localBroadcaster;
	/**
	 * Flags read both when the context menu is built and when an entry is chosen, so an option
	 * whose flag is false is neither offered nor acted on.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	/**
	 * When true, the share item is pinned to the action bar with its icon; otherwise
	 * onCreateOptionsMenu removes it.
	 */
	private boolean showShareAction = true;
	/**
	 * Decides what the next blink tick does to the current-time label: true shows it, false hides
	 * it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Keeps the refresh item in the options menu. It is set whenever the playlist is found
	 * expandable and survives recreation through instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the playlist comes through the manager's load and expand route; onRestart and onStop
	 * act on the playlist only when it is true.
	 */
	private boolean playlistIsExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * The refresh menu item once the options menu exists, else null; startRefreshAnimation defers
	 * its work while this is null.
	 */
	private MenuItem refreshItem;
	/**
	 * A refresh animation requested before refreshItem existed; onCreateOptionsMenu starts it when
	 * the item appears, and it is saved across recreation.
	 */
	private boolean actionProgressPending;
	/**
	 * The last text given to setTrackTitle. It survives recreation, and the Stopped and
	 * now-playing broadcasts compare it with no_track.
	 */
	private String statusText;
	/**
	 * Views cached on first lookup; onStop drops trackTitleView and seekBar so both are looked up
	 * again after the next start.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Background colour last painted on the controls by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * -1 until onCreate reads the theme accent; passed to AppInfo.getLabel when the app name is
	 * shared.
	 */
	int defaultAccentColor = -1;
	/**
	 * A sound request carried across the permission steps: the code (1 ringtone, 2 notification, 3
	 * alarm) and the track index. Both are -1 when no request is in progress, and every path that
	 * ends a request resets both together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * True from when a track info dialog is filled until the user closes it. onPrepareDialog fills
	 * the views only when it is true, onSaveInstanceState saves the scroll offset only then, and
	 * onCreate reloads with a max age of 0 when it was saved true.
	 */
	boolean showingTrackInfo;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog; null until that dialog has been
	 * created once.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset for dialog 2's scroll view, applied after its description is set. Newly
	 * fetched info uses 0, while a restored dialog gets the saved offset back.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the sections of dialog 2. A null or empty value hides its section, except the
	 * title, which falls back to track_has_no_title.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info the wait dialog fetches. Non-null means a fetch is pending or running;
	 * onSaveInstanceState saves it as GettingTrackInfo so a recreated activity fetches again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Cache reconciliation started by the cache connection and cancelled in onStop.
	 */
	private PlaybackSyncTask playbackSyncTask;
	/**
	 * A live stream whose URI equals this value is not fetched again. It is volatile, so a write
	 * from another thread is seen by the main thread, and it survives recreation under
	 * LastBad7Html.
	 */
	volatile String lastFailedHtml;
	/**
	 * Created while the activity is constructed, which happens on the main thread, so runnables
	 * posted here run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	
	/**
	 * Track index from the AutoPlayTrack extra, -1 when none. It goes back to -1 once autoplay has
	 * been attempted, whether or not a track was played.
	 */
	private int autoPlayTrack = -1;
	
	//--------------------------------------------------------------------------------------------
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Runs on the main thread once the bind from onStart or playTrackAt succeeds. It refreshes
		// the controls, hands a playlist between the activity and the service, runs any pending
		// autoplay, and updates the shuffle and repeat icons.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The binder must be a ServiceBinder holding a reference to the AudioService. Any
			// other binder type throws ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			// serviceBinding keeps its value here; only onStop resets it.
			serviceBound = true;
			
			// Refreshes the controls now that position and duration can be read from the service.
			updateSeekBar();
			// A paused service is shown by a blinking time label, as in the Paused broadcast.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkController != null)
					blinkController.start();
			}
			
			// Reconcile this activity's playlist with the AudioService's playlist
			if (playlist != null && audioService != null)
			{
				Playlist serviceQueue = audioService.getPlaylist();
				// A service playing a different non-empty playlist is left alone. Only an empty
				// service queue takes this activity's playlist.
				if (serviceQueue != null && serviceQueue.size() != 0)
				{
					// AudioService has a queue with at least one file
					if (playlist.isSamePlaylist(serviceQueue))
					{
						// AudioService is playing the same playlist: use its instance
						playlist = serviceQueue;
						// The retry count is reset to 0 and resume-on-start turned off, as on
						// every path here that hands over or plays a playlist.
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						// The adapter is switched to the same instance, so the list shows the
						// service's copy.
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceQueue);
					}
				}
				else
				{
					// AudioService has a queue with no files
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				
				// Autoplay waits for the binding because playTrackAt starts playback only once
				// audioService is set. An explicit track index wins over autoPlayPending, and both
				// are cleared so autoplay runs once.
				if (autoPlayTrack >= 0)
				{
					// As in the playlist's arrival, ongoing playback is never interrupted.
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						Audio353493.this.playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Unlike an explicit track, the first track plays without checking whether the
					// service is stopped or paused.
					Audio353493.this.playTrackAt(0);
					autoPlayPending = false;
				}
			}
			
			// The modes come from the app preferences. The playlist or the service is consulted
			// only when no preferences object is returned.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only serviceBound is cleared here. audioService and serviceBinding keep their
			// values.
			serviceBound = false;
		}
	};

	//--------------------------------------------------------------------------------------------
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// Runs once the bind from onStart succeeds, then starts the background reconciliation of
		// cache entries with files and playback.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// Same binder convention as the audio service connection.
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheBound = true;
			// The cache service gets a shared index file and one specific to this activity.
			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.setCacheFile("Audio353493_cache.dat");
			// The cache entries are brought in line with the files and the player.
			playbackSyncTask = new PlaybackSyncTask();
			// The task reads playlist, cacheService and audioService through this reference, so it
			// must be set before execute.
			playbackSyncTask.activity = Audio353493.this;
			// The reference is kept so onStop can cancel the task.
			playbackSyncTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Any queued cache request is dropped when the service goes away.
			pendingAction = null;
		}
	};
	
	//--------------------------------------------------------------------------------------------
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		// The tick handed to BlinkController. start is called when playback pauses, and stop when
		// it prepares, plays or stops, and again in onDestroy.
		@Override
		public final void run()
		{
			// Each tick shows or hides the current-time label and then flips the flag, so ticks
			// alternate. The first tick after blinkVisible is false hides the label.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	//--------------------------------------------------------------------------------------------
	private String buildNowPlayingText(final AudioItem audioItem)
	{
		// Builds the share text for one item as "title (artist, album, year)", leaving out empty
		// parts and appending the URI for streams. For example, title "Song", artist "Band" and
		// album "Live" give "Song (Band, Live)". With no title the URI alone is used. A null item
		// puts an empty name into the listening_to string.
		String nowPlaying = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title Song with only album Live and year Y gives Song (Live, Y); with
				// only year Y it gives Song (Y).
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;
					title += ")";
				}
				// For a stream the URI follows after a space, as in Song (Band) followed by a
				// space and the stream's URI.
				if (audioItem.isStream())
				{
					if (title.length() > 0)
						title += " "; // Space before stream URL
					title += audioItem.uri;
				}
				nowPlaying = title;
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
				nowPlaying = audioItem.uri;
		}
		// Every branch reaches this line, so the result is always wrapped in the listening_to
		// format string.
		return (getString(R.string.listening_to, nowPlaying));
	}
	
	//--------------------------------------------------------------------------------------------
	private Runnable progressUpdater = new Runnable()
	{
		// Copies the service position into the seek bar and the time label. It reposts itself
		// every 1000 ms only while the service is playing, so the loop ends when playback stops
		// and restarts only when updateSeekBar posts it again.
		@Override
		public void run()
		{
			// Without a bound service or a cached seek bar the loop ends here, since nothing is
			// reposted.
			if (audioService != null && seekBar != null)
			{
				// The position is read once per tick so the bar and the label show the same value.
				int seekPosition = audioService.getCurrentPosition();
				// -1 means the position is unknown, and the label then reads 0:00.
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					// ProgressBar clamps -1 to its minimum, so the bar shows the start.
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	//--------------------------------------------------------------------------------------------
	private boolean isPlayingThisPlaylist()
	{
	// True if the AudioService's playlist is this activity's playlist

		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	//--------------------------------------------------------------------------------------------
	private boolean isCachedFilePresent(String filename)
	{
		// False for a null or empty name and whenever the cache service is not bound. Otherwise it
		// checks for a file at the path the cache service gives for that name.
		return cacheService != null && filename != null && filename.length() > 0
			&& new File(cacheService.getFilePath(filename)).exists();
	}
	
	//--------------------------------------------------------------------------------------------
	private boolean canWriteSettings()
	{
		// Before API 23 (M), WRITE_SETTINGS is granted at install time and has no runtime check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return Settings.System.canWrite(this);
	}

	//--------------------------------------------------------------------------------------------
	private boolean hasCellularPhone()
	{
		// A missing TelephonyManager counts as having a phone, so the ringtone option stays
		// offered. Only PHONE_TYPE_NONE rules it out.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;
		else
			return false;
	}

	//--------------------------------------------------------------------------------------------
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// One listener receives both buttons; cancelListener covers the back button and touches
		// outside the dialog, which press neither button.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	//--------------------------------------------------------------------------------------------
	private void requestWriteSettingsPermission(int requestCode, final int itemNo)
	{
		// The request code (1 ringtone, 2 notification, 3 alarm) and the track are kept across the
		// trip to the system settings screen, so onActivityResult can continue with
		// requestStoragePermission. Every way out other than the positive button resets both to
		// -1.
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemNo;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// One listener serves both buttons and tells them apart by id.
					switch (id)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings screen for this application's
						// own package, so it must match the application id.
						intent.setData(Uri.parse("package:com.torvilia.nehakakkar"));
						// 50 is the request code that onActivityResult checks.
						startActivityForResult(intent, 50);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// The negative button and any other id end the request, so the trip to
						// settings never starts.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	//--------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50:
			// resultCode is not used. The permission is read again with canWriteSettings, and only
			// the pending request is resumed.
			if (canWriteSettings())
			{
				// Permission was granted.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				// Without the permission the request ends here and nothing is saved.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
			
		default:
			break;
		}
		// super is always called, so every request code also reaches the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(
		int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 are the values the context menu uses as group ids and passes to
		// requestStoragePermission. An empty grantResults means the request was cancelled, and
		// then nothing is saved.
		switch (requestCode)
		{
		case 1: // Set ringtone
			// If request was cancelled, grantResults is empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Permission was granted.
				saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2: // Set notification sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Permission was granted.
				saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3: // Set alarm sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Permission was granted.
				saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			// Codes other than 1 to 3 are passed to the base class unchanged.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// Pending state is cleared after every result, granted or not, including codes handed to
		// super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	//--------------------------------------------------------------------------------------------
	private void requestStoragePermission(int requestCode, final int itemNo)
	{
		// The pending request is recorded first because both the rationale dialog and
		// onRequestPermissionsResult read it back.
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemNo;
		
		int permissionCheck = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// True when the user refused the permission before without choosing not to be asked
			// again; the rationale dialog then comes before the system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							switch (id)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// This reads pendingRequestCode, not the parameter. It equals
								// requestCode unless another request replaced it while the dialog
								// was open.
								ActivityCompat.requestPermissions(
									Audio353493.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				// The pending fields stay set until onRequestPermissionsResult clears them.
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
			case 1: // Set ringtone
				// pendingTrackIndex equals itemNo here, since both were just set at the top of
				// this method.
				saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2: // Set notification sound
				saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3: // Set alarm sound
				saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				break;
			}
			
			// The granted path finishes synchronously, so the pending state is cleared here.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	//--------------------------------------------------------------------------------------------
	@Override
	protected boolean isParentReachable()
	{
		// The style is always material, so the result rests only on the parent class lookup.
		return Audio353493.parentChecker.isReachable(this, "material");
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public String[] getParentClassNamesArray()
	{
		// Only the first name in activity_000_classes is used as the up target.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	//--------------------------------------------------------------------------------------------
	private void loadPlaylistWithMaxAge(long maxAgeMillis)
	{
		// Asks the playlist manager service to load this activity's playlist file. maxAgeMillis is
		// passed through as an extra. Callers pass 0 while track info is shown or being fetched,
		// and otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
		Intent intent = new Intent(
			"com.torvilia.nehakakkar.Audio353493.PlaylistManager.action.LOAD", null, Audio353493.this,
			Audio353493_PlaylistManager.class);
		
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME", "Audio353493_playlist.json");
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		// Nothing comes back here; PlaylistManagerReceiver handles the manager's LOADED and
		// NOT_LOADED broadcasts.
		startService(intent);
	}
	
	//--------------------------------------------------------------------------------------------
	private void savePlaylistToFile()
	{
		// The playlist goes through the manager's static slot, not the intent, so it must be set
		// before the service starts. The intent carries only the file name.
		Audio353493_PlaylistManager.setCurrentPlaylist(playlist);
		
		Intent intent = new Intent("com.torvilia.nehakakkar.Audio353493.PlaylistManager.action.SAVE",
			null, Audio353493.this, Audio353493_PlaylistManager.class);
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME", "Audio353493_playlist.json");
		// The receiver takes no action on PLAYLIST_SAVED or on an ERROR carrying ERROR_SAVING, so
		// nothing here waits for the save.
		startService(intent);
	}
	
	//--------------------------------------------------------------------------------------------
	private void savePlaybackState()
	{
		// Saves the list scroll position, the playback state name and the current track index to
		// this activity's private preferences. Nothing is saved before onCreate has created
		// layoutManager.
		if (layoutManager != null)
		{
		// Save playlist index to show at top of view
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 comes back when no row is completely visible, including an empty list. It is
			// stored as 0 so that refreshPlaylistAdapter scrolls to the top.
			if (listIndex == -1)
				listIndex = 0;
			
		// Save playlist view index and current-track index and player state
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// refreshPlaylistAdapter reads listIndex back to scroll the list to the same
					// row.
					editor.putInt("listIndex", listIndex);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}
	
	//--------------------------------------------------------------------------------------------
	private void startRefreshAnimation()
	{
		// When refreshItem exists it is handled now. Otherwise the flag defers the call until
		// onCreateOptionsMenu finds the item. The flag is also kept in instance state.
		if (refreshItem != null)
		{
			// The refresh_progress layout stands in for the item's icon until stopRefreshAnimation
			// removes it.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			actionProgressPending = false;
		}
		else
			actionProgressPending = true;
	}
	
	//--------------------------------------------------------------------------------------------
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		// The deferred request is cleared even when no item exists yet.
		actionProgressPending = false;
	}
	
	//--------------------------------------------------------------------------------------------
	private void setTrackTitle(String title)
	{
		// statusText is kept even when the view is missing, so it can be saved and reapplied after
		// recreation.
		statusText = title;
		// The view is looked up again after onStop or playTrackAt has set the cached reference to
		// null.
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	//--------------------------------------------------------------------------------------------
	private void updateSeekBar()
	{
		// The view is looked up on every call because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Seeking is enabled only while the service plays this activity's playlist.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					// The maximum is the track duration, so progress values share a unit with
					// getCurrentPosition and seekTo.
					seekBar.setMax(audioService.getDuration());
					
					// A null trackTitleView means the title was invalidated by playTrackAt or
					// onStop, so the service's current text is fetched.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					
					int seekPosition = audioService.getCurrentPosition();
					// -1 means the position is unknown; here the bar is set to 0 explicitly,
					// unlike progressUpdater, which passes the -1 on.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int totalTime = audioService.getDuration();
					if (totalTime != -1)
						setTotalTime(TimeFormatter.format(totalTime));
					else
						setTotalTime("0:00");
					// Starts the once-per-second progress loop, which stops itself when playback
					// does.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				// The listener is replaced on every call. Only user drags seek, and only while
				// this playlist is playing. Otherwise the time label just follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress); // Seek to the new position

							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				
				// Only the enabled path updates the buttons; with seeking disabled they keep their
				// last state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}
	
	//--------------------------------------------------------------------------------------------
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing counts only for this activity's playlist, so another list playing in the service
		// still shows the play button here.
		if (isPlaying && isPlayingThisPlaylist())
			isPlaying = true;
		else
			isPlaying = false;
		
		// Looked up once and cached, so later calls reuse the view.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// When both views exist, exactly one of play and pause is visible.
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	//--------------------------------------------------------------------------------------------
	private void setCurrentTime(String time)
	{
		// Cached on first use; without the view the text is dropped.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	//--------------------------------------------------------------------------------------------
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	//--------------------------------------------------------------------------------------------
	@Override
	public final void onTrackSelected(final int itemNo)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (itemNo < 0)
			return;

	// Play selected track
		playTrackAt(itemNo);
		
		buildAnalyticsEventName();
		getActivityTitleForAnalytics();
 	}
	
	//--------------------------------------------------------------------------------------------
	private void playTrackAt(int itemNo)
	{
		// The index is set even when the service is unbound, so the list and a later play press
		// use it.
		if (playlist != null)
			playlist.setCurrentIndex(itemNo);
		
		// The item comes from the adapter. With no adapter, no item or no bound service, nothing
		// is sent to the service.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		// The adapter's item is only used to decide whether to send anything; the index sent to
		// the service is itemNo itself.
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(itemNo) : null;
		
		if (audioItem != null && audioService != null)
		{
			// Start playing at selected track
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);

			// The play intent uses the service's own action and class, with the track index as an
			// extra.
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio353493.this,
					audioService.getClass());

			// * Intent to play selected track index
			intent.putExtra("com.torvilia.nehakakkar.extra.TRACK_INDEX", itemNo);
					
			// The same intent is reused for the bind below, so binding targets the same service
			// class.
			startService(intent);
			
			trackTitleView = null; // Will request latest service text
			
			// When not yet bound, it binds with the same intent and onServiceConnected updates the
			// seek bar. Otherwise the seek bar is updated now.
			if (!serviceBound)
			{
				serviceBinding = true;
				
				// Bind to AudioService
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}
	
	//--------------------------------------------------------------------------------------------
	private void setRepeatMode(Playlist.RepeatMode repeatMode, final String messageText)
	{
		// Applies the mode to the service and the playlist, updates the icon and stores the mode
		// under REPEAT_MODE in the app preferences. A null or empty message shows no toast.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		// The playlist takes the mode too, so it holds even while the service is unbound.
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		updateRepeatIcon(repeatMode);
		
		// Save repeat mode so new playlists inherit the selected value
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the mode is stored before the toast shows.
				editor.commit();
			}
		}
		
		if (messageText != null && messageText.length() > 0)
			showToast(messageText);
	}
	
	//--------------------------------------------------------------------------------------------
	private boolean isDifferentFromLastHtml(String url)
	{
		// True only for a non-null url that differs from lastFailedHtml. A null lastFailedHtml makes
		// every non-null url differ.
		if (url != null)
		{
			if (!url.equals(lastFailedHtml))
				return true;
		}
		return false;
	}
	
	//--------------------------------------------------------------------------------------------
	void showTrackInfo(final AudioItem audioItem, final DownloadResult result)
	{
		// Runs from metadata task callbacks and from the asset error path. The request is marked
		// finished at once so onSaveInstanceState stops saving it, and the UI work is posted to
		// the main thread.
		metadataTask = null;
		pendingTrackItem = null;
		Handler handler = mainHandler;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog discards the dialog instance, so the next showDialog(3) creates
					// and prepares it afresh.
					removeDialog(3); // Wait dialog
					
					// DownloadResult.empty() is compared by identity, so only that exact instance
					// counts as no result.
					if (result == null || result == DownloadResult.empty())
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// The platform line separator splits the item title from the stream title
						// and each status row from the next.
						String crLf = System.getProperty("line.separator");
						
						trackInfoTitle = result.getStreamTitle();
						// Example: item title A and stream title B give A, two line separators,
						// then B; an empty stream title leaves just A.
						if (trackInfoTitle.length() > 0)
							trackInfoTitle = audioItem.title + crLf + crLf + trackInfoTitle; // trackInfoTitle is actually streamTitle
						else
							trackInfoTitle = audioItem.title;

						// Any nonzero serverStatus reads as online.
						trackInfoShoutcast = getString(result.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline);
						// The text ends up as five lines: status, then current and unique
						// listeners, peak, maximum and bitrate.
						trackInfoShoutcast += crLf +
							getString(R.string.metadata_current_listeners, result.currentListeners,
								result.uniqueListeners);
						trackInfoShoutcast += crLf +
							getString(R.string.metadata_peak_listeners, result.peakListeners);
						trackInfoShoutcast += crLf +
							getString(R.string.metadata_max_listeners, result.maxListeners);
						trackInfoShoutcast += crLf +
							getString(R.string.metadata_bitrate, result.bitrate);
					}
					
					// Artist, album and year are always blanked, so onPrepareDialog hides those
					// rows for info shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					
					// Track info opened here starts at the top. Only a restored dialog keeps its
					// scroll offset.
					trackInfoScrollY = 0;
					Audio353493.this.showingTrackInfo = true;
					// showDialog(2) builds the dialog once through onCreateDialog and prepares it
					// through onPrepareDialog every time it is shown, and that preparation reads
					// the fields set above.
					showDialog(2); // Track info dialog
					
					isDifferentFromLastHtml(audioItem.uri);
				}
			});
		}
	}
	
	//--------------------------------------------------------------------------------------------
	/** The lookup is over: neither its task nor its track is kept. */
	void clearTrackInfoViews()
	{
		metadataTask = null;
		pendingTrackItem = null;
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

	//--------------------------------------------------------------------------------------------
	private void showToast(String message)
	{
		// One Toast is reused, so a new message replaces the text of one still showing instead of
		// queuing behind it. Null or empty messages are skipped.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				// The toast starts with empty text; setText replaces it before each show.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	//--------------------------------------------------------------------------------------------
	private void applyThemeColors(int toolbarAccentColor)
	{
		// -1 means no accent color was supplied. The toolbar theme's primary color is used
		// instead, and the current tint stays if the theme attribute is unset.
		if (toolbarAccentColor != -1)
			activeTint = toolbarAccentColor;
		else
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		// The inactive tint equals the active one unless the toolbar theme supplies a secondary
		// color.
		inactiveTint = activeTint;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeTint);
		
		ImageView view;
		// Play, pause, skip buttons, the title and both time labels all take the active tint.
		view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeTint);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeTint);
		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start in the inactive tint. updateShuffleIcon and updateRepeatIcon
		// switch them to the active tint when a mode is on.
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeTint);
	}
	
	//--------------------------------------------------------------------------------------------
	private void saveAsSound(int trackIndex, int ringtoneType)
	{
		// Hands the track to SetRingtoneService for the given RingtoneManager type. This needs
		// mounted external storage, a valid index and an item that is not live. A ringtone also
		// needs a phone, while notification and alarm sounds do not. Every refusal shows a long
		// toast.
		boolean externalStorageAvailable = false;
		
		// MEDIA_MOUNTED means storage that can be both read and written; a read-only mount takes
		// the no-storage branch.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
		// We can read and write the media
			externalStorageAvailable = true;
		}
		
		if (externalStorageAvailable)
		{
			if (playlist != null)
			{
				// isValidIndex guards getItem, so an out-of-range index reaches the
				// could-not-get-item toast instead of a lookup.
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					// Live streams are refused before the phone check, for every sound type.
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(
							this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else if (hasCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						// The service receives the item, the playlist folder and the
						// RingtoneManager type as extras; the result comes back through
						// SetRingtoneReceiver's actions.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.torvilia.nehakakkar.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.torvilia.nehakakkar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.torvilia.nehakakkar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(
							this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
				this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	//--------------------------------------------------------------------------------------------
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		// Only the three RingtoneManager types used here are accepted. Any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{		
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	//--------------------------------------------------------------------------------------------
	private static String buildAnalyticsEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	//--------------------------------------------------------------------------------------------
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio353493_activity_title);
	}

	//--------------------------------------------------------------------------------------------
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	//--------------------------------------------------------------------------------------------
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	//--------------------------------------------------------------------------------------------
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	//--------------------------------------------------------------------------------------------
	private SharedPreferences getAppPrefs()
	{
		// A fixed preferences file, separate from getPreferences, holds REPEAT_MODE and
		// PLAYLIST_MODE so new playlists inherit them.
		return getSharedPreferences("com.torvilia.nehakakkar.AudioActivity", MODE_PRIVATE);
	}
	
	//--------------------------------------------------------------------------------------------
	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored name wins, with OFF as the default. valueOf throws IllegalArgumentException
		// if the stored string names no constant.
		final SharedPreferences prefs = getAppPrefs();
		Playlist.RepeatMode repeat = prefs != null ?
			Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
			null;
		if (repeat == null)
		{
			if (playlist != null)
				repeat = playlist.repeatMode;
			else if (audioService != null)
				repeat = audioService.getRepeatMode();
			else
				repeat = Playlist.RepeatMode.OFF;
		}
		return repeat;
	}
	
	//--------------------------------------------------------------------------------------------
	private Playlist.ShuffleMode getShuffleMode()
	{
		// The stored name wins, with SEQUENTIAL as the default. valueOf throws
		// IllegalArgumentException for an unknown name.
		final SharedPreferences prefs = getAppPrefs();
		Playlist.ShuffleMode shuffle = prefs != null ?
			Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
			null;
		if (shuffle == null)
		{
			if (playlist != null)
				shuffle = playlist.shuffleMode;
			else if (audioService != null)
				shuffle = audioService.getShuffleMode();
			else
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}
	
	//--------------------------------------------------------------------------------------------
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String messageText)
	{
		// Turning shuffle on reshuffles this playlist. Turning it off only changes the mode field
		// and keeps the current order.
		if (playlist != null)
		{
			// The local playlist's mode is set before the service's, so both agree before the icon
			// updates.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when there is no local playlist or when
			// hasSameOrder reports that its order differs from it.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}
		
		// The icon follows the requested mode even when neither playlist exists.
		updateShuffleIcon(shuffleMode);
		
		// Save shuffle mode so new playlists inherit the selected value
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (messageText != null && messageText.length() > 0)
			showToast(messageText);
	}
	
	//--------------------------------------------------------------------------------------------
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		// OFF and unknown values show the plain repeat icon in the inactive tint. ONE_TRACK and
		// ALL_TRACKS use the active tint and differ by drawable. The SRC_IN filter applied after
		// the switch is the one that remains.
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int colorFilter;
			switch (repeatMode)
			{
			default:
			case OFF:
				// No repeat
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorFilter = inactiveTint;
				break;
				
			case ONE_TRACK:
				// Repeat one track
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorFilter = activeTint;
				break;
				
			case ALL_TRACKS:
				// Repeat all tracks
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				colorFilter = activeTint;
				break;
			}
			view.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}
	
	//--------------------------------------------------------------------------------------------
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		// SHUFFLE keeps the current drawable and changes only the tint. SEQUENTIAL also resets the
		// drawable.
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			int colorFilter;
			switch (shuffleMode)
			{
			default:
			case SEQUENTIAL:
				// Play items in sequence
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorFilter = inactiveTint;
				break;
				
			case SHUFFLE:
				// Play items in random sequence
				colorFilter = activeTint;
				break;
			}
			view.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}
	
	//--------------------------------------------------------------------------------------------
  	@Override
  	public void onCreateTrackContextMenu(ContextMenu m, final int itemNo)
  	{
		// Group ids encode the action and item ids encode the track index, and
		// onContextItemSelected decodes both. Nothing is added for an index outside the playlist.
		if (playlist != null && playlist.isValidIndex(itemNo))
		{
			// isValidIndex has passed, so only a null entry in the playlist reaches the generic
			// header.
			AudioItem audioItem = playlist.getItem(itemNo);
			if (audioItem != null)
			{
				// Use track title as context menu header
				m.setHeaderTitle(audioItem.title);
				// Track info is offered only when the item exists.
				m.add(6, itemNo, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				// Use generic context menu title
				m.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry needs a phone as well as the flag, matching saveAsSound.
			if (allowRingtone && hasCellularPhone())
			{
				m.add(1, itemNo, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (allowNotificationSound)
			{
				m.add(2, itemNo, 0, R.string.audio_context_menu_notification_sound);
			}

			if (allowAlarmSound)
			{
				m.add(3, itemNo, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare)
			{
				m.add(4, itemNo, 0, R.string.audio_context_menu_share);
			}
			// addTrackActions is told whether each service is bound and whether this row is the
			// one the service is playing.
			AudioListAdapter.addTrackActions(m, itemNo, audioItem, audioService != null, cacheService != null,
				isPlayingThisPlaylist() && playlist.isCurrentIndex(itemNo));
		}
  	}

  	//--------------------------------------------------------------------------------------------
  	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position set by onCreateTrackContextMenu. -1 goes to the base
		// class.
		int itemNo = item.getItemId();
		Intent sendIntent;
		String messageText;
		AudioItem audioItem;
		boolean menuHandled;
		
		if (itemNo == -1)
			return super.onContextItemSelected(item);
		
		// Group ids 1 to 4 and 6 are those added in onCreateTrackContextMenu; any group without a
		// case below goes to the base class.
		final int groupId = item.getGroupId();
		// Every case that breaks ends at the final return true, so only the default case reaches
		// the base class.
		switch (groupId)
  		{
  		case 1:
  			if (allowRingtone)
  			{
	  			// Groups 1 to 3 need WRITE_SETTINGS first. Once it is granted, storage permission
	  			// is requested with the same code, and saveAsSound runs last.
	  			if (canWriteSettings())
	  				requestStoragePermission(1, itemNo);
	  			else
					requestWriteSettingsPermission(1, itemNo);
  				return true;
  			}
  			break;
  			
  		case 2:
			if (allowNotificationSound)
			{
	  			if (canWriteSettings())
	  				requestStoragePermission(2, itemNo);
	  			else
					requestWriteSettingsPermission(2, itemNo);
				return true;
			}
  			break;
  			
  		case 3:
			if (allowAlarmSound)
			{
	  			if (canWriteSettings())
	  				requestStoragePermission(3, itemNo);
	  			else
					requestWriteSettingsPermission(3, itemNo);
				return true;
			}
  			break;
  			
		case 4: // Share
			if (allowShare)
			{
				sendIntent = null;
				
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemNo);
					if (audioItem != null)
					{
						messageText = buildNowPlayingText(audioItem);
						if (messageText.length() == 0)
						{
							messageText = getString(R.string.listening_to,
								AppInfo.getLabel(this, defaultAccentColor));
						}
						
						// The share intent carries only plain text, built for the pressed item
						// rather than for what is playing.
						sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
						sendIntent.setType("text/plain");
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				
				if (sendIntent != null)
				{
					// ACTION_SEND with text/plain lets any app that accepts plain text receive the
					// message.
					startActivity(sendIntent);
					return true;
				}
			}
  			break;
  			
  		case 6: // Track info
  			if (playlist != null)
  			{
  				audioItem = playlist.getItem(itemNo);
  				if (audioItem != null)
  				{
  					// onPrepareDialog for the wait dialog reads pendingTrackItem and picks the
  					// fetch by item type.
  					if (audioItem.type.isLiveStream())
  					{
  	  					// Live stream
	  	  				pendingTrackItem = audioItem;
	  	  				showDialog(3); // Wait dialog
  					}
  					else
  					{
  	  					// Other file
	  	  				pendingTrackItem = audioItem;
	  	  				showDialog(3); // Wait dialog
  	  				}
  				}
  			}
  			// Reports handled even when the playlist or the item is missing.
  			return true;

  		case 11: // Download to local storage, then play
  			if (playlist != null)
  			{
  				// The pressed item is read from the playlist, not from the adapter.
  				audioItem = playlist.getItem(itemNo);
  				// Only remote items that are not live can be downloaded.
  				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
  				{
  					// A fresh request code keeps this PendingIntent from matching an earlier one
  					// built from an equal intent, which flags of 0 would otherwise return
  					// unchanged.
  					int requestId = NotificationIds.nextId();
  					Playlist currentPlaylist = playlist;
  					String title = audioItem.title;
  					
  					// Intent that plays the track once it has been downloaded
  					Intent intent = new Intent("com.torvilia.nehakakkar.audio.action.PLAY", null,
  						this, AudioService.class);
  					
  					intent.putExtra("com.torvilia.nehakakkar.extra.TRACK_INDEX", itemNo);
  					// Player type 0 matches the value the start and play intents elsewhere in this
  					// class send.
  					intent.putExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE", 0);
  					if (currentPlaylist != null)
  						intent.putExtra("com.torvilia.nehakakkar.extra.PLAYLIST_ID", currentPlaylist.id);
  					intent.putExtra("com.torvilia.nehakakkar.extra.PLAYLIST_MANAGER_PREFIX",
  						Audio353493_PlaylistManager.getPrefixKey());
  					if (title != null && !title.isEmpty())
  						intent.putExtra("com.torvilia.nehakakkar.extra.TITLE", title);

  					// Pending Intent that loads this playlist
  					Intent playlistIntent = Audio353493_PlaylistManager.createLoadIntent(this,
  						"Audio353493_playlist.json");
  					// The load intent also gets its own fresh request code from NotificationIds,
  					// so it cannot match the play PendingIntent.
  					intent.putExtra("com.torvilia.nehakakkar.extra.PLAYLIST_LOAD_INTENT",
  						PendingIntent.getService(this, NotificationIds.nextId(), playlistIntent, 0));

  					PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
  					if (pendingIntent != null)
  					{
  						// With the cache service bound, the download and autoplay request go
  						// straight to it. Otherwise the same request travels as a start intent.
  						if (cacheService != null)
  							cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
  						else
  						{
  							// Cache service not connected: start downloading through an Intent
  							Intent cacheIntent = new Intent(
  								"com.torvilia.nehakakkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
							cacheIntent.putExtra("com.torvilia.nehakakkar.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.torvilia.nehakakkar.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.torvilia.nehakakkar.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
  						}
  					}
  					else
  					{
  						Toast.makeText(Audio353493.this,
  	  	  					R.string.error_unable_to_start_audio_service,
  	  	  					Toast.LENGTH_LONG).show();
  						// The failure path returns here, before the analytics calls below.
  						return true;
  					}
  				}
  				else
  					break;
  			}
  			else
  				break;
  			
            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
  			
  			return true;

  		case 12: // Make available offline
  			if (playlist != null)
  			{
  				audioItem = playlist.getItem(itemNo);
  				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
  				{
  					// Unlike group 11, no play request is attached, so the file is only stored for
  					// later.
  					if (cacheService != null)
  					{
  						// Cache service connected: queue the URI for download
  						cacheService.download(audioItem.uri);
  					}
  					else
  					{
  						// Cache service not connected: start downloading through an Intent
  		  				Intent intent = new Intent(
  			  					"com.torvilia.nehakakkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
  			  			intent.putExtra("com.torvilia.nehakakkar.extra.FROM_URI", audioItem.uri);
  			  			intent.putExtra("com.torvilia.nehakakkar.extra.AUTOPLAY", false);
  			  			startService(intent);
  					}
  	  			}
  			}
  			// Reported as handled even when the item is missing or not downloadable.
  			return true;

  		case 13: // Cancel caching
  			// Cancelling needs a bound cache service. Without one the menu still reports handled.
  			if (playlist != null && cacheService != null)
  			{
  				audioItem = playlist.getItem(itemNo);
  				if (audioItem != null)
  				{
  					cacheService.cancelDownload(audioItem.uri);
  				}
  			}
  			return true;

  		case 14: // Play folder at track
  		case 15: // Play folder (at first track)
  			// Both group ids play from the pressed track's index through playTrackAt.
  			playTrackAt(itemNo);

            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
  			
  			return true;
  		case 16: // Pause now playing item
  			// Without a bound service or a playlist, pause is still reported as handled.
  			if (audioService != null && playlist != null)
  			{
  	  			// Pause applies only when the service plays this playlist at this very track. Any
  	  			// other track breaks to the final return true.
  	  			boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNo);
				if (same == true)
				{
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio353493.this,
							audioService.getClass());
					startService(intent);
				}
				else
				{
					break;
				}
  			}
  			return true;
  		case 17: // Stop now playing item
  			if (audioService != null && playlist != null)
  			{
  	  			// Same rule as pause.
  	  			boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNo);
				if (same == true)
				{
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, Audio353493.this,
							audioService.getClass());
					startService(intent);
				}
				else
				{
					break;
				}
  			}
  			return true;
  		case 18: // Reset now playing item
  			{
	  			boolean same;
  				// Reset seeks the service to 0 only for the track it is playing. For any other
  				// track only the cached position is reset, which needs the cache service.
  				menuHandled = false;

	  			if (audioService != null && playlist != null)
	  			{
		  			same = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNo);
					if (same == true)
					{
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						// The player rewinds, and the saved cache position is reset too when the
						// cache service is bound.
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setPosition(playlist.getUri(itemNo), 0);
						menuHandled = true;
					}
					else
					{
	  		  			if (cacheService != null)
	  	  	  			{
		  	  				String uri = playlist.getUri(itemNo);
		  					cacheService.setPosition(uri, 0);
		  					menuHandled = true;
	  	  	  			}
					}

					if (menuHandled)
					{
		            	// The list is redrawn so rows that show a saved position update.
		            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						// When neither reset could be made, the case breaks and still ends at the
						// final return true.
						return true;
					}
	  			}
  			}
  			break;
  			
  		case 19: // Remove from local file system (delete cached file)
  			if (playlist != null)
  			{
  				audioItem = playlist.getItem(itemNo);
  				if (audioItem != null)
  				{  				
	  				if (cacheService != null)
	  				{
	  					// Cache service connected
		  				cacheService.delete(audioItem.uri);
	  					// Both branches ask for deletion by URI; without the bound service the
	  					// request travels as a DELETE start intent.
	  					return true;
	  				}
	  				else
	  				{
	  					// Cache service not connected: start file removal through an Intent
		  				Intent intent = new Intent(
  								"com.torvilia.nehakakkar.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
  						intent.putExtra("com.torvilia.nehakakkar.extra.FROM_URI", audioItem.uri);
  						startService(intent);
	  					return true;
	  				}
  				}
  			}
  			// A missing playlist or item falls through to the final return true.
  			break;
  			
  		default:
  			return super.onContextItemSelected(item);
  		}
  		
  		return true;
	}

	//--------------------------------------------------------------------------------------------
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        // super.onCreate calls setContentView, which lays out audio_main, and sets up the action
        // bar, so the lookups below find their views.
        super.onCreate(savedInstanceState);
        // localBroadcaster must exist before onStart registers the receivers.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        
		setToolbarTitle(R.string.Audio353493_activity_title);
        
    // * If music includes playback controls UI component, configure it
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated before the button lookups below, so views from music_controls can
        // be found.
        if (stub != null)
        {
        	stub.setLayoutResource(R.layout.music_controls);
        	// With View.NO_ID the inflated root keeps the id set in its own layout.
        	stub.setInflatedId(View.NO_ID);
        	// inflate replaces the stub with the music_controls layout in the view tree; a null
        	// result hides the stub instead.
        	if (stub.inflate() == null)
        	{
        	// Layout was not inflated successfully
        		stub.setVisibility(View.GONE);
        	}
        }
        
        if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
        
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        	imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        	imageButton.setOnClickListener(this);

        // * Initialize RecyclerView with empty adapter
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize says adapter changes never resize the RecyclerView itself, so it can
        // skip requesting a layout for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this); 
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent color as not yet read.
        if (defaultAccentColor == -1)
        {
			// Read once per activity instance; later calls keep the value.
			defaultAccentColor = AppInfo.getAccentColor(this);
        }
		
	// Restore state
		boolean gettingTrackInfo = false;
		// Restored track-info state decides below whether the playlist reloads with a max age of
		// 0. A saved pendingTrackItem means a fetch was in progress, and the wait dialog runs it
		// again.
		if (savedInstanceState != null)
		{
			// gettingTrackInfo starts from showingTrackInfo, so an open track info dialog also
			// forces a reload with max age 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			// LastBad7Html is the same key onSaveInstanceState writes.
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				gettingTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// 0 when no offset was saved, which is the case whenever the dialog was closed at save
			// time.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is reapplied to the recreated title view.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			actionProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
	// Track to play automatically, if requested by the Intent
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// While the manager is already loading, no new load is started, and its broadcast delivers
		// the playlist. needRefreshAction is computed here only on a fresh start, since otherwise
		// it was restored above.
		if (Audio353493_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Example: a fresh start while the manager is loading an expandable list gives
			// needRefreshAction true, so the options menu keeps its refresh item.
			if (savedInstanceState == null)
				needRefreshAction = playlistIsExpandable =
					Playlist.isExpandable(this, R.array.Audio353493_track_types, R.array.Audio353493_track_files);
			
			// Only an expansion in progress shows the refresh animation; a plain load does not.
			if (Audio353493_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		else
		{
			// Expandability is read from the track types and files, so it is decided again on
			// every creation.
			playlistIsExpandable = Playlist.isExpandable(this,
				R.array.Audio353493_track_types, R.array.Audio353493_track_files);
		
			if (playlistIsExpandable) // Playlist hasn't been expanded
			{
				needRefreshAction = true;

				// 0 while track info is involved. Otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms,
				// one day.
				long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
				// The loaded list arrives later through PlaylistManagerReceiver, which also fills
				// the adapter.
				loadPlaylistWithMaxAge(maxAge);
			}
			else
			{
				// Create playlist from lists of track info in string array resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylist uses this same name, source, mode sources and id, so both routes
				// describe one playlist.
				expander.name = "Audio353493/playlist_824022_681005_353493";
				expander = expander.fromResources(this,
					R.array.Audio353493_track_files,
					R.array.Audio353493_track_titles,
					R.array.Audio353493_track_descriptions,
					R.array.Audio353493_track_types);
				
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// The playlist id is this activity's class name.
				expander.id = getClass().getName();
				// build returns the finished list, with modes taken from the app preferences.
				playlist = expander.build();
				
				// The adapter is set now because no load broadcast follows for a playlist built
				// from resources.
				refreshPlaylistAdapter();
			}
		}
		
		// Use volume keys to set media volume
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
		// Create ads and add to main layout
			AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
			
		// Get display rotation
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// The rotation is stored in lastRotation only when a display is returned.
			Display display = wm.getDefaultDisplay();
			if (display != null)
				lastRotation = display.getRotation();
			
		// Set cached tint colors
			applyThemeColors(-1);
    }
	
	//--------------------------------------------------------------------------------------------
	private int lastRotation = -1;
    
	//--------------------------------------------------------------------------------------------
	@Override
	public void onDelayedAdLoad()
	{
		// The base method is empty, so this only loads the banner again.
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	//--------------------------------------------------------------------------------------------
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor)
	{
		// -1 means no background color. The controls keep their background, but the tints are
		// still reapplied.
		if (backgroundColor != -1)
		{
			// The colour is kept in toolbarColor and painted on the music_controls layout when
			// that view exists.
			toolbarColor = backgroundColor;
			
			LinearLayout controls;
			controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		// An accentColor of -1, which the base onPostCreate always sends, makes the tints fall
		// back to the toolbar theme.
		applyThemeColors(accentColor);
	}

	//--------------------------------------------------------------------------------------------
    @Override
    protected void onUserLeaveHint()
    {
    }

    //--------------------------------------------------------------------------------------------
	@Override
	protected void setContentView()
	{
		// Called from the base onCreate before the action bar is read.
		setContentView(R.layout.audio_main);
	}
	
	//--------------------------------------------------------------------------------------------
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	//--------------------------------------------------------------------------------------------
    @Override
	public void onBackPressed()
    {
        super.onBackPressed();
    }
    
	//--------------------------------------------------------------------------------------------
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		
		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			// Without a bound service, a play press does nothing.
			if (audioService != null)
			{
				// Start playing at track playlist is now staging
				audioService.setPlaylist(playlist);
				// Each play press hands this playlist to the service, replacing whatever it held,
				// and plays the playlist's current index, or 0 without a playlist. Unlike
				// playTrackAt, autostart is left as it is and no bind is made.
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio353493.this,
						audioService.getClass());

				// * Intent to play current track index
				intent.putExtra("com.torvilia.nehakakkar.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

				// Player type 0 matches the start intent in onStart.
				intent.putExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE", 0);
				
				startService(intent);
				
	            buildAnalyticsEventName();
	            getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio353493.this,
						audioService.getClass());

				// * Intent to pause
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, Audio353493.this,
						audioService.getClass());

				// * Intent to stop
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// When the service plays this playlist, the service moves. Otherwise only the local
			// index moves and the list redraws, without starting playback.
			if (isPlayingThisPlaylist())
			{
				// isPlayingThisPlaylist being true means audioService is not null here.
				Intent intent = new Intent(audioService.getPreviousAction(), null, Audio353493.this,
						audioService.getClass());

				// * Intent to play previous track
				startService(intent);
			}
			else if (playlist != null)
			{
				// Move playlist back 1 track
				playlist.previous();
				// The list redraws so its rows reflect the moved index.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(Audio353493.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, Audio353493.this,
						audioService.getClass());

				// * Intent to play next track
				startService(intent);
			}
			else if (playlist != null)
			{
				// Move playlist to next track
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(Audio353493.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// The toggle reads the stored mode, so it follows the preferences rather than the
			// playlist's field.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Each press cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF.
			switch (getRepeatMode())
			{
				// Example: from OFF a press selects ONE_TRACK and shows repeating_current_song.
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
	
    //--------------------------------------------------------------------------------------------
	@Override
    protected void onPause()
	{
		// savePlaybackState runs after super.onPause while the views still exist, so the scroll
		// position can be read.
		super.onPause();
		// State is saved on every pause so that refreshPlaylistAdapter can restore the scroll
		// position.
		savePlaybackState();
		retainingInstance = false;
	}
	
    //--------------------------------------------------------------------------------------------
	@Override
    protected void onResume()
	{
		super.onResume();
	}
	
    //--------------------------------------------------------------------------------------------
	@Override
    protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on restart. An EXPANDED status starts a new
		// expansion, and a SAVED one reloads with a one-day max age.
		if (playlistIsExpandable)
		{
			// The ad refresh happens only for expandable playlists.
			AdManager.refresh();
			// Any status other than EXPANDED and SAVED leaves the playlist as it is.
			PlaylistStatus status = Audio353493_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// The return skips the SAVED check, so only one of expand and load starts.
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
		}
	}
	
    //--------------------------------------------------------------------------------------------
	@Override
    public Object onRetainCustomNonConfigurationInstance()
	{
		// Called when the activity is kept across a configuration change; the next onPause sets
		// the flag back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	//--------------------------------------------------------------------------------------------
	private void refreshPlaylistAdapter()
	{
		// Attaches the playlist to the list, restores the saved scroll position and runs any
		// pending autoplay. Does nothing before recyclerView exists.
		if (recyclerView == null)
			return;
		
		// The adapter is created once per activity; later refreshes keep it and its scroll state
		// and only change the playlist.
		if (recyclerView.getAdapter() == null)
		{
			// The first call creates the adapter with this activity as item and context-menu
			// listener. Later calls swap the playlist into the existing adapter.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, // Item & context menu click listeners
					playlist,
					R.layout.audio_list_row_audio353493));
		}
		else
		{
			// Give the RecyclerView's adapter the new playlist
			AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
	// Scroll list to the saved position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// 0 when nothing was saved, which shows the top of the list.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Without a bound service the flags stay set, and onServiceConnected attempts autoplay
		// once the bind completes.
		if (playlist != null && audioService != null)
		{
			// Autoplay never interrupts: it starts only when the service is stopped, or paused on
			// a different playlist. The flags are cleared either way, so it is attempted once.
			if (autoPlayTrack >= 0)
			{
				// AutoPlayTrack requested by caller
				boolean serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: with the service paused on this same playlist, the condition fails and
				// the flags are cleared without playing.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !serviceIsSamePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}

				// Always clear flag once we set it
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				// No AutoPlayTrack requested
				boolean serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !serviceIsSamePlaylist))
				{
					playTrackAt(0);
				}
				
				// Always clear flag once we set it
				autoPlayPending = false;
			}				
		}
	}
	
	//--------------------------------------------------------------------------------------------
	private void reconcileServicePlaylist(Playlist newPlaylist)
	{
		// Gives the service newPlaylist in place of its own, but a service playing a different
		// playlist is left untouched. For the same playlist in another instance, the service's
		// current track is located in the new list, by item first and then by URI, and the
		// playback state is copied over.
		if (audioService != null && newPlaylist != null)
		{
			// A service without a playlist simply receives newPlaylist below, with no index or
			// state copied.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.sync();
				// Callers assign playlist before calling, so this compares the service list with
				// newPlaylist itself.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					
					// Find the track the service is playing
					int selectedTrack = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item the service
					// reports as current.
					if (selectedTrack == -1 ||
							!AudioItem.same(servicePlaylist.getItem(selectedTrack), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Example: if the service's index is 4 but its item at 4 is not the
							// one it reports as current, that item is looked up in the new list
							// instead.
							selectedTrack = newPlaylist.indexOf(currentItem);
							if (selectedTrack == -1)
							{
								// Not found: look for a track with the same URI
								selectedTrack = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
							selectedTrack = -1;
					}
					
					// A track that is not found leaves -1, and the new playlist keeps its own
					// index.
					if (newPlaylist.isValidIndex(selectedTrack))
						newPlaylist.setCurrentIndex(selectedTrack);
				}
				
				// The playback state is copied even when the service's list already matches.
				newPlaylist.playbackState = audioService.getState();
			}
			
			// From here the service holds newPlaylist, and its retry count starts over.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	//--------------------------------------------------------------------------------------------
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.torvilia.nehakakkar.Audio353493.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio353493_PlaylistManager.class);
		
		// An empty playlist carrying this activity's name, modes and id is placed in the manager's
		// slot before the service starts. The expanded result is saved to the playlist file and
		// arrives as PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio353493/playlist_824022_681005_353493";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// The manager reads this empty playlist from its slot, so it must be set before
		// startService below.
		Audio353493_PlaylistManager.setCurrentPlaylist(expander.build());
		
		// The four resource ids tell the manager where the files, titles, descriptions and types
		// are listed.
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio353493_track_files);
		intent.putExtra(
			"com.torvilia.nehakakkar.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio353493_track_titles);
		intent.putExtra(
			"com.torvilia.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio353493_track_descriptions);
		intent.putExtra(
			"com.torvilia.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio353493_track_types);
		intent.putExtra(
			"com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME",
			"Audio353493_playlist.json");
		intent.putExtra(
			"com.torvilia.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		
		// The animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
		startRefreshAnimation();
	}

	//--------------------------------------------------------------------------------------------
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	//--------------------------------------------------------------------------------------------
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The new playlist comes from the manager's static slot, not from the intent.
			String action = intent.getAction();
			// Each branch compares the action with one of the five actions registered in onStart.
			if ("com.torvilia.nehakakkar.Audio353493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Remember whether the service is playing this playlist before it is replaced
				boolean isCurrentServicePlaylist =
					Audio353493.this.audioService != null && 
					(Audio353493.this.audioService.getPlaylist() == null ||
					Audio353493.this.audioService.getPlaylist().isSamePlaylist(Audio353493.this.playlist));
				// Modes are read from the preferences, so a loaded or expanded list always takes
				// the current repeat and shuffle settings.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// The manager's slot may be empty, in which case nothing changes for this
				// broadcast.
				Playlist playlist = Audio353493_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio353493.this.playlist = playlist;
					Audio353493.this.playlist.repeatMode = repeat;
					Audio353493.this.playlist.shuffleMode = shuffle;
					
					// reconcileServicePlaylist runs after the field is assigned, since it compares
					// the service list with the field.
					reconcileServicePlaylist(Audio353493.this.playlist);

					refreshPlaylistAdapter();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// A loaded playlist is written back to its file right away.
					savePlaylistToFile();
					
					// Also true when the service had no playlist, so it adopts the new list.
					if (isCurrentServicePlaylist)
					{
						// The service playlist is playing, so use the same list
						Audio353493.this.audioService.setPlaylist(Audio353493.this.playlist);
						Audio353493.this.audioService.retryCount = 0;
					}

					// updateSeekBar runs after the service holds the list, so seeking can be
					// enabled for it.
					updateSeekBar();
					// A paused service on this list blinks the time label, as onServiceConnected
					// does.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkController != null)
							blinkController.start();
					}
				}
			}
			else if ("com.torvilia.nehakakkar.Audio353493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When loading fails, expansion from resources starts instead.
				expandPlaylist();
			}
			else if ("com.torvilia.nehakakkar.Audio353493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Remember whether the service is playing this playlist before it is replaced
				boolean isCurrentServicePlaylist =
					Audio353493.this.audioService != null && 
					(Audio353493.this.audioService.getPlaylist() == null ||
					Audio353493.this.audioService.getPlaylist().isSamePlaylist(Audio353493.this.playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist playlist = Audio353493_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio353493.this.playlist = playlist;
					Audio353493.this.playlist.repeatMode = repeat;
					Audio353493.this.playlist.shuffleMode = shuffle;
					
					reconcileServicePlaylist(Audio353493.this.playlist);

					refreshPlaylistAdapter();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Unlike the loaded branch, the list is not written back and the seek bar is
					// not refreshed here.
					if (isCurrentServicePlaylist)
					{
						// The service playlist is playing, so use the same list
						Audio353493.this.audioService.setPlaylist(Audio353493.this.playlist);
						Audio353493.this.audioService.retryCount = 0;
					}
				}
				
                // Stops the animation even when the manager's slot was empty.
                stopRefreshAnimation();
			}
			else if ("com.torvilia.nehakakkar.Audio353493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.torvilia.nehakakkar.Audio353493.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// A missing STATUS extra does nothing.
				String statusString = intent.getStringExtra("com.torvilia.nehakakkar.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus. Only expansion errors stop the animation.
					switch (PlaylistStatus.valueOf(statusString))
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					case ERROR_SAVING:
					case ERROR_LOADING:
					default:
						break;
					}
				}
			}
		}
	}
	
	//--------------------------------------------------------------------------------------------
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.torvilia.nehakakkar.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Service processing completed: ringtone is set
			}
			else if ("com.torvilia.nehakakkar.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	//--------------------------------------------------------------------------------------------
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts are ignored entirely while the service plays another playlist, so these
			// controls keep showing this playlist's state.
			if (!isPlayingThisPlaylist())
				return;
			
			// Every branch below runs only while the service plays this playlist, because of the
			// early return above.
			if ("com.torvilia.nehakakkar.broadcast.STATE_CHANGED".equals(action))
			{
				// STATE is read as the name of an AudioService.PlaybackState constant.
				String state = intent.getStringExtra("com.torvilia.nehakakkar.extra.STATE");
				intent.getIntExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE", 0);
				
				// A missing STATE extra makes valueOf throw NullPointerException.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				default:
					break;
					
				case Preparing:
				// Buffering...
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					// Preparing counts as playing, so the pause button shows while buffering.
					updatePlayPauseButtons(true);
					
					// Blinking stops and the label is forced visible, whatever the last tick left
					// it as.
					if (blinkController != null && currentTimeView != null)
					{
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// The cached seek bar may still be null after onStop; unlike the Stopped case
					// it is not looked up here.
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
					
				case Playing:
				// Start updating time counter
					updateSeekBar();
					
					updatePlayPauseButtons(true);
					
					if (blinkController != null && currentTimeView != null)
					{
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
					
				case Paused:
				// Blink the time counter while paused
					updatePlayPauseButtons(false);

					// The buttons switch to play and the time label starts blinking.
					if (blinkController != null)
						blinkController.start();
					break;
					
				// The seek bar is looked up in this case, because a stop can arrive before
				// updateSeekBar has cached it.
				case Stopped:
				// Reset elapsed time to 0
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					
					if (blinkController != null && currentTimeView != null)
					{
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					
					// The title is cleared on stop unless it already shows no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				}
				
		    	// The list redraws after every state broadcast, whichever state it named.
		    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.torvilia.nehakakkar.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped until the seek bar has been cached.
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra reads as 0.
					int seekPosition = intent.getIntExtra("com.torvilia.nehakakkar.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.torvilia.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.torvilia.nehakakkar.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0)
				{
					// With the service stopped, new text is blanked unless the title shows
					// no_track. Empty text always shows no_track.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlaying = "";
					}
				}
				else
					nowPlaying = getString(R.string.no_track);
				// Example: text arriving while the service is stopped and the title shows a track
				// name gives an empty title.
				setTrackTitle(nowPlaying);
			}
			else if ("com.torvilia.nehakakkar.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.torvilia.nehakakkar.broadcast.ERROR".equals(action))
			{
			// Show the error message in place of the track title
				String msg = intent.getStringExtra("com.torvilia.nehakakkar.extra.ERROR_MESSAGE");
				// The error text replaces the title and becomes statusText, so it survives
				// recreation.
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}

	//--------------------------------------------------------------------------------------------
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated first so the share and refresh items can be adjusted or removed
        // below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (showShareAction)
        {
        	MenuItem item = menu.findItem(R.id.share);
        	if (item != null)
        	{
	    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (item != null)
	    		{
	    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			item.setIcon(R.drawable.ic_share_black_24dp);
	    		}
        	}
        }
        else
        {
           	menu.removeItem(R.id.share);
        }

    	// The refresh item stays only while the playlist is expandable. A deferred animation
    	// starts once the item exists.
    	if (needRefreshAction)
    	{
	        // With needRefreshAction true the item is kept and remembered for the animation
	        // methods.
	        refreshItem = menu.findItem(R.id.refresh);
	    	if (actionProgressPending)
	    	{
	        	startRefreshAnimation();
	    	}
    	}
    	else
    	{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
    	}
	
        // The base overload calls AppCompatActivity.onCreateOptionsMenu through super, not this
        // override, so there is no recursion.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
	
	//--------------------------------------------------------------------------------------------
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only a pending fetch is saved; onCreate treats its presence as a fetch to run again.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastFailedHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the track info dialog is showing. Otherwise none
		// is saved, and restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			// The offset comes from the scroll view inside the dialog's layout, not from
			// trackInfoView itself.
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
		outState.putBoolean("StartProgressWhenActionReady", actionProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		// statusText lets onCreate restore the title text.
		outState.putString("StatusText", statusText);
	}

    //--------------------------------------------------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is prepared each time it opens, so the checked entries follow modes changed
		// with the buttons as well.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				// The checked submenu entries follow the modes stored in the preferences.
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on; 
				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				int id;
				switch (getRepeatMode())
				{
				default:
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				
				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		
        return super.onPrepareOptionsMenu(menu);
    }
	
	//--------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean menuHandled;
    	
        // Handled items return true; the rest, including both shuffle choices, reach the base
        // class.
        switch (item.getItemId())
        {
        case R.id.refresh:
			// The scroll position and state are saved before the list is rebuilt.
			savePlaybackState();
			expandPlaylist();
			
            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
			
			menuHandled = true;
        	break;

		case R.id.stop:
			// Stop is reported as handled even without a bound service.
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, Audio353493.this,
						audioService.getClass());

				// * Intent to stop
				startService(intent);
			}
			menuHandled = true;
			break;
	        
        case R.id.goto_current_track:
        	// This item only shows the no_current_track message.
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			menuHandled = true;
        	break;

		case R.id.repeat_mode_all:
			// Repeat items are handled only with a playlist. Otherwise the base class receives
			// them.
			menuHandled = playlist != null;
			if (menuHandled)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			break;
		case R.id.repeat_mode_off:
			menuHandled = playlist != null;
			if (menuHandled)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			break;
		case R.id.repeat_mode_single:
			menuHandled = playlist != null;
			if (menuHandled)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			break;
			
		case R.id.share:
			menuHandled = true;
			String messageText = "";
			// With a prepared service, the text is the service's now-playing text plus the URI for
			// a stream. Otherwise the playlist's current item is used, and finally the app title.
			if (audioService != null && audioService.isPrepared())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 &&
					!nowPlaying.equals(getString(R.string.no_track)))
				{
					messageText = getString(R.string.listening_to, nowPlaying);
				}
				
				// Only a stream adds its URI; a file adds nothing to the service's text.
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null)
				{
					if (audioItem.isStream())
					{
						if (messageText.length() > 0)
							messageText += " ";
						messageText += audioItem.uri;
					}
				}
			}
			else
			{
				// If current track index is != -1, use data from that track.
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Example: with current index 2 the shared text is built from item 2 by
					// buildNowPlayingText.
					AudioItem audioItem = playlist.getCurrentItem();
					messageText = buildNowPlayingText(audioItem);
				}
			}
			
			if (messageText.length() == 0)
			{
				messageText = getString(R.string.listening_to, AppInfo.getLabel(this, defaultAccentColor));
			}

			// The share intent is sent in every case, with the app label as the last fallback.
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
			sendIntent.setType("text/plain");
			
			startActivity(sendIntent);
				
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// Shuffle choices are applied but still passed to the base class.
			menuHandled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			menuHandled = false;
			break;

        default:
			menuHandled = false;
            break;
        }
        
        if (menuHandled == false)
        {
        	return super.onOptionsItemSelected(item);
        }
        
        return true;
    }
	
    //--------------------------------------------------------------------------------------------
    @Override
	protected void onStart()
	{
		super.onStart();
		
		// The player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);
			
	// Bind to AudioService
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The START action carries player type 0; BIND_AUTO_CREATE creates the service if it
			// is not running.
			Intent intent = new Intent("com.torvilia.nehakakkar.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start while cacheBound is false.
		if (!cacheBound)
			bindService(new Intent("com.torvilia.nehakakkar.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
        
	// Register audio service state receiver
		if (audioServiceReceiver == null)
		{
			// The filter lists the five service broadcasts AudioServiceReceiver handles.
			IntentFilter filter = new IntentFilter("com.torvilia.nehakakkar.broadcast.STATE_CHANGED");
			filter.addAction("com.torvilia.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torvilia.nehakakkar.broadcast.POSITION_CHANGED");
			filter.addAction("com.torvilia.nehakakkar.broadcast.TRACK_CHANGED");
			filter.addAction("com.torvilia.nehakakkar.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Each receiver is created only while its field is null, and onStop unregisters and
			// clears it, so each start registers it once.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcaster.registerReceiver(audioServiceReceiver, filter);
		}

	// Register Set Ringtone receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torvilia.nehakakkar.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torvilia.nehakakkar.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcaster.registerReceiver(ringtoneReceiver, filter);
		}

	// Register playlist load/save receiver
		if (playlistReceiver == null)
		{
			// The filter lists the five manager broadcasts PlaylistManagerReceiver compares
			// against.
			IntentFilter filter = new IntentFilter("com.torvilia.nehakakkar.Audio353493.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torvilia.nehakakkar.Audio353493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torvilia.nehakakkar.Audio353493.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torvilia.nehakakkar.Audio353493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torvilia.nehakakkar.Audio353493.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcaster.registerReceiver(playlistReceiver, filter);
		}
		
		// Refreshes the controls if the service is already bound. Otherwise onServiceConnected
		// does it.
		updateSeekBar();
	}

	//--------------------------------------------------------------------------------------------
	@Override
	protected void onStop()
	{
		// The expandable playlist is saved before the services are unbound and the receivers
		// removed.
		super.onStop();
		
		// Saves unless a save is already running.
		if (playlistIsExpandable && !Audio353493_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}
		
		if (playbackSyncTask != null)
		{
			// doInBackground also checks isCancelled between tracks.
			playbackSyncTask.cancel(true);
			playbackSyncTask = null;
		}
		
		// A binding still connecting, or one whose service died, is released too.
		if (serviceBound || serviceBinding)
		{
			// Unbinding does not stop a service that was also started with startService.
			unbindService(audioServiceConnection);
			// Both flags are cleared so the next onStart binds again.
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcaster.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcaster.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcaster.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		
		// Stopping also clears a deferred animation request, so none carries into the next start.
		stopRefreshAnimation();
	}
	
	//--------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy()
	{
		// Cancels any metadata fetch still running.
		if (metadataTask != null)
		{
			// cancel(true) may interrupt the thread running the fetch.
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		// The service reference is dropped so late callbacks find no service.
		audioService = null;
		// The time label's blinking posts to the main looper until it is stopped.
		if (blinkController != null)
			blinkController.stop();
		super.onDestroy();
	}
	
	//--------------------------------------------------------------------------------------------
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		String title;
		
		switch (dialogId)
		{
		case 2: // Track info dialog
			// Each section shows only when its text is non-empty, and its heading, divider and
			// text are shown or hidden together.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;

				// Fill in information from AudioItem
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// Example: a null or empty title shows track_has_no_title.
					title = trackInfoTitle != null && trackInfoTitle.length() > 0?
						trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}
				
				View heading, line;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, shoutcast and description repeat the same show-or-hide
				// pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text is laid out.
							scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
			break;
			
		case 3: // Wait dialog
			// The item is copied to a final local for use inside the posted runnable below.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null)
			{
				// For a live stream, station info is fetched only when the URI differs from
				// lastFailedHtml. Otherwise the dialog opens with an empty result.
				if (audioItem.type.isLiveStream() == true)
				{
	  				// Live stream
	  				if (isDifferentFromLastHtml(audioItem.uri))
	  				{
	  					pendingTrackItem = audioItem;
	  					
	  					// Request station info from server
						HtmlMetadataTask html;
						// The task is kept in metadataTask so the wait dialog's cancel can stop
						// it.
						metadataTask = html = new HtmlMetadataTask(new Audio353493StatusPageListener(this, audioItem));
			  			html.execute(new String[] { audioItem.uri });
	  				}
	  				
	  				// Same URL as last time: show track info without calling task
	  				else
	  					showTrackInfo(audioItem, DownloadResult.empty());
				}
				else
				{
					pendingTrackItem = audioItem;
					
					// Assets open through the AssetManager; any other non-live item goes to
					// StreamInfoTask with its URI.
					if (audioItem.isAsset())
					{
		  				// Asset file
						AssetInfoTask assets;
						metadataTask = assets = new AssetInfoTask(new Audio353493TrackInfoCallback(this, audioItem),
						new Audio353493NoTrackInfo(this, audioItem), new Audio353493TrackInfoFailed(this));
			  			try
			  			{
			  				String filename = audioItem.uri;
				  			String folder = playlist != null ? playlist.folder : null;
				  			
			  				// With a folder set, the asset path is prefixed. For example, folder
			  				// "music" and file "a.mp3" give "music/a.mp3".
			  				if (folder != null && !"".equals(folder))
			  					filename = folder + "/" + filename;
				  			// openFd works only for assets stored uncompressed; a failure to open
				  			// throws IOException into the catch below.
				  			assets.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
			  			}
			  			catch (IOException ioException)
			  			{
			  				// A failed open still shows the dialog, with a null result, so the
			  				// item's own title and description appear.
			  				ioException.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
			  				
			  				// Access failed, but still need to show results: do this via handler
			  				if (mainHandler != null)
			  				{
				  				mainHandler.post(new Runnable()
				  					{
										@Override
										public void run()
										{
											showTrackInfo(audioItem, null);
										}
									});
			  				}
			  			}
					}
					else
					{
						StreamInfoTask remote;
						metadataTask = remote = new StreamInfoTask(new Audio353493TrackInfoCallback(this, audioItem),
						new Audio353493NoTrackInfo(this, audioItem), new Audio353493TrackInfoFailed(this));
						// The stream task reports through the same callback and runnables as the
						// asset task.
						remote.execute(new String[] { audioItem.uri });
					}
				}
			}
			else
			{
				// With no pending item, the wait dialog is removed. This is posted because it runs
				// while the dialog is being prepared.
				if (mainHandler != null)
				{
					mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3); // Wait dialog
							}
						}
					);
				}
			}
			break;
		}
	}
	
 //--------------------------------------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		switch (dialogId)
		{
		case 2: // Track info dialog
			LayoutInflater inflater = LayoutInflater.from(this);
			// trackInfoView is kept for onPrepareDialog and onSaveInstanceState.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			// setCancelable(true) lets the back button close the dialog, which reaches the cancel
			// listener below.
			return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public
						void onClick(DialogInterface dialog, int which)
						{
							// Any close clears showingTrackInfo, so the dialog is not restored
							// after recreation.
							Audio353493.this.showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public
						void onCancel(DialogInterface dialog)
						{
							Audio353493.this.showingTrackInfo = false;
						}
					}
				)
				.create();
	
		case 3: // Wait dialog
			// A ProgressDialog is cancelable by default, so the back button reaches the cancel
			// listener.
			ProgressDialog waitDialog = new ProgressDialog(this);
			waitDialog.setMessage(getString(R.string.getting_track_info));
			waitDialog.setIndeterminate(true);
			waitDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public
						void onCancel(DialogInterface dialog)
						{
							// Cancel acts only while a task is running. After the result arrives,
							// showTrackInfo has already cleared metadataTask.
							if (metadataTask != null)
							{
								metadataTask.cancel(true);
								metadataTask = null;
								pendingTrackItem = null;
								removeDialog(3);
							}
						}
					}
				);
			return waitDialog;
	
		default:
			return super.onCreateDialog(dialogId);
		}
	}
	
	//--------------------------------------------------------------------------------------------
	final class PlaybackSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Reconciles cache entries for every track with the cache settings and with what the
		 * service is playing, off the UI thread. activity must be set before execute, and the list
		 * redraws only if something changed.
		 */
		Audio353493 activity;
		
		@Override
	    protected Boolean doInBackground(Void... unused)
		{
			// Stays false unless an entry changes, so onPostExecute redraws only when needed.
			boolean updatedUI = false;
			
			if (activity.playlist != null && activity.cacheService != null)
			{
		        // Both cache policies are read once per run, so a change during the run applies
		        // next time.
		        boolean useCache = CachePolicy.isCacheEnabled();
		        boolean queueDownloads = CachePolicy.isAutoDownloadEnabled();
		        
		    	if (activity.audioService != null)
		    	{
		    		// Whether the service is playing this playlist, and its current item
		    		boolean uriIsInPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		    		// When the service plays another playlist, nowPlayingItem is
		    		// AudioItem.empty(). isPlayingItem is then used only together with
		    		// uriIsInPlaylist.
		    		AudioItem nowPlayingItem = uriIsInPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
		    		
		        	// isCancelled is checked before each track, so a cancel ends the loop between
		        	// tracks.
		        	int playlistSize = activity.playlist.size();
			    	for (int trackIndex = 0; trackIndex < playlistSize && !isCancelled(); ++trackIndex)
			        {
		                AudioItem audioItem = activity.playlist.getItem(trackIndex);
	                    if (audioItem == null)
	                    	continue;
	                    
	                    String uri = audioItem.uri;
	                    
	                    // Example: when the service plays track 3 of this list, only track 3
	                    // matches nowPlayingItem and follows the service's state below.
	                    boolean isPlayingItem = audioItem.matches(nowPlayingItem);
	                    
		        		// Only entries the cache service tracks are adjusted; untracked items
		        		// reach only the now-playing update.
		        		if (activity.cacheService.isTracked(uri) == true)
		        		{
		                    CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
		                    
							// Persistent entries lose that flag when caching is off or their file
							// is missing.
							if (cacheItem.cached)
							{
								if (!(useCache && activity.isCachedFilePresent(cacheItem.fileName)))
								{
									activity.cacheService.setFlag(uri, false);
									updatedUI = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded entry becomes persistent if its file is present
								// with caching on, and falls back to NONE otherwise.
								if (useCache && activity.isCachedFilePresent(cacheItem.fileName))
								{
									activity.cacheService.setFlag(uri, true);
								}
								else
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								updatedUI = true;
							}
							
							CacheItem.CacheState cacheState = cacheItem.state;
							
							// Queued entries are queued again only when queueing is on and the
							// item is remote and not live.
							if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED)
							{
								// Non-downloadable or live items stay queued without a request.
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									activity.cacheService.download(audioItem.uri);
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING ||
									 cacheState == CacheItem.CacheState.STREAMING) &&
									 (!uriIsInPlaylist || !isPlayingItem))
							{
							// Item is no longer playing
								activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								updatedUI = true;
							}
						}
						
						// The current item follows the service: STREAMING or PLAYING while
						// playing, PAUSED when paused. Any other service state leaves the entry
						// unchanged and sets no redraw flag.
						if (uriIsInPlaylist && isPlayingItem)
						{
						// Update now-playing item
							if (activity.audioService.isPlaying())
							{
								// isStreaming picks STREAMING over PLAYING for the playing item.
								activity.cacheService.setState(uri, activity.audioService.isStreaming() ?
									CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
							}
							else
							{
								continue;
							}
							updatedUI = true;
						}
			        }
		    	}
		    	else
		    	{
		        	// Without a service, only persistence is reconciled, and play states stay as
		        	// they are.
		        	int playlistSize = activity.playlist.size();
			    	for (int trackIndex = 0; trackIndex < playlistSize && !isCancelled(); ++trackIndex)
			        {
		                AudioItem audioItem = activity.playlist.getItem(trackIndex);
	                    if (audioItem == null)
	                    	continue;
	                    
	                    String uri = audioItem.uri;
	                    
		        		if (activity.cacheService.isTracked(uri))
		        		{
		                    CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
		                    
							if (cacheItem.cached)
							{
								if (useCache && activity.isCachedFilePresent(cacheItem.fileName))
									continue;
								activity.cacheService.setFlag(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (useCache && activity.isCachedFilePresent(cacheItem.fileName))
									activity.cacheService.setFlag(uri, true);
								else
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
							}
							updatedUI = true;
						}
			        }
		    	}
    		}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			
			// The result reaches onPostExecute on the main thread.
			return new Boolean(updatedUI);
		}
		
		@Override
		protected void onPostExecute(Boolean notifyDataSetChanged)
		{
			// Redraws only if the task was not cancelled and an entry changed.
			if (!isCancelled() && notifyDataSetChanged && activity.recyclerView != null)
	        {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
	        		adapter.notifyDataSetChanged();
	        }
		}
		
		/**
		 * After a cancel, AsyncTask calls this instead of onPostExecute, so no redraw happens.
		 */
		@Override
		protected void onCancelled()
		{
		}
	}
}

/*
 * Runs an audio player screen for one fixed playlist: it builds or loads the playlist, binds to
 * AudioService for playback and to AudioCacheService for downloads, and mirrors their state in a
 * track list, a seek bar, play and pause buttons and shuffle and repeat indicators. Playback and
 * playlist events arrive as local broadcasts handled by the inner receivers, which onStart
 * registers and onStop unregisters, along with the two service bindings. Loading, expanding and
 * saving the playlist are requested as intents to Audio353452_PlaylistManager; the results come
 * back through PlaylistManagerReceiver, which reads the playlist from the manager's static loaded
 * playlist. Track context menus lead to ringtone setting (after write-settings and storage
 * permission steps), sharing, cache actions and a track info dialog fed by background tasks.
 * Repeat and shuffle choices persist in a private SharedPreferences file and take precedence over
 * the values stored in a playlist.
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
 * Listens for clicks on the transport controls and for row clicks and row context menus from
 * AudioListAdapter; updatePlaylistView creates the adapter with this activity passed in all three
 * listener roles.
 */
public class Audio353452 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static ParentChecker, with the "material" key, whether the parent screen
		// is reachable from here.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio353452_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from a string array resource, so the list can change without
		// touching this class.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Runs the base class's delayed handling first, then loads a banner into the same
		// contentAdLayout container that onCreate fills.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView()
	{
		// onCreate dereferences R.id.recycler without a null check, so this layout must provide
		// that view by the time onCreate looks it up.
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * onStart registers this receiver for the ringtone-set and error actions of
	 * SetRingtoneService, and onStop unregisters it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.torvilia.nehakakkar.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.torvilia.nehakakkar.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Adopts playlists sent back by the playlist manager service; onStart registers it for the
	 * loaded, not-loaded, saved, expanded and error actions.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.torvilia.nehakakkar.Audio353452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the old active playlist. It is also true when the service has no
				// playlist yet. Example: the service is playing an older instance of this
				// playlist, so this is true and the newly loaded instance is handed to the service
				// below.
				boolean syncPlaying =
						(audioService != null)
						&&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				// Both modes come from preferences, not from the loaded file, so the user's last
				// choice survives a reload of the playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Reads the static handoff the manager fills; when it is null the broadcast
				// changes nothing.
				Playlist loadedPlaylist = Audio353452_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					// Save the loaded playlist as the active playlist
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;        // Restore the saved repeat mode
					playlist.shuffleMode = shuffleMode;    // Restore the saved shuffle mode

					// Carries the service's current track over into the new instance before the
					// list is rebuilt, so the highlighted row stays on the track being played.
					syncServicePlaylist(playlist);

					updatePlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saves the adopted playlist, now carrying the restored repeat and shuffle
					// modes, back to the playlist JSON file through the manager.
					savePlaylist();

					if (syncPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Refreshes the seek bar, times and buttons against the service now that the
					// active playlist has changed.
					updatePlayerUi();

					// A paused service on this playlist restarts the blinking of the elapsed time,
					// just as a Paused state broadcast would.
					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.torvilia.nehakakkar.Audio353452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist was not found
				expandPlaylist();
			}
			else if ("com.torvilia.nehakakkar.Audio353452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Follows the same adoption steps as PLAYLIST_LOADED, but requests no save here,
				// because expandPlaylist already asked the manager to save after expanding.
				boolean syncPlaying =
						(audioService != null)
								&&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio353452_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					// Save the loaded playlist as the active playlist
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;        // Restore the saved repeat mode
					playlist.shuffleMode = shuffleMode;    // Restore the saved shuffle mode

					syncServicePlaylist(playlist);

					updatePlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (syncPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Runs even when no playlist was delivered, so the spinner started by
				// expandPlaylist always ends on this broadcast.
				stopRefreshAnimation();
			}
			else if ("com.torvilia.nehakakkar.Audio353452.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.torvilia.nehakakkar.Audio353452.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra holds a PlaylistStatus constant name; a missing extra is
				// ignored, while an unknown name makes valueOf throw IllegalArgumentException.
				String statusString = intent.getStringExtra("com.torvilia.nehakakkar.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only a failed expansion needs UI work: it ends the refresh spinner. Save
						// and load failures leave the screen unchanged.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors the player's state, position, title and errors in the controls. onStart registers it
	 * and onStop unregisters it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is dropped unless a service is bound and isSamePlaylist links its
			// playlist to this screen's playlist, so events for a different playlist never touch
			// this UI.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.torvilia.nehakakkar.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.torvilia.nehakakkar.extra.STATE");
				intent.getIntExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE", 0);

				// The state extra must hold a PlaybackState constant name: valueOf throws
				// NullPointerException on a missing extra and IllegalArgumentException on an
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// While a track is preparing, the buttons already show the playing layout, the
					// time stops blinking and position and elapsed time go back to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						break;

					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here before being
						// reset.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is cleared only while it shows real text; the no_track
						// placeholder stays. A null statusText makes equals fail, so setTrackTitle
						// is not called.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// A pause leaves the last position visible but makes the elapsed time blink
					// until a Preparing, Stopped or Playing state stops it.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
							blinkTimer.start();

						break;

					default:
						break;
				}

				// Redraws every row so that each row's state follows the new playback state;
				// recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.torvilia.nehakakkar.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position uses the same units as the seek bar's maximum, which
					// updatePlayerUi sets from the service's duration, and TimeFormatter turns it
					// into the label text.
					int seekPosition = intent.getIntExtra("com.torvilia.nehakakkar.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.torvilia.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.torvilia.nehakakkar.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no_track placeholder. Non-empty text is blanked while the
				// service is stopped and the title already shows a track, so a stopped player does
				// not show a stale title. Example: stopped service, title showing a track,
				// incoming "Song" → the title becomes "".
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.torvilia.nehakakkar.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.torvilia.nehakakkar.extra.ERROR_MESSAGE");

				// A null message leaves the current title alone; any other message replaces it.
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 Synchronizes the current track and state of the playlist the AudioService is using with
	 the given playlist, then loads the given playlist into the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				// Runs before the comparisons below, which depend on the service's playlist.
				Playlist.sync();

				// The comparison is against the activity's current playlist field, not
				// newPlaylist; when matches succeeds, the index lookup is skipped and only the
				// state is copied.
				if (!servicePlaylist.matches((Object)playlist))
				{
					// When the service holds a different playlist altogether, the method returns
					// here: the service keeps its playlist and newPlaylist is not handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Example: the service's playlist is at index 2, but the service is playing a
					// different item. The item is then looked up in newPlaylist, first by the item
					// and then by its uri, and the index found there replaces 2.
					int currentIndex = servicePlaylist.getCurrentIndex();

					// If the current track in the service's playlist does not match the
					//  service's current track, look the track up in the new playlist
					if (currentIndex == -1 ||
						!AudioItem.same(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();

						if (currentTrack != null)
						{
							// The uri lookup runs only when the item lookup returns -1.
							currentIndex = newPlaylist.indexOf(currentTrack);

							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOf(currentTrack.uri);
						}
						else
							currentIndex = -1;
					}

					// An index of -1 or out of range leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// Synchronize the state
				newPlaylist.playbackState = audioService.getState();
			}

			// This is reached when the service had no playlist, or after a successful sync. In
			// both cases the service adopts newPlaylist and its retry count is reset to 0.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	@Override
	public void onTrackSelected(int index)
	{
		// Negative indexes come from rows that have no valid position and are ignored.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// Each entry's group id names the action and its item id carries the track index;
		// onContextItemSelected decodes both. Nothing is added for an invalid index or when there
		// is no playlist.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// Group 6 is track info, offered only when the row has an item.
				menu.add(
						6,
						index,
						0,
						R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also requires hasCellularPhone, since setRingtone refuses that
			// type on devices without phone service.
			if (ringtoneMenuEnabled && hasCellularPhone())
			{
				menu.add(
						1,
						index,
						0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(
						2,
						index,
						0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(
						3,
						index,
						0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(
						4,
						index,
						0,
						R.string.audio_context_menu_share);
			}
			// The adapter adds the per-track playback and cache actions, given whether each
			// service is bound and whether this row is the current track of the playlist being
			// played.
			AudioListAdapter.addTrackActions(menu, index, audioItem, audioService != null, audioCacheService != null,
					isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index set in onCreateTrackContextMenu; -1 marks an item that
		// did not come from a track menu.
		int trackIndex = item.getItemId();

		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		switch (groupId) {
			case 1:	// Set as ringtone
				if (ringtoneMenuEnabled)
				{
					// Ringtone, notification and alarm share one chain: write-settings permission
					// first (possibly through the system screen), then storage permission, then
					// setRingtone. The request codes 1 to 3 name the sound type along the whole
					// chain.
					if (canWriteSettings())
						ensureStoragePermission(1, trackIndex);
					else
						requestWriteSettingsPermission(1, trackIndex);
				}

				return true;

			case 2:	// Set as notification sound
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						ensureStoragePermission(2, trackIndex);
					else
						requestWriteSettingsPermission(2, trackIndex);
				}

				return true;

			case 3:	// Set as alarm sound
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						ensureStoragePermission(3, trackIndex);
					else
						requestWriteSettingsPermission(3, trackIndex);
				}

				return true;

			case 4:	// Share
				if (shareMenuEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null)
						{
							// getNowPlayingText already wraps its text in the listening_to string.
							String nowPlayingText = getNowPlayingText(audioItem);
							String currentStreamTitle = nowPlayingText;

							if (currentStreamTitle.length() == 0)
								currentStreamTitle = getString(R.string.listening_to, AppInfo.getLabel(this, accentColor));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, currentStreamTitle);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}

				return true;

			case 6:	// Track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						audioItem.type.isLiveStream();

						// Stores the item for onPrepareDialog, which reads pendingTrackItem when
						// the progress dialog is shown and starts the matching info task.
						pendingTrackItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}

				return true;

			// Builds a PendingIntent that starts AudioService playing this track, then hands it to
			// the cache service, so playback can begin once the download has finished.
			case 11:	// Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code. With flags 0, getService
						// would otherwise return an existing PendingIntent whose intent differs
						// only in extras, and that one would keep its old extras.
						int requestCode = NotificationIds.nextId();

						Playlist p = playlist;
						String itemTitle = audioItem.title;
						Intent playIntent =
								new Intent(
										"com.torvilia.nehakakkar.audio.action.PLAY",
										null,
										this,
										AudioService.class);
						playIntent.putExtra("com.torvilia.nehakakkar.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE", 0);

						if (p != null)
							playIntent.putExtra("com.torvilia.nehakakkar.extra.PLAYLIST_ID", p.id);

						playIntent.putExtra("com.torvilia.nehakakkar.extra.PLAYLIST_MANAGER_PREFIX", Audio353452_PlaylistManager.getActionPrefix());

						if (itemTitle != null && !itemTitle.isEmpty())
							playIntent.putExtra("com.torvilia.nehakakkar.extra.TITLE", itemTitle);

						// The nested PendingIntent lets the player reload this screen's saved
						// playlist file.
						Intent loadPlaylistIntent = Audio353452_PlaylistManager.createLoadIntent(this, "Audio353452_playlist.json");
						playIntent.putExtra(
								"com.torvilia.nehakakkar.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										NotificationIds.nextId(),
										loadPlaylistIntent,
										0));

						PendingIntent pendingIntent =
								PendingIntent.getService(
										this,
										requestCode,
										playIntent,
										0);

						// Without a PendingIntent no download is queued at all.
						if (pendingIntent == null)
						{
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with the autoplay extras carries the same request and starts the
						// service.
						if (audioCacheService != null)
							audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
						else
						{
							Intent downloadIntent =
									new Intent(
											"com.torvilia.nehakakkar.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);

							downloadIntent.putExtra("com.torvilia.nehakakkar.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.torvilia.nehakakkar.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.torvilia.nehakakkar.extra.AUTOPLAY_INTENT", pendingIntent);

							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}

				return true;

			case 12:	// Download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Same split as download-and-play, but without autoplay.
						if (audioCacheService != null)
							audioCacheService.download(audioItem.uri);
						else
						{
							Intent downloadIntent =
									new Intent(
											"com.torvilia.nehakakkar.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);

							downloadIntent.putExtra("com.torvilia.nehakakkar.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.torvilia.nehakakkar.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}

				return true;

			case 13:	// Cancel download
				// Cancelling needs a bound cache service; without one the item is silently
				// ignored.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}

				return true;

			case 14:
			// Both group ids play the chosen row, just as a row click does.
			case 15:	// Play
				playTrack(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();

				return true;

			case 16:	// Pause
				// Pause acts only on the row currently playing in the service's copy of this
				// playlist. retryCount and auto-start are cleared before the action is sent.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				return true;

			case 17:	// Stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				return true;

			case 18:	// Rewind
				if (audioService != null && playlist != null)
				{
					boolean update = false;

					// Example: rewinding the playing row seeks the player to 0 and sets the cached
					// position to 0. Rewinding any other row only sets its cached position to 0,
					// which needs a bound cache service. The list is redrawn only when something
					// changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setPosition(playlist.getUri(trackIndex), 0);

						update = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
						update = true;
					}

					if (update)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				return true;

			case 19:	// Remove from cache
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						// Removal goes straight to a bound cache service, or through a DELETE
						// intent when it is not bound.
						if (audioCacheService != null)
							audioCacheService.delete(audioItem.uri);
						else
						{
							Intent deleteIntent =
									new Intent(
											"com.torvilia.nehakakkar.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class);

							deleteIntent.putExtra("com.torvilia.nehakakkar.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}

				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Records the pending request so that the asynchronous permission result can finish it.
	 * pendingRingtoneType receives the track index here, and onRequestPermissionsResult passes it
	 * back to setRingtone as the track index.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		pendingRingtoneType = trackIndex;

		boolean hasStoragePermission =
				(ContextCompat.checkSelfPermission(this,
											android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				 PackageManager.PERMISSION_GRANTED);

		if (!hasStoragePermission)
		{
			// When the platform asks for a rationale, the request is deferred until the user
			// confirms the explanation dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining clears the pending request, so a later result
										// for this code finds no track.
										permissionRequestCode = -1;
										pendingRingtoneType = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission. The result will be received in onRequestPermissionsResult().
										ActivityCompat.requestPermissions(Audio353452.this,
																		  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
																		  permissionRequestCode);
										break;

									default:
										permissionRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
							}
						}
				);

				return;
			}
			else
			{
				// Request the permission. The result will be received in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(Audio353452.this,
													new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
													requestCode);
				return;
			}
		}

		// Permission already held: the sound type is applied at once and the pending request is
		// cleared.
		switch (requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Stores the pending request, then explains why write-settings access is needed before opening
	 * the system screen that grants it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		pendingRingtoneType = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// The result will be received in onActivityResult().
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI makes the settings screen open on this app's
								// entry; its result comes back with request code 50.
								intent.setData(Uri.parse("package:com.torvilia.nehakakkar"));
								startActivityForResult(intent, 50);
								break;

							default:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
		);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons, and its which argument tells them apart; dismissing by
		// back or outside touch goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 @pre This method is called on the main UI thread
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		// The codes 1 to 3 match those used by ensureStoragePermission and name the ringtone,
		// notification and alarm types.
		switch (requestCode) {
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after any result, whether granted, denied or for an
		// unrelated code.
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used to open the write-settings screen. If access is now granted,
		// the chain resumes at the storage step with the saved type and track; otherwise it is
		// dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingRingtoneType != -1)
					ensureStoragePermission(permissionRequestCode, pendingRingtoneType);
			}
			else
			{
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException. It is called only with the three types this class uses.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and a ringtone needs phone service. Each failure shows its own
	 * toast, and only a request that passes every check reaches SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					else
					{
						// Devices without phone service can still set notification and alarm
						// sounds.
						if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(
									this,
									getString(R.string.unable_to_set_ringtone_on_wifi),
									Toast.LENGTH_LONG).show();
							return;
						}
					}

					// The service receives the item, the playlist's asset folder and the sound
					// type; its outcome is broadcast to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.torvilia.nehakakkar.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.torvilia.nehakakkar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.torvilia.nehakakkar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(
							this,
							getString(R.string.error_could_not_get_selected_item),
							Toast.LENGTH_LONG).show();
				}
			}
			else
				Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v)
	{
		// A null view carries no id to dispatch on, so it is ignored.
		if (v == null)
			return;

		int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service first gets this playlist, so TRACK_INDEX refers to its entries; the
				// index is the playlist's current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.torvilia.nehakakkar.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE", 0);
				startService(startIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService((new Intent(audioService.getPauseAction(), null, this, audioService.getClass())));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService((new Intent(audioService.getStopAction(), null, this, audioService.getClass())));
		}
		else if (id == R.id.prev)
		{
			// While the service plays this playlist, the service moves to the previous track.
			// Otherwise only the local current index moves and the list redraws; nothing starts
			// playing.
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			// Same split as previous: the service skips while it plays this playlist, otherwise
			// the local index advances with the MANUAL reason.
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			// The shuffle indicator toggles between the two modes and confirms the new mode in a
			// toast.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its
			// own toast.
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

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The playing layout is shown only while the service plays this screen's playlist; a
		// request to show it otherwise is turned into the paused layout.
		if (isPlaying && !isPlayingCurrentPlaylist())
			isPlaying = false;

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			// Play and pause share one slot: exactly one of them is visible whenever both views
			// exist.
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file holding the repeat and shuffle modes, separate from the
		// activity-level file used by savePlaybackState.
		return getSharedPreferences("com.torvilia.nehakakkar.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			// Preferences win, with OFF as the default. valueOf either returns a constant or
			// throws on an unknown stored name, so the fallback below runs only when getPrefs
			// yields null.
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		if (repeatMode == null)
		{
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
	 * Applies the mode to the service and to the local playlist, updates the indicator, then
	 * commits it to preferences synchronously so that getRepeatMode sees it at once. A null or
	 * empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String changedMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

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

		if (changedMessage != null && changedMessage.length() > 0)
			showToast(changedMessage);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			// Same precedence as getRepeatMode, with SEQUENTIAL as the default.
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String changedMessage)
	{
		// Turning shuffle on reshuffles the local playlist; turning it off only changes the mode
		// field.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist p = null;

		if (audioService != null)
			p = audioService.getPlaylist();

		if (p != null)
		{
			p.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist is shuffled again only when hasSameOrder reports that its
				// order differs from the local one. When there is no local playlist it is always
				// shuffled.
				if ((playlist != null) ? (!p.hasSameOrder(playlist)) : true)
					p.shuffle();
			}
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

		if (changedMessage != null && changedMessage.length() > 0)
			showToast(changedMessage);
	}

	/**
	 * OFF shows the plain repeat icon in the inactive tint, and ONE_TRACK shows the repeat-one
	 * icon in the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (indicator != null)
		{
			int color = activeTint;

			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveTint;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon in the inactive tint; SHUFFLE keeps the current drawable
	 * and gives it the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (indicator != null)
		{
			int color = activeTint;

			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveTint;
					break;
				case SHUFFLE:
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace the text on screen instead of queueing several
	 * toasts.
	 */
	private void showToast(String text)
	{
		if (text == null || text.length() <= 0)
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item exists only for an expandable playlist. A spinner requested before the
		// menu existed (progressStartPending) starts as soon as the item is found.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressStartPending)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the base class overload that takes the inflater as well.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	This handler is called immediately before an options menu is about to be expanded to show
	menu items. It uses the preference settings for repeat and shuffle modes rather than
	the playlist values.
	*/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem itemToCheck = null;
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);

		if (subMenuItem != null)
		{
			SubMenu subMenu = subMenuItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The checked shuffle entry follows the preference, not the playlist's own mode.
				itemToCheck = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (itemToCheck != null)
					itemToCheck.setChecked(true);
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);

		if (subMenuItem != null)
		{
			SubMenu subMenu = subMenuItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
				int resId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				itemToCheck = subMenu.findItem(resId);

				if (itemToCheck != null)
					itemToCheck.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.repeat_mode_all:
				// Repeat entries act only when a playlist exists and then count as handled.
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;

			// Shuffle entries apply the mode without a toast but leave handled false, so the item
			// is also passed to the base class.
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.goto_current_track:
				// This entry only shows the no_current_track toast; handled is set so the base
				// class does not see it.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
			{
				String currentStreamTitle = "";

				// Share text: with a prepared service it is listening_to with the now-playing
				// text, followed by the uri for streams. Otherwise it is the local current item's
				// text. If the text is still empty, it is listening_to with the app label.
				if (audioService != null && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
					{
						currentStreamTitle = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isStream())
					{
						if (currentStreamTitle.length() > 0)
							currentStreamTitle += " ";

						currentStreamTitle += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					currentStreamTitle = getNowPlayingText(playlist.getCurrentItem());

				if (currentStreamTitle.length() == 0)
					currentStreamTitle = getString(R.string.listening_to, AppInfo.getLabel(this, accentColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, currentStreamTitle);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh:
				// The scroll position and playback state are saved before the playlist is rebuilt,
				// so updatePlaylistView can restore the position afterwards.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				handled = true;
				break;

			default:
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;

			return false;
		}

		return true;
	}

	private void savePlaylist()
	{
		// Sets the static handoff before starting the service, so the manager finds the playlist
		// to write when the SAVE intent arrives.
		Intent intent = new Intent(
				"com.torvilia.nehakakkar.Audio353452.PlaylistManager.action.SAVE",
				null,
				this,
				Audio353452_PlaylistManager.class);

		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME", "Audio353452_playlist.json");
		Audio353452_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to the screen, a playlist left in EXPANDED status is expanded again. A SAVED
		// one is reloaded only if it is younger than 86400000 ms, which is 24 hours.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio353452_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
				loadPlaylistFromService(86400000L);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// These keys are read back in onCreate; a pending track item lets the info lookup restart
		// after recreation.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				// The dialog's scroll position is captured so that onPrepareDialog can restore it.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	private void savePlaybackState()
	{
		int index = 0;

		// Stores the first fully visible row, with -1 (nothing fully visible) becoming 0, together
		// with the playlist's state and current track. updatePlaylistView scrolls back to that
		// row.
		if (layoutManager != null)
		{
			index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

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
	protected void onPause()
	{
		super.onPause();

		// Runs on every pause, so the list position is stored before the activity can be stopped
		// or killed.
		savePlaybackState();
		configRetained = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio353452_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheRefreshTask != null)
		{
			// The cache check reads activity fields, so it is cancelled once the services are
			// released.
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinding resets both flags, so onStart binds again.
		// A binding still connecting, or one whose service died, is released too.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			// Each receiver is set to null after unregistering so that onStart registers a fresh
			// one.
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these lets later calls look the views up again; with titleView null,
		// updatePlayerUi also refreshes the title.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bind from starting while the first has not connected yet;
		// playerConnection sets serviceBound once it connects.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.torvilia.nehakakkar.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.torvilia.nehakakkar.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent("com.torvilia.nehakakkar.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
		// reach them.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torvilia.nehakakkar.broadcast.STATE_CHANGED");
			filter.addAction("com.torvilia.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torvilia.nehakakkar.broadcast.POSITION_CHANGED");
			filter.addAction("com.torvilia.nehakakkar.broadcast.TRACK_CHANGED");
			filter.addAction("com.torvilia.nehakakkar.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torvilia.nehakakkar.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torvilia.nehakakkar.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torvilia.nehakakkar.Audio353452.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torvilia.nehakakkar.Audio353452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torvilia.nehakakkar.Audio353452.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torvilia.nehakakkar.Audio353452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torvilia.nehakakkar.Audio353452.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Brings the controls in line with any service that is already bound.
		updatePlayerUi();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the mark.
		configRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
	{
		// -1 means no swatch color was found, so the music controls keep their background.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlLayout != null)
				musicControlLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(titleTextColor);
	}

	private void applyThemeColor(int toolbarTextColor)
	{
		// -1 asks for the text color of the toolbar theme, when the theme resolves. The inactive
		// tint is then derived from the active one, and both are applied to every control.
		if (toolbarTextColor == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (theme != 0)
			{
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				activeTint = toolbarTextColor;
			}
		}
		else
			activeTint = toolbarTextColor;

		inactiveTint = activeTint;
		int inactiveTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (inactiveTheme != 0)
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, inactiveTheme), activeTint);

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeTint);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeTint);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeTint);
	}

	private void setTotalTime(String timeDisplay)
	{
		// The time and title views are looked up lazily and cached; onStop and playTrack clear
		// titleView so the next call finds it again.
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(timeDisplay);
	}

	private void setTrackTitle(String title)
	{
		// statusText records the title for the Stopped and now-playing checks and for the saved
		// instance state.
		statusText = title;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	private void setCurrentTime(String timeDisplay)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(timeDisplay);
	}

	/**
	 * Builds the share/title text. For example, title "Song" with album "A" and year "2001" gives
	 * "Song (A, 2001)"; URL items add " " plus the URI; the result is wrapped in the listening_to
	 * string. Untitled items use the URI alone, and a null item wraps "".
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String nowPlaying = "";

		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0)
		{
			nowPlaying = audioItem.title;
			String trackAlbum = audioItem.album;
			String trackArtist = audioItem.artist;
			String trackYear = audioItem.year;

			boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
			boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
			boolean haveYear = (trackYear != null && trackYear.length() > 0);

			if (haveAlbum || haveArtist || haveYear)
			{
				nowPlaying += " (";

				if (haveAlbum)
				{
					nowPlaying += trackAlbum;

					if (haveArtist)
						nowPlaying += ", " + trackArtist;

					if (haveYear)
						nowPlaying += ", " + trackYear;
				}
				else if (haveArtist)
				{
					nowPlaying += trackArtist;

					if (haveYear)
						nowPlaying += ", " + trackYear;
				}
				else if (haveYear)
					nowPlaying += trackYear;

				nowPlaying += ")";
			}

			if (audioItem.isStream())
			{
				if (nowPlaying.length() > 0)
					nowPlaying += " ";

				nowPlaying += audioItem.uri;
			}
		}
		else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0)
			nowPlaying = audioItem.uri;

		nowPlaying = getString(R.string.listening_to, nowPlaying);

		return nowPlaying;
	}

	private boolean isCachedFileAvailable(String localFilename)
	{
		// A cached file counts only when the cache service is bound, the name is non-empty and a
		// file exists at the service's path for that name.
		return audioCacheService != null &&
			   localFilename != null &&
			   localFilename.length() > 0 &&
			   new File(audioCacheService.getFilePath(localFilename)).exists();
	}

	protected void expandPlaylist()
	{
		Intent intent = new Intent("com.torvilia.nehakakkar.Audio353452.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio353452_PlaylistManager.class);
		// Builds an empty playlist with this screen's name, modes and id, and stores it as the
		// loaded playlist before the service starts expanding it.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio353452/playlist_824022_681005_353452";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// Uses the same id as the resource-built playlist in onCreate.
		expander.id = this.getClass().getName();

		Audio353452_PlaylistManager.setLoadedPlaylist(expander.build());

		// The manager receives the track data as resource ids and saves the result under the JSON
		// name once expansion ends.
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio353452_track_files);
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio353452_track_titles);
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio353452_track_descriptions);
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio353452_track_types);
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME", "Audio353452_playlist.json");
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// Requires both a bound service and a local playlist, and isSamePlaylist must link them;
		// every playback control and receiver checks this first.
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void updatePlaylistView()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once and receives each new playlist afterwards.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio353452));
		}
		else
		{
			// Update adapter
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scrolls back to the row that savePlaybackState stored, or to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null && audioService != null)
		{
			if (pendingAutoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Autoplay never interrupts playback: it runs only when the service is stopped or
				// is paused on another playlist. Example: paused on this playlist → no autoplay,
				// and the request is still cleared.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(pendingAutoPlayTrack);
				}

				pendingAutoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(0);
				}
			}
			else
				return;

			pendingAutoPlay = false;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private void updatePlayerUi()
	{
		// The seek bar is looked up afresh on every call, since onStop sets the field to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar == null)
			return;

		// The seek bar is enabled only while the service plays this playlist; otherwise it is
		// disabled and nothing else changes.
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(true);

			if (audioService.isPrepared())
			{
				// The seek bar's range equals the track duration, so service positions map onto it
				// directly.
				seekBar.setMax(audioService.getDuration());

				if (titleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int currentPosition = audioService.getCurrentPosition();

				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				String timeDisplay = "0:00";

				if (duration != -1)
					timeDisplay = TimeFormatter.format(duration);

				setTotalTime(timeDisplay);

				// While playing, progressRunnable updates the position every 1000 ms.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
			else
			{
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{}

						@Override
						public void onProgressChanged(
								SeekBar seekBar,
								int progress,
								boolean fromUser)
						{
							// Only user drags seek, and only while this playlist is playing; the
							// elapsed label follows the thumb either way.
							if (fromUser && audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);

								String timeDisplay = TimeFormatter.format(progress);
								setCurrentTime(timeDisplay);
							}
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{}
					});

			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);
		}
	}

	private boolean canWriteSettings()
	{
		// From Android 6.0 (API 23) system settings need explicit user consent; earlier versions
		// grant it at install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private boolean hasCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone
		// service.
		return (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean isNewHtml(String html)
	{
		// Null never counts as new; any other uri is new unless it equals lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}

	private void startRefreshAnimation()
	{
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// spinner when it builds the item.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressStartPending = false;
		}
		else
			progressStartPending = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);

		progressStartPending = false;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id) {
			case INFO_DIALOG:
				// The info view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its fields and its scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// Closing the dialog by OK or by cancelling clears
										// showingTrackInfo, so the dialog is not saved as showing.
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								})
						.create();
				break;

			case PROGRESS_DIALOG:
				ProgressDialog progressDialog;
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel the task if it's still running
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Brings the cache entries in line with the files on disk and with the player's state, then
	 * tells onPostExecute whether anything changed so the list can be redrawn.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		Audio353452 activity;

		@Override
		protected void onCancelled()
		{}

		@Override
		protected Object doInBackground(Object[] parms)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Cache and auto-download policy are read once, before the loop.
				boolean isCacheEnabled = CachePolicy.isCacheEnabled();
				boolean canDownloadQueued = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in for the current
					// one, so no row matches it.
					AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String pathname = audioItem.uri;
							boolean isCurrentTrack = audioItem.matches(currentItem);

							if (activity.audioCacheService.isTracked(pathname))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(pathname);

								if (cacheItem.cached)
								{
									// Example: a row flagged as cached whose file is gone, or
									// caching disabled, loses the flag and counts as a change.
									if (!(isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setFlag(pathname, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download not yet flagged gets the flag if its
									// file exists; otherwise its state is reset to NONE.
									if (isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setFlag(pathname, true);
									else
										activity.audioCacheService.setState(pathname, CacheItem.CacheState.NONE);

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued rows start downloading only when auto-download is allowed
								// and the item is downloadable and not a live stream.
								if (canDownloadQueued &&
									state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.audioCacheService.download(audioItem.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										  state == CacheItem.CacheState.STREAMING) &&
										 (!isPlayingCurrentPlaylist || !isCurrentTrack))
								{
									activity.audioCacheService.setState(pathname, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (isPlayingCurrentPlaylist && isCurrentTrack)
							{
								CacheItem.CacheState state;

								// The current track's state follows the service: STREAMING or
								// PLAYING while it plays, PAUSED while it is paused; in any other
								// state the row is left unchanged.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										state = CacheItem.CacheState.STREAMING;
									else
										state = CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
									state = CacheItem.CacheState.PAUSED;
								else
									continue;

								activity.audioCacheService.setState(pathname, state);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound player, only the cached flags are reconciled; playback
					// states are not touched.
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String pathname = audioItem.uri;

							if (activity.audioCacheService.isTracked(pathname))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(pathname);

								if (cacheItem.cached)
								{
									if (isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
										continue;

									activity.audioCacheService.setFlag(pathname, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setFlag(pathname, true);
									else
										activity.audioCacheService.setState(pathname, CacheItem.CacheState.NONE);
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
		protected void onPostExecute(Object changedObject)
		{
			Boolean changed = (Boolean)changedObject;

			// The list is redrawn only when the task ran to the end and changed at least one
			// entry.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio353452_activity_title);

		// The stub becomes the music controls; with NO_ID the inflated root keeps the id from its
		// own layout instead of one from the stub. A failed inflation hides the stub.
		ViewStub iconStub = (ViewStub)findViewById(R.id.music_controls);
		if (iconStub != null)
		{
			iconStub.setLayoutResource(R.layout.music_controls);

			iconStub.setInflatedId(View.NO_ID);
			if (iconStub.inflate() == null)
				iconStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.next);

		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (imageButton != null)
			imageButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list rows have a fixed size, and a linear layout manager is kept for scroll save and
		// restore.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppInfo.getAccentColor(this);

		// True if the track info dialog is shown or its info is still being retrieved
		boolean trackInfoActive;

		// Restores the track info, title, spinner and expandable flags saved by
		// onSaveInstanceState; a pending track item means the info lookup was still running.
		if (savedInstanceState != null)
		{
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				trackInfoActive = true;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoActive = false;

		Intent intent = getIntent();

		if (intent != null)
		{
			// A track index for autoplay, used once both the playlist and the service are ready;
			// -1 means none.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		if (!Audio353452_PlaylistManager.isLoading(this))
		{
			// An expandable playlist is loaded through the manager, with a maximum age of 86400000
			// ms, or 0 while track info is shown or being fetched; the result arrives in
			// PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio353452_track_types,
					R.array.Audio353452_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAgeMillis = (!showingTrackInfo && !trackInfoActive) ? 86400000L : 0L;
				loadPlaylistFromService(maxAgeMillis);
			}
			else
			{
				// A fixed playlist is built straight from the resource arrays, without the
				// manager, and is shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.name = "Audio353452/playlist_824022_681005_353452";

				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Audio353452_track_files,
						R.array.Audio353452_track_titles,
						R.array.Audio353452_track_descriptions,
						R.array.Audio353452_track_types);

				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();
				playlist = loaded.build();

				updatePlaylistView();
			}
		}
		else
		{
			// The manager is already loading, for example after a recreation, so the flags are
			// only recomputed on a fresh start, and the spinner shows again if it is expanding.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio353452_track_types,
								R.array.Audio353452_track_files);
			}

			if (Audio353452_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		applyThemeColor(-1);
	}

	/**
	 @pre This method is called on the main UI thread
	 */
	private void loadPlaylistFromService(long maxAgeMillis)
	{
		// The LOAD intent names the playlist file and its maximum age; the outcome arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.torvilia.nehakakkar.Audio353452.PlaylistManager.action.LOAD", null, this, Audio353452_PlaylistManager.class);

		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.FILENAME", "Audio353452_playlist.json");
		intent.putExtra("com.torvilia.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private void playTrack(int index)
	{
		// The local current index moves even when nothing can play yet.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		// Playback needs an adapter item at this index and a bound service; without either, only
		// the index changed.
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.torvilia.nehakakkar.extra.TRACK_INDEX", index);

			startService(startIntent);

			// Clearing titleView lets updatePlayerUi set the title for the new track.
			titleView = null;

			// If the service is not bound yet, binding with the same intent ends in
			// onServiceConnected, which refreshes the UI.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlayerUi();
		}
	}

	private static String getEventName()
	{
		// Builds the analytics event name, "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Ids of the managed dialogs, used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int PROGRESS_DIALOG = 3;
	static final int INFO_DIALOG = 2;
	private static boolean playerEnabled = true;
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheRefreshTask cacheRefreshTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	AudioItem pendingTrackItem;
	BaseInfoTask infoTask;
	/**
	 * The uri that isNewHtml compares against; it is saved and restored across recreation.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	private boolean configRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was asked for before the refresh menu item existed.
	 */
	private boolean progressStartPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoadTask playbackListener;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	int accentColor = -1;
	/**
	 * -1 in both fields means no ringtone request is pending in the permission chain.
	 */
	private int permissionRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Default tints, used until applyThemeColor replaces them.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so the runnables posted to it touch views on
	 * that thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Set from the launching intent; cleared once autoplay has been decided.
	 */
	private int pendingAutoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// From here until onStop, calls that use audioService reach this bound instance.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();

			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// If the service has no playlist yet, give it this one; if it is already playing
			//  this playlist, adopt the service's instance
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// When the service already holds a non-empty copy of the same playlist, the
				// activity adopts the service's instance so both share one object; otherwise the
				// service takes the activity's playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoStart(false);

						AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
						if (audioAdapter != null)
							audioAdapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}

				// A pending autoplay runs once the service is ready, with the same no-interruption
				// rule as updatePlaylistView.
				if (pendingAutoPlayTrack >= 0)
				{
					// As in updatePlaylistView, ongoing playback is never interrupted.
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Refreshes the indicators from the preferences now that the service's modes may have
			// changed.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

			cacheBound = true;

			// Merges entries from the shared cache file before switching to this screen's own
			// cache file, then starts the check of entries against disk and player.
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.setCacheFile("Audio353452_cache.dat");
			// The cache entries are brought in line with the files and the player.
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.activity = Audio353452.this;
			cacheRefreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;

			playbackListener = null;
		}
	};

	/** The lookup is over: neither its task nor its track is kept. */
	void clearTrackInfoViews()
	{
		infoTask = null;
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

	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		// The lookup is over once a result arrives, so its task and item are dropped at once; the
		// dialog work is posted to the main-thread handler.
		infoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							String shoutcast;

							removeDialog(PROGRESS_DIALOG);

							// DownloadResult.empty() marks "no metadata" and is compared by
							// identity. Example: stream title "Live" for item "Radio" gives
							// "Radio", two line separators, then "Live".
							if (result != null && result != DownloadResult.empty())
							{
								String nl = System.getProperty("line.separator");

								trackTitle = (result.getStreamTitle().length() > 0) ? (item.title + nl + nl + result.getStreamTitle()) : item.title;
								// Lists online status, current and unique listeners, peak, maximum
								// and bitrate, one per line.
								shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
										getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + nl +
										getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + nl +
										getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + nl +
										getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
							}
							else
							{
								trackTitle = item.title;
								shoutcast = "";
							}

							// Artist, album and year are blanked, so onPrepareDialog hides their
							// sections.
							trackShoutcast = shoutcast;
							trackArtist = "";
							trackAlbum = "";
							trackYear = "";

							trackDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;

							showDialog(INFO_DIALOG);
							isNewHtml(item.uri);
						}
					});
		}
	}

	/**
	 * Each tick shows or hides the elapsed time and flips blinkVisible, which makes it blink while
	 * the player is paused.
	 */
	private BlinkController blinkTimer = new BlinkController(
			new Runnable()
			{
				@Override
				public void run()
				{
					if (currentTimeView != null)
					{
						currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
						blinkVisible = !blinkVisible;
					}
				}
			});

	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Updates the seek bar and elapsed time, then reschedules itself every 1000 ms while
			// the service keeps playing.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();

					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);

						String timeDisplay = TimeFormatter.format(currentPosition);
						setCurrentTime(timeDisplay);
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	@Override
	protected void onDestroy()
	{
		// A running info lookup is cancelled so its callback does not reach a destroyed activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		// The time label's blinking posts to the main looper until it is stopped.
		if (blinkTimer != null)
			blinkTimer.stop();

		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case INFO_DIALOG:
				// Every section is shown only when its field is non-empty; an empty title shows
				// the track_has_no_title text instead.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (textView != null)
						textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);

						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);

						if (albumLine != null)
							albumLine.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackYear != null && trackYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);

						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);

						if (yearLine != null)
							yearLine.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// Posted so the restore runs after layout, once the scroll view
								// knows the height of its content.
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
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}

				break;

			case PROGRESS_DIALOG:
				final AudioItem item = pendingTrackItem;

				if (item != null)
				{
					// Live streams get status page metadata through HtmlMetadataTask, unless their
					// uri equals lastBadHtml; then an empty result is shown at once.
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							pendingTrackItem = item;

							HtmlMetadataTask task = new HtmlMetadataTask(new Audio353452StatusPageListener(this, item));

							infoTask = task;
							task.execute(new String[]{ item.uri });
						}
						else
							showTrackInfo(item, DownloadResult.empty());

						break;
					}

					pendingTrackItem = item;

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(new Audio353452TrackInfoCallback(this, item),
								new Audio353452NoTrackInfo(this, item), new Audio353452TrackInfoFailed(this));
						infoTask = task;

						try {
							String assetPath = item.uri;
							String folderPath = playlist != null ? playlist.folder : null;

							// Example: folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3"; a null or empty folder leaves the uri as it is.
							if (folderPath != null && !"".equals(folderPath))
								assetPath = folderPath + "/" + assetPath;

							// openFd throws IOException for a missing asset or one stored
							// compressed in the APK; the handler below closes the dialog and shows
							// an error.
							task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
						}
						catch (IOException ex)
						{
							ex.printStackTrace();

							infoTask = null;
							pendingTrackItem = null;

							if (handler != null)
							{
								handler.post(
										new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(PROGRESS_DIALOG);
												Toast.makeText(
														Audio353452.this,
														getString(R.string.error_getting_track_info, item.title),
														Toast.LENGTH_LONG).show();
											}
										});
							}
						}
					}
					else
					{
						// All other items are read through StreamInfoTask using their uri.
						StreamInfoTask task = new StreamInfoTask(new Audio353452TrackInfoCallback(this, item),
								new Audio353452NoTrackInfo(this, item), new Audio353452TrackInfoFailed(this));
						infoTask = task;
						task.execute(new String[]{ item.uri });
					}
				}
				else
				{
					// The progress dialog was shown with no item stored, so it is closed and an
					// error toast appears.
					if (handler != null)
					{
						handler.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(PROGRESS_DIALOG);
										Toast.makeText(
												Audio353452.this,
												getString(R.string.error_no_track_selected),
												Toast.LENGTH_LONG).show();
									}
								});
					}
				}

				break;

			default:
				break;
		}
	}
}

/*
 * Plays a playlist through one MediaPlayer that play() builds anew for each track and prepares
 * asynchronously; the player's listeners start the track, move on when it ends, or retry through
 * fail(). onStartCommand turns each command intent into play, resume, pause, stop or a step
 * through the playlist. Every change is announced by a local broadcast. The static instance lets
 * playlist managers post to the main-thread handler, where a PLAY held in the pending fields
 * completes once its playlist arrives.
 */
package com.torvilia.nehakakkar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: an asset (under the playlist's folder), the audio
 * cache's copy of a remote file, or the file or live stream at its URL. Screens bind to it, hand it
 * their playlist and send it the actions below; it reports on its state by local broadcasts. At the
 * end of a track it moves on by the playlist's repeat and shuffle modes.
 */
public class AudioService extends Service
{
	/**
	 * Sent by name() in the STATE extra, so renaming a constant changes what receivers get;
	 * Preparing lasts from prepareAsync until onPrepared or an error.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.torvilia.nehakakkar.audio.action.";
	private static final String BROADCAST = "com.torvilia.nehakakkar.broadcast.";
	private static final String EXTRA = "com.torvilia.nehakakkar.extra.";
	/** How often a track that fails is tried again. */
	private static final int RETRIES = 2;

	/** The running service, if any: the playlist managers reach it through the static hooks. */
	private static volatile AudioService instance;

	/** Failed tries of the current track; a screen sets it back to 0 when it starts playback. */
	public int retryCount;

	/**
	 * Bound to the main looper: the static hooks may be called from a manager's thread, and
	 * posting here keeps every touch of the pending fields and the playlist on the main thread,
	 * where onStartCommand also runs.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer player;
	private boolean prepared;
	private boolean autoStart;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private PlaybackState state = PlaybackState.Stopped;
	/** A PLAY that waits for its playlist to be loaded: the playlist's id and the track. */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;

	/** A playlist manager loaded a fresh playlist: a PLAY waiting for it starts now. */
	static void onPlaylistLoaded(final Playlist playlist)
	{
		// The volatile field is read once, so an onDestroy that clears it between the check and
		// the post cannot leave a null behind.
		final AudioService service = instance;
		if (service != null)
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Only the playlist a PLAY is waiting for is taken; because the pending id is
					// cleared first, a second load of the same id, or a load after a newer PLAY
					// changed the id, is ignored.
					if (playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId))
					{
						service.pendingPlaylistId = null;
						service.setPlaylist(playlist);
						service.play(service.pendingTrackIndex);
					}
				}
			});
	}

	/** A playlist manager expanded a playlist anew: a stopped service lets go of its old copy. */
	static void onPlaylistExpanded(final Playlist template)
	{
		final AudioService service = instance;
		if (service != null)
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Only a stopped service drops it; a playing or paused one keeps its copy.
					// With playlist null, the next PLAY that carries a load intent fetches the
					// fresh one.
					if (service.isStopped() && template.isSamePlaylist(service.playlist))
						service.playlist = null;
				}
			});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		release();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or action matches no branch, since equals(null) is false.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action))
		{
			// -1 when no TRACK_INDEX is sent: a paused service then resumes where it was, and any
			// other falls back to the playlist's current track; a named index other than the
			// current one restarts from that track's start.
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			// Loading is asked for only when both the id and the load intent are given and the
			// held playlist is another one; with the same id already held, the request goes on to
			// resume or play.
			if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				// The playlist is not here: its manager loads it and hands it over by onPlaylistLoaded.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
				try
				{
					load.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					pendingPlaylistId = null;
				}
			}
			else if (state == PlaybackState.Paused && playlist != null && (index == -1 || playlist.isCurrentIndex(index)))
				resume();
			else
				play(index == -1 && playlist != null ? playlist.getCurrentIndex() : index);
		}
		else if (getPauseAction().equals(action))
		{
			if (state == PlaybackState.Playing)
			{
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (getStopAction().equals(action))
			stop();
		else if (getPreviousAction().equals(action) && playlist != null)
		{
			// previous() and next() move the index themselves; null, at an end of a list that does
			// not repeat, leaves playback untouched.
			if (playlist.previous() != null)
				play(playlist.getCurrentIndex());
		}
		else if (getNextAction().equals(action) && playlist != null)
		{
			if (playlist.next(Playlist.AdvanceReason.MANUAL) != null)
				play(playlist.getCurrentIndex());
		}
		else if ((ACTION + "START").equals(action) && autoStart && isPaused())
			resume();
		return START_NOT_STICKY;
	}

	/** Plays the playlist's track at index from its start. */
	private void play(int index)
	{
		// Releasing first means at most one player exists, and resets prepared so the queries
		// return -1 until the new track is ready.
		release();
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null)
		{
			setState(PlaybackState.Stopped);
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				prepared = true;
				retryCount = 0;
				mp.start();
				setState(PlaybackState.Playing);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// TRACK_ENDED lets a ONE_TRACK repeat replay the same index. With 3 tracks at
				// index 2, OFF gives null and stops, while ALL_TRACKS moves to 0.
				if (playlist.next(Playlist.AdvanceReason.TRACK_ENDED) != null)
					play(playlist.getCurrentIndex());
				else
					stop();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				fail("Unable to play " + currentItem.title + " (" + what + ")");
				// Returning true marks the error handled, so MediaPlayer does not also call the
				// completion listener, which would advance the playlist.
				return true;
			}
		});
		setNowPlayingText(item.title);
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		try
		{
			// Assets come from the package; otherwise isStreaming(), which reads currentItem just
			// set to this item, picks the cache file for a downloadable track already cached and
			// the uri for any other.
			if (item.isAsset())
			{
				// Asset paths are resolved against the playlist's folder; an asset lies inside the
				// package, so the player needs its offset and length, and closing the descriptor
				// is left to the caller once setDataSource returns.
				AssetFileDescriptor asset = getAssets().openFd(item.getAssetPath(playlist.folder));
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				asset.close();
			}
			else if (!isStreaming())
				player.setDataSource(AudioCacheMap.getCacheFile(item.uri).getAbsolutePath());
			else
				player.setDataSource(item.uri);
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			fail("Unable to play " + item.title + ": " + e.getMessage());
		}
	}

	/** Tries the track again, or stops and reports the error. */
	private void fail(String message)
	{
		// With RETRIES 2, failures bring retryCount from 0 to 1 and from 1 to 2, each replaying
		// the track; the third failure finds 2 < 2 false, resets the count, stops and broadcasts
		// ERROR, so a track gets three tries.
		if (retryCount < RETRIES && playlist != null)
		{
			retryCount++;
			play(playlist.getCurrentIndex());
			return;
		}
		retryCount = 0;
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void resume()
	{
		player.start();
		setState(PlaybackState.Playing);
	}

	private void stop()
	{
		release();
		setState(PlaybackState.Stopped);
	}

	private void release()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(PlaybackState value)
	{
		state = value;
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", value.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text != null ? text : "";
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
	}

	private void broadcast(Intent intent)
	{
		// A broadcast's categories must all appear in a receiver's filter, so receivers of these
		// broadcasts must list CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public PlaybackState getState()
	{
		return state;
	}

	/** The playlist being played, the very object a screen handed over; may be null. */
	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist value)
	{
		playlist = value;
	}

	/** The track being played, or null. */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	/** The position in the track, in ms, or -1 before it is prepared. */
	public int getCurrentPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** The track's length, in ms, or -1 before it is prepared. */
	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int millis)
	{
		if (prepared)
		{
			player.seekTo(millis);
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
		}
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** True when the current track comes over the network rather than from the app or the cache. */
	public boolean isStreaming()
	{
		// Asset: false. Downloadable with its cache file present: false. Downloadable without it,
		// or not downloadable even if a file exists: true. With no current item: false.
		return currentItem != null && !currentItem.isAsset() && !(currentItem.isDownloadable() && AudioCacheMap.getCacheFile(currentItem.uri).exists());
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Whether a bound START resumes paused playback. */
	public void setAutoStart(boolean value)
	{
		autoStart = value;
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}
}

/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track, its asset
 * folder and the sound type from the intent extras and builds the media store row. It then calls
 * copy, which writes the bytes either before the row is inserted (to a file path, below Android
 * 10) or after it (to the new row's output stream, Android 10 on). The inserted row's URI becomes
 * the system default for that type. Any IOException or RuntimeException along the way ends the
 * request with the ERROR broadcast instead of RINGTONE_SET.
 */
package com.torvilia.nehakakkar;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset under its
 * playlist's folder, the audio cache's copy, or the file at its URL) into the shared folder for
 * that sound, adds it to the media store and sets it with RingtoneManager. Broadcasts RINGTONE_SET,
 * or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Prefix of the extra keys read here and of the two broadcast actions, so senders and
	 * receivers must build the same strings.
	 */
	private static final String PREFIX = "com.torvilia.nehakakkar.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try
		{
			// Alarm and notification get their own folders, and any other type falls into the
			// ringtones folder but is still passed to RingtoneManager unchanged; a missing type
			// extra means TYPE_RINGTONE.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// The file keeps the last path segment of the track's URI as its name, so a URI ending
			// in /songs/intro.mp3 gives intro.mp3, whose extension mp3 then drives the MIME
			// lookup.
			String name = Uri.parse(item.uri).getLastPathSegment();
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
			ContentValues values = new ContentValues();
			// A track without a title is listed under its file name.
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			// For the three known types exactly one of these flags is true, and IS_MUSIC is always
			// false; an unknown type leaves all four false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// Up to Android 9 the file is written into the folder and then named to the media store;
			// later the media store places it in the folder and hands out a stream to write.
			boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
			if (scoped)
			{
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			}
			else
			{
				File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// mkdirs covers a public folder that does not exist yet, and FileOutputStream
				// truncates any earlier file of the same name.
				target.getParentFile().mkdirs();
				copy(item, folder, new FileOutputStream(target));
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
			}
			// Both paths insert into the external audio table. A null URI means the row was
			// refused, and it is turned into an IOException so that it reaches the ERROR
			// broadcast.
			Uri stored = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (stored == null)
				throw new IOException("The media store did not take " + name);
			// On Android 10 and later the bytes go in only now, through the stream the resolver
			// opens for the new row.
			if (scoped)
				copy(item, folder, getContentResolver().openOutputStream(stored));
			// Reached only after the copy finished, so the default is never set to a row whose
			// write failed.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, stored);
			result = new Intent(PREFIX + "RINGTONE_SET");
		}
		catch (IOException | RuntimeException e)
		{
			// String.valueOf turns a null message into the text "null", so the extra is always
			// present.
			result = new Intent(PREFIX + "ERROR").putExtra("com.torvilia.nehakakkar.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		// Because an intent's categories must all appear in a filter for it to match, receivers
		// have to list CATEGORY_DEFAULT.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Copies the track's bytes (from the assets, the audio cache or its URL) to out, and closes it. */
	private void copy(AudioItem item, String folder, OutputStream target) throws IOException
	{
		// The cache file is looked up for every track, but it is opened only for a non-asset whose
		// cached copy exists; otherwise the bytes come from the URL.
		File cached = AudioCacheMap.getCacheFile(item.uri);
		// try-with-resources closes both streams, input first, even when reading fails, so the
		// caller hands over ownership of target.
		try (OutputStream out = target;
				InputStream in = item.isAsset() ? getAssets().open(item.getAssetPath(folder))
						: cached.exists() ? new FileInputStream(cached) : new URL(item.uri).openStream())
		{
			// Copies in 16 KiB chunks until read returns -1, writing only the n bytes actually
			// read each time.
			byte[] buffer = new byte[16384];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
		}
	}
}

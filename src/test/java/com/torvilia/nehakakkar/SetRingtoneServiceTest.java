/*
 * Runs SetRingtoneService on a bundled asset for ringtone, notification and alarm, and once on a
 * missing asset. set() registers a local receiver for the RINGTONE_SET and ERROR broadcasts,
 * handles one intent, drains the main looper so the broadcasts arrive, then unregisters and
 * returns the action suffixes in order. Each stored sound is read back through the content
 * resolver and compared byte for byte with the asset.
 */
package com.torvilia.nehakakkar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A shipped asset track set as each kind of sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private static final String PREFIX = "com.torvilia.nehakakkar.SetRingtoneService.";
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The receiver is unregistered after each call, so receivers left from earlier calls in the
	 * loop cannot add duplicate entries.
	 */
	private List<String> set(AudioItem item, String folder, int type)
	{
		List<String> actions = new ArrayList<>();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				actions.add(intent.getAction().substring(PREFIX.length()));
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// The folder and the item's file name together locate the asset, for example audio353275
		// and morning.wav.
		Intent intent = new Intent(context, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", folder).putExtra(PREFIX + "RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		return actions;
	}

	@Test
	public void eachKindOfSoundPointsAtTheStoredCopy() throws Exception
	{
		byte[] asset;
		try (InputStream in = context.getAssets().open("audio353275/morning.wav"))
		{
			asset = readAll(in);
		}
		AudioItem item = new AudioItem("morning.wav", "Morning", null, AudioItem.TrackType.ASSET);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int type : types)
		{
			// Each kind is set separately and must produce exactly one RINGTONE_SET broadcast and
			// no ERROR.
			assertEquals("[RINGTONE_SET]", set(item, "audio353275", type).toString());
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
			try (InputStream in = context.getContentResolver().openInputStream(sound))
			{
				assertArrayEquals(asset, readAll(in));
			}
		}
		// Ringtone and alarm must end up at different URIs, so each kind gets its own stored copy.
		assertNotEquals(RingtoneManager.getActualDefaultRingtoneUri(context, types[0]),
				RingtoneManager.getActualDefaultRingtoneUri(context, types[2]));
	}

	/**
	 * Copies the stream in 4096-byte chunks until read returns -1. The caller's try block closes
	 * the stream.
	 */
	private static byte[] readAll(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	@Test
	public void aMissingAssetEndsInError()
	{
		// No such file exists in the folder, so the only broadcast is ERROR.
		AudioItem item = new AudioItem("missing.wav", "Missing", null, AudioItem.TrackType.ASSET);
		assertEquals("[ERROR]", set(item, "audio353275", RingtoneManager.TYPE_ALARM).toString());
	}
}

/*
 * Runs every long-press menu test once for each screen activity in the parameter list, loading the
 * activity class by name through Robolectric. A local HTTP server serves a station status page and
 * a small MP3 body, and counts status requests so a test can check that a lookup is cached. The
 * helpers open the screen and settle the host, build a row's context menu and pick an entry by
 * title, then flatten the latest dialog's visible text into a pipe-separated string for the
 * assertions. Expected asset tracks come from resource arrays named after the screen.
 */
package com.torvilia.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** A track's long-press menu on each screen: track info, set as a sound, and the cache entries. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackMenuTest
{
	/**
	 * name = "{0}" labels each run with its screen class name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		// Each string must name an Activity subclass in com.torvilia.nehakakkar, because open()
		// loads the class by that name.
		return Arrays.asList(new Object[][] { { "Audio353108" }, { "Audio353275" }, { "Audio353280" }, { "Audio353452" },
			{ "Audio353493" }, { "Audio353541" } });
	}

	private final String screen;
	private final Context context = RuntimeEnvironment.getApplication();
	private AppHost host;
	private HttpServer server;
	private ActivityController<? extends Activity> controller;
	/**
	 * Tests that want a failed status lookup replace this body before the screen opens.
	 */
	private String statusPage = "<body>7,1,20,50,5,96,On air</body>";
	/**
	 * Incremented by the /7.html handler, so a test can count how many times the status page was
	 * fetched.
	 */
	private int statusRequests;

	public TrackMenuTest(String screen)
	{
		this.screen = screen;
	}

	@Before
	public void start() throws Exception
	{
		host = new AppHost();
		// An asset's tags are known to the host by the asset's place in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Port 0 lets the system pick a free port, and tests read it back through
		// server.getAddress().getPort() when they build URLs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			statusRequests++;
			AppHost.reply(exchange, "text/html", statusPage.getBytes());
		});
		// 5000 zero bytes stand for the remote song, and only the cached copy's existence is
		// checked.
		server.createContext("/song.mp3", exchange -> AppHost.reply(exchange, "audio/mpeg", new byte[5000]));
		server.start();
	}

	@After
	public void stop()
	{
		// A delay of 0 closes the server at once, so no port or thread is left over for the next
		// parameterized run.
		server.stop(0);
	}

	private Activity open() throws Exception
	{
		// setup() takes the activity through create, start and resume, and settle() then runs
		// pending work so the recycler has rows before choose() is called.
		controller = Robolectric.buildActivity(Class.forName("com.torvilia.nehakakkar." + screen).asSubclass(Activity.class)).setup();
		host.settle();
		return controller.get();
	}

	/** Long-presses a row and taps the menu entry with this label. */
	private void choose(Activity activity, int row, String label) throws Exception
	{
		// getChildAt indexes the attached children, so the row must be laid out on screen.
		View view = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row);
		// The builder collects whatever items the view's context-menu listener adds, as a real
		// long press would.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		view.createContextMenu(menu);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			labels.add(item.getTitle().toString());
			// contentEquals compares the label with the title's characters, so a styled title
			// still matches. After selection, settle() lets async work finish before the caller
			// asserts.
			if (label.contentEquals(item.getTitle()))
			{
				activity.onContextItemSelected(item);
				host.settle();
				return;
			}
		}
		throw new AssertionError(label + " is not among " + labels);
	}

	private static String dialogText()
	{
		// This is the last dialog shown, and the assertion fails if it has been dismissed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		StringBuilder text = new StringBuilder();
		collect(dialog.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text)
	{
		// Hidden views and everything under them are skipped, so a field left empty adds no text.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			text.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
	}

	private String[] array(String kind)
	{
		// For Audio353108 and "files" this looks up Audio353108_track_files. A missing name gives
		// id 0, and getStringArray then throws.
		return context.getResources().getStringArray(context.getResources().getIdentifier(screen + "_track_" + kind, "array",
				context.getPackageName()));
	}

	@Test
	public void showsAnAssetsTagsAndSetsItAsAlarmSound() throws Exception
	{
		// The asset's start offset becomes the "asset@<offset>" key set up in start(), so the tags
		// added here are the ones the screen's retriever reads for that track.
		AssetFileDescriptor asset = context.getAssets().openFd(array("files")[0]);
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		Activity activity = open();

		choose(activity, 0, "Track info");
		String info = dialogText();
		assertTrue(info, info.contains(array("titles")[0] + "|") && info.contains("Singer|") && info.contains("2020|"));
		// No album tag is added, so the album field must stay hidden.
		assertFalse(info, info.contains("Album"));

		// The info dialog must come back after a configuration change.
		controller.recreate();
		host.settle();
		assertTrue(dialogText().contains("Singer|"));

		activity = controller.get();
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		// With the write-settings op errored, confirming has to send the user to the system
		// settings screen first.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
		choose(activity, 0, "Set as alarm sound");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Returning from settings with the op now allowed must go on to the storage permission
		// request.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		host.settle();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		host.settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));

		// With both permissions granted, the other two sounds are set at once.
		choose(activity, 0, "Set as ringtone");
		choose(activity, 0, "Set as notification sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void aLookupCutOffByRotationRunsAgain() throws Exception
	{
		Activity activity = open();
		// The lookup waits until the screen is recreated, while an expandable playlist still loads.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		choose(activity, 0, "Track info");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.recreate();
		host.settle();
		assertTrue(dialogText().contains(array("titles")[0] + "|"));
	}

	/** Puts a live stream and a remote file in the screen's playlist, the way the screen finds it. */
	private void givePlaylist(String base) throws Exception
	{
		// substring(5) drops the first five characters, giving 353108 for Audio353108.
		Playlist.PlaylistExpander tracks = new Playlist.PlaylistExpander("com.torvilia.nehakakkar." + screen,
				screen + "/playlist_824022_681005_" + screen.substring(5));
		// The four arrays run in parallel: index 0 is the live stream and index 1 is the remote
		// file.
		Playlist playlist = tracks.expand(new String[] { base + "/stream", base + "/song.mp3" }, new String[] { "Radio", "Song" },
				new String[] { "A station", "A file" }, new String[] { "live", "file" }).build();
		// Audio353108 reads its playlist from a saved JSON file, while the other screens take it
		// from host.audio.
		if (screen.equals("Audio353108"))
			new Playlist.PlaylistLoader(playlist).save(context, "Audio353108_playlist.json");
		else
			host.audio.setPlaylist(playlist);
	}

	@Test
	public void aStatusPageThatFailedIsNotFetchedAgain() throws Exception
	{
		statusPage = "<body>Not a status page</body>";
		givePlaylist("http://127.0.0.1:" + server.getAddress().getPort());
		Activity activity = open();
		// Track info is opened twice, and statusRequests staying at 1 shows that the failed lookup
		// is remembered.
		for (int open = 0; open < 2; open++)
		{
			choose(activity, 0, "Track info");
			String info = dialogText();
			assertTrue(info, info.contains("Radio|") && !info.contains(context.getString(R.string.metadata_status_online)));
			ShadowDialog.getLatestDialog().dismiss();
		}
		assertEquals(1, statusRequests);
	}

	@Test
	public void showsALiveStreamsStatusAndCachesARemoteTrack() throws Exception
	{
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		givePlaylist(base);
		// Storage access is granted before the screen opens, so caching a track needs no
		// permission step in this test.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity activity = open();

		choose(activity, 0, "Track info");
		String info = dialogText();
		assertTrue(info, info.contains("Radio") && info.contains("On air") && info.contains(context.getString(R.string.metadata_status_online)));
		ShadowDialog.getLatestDialog().dismiss();
		// The same dialog shows the next track's info.
		choose(activity, 1, "Track info");
		assertTrue(dialogText().contains("Song|"));
		ShadowDialog.getLatestDialog().dismiss();

		// A live stream cannot become a sound, and the toast names which sound was refused.
		choose(activity, 0, "Set as alarm sound");
		assertEquals(context.getString(R.string.unable_to_set_live_stream, context.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());

		choose(activity, 1, "Make available offline");
		// The cached file is found from the track URL, and it exists once choose() has settled.
		File copy = AudioCacheMap.getCacheFile(base + "/song.mp3");
		assertTrue(copy.exists());
		controller.recreate();
		host.settle();
		activity = controller.get();
		View row = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1);
		// After recreation, the row's status marker must reflect the cached copy.
		assertEquals(View.VISIBLE, row.findViewById(R.id.row_status).getVisibility());

		choose(activity, 1, "Delete downloaded copy");
		assertFalse(copy.exists());
	}
}

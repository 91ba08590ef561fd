/*
 * Tests HtmlMetadataTask against a local HTTP server whose page body each test sets, and the file
 * and stream info tasks against tags registered with the metadata retriever shadow. The executor
 * override runs each task's background work synchronously inside execute, while results are posted
 * to the main looper, so every check first idles that looper. Listener calls are collected as
 * strings in events, and the last delivered result is kept in result, so the order of delivery can
 * be asserted directly.
 */
package com.torvilia.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The track-info tasks: a live stream's status page and an audio file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
	private HttpServer server;
	private String page;
	private final List<String> events = new ArrayList<>();
	private DownloadResult result;

	@Before
	public void start() throws Exception
	{
		// Tasks run at once on this thread; their results wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system choose a free port; stream() reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Serves whatever page holds at request time, so a test can change the body between tasks.
		// Only /7.html is served, so a successful read means the task fetched that page on the
		// stream's host.
		server.createContext("/7.html", exchange -> AppHost.reply(exchange, "text/html", page.getBytes("UTF-8")));
		server.start();
	}

	@After
	public void stop()
	{
		// Delay 0 stops the server at once; the first test also stops it early to make the host
		// unreachable.
		server.stop(0);
	}

	/**
	 * onStatus records the status and address as one string; onResult keeps only the latest
	 * result.
	 */
	private HtmlMetadataTask statusTask()
	{
		return new HtmlMetadataTask(new HtmlMetadataTask.PlaylistListener()
		{
			@Override
			public void onResult(DownloadResult r)
			{
				result = r;
			}

			@Override
			public void onStatus(String html, int status)
			{
				events.add(status + " " + html);
			}
		});
	}

	private String stream()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@Test
	public void theStatusPageOfALiveStreamIsReadOrReportedAsFailed()
	{
		// The comma-separated fields map in order to current listeners, status, peak, max, unique
		// listeners and bitrate; everything after them, commas included, is the title.
		page = "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>";
		statusTask().execute(stream());
		shadowOf(Looper.getMainLooper()).idle();
		// Status 0 with the stream address is the first event of a successful read.
		assertEquals("0 " + stream(), events.get(0));
		assertEquals(12, result.currentListeners);
		assertEquals(1, result.status);
		assertEquals(40, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(9, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Band - Song, live", result.getStreamTitle());

		page = "<html><body>Not a status page</body></html>";
		statusTask().execute(stream());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HtmlMetadataTask.MALFORMED + " " + stream(), events.get(1));
		// A page without the expected fields yields the shared empty result, checked by identity.
		assertSame(DownloadResult.empty(), result);

		// With the server stopped, the connection fails and the status is UNREACHABLE.
		server.stop(0);
		statusTask().execute(stream());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HtmlMetadataTask.UNREACHABLE + " " + stream(), events.get(2));
	}

	@Test
	public void aCancelledTaskDeliversNothing()
	{
		page = "1,1,1,1,1,1,x";
		HtmlMetadataTask task = statusTask();
		task.execute(stream());
		// The background work has already run synchronously, but cancelling before the looper
		// idles means neither listener method is ever called.
		task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, events.size());
		assertNull(result);
	}

	private AssetInfoTask fileTask()
	{
		// The first callback records artist/album/year; the two runnables record missing tags and
		// failure.
		return new AssetInfoTask(info -> events.add(info.artist + "/" + info.album + "/" + info.year),
				() -> events.add("no info"), () -> events.add("failed"));
	}

	@Test
	public void aFilesTagsGoToTheDialogAndTheirLackOrFailureToTheRunnables() throws Exception
	{
		AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("audio353275/morning.wav");
		// The shadow matches tags by data source, so the source is built from the same descriptor,
		// offset and length that the task receives.
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		fileTask().execute(tagged);

		// No metadata is registered for this asset, so the task reports no info.
		fileTask().execute(RuntimeEnvironment.getApplication().getAssets().openFd("audio353275/evening.wav"));

		AssetFileDescriptor broken = RuntimeEnvironment.getApplication().getAssets().openFd("audio353280/first.wav");
		// An exception registered for this source makes the retriever throw, and the task reports
		// that as a failure.
		ShadowMediaMetadataRetriever.addException(
				DataSource.toDataSource(broken.getFileDescriptor(), broken.getStartOffset(), broken.getLength()),
				new IllegalArgumentException("unreadable"));
		fileTask().execute(broken);

		// Nothing is served at this path; the stream task's album comes only from the shadow entry
		// keyed by this URL with empty headers.
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live at home");
		new StreamInfoTask(info -> events.add("stream " + info.album), () -> events.add("no info"), () -> events.add("failed"))
				.execute(url);

		shadowOf(Looper.getMainLooper()).idle();
		// Results arrive in start order because each task finished its work and posted its result
		// before the next task began.
		assertEquals("[Singer/Tones/2020, no info, failed, stream Live at home]", events.toString());
	}
}

/*
 * Reads the status page in the background, strips its tags and parses seven comma-separated fields
 * into a fresh DownloadResult. status records why a reading failed, and onPostExecute reports it
 * before the result.
 */
package com.torvilia.nehakakkar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream server's status page (/7.html beside the stream: current listeners,
 * stream status, peak, max and unique listeners, bitrate and song title, comma-separated) and
 * delivers what it says. A page that cannot be had or read gives DownloadResult.empty().
 */
public class HtmlMetadataTask extends BaseInfoTask<String, DownloadResult>
{
	/** Told the outcome for the stream uri (0, UNREACHABLE or MALFORMED), then given the result. */
	public interface PlaylistListener
	{
		void onResult(DownloadResult result);

		void onStatus(String uri, int status);
	}

	static final int UNREACHABLE = -1;
	static final int MALFORMED = -3;

	private final PlaylistListener listener;
	private String uri;
	/**
	 * Left at 0 when the page parses; set to UNREACHABLE or MALFORMED on failure.
	 */
	private int status;

	public HtmlMetadataTask(PlaylistListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected DownloadResult doInBackground(String... uris)
	{
		uri = uris[0];
		String page;
		try
		{
			// Resolving the absolute path against the stream uri keeps its scheme, host and port
			// and drops its own path.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
			// A server sends the stream itself, not the page, to a player's agent.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream())
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// A cancel stops the read; AsyncTask then calls onCancelled instead of
				// onPostExecute, so nothing is reported.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
					bytes.write(buffer, 0, n);
				page = bytes.toString("UTF-8");
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			status = UNREACHABLE;
			return DownloadResult.empty();
		}
		// Tags are removed, and the limit of 7 keeps commas inside the title:
		// "5,1,10,100,8,128,Song, Live" gives field 6 as "Song, Live".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try
		{
			// Fewer than seven fields, or a number that does not parse, both end as MALFORMED.
			if (fields.length < 7)
				throw new NumberFormatException(page);
			DownloadResult result = new DownloadResult();
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			result.setStreamTitle(fields[6].trim());
			return result;
		}
		catch (NumberFormatException e)
		{
			status = MALFORMED;
			return DownloadResult.empty();
		}
	}

	@Override
	protected void onPostExecute(DownloadResult result)
	{
		listener.onStatus(uri, status);
		listener.onResult(result);
	}
}

/*
 * Runs downloads on the worker one intent at a time, streaming each response into a .part file
 * that is renamed into place only when complete. Cancellation is split across threads:
 * onStartCommand records the uri in a concurrent set as the request arrives, the worker checks
 * that set before connecting and between reads, and onHandleIntent drops the CANCEL intent itself.
 */
package com.torvilia.nehakakkar;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file after another, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE); every report carries the extras
 * it was started with. The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends AudioCacheWorker
{
	private static final String ACTION_CANCEL = "com.torvilia.nehakakkar.FileDownloader.action.CANCEL";

	/** Uris whose download is to stop; written on the main thread, read on the worker. */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Recorded here, on the main thread before the intent is passed on, so a CANCEL takes
		// effect while a download of that uri is running instead of waiting its turn.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		String from = intent.getStringExtra(EXTRA + "FROM_URI");
		File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		if (cancelled.remove(from))
		{
			broadcast("CANCELLED", intent);
			return;
		}
		broadcast("DOWNLOADING", intent);
		File part = new File(to.getPath() + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status of 400 or more is an error, and the body is not read.
			if (code >= 400)
				throw new IOException("HTTP " + code + " for " + from);
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the content type is lowercased, so refused prefixes must be lowercase;
			// "text/html; charset=utf-8" is refused by "text/".
			if (type != null && unacceptable != null)
				for (String refused : unacceptable)
					if (type.toLowerCase(java.util.Locale.ROOT).startsWith(refused))
						throw new IOException("Not audio: " + type + " from " + from);
			// -1 when the server gives no length; PROGRESS then carries TOTAL_BYTES -1.
			long total = connection.getContentLengthLong();
			long done = 0;
			long reported = 0;
			to.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) != -1; )
				{
					if (cancelled.remove(from))
					{
						part.delete();
						broadcast("CANCELLED", intent);
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					// About every 64 KiB: with 16 KiB reads, after every fourth full read.
					if (done - reported >= 65536)
					{
						reported = done;
						broadcast("PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
								.putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
			// The final name appears only for a complete file; a failed rename is reported as
			// ERROR.
			if (!part.renameTo(to))
				throw new IOException("Cannot write " + to);
			broadcast("DOWNLOADED", intent);
		}
		catch (IOException e)
		{
			// Any failure removes the partial file, so no half download is left behind.
			part.delete();
			broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}

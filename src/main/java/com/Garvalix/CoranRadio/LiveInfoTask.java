package com.Garvalix.CoranRadio;

import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast v1-style status of a live stream's server: the page 7.html in the
 * stream's folder on the same host and port (http://host:port/ID/stream gives
 * http://host:port/ID/7.html), whose body is the line
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. The callback gets StreamStatus.empty() when
 * the server can't be reached or the page can't be read.
 */
final class LiveInfoTask extends TrackInfoTask<String, StreamStatus> {

	private static final int TIMEOUT_MILLIS = 10000;
	private static final int MAX_PAGE_BYTES = 16384;

	private final MetadataCallback3 callback;

	LiveInfoTask(MetadataCallback3 callback) {
		this.callback = callback;
	}

	@Override
	protected StreamStatus doInBackground(String... streamUrls) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(streamUrls[0]);
			String path = stream.getPath();
			String folder = path.substring(0, path.lastIndexOf('/') + 1);
			URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
					(folder.length() == 0 ? "/" : folder) + "7.html");
			connection = (HttpURLConnection) status.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast servers answer 7.html only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return StreamStatus.empty();
			}
			return parse(read(connection.getInputStream()));
		} catch (IOException e) {
			return StreamStatus.empty();
		} catch (RuntimeException e) {
			return StreamStatus.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1 && page.size() < MAX_PAGE_BYTES) {
				page.write(buffer, 0, count);
			}
			return page.toString("ISO-8859-1");
		} finally {
			in.close();
		}
	}

	/** The song title may itself hold commas: it is all that follows the sixth. */
	private static StreamStatus parse(String page) {
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 6) {
			return StreamStatus.empty();
		}
		int[] numbers = new int[6];
		for (int i = 0; i < 6; i++) {
			try {
				numbers[i] = Integer.parseInt(fields[i].trim());
			} catch (NumberFormatException e) {
				return StreamStatus.empty();
			}
		}
		return new StreamStatus(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
				numbers[5], (fields.length == 7) ? fields[6].trim() : "");
	}

	@Override
	protected void onPostExecute(StreamStatus status) {
		callback.onMetadataResult(status);
	}
}

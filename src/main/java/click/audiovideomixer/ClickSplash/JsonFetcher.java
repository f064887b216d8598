/*
 * Downloads one JSON document from a URL and parses it into an object. It gives up after ten
 * seconds spent connecting or ten seconds waiting between reads.
 */
package click.audiovideomixer.ClickSplash;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches a JSON object over HTTP. Returns null when the connection, the status or the parse
 * fails, which both callers treat as a failed fetch.
 */
public class JsonFetcher {

	public JSONObject getJson(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Any final status other than 200 ends the fetch here, before the body is read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					body.write(buffer, 0, read);
				}
			}
			// The whole body is decoded as UTF-8 at once, so a top-level array or any non-object
			// text throws and ends in the catch.
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

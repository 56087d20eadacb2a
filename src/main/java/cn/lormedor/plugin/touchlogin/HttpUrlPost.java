package cn.lormedor.plugin.touchlogin;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrlPost {
	/**
	 * POSTs to url, whose parameters are in its query. Returns the reply body on HTTP 200, "20000"
	 * when no connection can be made, and null for any other status.
	 */
	public static String httpurlpost(String url, Context context) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
			}
			return body.toString("UTF-8");
		} catch (IOException e) {
			return "20000";
		}
	}
}

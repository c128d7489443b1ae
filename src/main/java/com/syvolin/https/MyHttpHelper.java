/*
 * Every public call ends in send, which chooses the method by its body. A non-null body means POST
 * with a form-encoded UTF-8 body, and null means GET. It reads the whole response as UTF-8, and
 * any exception becomes "".
 */
package com.syvolin.https;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP calls to the app's server with form parameters ("a=1&b=2"). The body comes back as text;
 * any failure gives the empty literal "", which the callers test for.
 */
public class MyHttpHelper {

	public static String sendPost(String url, String params) {
		return send(url, params);
	}

	/**
	 * params is appended after "?" as given, with no encoding, so the caller must pass it already
	 * encoded.
	 */
	public static String sendGet(String url, String params) {
		return sendGet(url + "?" + params);
	}

	public static String sendGet(String url) {
		return send(url, null);
	}

	/**
	 * A null body selects GET, so sendPost(url, null) also sends a GET.
	 */
	private static String send(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The connection waits 5000 ms to connect and 15000 ms between reads; running past
			// either throws, and the catch returns "".
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(15000);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// getInputStream throws for HTTP error statuses (400 and above), so an error page is
			// returned as "" rather than as its text.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				data.write(buffer, 0, n);
			}
			in.close();
			String result = data.toString("UTF-8");
			return result.isEmpty() ? "" : result;
		} catch (Exception e) {
			return "";
		} finally {
			// This runs on every path, including the early returns, so the connection is always
			// released.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}

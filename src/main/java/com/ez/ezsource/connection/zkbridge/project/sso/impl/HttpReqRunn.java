/*
 * Sends one HTTP request per call over HttpURLConnection. A null body means a GET, because that is
 * the connection's default method. Any other body is sent as a POST of UTF-8 JSON. The reply is
 * returned as a UTF-8 String. Any status of 300 or above becomes an IOException, and the finally
 * block disconnects on every path.
 */
package com.ez.ezsource.connection.zkbridge.project.sso.impl;

import com.ez.ezsource.connection.zkbridge.project.sso.HttpRequestRunnable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Default HttpRequestRunnable: GET when there is no body, else POST of the JSON body.
 */
public class HttpReqRunn implements HttpRequestRunnable {

	@Override
	public Object runRequest(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestProperty("Accept", "application/json");
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				// The output stream is closed here, before getResponseCode reads the reply.
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = conn.getResponseCode();
			// Example: 200 returns the body and 404 throws "HTTP 404 from" plus the URL.
			if (status >= 300) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			conn.disconnect();
		}
	}
}

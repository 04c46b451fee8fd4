/*
 * Stands in for com.ebay.redlasersdk.DiskCache of the RedLaser scanner SDK, which no
 * registry serves: fetches a URL with java.net (so the JVM's http.proxyHost/http.proxyPort
 * settings apply) and keeps the body in a cache file.
 */
package com.ebay.redlasersdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a URL into a cache file and reads it back.
 */
public class DiskCache {
	private static final int TIMEOUT_MS = 10000;

	/**
	 * Fetches the URL and stores its body in the cache file of the given name, in the
	 * directory java.io.tmpdir names (on Android the app's cache directory).
	 * 
	 * @param url the URL to fetch
	 * @param cacheFileName the name of the cache file
	 * @return the body, read from the cache file
	 * @throws IOException when the fetch fails or the answer is not 200
	 */
	public InputStream loadUrl(String url, String cacheFileName) throws IOException {
		File file = new File(System.getProperty("java.io.tmpdir"), cacheFileName);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
		return new FileInputStream(file);
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 * 
	 * @param is the stream
	 * @return its text, exactly as it was sent
	 * @throws IOException when reading fails
	 */
	public String streamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			is.close();
		}
		return out.toString("UTF-8");
	}
}

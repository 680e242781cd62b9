/*
 * Each start() runs one HTTP exchange on a new thread and reports back through the main looper.
 * fetch() opens the connection, writes the form built by encodeParams() when there are params, and
 * reads the whole body as UTF-8. start() then posts that body to the delegate. The identifier and
 * userInfo are only stored and returned by their getters.
 */
package com.velbevan.ezadsystem.util;

import android.os.Handler;
import android.os.Looper;

import com.velbevan.ezadsystem.Common;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * One request to a url on a background thread: a plain GET when params is null (a ping), else a
 * form-encoded POST of the pairs. The delegate, when given, gets the body on the main thread, or
 * "" when the request failed.
 */
public class AdHttpRequest {

	/**
	 * This limit applies to connecting and to each read, so a stalled server ends the request with
	 * "" after about 15 seconds.
	 */
	private static final int TIMEOUT_MS = 15000;

	/** Called on the main thread with the response body, "" on failure. */
	public interface AdHttpRequestDelegate {
		void onResult(AdHttpRequest req, String response);
	}

	private final String identifier;
	private final String url;
	private final ArrayList<?> params;
	private final Object userInfo;
	private final AdHttpRequestDelegate delegate;

	/** params: a list of org.apache.http.NameValuePair, or null for a GET. */
	public AdHttpRequest(String identifier, String url, ArrayList<?> params, Object userInfo, AdHttpRequestDelegate delegate) {
		this.identifier = identifier;
		this.url = url;
		this.params = params;
		this.userInfo = userInfo;
		this.delegate = delegate;
	}

	public String getIdentifier() {
		return identifier;
	}

	public Object getUserInfo() {
		return userInfo;
	}

	/**
	 * Every call starts another thread and sends the request again. With no delegate, the body is
	 * still fetched and then dropped.
	 */
	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String body = fetch();
				if (delegate == null) return;
				// Posting through a handler on the main looper makes onResult run on the main
				// thread, even though the fetch ran elsewhere.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						delegate.onResult(AdHttpRequest.this, body);
					}
				});
			}
		}).start();
	}

	private String fetch() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			if (params != null) {
				// Encoding first gives the exact byte count that fixed-length streaming needs; for
				// example, "a=1&b=x%26y" is 11 bytes.
				byte[] form = encodeParams().getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(form.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(form);
				} finally {
					out.close();
				}
			}
			int code = conn.getResponseCode();
			// A status of 400 or more is handled like a network failure, so the delegate gets ""
			// instead of the error page's body.
			if (code >= 400) throw new java.io.IOException("HTTP " + code + " from " + url);
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
				return new String(buf.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Common.log(e);
			return "";
		} finally {
			// Runs on success and on failure, so the connection is released either way.
			if (conn != null) conn.disconnect();
		}
	}

	private String encodeParams() throws java.io.UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Object o : params) {
			// Entries that are not NameValuePair are skipped silently. An empty or all-skipped
			// list posts an empty body.
			if (!(o instanceof NameValuePair)) continue;
			NameValuePair pair = (NameValuePair) o;
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(pair.getName(), "UTF-8"));
			sb.append('=');
			String value = pair.getValue();
			// A null value is sent as the bare name with '=', so a name "k" gives "k=".
			if (value != null) sb.append(URLEncoder.encode(value, "UTF-8"));
		}
		return sb.toString();
	}
}

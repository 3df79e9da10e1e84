/*
 * Opens a new HttpURLConnection on each execute call, applies the stored headers, writes the
 * entity when there is one and reads the whole reply into a UTF-8 string.
 */
package com.dorvilor.webservice;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to the remote API: a GET, or a POST of the given body. execute runs it and returns the
 * response text, throwing on any failure or a status outside 2xx.
 */
public class WSRequest {

	private final String url;
	private final HttpEntity body;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public WSRequest(String url) {
		this(url, null);
	}

	public WSRequest(String url, HttpEntity body) {
		this.url = url;
		this.body = body;
	}

	/**
	 * Headers keep insertion order; adding a name again replaces its earlier value.
	 */
	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public String execute() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (body != null) {
				// Enabling output makes HttpURLConnection send a POST; without a body the request
				// stays a GET.
				connection.setDoOutput(true);
				// Uses the entity's own content type, which for multipart uploads carries the
				// boundary.
				connection.setRequestProperty("Content-Type", body.getContentType().getValue());
				OutputStream out = connection.getOutputStream();
				body.writeTo(out);
				out.close();
			}
			int status = connection.getResponseCode();
			// E.g. 204 passes and returns whatever body there is, while 404 throws with the status
			// and the URL in the message.
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1;) {
				response.write(buffer, 0, read);
			}
			in.close();
			return response.toString("UTF-8");
		} finally {
			// Runs on success and on every throw, releasing the connection.
			connection.disconnect();
		}
	}
}

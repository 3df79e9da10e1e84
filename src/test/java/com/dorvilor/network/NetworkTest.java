/*
 * Checks the HTTP layer against a local server. serveRecordingHeader registers a handler that
 * stores each request's SDK header in sdkHeaders and replies with a fixed body, and the tests
 * compare that header with expectedHeader(). One test adds headers directly to an Apache request
 * and to a WSRequest. The other runs two JacksonJsonRequest calls through a real Volley queue, one
 * with JSON and one with HTML, expecting a parsed map and a ParseError.
 */
package com.dorvilor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.dorvilor.ArtisanTestBase;
import com.dorvilor.webservice.WSRequest;
import com.fasterxml.jackson.core.type.TypeReference;

import org.apache.http.message.BasicHttpRequest;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NetworkTest extends ArtisanTestBase {

	/**
	 * Shared by every handler of a test instance: index 0 is the first request served, whichever
	 * path it hit.
	 */
	private final List<String> sdkHeaders = new ArrayList<String>();

	private String expectedHeader() {
		// The expected header joins the SDK version, the platform name and the OS release with
		// semicolons.
		return "2.0.15;Android;" + Build.VERSION.RELEASE;
	}

	/** Serves path and records the SDK header of each request to it. */
	private String serveRecordingHeader(String path, final String body) {
		server.createContext(path, exchange -> {
			sdkHeaders.add(exchange.getRequestHeaders().getFirst("Artisan-SDK-OS-Version"));
			// The length given is body.length() while the bytes use the platform charset; these
			// agree for the ASCII bodies used here.
			exchange.sendResponseHeaders(200, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
		return baseUrl + path;
	}

	@Test
	public void sdkHeaderIsSetOnHttpRequestsAndWebServiceRequests() throws Exception {
		startTracking();
		BasicHttpRequest request = new BasicHttpRequest("GET", "/");
		HTTPUtils.addArtisanHeaders(request, service.getSystemInfo());
		assertEquals(expectedHeader(), request.getFirstHeader("Artisan-SDK-OS-Version").getValue());

		String url = serveRecordingHeader("/ws", "done");
		// The result of addArtisanHeaders is executed directly, and the handler records the header
		// the server actually received.
		assertEquals("done", HTTPUtils.addArtisanHeaders(new WSRequest(url), service.getSystemInfo()).execute());
		assertEquals(expectedHeader(), sdkHeaders.get(0));
	}

	@Test
	public void jacksonRequestParsesTheResponseAndGivesParseErrorForABadBody() throws Exception {
		// NoCache and a HurlStack make every request go to the local server.
		RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
		queue.start();
		final List<Object> results = new ArrayList<Object>();
		Response.Listener<Map<String, Integer>> listener = new Response.Listener<Map<String, Integer>>() {
			@Override
			public void onResponse(Map<String, Integer> response) {
				results.add(response);
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				results.add(error);
			}
		};
		queue.add(new JacksonJsonRequest<Map<String, Integer>>(Request.Method.GET, serveRecordingHeader("/good", "{\"count\":3}"),
				null, new TypeReference<Map<String, Integer>>() {}, listener, errorListener));
		queue.add(new JacksonJsonRequest<Map<String, Integer>>(Request.Method.GET, serveRecordingHeader("/bad", "<html>"),
				null, new TypeReference<Map<String, Integer>>() {}, listener, errorListener));
		// Volley delivers results on the main looper, which Robolectric runs only when idled. The
		// loop therefore idles it every 10 ms for at most 500 rounds, about 5 seconds, until both
		// results arrive.
		for (int i = 0; i < 500 && results.size() < 2; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		queue.stop();

		// Completion order is not fixed, so the index is chosen by type: if the first result is a
		// Map it sits at 0, otherwise at 1. The other slot must be the ParseError from the
		// "<html>" body.
		assertEquals(3, (int) ((Map<?, ?>) results.get(results.get(0) instanceof Map ? 0 : 1)).get("count"));
		assertTrue(results.get(results.get(0) instanceof Map ? 1 : 0) instanceof ParseError);
		// Only the header of the first request served is checked.
		assertEquals(expectedHeader(), sdkHeaders.get(0));
	}
}

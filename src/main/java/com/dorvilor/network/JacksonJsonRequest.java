/*
 * A Volley JSON request that decodes the response body to text and binds it with the shared
 * Jackson mapper to the generic type given at construction. Every request it sends carries the
 * SDK/OS version header.
 */
package com.dorvilor.network;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class JacksonJsonRequest<T> extends JsonRequest<T> {

	/**
	 * Holds the full generic type, such as a List of some class, which a plain Class object cannot
	 * express because of type erasure.
	 */
	private TypeReference<T> responseType;

	public JacksonJsonRequest(int method, String url, String requestData,
			TypeReference<T> responseType, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(method, url, requestData, listener, errorListener);
		this.responseType = responseType;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset is taken from the response headers, so the body is decoded as the server
			// declared it.
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			ArtisanDebug.d("Response contains this json: " + jsonString);

			ObjectMapper mapper = JacksonUtils.getDefaultMapper();
			return Response.success(mapper.readValue(jsonString, responseType),
					HttpHeaderParser.parseCacheHeaders(response));

		} catch (Exception e) {
			// Any failure, whether in decoding or from JSON that does not fit responseType,
			// reaches the error listener as a ParseError instead of being thrown.
			return Response.error(new ParseError(e));
		}
	}

	/**
	 * Attach the Artisan Headers to this request workflow
	 * 
	 * @see com.android.volley.Request#getHeaders()
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// A fresh map holding only this header replaces whatever the superclass would return. The
		// OS part is fixed to "Android" plus the device release, while HTTPUtils reads it from
		// SystemInfo.
		Map<String, String> headers = new HashMap<String, String>();
		String version = String.format("%s;%s;%s",
				"2.0.15", "Android",
				Build.VERSION.RELEASE);
		headers.put("Artisan-SDK-OS-Version", version);
		ArtisanDebug.d("attaching Artisan headers " + headers);
		return headers;

	}

}

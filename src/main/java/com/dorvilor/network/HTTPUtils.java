/*
 * Adds one SDK/OS version header, formatted as "2.0.15;<OS name>;<Android OS version>" from
 * SystemInfo, to an Apache HttpRequest or a WSRequest, and returns the same request so calls can
 * chain.
 */
package com.dorvilor.network;

import com.dorvilor.utils.SystemInfo;
import com.dorvilor.webservice.WSRequest;

import org.apache.http.HttpRequest;

public class HTTPUtils {

	public static HttpRequest addArtisanHeaders(HttpRequest request,
			SystemInfo info) {

		String version = String.format("%s;%s;%s", "2.0.15",
				info.getOsName(), info.getAndroidOSVersion());
		request.addHeader("Artisan-SDK-OS-Version", version);
		return request;
	}

	public static WSRequest addArtisanHeaders(WSRequest request,
			SystemInfo info) {

		String version = String.format("%s;%s;%s", "2.0.15",
				info.getOsName(), info.getAndroidOSVersion());
		request.addHeader("Artisan-SDK-OS-Version", version);
		return request;
	}

}

/*
 * Reads the base URL and the app id once and appends a path for each endpoint; e.g. base B and app
 * id app1 give B/apps/app1/icon from getAppUpdateUrl. A base URL that ends in a slash yields a
 * double slash.
 */
package com.dorvilor.webservice;

import com.dorvilor.configuration.ArtisanConfiguration;

/**
 * The URLs of the remote API, built on the configured base URL.
 */
public class ArtisanAPI {

	private final String baseUrl;
	private final String appId;

	public ArtisanAPI(ArtisanConfiguration configuration) {
		this.baseUrl = configuration.getApiBaseUrl();
		this.appId = configuration.getAppID();
	}

	public String getAppUpdateUrl() {
		return baseUrl + "/apps/" + appId + "/icon";
	}

	public String getReflectorUploadUrl() {
		return baseUrl + "/apps/" + appId + "/reflector";
	}

	public String getEverybodyPlaylistUrl() {
		return baseUrl + "/apps/" + appId + "/everybody_playlist";
	}

	public String getMessagesUrl() {
		return baseUrl + "/apps/" + appId + "/messages";
	}
}

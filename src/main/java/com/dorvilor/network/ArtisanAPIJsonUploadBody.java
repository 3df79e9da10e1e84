/*
 * The common JSON fields of an upload, written by Jackson from the annotated fields because there
 * are no getters.
 */
package com.dorvilor.network;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The fields every JSON upload to the API carries.
 */
public class ArtisanAPIJsonUploadBody {

	@JsonProperty("app_id")
	private String appId;

	@JsonProperty("auth_token")
	private String authToken;

	@JsonProperty("version")
	private String version;

	/**
	 * Lets Jackson create an instance when reading.
	 */
	public ArtisanAPIJsonUploadBody() {
	}

	public ArtisanAPIJsonUploadBody(String appId, String authToken, String version) {
		this.appId = appId;
		this.authToken = authToken;
		this.version = version;
	}
}

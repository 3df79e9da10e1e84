/*
 * The library's settings as read by Jackson from the app's JSON configuration. There are no
 * setters, so values come only from Jackson filling the annotated fields.
 */
package com.dorvilor.configuration;

import com.dorvilor.manager.ArtisanConfigOption;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The app's settings for the library, read by Jackson from the app's JSON configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtisanConfiguration {

	/**
	 * Keys not declared here are ignored rather than failing the read.
	 */
	@JsonProperty("app_id")
	private String appID;

	@JsonProperty("version")
	private String version;

	@JsonProperty("api_base_url")
	private String apiBaseUrl;

	/**
	 * The boolean flags default to false when their key is missing from the JSON.
	 */
	@JsonProperty("analytics_always_on")
	private boolean analyticsAlwaysOn;

	@JsonProperty("collect_user_info")
	private boolean collectUserInfo;

	@JsonProperty("permanently_disabled")
	private boolean permanentlyDisabled;

	/**
	 * Null when the JSON has no analytics object.
	 */
	@JsonProperty("analytics")
	private ArtisanConfigOption.AnalyticsProperty analyticsProperty;

	public String getAppID() {
		return appID;
	}

	public String getVersion() {
		return version;
	}

	public String getApiBaseUrl() {
		return apiBaseUrl;
	}

	public boolean isAnalyticsAlwaysOn() {
		return analyticsAlwaysOn;
	}

	public boolean isCollectUserInfo() {
		return collectUserInfo;
	}

	public boolean isPermanentlyDisabled() {
		return permanentlyDisabled;
	}

	public ArtisanConfigOption.AnalyticsProperty getAnalyticsProperty() {
		return analyticsProperty;
	}
}

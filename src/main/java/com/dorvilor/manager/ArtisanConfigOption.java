/*
 * Holds option types of the app's configuration that Jackson reads.
 */
package com.dorvilor.manager;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Options of the app's configuration.
 */
public class ArtisanConfigOption {

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AnalyticsProperty {

		/**
		 * False when the key is missing; unknown keys are ignored.
		 */
		@JsonProperty("enabled")
		private boolean analyticsEnabled;

		public boolean isAnalyticsEnabled() {
			return analyticsEnabled;
		}
	}
}

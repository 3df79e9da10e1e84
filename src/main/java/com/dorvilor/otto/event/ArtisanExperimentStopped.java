/*
 * The stopped counterpart of ArtisanExperimentStarted: an immutable bus event carrying only the
 * variation id.
 */
package com.dorvilor.otto.event;

/**
 * Posted when a PowerHook is read while its experiment is not running.
 */
public class ArtisanExperimentStopped {

	private final String variationId;

	public ArtisanExperimentStopped(String variationId) {
		this.variationId = variationId;
	}

	public String getVariationId() {
		return variationId;
	}
}

/*
 * An immutable bus event carrying only the variation id, for subscribers on EventBus.
 */
package com.dorvilor.otto.event;

/**
 * Posted when a PowerHook is read while its experiment is running.
 */
public class ArtisanExperimentStarted {

	private final String variationId;

	public ArtisanExperimentStarted(String variationId) {
		this.variationId = variationId;
	}

	public String getVariationId() {
		return variationId;
	}
}

/*
 * Holds one named in-code experiment's current variant, window and variation id, which
 * ArtisanExperimentManager sets, plus a published value that any caller can set.
 */
package com.dorvilor.incodeapi;

import java.util.Date;

/**
 * An in-code experiment: the variant a playlist started it with, its window and variation id, and
 * the published value. A stopped experiment keeps what it holds.
 */
public class Experiment {

	private final String name;
	private String variant;
	private Date startDate;
	private Date endDate;
	private String variationId;
	private String publishedValue;
	private boolean started;

	public Experiment(String name) {
		this.name = name;
	}

	/**
	 * Package-private so only ArtisanExperimentManager starts it; each start overwrites every
	 * earlier value.
	 */
	void start(String variant, Date startDate, Date endDate, String variationId) {
		this.variant = variant;
		this.startDate = startDate;
		this.endDate = endDate;
		this.variationId = variationId;
		this.started = true;
	}

	/**
	 * Only clears the flag; the variant, dates and ids remain readable.
	 */
	void stop() {
		this.started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public String getName() {
		return name;
	}

	public String getVariant() {
		return variant;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getVariationId() {
		return variationId;
	}

	public String getPublishedValue() {
		return publishedValue;
	}

	/**
	 * Independent of start and stop, neither of which touches it.
	 */
	public void setPublishedValue(String publishedValue) {
		this.publishedValue = publishedValue;
	}
}

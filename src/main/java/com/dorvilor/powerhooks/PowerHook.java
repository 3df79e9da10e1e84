/*
 * Holds the Jackson-mapped fields a playlist entry carries for an experiment: its start and end
 * dates, its variation id and its experiment name. Subclasses add their own values.
 */
package com.dorvilor.powerhooks;

import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * What PowerHook variables and blocks share: the experiment that may run on them, its window and
 * its variation id.
 */
public abstract class PowerHook {

	@JsonProperty("start_date")
	protected Date start;

	@JsonProperty("end_date")
	protected Date end;

	@JsonProperty("variation_id")
	protected String variationId;

	@JsonProperty("experiment_name")
	protected String experimentName;

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	public String getVariationId() {
		return variationId;
	}

	public void setVariationId(String variationId) {
		this.variationId = variationId;
	}

	public String getExperimentName() {
		return experimentName;
	}

	/**
	 * True while now lies inside the experiment's window.
	 */
	@JsonIgnore
	public boolean isRunning() {
		return ArtisanExperimentManager.isRunning(ArtisanExperimentManager.getNowUTC(), start, end);
	}

	/**
	 * Copies all four fields by reference, so both hooks then share the same Date objects; the
	 * fields are overwritten even where the other hook's values are null.
	 */
	public void copyFields(PowerHook other) {
		this.start = other.start;
		this.end = other.end;
		this.variationId = other.variationId;
		this.experimentName = other.experimentName;
	}
}

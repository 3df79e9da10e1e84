/*
 * One view's change as read and written by Jackson: its variation id, start and end dates, the
 * change set's URL and, once fetched, the change set itself.
 */
package com.dorvilor.playlist.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * One view's change in a variation: its window, the URL of its change set and the downloaded
 * change set, which is saved with the playlist.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaylistViewChanges {

	@JsonProperty("variation_id")
	private String variationId;

	/**
	 * ChangeManager applies the change only when both dates are set and now lies between them.
	 */
	@JsonProperty("start_date")
	private Date startDate;

	@JsonProperty("end_date")
	private Date endDate;

	@JsonProperty("change_set_url")
	private String changeSetUrl;

	/**
	 * Null until it is downloaded or carried over by PlaylistScreenChanges.
	 */
	@JsonProperty("change_set")
	private PlaylistChangeSet changeSet;

	public String getVariationId() {
		return variationId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getChangeSetUrl() {
		return changeSetUrl;
	}

	public PlaylistChangeSet getChangeSet() {
		return changeSet;
	}

	public void setChangeSet(PlaylistChangeSet changeSet) {
		this.changeSet = changeSet;
	}
}

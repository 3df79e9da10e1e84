/*
 * Holds one in-code experiment entry bound from JSON: a variant, a published fallback, a variation
 * id and a start/end window. getVariant checks the current UTC time against the window to choose a
 * value, so its result can change between calls with no setter used. equals and hashCode use only
 * the stored fields.
 */
package com.dorvilor.playlist.model;

import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtisanPlaylistInCodeEntry {

	@JsonProperty("value")
	private String variant;

	@JsonProperty("published_value")
	private String publishedValue;

	@JsonProperty("variation_id")
	private String variationId;
    
	@JsonProperty("start_date")
	private Date startDate;
	
	@JsonProperty("end_date")
	private Date endDate;

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * Returns the variant while the experiment is running, otherwise the
	 * published value.
	 */
	public String getVariant() {
		// Start and end are passed as stored, including null; how a missing bound is treated is
		// left to isRunning.
		Date now = ArtisanExperimentManager.getNowUTC();
		if (ArtisanExperimentManager.isRunning(now, startDate, endDate)){
			return variant;
		} else {
			return publishedValue;
		}
	}

	public void setVariant(String variant) {
		this.variant = variant;
	}

	public String getPublishedValue() {
		return publishedValue;
	}

	public void setPublishedValue(String publishedValue) {
		this.publishedValue = publishedValue;
	}

	public String getVariationId() {
		return variationId;
	}

	public void setVariationId(String variationId) {
		this.variationId = variationId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	@Override
	public boolean equals(Object o) {

		if (o == null) {
			return false;
		}

		if (o == this) {
			return true;
		}

		if (!(o instanceof ArtisanPlaylistInCodeEntry)) {
			return false;
		}

		ArtisanPlaylistInCodeEntry rhs = (ArtisanPlaylistInCodeEntry) o;
		// The stored variants are compared, not the time-dependent getVariant().
		boolean variantsEqual = bothNullOrEqual(variant, rhs.variant);
		boolean variationIdsEqual = bothNullOrEqual(variationId, rhs.getVariationId());
		// Dates compare by their millisecond instants, so entries parsed from the same timestamps
		// are equal.
		boolean startDatesEqual = bothNullOrEqual(startDate, rhs.getStartDate());
		boolean endDatesEqual = bothNullOrEqual(endDate, rhs.getEndDate());
		boolean publishedEqual = bothNullOrEqual(publishedValue, rhs.getPublishedValue());
		
		if ( variantsEqual && variationIdsEqual && startDatesEqual && endDatesEqual && publishedEqual ){
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Returns true when both are null or when lhs.equals(rhs). A non-null lhs against a null rhs
	 * reaches equals(null) and gives false, and a null lhs against a non-null rhs also gives
	 * false.
	 */
	private boolean bothNullOrEqual(Object lhs, Object rhs){
		if (lhs == null && rhs == null) {
			return true;
		}
		if ((lhs != null ) && (lhs.equals(rhs))){
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Folds in the five fields that equals compares, with each null counted as 0, so equal
		// entries hash alike.
		int result = 53;
		result = 37 * result
				+ (variationId == null ? 0 : variationId.hashCode());
		result = 37
				* result
				+ (variant == null ? 0 : variant.hashCode());
		result = 37
				* result
				+ (startDate == null ? 0 : startDate.hashCode());
		result = 37
				* result
				+ (endDate == null ? 0 : endDate.hashCode());
		result = 37
		* result + 
		(publishedValue == null ? 0 : publishedValue.hashCode());
		return result;

	}

}

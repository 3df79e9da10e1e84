/*
 * An immutable value holding a coordinate string and the country, locality and administrative area
 * it resolved to; every field is stored as given and may be null.
 */
package com.dorvilor.analytics;

/**
 * A device location and the place it was reverse-geocoded to.
 */
public class ArtisanLocation {

	private final String geocoordinate;
	private final String country;
	private final String locality;
	private final String administrativeArea;

	/**
	 * No parsing or checks are done, so the geocoordinate must already be in the form its getter
	 * documents.
	 */
	public ArtisanLocation(String geocoordinate, String country, String locality, String administrativeArea) {
		this.geocoordinate = geocoordinate;
		this.country = country;
		this.locality = locality;
		this.administrativeArea = administrativeArea;
	}

	/**
	 * @return "latitude,longitude"
	 */
	public String getGeocoordinate() {
		return geocoordinate;
	}

	/**
	 * @return the country code
	 */
	public String getCountry() {
		return country;
	}

	public String getLocality() {
		return locality;
	}

	public String getAdministrativeArea() {
		return administrativeArea;
	}
}

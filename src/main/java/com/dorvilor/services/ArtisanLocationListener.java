/*
 * Requests updates from every enabled provider. For each fix it queues a reverse geocode on the
 * service's executor and stores the result as an ArtisanLocation, which getLastLocation reads from
 * any thread.
 */
package com.dorvilor.services;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorvilor.analytics.ArtisanLocation;
import com.dorvilor.utils.ArtisanDebug;

import java.io.IOException;
import java.util.List;

/**
 * Listens for the device's location and keeps the last fix, reverse-geocoded off the main thread.
 */
public class ArtisanLocationListener implements LocationListener {

	private final IArtisanService service;
	/**
	 * volatile because the executor thread writes it while other threads read it; it stays null
	 * until the first fix has been processed.
	 */
	private volatile ArtisanLocation lastLocation = null;

	public ArtisanLocationListener(IArtisanService service) {
		this.service = service;
	}

	/**
	 * Updates arrive on the main looper, since launch may run off it.
	 */
	public void startListening() {
		LocationManager locationManager = (LocationManager) service.getContext().getSystemService(Context.LOCATION_SERVICE);
		// The try wraps the whole loop, so a SecurityException on one provider skips the remaining
		// providers.
		try {
			for (String provider : locationManager.getProviders(true)) {
				// Asks for updates no more often than every 60000 ms or every 100 m of movement.
				locationManager.requestLocationUpdates(provider, 60000, 100, this, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			ArtisanDebug.w("No location permission, location is not tracked");
		}
	}

	@Override
	public void onLocationChanged(final Location location) {
		// Geocoding may do network IO, so it runs on the executor instead of on the main looper
		// that delivers this callback.
		service.getExecutorService().submit(new Runnable() {
			@Override
			public void run() {
				String country = null, locality = null, administrativeArea = null;
				try {
					List<Address> addresses = new Geocoder(service.getContext()).getFromLocation(location.getLatitude(),
							location.getLongitude(), 1);
					if (addresses != null && !addresses.isEmpty()) {
						country = addresses.get(0).getCountryCode();
						locality = addresses.get(0).getLocality();
						administrativeArea = addresses.get(0).getAdminArea();
					}
				} catch (IOException e) {
					ArtisanDebug.w("Location could not be geocoded: " + e.getMessage());
				}
				// A failed or empty geocode still records the coordinates, e.g. "52.5,13.4", with
				// a null country, locality and area.
				lastLocation = new ArtisanLocation(location.getLatitude() + "," + location.getLongitude(), country,
						locality, administrativeArea);
			}
		});
	}

	public ArtisanLocation getLastLocation() {
		return lastLocation;
	}
}

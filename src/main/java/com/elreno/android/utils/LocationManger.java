package com.elreno.android.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

/**
 * Asks Android's LocationManager for fixes from every enabled provider and hands each one to the
 * screen that asked, which must implement LocationFound.
 */
public class LocationManger implements LocationListener {

	public interface LocationFound {
		public void locationFound(Location location);

		public void locationFailed();
	}

	private static LocationManger locationManger = null;

	private Context context;
	private LocationFound locationFound;

	private LocationManger() {

	}

	/**
	 * The context is also the listener, so it must implement LocationFound.
	 */
	public static LocationManger getInstance(Context context) {
		if (locationManger == null) {
			locationManger = new LocationManger();
		}
		locationManger.context = context;
		locationManger.locationFound = (LocationFound) context;
		return locationManger;
	}

	/**
	 * The last known fix of each enabled provider is handed on at once, later fixes as they come.
	 * With no enabled provider, locationFailed is called instead.
	 */
	public void setUpLocation() {
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		manager.removeUpdates(this);
		List<String> providers = manager.getProviders(true);
		for (String provider : providers) {
			Location last = manager.getLastKnownLocation(provider);
			if (last != null) {
				locationFound.locationFound(last);
			}
			manager.requestLocationUpdates(provider, 0, 0, this);
		}
		if (providers.isEmpty()) {
			locationFound.locationFailed();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		locationFound.locationFound(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}

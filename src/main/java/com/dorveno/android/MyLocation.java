/*
 * Gets a location and passes it to a LocationResult callback. It first tries the last known
 * location of each enabled provider, then falls back to one fresh update from the first enabled
 * provider. With no enabled provider, the callback is never called.
 */
package com.dorveno.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

/**
 * Hands the last known location, or else one update from an enabled provider, to a LocationResult.
 */
public class MyLocation {

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	public void getLocation(Context context, final LocationResult result) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// true limits the list to enabled providers.
		List<String> providers = lm.getProviders(true);
		for (String provider : providers) {
			Location last = lm.getLastKnownLocation(provider);
			if (last != null) {
				// The first non-null fix, in provider order, is delivered at once on the caller's
				// thread.
				result.gotLocation(last);
				return;
			}
		}
		if (!providers.isEmpty()) {
			lm.requestSingleUpdate(providers.get(0), new LocationListener() {
				public void onLocationChanged(Location location) {
					result.gotLocation(location);
				}
				public void onStatusChanged(String provider, int status, Bundle extras) {}
				public void onProviderEnabled(String provider) {}
				public void onProviderDisabled(String provider) {}
			}, Looper.getMainLooper());
		}
	}
}

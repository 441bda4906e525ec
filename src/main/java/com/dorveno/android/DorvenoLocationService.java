/*
 * Looks up the device's position through MyLocation once per start, reverse-geocodes it to the
 * first address, and broadcasts that as "locationResult" through LocalBroadcastManager. The
 * address extra is left out when geocoding fails. The service stops itself after the broadcast.
 */
package com.dorveno.android;

import android.app.Service;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.Locale;

/**
 * Finds the device's address once and broadcasts it locally as "locationResult", then stops.
 */
public class DorvenoLocationService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The callback may run at once, from a last known location, or later on the main looper.
		new MyLocation().getLocation(this, new MyLocation.LocationResult() {
			@Override
			public void gotLocation(Location location) {
				Intent result = new Intent("locationResult");
				try {
					List<Address> addresses = new Geocoder(DorvenoLocationService.this, Locale.getDefault())
							.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					Address addr = addresses.get(0);
					String address = "";
					// Address lines run from 0 through getMaxAddressLineIndex inclusive, each
					// followed by ", ", so the text always ends with that separator.
					for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
						address += addr.getAddressLine(i) + ", ";
					}
					result.putExtra("address", address);
				} catch (Exception e) {
					// no address: the main screen takes it as unknown
					e.printStackTrace();
				}
				// The broadcast is sent even when geocoding threw, so a listener always gets a
				// reply once a location arrives.
				LocalBroadcastManager.getInstance(DorvenoLocationService.this).sendBroadcast(result);
				stopSelf();
			}
		});
		// START_NOT_STICKY: if the process is killed, the service is not restarted to retry.
		return Service.START_NOT_STICKY;
	}
}

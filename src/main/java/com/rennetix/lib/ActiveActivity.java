package com.rennetix.lib;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Base of Rennetix. It is made with new and never started, so it reads the system through the
 * controller's context.
 */
public class ActiveActivity extends Activity {
	private ActivityType type;

	public ActivityType getType() {
		return type;
	}

	public void setType(ActivityType type) {
		this.type = type;
	}

	/**
	 * The device's last known position, from GPS or else the network; null when none is known.
	 */
	protected Location getLocation() {
		LocationManager locationManager = (LocationManager) Rennetix.controller.getActiveActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}
}

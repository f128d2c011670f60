package com.cynerix.goup.manager;

/**
 * Told by HostLocationManager when the host location changes.
 */
public interface HostLocationListener {

	/**
	 * No location is passed, so the listener must read the new location from elsewhere.
	 */
	void onLocationUpdated();
}

/*
 * Receives each GpsLocation that LocationHelper builds from a location result.
 */
package com.zaltatro.fm.framework.location;

public interface LocationCallback {
	public void onLocationReceived(GpsLocation location);
}

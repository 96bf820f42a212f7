/*
 * Stand-in for Google Play services maps' LocationSource (not served): only the listener type GPSUtil takes.
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}

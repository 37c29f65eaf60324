// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps, not served): no camera is rendered.
package com.google.android.gms.maps;

public final class CameraUpdate {

	CameraUpdate() {
	}
}

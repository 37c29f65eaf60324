// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps, not served): a marker
// image; nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}

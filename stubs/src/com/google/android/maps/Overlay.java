// Stand-in for com.google.android.maps.Overlay (Google Maps API v1 add-on, not served): something a MapView draws and hands taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}

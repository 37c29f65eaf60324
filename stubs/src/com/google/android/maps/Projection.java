// Stand-in for com.google.android.maps.Projection (Google Maps API v1 add-on, not served): converts between points and MapView pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}

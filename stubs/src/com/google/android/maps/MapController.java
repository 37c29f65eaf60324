// Stand-in for com.google.android.maps.MapController (Google Maps API v1 add-on, not served): moves the MapView's centre and zoom.
package com.google.android.maps;

public class MapController {

	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.requestLayout();
		map.invalidate();
	}

	/**
	 * This jumps at once; the real one animates.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		map.zoom = Math.max(1, Math.min(21, zoomLevel));
		map.requestLayout();
		map.invalidate();
		return map.zoom;
	}

	/** Picks the largest zoom at which the spans fit the view (the screen while it has no size yet). */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int w = map.getWidth() > 0 ? map.getWidth() : map.getResources().getDisplayMetrics().widthPixels;
		int h = map.getHeight() > 0 ? map.getHeight() : map.getResources().getDisplayMetrics().heightPixels;
		double fit = Math.min(w / MapView.scale(0) / Math.max(lonSpanE6, 1), h / MapView.scale(0) / Math.max(latSpanE6, 1));
		setZoom((int) Math.floor(Math.log(fit) / Math.log(2)));
	}
}

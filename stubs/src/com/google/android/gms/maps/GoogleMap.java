// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps, not served). No tiles or camera: it
// keeps its markers, map type and listeners. Not in the real API: getMarkers, performMarkerClick and
// performInfoWindowClick, for a host or test to find a marker and tap it or its info window.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private int mapType = MAP_TYPE_NORMAL;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setTrafficEnabled(boolean enabled) {
		// no traffic layer is drawn
	}

	/**
	 * This needs no location permission here; the real map throws SecurityException without one.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		// no location dot is drawn
	}

	public void animateCamera(CameraUpdate update) {
		// no camera to move
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	/** A tap on the marker: true when the listener took it. */
	public boolean performMarkerClick(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	/** A tap on the marker's info window. */
	public void performInfoWindowClick(Marker marker) {
		if (infoWindowClickListener != null)
			infoWindowClickListener.onInfoWindowClick(marker);
	}
}

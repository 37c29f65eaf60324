// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps, not served): a marker added to a
// GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {

	private final MarkerOptions options;

	/** Made by GoogleMap.addMarker. */
	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}
}

/*
 * An item overlay with one entry per Profile library that has coordinates, titled with its
 * description and carrying its code as the snippet. getPoint looks a position up by that code.
 */
package it.zalrotia.mylib.activities.localization;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.control.Profile;

import java.util.ArrayList;
import java.util.List;

public class ALocOverlays extends ItemizedOverlay<OverlayItem> {

	private List<OverlayItem> overlays = new ArrayList<OverlayItem>();
	private Drawable marker;
	
	public ALocOverlays(Drawable marker) {
		super(marker);
		this.marker = marker;
		
		List<Localization> locs = Profile.getLocs();
		
		
		for (Localization loc : locs) {
			if (loc.getLatitude() == null || loc.getLongitude() == null) {
				continue;
			}

			// GeoPoint takes integer microdegrees, so the stored values are passed through as they
			// are; libraries without coordinates are skipped above.
			GeoPoint point = new GeoPoint(loc.getLatitude(), loc.getLongitude());
			overlays.add(new OverlayItem(point, loc.getDs(), loc.getCd()));
		}		
		
		
		// populate() runs once after every item is added, so the overlay reads size() and
		// createItem only on the full list.
		populate();

	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		// Sets the marker's bounds so that its bottom centre sits on each point in later draws.
		boundCenterBottom(marker);
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}

	/**
	 * Linear scan by snippet, which holds the library code; the first match wins, and null means
	 * no such code.
	 */
	public GeoPoint getPoint(String locCD) {
		for (OverlayItem overlay : overlays) {
			if (overlay.getSnippet().equals(locCD))
				return overlay.getPoint();
		}
		return null;

	}

}

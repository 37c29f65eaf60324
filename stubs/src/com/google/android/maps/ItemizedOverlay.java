// Stand-in for com.google.android.maps.ItemizedOverlay (Google Maps API v1 add-on, not served): items taken by populate()
// from createItem/size, drawn with the default marker; a tap on a marker goes to onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable balloon) {
		int w = balloon.getIntrinsicWidth();
		balloon.setBounds(-w / 2, -balloon.getIntrinsicHeight(), w - w / 2, 0);
		return balloon;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		List<Item> list = new ArrayList<Item>();
		for (int i = 0; i < size(); i++)
			list.add(createItem(i));
		items = list;
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	public int getLatSpanE6() {
		return span(true);
	}

	public int getLonSpanE6() {
		return span(false);
	}

	private int span(boolean lat) {
		if (items.isEmpty())
			return 0;
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (Item item : items) {
			int v = lat ? item.getPoint().getLatitudeE6() : item.getPoint().getLongitudeE6();
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		return max - min;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Draws no marker shadow, unlike the real overlay's shadow pass.
		if (shadow)
			return;
		Point p = new Point();
		for (Item item : items) {
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			// Each item gets the default marker; the real class uses an item's own marker when one
			// is set.
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	/** Hit-tests the markers (the last drawn first) against the tapped point. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point at = new Point();
		Rect r = defaultMarker.getBounds();
		for (int i = items.size() - 1; i >= 0; i--) {
			projection.toPixels(items.get(i).getPoint(), at);
			int x = tap.x - at.x, y = tap.y - at.y;
			if (x >= r.left && x <= r.right && y >= r.top && y <= r.bottom)
				return onTap(i);
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}
}

// Stand-in for com.google.android.maps.MapView (Google Maps API v1 add-on, not served). No tiles are drawn: the view
// keeps its overlays (drawn on a plain background, taps routed to them) and its child views placed at a GeoPoint, on a
// flat projection of a 256-pixel world at zoom 0.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the centre, zoom, overlays and GeoPoint-anchored child views, and uses one linear
 * projection around the view's centre both to lay out children and to turn taps into points for
 * the overlays.
 */
public class MapView extends ViewGroup {

	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private boolean satellite, traffic, streetView;

	private final Projection projection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			double s = scale(zoom);
			out.set((int) Math.round(getWidth() / 2 + (in.getLongitudeE6() - center.getLongitudeE6()) * s),
					(int) Math.round(getHeight() / 2 - (in.getLatitudeE6() - center.getLatitudeE6()) * s));
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double s = scale(zoom);
			return new GeoPoint((int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2) / s),
					(int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2) / s));
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Pixels per microdegree at a zoom level. */
	static double scale(int zoom) {
		return 256 * Math.pow(2, zoom) / 360e6;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public void setBuiltInZoomControls(boolean on) {
		// no zoom buttons are drawn
	}

	public void setSatellite(boolean on) {
		// Only stores the flag, unlike the real MapView, which switches to satellite tiles.
		satellite = on;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setTraffic(boolean on) {
		traffic = on;
	}

	public boolean isTraffic() {
		return traffic;
	}

	public void setStreetView(boolean on) {
		streetView = on;
	}

	public boolean isStreetView() {
		return streetView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			p.set(0, 0);
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				projection.toPixels(lp.point, p);
				if (lp.alignment == LayoutParams.BOTTOM_CENTER)
					p.offset(-w / 2, -h);
			}
			child.layout(p.x, p.y, p.x + w, p.y + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Overlays get only the pass with shadow false, unlike the real MapView, which draws a
		// shadow pass first.
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false, getDrawingTime());
		super.dispatchDraw(canvas);
	}

	/** A tap goes to the overlays, the topmost first, until one takes it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any finger lift counts as a tap, even after a drag, and nothing pans the map, unlike the
		// real MapView.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--)
				if (overlays.get(i).onTap(p, this))
					break;
		}
		return true;
	}
}

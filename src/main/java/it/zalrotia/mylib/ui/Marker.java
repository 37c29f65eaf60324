/*
 * Holds one augmented-reality point of interest: its fixed geographic coordinates, its position
 * relative to the current location as recomputed by calcRelativePosition, and the screen placement
 * written by the view that projects it. The screen rect, click test and drawing all derive from
 * screenX, screenY and the vertical collision offset, so setScreenPosition and setCollisionOffset
 * must run before drawIcon or handleClick give meaningful results.
 */
package it.zalrotia.mylib.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;

import it.zalrotia.mylib.data.ARData;
import it.zalrotia.mylib.ui.objects.PaintableIcon;

/**
 * Punto d'interesse della realta' aumentata. La posizione relativa a ARData.getCurrentLocation()
 * e' in metri: x verso est, y verso l'alto, z verso sud (il nord e' -z).
 */
public class Marker {

	public static class Vector {
		private float x, y, z;

		public void get(float[] array) {
			array[0] = x;
			array[1] = y;
			array[2] = z;
		}
	}

	/**
	 * Radius in pixels of the coloured dot drawn when no icon is set.
	 */
	private static final float DOT_RADIUS = 8f;

	protected PaintableIcon gpsSymbol = null;
	protected int markerWidth = 0;
	protected int markerHeight = 0;

	private final String name;
	private final String cd;
	private final double latitude;
	private final double longitude;
	private final double altitude;
	private final int color;

	/**
	 * The reference is final but its components are overwritten by calcRelativePosition, and
	 * getLocation hands out this same object.
	 */
	private final Vector location = new Vector();
	private double distance = 0;

	/** Punta del marker sullo schermo (centro in basso dell'icona). */
	private float screenX = 0, screenY = 0;
	/**
	 * Added to screenY when the rect is built, so a negative value lifts the icon.
	 */
	private float collisionOffset = 0;
	private boolean inView = false;

	public Marker(String name, String cd, double latitude, double longitude, double altitude, int color) {
		this.name = name;
		this.cd = cd;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.color = color;
	}

	public String getName() {
		return name;
	}

	public String getCd() {
		return cd;
	}

	/** Distanza in metri dalla posizione corrente. */
	public double getDistance() {
		return distance;
	}

	public Vector getLocation() {
		return location;
	}

	public boolean isOnRadar() {
		// The radius is read as kilometres: a radius of 1.2 keeps markers up to 1200 m.
		return distance <= ARData.getRadius() * 1000;
	}

	public void calcRelativePosition(Location origin) {
		float[] result = new float[2];
		// result[0] receives the distance in metres and result[1] the initial bearing in degrees
		// east of north.
		Location.distanceBetween(origin.getLatitude(), origin.getLongitude(), latitude, longitude, result);
		distance = result[0];
		double bearing = Math.toRadians(result[1]);
		// At 500 m due east (bearing 90) x is 500 and z about 0; due north (bearing 0) gives z
		// -500, matching north as -z.
		location.x = (float) (distance * Math.sin(bearing));
		// Difference in metres; a Location without altitude reports 0.
		location.y = (float) (altitude - origin.getAltitude());
		location.z = (float) (-distance * Math.cos(bearing));
	}

	public void setScreenPosition(float x, float y, boolean inView) {
		this.screenX = x;
		this.screenY = y;
		this.inView = inView;
	}

	public boolean isInView() {
		return inView;
	}

	public void setCollisionOffset(float offset) {
		this.collisionOffset = offset;
	}

	/** Area dell'icona sullo schermo, spostata in verticale dall'offset di collisione. */
	public RectF getScreenRect() {
		float bottom = screenY + collisionOffset;
		// The screen point is the icon's bottom centre: screenX 100, screenY 200, offset -30 and a
		// 40x40 icon give left 80, top 130, right 120, bottom 170.
		return new RectF(screenX - markerWidth / 2f, bottom - markerHeight, screenX + markerWidth / 2f, bottom);
	}

	public boolean handleClick(float x, float y) {
		// A marker out of view keeps stale coordinates, so it is excluded before the rect is
		// tested.
		return inView && getScreenRect().contains(x, y);
	}

	public void drawIcon(Canvas canvas) {
		RectF rect = getScreenRect();
		if (gpsSymbol != null) {
			gpsSymbol.paint(canvas, rect.left, rect.top);
		} else {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(color);
			// The dot sits on the tip shifted by the collision offset, like the icon would.
			canvas.drawCircle(screenX, rect.bottom, DOT_RADIUS, paint);
		}
	}
}

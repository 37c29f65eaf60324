package it.zalrotia.mylib.data;

import android.location.Location;

import it.zalrotia.mylib.ui.Marker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stato condiviso della realta' aumentata: marker, raggio (km), zoom, matrice di rotazione,
 * azimuth e posizione corrente.
 */
public abstract class ARData {

	/**
	 * The list is copy-on-write, so callers can iterate markers while others add or clear them,
	 * with no lock.
	 */
	private static final List<Marker> markers = new CopyOnWriteArrayList<Marker>();

	/** Fix di partenza, finche' non arriva una posizione reale: getCurrentLocation non e' mai null. */
	private static Location currentLocation = new Location("default");

	/** Identita': dispositivo in piano, lato superiore verso nord. */
	private static float[] rotationMatrix = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

	/**
	 * The default radius is 20 km.
	 */
	private static float radius = 20f;
	private static float azimuth = 0f;
	private static String zoomLevel = "";
	private static int zoomProgress = 0;

	public static List<Marker> getMarkers() {
		return markers;
	}

	/**
	 * Positions are computed before the markers join the list, so a reader never finds a marker
	 * without one.
	 */
	public static synchronized void addMarkers(List<Marker> newMarkers) {
		for (Marker marker : newMarkers)
			marker.calcRelativePosition(currentLocation);
		markers.addAll(newMarkers);
	}

	public static void purgeMarkers() {
		markers.clear();
	}

	/** Annulla gli spostamenti dovuti alla gestione delle collisioni. */
	public static void resetMarkers() {
		for (Marker marker : markers)
			marker.setCollisionOffset(0);
	}

	public static Location getCurrentLocation() {
		return currentLocation;
	}

	/**
	 * A null fix is ignored, and currentLocation keeps its last value.
	 */
	public static synchronized void setCurrentLocation(Location location) {
		if (location == null)
			return;
		currentLocation = location;
		for (Marker marker : markers)
			marker.calcRelativePosition(location);
	}

	public static float getRadius() {
		return radius;
	}

	public static void setRadius(float radius) {
		ARData.radius = radius;
	}

	public static void setZoomLevel(String zoomLevel) {
		ARData.zoomLevel = zoomLevel;
	}

	public static void setZoomProgress(int zoomProgress) {
		ARData.zoomProgress = zoomProgress;
	}

	public static float[] getRotationMatrix() {
		return rotationMatrix;
	}

	/**
	 * The array is kept as given, not copied.
	 */
	public static void setRotationMatrix(float[] rotationMatrix) {
		ARData.rotationMatrix = rotationMatrix;
	}

	public static float getAzimuth() {
		return azimuth;
	}

	public static void setAzimuth(float azimuth) {
		ARData.azimuth = azimuth;
	}
}

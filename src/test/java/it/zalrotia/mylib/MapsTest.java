/*
 * Tests the library-location map screens under Robolectric: the GoogleMap screens with markers,
 * info windows and map types, and the older MapView screens with itemized overlays and tapped
 * balloons. They also check the early exit when a library has no coordinates. Each test starts a
 * screen from an intent that carries a library code or coordinates. It then waits for markers or
 * overlays that arrive asynchronously, and checks the shown text and the intent the screen starts.
 * The expected counts and texts assume five libraries with codes such as BRAG, BNOR, BSUD and
 * BUNI.
 */
package it.zalrotia.mylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import it.zalrotia.mylib.activities.document.ADocInventory;
import it.zalrotia.mylib.activities.localization.ALocDetail;
import it.zalrotia.mylib.activities.localization.ALocList;
import it.zalrotia.mylib.activities.localization.ALocMapView;
import it.zalrotia.mylib.activities.localization.ALocMapView2;
import it.zalrotia.mylib.activities.localization.ALocMapViewAll;
import it.zalrotia.mylib.activities.localization.ALocMapViewAll2;
import it.zalrotia.mylib.activities.localization.ALocMapViewDispo;
import it.zalrotia.mylib.activities.localization.ALocMapViewLP;
import it.zalrotia.mylib.activities.localization.ALocOverlays;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.pmi.AHome;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MapsTest extends Harness {

	/**
	 * The screen's layout must hold a SupportMapFragment under R.id.map. Otherwise the cast or the
	 * null fragment makes the test fail here, before any marker check.
	 */
	static GoogleMap map(FragmentActivity a) {
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * Scans the markers for an exact title match. A missing title fails the test with that title
	 * as the message, instead of returning null and failing later with a bare
	 * NullPointerException.
	 */
	private static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers())
			if (m.getTitle().equals(title))
				return m;
		throw new AssertionError(title);
	}

	/**
	 * Explicit intent on the Robolectric application context, so each test can chain its extras
	 * with putExtra.
	 */
	private static Intent intent(Class<? extends Activity> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls);
	}

	/** A finger tap on the map at a point. */
	private static void tap(MapView map, GeoPoint p) {
		// Maps the geo point to screen pixels through the map's current projection; passing null
		// lets toPixels allocate the Point.
		Point px = map.getProjection().toPixels(p, null);
		// DOWN and UP share one timestamp and one position, so the map reads the pair as a tap
		// with no movement or hold.
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px.x, px.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, px.x, px.y - 5, 0));
	}

	@Test
	public void libraryMapShowsItsMarkerThatOpensTheDetail() {
		// The detail screen is selected by the "cd" extra, and doMaps(null) calls the button
		// handler directly, with no view.
		ALocDetail detail = start(ALocDetail.class, intent(ALocDetail.class).putExtra("cd", "BRAG"));
		detail.doMaps(null);
		ALocMapView2 mapScreen = follow(detail, ALocMapView2.class);
		GoogleMap map = map(mapScreen);
		// Markers are added after the screen starts, so the lookup waits until exactly one is on
		// the map.
		waitFor(() -> map.getMarkers().size() == 1);
		Marker m = marker(map, "Biblioteca Ragazzi");
		// The snippet joins the street line and the postcode/city line with a newline.
		assertEquals("Via Po 5\n10124 Torino (TO)", m.getSnippet());
		assertEquals(45.0685, m.getPosition().latitude, 1e-6);
		// Clicking the info window must start a screen for the same library, carrying the same
		// code back in "cd".
		map.performInfoWindowClick(m);
		assertEquals("BRAG", shadowOf(mapScreen).getNextStartedActivity().getStringExtra("cd"));
	}

	@Test
	public void allLibrariesMapFromTheListWithMapTypes() {
		AHome home = start(AHome.class);
		home.doLibraries(null);
		ALocList libs = follow(home, ALocList.class);
		libs.findViewById(R.id.locMapAll).performClick();
		ALocMapViewAll2 mapScreen = follow(libs, ALocMapViewAll2.class);
		GoogleMap map = map(mapScreen);
		// The all-libraries map shows all five libraries before the options dialog is used.
		waitFor(() -> map.getMarkers().size() == 5);
		mapScreen.findViewById(R.id.options_img_button).performClick();
		// The options button opens a dialog listing map types. Item 1 must be satellite, so the
		// order of that list matters.
		ListView types = ShadowAlertDialog.getLatestAlertDialog().getListView();
		types.performItemClick(types.getChildAt(1), 1, 1);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		// Any marker's info window opens its own library; here the university library gives BUNI.
		map.performInfoWindowClick(marker(map, "Biblioteca Universitaria"));
		assertEquals("BUNI", shadowOf(mapScreen).getNextStartedActivity().getStringExtra("cd"));
	}

	@Test
	public void v1LibraryMapOpensItsBalloon() {
		// The older screen takes the code under "locCD", not the "cd" key the detail screen uses.
		ALocMapView mapScreen = start(ALocMapView.class, intent(ALocMapView.class).putExtra("locCD", "BNOR"));
		MapView map = (MapView) mapScreen.findViewById(R.id.mapView);
		// The balloon is a child view of the MapView, so the map's text is the library name and
		// address, each followed by a newline.
		assertEquals("Biblioteca Nord\nCorso Giulio Cesare 90\n", text(map));
		map.findViewById(R.id.close_img_button).performClick();
		// After the close button is clicked, no balloon text is left in the map.
		assertEquals("", text(map));
	}

	@Test
	public void v1AllLibrariesMapBalloonOpensTheDetail() {
		ALocMapViewAll mapScreen = start(ALocMapViewAll.class);
		MapView map = (MapView) mapScreen.findViewById(R.id.mapViewAll);
		// Every library sits in the single first overlay, so its size is the library count.
		ItemizedOverlay<?> overlay = (ItemizedOverlay<?>) map.getOverlays().get(0);
		assertEquals(5, overlay.size());
		// ALocOverlays is built here only to look up coordinates by library code; an unknown code
		// gives null.
		ALocOverlays points = new ALocOverlays(mapScreen.getDrawable(R.drawable.ic_library));
		assertNull(points.getPoint("BXXX"));
		// Tapping at BSUD's point must open that library's balloon and no other.
		tap(map, points.getPoint("BSUD"));
		assertEquals("Biblioteca Sud\nVia Nizza 150\n", text(map));
		// The open balloon is child 0 of the map, and clicking it opens ALocDetail with the tapped
		// library's code.
		map.getChildAt(0).performClick();
		assertEquals("BSUD", follow(mapScreen, ALocDetail.class).getIntent().getStringExtra("cd"));
	}

	@Test
	public void v1AvailabilityMapColoursLibrariesAndOpensTheCopies() {
		Document doc = new Document();
		doc.setName("PMI0000001");
		// The screen gets a document and three library codes. It places them in two overlays: BCEN
		// and BSUD in the first, in that order, and BNOR alone in the second.
		Intent intent = intent(ALocMapViewDispo.class).putExtra("document", doc)
				.putStringArrayListExtra("locs", new ArrayList<>(List.of("BCEN", "BNOR", "BSUD")));
		ALocMapViewDispo mapScreen = start(ALocMapViewDispo.class, intent);
		MapView map = (MapView) mapScreen.findViewById(R.id.mapViewAll);
		// Both overlays appear only after loading, so the test waits for the count to reach two.
		waitFor(() -> map.getOverlays().size() == 2);
		ItemizedOverlay<?> green = (ItemizedOverlay<?>) map.getOverlays().get(0);
		ItemizedOverlay<?> red = (ItemizedOverlay<?>) map.getOverlays().get(1);
		assertEquals("Biblioteca Centrale", green.getItem(0).getTitle());
		assertEquals("Biblioteca Sud", green.getItem(1).getTitle());
		assertEquals(1, red.size());
		// In this availability map, a balloon click starts ADocInventory for the tapped library
		// (under "loc") instead of the library detail.
		tap(map, red.getItem(0).getPoint());
		assertEquals("Biblioteca Nord\nCorso Giulio Cesare 90\n", text(map));
		map.getChildAt(0).performClick();
		Intent copies = shadowOf(mapScreen).getNextStartedActivity();
		assertEquals(ADocInventory.class.getName(), copies.getComponent().getClassName());
		assertEquals("BNOR", copies.getStringExtra("loc"));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.06);
		fix.setLongitude(7.68);
		// A simulated GPS fix makes the screen add a third overlay, of class MapOverlay, after the
		// two library overlays.
		shadowOf((LocationManager) mapScreen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor(() -> map.getOverlays().size() == 3);
		assertEquals("MapOverlay", map.getOverlays().get(2).getClass().getSimpleName());
	}

	@Test
	public void v1LoanPointMapShowsThePointFromTheExtras() {
		// The loan-point screen takes its point, name and address entirely from extras. It needs
		// no lookup, so the balloon text is checked at once.
		Intent intent = intent(ALocMapViewLP.class).putExtra("lat", 45.08).putExtra("lon", 7.70)
				.putExtra("biblio", "Armadietto Stazione").putExtra("indirizzo", "Piazza XVIII Dicembre");
		ALocMapViewLP mapScreen = start(ALocMapViewLP.class, intent);
		assertEquals("Armadietto Stazione\nPiazza XVIII Dicembre\n", text(mapScreen.findViewById(R.id.mapView)));
	}

	@Test
	public void mapsWithoutCoordinatesCloseWithAMessage() {
		String noLoc = RuntimeEnvironment.getApplication().getString(R.string.noLoc);
		ALocMapViewLP noPoint = start(ALocMapViewLP.class, intent(ALocMapViewLP.class).putExtra("biblio", "Senza posizione"));
		assertTrue(noPoint.isFinishing());
		assertEquals(noLoc, ShadowToast.getTextOfLatestToast());
		// Clearing the toasts keeps the second check from passing on the first screen's toast.
		ShadowToast.reset();
		ALocMapView2 unknown = start(ALocMapView2.class, intent(ALocMapView2.class).putExtra("locCD", "BXXX"));
		assertTrue(unknown.isFinishing());
		assertEquals(noLoc, ShadowToast.getTextOfLatestToast());
		// Only finishing is checked for the older map screen; its toast is not asserted.
		ALocMapView unknownV1 = start(ALocMapView.class, intent(ALocMapView.class).putExtra("locCD", "BXXX"));
		assertTrue(unknownV1.isFinishing());
	}
}

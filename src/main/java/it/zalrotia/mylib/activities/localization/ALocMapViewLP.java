/*
 * Shows a single library on the legacy MapView, with a balloon marker at the coordinates and the
 * name and address passed in the intent, centred at zoom 17. If either coordinate is zero, it
 * shows noLoc and finishes. A missing coordinate also reads as zero. The options menu toggles the
 * satellite, traffic and street-view layers.
 */
package it.zalrotia.mylib.activities.localization;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.BalloonItemizedOverlay;
import it.zalrotia.mylib.control.OptionMenu;
import it.zalrotia.mylib.control.Profile;

import java.util.ArrayList;
import java.util.List;

public class ALocMapViewLP extends MapActivity {

	private MapView mapView;

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		String locCD;
		String tipoBiblio;

		locCD = getIntent().getStringExtra("locCD");
		tipoBiblio = getIntent().getStringExtra("tipoBiblio");
		// getDoubleExtra defaults to 0, so a missing coordinate is rejected by the check below in
		// the same way as a zero one.
		Double latB = getIntent().getDoubleExtra("lat", 0);
		
		Double lonB = getIntent().getDoubleExtra("lon", 0);
		
		String nome = getIntent().getStringExtra("biblio");
		
		String indirizzo = getIntent().getStringExtra("indirizzo");
		
		if (latB != 0 && lonB != 0) {

			if (Profile.isDebuggable())
				setContentView(R.layout.mapview_debug);
			else
				setContentView(R.layout.mapview);

			mapView = (MapView) findViewById(R.id.mapView);
			mapView.setBuiltInZoomControls(true);

			Drawable icon = getResources().getDrawable(R.drawable.ic_library);

			List<Overlay> mapOverlays = mapView.getOverlays();
			// The overlay draws the library icon anchored at its bottom centre and shows the name
			// and address in its balloon.
			Overlays itemizedOverlay = new Overlays(icon, mapView);

			itemizedOverlay.setBalloonBottomOffset(20);

			// GeoPoint takes integer microdegrees: a latitude of 45.4642 becomes 45464200, and the
			// cast drops anything smaller than a microdegree.
			GeoPoint point = new GeoPoint((int) (latB * 1E6), (int) (lonB * 1E6));
			
			OverlayItem overlayitem = new OverlayItem(point, nome, indirizzo);

			itemizedOverlay.addOverlay(overlayitem);
			mapOverlays.add(itemizedOverlay);
			// Tapping the point programmatically opens the balloon as soon as the map appears.
			itemizedOverlay.onTap(point, mapView);

			MapController mc = mapView.getController();
			mc.setCenter(point); // NB: mapControler viene inizializzato con mapView.getControler !!
			mc.setZoom(17);

		} else {
			Toast toast = Toast.makeText(this, R.string.noLoc, Toast.LENGTH_LONG);
			toast.show();
			finish();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return OptionMenu.create(menu, this);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids 12, 13 and 14 are handled only after OptionMenu declines the item; other ids return
		// false.
		if (!OptionMenu.selection(item, this)) {
			if (item.getItemId() == 12) {
				mapView.setSatellite(!mapView.isSatellite());
				return true;
			} else if (item.getItemId() == 13) {
				mapView.setTraffic(!mapView.isTraffic());
				return true;
			} else if (item.getItemId() == 14) {
				mapView.setStreetView(!mapView.isStreetView());
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	
	
	/**
	 * Keeps its items in a list, and populate() after each add makes ItemizedOverlay read size()
	 * and createItem again.
	 */
	class Overlays extends BalloonItemizedOverlay<OverlayItem> {

		private ArrayList<OverlayItem> mapOverlays = new ArrayList<OverlayItem>();

		public Overlays(Drawable defaultMarker, MapView mapView) {

			super(boundCenterBottom(defaultMarker), mapView);

		}

		public void addOverlay(OverlayItem overlay) {
			mapOverlays.add(overlay);
			populate();

		}

		@Override
		protected OverlayItem createItem(int i) {
			return mapOverlays.get(i);
		}

		@Override
		public int size() {
			return mapOverlays.size();
		}

	}

}

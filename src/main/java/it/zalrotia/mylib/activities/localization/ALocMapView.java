/*
 * Shows one localization, picked by the "locCD" intent extra, as a single marker on a legacy
 * MapView. onCreate closes the screen with a toast when the record or either coordinate is
 * missing. Otherwise it puts one OverlayItem in an Overlays instance, adds that to the map's
 * overlays, opens its balloon, then centres and zooms the map on the point. Menu items go first to
 * OptionMenu; only ids it does not handle toggle layers on the mapView field.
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
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.control.OptionMenu;
import it.zalrotia.mylib.control.Profile;

import java.util.ArrayList;
import java.util.List;

public class ALocMapView extends MapActivity{

	private MapView mapView;
	
	@Override
	protected void onCreate(Bundle bundle) {
		
	     super.onCreate(bundle); 
	     String locCD = getIntent().getStringExtra("locCD");
	     Localization loc = Profile.getLoc(locCD);
	     // A null coordinate means no GeoPoint can be built, so the screen ends before any layout
	     // is set; the return keeps the rest of onCreate from running after finish().
	     if(loc==null||loc.getLatitude()==null || loc.getLongitude()==null) {
				Toast toast = Toast.makeText(this, R.string.noLoc, Toast.LENGTH_LONG);
				toast.show();
				finish();
				return;
	     } 
	     
	     if(Profile.isDebuggable())
	    	 setContentView(R.layout.mapview_debug);
	     else
	    	 setContentView(R.layout.mapview);
	     
	     
	     mapView = (MapView) findViewById(R.id.mapView); 
	     mapView.setBuiltInZoomControls(true); 
	
	     Drawable marker=getResources().getDrawable(R.drawable.ic_library);
	
	     List<Overlay> mapOverlays = mapView.getOverlays();
	
	     Overlays overlays = new Overlays(marker,mapView);
	     overlays.setBalloonBottomOffset(40);
	     
	     // GeoPoint takes integer microdegrees, and the Localization values are passed as they
	     // are, so they must already be in that form.
	     GeoPoint geoPoint = new GeoPoint(loc.getLatitude(), loc.getLongitude());
	     
	     OverlayItem overlay = new OverlayItem(geoPoint, loc.getDs(),loc.getVia());
	     
	     overlays.addOverlay(overlay); 
	     mapOverlays.add(overlays); 
	     
	     // Sends a tap at the marker's own point, so the overlay treats it as a hit on its only
	     // item as soon as the map opens.
	     overlays.onTap(geoPoint, mapView);
	     
	     MapController controller = mapView.getController();
	     controller.setCenter(geoPoint);
	                 
	     controller.setZoom(17); 
      
	     }
	
	@Override 
	protected boolean isRouteDisplayed() 
	{
		// No route is drawn on this map.
		return false;
	}
	
	/**
	 * Backs the ItemizedOverlay with a plain list; populate() must run after each change, because
	 * it reads size() and createItem(i) to build the drawn items.
	 */
	class Overlays extends BalloonItemizedOverlay<OverlayItem>{
		 	  
		private ArrayList<OverlayItem> mapOverlays = new ArrayList<OverlayItem>();
		  
		public Overlays(Drawable defaultMarker, MapView mapView) {
			// boundCenterBottom anchors the drawable so that its bottom centre sits on the item's
			// point.
			super(boundCenterBottom(defaultMarker), mapView); 
		}
		
		public void addOverlay(OverlayItem overlayIt) { 
			mapOverlays.add(overlayIt);
			// Without this call the new item is held in the list but never drawn or tappable.
			populate();
		}
		  
		@Override
		protected OverlayItem createItem(int i) { 
			return mapOverlays.get(i);
		}  
		  
		public int size() { 
			return mapOverlays.size(); 
		}
		
	}
	
   @Override
   public boolean onCreateOptionsMenu(Menu menu) { 
      return OptionMenu.create(menu, this); 
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) { 
      // OptionMenu gets the first chance; only when it returns false are ids 12, 13 and 14 handled
      // here, and any other id returns false so the system can handle it.
      boolean ret = OptionMenu.selection(item, this); 
      if (ret == false) { 
    	  if(item.getItemId() == 12) {
    		  // The ternary is plain negation, so each press flips the current layer state.
    		  mapView.setSatellite(!mapView.isSatellite() ? true : false);
    	  } else if(item.getItemId() == 13) {
    		  mapView.setTraffic(!mapView.isTraffic() ? true : false); 
    	  } else if(item.getItemId() == 14) {
    		  mapView.setStreetView(!mapView.isStreetView() ? true : false); 
    	  } else {
    		  return false; 
    	  }
      } 
      return true; 
   }

}

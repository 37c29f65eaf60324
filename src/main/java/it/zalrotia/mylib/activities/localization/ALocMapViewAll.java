/*
 * Shows every localization from Profile.getLocs() on a legacy MapView. onCreate ends with
 * RESULT_CANCELED when the list is null or empty, and copies entries with both coordinates into
 * locsClean, logging the rest. It gives locsClean to LocOverlays, centres the map in the middle of
 * the box around those points and zooms to the overlay's span. Menu items go first to OptionMenu;
 * ids it does not handle toggle layers on mapViewAll.
 */
package it.zalrotia.mylib.activities.localization;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.BalloonItemizedOverlay;
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.control.OptionMenu;
import it.zalrotia.mylib.control.Profile;

import java.util.ArrayList;
import java.util.List;

public class ALocMapViewAll extends MapActivity{

	private MapView mapViewAll;
	
	//Elenco biblioteche con la localizzazione senza biblioteche dell'utente (zalrotia open)
	List<Localization> locsClean = new ArrayList<Localization>();
	
	@Override
	protected void onCreate(Bundle bundle) {
		
	     super.onCreate(bundle); 
	     List<Localization> locs = Profile.getLocs();
	     // RESULT_CANCELED tells a caller that started this screen for a result that there was
	     // nothing to show.
	     if(locs==null||locs.isEmpty()) {
				
				setResult(RESULT_CANCELED);
				finish();
				return;
	     } 

	     for(Localization l : locs) {

	    	 // Entries without both coordinates are only logged and left out of locsClean, so they
	    	 // get no marker and do not widen the bounding box.
	    	 if(l.getLatitude() == null || l.getLongitude() == null) {
	    		 Log.i("MAP","biblioteca senza localizzazione: "+l.getCd());
	    		 continue;
	    	 }
	    	 locsClean.add(l);

	     }
	     
	     setContentView(R.layout.mapviewall);
	     
	     
	     mapViewAll = (MapView) findViewById(R.id.mapViewAll); 
	     mapViewAll.setBuiltInZoomControls(true); 
	
	     Drawable marker=getResources().getDrawable(R.drawable.ic_library);
	     
	     LocOverlays overlays = new LocOverlays(locsClean, ALocMapViewAll.this, marker,mapViewAll);
	     
	     mapViewAll.getOverlays().add(overlays); 
	     
	     MapController controller = mapViewAll.getController();
	     // -1 marks a bound as unset, so the first point fills all four; with latitudes 45000000
	     // and 44000000, top ends at 45000000, bottom at 44000000 and the centre latitude at
	     // 44500000.
	     int top  = -1;
	     int bottom = -1;
	     int left = -1;
	     int right = -1;
	     for(Localization loc : locsClean) {
	    	 
	    	 if (top == -1 || top < loc.getLatitude()) top = loc.getLatitude();
	    	 
			if (bottom == -1 || bottom > loc.getLatitude())	bottom = loc.getLatitude();
			
			if (left == -1 || left > loc.getLongitude())	left = loc.getLongitude();
			
			if (right == -1 || right < loc.getLongitude())	right = loc.getLongitude();
	     }
	// al centro del rettangolo contenente tutte le biblioteche inserite in zalrotiaOpen    
	     GeoPoint centroMappa = new GeoPoint(
	    		(top+bottom)/2, 
	    		(left+right)/2); 
	     
	     
	     // The centre comes from integer halves, so an odd sum is truncated.
	     controller.setCenter(centroMappa);
	     // The spans are in microdegrees and cover the items LocOverlays holds, so every filtered
	     // point fits on screen.
	     controller.zoomToSpan(overlays.getLatSpanE6(), overlays.getLonSpanE6());
	     

	     }
	
	@Override 
	protected boolean isRouteDisplayed() 
	{
		// No route is drawn on this map.
		return false;
	}
	
	class Overlays extends BalloonItemizedOverlay<OverlayItem>{
		 	  
		private ArrayList<OverlayItem> mapOverlays = new ArrayList<OverlayItem>();
		  
		public Overlays(Drawable defaultMarker, MapView mapViewAll) {
			// boundCenterBottom anchors the drawable's bottom centre on each item's point.
			super(boundCenterBottom(defaultMarker), mapViewAll); 
		}

		public void addOverlay(OverlayItem overlayIt) { 
			mapOverlays.add(overlayIt);
			// populate() rebuilds the drawn items from size() and createItem(i), so it must follow
			// every add.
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
      // OptionMenu handles the item first; ids 12 to 14 act only when it returns false, and other
      // ids return false.
      boolean ret = OptionMenu.selection(item, this); 
      if (ret == false) { 
    	  if(item.getItemId() == 12) {
    		  // The ternary is plain negation, so each press flips the current layer state.
    		  mapViewAll.setSatellite(!mapViewAll.isSatellite() ? true : false);
    	  } else if(item.getItemId() == 13) {
    		  mapViewAll.setTraffic(!mapViewAll.isTraffic() ? true : false); 
    	  } else if(item.getItemId() == 14) {
    		  mapViewAll.setStreetView(!mapViewAll.isStreetView() ? true : false); 
    	  } else {
    		  return false; 
    	  }
      } 
      return true; 
   }
}

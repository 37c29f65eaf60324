/*
 * Shows one localization on a Maps v2 SupportMapFragment. onCreate reads the record named by
 * "locCD" and the full list from Profile, and ends with a toast when the record has no
 * coordinates. It then takes the GoogleMap from the fragment and starts MarkerTask through
 * reloadAllMarkers. The task adds the record to points in the background, then places one marker
 * and moves the camera to it on the UI thread. Tapping a marker's info window opens ALocDetail for
 * the localization whose description matches the marker title.
 */
package it.zalrotia.mylib.activities.localization;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.MapView;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.control.OptionMenu;
import it.zalrotia.mylib.control.Profile;

import java.util.ArrayList;
import java.util.List;

public class ALocMapView2 extends FragmentActivity implements GoogleMap.OnMarkerClickListener{

	private MapView mapView;
	GoogleMap googleMap;
	/**
	 * Collects every marker position; onPostExecute builds bounds from it to place the camera.
	 */
	LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
	LatLngBounds bounds;
	Localization loc;
	// Keep markers
    private SparseArray<Object> markerMap;
	
	//Elenco biblioteche con la localizzazione senza biblioteche dell'utente (zalrotia open)
	List<Localization> locsClean = new ArrayList<Localization>();
	/**
	 * Replaced by Profile.getLocs() in onCreate and used only to resolve info-window clicks back
	 * to a localization.
	 */
	List<Localization> locs = new ArrayList<Localization>();
	
	// Marker task
	private MarkerTask markerTask = null;
	/**
	 * Filled by MarkerTask.doInBackground.
	 */
	ArrayList<Localization> points = new ArrayList<Localization>();

	private SupportMapFragment mapFragment;

	@Override
	protected void onCreate(Bundle bundle) {
		
	     super.onCreate(bundle); 
	     String locCD = getIntent().getStringExtra("locCD");
	     // Kept in a field because MarkerTask reads it, not a parameter.
	     loc = Profile.getLoc(locCD);
	     locs = Profile.getLocs();
	     
	     if(loc==null||loc.getLatitude()==null || loc.getLongitude()==null) {
				Toast toast = Toast.makeText(this, R.string.noLoc, Toast.LENGTH_LONG);
				toast.show();
				finish();
				return;
	     } 
	     
     
	     setContentView(R.layout.mapviewv2);
	     
	     markerMap = new SparseArray<Object>();
			// Get the map in the set up the plugin markers
		 mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
		 // getMap may return null; the listeners are only set when it did not.
		 googleMap = mapFragment.getMap();
				if (mapFragment.getMap() != null) {
					mapFragment.getMap().setTrafficEnabled(false);
					mapFragment.getMap().setMyLocationEnabled(true);
					
					googleMap.setOnMarkerClickListener(this);
				}
	     
	     // Starts nothing when the fragment has no map, since reloadAllMarkers checks getMap
	     // itself.
	     reloadAllMarkers();
		
		 // Without a map there is nothing to attach the info-window listener to.
		 if (googleMap == null) {
			 return;
		 }
		 googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker marker) {
				
				for(Localization loc : locs) {
					// Matching uses the title text and ignores case, so if two localizations share
					// a description, the first one in locs order opens.
					if (marker.getTitle().equalsIgnoreCase(loc.getDs())) {
						Intent intent = new Intent(ALocMapView2.this, ALocDetail.class);
						// ALocDetail receives the localization code under the "cd" key.
						intent.putExtra("cd",loc.getCd());
						startActivity(intent);
						break;
					}
				}
			}
		});
	     
	     }
	
   @Override
   public boolean onOptionsItemSelected(MenuItem item) { 
      // OptionMenu handles the item first; ids 12 to 14 act only when it returns false, and other
      // ids return false.
      boolean ret = OptionMenu.selection(item, this); 
      if (ret == false) { 
    	  if(item.getItemId() == 12) {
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

   //metodo per le mappe v2
   private class MarkerTask extends AsyncTask<String, Void, Localization> {
       //fetch locs from singleton classes
       @SuppressWarnings("deprecation")
	   @Override
       protected Localization doInBackground(String... params) {
    	   // onCreate has already rejected null coordinates, so here the record is added; it is
    	   // returned to onPostExecute either way.
    	   if (loc.getLatitude() != null && loc.getLongitude() != null) {
					
    		   points.add(loc);
			} 

           return loc;
       }

       @Override
       //add markers here
       public void onPostExecute(Localization loc) {
			// LatLng takes decimal degrees; the values come from getLatitude2/getLongitude2, not
			// from the getters checked for null.
			LatLng latLon = new LatLng(loc.getLatitude2(), loc.getLongitude2());
			googleMap.addMarker(new MarkerOptions().position(latLon)
					.snippet(
							 loc.getIndirizzo())
					.title(loc.getDs())
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_library)));
			// With a single point included, the bounds shrink to that point.
			boundsBuilder.include(latLon);

			bounds = boundsBuilder.build();
			if (bounds != null) {
				// The overload with the screen width and height in pixels can be used before the
				// map view has been measured; 10 is the padding in pixels.
				mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,	getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 10));
			}
       }

				
   }
   
   @SuppressLint("NewApi")
   private void reloadAllMarkers() {
			// Rebuild markers
			if (mapFragment.getMap() != null) {
				if (markerTask != null) {
					markerTask.cancel(true);
					
					// markerTask have to be null before to launch new
					// markertask
					// so we have to wait the cancel of the previous
					// markerTask
					try {
						// On a cancelled task, get() throws CancellationException, which is caught
						// and printed; until then the call blocks the UI thread.
						markerTask.get();
					} catch (Exception e) {
						e.printStackTrace();
					}
					markerTask = null;
				}

				// An AsyncTask instance runs only once, so each reload creates a new one.
				markerTask = new MarkerTask();
					markerTask.execute();

			}
		}
	
	@Override
	public boolean onMarkerClick(Marker arg0) {
		// Returning false keeps the map's default marker-click behaviour.
		return false;
	}
	
}

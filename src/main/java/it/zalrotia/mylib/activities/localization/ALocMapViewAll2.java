/*
 * Shows every localization that has coordinates as a Maps v2 marker. onCreate ends with
 * RESULT_CANCELED for a null or empty list, filters locs into locsClean, then takes the GoogleMap
 * and starts MarkerTask. In the background the task collects entries with coordinates into points;
 * on the UI thread it adds one marker each and moves the camera to bounds that hold them all. With
 * the TIPIMAPPA module active, an image button opens a single-choice dialog that changes the map
 * type; otherwise the button is hidden. Info-window clicks open ALocDetail for the first
 * localization whose description matches the marker title.
 */
package it.zalrotia.mylib.activities.localization;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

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

public class ALocMapViewAll2 extends FragmentActivity implements GoogleMap.OnMarkerClickListener{


	private MapView mapViewAll;
	private GoogleMap googleMap;
	LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
	LatLngBounds bounds;
	// Keep markers
    private SparseArray<Object> markerMap;
	
	//Elenco biblioteche con la localizzazione senza biblioteche dell'utente (zalrotia open)
	List<Localization> locsClean = new ArrayList<Localization>();
	/**
	 * Replaced by Profile.getLocs() in onCreate; MarkerTask walks it, and info-window clicks are
	 * matched against it.
	 */
	List<Localization> locs = new ArrayList<Localization>();
	
	// Marker task
	private MarkerTask markerTask = null;
	/**
	 * Filled in doInBackground and handed to onPostExecute as its parameter, so both refer to the
	 * same list.
	 */
	ArrayList<Localization> points = new ArrayList<Localization>();
	private SupportMapFragment mapFragment;
	// Ordered so that index + 1 is the matching GoogleMap map type
	private static final CharSequence[] MAP_TYPE_ITEMS = { "Road Map","Satellite", "Terrain", "Hybrid" };
	@Override
	protected void onCreate(Bundle bundle) {
		
	     super.onCreate(bundle); 
	     locs = Profile.getLocs();
	     
	     
	     // RESULT_CANCELED tells a caller that started this screen for a result that there was
	     // nothing to show.
	     if(locs==null||locs.isEmpty()) {
				
				setResult(RESULT_CANCELED);
				finish();
				return;
	     } 

	     for(Localization l : locs) {

	    	 if(l.getLatitude() == null || l.getLongitude() == null) {
	    		 Log.i("MAP","biblioteca senza localizzazione: "+l.getCd());
	    		 continue;
	    	 }
	    	 locsClean.add(l);

	     }
	     
	     setContentView(R.layout.mapviewv2);
	     
	     
	 		
	     
		markerMap = new SparseArray<Object>();
		// Get the map in the set up the plugin markers
		 mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
		 googleMap = mapFragment.getMap();
		if (mapFragment.getMap() != null) {
			mapFragment.getMap().setTrafficEnabled(false);
			mapFragment.getMap().setMyLocationEnabled(true);
			googleMap.setOnMarkerClickListener(this);
			// Starting on MAP_TYPE_NORMAL (value 1) makes the dialog pre-check index 0, "Road
			// Map".
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		}
		// Does nothing when the fragment has no map, since reloadAllMarkers checks getMap itself.
		reloadAllMarkers();
		
		ImageButton mapTypeButton = (ImageButton) findViewById(R.id.options_img_button);
		// The map-type button is shown and wired only when the module is active; otherwise it
		// takes no space.
		if(Profile.isModActive(Profile.Module.TIPIMAPPA)) {
			mapTypeButton.setVisibility(View.VISIBLE);
			mapTypeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showMapTypeSelectorDialog();
					
				}
			});
		} else {
			mapTypeButton.setVisibility(View.GONE);

		}
		 if (googleMap != null)
		 googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				
				@Override
				public void onInfoWindowClick(Marker marker) {
					
					for(Localization loc : locs) {
						// Matching uses the title text and ignores case, so if two localizations
						// share a description, the first one in locs opens.
						if (marker.getTitle().equalsIgnoreCase(loc.getDs())) {
							Intent intent = new Intent(ALocMapViewAll2.this, ALocDetail.class);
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
      boolean ret = OptionMenu.selection(item, this); 
      if (ret == false) { 
    	  if(item.getItemId() == 12) {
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
   
   //metodo per le mappe v2
   private class MarkerTask extends AsyncTask<String, Void, ArrayList<Localization>> {
       //fetch locs from singleton classes
       @SuppressWarnings("deprecation")
	   @Override
       protected ArrayList<Localization> doInBackground(String... params) {
			for (Localization loc : locs) {
				// Checked for each entry, so cancel(true) from reloadAllMarkers stops the loop
				// early; a cancelled task does not reach onPostExecute.
				if (this.isCancelled()) {
					return null;
				}
			
				if (loc.getLatitude() != null && loc.getLongitude() != null) {
					
						points.add(loc);
					
					
					}
				
					
			}

           return points;
       }

       @Override
       //add markers here
       public void onPostExecute(ArrayList<Localization> points) {
           // Each entry adds one marker and widens the bounds builder by its position.
           for (Localization loc : points) {
			LatLng latLon = new LatLng(loc.getLatitude2(), loc.getLongitude2());
			googleMap.addMarker(new MarkerOptions().position(latLon)
					.snippet(
							 loc.getIndirizzo())
					.title(loc.getDs())
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_library)));
			boundsBuilder.include(latLon);

           }
			// LatLngBounds.Builder.build() throws when no point was included, so with no points
			// bounds stays null and the camera does not move.
			if (!points.isEmpty()) {
				bounds = boundsBuilder.build();
			}
			if (bounds != null) {
				// The overload with the screen width and height in pixels works before the map has
				// been measured; 100 is the padding in pixels.
				mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,	getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 100));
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
						// and printed; until then the UI thread waits.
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
	
	/**
	 * Calls googleMap directly, so it assumes the fragment returned a map.
	 */
	private void showMapTypeSelectorDialog() {
		// Prepare the dialog by setting up a Builder.
		final String fDialogTitle = "Select Map Type";
		AlertDialog.Builder builder = new AlertDialog.Builder(ALocMapViewAll2.this);
		builder.setTitle(fDialogTitle);

		// Find the current map type to pre-check the item representing the
		// current
		// state.
		int checkItem = googleMap.getMapType() - 1;

		// Add an OnClickListener to the dialog, so that the selection will be
		// handled.
		builder.setSingleChoiceItems(MAP_TYPE_ITEMS, checkItem,
				new DialogInterface.OnClickListener() {
					// item is the index in MAP_TYPE_ITEMS; for example MAP_TYPE_SATELLITE (2)
					// pre-checks index 1, and tapping index 1 sets satellite again, while index 0
					// falls to the default and sets MAP_TYPE_NORMAL.
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 1:
							googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
							break;

						case 2:
							googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
							break;

						case 3:
							googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
							break;

						default:
							googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						}
						// Dismissing here lets one tap both apply the type and close the dialog.
						dialog.dismiss();
					}
				}
			);
		
		// Build the dialog and set up the button click handlers
			AlertDialog fMapTypeDialog = builder.create();
			// A tap outside the dialog closes it and leaves the map type unchanged.
			fMapTypeDialog.setCanceledOnTouchOutside(true);

		// Display the dialog
		fMapTypeDialog .show();
	}
}

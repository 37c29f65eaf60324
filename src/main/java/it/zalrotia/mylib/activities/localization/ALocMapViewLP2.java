/*
 * Shows a single library on a Maps v2 fragment as a marker with the library icon, with the camera
 * fitted to it. It needs non-zero latitude and longitude extras and a Profile library for locCD
 * that has coordinates. Otherwise it shows noLoc and finishes. A NaN coordinate in the intent is
 * replaced by the library's stored value. Tapping the marker's info window opens ALocDetail for
 * the library whose description equals the marker title.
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

public class ALocMapViewLP2 extends FragmentActivity  implements GoogleMap.OnMarkerClickListener  {

	     
	    GoogleMap googleMap;
	   

	    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
	    LatLngBounds bounds;
	    
	    String locCD;
		String tipo;
		Double latB;
		Double lonB;
		String nome;
		String indirizzo;
		Localization loc;

	    List<Localization> locsClean = new ArrayList<Localization>();
	    List<Localization> locs = new ArrayList<Localization>();
	   
	    private MarkerTask markerTask = null;
	    	    
	    private MapView mapView;
	 
	    private SupportMapFragment mapFragment;
	    private SparseArray<Object> markerMap;	
	
		
		@Override
		protected void onCreate(Bundle b) {
			super.onCreate(b);
			
			locCD = getIntent().getStringExtra("locCD");
			tipo = getIntent().getStringExtra("tipoBiblio");
			// Missing coordinates default to 0, which the check below rejects.
			latB = getIntent().getDoubleExtra("lat", 0);
			lonB = getIntent().getDoubleExtra("lon", 0);
			nome = getIntent().getStringExtra("biblio");
			indirizzo = getIntent().getStringExtra("indirizzo");
			
			// NaN is not equal to 0, so a NaN coordinate passes here and is replaced a few lines
			// down by the library's stored coordinate.
			if (latB != null && lonB != null && latB != 0 && lonB != 0) {
					
					loc = Profile.getLoc(locCD);
					locs = Profile.getLocs();

					// The library looked up by locCD must itself have coordinates, even when the
					// intent supplied valid ones.
					if (loc != null && loc.getLatitude() != null && loc.getLongitude() != null) {		
							
						if (latB.isNaN()) {
							latB = loc.getLatitude2();
						}
						if (lonB.isNaN()) {
							lonB = loc.getLongitude2();
						}						
						
						setContentView(R.layout.mapviewv2);
						
						
						markerMap = new SparseArray<Object>(); 		
						// getting reference to map
						mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
						googleMap = mapFragment.getMap();
						
						if (mapFragment.getMap()!= null){			
							mapFragment.getMap().setTrafficEnabled(false);	
							mapFragment.getMap().setMyLocationEnabled(true);
							googleMap.setOnMarkerClickListener(this);
						}
						
						// Popolo tutti i marker
						reloadAllMarkers();
						
						// Set on googleMap only when the map is available, as above.
						if (googleMap != null) googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

							@Override
							public void onInfoWindowClick(Marker marker) {
								// locs holds all of Profile's libraries; the first whose
								// description equals the title, ignoring case, is opened.
								for (Localization loc : locs) {
									if (marker.getTitle().equalsIgnoreCase(loc.getDs())) {
										Intent intent = new Intent(ALocMapViewLP2.this, ALocDetail.class);
										intent.putExtra("cd", loc.getCd());
										startActivity(intent);
										break;
									}

								}					
							}
						});
						
						} else {
							Toast toast = Toast.makeText(this, R.string.noLoc, Toast.LENGTH_LONG);
							toast.show();
							finish();
						}
			} else {
				Toast toast = Toast.makeText(this, R.string.noLoc, Toast.LENGTH_LONG);
				toast.show();
				finish();
			}

		
		}
		
	    
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			
			if(!OptionMenu.selection(item, this)){
				
				if(item.getItemId() == 12){
					mapView.setSatellite(!mapView.isSatellite());
					return true;
				} else if(item.getItemId() == 13){
					mapView.setTraffic(!mapView.isTraffic());
					return true;
				} else if(item.getItemId() == 14){
					mapView.setStreetView(!mapView.isStreetView());
					return true;
				} else {
					return false;
				}
			} 
			
			return true;
			
		}
		
		
		@SuppressLint("NewApi")
		private void reloadAllMarkers() {
			// Only when the map exists; any earlier task is cancelled and collected before a new
			// one starts, with failures printed.
			if (mapFragment.getMap() != null) {
				if (this.markerTask != null) {
					this.markerTask.cancel(true);
					try {
						this.markerTask.get();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					this.markerTask = null;
				}		
				this.markerTask = new MarkerTask();
				this.markerTask.execute(); // esegue il 1 metodo doInBackground
			}
		}
		
		
		/**
		 * No real background work: doInBackground hands back loc, and onPostExecute draws from the
		 * coordinate, name and address fields instead.
		 */
		private class MarkerTask extends AsyncTask<String, Void, Localization> {
			

			@Override
			protected Localization doInBackground(String... params) {
				return loc;					
			}		
			
			@Override
			public void onPostExecute(Localization locs) {
				
				// The marker is added only when the name and address extras are both present;
				// otherwise the map stays at its default view.
				if(latB!=null && lonB!=null && nome!=null && indirizzo!=null){
					LatLng latlong = new LatLng(latB, lonB);
					googleMap.addMarker(new MarkerOptions()
							.position(latlong)
							.snippet(indirizzo)
							.title(nome)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_library)));
					boundsBuilder.include(latlong); 				

					// The bounds hold just this one point; the screen size and 10 pixels of
					// padding let the camera move before layout.
					bounds = boundsBuilder.build();			
					if (bounds != null) {
						mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels,10));		
					}
				}			
			}			
		}				
		
		
		
		@Override
		public boolean onMarkerClick(Marker marker) {
			// False keeps the default behaviour of opening the info window and centring on the
			// marker.
			return false;
		}



}

/*
 * Shows on a Google map which libraries from a list hold copies of a document, and colours each
 * marker by whether a copy is available there. onCreate reads the libraries from Profile and
 * finishes with RESULT_CANCELED if there are none. It then sets up the map and starts MarkerTask
 * through reloadAllMarkers. The task reads the library codes and the document from the launching
 * intent, trims the codes and matches them to Profile's libraries. It queries availability in
 * groups of three and sorts the libraries that have coordinates into a red list and a green list.
 * onPostExecute adds the markers and fits the camera around them, and tapping an info window opens
 * the inventory screen for that library.
 */
package it.zalrotia.mylib.activities.localization;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import it.zalrotia.andlib.util.RotationUtils;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.document.ADocInventory;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.InventoriesContainer;
import it.zalrotia.mylib.bean.Inventory;
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.control.Comparators;
import it.zalrotia.mylib.control.OptionMenu;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Retriever;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ALocMapViewDispo2 extends FragmentActivity  implements GoogleMap.OnMarkerClickListener  {

	     
	    GoogleMap googleMap;
	   

	    /**
	     * Collects every marker position added in onPostExecute, so the camera can frame all of
	     * them at once.
	     */
	    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
	    LatLngBounds bounds;
	    

	    List<Localization> locsClean = new ArrayList<Localization>();
	    /**
	     * Profile's libraries; the info-window listener also searches this list to turn a marker
	     * title back into a library code.
	     */
	    List<Localization> locs = new ArrayList<Localization>();
	   
	    private MarkerTask markerTask = null;
	    	    
	    private MapView mapView;
	 

		private LocationManager locationManager;
		private LocationListener locationListener;
		ArrayList<Localization> points = new ArrayList<Localization>();

		private MapController mapController;
	    private SupportMapFragment mapFragment;
	    private SparseArray<Object> markerMap;
		/**
		 * Availability results, one slot per entry of locslist, filled by MarkerTask before the
		 * markers are coloured.
		 */
		private Inventories inventories;
		Document doc;
		Localization loc;
		
		/**
		 * Libraries with coordinates and at least one inventory whose DispCD is "1".
		 */
		List<Localization> locsCleanGreen = new ArrayList<Localization>();
		/**
		 * Libraries with coordinates but no such inventory, including those whose availability
		 * query returned nothing.
		 */
		List<Localization> locsCleanRed = new ArrayList<Localization>();
		/**
		 * Profile libraries whose code matches a requested code, in the order of locslist.
		 */
		List<Localization> listaDaMostrare = new ArrayList<Localization>();
		List<Localization> locsCleanAll = new ArrayList<Localization>();
		/**
		 * Library codes from the intent's "locs" extra; locslist2 receives the trimmed prefix when
		 * the list is cut down.
		 */
		ArrayList<String> locslist = new ArrayList<String>();
		ArrayList<String> locslist2 = new ArrayList<String>();
		
		@Override
		protected void onCreate(Bundle b) {
			super.onCreate(b);
			
			setContentView(R.layout.mapviewv2);
			
			// Popolo la lista
			locs = Profile.getLocs();
			
			if(locs==null || locs.isEmpty()){
				setResult(Activity.RESULT_CANCELED);
				finish();
				return;
			}
					 

			
			markerMap = new SparseArray<Object>(); 		
			// getting reference to map
			mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			// getMap returns null while the Maps services are not ready, so each later use of the
			// map is guarded.
			googleMap = mapFragment.getMap();
			
			if (mapFragment.getMap()!= null){			
				mapFragment.getMap().setTrafficEnabled(false);	
				mapFragment.getMap().setMyLocationEnabled(true);
				googleMap.setOnMarkerClickListener(this);
			}
			
			// Popolo tutti i marker
			reloadAllMarkers();
			
			// The listener is set on googleMap only when the map is available, as in the setup
			// just above it.
			if (googleMap != null)
			googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(Marker marker) {
					// Matching is by description, ignoring case, so if two libraries share a
					// description the first in locs wins.
					for (Localization loc : locs) {
						if (marker.getTitle().equalsIgnoreCase(loc.getDs())) {
							Intent intent = new Intent(ALocMapViewDispo2.this, ADocInventory.class);
							intent.putExtra("loc", loc.getCd());
							// doc is the document MarkerTask read from the intent, passed on so
							// the inventory screen knows which title was looked up.
							intent.putExtra("document", doc);
							startActivity(intent);
							break;
						}

					}					
				}
			});
		
		}
		

	    
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			
			// OptionMenu handles the shared items first; ids 12, 13 and 14 are toggled here only
			// when it declines, and any other id returns false so the framework can try it.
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
			// Runs only when the map exists; a task already in progress is cancelled and its
			// outcome collected through get(), with the resulting exception printed, before a
			// fresh task starts.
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
		 * Does the availability queries off the UI thread and places the markers on it afterwards;
		 * both steps share the activity's lists.
		 */
		private class MarkerTask extends AsyncTask<String, Void, ArrayList<Localization>> {
			
			Dialog dialog;

			@Override
			protected void onPreExecute() {
				// Rotation stays locked while the progress dialog is up, and onPostExecute unlocks
				// it.
				RotationUtils.lock(ALocMapViewDispo2.this);
				dialog = ProgressDialog.show(ALocMapViewDispo2.this, "", getString(R.string.slWait), true);	      	
			}

			@Override
			protected ArrayList<Localization> doInBackground(String... params) {
				
				Intent intent = getIntent();
         
				locslist = intent.getStringArrayListExtra("locs");
				
				doc = intent.getParcelableExtra("document");
				
				// tiene solo le prime getBiblioInMapDispoSize biblioteche dopo l'ordinamento
				if(locslist.size() >= Profile.getBiblioInMapDispoSize()){
					Collections.sort(locslist, new Comparators.Locs());
					for (int i3=0;i3<locslist.size();i3++){
						if(i3<Profile.getBiblioInMapDispoSize()){
							locslist2.add(locslist.get(i3));
						}
					}
					
					locslist.clear();
					locslist.addAll(locslist2);			
				}
				
				List<Localization> locs = Profile.getLocs();
				if(locs==null || locs.isEmpty()){
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			
				// posizioni runs parallel to listaDaMostrare, holding the index in locslist of
				// each matched code: for locslist [A, B, C] with B unknown to Profile, the result
				// is [A, C] and [0, 2].
				List<Integer> posizioni = new ArrayList<Integer>();
				for (String locs2 : locslist) {
					for (Localization biblio : locs ) {
						if (locs2.equalsIgnoreCase(biblio.getCd())){
							listaDaMostrare.add(biblio);	    								 
							posizioni.add(locslist.indexOf(locs2));
						}
					}
				}


					inventories = new Inventories(locs.size());
					
					// splitta in diverse trance			
					for (int i2 = 0; i2 < locslist.size(); i2+=3) {						
							
						 // Seven codes give the groups [0,3), [3,6) and [6,7); the containers from
						 // each query are stored in consecutive slots starting at the group's
						 // first index.
						 List<String> locsPart = locslist.subList(i2, (i2+3)>locslist.size()?locslist.size():i2+3);
						 
						List<InventoriesContainer> tmpInventories = Retriever.dispoInv(doc, locsPart.toArray(new String[0]), ALocMapViewDispo2.this);						
						int pos = i2;
						// A null reply leaves every slot of that group empty, and the libraries in
						// those slots are then marked red.
						if(tmpInventories != null)
							for (InventoriesContainer ci : tmpInventories) {
								inventories.set(ci.getInventories(), pos++);
							}							
					}
					

				
			    if (listaDaMostrare == null || listaDaMostrare.isEmpty()){
					setResult(Activity.RESULT_CANCELED);
					finish();
			     } else {            	      
							for (int i = 0; i < listaDaMostrare.size(); i++) { 	
								// Libraries without coordinates are only logged and get no marker.
								if(listaDaMostrare.get(i).getLatitude() ==null || listaDaMostrare.get(i).getLongitude() ==null){
									Log.i("MAP", "biblioteca senza localizzazione: "+listaDaMostrare.get(i).getCd());
								} else {					
									
									// The slot is read at the position in locslist of the code
									// that matched this library.
									Inventory[] invTmp = inventories.get(posizioni.get(i));								
								
									if(invTmp==null || invTmp.length<=0){
										//non ha la disponibilita
										locsCleanRed.add(listaDaMostrare.get(i));
									
									}else{
										boolean disponibile = false;
										// The first inventory with DispCD "1" puts the library in
										// the green list and ends the scan.
										for (Inventory inv : invTmp) {
											//ha la disponibilita
											if (inv.getDispCD().equals("1")) {										
												locsCleanGreen.add(listaDaMostrare.get(i));
												disponibile = true;
												break;
											}										
										}
										// Runs once, only when no inventory is available.
										if (!disponibile)
											locsCleanRed.add(listaDaMostrare.get(i));										
									}
								}								
							}
				}
						
				// Gathers every Profile library with coordinates, returning null at once if the
				// task was cancelled; onPostExecute draws from the red and green lists, not from
				// this result.
				for (Localization l : locs) {
					if (this.isCancelled())
						return null;
					if(l.getLatitude()!=null && l.getLongitude()!=null){
						points.add(l);
					}
				}		
				return points;
			}
			
			@Override
			protected void onPostExecute(ArrayList<Localization> points) {
				dialog.dismiss();
				RotationUtils.unlock(ALocMapViewDispo2.this);
				// With no matched libraries, no markers are placed and the camera is not moved.
				if (listaDaMostrare.isEmpty())
					return;
				
				if(locsCleanRed.size()>0){
					for (Localization l : locsCleanRed) {						
						LatLng latlong = new LatLng(l.getLatitude2(), l.getLongitude2());
						googleMap.addMarker(new MarkerOptions()
								.position(latlong)
								.snippet(l.getIndirizzo())
								.title(l.getDs())
								.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
						boundsBuilder.include(latlong); // serve per quando ho piu punti				
						
					}
				}
						
		         if(locsCleanGreen.size()>0){
					for (Localization l : locsCleanGreen) {						
						LatLng latlong = new LatLng(l.getLatitude2(), l.getLongitude2());
						googleMap.addMarker(new MarkerOptions()
								.position(latlong)
								.snippet(l.getIndirizzo())
								.title(l.getDs())
								.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
				
						boundsBuilder.include(latlong); // serve per quando ho piu punti				
						
					}
				}
		         

				// Stops here when none of the matches had coordinates, since
				// LatLngBounds.Builder.build throws when no point has been included.
				if (locsCleanRed.isEmpty() && locsCleanGreen.isEmpty())
					return;

				bounds = boundsBuilder.build();			

				if (bounds != null) {
					// Passing the screen width and height with 10 pixels of padding lets the
					// camera move before the map view has been measured.
					mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels,10));	
				}			
			}
		}	
		
		/**
		 * A holder for the availability arrays, sized by locslist; positions match those used when
		 * storing and reading results.
		 */
		private class Inventories{
			Inventory[][] array;
			Inventories(int size){
				array = new Inventory[locslist.size()][];
			}
			void set(Inventory[] inv, int pos){
				array[pos] = inv;
			}
			Inventory[] get(int pos){
				return array[pos];
			}
		} 
		
		@Override
		public boolean onMarkerClick(Marker marker) {
			// Returning false keeps the default behaviour: the info window opens and the camera
			// centres on the marker.
			return false;
		}

		

}

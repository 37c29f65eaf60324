/*
 * Augmented-reality screen that fills the shared ARData marker store and shows details for a
 * touched marker. Each onResume cancels any running MarkerGetterAsync and starts a new one. That
 * task purges ARData's markers on the UI thread, then adds SamiraDataSource localization markers
 * in the background. A receiver, registered only while resumed, runs the same reload when an
 * update broadcast with reason 0 arrives. Separately, onStart, location changes and zoom pass the
 * current coordinates to a one-thread executor, which asks each NetworkDataSource in the static
 * sources map for markers and adds them to ARData.
 */
package it.zalrotia.mylib.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.localization.ALocDetail;
import it.zalrotia.mylib.ar.AAugmentedReality;
import it.zalrotia.mylib.ar.NetworkDataSource;
import it.zalrotia.mylib.data.ARData;
import it.zalrotia.mylib.protocol.SamiraDataSource;
import it.zalrotia.mylib.ui.IconMarker;
import it.zalrotia.mylib.ui.Marker;
import it.zalrotia.mylib.util.PollerRepeatingManager;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ADemo extends AAugmentedReality {


	
	/**
	 * Preference file name and key; onCreate reads the key with "Tutte" as the default when it is
	 * unset.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	public static final String PREFS_SOTTOSISTEMA="syst";

	/**
	 * Extra key and action of the broadcast that SamiraUpdateReceiver listens for.
	 */
	public static final String									SAMIRA_UPDATE_EXTRA="SamiraDataSource_UPDATE_Intent_EXTRA";
	public static final String									SAMIRA_UPDATE_INTENT="it.zalrotia.mylib.protocol.SamiraDataSource_UPDATE";
	
	public SamiraUpdateReceiver 								samUpdReceiver=null;
	/**
	 * Tracks registration so onResume never registers the receiver twice and onPause never
	 * unregisters it when it is not registered.
	 */
	public Boolean 												samUpdReceiverIsRegistered=false;
	
	private class SamiraUpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			System.out.println("*** *** Richiesta aggiornamento forzato ADemo *** ***");
			if(intent.getAction().equals(SAMIRA_UPDATE_INTENT))
			{
		        // A missing extra defaults to 1, so only an explicit reason 0 forces a reload;
		        // every other value is ignored.
		        int updateReason=intent.getIntExtra(SAMIRA_UPDATE_EXTRA, 1);
		        switch(updateReason)
		        {
			        case 0:
			        {
			        	Log.i(TAG, "Aggiornamento POI, forzato ricaricamento");
			        	forceARDataReload();
			        	break;
			        }
		        }
			}
		}

	}
	
	/**
	 * onPreExecute runs on the UI thread before doInBackground, so old markers are purged before
	 * new ones are added.
	 */
	private class MarkerGetterAsync extends AsyncTask<Void,Void,Void>
	{
		
		@Override
		protected void onPostExecute(Void result) 
		{
		}
		
		@Override
		protected void onPreExecute() 
		{
			//Reset dati presenti
			ARData.purgeMarkers();			
		}
		@Override
		protected Void doInBackground(Void... params) 
		{

			ARData.addMarkers(SamiraDataSource.getLocalizationMarkers(getApplicationContext()));
				
			return null;
		}
		
 
	}
	
	private static final String TAG = "ADemo";

	/**
	 * Holds the application context, not the activity, and is set on each onCreate.
	 */
	private static Context context;
	private static IconMarker selectedMarker = null;

	/**
	 * One worker thread plus a queue of one allow at most one download running and one waiting.
	 * Further updateData calls are rejected and only logged.
	 */
	private static final BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(1);
	private static final ThreadPoolExecutor exeService = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS, queue);
	private static final Map<String, NetworkDataSource> sources = new ConcurrentHashMap<String, NetworkDataSource>();
	
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("@#"); 
	
	private MarkerGetterAsync markerAGetterTask=null;
	
	// ===========================================================
	// "Constructors"
	// ===========================================================

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// A window feature must be requested before any content view is set, which is why this
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = getApplicationContext();
		super.onCreate(savedInstanceState);
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		settings.edit();
		
		String sottosistema= settings.getString(PREFS_SOTTOSISTEMA, "Tutte");
		
		//Inizializza ricevitore di aggiornamento rapido (comunicazione e notifiche)
		samUpdReceiver=new SamiraUpdateReceiver();
	}	
	
	
	@Override
	public void onStart()
	{
		super.onStart();
		Location lastLocation = ARData.getCurrentLocation();
		// Fetches for the last known location right away instead of waiting for the next location
		// update.
		updateData(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAltitude());
	}
	@Override
	public void onResume() 
	{
		
		super.onResume();
		
		//Recupero POI in backgroud
		if(markerAGetterTask!=null)
		{
			// The previous task is cancelled with interruption before a new one is started, so two
			// loaders do not fill ARData at the same time.
			markerAGetterTask.cancel(true);
			markerAGetterTask=null;
		}
		//Lancio gestore dei marker in modalita' asincrona
		markerAGetterTask=new MarkerGetterAsync();
		markerAGetterTask.execute();
		
		//Abilito il ricevitore di aggiornamento
		if(samUpdReceiverIsRegistered==false)
		{
			// Paired with the unregister in onPause, so update broadcasts are handled only while
			// the screen is in the foreground.
			registerReceiver( samUpdReceiver, new IntentFilter(SAMIRA_UPDATE_INTENT));
			samUpdReceiverIsRegistered=true;
		}
		
		
	}
	@Override
	public void onPause() 
	{
		
		super.onPause();
		
		//Disabilito il ricevitore di aggiornamento
		if(samUpdReceiverIsRegistered)
		{
			unregisterReceiver(samUpdReceiver);
			samUpdReceiverIsRegistered=false;
		}
		
		//Fermo il recupero POI in backgroud, se lanciato
		if(markerAGetterTask!=null)
		{
			markerAGetterTask.cancel(true);
			markerAGetterTask=null;
		}
	
	}
	
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) 
	{
	
	    MenuInflater inflater = getMenuInflater();
	    
	    inflater.inflate(R.menu.home, menu);
	    
	    return true;
	}	

	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(TAG, "onOptionsItemSelected() item=" + item);
		int itemId = item.getItemId();
		// Exit finishes the activity, stops the repeating location poller, then kills this
		// process. Any other item is reported as handled without doing anything.
		if (itemId == R.id.exit) {
			finish();
			PollerRepeatingManager.stopRepeatingLocationPoller();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		return true;
	}
	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		updateData(location.getLatitude(), location.getLongitude(), location.getAltitude());
	}
	@Override 
	protected void markerTouched(Marker marker)
	{
		
		
		
		// Touching the marker that is already selected does nothing. Otherwise the previous
		// selection is cleared (only when one exists and the new marker is an IconMarker), and the
		// new one is selected and described.
		if(marker!=selectedMarker)
		{
			
			//Simulo un deselect 
			if(marker instanceof IconMarker && selectedMarker!=null)selectedMarker.setSelected(false);
			
			selectedMarker=(IconMarker)marker;
			
			//Simulo un select 
			((IconMarker)marker).setSelected(true);
			
			poi_description.setVisibility(View.VISIBLE);
			TextView testo=(TextView)this.findViewById(R.id.testo);
			
			double distance=marker.getDistance();
			
			String textStr;
			// Under 1000 the distance is shown in metres; from 1000 up it is divided by 1000 and
			// shown in km, so 2500 is formatted as 2.5 with a "km" suffix.
			if ( distance < 1000.0 )

				textStr=" (" + DECIMAL_FORMAT.format( distance ) + "m)"; 

			else{
				
				double distanceKm=distance / 1000.0;
						
				textStr=" (" + DECIMAL_FORMAT.format( distanceKm ) + "km)"; 
			}
			
			testo.setText( marker.getName() + " " + textStr);
			
			ImageView goto_poi=(ImageView)this.findViewById(R.id.goto_poi);
			// The listener is replaced on each new selection, so the button opens ALocDetail with
			// the latest marker's getCd() as "cd".
			goto_poi.setOnClickListener(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						Intent intent=new Intent(ADemo.this, ALocDetail.class);
						intent.putExtra("cd", marker.getCd());
						startActivity(intent);
					}
				});
		}
		
	}
	
	
	@Override
	protected void updateDataOnZoom() {
		// After a zoom change the sources are queried again, so each request URL is rebuilt with
		// the ARData.getRadius() of that moment.
		super.updateDataOnZoom();
		Location lastLocation = ARData.getCurrentLocation();
		updateData(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAltitude());
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private void updateData( final double lat, final double lon, final double alt )

	{

		try {

			exeService.execute(new Runnable() {

				@Override

				public void run() {

					// The coordinates are captured when updateData is called. ConcurrentHashMap
					// iteration tolerates entries changing during the loop.
					for (NetworkDataSource source : sources.values())

						download(source, lat, lon, alt);

				}

			});

		} catch (RejectedExecutionException rej) {

			Log.w(TAG, "Not running new download Runnable, queue is full.");

		} catch (Exception e) {

			Log.e(TAG, "Exception running download Runnable.", e);

		}

	}

	 

	/**
	 * Returns false for a null source or when building the URL or parsing throws
	 * NullPointerException; in that case no markers are added. Otherwise it adds the parsed
	 * markers to ARData and returns true.
	 */
	private static boolean download( final NetworkDataSource source, double lat, double lon, double alt )

	{

		if (null == source) 

			return false;

		List<Marker> markers;

		try {

			String url = source.createRequestURL(lat, lon, alt, ARData.getRadius());

			markers = source.parse(url);

		} catch (NullPointerException e) {

			return false;

		}

		ARData.addMarkers(markers);

		return true;

	}

	@Override
	public void onStop() 
	{
		super.onStop();
	}
	
	
	/**
	 * Same task restart as in onResume, without touching receiver registration; the receiver calls
	 * it on reason 0.
	 */
	void forceARDataReload()
	{
 		if(markerAGetterTask!=null)
		{
			markerAGetterTask.cancel(true);
			markerAGetterTask=null;
		}
		//Lancio gestore dei marker in modalita' asincrona
		markerAGetterTask=new MarkerGetterAsync();
		markerAGetterTask.execute();
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}	
	
	
	
	
	
}

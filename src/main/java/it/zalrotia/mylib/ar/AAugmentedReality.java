/*
 * Runs an augmented-reality screen that layers a camera preview, a marker overlay, a radar and a
 * GPS-quality indicator, and lets the user pick a zoom radius and a location-system filter.
 * onCreate wires the views and restores the saved zoom progress. onStart turns that progress into
 * a radius pushed to ARData and checks that the GPS provider is enabled. onResume attaches the
 * camera surface, registers the location receiver, starts the location poller and takes the wake
 * lock, and onPause undoes each of these. Sensor events trigger redraws, touches are routed to
 * markers, and changing the system filter reloads markers in a background task; views and flags
 * sit in static fields shared by every instance.
 */
package it.zalrotia.mylib.ar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.LocSystem;
import it.zalrotia.mylib.camera.CameraSurface;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.data.ARData;
import it.zalrotia.mylib.protocol.SamiraDataSource;
import it.zalrotia.mylib.ui.Marker;
import it.zalrotia.mylib.util.PollerRepeatingManager;
import it.zalrotia.mylib.view.AAugmentedView;
import it.zalrotia.mylib.view.GPSSignalView;
import it.zalrotia.mylib.view.RadarView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Attivita' di realta' aumentata: mostra la camera, i marker, il radar e lo stato del GPS.
 */
public class AAugmentedReality extends ASensorsActivity implements View.OnTouchListener {

	/**
	 * Zoom scale in kilometres, as shown by the distance label: MAX_ZOOM is 200, so TWENTY_PERCENT
	 * is 40, TEN_PERCENT 20, EIGHTY_PERCENTY 160 and ONE_PERCENT 2; calcZoomLevel combines them
	 * into a piecewise radius.
	 */
	public static final float MAX_ZOOM = 200f, TWENTY_PERCENT = MAX_ZOOM/5f, TEN_PERCENT = MAX_ZOOM/10f, EIGHTY_PERCENTY = 4*TWENTY_PERCENT, ONE_PERCENT = MAX_ZOOM/100f;

	/* ----------------------- GESTIONE WAKELOCK ----------------------- */
	protected static PowerManager.WakeLock wakeLock = null;
	
	/* ----------------------- GESTIONE CAMERA ----------------------- */
	protected static CameraSurface camScreen = null;
	
	/* ----------------------- GESTIONE BARRA SEEKBAR ----------------------- */
	protected static SeekBar zoomBar = null;
	/**
	 * Shows the current radius, which updateDataOnZoom formats with two decimals and a Km suffix.
	 */
	protected static TextView distanceLabel = null;

	/* ----------------------- GESTIONE RADAR ----------------------- */
	protected static RadarView radAR = null;
	
	/* ----------------------- GESTIONE STATO GPS ----------------------- */
	protected static GPSSignalView signalView;
	protected static ImageView gps = null;
	protected static ImageView left = null;
	protected static ImageView right = null;
	
	/* ----------------------- GESTIONE MARKER ----------------------- */
	protected static ImageView button_conflict = null;
	/**
	 * Opens the location-system filter dialog, while button_conflict above toggles collision
	 * detection.
	 */
	protected static ImageView button_syst = null;
	
	/* ----------------------- GESTIONE DESCRIZIONE (tipo Callout) ----------------------- */
    protected static RelativeLayout poi_description = null;

	/* ----------------------- GESTIONE STATO DELLA BARRA ----------------------- */
	protected static Boolean arBarHidden = false;
	/**
	 * Target of the fade started from the radar click; arBarHidden records whether it is currently
	 * faded out.
	 */
	protected static LinearLayout arBarLayout = null;
	
	private static final String TAG = "AugmentedReality";
	/**
	 * Formats the radius for ARData.setZoomLevel with at most two fraction digits, for example
	 * 21.6 rather than 21.60.
	 */
	private static final DecimalFormat FORMAT = new DecimalFormat("#.##");

	/**
	 * Overlay that draws the markers; it is redrawn on orientation sensor events and its touches
	 * are handled in onTouch.
	 */
	protected static AAugmentedView augmentedView = null;
	
	/**
	 * Preferences file holding the saved zoom progress; the filter choice lives in a separate
	 * file, MyPrefsFile, under the key syst.
	 */
	public static final String PREFS_NAME = "mobile";
    /**
     * Same value as the literal key used when the progress is read in onCreate and written in
     * calcZoomLevel.
     */
    public static final String PREFS_ZOOM = "zoom";

	public static boolean portrait = false;
	/**
	 * Toggled by the conflict button; switching it off also calls ARData.resetMarkers.
	 */
	public static boolean useCollisionDetection = false;
	/**
	 * The current marker-loading task, kept so forceARDataReload can cancel it before starting
	 * another.
	 */
	private MarkerGetterAsync markerAGetterTask = null;

	/**
	 * Guards registration so the receiver and the location poller start once per resume and stop
	 * once per pause.
	 */
	public Boolean locReceiverIsRegistered = false;
	public LocReceiver locReceiver = null;
	

	/*********************************************************************************************************
	 * - METODI DI AUGMENTEDVIEW -                                                                 		     *
	 *********************************************************************************************************
	 */

	 @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.augmented_reality);

        FrameLayout arFrame = (FrameLayout) this.findViewById(R.id.ar_frame);
        // The overlay is built in code and added to ar_frame, and the activity handles its
        // touches.
        augmentedView = new AAugmentedView(AAugmentedReality.this);
        augmentedView.setOnTouchListener(this);

        ViewGroup.LayoutParams augLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        arFrame.addView(augmentedView, augLayout);

        signalView = (GPSSignalView) findViewById(R.id.gPSSignalView);

        LinearLayout arBar = (LinearLayout) this.findViewById(R.id.ar_linear_bar);
        // Keeps the bar above the overlay just added to the same frame.
        arFrame.bringChildToFront(arBar);

        /* Mi posiziono in attesa di coordinate valide */
        signalView.setSignalType(GPSSignalView.GPSSignalType.GPS_Signal_None);

        arBarLayout = (LinearLayout) this.findViewById(R.id.ar_bar_layout);

        RelativeLayout arRelLayout = (RelativeLayout)findViewById(R.id.ar_rel_layout);
        View arUnavailableFrame = findViewById(R.id.ar_unavailable_frame);
        // Puts the camera-unavailable notice on top; it is hidden further down when isARAvailable
        // returns true.
        arRelLayout.bringChildToFront(arUnavailableFrame);

		zoomBar = (SeekBar) this.findViewById(R.id.zoomSeekBar);
		// The progress range 0 to 100 is mapped to a radius by calcZoomLevel.
		zoomBar.setMax(100);

		/* Ripristino l'ultimo valore di zoom salvato */
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Defaults to 50 on first run, which calcZoomLevel turns into 2 + 20 × 1 = 22 km.
		int zoom = settings.getInt("zoom", 50);

		// The progress is restored before the listener is attached, so this call triggers no zoom
		// update; the radius is computed in onStart.
		zoomBar.setProgress(zoom);
		zoomBar.setOnSeekBarChangeListener(myZoomBarOnSeekBarChangeListener);

		distanceLabel = (TextView) this.findViewById(R.id.ar_zoomLabel);

		radAR = (RadarView) AAugmentedReality.this.findViewById(R.id.radarAR);
		radAR.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                /* Mostro o nascondo la barra con una dissolvenza */
                AlphaAnimation fadeAnimation;

                /* Cambio lo stato di `arBarHidden` */
                if (arBarHidden == true)
                {
                    // Showing the bar again: fade in from transparent and re-enable the seek bar.
                    fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
                    zoomBar.setEnabled(true);
                }
                else
                {
                    // Hiding: fade out and disable the seek bar so the invisible control ignores
                    // touches.
                    fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
                    zoomBar.setEnabled(false);
                }
                arBarHidden = !arBarHidden;

                // A 300 ms fade; with fill-after the final alpha stays applied, so a hidden bar
                // remains invisible after the animation ends.
                fadeAnimation.setDuration(300);
                fadeAnimation.setStartOffset(0);
                /* Dovrebbe "fermare" il valore a tempo dell'animazione */
                fadeAnimation.setFillAfter(true);

                arBarLayout.startAnimation(fadeAnimation);
            }
        });
        
        poi_description = (RelativeLayout) this.findViewById(R.id.poi_description);
        // The callout starts hidden.
        poi_description.setVisibility(View.GONE);
        
         
        button_syst = (ImageView)this.findViewById(R.id.button_syst);
         
        button_syst.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {                
                // The filter choice defaults to the localized "all" string, which is also the
                // first entry of the list built below.
                SharedPreferences settings = getApplicationContext().getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                String scelta = settings.getString("syst", getApplicationContext().getString(R.string.tutte));
                
                List<LocSystem> systs = Profile.getSystems();
                List<String> scelte = new ArrayList<String>();
                scelte.add(getApplicationContext().getString(R.string.tutte));
                // Only non-null systems owning at least one localization are offered, labelled by
                // getDs; for example three systems with one empty yield "all" plus two entries.
                for (LocSystem loc : systs)
                {
                    if (loc != null)
                    {
                        if (loc.getLocs() != null && loc.getLocs().length > 0)
                        {
                            scelte.add(loc.getDs());
                        }
                    }
                }
                
                if (scelte != null)
                {
                    Spinner scelte_list = new Spinner(getApplicationContext());
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, scelte);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    scelte_list.setAdapter(adapter);
                    // If the stored choice is no longer listed, indexOf returns -1 and the spinner
                    // keeps its first entry.
                    int savedPos = scelte.indexOf(scelta);
                    if (savedPos >= 0)
                    {
                        scelte_list.setSelection(savedPos);
                    }

                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The spinner is the whole content of an untitled dialog built on the activity
                    // context.
                    Dialog d = new Dialog(AAugmentedReality.this);
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    d.addContentView(scelte_list, params);                 
                    d.show();
                    
                    // The listener is set after show; a Spinner reports an initial selection,
                    // which matches the saved choice and is ignored below.
                    scelte_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                        {
                            SharedPreferences settings = getApplicationContext().getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                            String current = settings.getString("syst", getApplicationContext().getString(R.string.tutte));
                            // Returns when the picked item equals the stored choice, so the
                            // initial callback and re-picking the same system neither write nor
                            // reload.
                            if (current.equals(parent.getItemAtPosition(position).toString()))
                            {
                                return;
                            }
                             //Write a message to "cache"
                            SharedPreferences.Editor editor = settings.edit();
                            // commit writes synchronously, so the new choice is stored before
                            // forceARDataReload starts the background load.
                            editor.putString("syst", parent.getItemAtPosition(position).toString());
                            
                            // Commit the edits!
                            editor.commit();
                            forceARDataReload();
                        }
    
                        @Override
                        public void onNothingSelected(AdapterView<?> parent)
                        {
                        }
                    });
                    
                    
                }
            }
        });
        
        button_conflict = (ImageView)this.findViewById(R.id.button_conflict);
         
        button_conflict.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {                
                // Flips the shared flag; turning it off also resets the markers.
                useCollisionDetection = !useCollisionDetection;
                if (useCollisionDetection == false)
                {
                    ARData.resetMarkers();
                }
            }
        });

		/* ------------- GESTIONE DELLA CAMERA NON DISPONIBILE ------------- */
        if (isARAvailable() == true)
        {
        	// AR usable: hide the notice. Otherwise the bar is hidden and the notice stays on top.
        	arUnavailableFrame.setVisibility(View.GONE);

    	} else {
    	    arBar.setVisibility(View.GONE);
    	}

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on while the AR view is shown; acquired in onResume and released in
        // onPause, so those two calls must stay paired.
        wakeLock = pm.newWakeLock (PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");

        // Created once per activity; registration is toggled in onResume and onPause.
        locReceiver = new LocReceiver();
    }
    
    private void verifyLocationService()
    {
        LocationManager locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider is checked; when it is off the user is offered the location
        // settings screen.
        if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            /* Situazione inaffidabile, presentare una finestra che chiede di abilitare GPS ed eventualmente Network */
            buildAlertMessageNoGps();
        }
    }

    private void buildAlertMessageNoGps()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int id)
            {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        };
        // Not cancelable, so the user must choose: OK opens the location source settings, No only
        // closes the dialog.
        builder.setMessage(R.string.no_gps_warning).setCancelable(false).setPositiveButton("OK", dialogListener).setNegativeButton("No", null);                                          

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /*
     *<p>
     *   Aggiorna i dati di zoom e verifica che il GPS sia abilitato.
     *</p>
     */
	@Override
	public void onStart()
	{
	    super.onStart();
        // Publishes the radius for the restored progress before the screen is used; this needs
        // zoomBar and distanceLabel from onCreate.
        updateDataOnZoom();
        
        verifyLocationService();
	}

	@Override
	public void onStop()
	{
	    super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		// A null camScreen means no surface is attached; onPause sets it back to null after
		// removing it.
		if (isARAvailable() == true && camScreen == null) {

			/* Aggiungo al padre `arFrame' la vista alla camera (camScreen) */

			camScreen = new CameraSurface(this);
			FrameLayout arFrame = (FrameLayout)findViewById(R.id.ar_frame);
			// Added last, the surface would cover the other children, so each control is brought
			// back to the front.
			arFrame.addView(camScreen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			/* Riporto avanti per la visualizzazione tutti i controlli utilizzati */
			arFrame.bringChildToFront(augmentedView);
			arFrame.bringChildToFront(this.findViewById(R.id.ar_linear_bar));
			arFrame.bringChildToFront(button_conflict);
			arFrame.bringChildToFront(button_syst);
			arFrame.bringChildToFront(poi_description);
		}       
        
        if (locReceiverIsRegistered == false)
        {
            IntentFilter filter = new IntentFilter();
            // Location updates arrive as this broadcast action, and LocReceiver reads the Location
            // from its extras.
            filter.addAction("it.zalrotia.mylib.receivers.LocUpdatedIntent");
            this.registerReceiver(locReceiver, filter);
            locReceiverIsRegistered = true;
            // The poller is started only together with the receiver registration, so both are
            // stopped together in onPause.
            PollerRepeatingManager.startRepeatingLocationPoller(this);
        }

        wakeLock.acquire();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
    }

	@Override
	public void onPause() {
		super.onPause();
		// Removing the surface and clearing the static reference lets the next onResume attach a
		// fresh one.
		if (camScreen != null) {
		    FrameLayout arFrame = (FrameLayout)findViewById(R.id.ar_frame);
			arFrame.removeView(camScreen);
			camScreen = null;
		}
		
		if (locReceiverIsRegistered == true)
        {
		    this.unregisterReceiver(locReceiver);
		    locReceiverIsRegistered = false;
		    PollerRepeatingManager.stopRepeatingLocationPoller();
        }

        // Releases the lock taken in onResume.
        wakeLock.release();
	}

	@Override
	public void onSensorChanged(SensorEvent evt)
	{
		super.onSensorChanged(evt);
		// Redraws only for magnetometer and accelerometer events, the two sensors isARAvailable
		// requires; postInvalidate schedules the redraw on the UI thread.
		if (evt.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD
                || evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			augmentedView.postInvalidate();
			radAR.postInvalidate();
		}
	}

	/* Dichiarazione 'listener' per il valore di zoom da parte dell'utente */
	final private SeekBar.OnSeekBarChangeListener myZoomBarOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
	{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Recomputes the radius on every progress step, which also saves the progress, then
			// redraws the camera surface.
			updateDataOnZoom();
			camScreen.invalidate();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			updateDataOnZoom();
			camScreen.invalidate();
		}
	};

	/**
	 * Maps progress 0 to 100 to a radius in four segments of 25 steps, each interpolating with
	 * percent from 0 to 1: up to 25 it spans 0 to 2, up to 50 it spans 2 to 22, up to 75 it adds
	 * up to 40 on top of 20, above 75 it adds up to 160 on top of 40. Progress 60 gives percent
	 * 0.4 and 20 + 40 × 0.4 = 36; progress 100 gives 200. Each call also stores the progress.
	 */
	private static float calcZoomLevel(final Context context)
	{
		
		int myZoomLevel = zoomBar.getProgress();
		float myout = 0;
		float percent = 0.0f;

		if (myZoomLevel <= 25)
		{
			/* Tra 0 -> 25 il valore va da 0 a 2 */
			percent = (float)myZoomLevel / 25.0f;
			myout = ONE_PERCENT * percent;
		}
		else if (myZoomLevel > 25 && myZoomLevel <= 50)
		{
			/* Tra 25 -> 50 il valore va da 2 a 22 */
			percent = (myZoomLevel - 25.0f) / 25.0f;				
			myout = ONE_PERCENT + TEN_PERCENT * percent;
		}
		else if (myZoomLevel > 50 && myZoomLevel <= 75)
		{
			// Between 50 and 75 the value goes from 20 to 60; progress 75 gives 60.
			percent = (myZoomLevel - 50.0f) / 25.0f;
			myout = TEN_PERCENT + TWENTY_PERCENT * percent;
		}
		else
		{
			// Above 75 the value goes from 40 to 200; progress 80 gives 40 + 160 × 0.2 = 72.
			percent = (myZoomLevel - 75.0f) / 25.0f;
			myout = TWENTY_PERCENT + EIGHTY_PERCENTY * percent;
		}
		
		/* Salvo in memoria il valore iniziale dello zoom in modo da poter
		 * successivamente riproporre le stesse impostazioni per l'utente.
		 */					
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Saved under the same key read in onCreate, so the next start restores this progress.
		editor.putInt("zoom", myZoomLevel);
		// Commit the edits!
		editor.commit();
		
		return myout;
	}
	
	/*
	 *<p>
	 *   Aggiorna il testo presentato nella barra inferiore e segnalante il valore attuale dello zoom.
	 *</p>
	 */
    protected void updateDataOnZoom()
	{	    
    	// The application context is passed only to reach the preferences file.
    	float zoomLevel = calcZoomLevel(getApplicationContext());
    	
		ARData.setRadius(zoomLevel);
		ARData.setZoomLevel(FORMAT.format(zoomLevel));
		ARData.setZoomProgress(zoomBar.getProgress());
		// String.format with two decimals, so the default radius of 22 shows as 22.00 Km.
		distanceLabel.setText(new StringBuilder().append(String.format("%.2f", zoomLevel)).append(" Km").toString());
	}

	@Override
	public boolean onTouch(View view, MotionEvent me)
	{
		/* Verifico che ci sia stato un tocco da parte dell'utente sui markers */
		for (Marker marker : ARData.getMarkers())
		{
			// The first marker whose handleClick accepts the coordinates consumes the event, so
			// overlapping markers are resolved by list order.
			boolean currentClick = marker.handleClick(me.getX(), me.getY());

			if (currentClick)
			{
				// Down and move events on a marker are consumed without action; only the lift
				// calls markerTouched.
				if (me.getAction() == MotionEvent.ACTION_UP) {
					/* Solo a sollevamento proseguo con l'effettiva gestione dell'evento */
					markerTouched(marker);
				}
				
				/* Interrompo nella gestione dell'evento */
				return(true);
			}
		}
		
		// Touches away from every marker go to the activity's own touch handling.
		return(super.onTouchEvent(me));
	}

	/**
	 * Subclasses override this to react to a marker tap; the default only logs a warning.
	 */
	protected void markerTouched(Marker marker) {
		/* Implementazione di default: solo un avviso nel log */
		Log.w(TAG, "markerTouched() not implemented.");
	}

	private Boolean isARAvailable()
	{
		// AR needs a magnetometer, an accelerometer, a GPS provider and a camera that can be
		// opened; the first missing one makes the result false.
		SensorManager mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);

		/* Verifica l'effettiva presenza del sensore */
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null)
			return (false);
		else if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
			return (false);

		LocationManager myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		/* Verifica se il sensore GPS e' presente */
		if (myLocationManager.getProvider(LocationManager.GPS_PROVIDER) == null)
			return (false);

		/* Verifica il funzionamento della camera */
		Camera mCameraDevice;
		try {
		    // Opening the camera is the test: open throws when the camera is in use or unavailable
		    // and returns null without a back-facing camera; a handle that opens is released at
		    // once.
		    mCameraDevice = Camera.open();
		} catch (RuntimeException e) {
		    return (false);
		}
		if (mCameraDevice == null)
		    return (false);

		mCameraDevice.release();
		return (true);
	}

	/**
	 * onPreExecute clears ARData on the UI thread, then doInBackground fetches localization
	 * markers from SamiraDataSource and adds them off the UI thread; onPostExecute does nothing.
	 */
	private class MarkerGetterAsync extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPostExecute(Void v)
        {
        }

        @Override
        protected void onPreExecute()
        {
            ARData.purgeMarkers();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            ARData.addMarkers(SamiraDataSource.getLocalizationMarkers(getApplicationContext()));

            return null;
        }
    }
	
	/**
    *
    * Aggiorna il GPSSignalView in base all'accuratezza della posizione ricevuta.
    *
    */
    private class LocReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Missing extras or a missing location leave the indicator unchanged.
            Bundle b = intent.getExtras();

            if (b != null)
            {
                Location gpsPos = (Location) b.get("LocUpdatedIntent_Location");
                
                if (gpsPos != null)
                {
                    float myGpsAccuracyMeter = gpsPos.getAccuracy();

                    // Accuracy in metres picks the level: up to 10 good, up to 20 average, up to
                    // 40 bad, above 40 none; 15 m shows average and 55 m shows none.
                    if (myGpsAccuracyMeter <= 10)
                    {
                        signalView.setSignalType(GPSSignalView.GPSSignalType.GPS_Signal_Good);
                    }
                    else
                    {
                        if (myGpsAccuracyMeter <= 20)
                        {
                            signalView.setSignalType(GPSSignalView.GPSSignalType.GPS_Signal_Average);
                        }
                        else
                        {
                            if (myGpsAccuracyMeter <= 40)
                            {
                                signalView.setSignalType(GPSSignalView.GPSSignalType.GPS_Signal_Bad);
                            }
                            else
                            {
                                signalView.setSignalType(GPSSignalView.GPSSignalType.GPS_Signal_None);
                            }
                        }
                    }
                }
            }
        }
    }
	
	void forceARDataReload()
    {
        if (markerAGetterTask != null)
        {
            // Passing true lets the running background thread be interrupted; the new task's
            // onPreExecute purges markers again before loading.
            markerAGetterTask.cancel(true);
            markerAGetterTask = null;
        }

        markerAGetterTask = new MarkerGetterAsync();
        markerAGetterTask.execute();
    }
}

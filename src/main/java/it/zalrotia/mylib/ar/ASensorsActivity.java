/*
 * Base activity for the augmented reality screens: from onStart to onStop it listens to the
 * accelerometer, the magnetometer and GPS, and pushes the results into the shared ARData state.
 * Each sensor reading is smoothed by lowPass into gravity or geomagnetic. Once both have a value,
 * every event rebuilds the rotation matrix and stores it in ARData. The GPS fix goes to
 * ARData.setCurrentLocation. The smoothed arrays are not reset in onStop, so filtering resumes
 * from the last values after a restart.
 */
package it.zalrotia.mylib.ar;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import it.zalrotia.mylib.data.ARData;

/**
 * Base delle activity di realta' aumentata: da accelerometro e magnetometro ricava la matrice di
 * rotazione, dal GPS la posizione corrente, e li passa ad ARData. I listener sono attivi tra
 * onStart e onStop.
 */
public class ASensorsActivity extends Activity implements SensorEventListener, LocationListener {

	/** Peso di ogni nuova lettura nel filtro passa-basso dei sensori. */
	private static final float FILTER = 0.15f;
	/**
	 * Minimum time and distance between GPS updates, passed to requestLocationUpdates.
	 */
	private static final long MIN_TIME_MS = 1000;
	private static final float MIN_DISTANCE_M = 5;

	private SensorManager sensorManager = null;
	private LocationManager locationManager = null;
	private float[] gravity = null;
	private float[] geomagnetic = null;

	@Override
	public void onStart() {
		super.onStart();
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Without a GPS provider no location listener is registered and ARData keeps its previous
		// location. A null last-known fix is ignored by ARData.setCurrentLocation.
		if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
			ARData.setCurrentLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		sensorManager.unregisterListener(this);
		locationManager.removeUpdates(this);
	}

	@Override
	public void onSensorChanged(SensorEvent evt) {
		if (evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			gravity = lowPass(evt.values, gravity);
		else if (evt.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			geomagnetic = lowPass(evt.values, geomagnetic);

		// A fresh array on each event, because ARData keeps the reference it is given rather than
		// a copy; reusing one array would change the stored matrix in place.
		float[] rotation = new float[9];
		// When getRotationMatrix fails, for example near free fall, the previous matrix stays in
		// ARData.
		if (gravity != null && geomagnetic != null && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
			ARData.setRotationMatrix(rotation);
	}

	/**
	 * The first reading is copied, so the running value does not share the event's array. Later
	 * readings move it 15% toward the input in place: output 10 with input 20 becomes 10 + 0.15 ×
	 * 10 = 11.5.
	 */
	private static float[] lowPass(float[] input, float[] output) {
		if (output == null)
			return input.clone();
		for (int i = 0; i < output.length; i++)
			output[i] += FILTER * (input[i] - output[i]);
		return output;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onLocationChanged(Location location) {
		ARData.setCurrentLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}

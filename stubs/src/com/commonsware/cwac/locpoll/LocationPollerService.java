// Stand-in for com.commonsware.cwac.locpoll.LocationPollerService (CWAC LocationPoller, not served): waits on a
// PollerThread for one fix from the EXTRA_PROVIDER provider and broadcasts the EXTRA_INTENT with it under
// EXTRA_LOCATION. A new poll ends the previous one; the real library's wake lock and timeout are not rebuilt.
package com.commonsware.cwac.locpoll;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;

public class LocationPollerService extends Service {

	public static volatile PollerThread lastThread = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (lastThread != null)
			lastThread.killPost();
		String provider = intent.getStringExtra(LocationPoller.EXTRA_PROVIDER);
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(provider)) {
			lastThread = new PollerThread(locationManager, (Intent) intent.getParcelableExtra(LocationPoller.EXTRA_INTENT));
			lastThread.start();
			locationManager.requestLocationUpdates(provider, 0, 0, lastThread, lastThread.getLooper());
		}
		return START_NOT_STICKY;
	}

	public class PollerThread extends HandlerThread implements LocationListener {

		private final LocationManager locationManager;
		private final Intent target;

		PollerThread(LocationManager locationManager, Intent target) {
			super("LocationPoller");
			this.locationManager = locationManager;
			this.target = target;
		}

		@Override
		public void onLocationChanged(Location location) {
			sendBroadcast(new Intent(target).putExtra(LocationPoller.EXTRA_LOCATION, location));
			killPost();
		}

		/** Stops waiting for the fix. */
		public void killPost() {
			locationManager.removeUpdates(this);
			quit();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}

/*
 * Schedules a repeating broadcast to LocationPoller every 30 seconds. The broadcast asks for a GPS
 * fix and names LocationReceiver as the target for the result. The alarm manager and pending
 * intent live in static fields so stopRepeatingLocationPoller can cancel the same alarm, which
 * means start has to run before stop.
 */
package it.zalrotia.mylib.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;

import com.commonsware.cwac.locpoll.LocationPoller;
import com.commonsware.cwac.locpoll.LocationPollerService;

import it.zalrotia.mylib.receivers.LocationReceiver;

public class PollerRepeatingManager {
	
	private static AlarmManager alarmManager = null;
	private static PendingIntent pi = null;
	
	public static void startRepeatingLocationPoller(Context c){
		alarmManager = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);

		Intent i=new Intent(c, LocationPoller.class);
    	// LocationPoller reads these extras to learn which intent receives the result and which
    	// provider to poll.
    	i.putExtra("com.commonsware.cwac.locpoll.EXTRA_INTENT", new Intent(c, LocationReceiver.class));
    	i.putExtra("com.commonsware.cwac.locpoll.EXTRA_PROVIDER", LocationManager.GPS_PROVIDER);

    	pi = PendingIntent.getBroadcast(c, 0, i, 0);

    	// Inizia la ripetizione
    	alarmManager.setRepeating(
    			AlarmManager.ELAPSED_REALTIME_WAKEUP, 
    			SystemClock.elapsedRealtime(),
    			// 30 secondi
    			30000,
    			pi);
	}
	
	public static void stopRepeatingLocationPoller(){
		try{
			// Before any start both fields are null and this call throws. The catch swallows that,
			// so calling stop first does nothing.
			alarmManager.cancel(pi);
			
			LocationPollerService.PollerThread lastThread = LocationPollerService.lastThread;
			if(lastThread != null){
				// Also calls killPost on the poller service's last thread, when there is one.
				lastThread.killPost();
			}
		}
		catch (Exception e) {
			//NOP
		}
	}
	
}

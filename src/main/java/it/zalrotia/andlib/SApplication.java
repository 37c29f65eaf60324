/*
 * Adds common helpers to the Application: restarting through the package's launch intent, testing
 * application flags, checking whether any activity resolves an intent, and checking for an active
 * network. The theme id lives in a static field that setTheme writes and getThemeId fills lazily
 * from the package info when it is still 0.
 */
package it.zalrotia.andlib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.List;

/**
 * Estensione dell'application aggiungo dei metodi grezzi di uso comune
 * 
 */
public class SApplication extends Application {

	/**
	 * Riavvio dell'applicazione
	 */
	public void restart() {
		Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		// NEW_TASK is needed because the activity is started from the Application context rather
		// than from an activity; CLEAR_TOP removes activities above the launch activity if it is
		// already in the task.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(i);
	}

	/**
	 * @see ApplicationInfo
	 */
	public boolean hasFlag(int flag) {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			int flags = packageInfo.applicationInfo.flags;
			// Bitwise test, so a mask with several bits is true when any one of them is set: flag
			// 0x2 against flags 0x6 gives 0x2, so true.
			if ((flags & flag) != 0)
				return true;
		} catch (PackageManager.NameNotFoundException e) {
			// The lookup of the app's own package failing is only logged at debug level, and the
			// method falls through to false.
			Log.d("SApplication", "Flag not found: " + flag);
		}
		return false;
	}
	
	/**
	 * Override per memorizzarsi l'id, poi si verifichi il get
	 */
	@Override
	public void setTheme(int resid) {
		// Stored before the super call so that getThemeId returns this value without querying the
		// package info.
		themeId = resid;
		super.setTheme(resid);
	}
            
	/**
	 * @return il valore dell'id, salvato dal set o letto dal manifest
	 */
	public int getThemeId(){
		// A value of 0 means unset; if the manifest declares no theme the lookup yields 0 again
		// and is repeated on every call.
		if(themeId == 0){
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
		    	themeId = packageInfo.applicationInfo.theme;

			} catch (Exception e) {
				SLog.e("Error fetching theme id", e);
				// On failure 0 is returned and nothing is cached.
				return 0;
			}
		}
		return themeId;
	}
	
	public boolean isIntentAvailable(String action) {
		return isIntentAvailable(this, action);
	}
	public boolean isIntentAvailable(Intent intent) {
		return isIntentAvailable(this, intent);
	}

	public static boolean isIntentAvailable(Application application, String action) {
		return isIntentAvailable(application, new Intent(action));
	}

	public static boolean isIntentAvailable(Application application, Intent intent) {
		final PackageManager packageManager = application.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity accepts the intent under MATCH_DEFAULT_ONLY.
		return list.size() > 0;
	}
	
	
	/**
	 * @return true se la rete e' disponibile
	 */
	public boolean isNetworkAvailable() {
		return isNetworkAvailable(this);
	}
	
	/**
	 * @return true se la rete e' disponibile
	 */
	public static boolean isNetworkAvailable(Application application) {
		ConnectivityManager c = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = c.getActiveNetworkInfo();
		// Only checks that some network is reported as active, whatever its type.
		return wifi != null;
	}
	
	
	/**
	 * Static, so the value is shared by every instance in the process.
	 */
	private static int themeId = 0;

	
	
}

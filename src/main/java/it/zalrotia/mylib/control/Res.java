package it.zalrotia.mylib.control;

import android.app.Application;

/**
 * Looks up string resources through the application held by Profile.
 */
public class Res {

	/**
	 * Gets the resource string.
	 * 
	 * @param id
	 *            the id
	 * @return the string
	 */
	public static String getString(int id) {
		return Profile.getApp().getString(id);
	}

	/**
	 * Gets the resource string.
	 * 
	 * @param resName
	 *            the resource name
	 * @return the string, or null if no such resource exists
	 */
	public static String getString(String resName) {
		Application info = Profile.getApp();
		int resourceId = info.getResources().getIdentifier(resName, "string", info.getPackageName());
		// getIdentifier returns 0 when no string resource has this name, so null is returned
		// instead of throwing.
		return resourceId > 0 ? info.getString(resourceId) : null;
	}
}

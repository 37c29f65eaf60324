package it.zalrotia.andlib.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

/**
 * Keeps an activity from being recreated by a rotation while a task works for it.
 */
public class RotationUtils {

	/**
	 * Pins the activity to the orientation it shows now, reversed ones included.
	 */
	public static void lock(Activity activity) {
		// Rotation is relative to the device's natural orientation, so it cannot tell landscape
		// from portrait; the configuration gives that.
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Reversed: 180 or 270 in landscape, 90 or 180 in portrait (so it holds for devices
		// whose natural orientation is landscape too).
		boolean reverse = landscape ? rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270
				: rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180;
		if (landscape) {
			activity.setRequestedOrientation(reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Lets the activity rotate freely again.
	 */
	public static void unlock(Activity activity) {
		// This does not restore what was requested before lock; the system picks the orientation
		// freely again.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

}

/*
 * Builds an Intent for an activity, preferring a class with the same simple name in the running
 * app's package and otherwise using the given class.
 */
package it.zalrotia.mylib.intents;

import android.app.Activity;
import android.content.Intent;

import it.zalrotia.mylib.control.Profile;

public class IntentExtender {
		
	public static Intent build(Activity context, Class<? extends Activity> cls) {
		Class<?> targetClass;
		try {
			targetClass = Class.forName(Profile.getApp().getPackageName() + "." + cls.getSimpleName());
		} catch (ClassNotFoundException e) {
			targetClass = cls;
		}
		return new Intent(context, targetClass);
	}

}

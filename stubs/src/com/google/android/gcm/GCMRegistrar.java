// Stand-in for com.google.android.gcm.GCMRegistrar (GCM client library, not served). The push service is not
// rebuilt: register() issues the id itself, made from the sender ids and an id of this install (both kept where the
// real library keeps its id: shared preferences "com.google.android.gcm"), and getRegistrationId() returns it, ""
// before any registration.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	/**
	 * The id is stored at once and nothing is called back, unlike GCM, which registers
	 * asynchronously.
	 */
	public static void register(Context context, String... senderIds) {
		SharedPreferences prefs = prefs(context);
		String install = prefs.getString("installId", UUID.randomUUID().toString());
		prefs.edit().putString("installId", install).putString("regId", TextUtils.join(",", senderIds) + ":" + install).commit();
	}
}

// Stand-in for com.google.android.gcm.GCMRegistrar (GCM client library, not served). The push service that issues
// registration ids is not rebuilt: register() asks nothing, and getRegistrationId() returns the id kept where the real
// library keeps it (shared preferences "com.google.android.gcm", key "regId"), "" when there is none.
package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).getString("regId", "");
	}

	public static void register(Context context, String... senderIds) {
		Log.i("GCMRegistrar", "no push registration service");
	}
}

// Stand-in for com.commonsware.cwac.locpoll.LocationPoller (CWAC LocationPoller, not served): the alarm's receiver,
// which starts LocationPollerService with the same extras.
package com.commonsware.cwac.locpoll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocationPoller extends BroadcastReceiver {

	public static final String EXTRA_INTENT = "com.commonsware.cwac.locpoll.EXTRA_INTENT";
	public static final String EXTRA_PROVIDER = "com.commonsware.cwac.locpoll.EXTRA_PROVIDER";
	public static final String EXTRA_LOCATION = "com.commonsware.cwac.locpoll.EXTRA_LOCATION";

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, LocationPollerService.class).putExtras(intent));
	}
}

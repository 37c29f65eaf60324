/*
 * Handles fixes delivered by LocationPoller. Each non-null location is rebroadcast under
 * LOC_UPDATED_INTENT, then checked against the library points. When one lies within
 * PROXIMITY_METERS and no ATranslucentActivity is currently shown, the popup is started for that
 * point.
 */
package it.zalrotia.mylib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.commonsware.cwac.locpoll.LocationPoller;

import it.zalrotia.mylib.ar.ATranslucentActivity;
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.protocol.SamiraDataSource;

/**
 * Riceve le posizioni del LocationPoller: le ritrasmette come LocUpdatedIntent e, vicino a una
 * biblioteca, apre il popup di ATranslucentActivity.
 */
public class LocationReceiver extends BroadcastReceiver {

	private static final String LOC_UPDATED_INTENT = "it.zalrotia.mylib.receivers.LocUpdatedIntent";
	private static final String LOC_UPDATED_INTENT_LOCATION = "LocUpdatedIntent_Location";

	private static final int PROXIMITY_METERS = 100;

	@Override
	public void onReceive(Context context, Intent intent) {
		Location location = intent.getParcelableExtra(LocationPoller.EXTRA_LOCATION);
		// A poll that produced no fix ends here, with no rebroadcast and no popup.
		if (location == null)
			return;

		Intent updated = new Intent(LOC_UPDATED_INTENT);
		updated.putExtra(LOC_UPDATED_INTENT_LOCATION, location);
		context.sendBroadcast(updated);

		Localization loc = SamiraDataSource.getPointInProximity(context, location, PROXIMITY_METERS);
		// Skipping while shownActivities is non-empty keeps repeated polls near the same library
		// from stacking popups.
		if (loc == null || !ATranslucentActivity.shownActivities.isEmpty())
			return;

		Intent popup = new Intent(context, ATranslucentActivity.class);
		// The popup gets the point's index in Profile.getLocs(), not an id; a point missing from
		// that list would give -1.
		popup.putExtra(ATranslucentActivity.ATRACT_INTENT_EXTRA_POIUID, Profile.getLocs().indexOf(loc));
		// Required because the activity is started from a receiver's context rather than from an
		// activity.
		popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(popup);
	}
}

/*
 * Shows each localization as a map marker with a balloon, in the same way as the plain
 * localization overlay. A tap instead opens the inventory screen for the chosen location, together
 * with the document held by this overlay. Markers come from size() and createItem(i) during
 * populate(), and the tap index points back into the same list.
 */
package it.zalrotia.mylib.activities.localization;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import it.zalrotia.mylib.activities.document.ADocInventory;
import it.zalrotia.mylib.bean.BalloonItemizedOverlay;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.Localization;

import java.util.List;

public class LocOverlaysDispo extends
		BalloonItemizedOverlay<OverlayItem> {
	
	private List<Localization> locs;
	private Activity activity;
	/**
	 * Document passed unchanged to the inventory screen on every tap.
	 */
	Document doc;

	public LocOverlaysDispo(List<Localization> locs, Activity act, Drawable marker, MapView map, Document doc) {
		super(boundCenterBottom(marker), map);
		
		this.locs=locs;
		activity = act;
		this.doc = doc;
		  // Runs after locs is set, because it calls size() and createItem.
		  populate();
	}

	@Override
  protected OverlayItem createItem(int i) {
		Localization l = locs.get(i);
		GeoPoint p = new GeoPoint(l.getLatitude(), l.getLongitude());
		return new OverlayItem(p, l.getDs(), l.getVia());
  }

	public int size() {
	  return locs.size();
  }

	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		Localization l = locs.get(index);
		Intent intent = new Intent(activity, ADocInventory.class);
		intent.putExtra("loc", l.getCd());
		intent.putExtra("document", doc);
		activity.startActivity(intent);
		return true;
	}
}

/*
 * Shows each localization in the list as a map marker with a pop-up balloon, and opens that
 * entry's detail screen when its balloon is tapped. The base overlay builds the markers from
 * size() and createItem(i), and a tap reports the same index, so list order links each marker to
 * its entry.
 */
package it.zalrotia.mylib.activities.localization;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import it.zalrotia.mylib.bean.BalloonItemizedOverlay;
import it.zalrotia.mylib.bean.Localization;

import java.util.List;

public class LocOverlays extends
		BalloonItemizedOverlay<OverlayItem> {
	
	private List<Localization> locs;
	private Activity activity;

	public LocOverlays(List<Localization> locs, Activity act, Drawable marker, MapView map) {
		super(boundCenterBottom(marker), map);
		
		this.locs=locs;
		activity = act;
		  // Must come after the list is stored, since populate() reads size() and createItem.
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
		Intent intent = new Intent(activity, ALocDetail.class);
  	intent.putExtra("cd", l.getCd());
  	activity.startActivity(intent);
  	
		return true;
	}
}

// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services maps, not served): a support-v4
// Fragment whose view is an empty frame (no tiles) and whose map is ready at once.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	/**
	 * This is never null here; the Play services getMap can return null.
	 */
	public final GoogleMap getMap() {
		return map;
	}
}

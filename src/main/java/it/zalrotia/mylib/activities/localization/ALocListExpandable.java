/*
 * Shows locations grouped by system in an expandable list: the first group, titled with the tutte
 * string, holds every location, and each kept system follows with the locations its codes name.
 * prepareListData builds locsChild, keyed by group description, before the adapter is created, and
 * a child tap looks the location up there to open ALocDetail with its code. Toolbar buttons open
 * the flat ALocList search, the all-locations map when any location has coordinates, and, for the
 * BUS polo only, ALocListWebSY.
 */
package it.zalrotia.mylib.activities.localization;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.LocSystem;
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.control.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ALocListExpandable extends MSActivity {

	public static final String SEL_LOCS = "sel_locs";
	public static final String SEL_RESULT = "sel_result";
	private ExpandableListAdapter listAdapter;
	private ExpandableListView expListView;
	List<Localization> locs;
	List<LocSystem> systs;
	HashMap<String, List<Localization>> locsChild;
	List<LocSystem> listaSys = new ArrayList<>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.localization_system_list);

		locs = Profile.getLocs();
		systs = Profile.getSystems();
		// Without locations the activity ends with RESULT_CANCELED before any view is wired.
		if (locs == null || locs.isEmpty()) {
			setResult(RESULT_CANCELED);
			finish();
		} else {


			ImageButton btn = (ImageButton) findViewById(R.id.search);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ALocListExpandable.this, ALocList.class);
					startActivity(intent);
				}
			});
			if(Profile.cdPolo().equalsIgnoreCase("BUS")) {
				btn = (ImageButton) findViewById(R.id.listMapAll);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ALocListExpandable.this, ALocListWebSY.class);
						startActivity(intent);
					}
				});

			}

			ImageButton brn = (ImageButton) findViewById(R.id.locMapAll);
			for (Localization loc : locs) {
				if (loc.getLatitude() != null && loc.getLongitude() != null) {
					brn.setVisibility(View.VISIBLE);
					break;
				}
			}
			brn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ALocListExpandable.this, ALocMapViewAll2.class);
					startActivity(intent);
				}
			});

			// get the listview
			expListView = (ExpandableListView) findViewById(R.id.lvExp);
			// This must run before the adapter is built, since the adapter and the child click
			// both read locsChild.
			prepareListData();
			// The synthetic group uses the same string for code and description, so its
			// description matches the key prepareListData stored for all locations.
			LocSystem sy = new LocSystem(this.getString(R.string.tutte),this.getString(R.string.tutte));
			listaSys.clear();
			listaSys.add(sy);
			for(LocSystem system : systs) {
				// For the VIA polo, three listed system codes are skipped besides systems without
				// a code list; for other polos, only systems without a code list are left out.
				if(Profile.cdPolo().equalsIgnoreCase("VIA")) {
					if(system.getCd().equalsIgnoreCase("VIAEB_VIA_STS") || system.getCd().equalsIgnoreCase("nullEB_VIA_STS")
							|| system.getCd().equalsIgnoreCase("EB_VIA_STS") || system.getLocs() == null)
						continue;

					listaSys.add(system);
				} else {
					if(system.getLocs() != null) listaSys.add(system);
				}
			}
			listAdapter = new ExpandableListAdapter(this, listaSys, locsChild);

			// setting list adapter
			expListView.setAdapter(listAdapter);
			expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
						long id) {
					Intent intent = new Intent(ALocListExpandable.this, ALocDetail.class);
					// groupPosition indexes listaSys, whose description is the key into locsChild;
					// childPosition indexes that group's list.
					intent.putExtra("cd", locsChild.get(listaSys.get(groupPosition).getDs()).get(childPosition).getCd());
					startActivity(intent);
					return false;
				}
			});
		}
	}

	private void prepareListData() {
		locsChild = new HashMap<>();

		// Adding child data
		String allSystem = this.getString(R.string.tutte);
		locsChild.put(allSystem, locs); // Header, Child data

		for (int i = 0; i < systs.size(); i++) {
			LocSystem system = systs.get(i);
			String[] lista = system.getLocs();
			List<Localization> listaBiblio = new ArrayList<>();
			if (lista != null) {
				for (int j = 0; j < lista.length; j++) {
					String codice = lista[j];
					// Children follow the system's code order; codes compare ignoring case, and a
					// code that matches no location adds nothing.
					for (Localization loc : locs) {
						if (codice.equalsIgnoreCase(loc.getCd())) {
							listaBiblio.add(loc);
						}
					}
				}
			}
			// listaBiblio is never null, so every system gets an entry, even an empty one when
			// none of its codes match.
			if (listaBiblio != null) {
				locsChild.put(system.getDs(), listaBiblio);
			}
		}
	}
}

/*
 * Shows the facet groups of a search result as an expandable list, where tapping a facet toggles
 * it in the SearchParams passed in and closes the screen, handing the updated params back as the
 * result. onStart reads the "facetGroups" and "SEARCH_PARAMS" extras, finishes early if either is
 * missing or empty, and decides whether a leading "active facets" group is shown. The adapter maps
 * list positions onto facetGroups, shifted by one when that leading group exists, and ChildCache
 * fills each facet row from the shared params. The click handlers and the adapter share params,
 * modified and activeFacets.
 */
package it.zalrotia.mylib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.SearchParams;
import it.zalrotia.mylib.bean.SearchResult;
import it.zalrotia.mylib.control.Profile;

public class ASearchFacets extends MSActivity {
	/**
	 * Each element is cast to SearchResult.FacetGroup by the adapter and indexed by list group
	 * position, minus one when activeFacets is true.
	 */
	Parcelable[] facetGroups;
	SearchParams params;
	/**
	 * Set once a facet is toggled; the confirm button returns the params with RESULT_OK only when
	 * this is true.
	 */
	private boolean modified = false;
	/**
	 * When true, list group 0 is a section listing the facets already used in params, and every
	 * real group sits one position lower.
	 */
	private boolean activeFacets = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_facets);
	}

	@Override
	protected void onStart() {
		// Setup lives in onStart, so the adapter and listeners are rebuilt each time the activity
		// becomes visible again.
		super.onStart();
		Intent intent = getIntent();
		// Without facet groups or search params there is nothing to show, so the activity closes,
		// and each check returns before any view is wired up.
		if (intent==null || !intent.hasExtra("facetGroups")) {
			finish();
			return;
		}

		facetGroups = intent.getParcelableArrayExtra("facetGroups");
		if (facetGroups == null || facetGroups.length == 0) {
			finish();
			return;
		}

		params = (SearchParams) intent.getParcelableExtra("SEARCH_PARAMS");
		if (params == null) {
			finish();
			return;
		}

		// se sono presenti facets attive creo una sezione con tali elementi
		if(params.getActiveFacetCount()> 0 || params.getUsedFacetCount()>0) {
			activeFacets = true;
		}

		// Confirm puts the current params back into the launching intent, or answers
		// RESULT_CANCELED if no facet was toggled.
		ImageButton confirmButton = (ImageButton) findView(R.id.confirmButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				if( modified ) {
					intent.putExtra("SEARCH_PARAMS", params);
					setResult(RESULT_OK, intent);
				} else {
					setResult(RESULT_CANCELED);
				}
				ASearchFacets.this.onBackPressed();
			}
		});

		ImageButton cancelButton = (ImageButton) findView(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				ASearchFacets.this.onBackPressed();
			}
		});

		ExpandableListView list = (ExpandableListView) findView(R.id.facetContent);
		list.setAdapter(new ADFacet());
		list.setOnChildClickListener( new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The label's tag holds {groupCd, facetCd} as set by ChildCache.populate, so the
				// facet codes come from the clicked view; facetDs is the shown text, which for BIB
				// groups may be the name from Profile.
				ChildCache cache = new ChildCache(v);
				String[] tag = (String[]) cache.facetDs.getTag();
				String groupCd = tag[0];
				String facetCd = tag[1];
				String facetDs = cache.facetDs.getText().toString();
				// The count is parsed back from the row text, which populate wrote as a plain
				// decimal integer.
				int occurrences = Integer.valueOf(cache.facetOc.getText().toString());
				// The new status is the inverse of the checkbox: a checked row becomes inactive
				// and an unchecked one active.
				boolean active = cache.facetBox.isChecked() ? false : true;
				params.setStatusFacet(groupCd, facetDs, facetCd, occurrences, active);
				// Re-populate the row so its checkbox and text colour show the status just stored
				// in params.
				cache.populate(groupCd, facetDs, facetCd, occurrences);

				// modifico il colore in base all'attivita'
				if(!activeFacets || groupPosition != 0) {
					// Walk the list's current child views, counting each LinearLayout as a group
					// header, until the count equals groupPosition; e.g. for groupPosition 2 the
					// third LinearLayout child is kept. If the loop ends without a match, gView is
					// null and no colour changes.
					int gCount = -1; //cercco il gruppo di facets modificato 
					View gView = null; //contiene la view del gruppo di facets modificato [caso group active]
					for(int i=0;i<parent.getChildCount();i++) {
						gView = parent.getChildAt(i);
						if(gView instanceof LinearLayout)
							gCount++;
						if(gCount == groupPosition)
							break;
						else
							gView = null;
					}

					if(gView != null) {
						View groupDs = gView.findViewById(R.id.groupDs);
						if( params.isFacetGroupActive(groupCd) ) {
							groupDs.setBackgroundColor(getResources().getColor(R.color.LightCoral));
						} else {
							groupDs.setBackgroundColor(getResources().getColor(R.color.WhiteSmoke));
						}
					}
				}
				// Each toggle ends the screen at once and returns the updated params with
				// RESULT_OK, so one facet changes per visit.
				modified = true;

				Intent lintent = getIntent();
				lintent.putExtra("SEARCH_PARAMS", params);
				setResult(RESULT_OK, lintent);
				ASearchFacets.this.onBackPressed();
				return true;
			}
		} );

		// espando la sezione delle facets attive
		if(activeFacets)
			list.expandGroup(0);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Slide-down exit animation; confirm, cancel, facet click and doBack all close through
		// this method.
		overridePendingTransition(0, R.anim.slide_down);
	}

	@Override
	protected void onDestroy() {
		// Drops the data and clears the button listeners; the anonymous listeners hold a reference
		// to this activity.
		facetGroups = null;
		params = null;

		ImageButton confirmButton = (ImageButton) findView(R.id.confirmButton);
		confirmButton.setOnClickListener(null);

		ImageButton cancelButton = (ImageButton) findView(R.id.cancelButton);
		cancelButton.setOnClickListener(null);

		super.onDestroy();
	}

	/**
	 * Closes through onBackPressed so the slide-down animation is applied.
	 */
	public void doBack(View v) {
		onBackPressed();
	}

	/**
	 * Mantiene in cache le view delle singole facets
	 *
	 */
	private class ChildCache {
		public TextView facetDs;
		public TextView facetOc;
		public CheckBox facetBox;

		/**
		 * Looks up the three row views once; getChildView keeps the cache as the row's tag so
		 * recycled rows skip these lookups, while onChildClick builds a fresh one from the clicked
		 * view.
		 */
		public ChildCache(View view) {
			this.facetDs = (TextView) view.findViewById(R.id.facetDs);
			this.facetOc = (TextView) view.findViewById(R.id.facetOc);
			this.facetBox = (CheckBox) view.findViewById(R.id.facetBox);
		}

		/**
		 * Tags the label with {groupCd, cd} for onChildClick, sets the occurrence text, and checks
		 * the box with DimGray text when params reports the facet active, otherwise DarkGray.
		 */
		public void populate(String groupCd, String ds, String cd, int occurrences) {
			String[] tag = new String[2];
			tag[0] = groupCd;
			tag[1] = new String(cd);

			// E.g. groupCd "BIB" with a code that Profile.getLocDs resolves shows that name; any
			// other group, or an unresolved code, shows ds.
			String text = (groupCd.equals("BIB")) && (Profile.getLocDs(cd) != null) ? Profile.getLocDs(cd) : ds;
			facetDs.setText(text);
			facetDs.setTag(tag);

			facetOc.setText(""+occurrences);
			if( params.isFacetActive(groupCd, tag[1]) ) {
				facetBox.setChecked(true);
				facetDs.setTextColor(getResources().getColor(R.color.DimGray));
			} else {
				facetBox.setChecked(false);
				facetDs.setTextColor(getResources().getColor(R.color.DarkGray));
			}
		}
	}

	private class GroupCache {
		public TextView ds;

		public GroupCache(View view) {
			this.ds = (TextView) view.findViewById(R.id.groupDs);
		}
	}

	/**
	 * Groups come from facetGroups plus, when activeFacets is set, a first group whose rows are
	 * StatusFacet entries from params rather than result facets.
	 */
	private class ADFacet extends BaseExpandableListAdapter {
		private LayoutInflater inflater;

		public ADFacet() {
			inflater = LayoutInflater.from(ASearchFacets.this);
		}

		@Override
		public SearchResult.Facet getChild(int groupPosition, int childPosition) {
			// Null for the active-facets group, whose rows getChildView fills from
			// params.getStatusFacet instead.
			return (activeFacets && groupPosition == 0)?null:(SearchResult.Facet) getGroup(groupPosition).facets[childPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// The active-facets group has params.getUsedFacetCount() rows; a real group has one
			// row per facet.
			return (activeFacets && groupPosition == 0)?params.getUsedFacetCount():getGroup(groupPosition).facets.length;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ChildCache cache;
			// Row views are recycled: a new row gets its ChildCache stored as its tag, a reused
			// one reads it back.
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.facet, null);
				cache = new ChildCache(convertView);
				convertView.setTag(cache);
			} else
				cache = (ChildCache) convertView.getTag();

			if(activeFacets && groupPosition == 0) {
				SearchParams.StatusFacet af = params.getStatusFacet(childPosition);
				cache.populate(af.groupCd ,af.facetDs, af.facetCd, af.occurrences);
			} else {
				SearchResult.FacetGroup group = getGroup(groupPosition);
				SearchResult.Facet facet = getChild(groupPosition, childPosition);
				cache.populate(group.cd, facet.ds, facet.cd, facet.occurrences);
			}
			return convertView;
		}

		@Override
		public SearchResult.FacetGroup getGroup(int groupPosition) {
			// With activeFacets, position 0 yields null and position 3 reads facetGroups[2];
			// without it positions map one to one.
			return (activeFacets && groupPosition == 0)?null:(SearchResult.FacetGroup) facetGroups[(activeFacets)?groupPosition-1:groupPosition];
		}

		@Override
		public int getGroupCount() {
			// E.g. 4 facet groups give 5 list groups when activeFacets is set, 4 otherwise.
			return facetGroups.length+( (activeFacets)?1:0 );
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,	View convertView, ViewGroup parent) {
			GroupCache cache;
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.facet_group, null);
				cache = new GroupCache(convertView);
				convertView.setTag(cache);
			} else
			cache = (GroupCache) convertView.getTag();

			// The active-facets header shows a fixed title and keeps whatever background its view
			// already had; real headers turn LightCoral when params marks the group active.
			if(activeFacets && groupPosition == 0) {
				cache.ds.setText(R.string.facetActiveTitle);
			} else {
				SearchResult.FacetGroup group = getGroup(groupPosition);
				cache.ds.setText(group.ds);
				if( params.isFacetGroupActive(group.cd) ) {
					cache.ds.setBackgroundColor(getResources().getColor(R.color.LightCoral));
				} else {
					cache.ds.setBackgroundColor(getResources().getColor(R.color.WhiteSmoke));
				}
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are the positions themselves, as returned by getGroupId and getChildId.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

}

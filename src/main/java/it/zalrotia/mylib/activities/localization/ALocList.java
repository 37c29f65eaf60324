/*
 * Lists the profile's locations sorted by description, ignoring case, with a search box that
 * narrows the list and a button to the all-locations map. When the intent carries a SEL_LOCS
 * array, the list works as a multiple choice: taps toggle codes in selectedLibraries, and
 * onConfirm stores them with Preferences.setPrefLibs and returns RESULT_OK. Without that extra, a
 * tap opens ALocDetail for the chosen location. Filtering always rebuilds the adapter's rows from
 * allLocs, a copy of the prepared list, and each row is drawn through a LocBean holder, which
 * fetches thumbnails through ImageService in single mode.
 */
package it.zalrotia.mylib.activities.localization;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.control.Preferences;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.services.ImageService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class ALocList extends MSActivity {

	/**
	 * Intent extra carrying the preselected codes; its presence alone, even as an empty array,
	 * selects multiple-choice mode.
	 */
	public static final String SEL_LOCS = "sel_locs";
	public static final String SEL_RESULT = "sel_result";

	/**
	 * Wraps the list built in onCreate, which the filter empties and refills.
	 */
	private ALocAdapter adapter;

	private String[] selLocs;

	private ListView listView;

	/**
	 * Unfiltered copy kept apart from the adapter's list, because ArrayAdapter.clear empties the
	 * very list the adapter was built on.
	 */
	private List<Localization> allLocs;

	/**
	 * Codes currently ticked; created only in multiple mode, and onConfirm and the LocBean box
	 * methods read it.
	 */
	private HashSet<String> selectedLibraries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.localization_list);

		List<Localization> locs = Profile.getLocs();
		// A null or empty list ends the activity at once with RESULT_CANCELED; listView then stays
		// null, which onDestroy checks.
		if (locs == null || locs.isEmpty()) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			List<Localization> listaTemp = new ArrayList<Localization>();

			// When this profile flag is set, codes containing "$" are dropped first, so the map
			// check, the sort, the filter and the single-item jump all see the reduced list.
			if(Profile.getNoVirtualiInPreferite()) {
				for(Localization l : locs) {
					if(!l.getCd().contains("$")) listaTemp.add(l);
				}
				locs =  listaTemp;
			}


			ImageButton brn = (ImageButton) findViewById(R.id.locMapAll);

			// The map button is made visible as soon as one location has both coordinates; its
			// listener is attached either way.
			for (Localization loc : locs) {
				if (loc.getLatitude() != null && loc.getLongitude() != null) {
					brn.setVisibility(View.VISIBLE);
					break;
				}
			}

			brn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ALocList.this, ALocMapViewAll2.class);
					startActivity(intent);
				}
			});

			Collections.sort(locs, new Comparator<Localization>() {
				@Override
				public int compare(Localization l1, Localization l2) {
					return l1.getDs().compareToIgnoreCase(l2.getDs());
				}
			});

			allLocs = new ArrayList<Localization>(locs);
			adapter = new ALocAdapter(locs);
			listView = (ListView) findViewById(R.id.localization_list);
			listView.setAdapter(adapter);

			selLocs = getIntent().getStringArrayExtra(SEL_LOCS);

			// With exactly one location, its detail opens straight away on top of this list; the
			// loop only reads that one code.
			if (locs.size() == 1) {
				String cdSingola = null;
				for (int i = 0; i < locs.size(); i++) {
					cdSingola = locs.get(i).getCd();
				}
				Intent intent = new Intent(this, ALocDetail.class);
				intent.putExtra("cd", cdSingola);
				this.startActivity(intent);
			}

			if (selLocs != null) {

				ImageButton btn = (ImageButton) findView(R.id.cancelButton);
				btn.setImageResource(R.drawable.ic_delete);
				selectedLibraries = new HashSet<String>();
				Arrays.sort(selLocs);
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// A new LocBean on the tapped row reaches the same child views as the
						// cached holder, so the toggle updates that row's box and text colour at
						// once.
						LocBean lb = new LocBean(view);
						lb.invertBoxStatus(((Localization) ((ArrayAdapter<?>) listView.getAdapter()).getItem(position))
								.getCd());
					}
				});
				// Preselected codes fill the set; duplicate codes collapse into one entry.
				if (selLocs.length != 0) {
					for (int i = 0; i < selLocs.length; i++) {
						selectedLibraries.add(selLocs[i]); // populate
					}
				}
			} else { // single
				// no selLocs: single search
				ImageButton btn = (ImageButton) findView(R.id.cancelButton);
				btn.setImageResource(R.drawable.ic_pin_back);
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// Single mode hides the confirm button, leaving only the back action.
				findView(R.id.confirmButton).setVisibility(View.GONE);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Localization loc = (Localization) parent.getItemAtPosition(position);
						Intent intent = new Intent(ALocList.this, ALocDetail.class);
						intent.putExtra("cd", loc.getCd());
						startActivity(intent);
					}
				});
			}
			EditText search = (EditText) findView(R.id.search);
			search.addTextChangedListener(searchWatcher);
		}
	}

	/**
	 * Saves the ticked codes as an array in preferences and returns the launching intent as result
	 * data with RESULT_OK; the array order follows the HashSet, not the list.
	 */
	public void onConfirm(View e) {
		Preferences.setPrefLibs(selectedLibraries.toArray(new String[] {}));
		setResult(RESULT_OK, getIntent());
		onBackPressed();
	}

	/**
	 * Returns RESULT_CANCELED, so toggles made here are discarded; selections are saved only by
	 * onConfirm.
	 */
	public void onCancel(View e) {
		// reset result
		setResult(RESULT_CANCELED);
		onBackPressed();
	}

	@Override
	public void onDestroy() {
		// listView is null when onCreate finished early.
		if (listView != null) {
			listView.setAdapter(null);
			listView.setOnItemClickListener(null);
		}
		EditText search = (EditText) findView(R.id.search);
		search.removeTextChangedListener(searchWatcher);
		super.onDestroy();
	}

	public void doBack(View e) {
		onBackPressed();
	}

	private TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		// Each text change passes the whole current text to the adapter's filter, which is
		// locFilter.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			((ArrayAdapter<?>) listView.getAdapter()).getFilter().filter(s);
		}
	};

	/**
	 * Filtering always starts again from the list prepared in onCreate, so the "$" exclusion and
	 * the sort are kept when text is typed.
	 */
	private Filter locFilter = new Filter() {
		// When at least one location matches, the adapter list is emptied and refilled with the
		// matches: for example, "cen" over Centro, Nord and Decentrato leaves Centro and
		// Decentrato. With no match, the rows stay as they were and the list is only invalidated.
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			if (results.count > 0) {
				adapter.clear();
				@SuppressWarnings("unchecked")
				ArrayList<Localization> locs = (ArrayList<Localization>) results.values;
				for (Localization loc : locs) {
					adapter.add(loc);
				}
				adapter.notifyDataSetChanged();
			} else {
				adapter.notifyDataSetInvalidated();
			}
		}

		// Matching is a case-insensitive substring test, with both sides lowered under the Italian
		// locale; empty text returns allLocs itself, whose elements publishResults then copies
		// into the adapter list, leaving allLocs intact.
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			List<Localization> locs = allLocs;
			if (constraint.length() != 0) { // real filter
				List<Localization> l = new ArrayList<Localization>(locs.size());
				String filter = constraint.toString().toLowerCase(Locale.ITALIAN);
				for (Localization loc : locs) {
					String ds = loc.getDs().toLowerCase(Locale.ITALIAN);
					if (ds.indexOf(filter) >= 0) {
						l.add(loc);
					}
				}
				results.count = l.size();
				results.values = l;
			} else { // restore original
				results.count = locs.size();
				results.values = locs;
			}
			return results;
		}
	};

	private class ALocAdapter extends ArrayAdapter<Localization> implements Filterable {

		LayoutInflater inflater;

		public ALocAdapter(List<Localization> l) {
			// The resource id passed here is used only by ArrayAdapter's default getView, which
			// this class overrides.
			super(ALocList.this, R.id.localization_list, l);
			inflater = LayoutInflater.from(ALocList.this);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			LocBean locBean;
			// Rows are inflated once and keep their LocBean as tag, so recycled views skip the
			// findViewById lookups.
			if (view == null) {
				view = inflater.inflate(R.layout.localization, null);
				locBean = new LocBean(view);
				view.setTag(locBean);
			} else {
				locBean = (LocBean) view.getTag();
			}
			Localization loc = this.getItem(position);
			locBean.populateView(loc, position);
			return view;
		}

		/**
		 * Returning locFilter makes the search watcher use it instead of ArrayAdapter's built-in
		 * filter.
		 */
		@Override
		public Filter getFilter() {
			return locFilter;
		}
	}

	/**
	 * Holds one row's views; currentLocURL records which image the row currently expects, so a
	 * late download for a recycled row is dropped.
	 */
	private class LocBean {
		public ImageView img;
		public TextView ds;
		public CheckBox box;
		private String currentLocURL;

		public LocBean(View view) {
			img = (ImageView) view.findViewById(R.id.locImage);
			ds = (TextView) view.findViewById(R.id.locDs);
			box = (CheckBox) view.findViewById(R.id.locBox);
		}

		public void populateView(Localization loc, Integer position) {
			ds.setText(loc.getDs());
			ds.setTag(loc.getCd());
			// An image URL is kept only when a first entry exists, list images are enabled in the
			// profile, and the entry is not the text "null".
			currentLocURL = null;
			String[] images = loc.getImages();
			if (images != null && images.length > 0 && Profile.getLocListImages() && ! images[0].equalsIgnoreCase("null"))
				currentLocURL = images[0];
			// Multiple mode hides the picture and shows the tick from selectedLibraries; single
			// mode hides the box and may load a picture.
			if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
				// selected library
				img.setVisibility(View.GONE);
				this.setBoxStatus(loc.getCd());
			} else if (listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
				// single library
				img.setImageDrawable(null);
				// The picture is cleared first so a recycled row does not keep the previous
				// location's image while the new one loads.
				if (currentLocURL != null) {
					// download bitmap through the image service
					final String url = currentLocURL;
					Intent intent = new Intent(ALocList.this, ImageService.class);
					intent.putExtra("url", url);
					// The image is set only if the recycled row still shows the same library.
					intent.putExtra("receiver", new ResultReceiver(new Handler()) {
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							if (resultCode == RESULT_OK && url.equals(currentLocURL))
								img.setImageBitmap((Bitmap) resultData.getParcelable("bitmap"));
						}
					});
					// The service gets the URL, the receiver and a width of 70, and replies
					// through the receiver, whose Handler is created on the thread running
					// getView.
					intent.putExtra("width", 70);
					startService(intent);
				}
				box.setVisibility(View.GONE);
			}
		}

		/**
		 * Adds the code if it is absent and removes it if present, then redraws the box; tapping
		 * twice restores the first state.
		 */
		public void invertBoxStatus(String cdBib) {
			if (!selectedLibraries.contains(cdBib)) {
				selectedLibraries.add(cdBib);
			} else {
				selectedLibraries.remove(cdBib);
			}
			this.setBoxStatus(cdBib);
		}

		/**
		 * Ticked rows get DimGray text and unticked rows DarkGray, so the colour always follows
		 * the set.
		 */
		public void setBoxStatus(String cdBib) {
			if (selectedLibraries.contains(cdBib)) {
				box.setChecked(true);
				ds.setTextColor(getResources().getColor(R.color.DimGray));
			} else {
				box.setChecked(false);
				ds.setTextColor(getResources().getColor(R.color.DarkGray));
			}
		}
	}
}

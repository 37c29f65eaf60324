/*
 * Backs an expandable list in which each group is one location entry of a SuggGroup and each child
 * is one Suggestion filed under that location. Group and child rows are inflated once and then
 * recycled, with a GroupCache or ChildCache stored in the view's tag that holds the looked-up
 * widgets, so each later call only repopulates them. Tapping a removable child opens a dialog from
 * callContextMenu. That dialog either toggles the row's suggGroup section or removes the
 * suggestion through InteractorSugg. A successful removal drops the item from the shared SuggGroup
 * and refreshes the list.
 */
package it.zalrotia.mylib.adapters;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Suggestion;
import it.zalrotia.mylib.bean.readersituation.SuggGroup;
import it.zalrotia.mylib.bean.readersituation.SuggGroup.LocGroup;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.interactor.InteractorSugg;

public class DSuggestion extends BaseExpandableListAdapter {

	private MSActivity activity;
	private SuggGroup suggGroup;

	private LayoutInflater inflater;

	/**
	 * Dialog most recently opened by callContextMenu, kept in a field so the item listener built
	 * alongside it can dismiss it; each new menu replaces the reference.
	 */
	private AlertDialog alert;

	public DSuggestion(SuggGroup suggGroup, MSActivity activity) {
		this.suggGroup = suggGroup;
		this.activity = activity;
		// The inflater is fetched once here and reused for every group and child row.
		inflater = (LayoutInflater)activity.getSystemService(Service.LAYOUT_INFLATER_SERVICE);	
	}

	public int getGroupCount() {
		return suggGroup.getSize();
	}

	public LocGroup getGroup(int groupPosition) {
		// Positions index straight into the location list, so getGroupCount (SuggGroup.getSize) is
		// expected to match that list's length.
		return suggGroup.getLocs().get(groupPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupCache cache;
		// A null convertView means there is no recycled row: inflate one, build its cache and
		// store it in the tag; otherwise the cache saved earlier is reused.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sugg_localization, null);
			cache = new GroupCache(convertView);
			convertView.setTag(cache);
		} else {
			cache = (GroupCache)convertView.getTag();
		}
		LocGroup locGroup = getGroup(groupPosition);
		// Only the location code is passed; GroupCache turns it into display text through Profile.
		cache.populate(locGroup.cd);
		return convertView;
	}

	public boolean hasStableIds() {
		return true;
	}

	public int getChildrenCount(int groupPosition) {
		LocGroup locGroup = getGroup(groupPosition);
		// A null group counts as having zero children rather than failing.
		return locGroup != null? locGroup.suggs.size(): 0;
	}

	public Suggestion getChild(int groupPosition, int childPosition) {
		LocGroup locGroup = getGroup(groupPosition);
		return locGroup != null? locGroup.suggs.get(childPosition): null;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		ChildCache cache;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.suggestion, null);
			cache = new ChildCache(convertView);
			convertView.setTag(cache);
		} else {
			cache = (ChildCache)convertView.getTag();
		}

		Suggestion sugg = getChild(groupPosition, childPosition);
		// A null suggestion, which getChild returns for a null group, leaves the row's widgets
		// untouched.
		if (sugg != null) {
			cache.populate(sugg);	        	
		}

		return convertView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Builds the menu from the row's current state. When the suggestion hasMore, item 0 toggles
	 * the suggGroup section and is labelled by that section's visibility, and item 1 removes.
	 * Otherwise the only item removes. For example, with hasMore true and the section visible, the
	 * items are hide then remove, and picking index 1 removes.
	 */
	private void callContextMenu(final Suggestion sugg, final View view) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(sugg.getTitolo());

		final View group = view.findViewById(R.id.suggGroup);
		String[] items;
		if (sugg.hasMore()) {
			items = new String[2];
			if (group.getVisibility() == View.VISIBLE) {
				items[0] = activity.getString(R.string.slHideSugg);
			} else {
				items[0] = activity.getString(R.string.slVediSugg);
			}
			items[1] = activity.getString(R.string.slCancellaSugg);		
		} else {
			items = new String[1];
			items[0] = activity.getString(R.string.slCancellaSugg);
		}
		// The item count is captured so the listener can tell whether index 0 is the toggle or the
		// sole removal entry.
		final int dim = items.length;
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0 && dim > 1) {
					// Visibility is read again at click time from the same row view, so the toggle
					// reflects the current state.
					View group = view.findViewById(R.id.suggGroup);
					if (group.getVisibility() == View.VISIBLE) {
						group.setVisibility(View.GONE);
					} else {
						group.setVisibility(View.VISIBLE);						
					}
				} else {
					// The backend removal is attempted first. Only when it succeeds is the
					// suggestion taken out of the shared SuggGroup and the adapter notified. On
					// failure a toast is shown and the early return leaves the list unchanged.
					boolean result = InteractorSugg.remove(sugg, activity);
					if (!result) {
						Talk.lToast(activity, R.string.slSuggRemoveKO);
						return;
					}
					suggGroup.removeSugg(sugg);
					notifyDataSetChanged();
				}
				alert.dismiss();
			}
		});
		// The dialog is stored before it is shown so the listener above can reach it through the
		// field.
		alert = builder.create();
		alert.show();

	}

	/**
	 * Holds one suggestion row and its widgets; the row itself is kept so populate can attach or
	 * clear the click listener on it.
	 */
	private class ChildCache {
		private View view;
		private TextView titolo;
		private TextView autore;
		private TextView autoreLabel;
		private TextView editore;
		private TextView editoreLabel;
		private TextView anno;
		private TextView annoLabel;
		private TextView prezzo;
		private TextView prezzoLabel;
		private TextView data;
		private TextView dataLabel;
		private TextView notaUtente;
		private TextView notaUtenteLabel;
		private TextView  notaBibliotecario;
		private TextView  notaBibliotecarioLabel;
		private TextView dsStato;
		private TextView dsStatoLabel;

		public ChildCache(View view) {
			this.view = view;
			titolo = (TextView) view.findViewById(R.id.suggTitolo);

			autore = (TextView) view.findViewById(R.id.suggAutore);
			autoreLabel = (TextView) view.findViewById(R.id.suggAutoreLabel);

			editore = (TextView) view.findViewById(R.id.suggEditore);
			editoreLabel = (TextView) view.findViewById(R.id.suggEditoreLabel);
			
			anno = (TextView) view.findViewById(R.id.suggAnno);
			annoLabel = (TextView) view.findViewById(R.id.suggAnnoLabel);
			
			prezzo = (TextView) view.findViewById(R.id.suggPrezzo);
			prezzoLabel = (TextView) view.findViewById(R.id.suggPrezzoLabel);
			
			data = (TextView) view.findViewById(R.id.suggData);
			dataLabel = (TextView) view.findViewById(R.id.suggDataLabel);
			
			notaUtente = (TextView) view.findViewById(R.id.suggNoteUtente);
			notaUtenteLabel = (TextView) view.findViewById(R.id.suggNoteUtenteLabel);
			
			notaBibliotecario = (TextView) view.findViewById(R.id.suggNotaBibliotecario);
			notaBibliotecarioLabel = (TextView) view.findViewById(R.id.suggNotaBibliotecarioLabel);
			
			dsStato = (TextView) view.findViewById(R.id.suggStatoDS);
			dsStatoLabel = (TextView) view.findViewById(R.id.suggStatoDSLabel);
		}

		public void populate(final Suggestion sugg) {  
			// The click listener is set only for removable suggestions and is cleared otherwise.
			if (sugg.isCancellabile()) {
				// The listener captures the suggestion from this populate call, so a recycled row
				// always opens the menu for the item it currently shows; v is the tapped row,
				// whose suggGroup section the menu toggles.
				view.setOnClickListener(new View.OnClickListener() {				
					public void onClick(View v) {
						callContextMenu(sugg, v);
					}
				});
			} else {
				view.setOnClickListener(null);
			}
			// Unlike the fields below, the title is never hidden; a blank title only skips
			// setText.
			String text = sugg.getTitolo();
			if (Strings.isNotBlank(text)) {
				titolo.setText(text);
			}
			text = sugg.getAutore();
			if (Strings.isNotBlank(text)) {
				// Fields are hidden together with their labels when blank and shown again when set.
				autore.setText(text);
				autore.setVisibility(View.VISIBLE);
				autoreLabel.setVisibility(View.VISIBLE);
			} else {
				autore.setVisibility(View.GONE);
				autoreLabel.setVisibility(View.GONE);
			}
			text = sugg.getEditore();
			if (Strings.isNotBlank(text)) {
				editore.setText(text);
				editore.setVisibility(View.VISIBLE);
				editoreLabel.setVisibility(View.VISIBLE);
			} else {
				editore.setVisibility(View.GONE);
				editoreLabel.setVisibility(View.GONE);
			}
			text = sugg.getAnno();
			if (Strings.isNotBlank(text)) {
				anno.setText(text);
				anno.setVisibility(View.VISIBLE);
				annoLabel.setVisibility(View.VISIBLE);
			} else {
				anno.setVisibility(View.GONE);
				annoLabel.setVisibility(View.GONE);
			}
			text = sugg.getPrezzo();
			if (Strings.isNotBlank(text)) {
				prezzo.setText(text);
				prezzo.setVisibility(View.VISIBLE);
				prezzoLabel.setVisibility(View.VISIBLE);
			} else {
				prezzo.setVisibility(View.GONE);
				prezzoLabel.setVisibility(View.GONE);
			}
			text = sugg.getData();
			if (Strings.isNotBlank(text)) {
				data.setText(text);
				data.setVisibility(View.VISIBLE);
				dataLabel.setVisibility(View.VISIBLE);
			} else {
				data.setVisibility(View.GONE);
				dataLabel.setVisibility(View.GONE);
			}
			text = sugg.getNotaUtente();
			if (Strings.isNotBlank(text)) {
				notaUtente.setText(text);
				notaUtente.setVisibility(View.VISIBLE);
				notaUtenteLabel.setVisibility(View.VISIBLE);
			} else {
				notaUtente.setVisibility(View.GONE);
				notaUtenteLabel.setVisibility(View.GONE);
			}
			text = sugg.getNotaBibliotecario();
			if (Strings.isNotBlank(text)) {
				notaBibliotecario.setText(text);
				notaBibliotecario.setVisibility(View.VISIBLE);
				notaBibliotecarioLabel.setVisibility(View.VISIBLE);
			} else {
				notaBibliotecario.setVisibility(View.GONE);
				notaBibliotecarioLabel.setVisibility(View.GONE);
			}
			text = sugg.getDsStato();
			if (Strings.isNotBlank(text)) {
				dsStato.setText(text);
				dsStato.setVisibility(View.VISIBLE);
				dsStatoLabel.setVisibility(View.VISIBLE);
			} else {
				dsStato.setVisibility(View.GONE);
				dsStatoLabel.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Holds the single label of a location group row.
	 */
	private class GroupCache {
		public TextView typeDS;

		public GroupCache(View view) {
			typeDS = (TextView) view.findViewById(R.id.typeDS);
		}


		public void populate(String locCD) {
			// The location code is mapped to its display text by Profile before it is shown.
			String ds = Profile.getLocDs(locCD);
			typeDS.setText(ds); 
		}
	}

}

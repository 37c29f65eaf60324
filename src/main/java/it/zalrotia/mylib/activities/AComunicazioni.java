/*
 * Lists the messages held by ComunicazioniHelper and filters them by their short description as
 * the user types. onCreate starts the Profile, shows a bean kept from the previous instance, or
 * starts ComunicazioniHandler when credentials are held. onStart asks for a login, and
 * onActivityResult reloads only after a fresh login. receive() builds the list and sets up the
 * search box and a message view that clears the search when tapped. Tapping a row opens
 * AComunicazioniDetail and closes this list, and the detail screen relaunches the list when the
 * user goes back.
 */
package it.zalrotia.mylib.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.zalrotia.andlib.DataHandler;
import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.bean.CacheBean;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Comunicazioni;
import it.zalrotia.mylib.bean.ComunicazioniBean;
import it.zalrotia.mylib.control.ComunicazioniHandler;
import it.zalrotia.mylib.control.ComunicazioniHelper;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.intents.IntentExtender;
import it.zalrotia.mylib.services.ImageService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class AComunicazioni extends MSActivity implements DataHandler<ComunicazioniBean> {

	ComunicazioniAdapter adapter;
	ListView listView;
	/**
	 * Of these selection fields, only selCdType is touched in this class, reset to null when the
	 * filter message is tapped.
	 */
	String[] selCdType = null;
	String selCdBibl = null;
	Integer selIdPadre = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comunicazioni_list);

		try {
			// If the Profile cannot start, an alert is shown and the screen closes once it is
			// dismissed.
			Profile.init(getApplication());
		} catch (final Exception e) {
			SLog.e("Error starting app", e);
			Talk.alert(this, null, R.string.genericError, new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}

		// A bean kept from the previous instance across a configuration change is shown directly,
		// with no new request.
		final ComunicazioniBean comunicazioniBean = (ComunicazioniBean) getLastNonConfigurationInstance();
		if (comunicazioniBean != null) {
			receive(comunicazioniBean);
		} else if (Credentials.hold()) {
			final ComunicazioniHandler handler = new ComunicazioniHandler(this, this);
			handler.execute();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Credentials.doLogin(this);
	}

	public void onCancel(final View v) {
		onBackPressed();
	}

	@Override
	public void receive(final ComunicazioniBean comunicazioniBean) {
		// The list is read from ComunicazioniHelper with no filter, not from the argument, so the
		// helper must already be filled when receive() runs.
		final List<Comunicazioni> fComunicazioni = getFilteredComunicazioni(null);
		// A null or empty list shows an alert and sets no adapter, search listener or click
		// listener.
		if (fComunicazioni != null && !fComunicazioni.isEmpty()) {
			adapter = new ComunicazioniAdapter(fComunicazioni);
			listView = (ListView) findView(R.id.listView);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					final Comunicazioni comunicazioni = (Comunicazioni) parent.getItemAtPosition(position);

				    Intent intent = IntentExtender.build(AComunicazioni.this, AComunicazioniDetail.class);
				    intent.putExtra("comunicazioni", comunicazioni);
				    startActivity(intent);
				    // The list closes itself here; the detail screen's back handling starts a
				    // fresh list.
				    finish();
				}
			});

			final EditText search = (EditText) findView(R.id.search);
			search.addTextChangedListener(searchWatcher);

			final TextView message = (TextView) findView(R.id.message);
			message.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Tapping the message resets the type selection, empties the search box and
					// reruns the filter with no constraint, which shows every item again.
					selCdType = null;
					search.setText(null);
					((ArrayAdapter<?>)listView.getAdapter()).getFilter().filter(null);
					v.setVisibility(View.GONE);
				}
			});
		} else {
			Talk.alert(this, R.string.comunicazioniEmpty);
		}
	}

	@Override
	public void cancel(final Exception cause) {
		Talk.alert(this, null, R.string.newsEmpty, new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results that scanAction handles stop here and are not treated as login results.
		if (scanAction(requestCode, resultCode, data, this)) return;
		switch (requestCode) {
		case REQUEST_LOGIN:
			if (resultCode != RESULT_OK) {
				finish();
			} else if (data == null || !data.getBooleanExtra(Credentials.ALREADY_LOGGED_IN, false)) {
				new ComunicazioniHandler(this, this).execute();
			}
			break;
		}
	}

	/**
	 * Runs the filter again on each text change. It is attached only in receive(), after the list
	 * has its adapter, so getAdapter() is not null when it fires.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			((ArrayAdapter<?>)listView.getAdapter()).getFilter().filter(s);
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		@Override
		public void afterTextChanged(final Editable s) {
		}
	};


	@Override
	protected void onDestroy() {
		// Detaches the watcher and the row click listener so they no longer call back into this
		// destroyed activity.
		final EditText search = (EditText) findView(R.id.search);
		search.removeTextChangedListener(searchWatcher);
		if (listView != null)
			listView.setOnItemClickListener(null);
		super.onDestroy();
	}

	private class ComunicazioniAdapter extends ArrayAdapter<Comunicazioni> implements Filterable {

		LayoutInflater inflater = LayoutInflater.from(AComunicazioni.this);

		public ComunicazioniAdapter(final List<Comunicazioni> news) {
			// Copies the list because ArrayAdapter's clear and add change its backing list;
			// without the copy, filtering would empty the helper's list.
			super(AComunicazioni.this, R.id.addToList, new ArrayList<Comunicazioni>(news));
		}

		@Override
		public View getView(final int position, final View cnv, final ViewGroup parent) {
			LICache testata;
			View convertView = cnv;
			// Each new row view gets one LICache stored in its tag, so recycled rows reuse their
			// view lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.comunicazioni_list_item, null);
				testata = new LICache(convertView);
				convertView.setTag(testata);
			} else {
				testata = (LICache) convertView.getTag();
			}
			final Comunicazioni comunicazioni = getItem(position);
			testata.populate(comunicazioni, position);
			return convertView;
		}

		@Override
		public Filter getFilter() {
			return comunicazioniTypeFilter;
		}
	}

	/**
	 * Matches short descriptions without regard to case: for example "BIBLIO" becomes "biblio" and
	 * keeps a title such as "Orari biblioteca". A null constraint keeps every item, and an empty
	 * one matches all titles too. A null helper list returns null.
	 */
	private List<Comunicazioni> getFilteredComunicazioni(final CharSequence constraint) {
			final List<Comunicazioni> comunicazioni = ComunicazioniHelper.getComunicazioni();
			if (comunicazioni != null) {
				final List<Comunicazioni> list = new ArrayList<Comunicazioni>(comunicazioni.size());
				String filter = constraint != null ? constraint.toString() : null;
				if (Strings.isNotBlank(filter)) filter = filter.toLowerCase(Locale.ITALY);
				for (Comunicazioni c : comunicazioni) {
					final String titolo = c.getDsBreve().toLowerCase(Locale.ITALY);
					if (filter == null || StringUtils.containsIgnoreCase(titolo, filter))
						list.add(c);
				}
				return list;
			}
			return null;
	}

	/**
	 * Android runs performFiltering on a worker thread and publishResults on the UI thread, so the
	 * adapter is changed only in publishResults.
	 */
	private Filter comunicazioniTypeFilter = new Filter() {

		@Override
		protected void publishResults(final CharSequence constraint, final FilterResults results) {
			// The adapter is rebuilt from the new results each time; with zero results it is left
			// empty and marked invalid.
			adapter.clear();
			if (results.count > 0) {
				@SuppressWarnings("unchecked")
				final List<Comunicazioni> lComunicazioni = (ArrayList<Comunicazioni>) results.values;
				for (Comunicazioni comunicazioni : lComunicazioni) {
					adapter.add(comunicazioni);
				}
				adapter.notifyDataSetChanged();
			} else {
				adapter.notifyDataSetInvalidated();
			}
		}

		@Override
		protected FilterResults performFiltering(final CharSequence constraint) {
			final List<Comunicazioni> lComunicazioni = getFilteredComunicazioni(constraint);
			// The message view is shown whenever the constraint is not blank. It is posted to the
			// list view because this method does not run on the UI thread.
			final Boolean showMessage = Strings.isNotBlank(constraint) ? true : false;
			listView.post(new Runnable() {
				@Override
				public void run() {
					final TextView message = (TextView) findView(R.id.message);
					if (showMessage) {
						message.setVisibility(View.VISIBLE);
					} else {
						message.setVisibility(View.GONE);
					}
				}
			});
			final FilterResults results = new FilterResults();
			results.count = lComunicazioni.size();
			results.values = lComunicazioni;
			return results;
		}
	};

	/**
	 * Binds one message to a row layout. It is static and public so that AComunicazioniDetail can
	 * reuse it for its header. The field initializers run after the CacheBean constructor, so
	 * findView can search the view passed to it.
	 */
	public static class LICache extends CacheBean<Comunicazioni> {
		View calendario = findView(R.id.calendario);
		TextView mese = (TextView) findView(R.id.mese);
		TextView giorno = (TextView) findView(R.id.giorno);
		ImageView pallino = (ImageView) findView(R.id.pallino);
		TextView titolo = (TextView) findView(R.id.titolo);
		TextView riepilogo = (TextView) findView(R.id.riepilogo);
		LICache(final View view) {
			super(view);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPopulate(final View view, final Comunicazioni comunicazioni, final Object[] params) {
			setKey(comunicazioni.getDsBreve());
			final Context context = view.getContext();
			calendario.setVisibility(View.GONE);
	        // The calendar badge shows only when a send date is present; for example 5 March shows
	        // "mar" and "5" in the Italian locale.
	        if (comunicazioni.getDtInvio() != null) {
	            final Date data = comunicazioni.getDtInvio();
	            mese.setText(new SimpleDateFormat("MMM", Locale.ITALY).format(data));
	            giorno.setText(new SimpleDateFormat("d", Locale.ITALY).format(data));
	            calendario.setVisibility(View.VISIBLE);
	        }

			// Call to image service
			final Intent payload = new Intent(context, ImageService.class);
			// The service gets this cache's receiver and a width of 30; its replies come back
			// through onReceive and onReceiveFailure.
			payload.putExtra("receiver", getReceiver());
			payload.putExtra("width", 30);
			context.startService(payload);
	        // The dot shows only for push messages whose state is "N" in any case, while bold text
	        // below requires exactly "N".
	        if (comunicazioni.flPush() && comunicazioni.getDsStato().equalsIgnoreCase("N"))
	        	pallino.setVisibility(View.VISIBLE);
	        else
	        	pallino.setVisibility(View.GONE);
			titolo.setText(comunicazioni.getDsBreve());
			if(comunicazioni.getDsStato().equals("N"))
				titolo.setTypeface(null, Typeface.BOLD);
			else
				titolo.setTypeface(null, Typeface.NORMAL);
			// The summary line is always hidden in this layout.
			riepilogo.setVisibility(View.GONE);
		}

		@Override
		public void onReceive(final View view, final Bundle resultData) {
		}

		@Override
		public void onReceiveFailure(final View view) {
		}
	}

    /**
     * Bound to the back control in the layout; it behaves like the system back key.
     */
    public void doBack(final View v) {
		onBackPressed();
    }

}

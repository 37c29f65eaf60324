/*
 * Runs a document search from a search intent on a background AsyncTask, lists the resulting
 * documents, and lets the user open a document, star it into a list from a context menu, or refine
 * the search in the facet and advanced screens. status pairs the last result with the params that
 * produced it, and is retained across configuration changes so a rotation rebuilds the list
 * without searching again. The refinement screens return new SearchParams to onActivityResult,
 * which starts a fresh SearchTask; a task with documents replaces status and repopulates the list.
 */
package it.zalrotia.mylib.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.RotationUtils;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.document.ADocSummary;
import it.zalrotia.mylib.adapters.DDocument;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.SearchBean;
import it.zalrotia.mylib.bean.SearchFilter;
import it.zalrotia.mylib.bean.SearchParams;
import it.zalrotia.mylib.bean.SearchResult;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Preferences;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Searcher;
import it.zalrotia.mylib.control.SuggestionProvider;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.interactor.Interactor;
import it.zalrotia.mylib.intents.IntentExtender;
import it.zalrotia.mylib.interfaces.WSConstants;
import it.zalrotia.mylib.services.CoverService;
import it.zalrotia.mylib.util.Network;
import it.zalrotia.mylib.util.Signature;
import it.zalrotia.mylib.view.StarSwitch;

import org.json.JSONObject;

public class ASearchResult extends MSActivity {
	protected ListView listView;
	/**
	 * Null until a search returns documents; the alert callbacks use that to finish the activity
	 * only when no earlier result is showing.
	 */
	private SearchBean status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		// A retained instance means a configuration change, so the earlier result is reused and
		// neither the tracking nor the search is repeated.
		status = (SearchBean) getLastNonConfigurationInstance();
		if (status != null) {
			populate();
		} else {
			Profile.getApp().trackPageView("/Ricerca");
			Profile.getApp().trackEvent("app", "search", "ricerca");
			handleSearch( getIntent() );
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so later getIntent calls see the new search.
		setIntent(intent);
		handleSearch(intent);
	}

	@Override
	protected void onRestart() {
		// Redraws the existing rows when the activity comes back to the foreground.
		DDocument adapter = listView != null ? (DDocument) listView.getAdapter() : null;
		// Può succedere di tornare all'activity con una ricerca ancora in corso. In questo caso
		// adapter sarà nullo per cui evito il lancio di una NullPointerException
		if(adapter != null)
			adapter.notifyDataSetChanged();
		super.onRestart();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands status to the next instance; null when no search has completed yet.
		return status != null ? status : null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// scanAction from the base activity gets the first chance at every result; search params
		// are looked for only when it returns false.
		if (scanAction(requestCode, resultCode, intent, this)) return;
		if (intent != null && intent.hasExtra("SEARCH_PARAMS")) {
			// The facet and advanced screens both use request code 0, so their results are told
			// apart only by the SEARCH_PARAMS extra; a cancelled screen leaves the current list as
			// it is.
			if (resultCode != RESULT_CANCELED) {
				SearchParams params = (SearchParams) intent.getParcelableExtra("SEARCH_PARAMS");
				new SearchTask().execute(params); // invio la richiesta con i parametri modificati
			}
		}
	}

	/**
	 * Esegue la ricerca in background
	 *
	 */
	private class SearchTask extends AsyncTask<SearchParams, Void, SearchResult> {
		/**
		 * params keeps the request so onPostExecute can store it in status with the result.
		 */
		private Dialog dialog;
		private SearchParams params;

		@Override
		protected void onPreExecute() {
			// The network check only decides whether the connection alert is shown; the lock and
			// progress dialog below run either way.
			if(!Network.checkStatusWithDialog(ASearchResult.this)) {
				Talk.alert( ASearchResult.this, null, R.string.connectionError, new Runnable() {
					@Override
					public void run() {
						// finisco l'attivita solo se non sono gia tornato ad una situazione precedente
						if (ASearchResult.this.status == null)
							ASearchResult.this.finish();						
					}
				});
			}

			// Unlocked in onCancelled or after a result with documents.
			RotationUtils.lock(ASearchResult.this);
			// The dialog can be cancelled by the user, which cancels the task with interruption
			// and, through onCancelled, closes the activity.
			dialog = ProgressDialog.show(ASearchResult.this, "", getString(R.string.searchWait), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					SearchTask.this.cancel(true);
				}
			});
		}

		@Override
		protected SearchResult doInBackground(SearchParams... searchParams) {
			SearchResult result;
			// No params means nothing to search, so the task cancels itself.
			if( searchParams == null || searchParams.length == 0 ) {
				cancel(true);
				result = null;
			} else {
				params = searchParams[0];
				if (isCancelled()) // l'attivita e' stata cancellata
					result = null;
				else {
					SLog.d("Query: "+ params.getQuery());
					SLog.d("Field: "+ params.getField());
					SLog.d("Sorting: "+ params.getSorting());

					// effettuo la ricerca in base ai parametri attuali
					if( Profile.isModActive( Profile.Module.BIBLIOMULTIPLE ) && Credentials.hold() ) {
						// The query is built in a fixed order: field prefix, query text, active
						// facets, result filter, server modifier, library clause; e.g. an ISBN
						// field, query 123, active facet AU/abc and libraries L1, L2 give ISBN:123
						// AND AU:"abc" AND (BIB:L1 OR BIB:L2).
						Uri.Builder par = new Uri.Builder();					

						// creo la query di ricerca con i vari parametri
						StringBuilder sb = new StringBuilder();

						// controllo se la modalita e un ISBN
						if(params.isISBN(params.getField()))
							sb.append("ISBN:");

						// controllo se la modalita e' generica
						if(params.getField() == null)
							sb.append("LIBERA:");

						// aggiungo la query di ricerca
						sb.append(params.getQuery());

						// aggiungo le facets attive
						if (params.getActiveFacetCount() > 0) {
							for(SearchParams.StatusFacet af : params.getFacets()) {
								if(af.isActive()) {
									sb.append(" AND ");
									sb.append(af.groupCd);
									sb.append(":\"");
									sb.append(af.facetCd);
									sb.append("\"");
								}
							}
						}

						// se presente, aggiungo il filtro dei risultati della ricerca
						SearchFilter filter = params.getSearchFilter();
						if(filter != null && !filter.isEmpty()) {
							sb.append(" AND ");
							sb.append(filter.getQuery());
						}

						// se presente, aggiungo il filtro offerto dal server
						String queryMod = Profile.serverQueryMod();
						if( queryMod != null) {
							// A space is added only when the modifier lacks a leading one, keeping
							// it apart from the text before it.
							sb.append( ( queryMod.startsWith(" ") )?"":" " );
							sb.append(queryMod);
						}

						// se presente, aggiungo il filtro librerie
						String[] libs;
						// Libraries set in params take precedence; the preferred libraries apply
						// only when params has none and asks to filter by them.
						if(params.getLibraries() == null && params.getFilterByPrefLibs())
							libs = Preferences.getPrefLibs();
						else
							libs = params.getLibraries();
						if(libs != null && libs.length > 0) {
							sb.append(" AND (");
							for(int i=0;i<libs.length;i++) {
								// The first library is written as BIB:x, each later one as OR
								// BIB:x, inside one parenthesised clause.
								if(i == 0)
									sb.append("BIB:").append(libs[i]);
								else
									sb.append(" OR BIB:").append(libs[i]);
							}
							sb.append(")");
						}

						// aggiungo i parametri
						par.appendQueryParameter("ac", "search");
						par.appendQueryParameter("af", "S");
						par.appendQueryParameter("mr", String.valueOf(params.getMaxRes()));
						par.appendQueryParameter("q", sb.toString());
						par.appendQueryParameter("af", ( Profile.isModActive( Profile.Module.FACCETTE ) )?"S":"N" );
						// getSorting is used as an index into WSConstants.SORT, so it must fall
						// within that array.
						par.appendQueryParameter("o", WSConstants.SORT[ params.getSorting() ]);

						// contatto il WebService
						String signature = Signature.sign("SIGNATURE_KEY_PLACEHOLDER", sb.toString());
						par.appendQueryParameter("s", signature);
						// If Credentials.get(par) fails, the task returns null, which
						// onPostExecute reports with the dlError message.
						if( !Credentials.get(par) )
							return null;
						else {
							JSONObject jResponse = Interactor.getCredentialSSL(par);
							try {
								// If parsing fails, execution falls through to the traditional
								// Searcher.search path.
								return new SearchResult(jResponse);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} // altrimenti uso la modalita tradizionale
					result = Searcher.search(params);
				}
			}
			return result;
		}

		@Override
		protected void onCancelled() {
			// A cancelled search, from the dialog or from missing params, closes the activity.
			if (dialog != null && dialog.isShowing()) {
				SLog.d("Cancelled");
				dialog.dismiss();
			}
			RotationUtils.unlock(ASearchResult.this);
			ASearchResult.this.finish();
		}

		@Override
		protected void onPostExecute(SearchResult docs) {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();

			// msgId stays 0 only for a non-null result with documents; a null result maps to
			// dlError and an empty one to dlNoResults.
			int msgId = 0;
			if( docs == null )
				msgId = R.string.dlError;
			else if( docs.size() == 0 )
				msgId = R.string.dlNoResults;				

			if(msgId > 0) {
				Talk.alert(ASearchResult.this, null, msgId, new Runnable() {
					@Override
					public void run() {
						// finisco l'attivita solo se non sono gia tornato ad una situazione precedente
						if (ASearchResult.this.status == null)
							ASearchResult.this.finish();						
					}
				} );
			} else {
				// Cached covers are cleared before a new result is shown.
				CoverService.cleanCache( ASearchResult.this );
				// The new result replaces status together with its params, so a later rotation or
				// refinement starts from this search.
				status = new SearchBean(docs, params);
				populate();
				RotationUtils.unlock(ASearchResult.this);
			}
		}
	}

	private void handleSearch(Intent intent) {
		// Only ACTION_SEARCH intents run a search; a blank query shows a toast and closes, and any
		// other action opens the search UI instead.
		SearchParams params = new SearchParams(intent);  
		if ( Intent.ACTION_SEARCH.equals( intent.getAction() ) ) {
			String query = params.getQuery();
			if ( Strings.isBlank(query) ) {
				Toast toast = Toast.makeText(this, R.string.searchInputNoText, Toast.LENGTH_SHORT);
				toast.show();
				finish();
			} else
				new SearchTask().execute(params); // effettuo la ricerca
		} else
			onSearchRequested();
	}

	private void populate() {
		if( status != null )
			populate(status.documents, status.params);
	}

	private void populate(SearchResult docs, SearchParams params) {
		SLog.d("populating list");
		String key = params.getQuery();
		// A non-blank query is saved to recent suggestions and shown in the title after the
		// dlHaiCercato string, but only when the SEARCH module is on.
		if( Strings.isNotBlank(key) ) {
			if( Profile.isModActive( Profile.Module.SEARCH ) ) {
				// salvo i parametri della ricerca in cache
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SuggestionProvider.getAuthority(this), 1);
				suggestions.saveRecentQuery(key, null);
				key = new StringBuilder(getString(R.string.dlHaiCercato)).append(" ").append(params.getQuery()).toString();
				setTitle(key);
			}
		}

		// controllo se sui risultati sono presenti facets
		ImageButton facetButton = (ImageButton) findView(R.id.facetButton);
		// These buttons are only ever hidden here, never made visible again.
		if( !Profile.isModActive( Profile.Module.FACCETTE ) || docs.facetSize() == 0)
			facetButton.setVisibility(View.GONE);

		// controllo se il sorting e' abilitato
		ImageButton sortButton = (ImageButton) findView(R.id.sortButton);
		if( !Profile.isModActive( Profile.Module.SORTING ) )
			sortButton.setVisibility(View.GONE);

		// listView is assigned only here, so it stays null until the first result is shown, which
		// onRestart and onDestroy allow for.
		listView = (ListView) findViewById(R.id.listView);
		DDocument adapter = new DDocument(this, docs);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int index, long id) {
				Adapter adapter = listView.getAdapter();
				Document doc = (Document) adapter.getItem(index);

				if (doc != null) {
					Intent intent = IntentExtender.build(ASearchResult.this, ADocSummary.class);
					intent.putExtra("document", doc);
					intent.putExtra("position", index);
					startActivity(intent);
				}
			}
		});
		registerForContextMenu(listView);
	}

	public void doFacet(View v) {
		Intent intent = new Intent(this, ASearchFacets.class);
		// Sends the current facet groups and params; ASearchFacets answers in onActivityResult.
		intent.putExtra("facetGroups", status.documents.getFacets());
		intent.putExtra("SEARCH_PARAMS", status.params);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.slide_up, 0);
	}

	public void doAdvanced(View v) {
		Intent intent = new Intent(this, ASearchAdvanced.class);
		// Sends the current params so the advanced screen can edit them; its answer also arrives
		// in onActivityResult.
		intent.putExtra("SEARCH_PARAMS", status.params);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.slide_up, 0);		
	}

	public void doSearch(View v) {
		onSearchRequested();
	}

	public void doBack(View v) {
		onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.document_list, menu);
		ContextMenu.ContextMenuInfo cMenuInfo = menuInfo;
		// The long-pressed row's position picks the document for the header, and the row's star
		// decides whether add or remove stays in the menu.
		Document doc = (Document) listView.getAdapter().getItem(((AdapterView.AdapterContextMenuInfo) cMenuInfo).position);
		menu.setHeaderTitle(doc.getTitle());
		StarSwitch star = (StarSwitch) ((AdapterView.AdapterContextMenuInfo) cMenuInfo).targetView.findViewById(R.id.dlStar);
		if(star.isChecked())
			menu.removeItem(R.id.addToList);
		else
			menu.removeItem(R.id.removeFromList);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		AdapterView.AdapterContextMenuInfo cMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ListAdapter adapter = listView.getAdapter();
		Document doc = (Document) adapter.getItem(cMenuInfo.position);
		View v = cMenuInfo.targetView;
		if (v != null) {
			Toast toast = null;
			StarSwitch star = (StarSwitch) v.findViewById(R.id.dlStar);
			// The star flips only when helper reports the list change succeeded, keeping it in
			// step with the list.
			if (item.getItemId() == R.id.addToList) {
				if (helper.addToList(doc, true)) {
					toast = Toast.makeText(this, R.string.lists_added, Toast.LENGTH_SHORT);
					star.toggle();
				}
			} else if (item.getItemId() == R.id.removeFromList) {
				if (helper.removeFromList(doc, true)) {
					toast = Toast.makeText(this, R.string.lists_removed, Toast.LENGTH_SHORT);
					star.toggle();
				}
			} else if (item.getItemId() == R.id.detail) {
				Intent intent = IntentExtender.build(this, ADocSummary.class);
				intent.putExtra("document", doc);
				startActivity(intent);
			} else
				return super.onContextItemSelected(item);
			if (toast != null)
				toast.show();
			handled = true;
		}
		// False when the menu info has no target row.
		return handled;
	}

	@Override
	public void onDestroy() {
		// Detaches the adapter so the list no longer holds the search result.
		if (listView != null)
			listView.setAdapter(null);
		super.onDestroy();
	}
}

/*
 * Shows the user's bibliography lists. On create, a background task asks the server for them with
 * the session credentials, falls back to a cached copy when the reply gives nothing usable, and
 * fills the list view with the result. The cache has two levels held through the application
 * object: an in-memory JSONArray and a Kryo-serialized file named biblioMultiple in the cache
 * directory. store writes both; retrieve reads memory first, then the file. Tapping a row opens
 * ABiblioMultipleLista with that row's fields as extras and closes this screen.
 */
package it.zalrotia.mylib.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.RotationUtils;
import it.zalrotia.andlib.util.Streams;
import it.zalrotia.andlib.util.Timer;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.adapters.DBiblioMultiple;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.base.MSApplication;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.interactor.Interactor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ABiblioMultiple extends MSActivity {
	
	/**
	 * Assigned only when a non-empty result arrives; until then the list view has no adapter.
	 */
	DBiblioMultiple jSONAdapter;
	private ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bibliomultiple);
		listView = findView(R.id.listView);
		
		Profile.getApp().trackPageView("/Bibliografia");
		
		/* Se l'utente ha effettuato il login eseguo la query sulla bibliografia */
		if (Credentials.hold()) {
			// Without held credentials no task runs, so the screen stays with an empty list and no
			// message.
			new BibliografieTask().execute();
		}	
	}

	/*
	 * 
	 * GESTIONE DELLA CACHE
	 * 
	 * */
	
	private JSONArray retrieve(boolean testOnly) {
		
		final Timer t = new Timer(true);
		
		JSONArray biblioMultiple = null;
		
		MSApplication app = Profile.getApp();
		
		/* Se biblioMultiple e' corrente lo recupero di lato applicativo */
		if (null != app.biblioMultiple) {
			// Once a load or a store has filled the memory copy, the file is not read again while
			// the application object lives.
			biblioMultiple = app.biblioMultiple;
		} else {
			File file = new File(app.getCacheDir(), "biblioMultiple");
			if (!file.isFile()) {
				// Non esiste: sorry
			} else {
				// With testOnly the file is only checked for existence: an empty JSONArray is
				// returned so a caller can tell "cache present" apart from null without paying for
				// deserialization.
				if (testOnly) {
					biblioMultiple = new JSONArray();
				} else {
					SLog.d("Retrieving bibliomultiple from disk");
					
					FileInputStream in = null;
					Kryo kryo = new Kryo();
					
					try {
						in = new FileInputStream(file);
						Input input = new Input(in);
						// The memory copy is set only after a successful read, so an unreadable
						// file leaves it null and this method returns null.
						biblioMultiple = kryo.readObject(input, JSONArray.class);
						input.close();
						
						app.biblioMultiple = biblioMultiple;
					} catch (FileNotFoundException ex) {
						SLog.d("BiblioMultiple cache not present");
					} catch (Exception ex) {
						SLog.d("Error retrieving biblioMultiple", ex);
					} finally {
						Streams.close(in);
						SLog.d(t.getTimeISO());
					}
				}			
			}
		}
			
		// Null means neither memory nor a readable file held the lists.
		return biblioMultiple;
		
	}
	
	/**
	 * Memory is updated before anything touches the disk, so it holds the new lists even if
	 * writing the file fails.
	 */
	private void store(JSONArray result) {
		
		final Timer t = new Timer(true);
		
		MSApplication app = Profile.getApp();
		
		/* Applicazione: conservo le bibliografie recuperate in memoria */
		app.biblioMultiple = result;
		
		File file = new File(app.getCacheDir(), "biblioMultiple");
		
		// The old file is removed before writing; if it cannot be deleted, the RuntimeException is
		// thrown on the task's background thread and nothing is written.
		if (file.isFile() && !file.delete()) {
			throw new RuntimeException("Cannot delete biblioMultiple file");
		}
		
		SLog.d("Storing biblioMultiple to disk");
		
		FileOutputStream out = null;
		Kryo kryo = new Kryo();
		
		try {
			out = new FileOutputStream(file);
			Output output = new Output(out);
			kryo.writeObject(output, result);
			output.close();
		} catch (Exception ex) {
			// Write errors are only logged, so the caller never learns the file copy is missing or
			// partial.
			SLog.e("Error storing biblioMultiple bean", ex);
		} finally {
			Streams.close(out);
			SLog.d(t.getTimeISO());
		}
		
	}
	
	/*
	 * 
	 * RECUPERO DEI RECORD DELLA BIBLIOGRAFIA PROPOSTA
	 * 
	 * */
	private class BibliografieTask extends AsyncTask<Void, Void, JSONArray> {
		
		/**
		 * Created in onPreExecute and dismissed in onPostExecute or onCancelled.
		 */
		Dialog dialog;
				
		@Override
		protected void onPreExecute() {
			// Rotation stays locked while the progress dialog shows and is released in
			// onPostExecute.
			RotationUtils.lock(ABiblioMultiple.this);
			/* Progress dialog */
			dialog = ProgressDialog.show(ABiblioMultiple.this, "", getString(R.string.slWait), true);
		}

		@Override
		protected JSONArray doInBackground(Void... arg) {
			
			// Shared preferences
			
			SharedPreferences prefs = Profile.getSession();
			// The check time is saved on every run, before the request, so it changes even when
			// the request fails.
			prefs.edit().putLong("bibliomulti_last_check", new Date().getTime()).commit();
			
			// GET
			
			JSONArray result = null;
			
			/* Creo l'url per la chiamata */
			Uri.Builder par = new Uri.Builder();
			par.appendQueryParameter("ac", "getBib2");
			par.appendQueryParameter("bb", "");
			
			// Credentials.get adds the login parameters and returns false when it cannot; then no
			// request is made, result stays null and onPostExecute shows no-results and closes the
			// screen.
			if (Credentials.get(par)) {
				
				JSONObject jResponse = Interactor.getNewSSL(par);
				
				if (null == jResponse) {
					result = retrieve(false);
				} else {
					try {
						// A reply that serializes as "{}" carries no lists, so the cached copy is
						// used instead.
						if (null == jResponse || jResponse.toString().equalsIgnoreCase("{}") || jResponse.toString().isEmpty()) {						
							result = retrieve(false);
							return result;
						} else {
							// A reply without a "liste" array throws here and goes to the catch
							// below, which also falls back to the cache.
							result = jResponse.getJSONArray("liste");
						}						
					
					} catch (JSONException e) {
						e.printStackTrace();
						SLog.e("Error fetching news bean", e);
						result = retrieve(false);
						return result;
					}
	
					Response response = Response.get(jResponse);
					
					// On a KO reply the array already parsed from "liste" is discarded in favour
					// of the cached copy.
					if (response instanceof KOResponse) {
						
						/* JSON KO */
						SLog.e("JSON Error " + response.getReturnCode());
						result = retrieve(false);
					} else {
						
						/* JSON OK */
						if (null != result) {
							// Only an OK reply with a list updates the cache and last_update. A
							// null reply or a KO reply falls back to the cache and leaves
							// last_update unchanged.
							store(result);
							prefs.edit().putLong("bibliomulti_last_update", new Date().getTime()).commit();
						}
						
					}
				}
				
			}
						
			return result;
			
		}
		
		@Override
		protected void onCancelled() {
			if (null != dialog) {
				dialog.dismiss();
			}
		}
		
		@Override
		protected void onPostExecute(final JSONArray result) {
			
			/* Cancello il progress dialog */
			dialog.dismiss();
			
			RotationUtils.unlock(ABiblioMultiple.this);
			
			// A null result means neither the server nor the cache gave lists, so the screen
			// closes after the toast.
			if (null == result) {
				
				/* Toast: Nessun risultato */
				Talk.lToast(ABiblioMultiple.this, R.string.lsNoResults);
			
				finish();
					
			} else {
				
				if (null == listView) {
					listView = (ListView) findViewById(R.id.listView);
				}
												
				/* Verifico che nella lista ci siano gli items della lista bibliografie */
				if (result.length() > 0) {
					
					/* Creo l'adapter che si occupa di generare la lista */
					jSONAdapter = new DBiblioMultiple(ABiblioMultiple.this, result);
					
					/* Setto l'adapter al LisView */
					listView.setAdapter(jSONAdapter);
					listView.setClickable(true);
					
					/* Item Listener */
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							/* Intent per l'activity della bibliografia */
							Intent intent = new Intent(ABiblioMultiple.this, ABiblioMultipleLista.class);
							
							try {
								// optString yields an empty string for a missing key, so these
								// four extras are always present.
								intent.putExtra("titolo", result.getJSONObject(position).optString("titolo").toString());
								intent.putExtra("colore", result.getJSONObject(position).optString("colore").toString());
								intent.putExtra("ds", result.getJSONObject(position).optString("ds").toString());
								intent.putExtra("link", result.getJSONObject(position).optString("link").toString());
								// getJSONArray throws when RESULT is missing. The catch only
								// prints, and the activity still starts with the extras put so
								// far, without biblioLista.
								if(result.getJSONObject(position).getJSONArray("RESULT") != null) { 
									intent.putExtra("biblioLista",result.getJSONObject(position).getJSONArray("RESULT").toString());
								}
	
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							// This screen is finished right after, so going back from the list
							// screen does not return here.
							startActivity(intent);
							
							/* Chiudo l'activity */
							finish();
						}
						
					});
					
				} else {
					
					/* Toast di avviso */
					Talk.lToast(ABiblioMultiple.this, R.string.slMovementEmpty);
					
				}

			}
			
		}
				
	}
	
	/*
	 * 
	 * EVENTI ALBERO DEI BOTTONI
	 * 
	 * */
	
	/* Torno alla pagina precedente */
	public void doBack(View v) {
		onBackPressed();
	}

}

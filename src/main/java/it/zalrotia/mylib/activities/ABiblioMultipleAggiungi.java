/*
 * Lets the user add the current document to a new bibliography list and shows the lists already
 * available. On create, if credentials are held, a background task loads the lists through the
 * same request and two-level cache (memory field plus biblioMultiple file) used by the
 * bibliography screen. It shows them through DBiblioMultipleAggiungi, bound to the inherited doc;
 * otherwise the login flow starts. The send button checks network, title and doc, builds a setBib2
 * request whose json parameter describes one new list, and sends it on a background task that
 * closes the screen only on an OK reply.
 */
package it.zalrotia.mylib.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.RotationUtils;
import it.zalrotia.andlib.util.Streams;
import it.zalrotia.andlib.util.Timer;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.document.ADoc;
import it.zalrotia.mylib.adapters.DBiblioMultipleAggiungi;
import it.zalrotia.mylib.base.MSApplication;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.interactor.Interactor;
import it.zalrotia.mylib.util.Network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ABiblioMultipleAggiungi extends ADoc {
	
	DBiblioMultipleAggiungi jSONAdapter;
	private ListView listView;
	/**
	 * Form fields for the new list's title, description and notes, read when the send button is
	 * pressed.
	 */
	EditText titolo,desc,note;
	/**
	 * Only radio2 and radio3 are read directly; any other state maps to the default publication
	 * value.
	 */
	RadioButton radio1,radio2,radio3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bibliomultiple_aggiungi);
		listView = findView(R.id.listeDisponibili);
				
		
		/* Se l'utente ha effettuato il login eseguo la query sulla bibliografia altrimenti chiamo il metodo richiedendo all'utente di autenticarsi */
		if (Credentials.hold()) {
			new BibliografieTask().execute();
		}
		else{
			// The view lookups below still run after the login call, so the form is wired either
			// way.
			Credentials.doLogin(this);
		}
		
		titolo = (EditText)findViewById(R.id.titoloEdit);
		desc = (EditText)findViewById(R.id.descrizioneEdit);
		note = (EditText)findViewById(R.id.noteEdit);
		RadioGroup radiog = (RadioGroup)findViewById(R.id.stato);
		radio1 = (RadioButton)findViewById(R.id.radio1);
		radio2 = (RadioButton)findViewById(R.id.radio2);
		radio3 = (RadioButton)findViewById(R.id.radio3);
		
		Button inviaBiblio = (Button)findViewById(R.id.invia);
		inviaBiblio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Without connectivity nothing is built or sent; only a short toast is shown.
				if(!Network.checkStatus(ABiblioMultipleAggiungi.this)){
					Talk.sToast(ABiblioMultipleAggiungi.this,
		                    R.string.noConnection);
				}
				else{
					// The title is the one required field; an empty title stops the send here.
					if(titolo.getText().toString() == null
							|| titolo.getText().toString().isEmpty()){
						Talk.sToast(ABiblioMultipleAggiungi.this,
					                    R.string.slSuggMissingTitle);
					}
					else{
						// doc is the inherited document this list entry refers to; its name
						// becomes idDoc, so without it the request cannot be built.
						if(doc == null || doc.getName() == null){
							Talk.sToast(ABiblioMultipleAggiungi.this,
				                    R.string.genericError);
						}
						else{
							// Final so the anonymous task below can add credentials to it and send
							// it.
							final Uri.Builder par = new Uri.Builder();
							par.appendQueryParameter("ac", "setBib2");
							par.appendQueryParameter("bb", "");
							
							JSONObject json = new JSONObject();
							JSONObject manJson = new JSONObject();
							JSONArray array= new JSONArray();
							
							// Radio buttons map to pubList codes: radio3 gives "F", radio2 gives
							// "S", and anything else keeps "N". For example, with radio2 checked
							// pubList is "S".
							String radiovalue = "N";
							if(radio3.isChecked()){
								radiovalue = "F";
							}
							else if(radio2.isChecked()){
								radiovalue = "S";
							}
							try {
								manJson.put("idDoc", doc.getName());
								manJson.put("titList", titolo.getText().toString());
								if(desc.getText().toString() != null
										|| !desc.getText().toString().isEmpty()){
									manJson.put("dsList", desc.getText().toString());
								}
								if(note.getText().toString() != null
										|| !note.getText().toString().isEmpty()){
									manJson.put("ntList", note.getText().toString());
								}
								manJson.put("pubList", radiovalue);
								
								array.put(manJson);
								// The payload has the form {"add":[{idDoc, titList, dsList,
								// ntList, pubList}]}, a single-element array for the one new list.
								json.put("add", array);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							// The whole JSON text travels as one query parameter, not as a request
							// body.
							par.appendQueryParameter("json", json.toString());
							
							// Runs in the background. Without credentials nothing is sent, and the
							// success toast is shown only for an OK reply.
							new AsyncTask<Void, Void, Boolean>() {
								@Override
								protected Boolean doInBackground(Void... arg) {
									// If credentials cannot be added, the request is skipped and
									// false leads to the generic error toast.
									if (!Credentials.get(par)) {
										return false;
									}
									JSONObject jResponse = Interactor.getNewSSL(par);
									// Success needs a non-null reply that Response.get does not
									// classify as KO.
									return null != jResponse
											&& !(Response.get(jResponse) instanceof KOResponse);
								}
								
								@Override
								protected void onPostExecute(Boolean ok) {
									if (ok) {
										Talk.sToast(ABiblioMultipleAggiungi.this,
							                    R.string.addNewBiblioOk);
										
										// The screen closes only on success; on failure the form
										// stays filled so the user can retry.
										finish();
									} else {
										Talk.sToast(ABiblioMultipleAggiungi.this,
							                    R.string.genericError);
									}
								}
							}.execute();
							
						}
					}
				}						
			}
		});
	
	}
	
	/*
	 * 
	 * GESTIONE DELLA CACHE
	 * 
	 * */
				
	private void store(JSONArray result) {
		
		// Writes to the same memory field and cache file as the bibliography screen, so both
		// screens share one copy of the lists.
		final Timer t = new Timer(true);
		
		MSApplication app = Profile.getApp();
		
		/* Applicazione: conservo le bibliografie recuperate in memoria */
		app.biblioMultiple = result;
		
		File file = new File(app.getCacheDir(), "biblioMultiple");
		
		// The previous file is deleted first; a failed delete throws on the background thread
		// after memory has already been updated.
		if (file.isFile() && !file.delete()) {
			throw new RuntimeException("Cannot delete dizionario file");
		}
		
		SLog.d("Storing dizionario to disk");
		
		FileOutputStream out = null;
		
		Kryo kryo = new Kryo();
		
		try {
			out = new FileOutputStream(file);
			Output output = new Output(out);
			kryo.writeObject(output, result);
			output.close();
		} catch (Exception ex) {
			// Write failures are logged only; the memory copy stays set.
			SLog.e("Error storing dizionario bean", ex);
		} finally {
			Streams.close(out);
			SLog.d(t.getTimeISO());
		}
		
	}
	
	private JSONArray retrieve(boolean testOnly) {
		
		final Timer t = new Timer(true);
		
		JSONArray dizionario = null;
		
		MSApplication app = Profile.getApp();
		
		/* Se la collezione delle bibliografie e' presente la recupero */
		if (null != app.biblioMultiple) {
			// The memory copy takes precedence, so a list loaded on another screen is reused
			// without a disk read.
			dizionario = app.biblioMultiple;
		} else {
			File file = new File(app.getCacheDir(), "biblioMultiple");
			if (!file.isFile()) {
				// Non esiste: sorry
			} else {
				// testOnly only reports that the file exists, returning an empty array without
				// reading it.
				if (testOnly) {
					dizionario = new JSONArray();
				} else {
					SLog.d("Retrieving dizionario from disk");
					
					FileInputStream in = null;

					Kryo kryo = new Kryo();
							
					try {
						in = new FileInputStream(file);
						Input newItem = new Input(in);
						// Memory is filled only after a successful read; any failure leaves it
						// unset and returns null.
						dizionario = kryo.readObject(newItem, JSONArray.class);
						newItem.close();
						
						app.biblioMultiple = dizionario;
					} catch (FileNotFoundException ex) {
						SLog.d("News cache not present");
					} catch (Exception ex) {
						SLog.d("Error retrieving news bean", ex);
					} finally {
						Streams.close(in);
						SLog.d(t.getTimeISO());
					}
				}			
			}
		}
			
		return dizionario;
		
	}
	
	private class BibliografieTask extends AsyncTask<Void, Void, JSONArray>{
		Dialog dialog;
				
		@Override
		protected void onPreExecute() {
			RotationUtils.lock(ABiblioMultipleAggiungi.this);
			/* Progress dialog */
			dialog = ProgressDialog.show(ABiblioMultipleAggiungi.this, "", getString(R.string.slWait), true);
		}

		@Override
		protected JSONArray doInBackground(Void... arg) {
			
			// Shared preferences
			
			SharedPreferences prefs = Profile.getSession();
			// The check time is saved before the request, so it changes on every run, whatever the
			// outcome.
			prefs.edit().putLong("bibliomulti_last_check", new Date().getTime()).commit();
			
			// GET
			
			JSONArray result = null;
			
			/* Creo l'url per la chiamata */
			Uri.Builder par = new Uri.Builder();
			par.appendQueryParameter("ac", "getBib2");
			par.appendQueryParameter("bb", "");
			
			// Without credentials no request is sent and result stays null, which onPostExecute
			// treats like an empty list.
			if (Credentials.get(par)) {
				
				JSONObject jResponse = Interactor.getNewSSL(par);
				
				if (null == jResponse) {
					result = retrieve(false);
				} else {
					try {
						// An empty "{}" reply falls back to the cached lists.
						if (null == jResponse || jResponse.toString().equalsIgnoreCase("{}") || jResponse.toString().isEmpty()) {						
							result = retrieve(false);
							return result;
						} else {
							// A reply missing "liste" throws and the catch below returns the
							// cached copy.
							result = jResponse.getJSONArray("liste");
						}						
					
					} catch (JSONException e) {
						e.printStackTrace();
						SLog.e("Error fetching news bean", e);
						result = retrieve(false);
						return result;
					}
	
					Response response = Response.get(jResponse);
					
					// A KO reply replaces the parsed array with the cached one, so server error
					// lists are never stored.
					if (response instanceof KOResponse) {
						
						/* JSON KO */
						SLog.e("JSON Error " + response.getReturnCode());
						result = retrieve(false);
					} else {
						
						/* JSON OK */
						if (null != result) {
							// Cache and last_update change only for an OK reply that carried a
							// list.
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
			
			RotationUtils.unlock(ABiblioMultipleAggiungi.this);
												
			if (null == listView) {
				listView = (ListView) findViewById(R.id.listeDisponibili);
			}
						
			/* Verifico che nella lista ci siano gli items della lista bibliografie */
			if (null != result && result.length() > 0) {
				
				/* Creo l'adapter che si occupa di generare la lista */
				jSONAdapter = new DBiblioMultipleAggiungi(ABiblioMultipleAggiungi.this, result, doc);
				
				/* Setto l'adapter al LisView */
				listView.setAdapter(jSONAdapter);
				// Rows are not clickable at list level; no item listener is set here.
				listView.setClickable(false);
				
			} else {
				
				/* Toast di avviso */
				Talk.lToast(ABiblioMultipleAggiungi.this, R.string.slMovementEmpty);
				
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

	@Override
	protected void onDocumentRetrieval(Document doc) {}

	@Override
	protected void onDocumentRetrievalFailure() {
		// Shown for LENGTH_LONG; the screen stays open, and sending then stops at the doc check
		// with a generic error.
		Toast T=Toast.makeText(this,getString(R.string.docError), Toast.LENGTH_LONG);
		T.show();
	}

}

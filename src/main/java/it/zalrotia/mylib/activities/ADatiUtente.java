/*
 * Builds a user-data form at run time from a JSON field list and sends the edited values back to a
 * server. onCreate starts a DatiUtenteHandler with this activity, which implements
 * DataHandler<JSONObject>. Its receive method keeps the "dati" array in jArray and adds one
 * labelled row per entry: an EditText for "String" entries or a Spinner for "Combo" entries, each
 * tagged with the entry's "codice". onSubmit walks the same jArray, finds each widget by that tag
 * and collects codice/value pairs. If no required field is empty, it posts them through a
 * ServerTask named "datiUtenteModifica".
 */
package it.zalrotia.mylib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import it.zalrotia.andlib.DataHandler;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.response.OKResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.DatiUtenteHandler;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.interactor.Interactor;
import it.zalrotia.mylib.control.interactor.ServerTask;
import it.zalrotia.mylib.util.Network;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADatiUtente extends MSActivity implements DataHandler< JSONObject >{
	
	
	EditText telefono, mail, fonti;
	Spinner motivo, tipo;
	String selectedMotivo, selectedTipo;
	/**
	 * Field descriptors from the server; it stays null until receive parses "dati", and while it
	 * is null onSubmit does nothing after the network check.
	 */
	JSONArray jArray = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dati_utente);
		
		// The activity is passed in both argument slots; being a DataHandler<JSONObject>, it is
		// where receive delivers the loaded JSON.
		DatiUtenteHandler task = new  DatiUtenteHandler(this, this);
		task.execute();
	
	}
	
	@Override
	  protected void onStart() {
	    super.onStart();
	  }
	
	
	/**
	 * Only a REQUEST_LOGIN result is handled: anything other than RESULT_OK closes the form, and
	 * other request codes pass through to super only.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) { super.onActivityResult( requestCode, resultCode, data ); switch( requestCode ) { case REQUEST_LOGIN: if( resultCode != Activity.RESULT_OK ) finish(); break; } }
	
	//	onClick di compila
	public void onSubmit( View v ){

		

		// The connection is checked first, so when offline no widget is read and no request is
		// built.
		if( !Network.checkStatus( this ) ) {

			Talk.sToast( this, R.string.noConnection );

			return;

		}

		if(null != jArray){
			String testo ="";
			String selectedValue="";
			// Set when a required field is empty; it keeps the request from being sent at all.
			boolean obbligatori = false;
			LinearLayout container = (LinearLayout) findView( R.id.datiutenteContainer );
			// Used here only as a collector of query parameters, filled in jArray order and handed
			// to Credentials.get and ServerTask.
			Uri.Builder params = new Uri.Builder();
			for(int i=0; i < jArray.length(); i++){
				try {
					
					if(jArray.getJSONObject(i).optString("tipo").equalsIgnoreCase("String")){
						// The lookup uses the same "codice" tag that receive set on the EditText;
						// if no view carries it, an empty string is sent for that code.
						EditText campo = (EditText)container.findViewWithTag(jArray.getJSONObject(i).optString("codice"));
						if(campo != null){
							testo = campo.getText().toString();
							if (testo.isEmpty()){
								// optBoolean yields false when "obbligatorio" is absent, so only
								// fields explicitly marked required block the send; empty optional
								// fields are sent as empty strings.
								if(jArray.getJSONObject(i).optBoolean("obbligatorio")){
									AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
									builder1.setMessage(getString(R.string.dati));
									builder1.setCancelable(true);
									builder1.setPositiveButton(getString(R.string.tutorial_ok),
											new DialogInterface.OnClickListener() {
										
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											
										}

										
									});
									
									AlertDialog alert11 = builder1.create();
									alert11.show();
									obbligatori = true;
									// This break leaves the whole field loop, so only the first
									// empty required field raises a dialog and later fields are
									// not collected.
									break;
								
								
								}
							}
							
						}
						else
							testo ="";
						params.appendQueryParameter(jArray.getJSONObject(i).optString("codice"), testo);
					}
					else if(jArray.getJSONObject(i).optString("tipo").equalsIgnoreCase("Combo")){
						// The spinner's shown text is matched, ignoring case, against each
						// option's "valore", and that option's "codice" is sent. Example: options
						// {A, "Uno"} and {B, "Due"} with "Due" selected send B.
						Spinner spinner =(Spinner)container.findViewWithTag(jArray.getJSONObject(i).optString("codice"));
						JSONArray jArray2 = jArray.getJSONObject(i).optJSONArray("combo");
						for(int x=0; x < jArray2.length();x++){
							if(spinner.getSelectedItem().toString().equalsIgnoreCase(jArray2.getJSONObject(x).optString("valore")))
								selectedValue = jArray2.getJSONObject(x).optString("codice");
						}
						params.appendQueryParameter(jArray.getJSONObject(i).optString("codice"), selectedValue);
						
					}

				} 
				catch (JSONException e) {
					// A JSON error only logs and skips the current entry; the loop goes on with
					// the next one.
					e.printStackTrace();
				}
			}
			if(!obbligatori){
				
				Credentials.get( params );

				// The progress dialog is created before the request and is dismissed in both
				// onResponse and onError.
				final Dialog dialog = ProgressDialog.show( this, "", getString( R.string.wait ) );

				new ServerTask( "datiUtenteModifica", params, null, true ) {

					@Override
					protected void onResponse(int statusCode, JSONObject data )
					{

						dialog.dismiss();

						// Only an OKResponse shows the server message and closes the form. Any
						// other response keeps the form open with a long toast: the nomodif text,
						// then the server message.
						Response response = it.zalrotia.mylib.bean.response.Response.get( data );

						if( response instanceof OKResponse ){

							Talk.sToast( ADatiUtente.this, response.getMessage() );

							ADatiUtente.this.finish();

						}

						else

							Talk.lToast( ADatiUtente.this, getString( R.string.nomodif ) + " " + response.getMessage() );

					}

					@Override
					protected void onError() {

						dialog.dismiss();

						Talk.lToast( ADatiUtente.this, R.string.chiedi_failure );

					}

				};
			}
		}

					

		
	}
	//	onClick di annulla
	
	public void onCancel( View v ){

		onBackPressed();

	}
	/**
	 * The exception passed in is not used; nothing is shown to the user.
	 */
	public void cancel(Exception e) {

	}

	
	public void receive( JSONObject t ) {
		// A null result leaves the container empty, and a missing "dati" key returns before any
		// row is built.
		if(null != t){
			
			try {
				jArray = t.getJSONArray("dati");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			
	        LayoutInflater inflater = LayoutInflater.from(getBaseContext());
	        TextView [] nomeLabel = new TextView[jArray.length()];
	        TextView nome;
	        LinearLayout.LayoutParams labelParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
	        RelativeLayout.LayoutParams contenitore = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
	        
	        // Each entry becomes one inflated user_data_row. Its label is "nome", with "*"
	        // appended when obbligatorio is true, so a required "Telefono" shows as "Telefono*".
	        for(int i = 0; i < jArray.length(); i++ ){
	            //Creo la riga del campo
	        	View row = inflater.inflate(R.layout.user_data_row, null,false);
	            nome =  (TextView)row.findViewById(R.id.userDataLabel); 
	            try{
		            if(jArray.getJSONObject(i).optBoolean("obbligatorio"))
		            	nome.setText(jArray.getJSONObject(i).optString("nome")+"*");
		            else
		            	nome.setText(jArray.getJSONObject(i).optString("nome"));
	            }
	            catch(JSONException e){
	            	e.printStackTrace();
	            }
	            nome.setTextSize(20);
	            nome.setLayoutParams(labelParam);
                LinearLayout contenitoreCampo =(LinearLayout)row.findViewById(R.id.userDataContainer);
	            try {
		             
		            // The EditText is prefilled with "valore" and tagged with "codice" for
		            // onSubmit. When "editabile" is false or absent it is disabled, but onSubmit
		            // still sends its text.
		            if(jArray.getJSONObject(i).optString("tipo").equalsIgnoreCase("String")){
		            	EditText campo = new EditText(this);
		                campo.setText(jArray.getJSONObject(i).optString("valore"));
		                campo.setTag(jArray.getJSONObject(i).optString("codice"));
		                campo.setMinimumWidth(200);
		                if(!jArray.getJSONObject(i).optBoolean("editabile"))
		                	campo.setEnabled(false);
		                contenitoreCampo.addView(campo);
		                
		            }
		            
				
		            else if(jArray.getJSONObject(i).optString("tipo").equalsIgnoreCase("Combo")){
		            	Spinner sp = new Spinner( this );
		            	int selected= 0;
		            	ArrayList<String> spinnerArray = new ArrayList<String>();
		            	// Option "valore" strings become the spinner labels. The entry's own
		            	// "valore" holds a codice, and the option with that codice is preselected,
		            	// e.g. valore B over options A/Uno, B/Due gives [Uno, Due] with index 1.
		            	// With no match, index 0 is used.
		            	JSONArray jArray2 = jArray.getJSONObject(i).optJSONArray("combo");
		            	for(int x=0; x < jArray2.length();x++){
		            		spinnerArray.add(jArray2.getJSONObject(x).optString("valore"));
		            		if(jArray.getJSONObject(i).optString("valore").equalsIgnoreCase(jArray2.getJSONObject(x).optString("codice")))
		            			selected = x;
		            	}
		            	ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_dropdown_item, spinnerArray );
	            		sp.setAdapter( spinnerArrayAdapter );
	            		sp.setSelection(selected);
	            		if(!jArray.getJSONObject(i).optBoolean("editabile"))
	            			sp.setEnabled(false);
	            		sp.setTag(jArray.getJSONObject(i).optString("codice"));
	            		// Full width and a fixed height of 70 pixels, since LayoutParams sizes are
	            		// raw pixels.
	            		sp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,70));
		                contenitoreCampo.addView(sp);
		                
		                
		            }
				} 
	            catch (JSONException e) {
					e.printStackTrace();
				}
		        LinearLayout container = (LinearLayout) findView( R.id.datiutenteContainer );
		        
	            // Rows are appended in jArray order to datiutenteContainer, the same container
	            // onSubmit searches by tag.
	            container.addView(row);    
            }
		}
	}
}

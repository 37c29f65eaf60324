/*
 * Lists the loan points where a named document can be collected, with the user's preferred
 * libraries first. onCreate starts LoanPointsHandler with the document name. The handler delivers
 * the list to receive, or an exception to cancel. Tapping a point asks for confirmation and then
 * books a loan or a reservation, according to the "tipo" extra. A null result closes the screen
 * with a toast.
 */
package it.zalrotia.mylib.activities.document;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.zalrotia.andlib.DataHandler;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.adapters.DLoanPoint;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.LoanPoint;
import it.zalrotia.mylib.bean.LoanPointsBean;
import it.zalrotia.mylib.control.LoanPointsHandler;
import it.zalrotia.mylib.control.Preferences;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.interactor.InteractorDoc;

import java.util.ArrayList;
import java.util.List;

public class ADocLoanPoints extends MSActivity implements DataHandler<LoanPointsBean> {

	
	/**
	 * Holds this activity so the dialog listener can pass it as the MSActivity argument to the
	 * booking calls.
	 */
	private MSActivity activity;
	String nomeDoc = null;
	String tipo;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.document_loan_points);
		
		Intent i = getIntent();
		String nome = i.getStringExtra("document");
		String informativa = i.getStringExtra("informativa");		
		// "tipo" is expected to be "prest" or "preno"; a missing extra books nothing.
		tipo = i.getStringExtra("tipo");	
		this.nomeDoc = nome;
		
		this.activity = this;
		
		TextView titolo = (TextView) findViewById(R.id.titolo);
		titolo.setText(informativa);	
		
		// This activity is both the task's context and the DataHandler that gets its result.
		LoanPointsHandler task = new LoanPointsHandler(this, this);
		task.setParametri(nome);
		task.execute();
		
			
	}
	
	public void doClose(View v) {
		onBackPressed();
	}
	
	@Override
	public void receive(LoanPointsBean elencoPP) {

		// A null bean or a null point list shows ppnodoc and closes the screen.
		if((elencoPP != null) && (elencoPP.getLoanPoints() != null))
		{
			List<LoanPoint> listLoanPoints =  elencoPP.getLoanPoints();
			
			String[] prefLibs = Preferences.getPrefLibs();
			ArrayList<LoanPoint> listaPref = new ArrayList<LoanPoint>();
			ArrayList<LoanPoint> listaNoPref = new ArrayList<LoanPoint>();
			ArrayList<LoanPoint> listaTotale = new ArrayList<LoanPoint>();

				// Splits the points into preferred and non-preferred while keeping server order
				// within each group. For example, points [X, Y, Z] with only Y preferred give [Y,
				// X, Z].
				if(prefLibs.length > 0){
					
					
					for(LoanPoint p : listLoanPoints) {

						boolean preferita = false;
						for(String s : prefLibs){
							// Each preferred entry is compared, ignoring case, with the polo code
							// joined to the point's code.
							String codice = Profile.cdPolo() + p.getCd();
							
							if(codice.equalsIgnoreCase(s)){
								Log.w("biblio preferita", "Biblioteca preferita " + s);
								
								preferita = true;
							}
						}
						// A point that matches several preferred entries is still added only once.
						if (preferita) {
							listaPref.add(p);
						} else {
							listaNoPref.add(p);
						}
					}
					
					listaTotale.addAll(listaPref);
					listaTotale.addAll(listaNoPref);
					
				}else {
					// Without preferred libraries, the points keep the order in which they were
					// received.
					listaTotale.addAll(listLoanPoints);
				}
			
			ListView loanPointsList = (ListView) findViewById(R.id.lplistView);
		
			DLoanPoint customAdapter = new DLoanPoint(this,R.layout.loan_points, listaTotale);
			
			loanPointsList.setAdapter(customAdapter);
			
			loanPointsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapter,
				        View view, int position, long arg) {
				        LoanPoint obj = (LoanPoint) adapter.getItemAtPosition(position);
				        final String cdbib = obj.getCd();
						
						AlertDialog.Builder adb=new AlertDialog.Builder(ADocLoanPoints.this);
						adb.setIcon(android.R.drawable.ic_dialog_alert);
						adb.setTitle(R.string.confermaPP);
						adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							boolean result = false;
							Log.d("PP", nomeDoc + " " + cdbib);
							// equalsIgnoreCase also accepts a different case, such as "PREST"; any
							// other value leaves result false.
							if ("prest".equalsIgnoreCase(tipo)) {
								result = InteractorDoc.rentLoanPoint(nomeDoc, cdbib, activity);
							} else if ("preno".equalsIgnoreCase(tipo)) {
								result = InteractorDoc.rentLoanPointPre(nomeDoc, cdbib, activity);
							}
							// Only a booking that succeeded is confirmed and closes the screen.
							if(result){
								Toast toast = Toast.makeText(ADocLoanPoints.this, getString(R.string.puntoPrestitoConfermato), Toast.LENGTH_LONG);
								toast.show();
								finish();
							}
							}});
						
						// A null listener means "no" only dismisses the dialog.
						adb.setNegativeButton(R.string.no, null);
						adb.show();

				    }
			});
		}
		else
		{
			Toast.makeText(this.getApplicationContext(), R.string.ppnodoc, Toast.LENGTH_LONG).show();
			finish();
		}
		

	}
	
	@Override
	public void cancel(Exception e) {
		// Any failure of the task shows the newsEmpty alert with a Runnable that closes the
		// activity.
		Talk.alert(this, null, R.string.newsEmpty, new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

}

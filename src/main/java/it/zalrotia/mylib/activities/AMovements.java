/*
 * Loads the reader's movements after a login and shows them grouped in an expandable list.
 * onCreate starts the login, and onActivityResult runs MovTask only when that login returns
 * RESULT_OK; any other result closes the activity. MovTask locks rotation and shows a wait dialog
 * on the UI thread, then fetches the movements in the background. It then unlocks rotation and
 * either fills the list or shows an error toast and closes. refreshMovs runs the same task again.
 */
package it.zalrotia.mylib.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.RotationUtils;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.adapters.DMovements;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.readersituation.TLMGroup;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.interactor.InteractorMov;

import org.json.JSONException;

/**
 * Recupero e visualizzazione dei movimenti del lettore.
 * 
 */
public class AMovements extends MSActivity {

	private ExpandableListView listView;

	private DMovements adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movements);
		// Movements are not loaded here; they load only once the login request comes back
		// successfully in onActivityResult.
		Credentials.doLogin(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 9: codice di richiesta del login
		if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
			// Al rientro sicuramente ho una sessione valida

			MovTask task = new MovTask();
			task.execute();

		} else {
			// Non ho un sessione valida
			finish();
		}
	}

	public void refreshMovs() {

		MovTask task = new MovTask();
		task.execute();
	}

	/**
	 * Bottone back
	 * 
	 * @param view
	 */
	public void doBack(View view) {
		onBackPressed();
	}

	private class MovTask extends AsyncTask<Void, Void, TLMGroup> {

		Dialog dialog;

		@Override
		protected void onPreExecute() {

			// In this branch no wait dialog is created, so dialog stays null, which is why
			// onPostExecute checks it before dismissing.
			if (!Credentials.hold()) {

				// Notifica fallimento login
				Talk.alert(AMovements.this, R.string.error_authentication_ko);
				// Chiusura dell'activity
				finish();
			} else {
				// Blocco della rotazione dell'activity
				RotationUtils.lock(AMovements.this);
				// Mostra la dialog di attesa
				dialog = ProgressDialog.show(AMovements.this, "", getString(R.string.slWait), true);
			}

		}

		@Override
		protected TLMGroup doInBackground(Void... params) {

			// A JSONException is only logged, so g stays null and onPostExecute treats null as a
			// failed load.
			TLMGroup g = null;
			try {
				g = InteractorMov.getMovements(AMovements.this);
			} catch (JSONException e) {
				SLog.e("Error retrieving movements", e);
			}
			return g;
		}

		@Override
		protected void onPostExecute(TLMGroup g) {

			// Rimozione box attesa
			if (dialog != null) {
				dialog.dismiss();
			}

			// Sblocco orientamento
			RotationUtils.unlock(AMovements.this);

			if (g == null) {
				SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

				// Esito dell'ultimo login
				int login = settings.getInt("LOGINKO", 0);

				if (login == 1) {
					Talk.lToast(AMovements.this, R.string.loginError);
					finish();

				} else {
					Talk.lToast(AMovements.this, R.string.connectionError);
					finish();
				}

			} else {
				// The view is looked up once and reused when refreshMovs loads the data again.
				if (listView == null) {
					listView = (ExpandableListView) findViewById(R.id.slMovementList);
				}
				if (g.getSize() > 0) {

					adapter = new DMovements(g, AMovements.this);
					listView.setAdapter(adapter);

					// Expand first parent element in case there is only 1
					if ((g.getSize() == 1) && (!Profile.cdPolo().equalsIgnoreCase("BUS"))) {
						listView.expandGroup(0);
					}

				} else {
					Talk.lToast(AMovements.this, R.string.slMovementEmpty);
				}
			}

		}

	}

}

/*
 * Shows a form for sending a question to a librarian and posts it to the server. onCreate reveals
 * the optional fields when the ASKEXTRAFIELDS module is active, shows the username when
 * credentials are held, and then starts the login. After a successful login, onActivityResult runs
 * AskHandler, whose JSON result fills the type and reason spinners and prefills email and phone.
 * onSubmit checks the input, collects the fields, the chosen ids and the credentials as query
 * pairs, and sends them with a ServerTask named "chiedi" while a progress dialog is shown.
 */
package it.zalrotia.mylib.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.zalrotia.andlib.DataHandler;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.control.AskHandler;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.interactor.ServerTask;
import it.zalrotia.mylib.util.Network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AChiediBibliotecario extends MSActivity implements DataHandler<JSONObject> {

	/**
	 * Hold the "id" of the chosen request type and reason, not the text shown in the spinners. The
	 * listeners set in receive() write them, and onSubmit sends them as "tp" and "mot"; they stay
	 * null until a list has loaded and an entry is selected.
	 */
	String selectedTipo, selectedMotivo;
	EditText mail, fonti, telefono;
	Spinner motivo, tipo;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chiedi_bibliotecario);

		final TextView utenteLabel = (TextView) findViewById(R.id.utente_label);
		final TextView utente = (TextView) findViewById(R.id.utente);
		final TextView telefonoLabel = (TextView) findViewById(R.id.telefono_label);
		telefono = (EditText) findViewById(R.id.telefono);
		mail = (EditText) findViewById(R.id.email);
		final TextView motivoLabel = (TextView) findViewById(R.id.motivo_label);
		this.motivo = (Spinner) findViewById(R.id.motivo);
		final TextView tipoLabel = (TextView) findViewById(R.id.tipo_label);
		this.tipo = (Spinner) findViewById(R.id.tipo);
		final TextView fontiLabel = (TextView) findViewById(R.id.fonti_label);
		this.fonti = (EditText) findViewById(R.id.fonti);

		// This code only ever makes these fields visible and never hides them, so without the
		// module they keep the visibility set in the layout.
		if (Profile.isModActive(Profile.Module.ASKEXTRAFIELDS)) {
			utenteLabel.setVisibility(View.VISIBLE);
			telefonoLabel.setVisibility(View.VISIBLE);
			telefono.setVisibility(View.VISIBLE);
			motivoLabel.setVisibility(View.VISIBLE);
			motivo.setVisibility(View.VISIBLE);
			tipo.setVisibility(View.VISIBLE);
			tipoLabel.setVisibility(View.VISIBLE);
			fontiLabel.setVisibility(View.VISIBLE);
			fonti.setVisibility(View.VISIBLE);
		}
		// The username row appears only when credentials are already stored when the form is
		// created.
		if (Credentials.hold()) {
			utente.setVisibility(View.VISIBLE);
			utente.setText(Credentials.getUsername());
		}

		// Loads request types, reasons and stored contact data once logged in; results arrive in
		// receive() or cancel().
		Credentials.doLogin(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_LOGIN:
			// A refused or cancelled login closes the form, because a request cannot be sent
			// without credentials.
			if (resultCode != RESULT_OK) {
				finish();
			} else {
				new AskHandler(this, this).execute();
			}
			break;
		}
	}

	public void onSubmit(final View v) {
		if (!Network.checkStatus(this)) {
			Talk.sToast(this, R.string.noConnection);
			return;
		}
		// The checks run in order (network, email, text), and the first one that fails shows its
		// toast and stops the submit.
		final String selectedEmail = mail.getText().toString();
		if (Strings.isBlank(selectedEmail)) {
			Talk.sToast(this, R.string.chiedi_missing_email);
			return;
		}
		final EditText editText = (EditText) findViewById(R.id.testo);
		final String testo = editText.getText().toString();
		if (Strings.isBlank(testo)) {
			Talk.sToast(this, R.string.chiedi_missing_testo);
			return;
		}

		// Fonti and telefono are optional and are sent even when empty.
		final String selectedFonti = fonti.getText().toString();
		final String selectedTel = telefono.getText().toString();

		// The builder only collects query pairs; no URI is built from it here.
		final Uri.Builder params = new Uri.Builder();
		params.appendQueryParameter("email", selectedEmail);
		params.appendQueryParameter("ds", testo);
		params.appendQueryParameter("mot", selectedMotivo);
		params.appendQueryParameter("tp", selectedTipo);
		params.appendQueryParameter("nt", selectedFonti);
		params.appendQueryParameter("tel", selectedTel);
		// Adds the stored login to the same pairs, so the request carries the user's identity next
		// to the form fields.
		Credentials.get(params);

		// Both callbacks dismiss this dialog, so it closes on success, on an error status and on a
		// transport error.
		final Dialog dialog= ProgressDialog.show(this, "", getString(R.string.wait));
		new ServerTask("chiedi", params, null, true) {

			@Override
			protected void onResponse(final int statusCode, final JSONObject data) {
				dialog.dismiss();
				// Only status 200 counts as success and closes the form; any other status keeps
				// the form and its text so the user can try again.
				if (statusCode != 200) {
					Talk.lToast(AChiediBibliotecario.this, R.string.chiedi_failure);
				} else {
					Talk.sToast(AChiediBibliotecario.this, R.string.chiedi_success);
					finish();
				}
			}

			@Override
			protected void onError() {
				dialog.dismiss();
				Talk.lToast(AChiediBibliotecario.this, R.string.chiedi_failure);
			}

		};
	}

	/**
	 * Cancel behaves the same as the system back key.
	 */
	public void onCancel(final View v) {
		onBackPressed();
	}

	/**
	 * Fills both spinners from the server lists, showing each "ds" and keeping the matching "id"
	 * for submission. A missing list key throws JSONException, which skips everything after it,
	 * including the email and phone prefill. A null result, from a failed request, leaves the
	 * form as it is.
	 */
	@Override
	public void receive(final JSONObject t) {
		if (t == null)
			return;
		try {
			final JSONArray tipiRichiesta = t.getJSONArray("tipiRichiesta");
			final String[] array_spinner = new String[tipiRichiesta.length()];
			for (int i = 0; i < array_spinner.length; i++) {
				array_spinner[i] = tipiRichiesta.getJSONObject(i).optString("ds");
			}
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, array_spinner);
			tipo.setAdapter(adapter);
			tipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
					try {
						// The spinner rows were built in the same order as this array, so the row
						// at position i maps to the "id" of object i.
						selectedTipo = tipiRichiesta.getJSONObject(position).optString("id");
					} catch (final JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onNothingSelected(final AdapterView<?> arg0) {
					selectedTipo = null;
				}
			});

			final JSONArray motiviRichiesta = t.getJSONArray("motiviRichiesta");
			final String[] array_spinner2 = new String[motiviRichiesta.length()];
			for (int i = 0; i < array_spinner2.length; i++) {
				array_spinner2[i] = motiviRichiesta.getJSONObject(i).optString("ds");
			}
			final ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.spinner_item, array_spinner2);
			motivo.setAdapter(adapter2);
			motivo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
					try {
						selectedMotivo= motiviRichiesta.getJSONObject(position).optString("id");
					} catch (final JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onNothingSelected(final AdapterView<?> arg0) {
					selectedMotivo = null;
				}
			});

			// optString gives an empty string for a missing key, so any email or phone the user
			// typed before the load is replaced, possibly with blank text.
			mail.setText(t.optString("email"));
			telefono.setText(t.optString("telefono"));
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A failed load only leaves the spinners empty; the form stays open and can still be
	 * submitted.
	 */
	@Override
	public void cancel(final Exception x) {
	}
}

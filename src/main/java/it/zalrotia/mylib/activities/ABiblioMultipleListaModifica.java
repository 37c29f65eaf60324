/*
 * Shows one bibliography entry's title, note and reading state from intent extras, and sends
 * changes through the setBib2 task shared with ABiblioMultipleModifica. On success, the liste
 * array in the reply replaces the copy in the app profile. The activity then searches those lists
 * for the entry's id to reopen the list screen that holds it. Back runs the same search over the
 * profile copy.
 */
package it.zalrotia.mylib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.zalrotia.andlib.SLog;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.util.Network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one document of a bibliography: its note and reading state. The list screen closed
 * itself, so saving or leaving opens again the list that holds the entry.
 */
public class ABiblioMultipleListaModifica extends MSActivity {

	/**
	 * STATI and RADIO are parallel arrays: the state at index i is shown and sent through the
	 * radio button at the same index, so both must keep the same order and length.
	 */
	private static final String[] STATI = { "leggere", "corso", "prossima", "letto" };
	private static final int[] RADIO = { R.id.radio1, R.id.radio2, R.id.radio3, R.id.radio4 };

	private int id;
	private EditText note;
	private RadioGroup stato;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bibliomultiple_lista_modifica);

		Intent intent = getIntent();
		// 0 is what a missing extra yields; openList matches entries against this id.
		id = intent.getIntExtra("id", 0);

		((TextView) findView(R.id.titolo)).setText(intent.getStringExtra("titolo"));
		note = findView(R.id.noteEdit);
		note.setText(intent.getStringExtra("note"));
		stato = findView(R.id.radioGroup1);
		String corrente = intent.getStringExtra("stato");
		// Matching ignores case; an unknown or missing state leaves no button checked.
		for (int i = 0; i < STATI.length; i++) {
			if (STATI[i].equalsIgnoreCase(corrente))
				stato.check(RADIO[i]);
		}
	}

	public void onSubmit(View v) {
		if (!Network.checkStatus(this)) {
			Talk.sToast(this, R.string.noConnection);
			return;
		}

		JSONObject json = new JSONObject();
		try {
			JSONObject manJson = new JSONObject();
			manJson.put("id", id);
			manJson.put("note", note.getText().toString());
			// With no button checked, no stato key is put, so the server gets only id and note.
			for (int i = 0; i < RADIO.length; i++) {
				if (stato.getCheckedRadioButtonId() == RADIO[i])
					manJson.put("stato", STATI[i]);
			}
			json.put("upd", new JSONArray().put(manJson));
		} catch (JSONException e) {
			SLog.e("Error building setBib2 json", e);
		}

		// The anonymous subclass supplies onDone, which runs on the UI thread only for a reply
		// that is not a KOResponse.
		new ABiblioMultipleModifica.SetBib2Task(this, json) {
			@Override
			protected void onDone(JSONObject reply) {
				Talk.sToast(ABiblioMultipleListaModifica.this, R.string.biblio_salvate);
				JSONArray liste = reply.optJSONArray("liste");
				// A reply without liste keeps the old profile copy, but openList still receives
				// null and so falls back to ABiblioMultiple.
				if (liste != null)
					Profile.getApp().biblioMultiple = liste;
				openList(liste);
			}
		}.execute();
	}

	public void doBack(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		openList(Profile.getApp().biblioMultiple);
	}

	/**
	 * Opens the list of liste that holds this entry, with the extras ABiblioMultiple sends, or
	 * ABiblioMultiple when none is found.
	 */
	private void openList(JSONArray liste) {
		Intent intent = new Intent(this, ABiblioMultiple.class);
		// For example, with lists A and B and the entry id found in B's RESULT, the intent is
		// built for B; if the id appears in several lists, the last one scanned wins.
		for (int i = 0; liste != null && i < liste.length(); i++) {
			JSONObject lista = liste.optJSONObject(i);
			JSONArray result = lista == null ? null : lista.optJSONArray("RESULT");
			for (int j = 0; result != null && j < result.length(); j++) {
				if (result.optJSONObject(j) != null && result.optJSONObject(j).optInt("id") == id) {
					intent = new Intent(this, ABiblioMultipleLista.class);
					intent.putExtra("titolo", lista.optString("titolo"));
					intent.putExtra("colore", lista.optString("colore"));
					intent.putExtra("ds", lista.optString("ds"));
					intent.putExtra("link", lista.optString("link"));
					intent.putExtra("biblioLista", result.toString());
				}
			}
		}
		startActivity(intent);
		// finish removes this editor, so backing out of the reopened list does not return here.
		finish();
	}

}

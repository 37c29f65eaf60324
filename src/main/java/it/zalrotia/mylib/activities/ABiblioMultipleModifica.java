/*
 * Fills an edit form for one bibliography from intent extras, checks connectivity and a non-blank
 * title, then packs the fields into an upd array posted through SetBib2Task. The task locks
 * rotation and shows a progress dialog before the background post, then undoes both. It then
 * either alerts with the server message or calls the subclass's onDone.
 */
package it.zalrotia.mylib.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.RotationUtils;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.interactor.Interactor;
import it.zalrotia.mylib.util.Network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one of the user's bibliographies: title, description, notes and visibility (N, S or F).
 * The list screen closed itself, so both saving and leaving go back to a fresh ABiblioMultiple.
 */
public class ABiblioMultipleModifica extends MSActivity {

	private int id;
	private EditText titolo, desc, note;
	private RadioButton radio1, radio2, radio3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bibliomultiple_modifica);

		Intent intent = getIntent();
		// The id is sent back as idList; 0 is what a missing extra yields.
		id = intent.getIntExtra("id", 0);

		titolo = findView(R.id.titoloEdit);
		desc = findView(R.id.descrizioneEdit);
		note = findView(R.id.noteEdit);
		radio1 = findView(R.id.radio1);
		radio2 = findView(R.id.radio2);
		radio3 = findView(R.id.radio3);

		titolo.setText(intent.getStringExtra("titolo"));
		desc.setText(intent.getStringExtra("ds"));
		note.setText(intent.getStringExtra("note"));
		String pubblica = intent.getStringExtra("pubblica");
		// Any value other than F or S, null included, checks the first button, which maps back to
		// N on submit.
		if ("F".equalsIgnoreCase(pubblica))
			radio3.setChecked(true);
		else if ("S".equalsIgnoreCase(pubblica))
			radio2.setChecked(true);
		else
			radio1.setChecked(true);
	}

	public void onSubmit(View v) {
		if (!Network.checkStatus(this)) {
			Talk.sToast(this, R.string.noConnection);
			return;
		}
		// trim makes a title of spaces only count as missing, but the title is then sent
		// untrimmed.
		if (titolo.getText().toString().trim().isEmpty()) {
			Talk.sToast(this, R.string.slSuggMissingTitle);
			return;
		}

		// The order mirrors onCreate: radio3 gives F, radio2 gives S, and anything else gives N.
		String radiovalue = "N";
		if (radio3.isChecked())
			radiovalue = "F";
		else if (radio2.isChecked())
			radiovalue = "S";

		JSONObject json = new JSONObject();
		try {
			JSONObject manJson = new JSONObject();
			manJson.put("idList", id);
			manJson.put("titList", titolo.getText().toString());
			manJson.put("dsList", desc.getText().toString());
			manJson.put("ntList", note.getText().toString());
			manJson.put("pubList", radiovalue);
			json.put("upd", new JSONArray().put(manJson));
		} catch (JSONException e) {
			SLog.e("Error building setBib2 json", e);
		}

		new SetBib2Task(this, json) {
			@Override
			protected void onDone(JSONObject reply) {
				Talk.sToast(ABiblioMultipleModifica.this, R.string.biblio_salvate);
				// onBackPressed is overridden below, so a successful save reopens a fresh
				// ABiblioMultiple just as leaving does.
				onBackPressed();
			}
		}.execute();
	}

	public void doBack(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, ABiblioMultiple.class));
		finish();
	}

	/**
	 * Posts setBib2 with the given json (ac, bb, json and the credentials, as ABiblioMultipleAggiungi
	 * sends it) off the UI thread. A reply that is missing or KO is shown as an alert; any other
	 * reaches onDone.
	 */
	static abstract class SetBib2Task extends AsyncTask<Void, Void, JSONObject> {

		/**
		 * The activity serves the dialog, the rotation lock, strings and alerts for the whole life
		 * of the task.
		 */
		private final MSActivity activity;
		private final JSONObject json;
		private Dialog dialog;

		SetBib2Task(MSActivity activity, JSONObject json) {
			this.activity = activity;
			this.json = json;
		}

		protected abstract void onDone(JSONObject reply);

		@Override
		protected void onPreExecute() {
			// Rotation is pinned before the dialog appears so the activity holding it is not
			// recreated mid-post; onPostExecute dismisses the dialog and then unlocks.
			RotationUtils.lock(activity);
			dialog = ProgressDialog.show(activity, "", activity.getString(R.string.slWait), true);
		}

		@Override
		protected JSONObject doInBackground(Void... arg) {
			Uri.Builder par = new Uri.Builder();
			par.appendQueryParameter("ac", "setBib2");
			// bb goes with an empty value; the edits travel only in the json parameter.
			par.appendQueryParameter("bb", "");
			par.appendQueryParameter("json", json.toString());
			// When Credentials.get returns false no request is made and the reply is null.
			if (!Credentials.get(par))
				return null;
			return Interactor.getNewSSL(par);
		}

		@Override
		protected void onPostExecute(JSONObject reply) {
			dialog.dismiss();
			RotationUtils.unlock(activity);
			// Only a KOResponse stops the flow; any other result of Response.get passes the raw
			// reply to onDone.
			Response response = Response.get(reply);
			if (response instanceof KOResponse)
				Talk.alert(activity, response.getMessage());
			else
				onDone(reply);
		}
	}

}

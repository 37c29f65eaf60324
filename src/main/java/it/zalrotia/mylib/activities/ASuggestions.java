package it.zalrotia.mylib.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.RotationUtils;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.adapters.DSuggestion;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.readersituation.SuggGroup;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.interactor.InteractorSugg;

import org.json.JSONException;

/**
 * Activity {@link ASuggestions} represents the tab for the <b>purchase suggestions</b> management. 
 * It lets you insert a new suggestion and list all previous insertions.
 * <p>
 * @see {@link AUserPanel}
 * @see {@link ASuggestionInsert}
 */
public class ASuggestions extends MSActivity {
	
	/**
	 * Request code for ASuggestionInsert; on RESULT_OK the list is reloaded.
	 */
	public static final int REQUEST_SUGG_INSERT = 1;
	
	private ExpandableListView listView;
	private DSuggestion adapter;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggestions);
		
		// The list is loaded only after login succeeds, in onActivityResult with request code 9.
		Credentials.doLogin(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_SUGG_INSERT:
			//Suggerimento inserito correttamente: aggiorna la lista
			if(resultCode==RESULT_OK) {
				new ASuggestions.SuggTask().execute();
			}
			break;
		// A successful login triggers the first load; a failed or cancelled login closes the tab.
		case REQUEST_LOGIN:
			//Dopo il login
			if(resultCode==RESULT_OK) {
				new ASuggestions.SuggTask().execute();
			}
			else finish();
			break;
		default:
			break;
		}
	}
	
	public void doBack (View v){
		onBackPressed();
	}
	
	/**
	 * Inner class {@link SuggTask} performs the request in a separate 
	 * thread, then populates and fills the list of suggestions.
	 * <p>
	 * @see {@link AsyncTask}
	 */
	private class SuggTask extends AsyncTask<Void, Void, SuggGroup> {
		
		private Dialog dialog;
		
		@Override
		protected void onPreExecute() {
			// Rotation is locked while the dialog is shown and unlocked in onPostExecute, so the
			// task is not left tied to a recreated activity.
			RotationUtils.lock(ASuggestions.this);
			dialog = ProgressDialog.show(ASuggestions.this, "", getString(R.string.slWait), true);
		}
		
		@Override
		protected SuggGroup doInBackground(Void... params) {
			SuggGroup suggestions = null;
			try {
				suggestions = InteractorSugg.getSuggestions(ASuggestions.this);
			}
			catch (JSONException e) {
				SLog.e("Error retrieving suggestions", e);
			}
			return suggestions;
		}
		
		@Override
		protected void onPostExecute(SuggGroup result) {
			RotationUtils.unlock(ASuggestions.this);
			dialog.dismiss();
			
			if(result==null) {
				Talk.alert(ASuggestions.this, null, R.string.connectionError, new Runnable() {
					@Override
					public void run() {
						onBackPressed();
					}
				});
			}
			else {
				// The insert action is only wired after a successful load, so it cannot start
				// before login and data are ready.
				TextView view = (TextView) findViewById(R.id.suggInsert);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
			    		Intent intent = new Intent(ASuggestions.this, ASuggestionInsert.class);
			    	    startActivityForResult(intent, REQUEST_SUGG_INSERT);
					}
				});
			
				// Only the first group is expanded; an empty result shows an alert instead of a
				// list.
				if(result.getSize()>0) {
					adapter = new DSuggestion(result, ASuggestions.this);
					if(listView==null)
						listView = (ExpandableListView) findViewById(R.id.slSuggestionList);
					listView.setAdapter(adapter);
					listView.expandGroup(0);
				}
				else Talk.alert(ASuggestions.this, R.string.slSuggestionEmpty);
			}
		}
	}
}

/*
 * Shows a form for a new purchase suggestion and sends it through InteractorSugg when the insert
 * button is pressed. The form is prefilled from a Document passed in the intent under "query". The
 * chosen library code is kept in the hidden suggHidden view, while suggBiblioteca shows its
 * description from Profile.getLocDs. With one library the code is set directly; with several, a
 * dialog sorted by description lets the user pick. onCreate ends by forcing a login, and a login
 * result other than RESULT_OK closes the form, while a successful insert returns RESULT_OK to the
 * caller and finishes.
 */
package it.zalrotia.mylib.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.Suggestion;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.interactor.InteractorSugg;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity with a form to insert a new <b>purchase suggestion</b>.
 */
public class ASuggestionInsert extends MSActivity {

	private EditText suggTitoloEdit, suggAutoreEdit, suggEditoreEdit, suggAnnoEdit, suggPrezzoEdit, suggNoteUtenteEdit;
	private Button suggBiblioteca, suggInsert, suggCancel;
	/**
	 * Holds the selected library code rather than its description; InsertClick reads it and
	 * refuses a blank value, so the form cannot be sent until a library is set.
	 */
	private TextView suggHidden;
	
	/**
	 * Cached library codes; null means they are not loaded yet or loading returned nothing.
	 */
	private List<String> locs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sugg_insert);
		
		// doc is null when the intent has no "query" extra, so each prefill below checks it; the
		// title is copied even if blank, the other fields only when not blank.
		Document doc = getIntent().getParcelableExtra("query");
				
		suggTitoloEdit = (EditText) findViewById(R.id.suggTitoloEdit);
		if(doc!=null)
			suggTitoloEdit.setText(doc.getTitle());
		
		
		suggAutoreEdit = (EditText) findViewById(R.id.suggAutoreEdit);
		if(doc!=null && Strings.isNotBlank(doc.getAuthor()))
			suggAutoreEdit.setText(doc.getAuthor());
		
		suggEditoreEdit = (EditText) findViewById(R.id.suggEditoreEdit);
		if(doc!=null && Strings.isNotBlank(doc.getPublisher()))
			suggEditoreEdit.setText(doc.getPublisher());
		
		suggAnnoEdit = (EditText) findViewById(R.id.suggAnnoEdit);
		if(doc!=null && Strings.isNotBlank(doc.getDate()))
			suggAnnoEdit.setText(doc.getDate());
		
		suggPrezzoEdit = (EditText) findViewById(R.id.suggPrezzoEdit);
		suggNoteUtenteEdit = (EditText) findViewById(R.id.suggNoteUtenteEdit);
		
		suggHidden = (TextView) findViewById(R.id.suggHidden);
		
		if(locs==null)
			locs = InteractorSugg.getLocs(this);
		// With an empty list the button gets no listener and suggHidden stays blank, so every
		// insert is refused with the missing-library message.
		if(locs!=null && locs.size()==0) {
			Talk.sToast(this, "Non ci sono biblioteche abilitate");
		}
		else if(locs!=null && locs.size()==1) {
			suggBiblioteca = (Button) findViewById(R.id.suggBiblioteca);
			suggBiblioteca.setVisibility(View.GONE);
			String locCd = locs.get(0);
			suggBiblioteca.setText(Profile.getLocDs(locCd));
			suggHidden.setText(locCd);
		}
		else if(locs!=null) {
			suggBiblioteca = (Button) findViewById(R.id.suggBiblioteca);
			suggBiblioteca.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(locs==null)
						locs = InteractorSugg.getLocs(ASuggestionInsert.this);
					if(locs!=null && !locs.isEmpty()) {
						// Sorts the cached list in place by description, ignoring case, so that
						// the dialog rows built below and locs share the same order.
						Collections.sort(locs, new Comparator<String>() {
							@Override
							public int compare(String lhs, String rhs) {
								return Profile.getLocDs(lhs).compareToIgnoreCase(Profile.getLocDs(rhs));
							}
						});
						String[] dsList = new String[locs.size()];
						for(int i=0; i<locs.size(); i++)
							dsList[i] = Profile.getLocDs(locs.get(i));
						AlertDialog.Builder builder = new AlertDialog.Builder(ASuggestionInsert.this);
						builder.setTitle(R.string.slSuggLoc);
						builder.setItems(dsList, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								// i is the row in dsList, which was filled from the sorted locs,
								// so row 2 of the dialog maps to locs.get(2).
								String locCd = locs.get(i);
								suggBiblioteca.setText(Profile.getLocDs(locCd));
								suggHidden.setText(locCd);
							}
						});
						builder.show();
					}
					else Talk.sToast(ASuggestionInsert.this, R.string.slSuggNoLocs);
				}
			});
		}
		else if(locs==null) {
			// With no list at all the activity finishes at once and only a toast is left for the
			// user.
			finish();
			Talk.sToast(this, "Non ci sono biblioteche abilitate");
		}
			
		suggInsert = (Button) findViewById(R.id.suggInsert);
		suggInsert.setOnClickListener(new InsertClick());
		
		suggCancel = (Button) findViewById(R.id.suggCancel);
		suggCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		//Forza il login
		Credentials.doLogin(this);
	}
	
	/**
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Any login outcome other than RESULT_OK closes the form, so a suggestion is never sent
		// without a login.
		case REQUEST_LOGIN:
			//Dopo il login
			if(resultCode!=RESULT_OK) finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Class for {@link View.OnClickListener} interface bound to the
	 * <b>insert</b> button.
	 * The task consists in validating input data (only title and library
	 * are required) and sending the suggestion using the
	 * {@link InteractorSugg} class.
	 */
	private class InsertClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Suggestion sugg = new Suggestion();

			String titolo = suggTitoloEdit.getText().toString();
			// Title and library are the only required fields; the other fields are copied as
			// typed, even when empty.
			if(Strings.isBlank(titolo)) {
				Talk.lToast(ASuggestionInsert.this, R.string.slSuggMissingTitle);
				return;
			}
			
			String locCD = suggHidden.getText().toString();
			if(Strings.isBlank(locCD)) {
				Talk.lToast(ASuggestionInsert.this, R.string.slSuggMissingLocCD);
				return;
			}
			
			sugg.setTitolo(titolo);
			sugg.setAutore( suggAutoreEdit.getText().toString());
			sugg.setEditore( suggEditoreEdit.getText().toString());
			sugg.setAnno( suggAnnoEdit.getText().toString());
			sugg.setPrezzo( suggPrezzoEdit.getText().toString());
			sugg.setNotaUtente( suggNoteUtenteEdit.getText().toString());

			InteractorSugg.insert(locCD, sugg, ASuggestionInsert.this, new Response() {
				@Override
				public void run(boolean result, String message) {
					// On a false result nothing happens here and the form stays open, so the user
					// can change the data and press insert again.
					if(result) {
						ASuggestionInsert.this.setResult(android.app.Activity.RESULT_OK);
						finish();
					}
				}
			});
		}
	}
}

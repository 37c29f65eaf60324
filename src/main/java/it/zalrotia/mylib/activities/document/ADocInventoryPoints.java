/*
 * Shows a retrieved document's holding locations like ADocInventory, and adds a button to request
 * a loan point. A logged-in user is sent to ADocLoanPoints with the document name, an informative
 * text and a booking type chosen from the count of available copies; other users are sent to login
 * instead. Only the "locCd" extra picks the group to expand. The suggestion link is hidden when
 * the suggestions module is off.
 */
package it.zalrotia.mylib.activities.document;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.ASuggestionInsert;
import it.zalrotia.mylib.adapters.DInventory;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;

import java.util.List;

public class ADocInventoryPoints extends ADoc {

	DInventory adapter;
	ExpandableListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.document_inventory);
		// traccio l'evento
		Profile.getApp().trackEvent("app", "dispo", "localizzazioni");

		RelativeLayout puntoPrestito = (RelativeLayout) findViewById(R.id.puntiPrestito);
		Button puntoPres = (Button) findViewById(R.id.richiestaPuntoPrestito);
		// The listener reads the doc field when clicked, not here, because onCreate runs before
		// onStart assigns doc.
		puntoPres.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean login = Credentials.hold();
				if (login) {
					Intent intent = new Intent(ADocInventoryPoints.this, ADocLoanPoints.class);
					// ADocLoanPoints reads this "document" extra as a string name, unlike ADoc,
					// which reads the same key as a parcelable.
					intent.putExtra("document", doc.getName());
					// Zero available copies sends a reservation ("preno"); a positive count sends
					// a loan ("prest"). A null getDispoPolo() or a negative count adds no
					// "tipo".
					if (doc.getDispoPolo() != null && doc.getDispoPolo().getNrDispoPre() == 0) {
						intent.putExtra("informativa", " " + getString(R.string.ppnoprestfine));
						intent.putExtra("tipo", "preno");
					} else if (doc.getDispoPolo() != null && doc.getDispoPolo().getNrDispoPre() > 0) {
						intent.putExtra("informativa", getString(R.string.ppritira));
						intent.putExtra("tipo", "prest");
					}
					startActivity(intent);
					// The loan-point screen slides up; it slides back down through doClose or
					// onBackPressed.
					overridePendingTransition(R.anim.slide_up, 0);
				}else{
					Credentials.doLogin(ADocInventoryPoints.this);
				}
			}
		});
	}

	@Override
	protected void onDocumentRetrieval(Document d) {
		listView = (ExpandableListView) findViewById(R.id.ddInventoryList);
		setTitle(d.getTitle());

		List<String> locs = d.getLocs();

		if (locs != null && !locs.isEmpty()) {
			adapter = new DInventory(d, this);
			listView.setAdapter(adapter);

			boolean expanded = false;
			String locCD = getIntent().getStringExtra("locCd");
			// For example, with locations [A, B] and locCd "B", group 1 opens; with no match and
			// two locations, none opens.
			if (Strings.isNotBlank(locCD)) {
				for (int i = 0; i < locs.size(); i++) {
					if (locs.get(i).equals(locCD)) {
						listView.expandGroup(i);
						expanded = true;
					}
				}
			}
			// A lone location opens by default when nothing matched.
			if (!expanded && locs.size() == 1) {
				listView.expandGroup(0);
			}

			TextView sugInsert = (TextView) findViewById(R.id.suggInsert);
			if (!Profile.isModActive(Profile.Module.SUGGESTIONS)) {
				sugInsert.setVisibility(View.GONE);
			}

		} else {
			// With no locations, the screen closes with its slide-down exit.
			onBackPressed();
		}

	}

	@Override
	protected void onDocumentRetrievalFailure() {
		Toast t = Toast.makeText(this, getString(R.string.docError), Toast.LENGTH_LONG);
		t.show();
	}

	public void doSugIns(View v) {
		// Verifico login
		if (Credentials.hold()) {
			// Runs the same path as a successful login result, passing request code 9 directly.
			onActivityResult(9, Activity.RESULT_OK, getIntent());
		} else {
			Credentials.doLogin(this);
		}
	}

	public void doClose(View v) {
		onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Opens the suggestion form with the whole document as "query", once the result matches
		// REQUEST_LOGIN and is RESULT_OK.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {

			Intent intent = new Intent(this, ASuggestionInsert.class);
			intent.putExtra("query", doc);
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.slide_down);
	}
}

/*
 * Shows a retrieved document's holding locations in an expandable list built by DInventory, and
 * tracks a view event on creation. The "loc" extra chooses which group to expand, and the "locCd"
 * extra is used only when "loc" is absent. When there is one location and nothing matched, it is
 * expanded by default. The suggestion action checks the login first and then opens
 * ASuggestionInsert with the document.
 */
package it.zalrotia.mylib.activities.document;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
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

public class ADocInventory extends ADoc {

	DInventory adapter;
	ExpandableListView listView;
	String biblioteca = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.document_inventory);

		// traccio l'evento
		Profile.getApp().trackEvent("app", "dispo", "localizzazioni");
	}

	@Override
	protected void onDocumentRetrieval(Document d) {
		listView = (ExpandableListView) findViewById(R.id.ddInventoryList);
		setTitle(d.getTitle());

		List<String> locs = d.getLocs();

		Intent i = getIntent();
		// The intent is checked for null before the "loc" extra is read.
		if (i != null) {
			biblioteca = i.getStringExtra("loc");
		}

		if (locs != null && !locs.isEmpty()) {
			adapter = new DInventory(d, this);
			listView.setAdapter(adapter);

			boolean expanded = false;
			// A "loc" extra that is present but blank still skips the "locCd" lookup, so nothing
			// is expanded by match.
			if (biblioteca != null) {
				if (Strings.isNotBlank(biblioteca)) {
					for (int j = 0; j < locs.size(); j++) {
						if (locs.get(j).equals(biblioteca)) {
							listView.expandGroup(j);
							expanded = true;
						}
					}
				}
			} else {
				String locCD = getIntent().getStringExtra("locCd");
				if (Strings.isNotBlank(locCD)) {
					for (int j = 0; j < locs.size(); j++) {
						if (locs.get(j).equals(locCD)) {
							listView.expandGroup(j);
							expanded = true;
						}
					}
				}
			}
			if (!expanded && locs.size() == 1) {
				listView.expandGroup(0);
			}
			
			TextView sugInsert = (TextView) findViewById(R.id.suggInsert);
			if(!Profile.isModActive(Profile.Module.SUGGESTIONS) || Profile.isModActive(Profile.Module.SUGGESTIONS) ){
				sugInsert.setVisibility(View.GONE);
			}
			
		} else {
			// With no locations, the activity closes through onBackPressed, so the slide-down exit
			// animation still plays.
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
			// Calls onActivityResult directly, as if a result had arrived, with request code 9 and
			// RESULT_OK; the suggestion screen opens there only if 9 equals REQUEST_LOGIN.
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

		// After a successful login result, the suggestion form opens with the whole document as
		// the "query" extra.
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

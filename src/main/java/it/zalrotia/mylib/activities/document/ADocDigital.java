/*
 * Shows a retrieved document's digital-copy locations (getLocsEB) as groups of an expandable list
 * built by DDigitalCopy. The group that equals the "locCd" extra is expanded; if nothing matches
 * and there is only one location, that one is expanded. With no locations, the activity closes.
 */
package it.zalrotia.mylib.activities.document;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.adapters.DDigitalCopy;
import it.zalrotia.mylib.bean.Document;

import java.util.List;

public class ADocDigital extends ADoc {

	DDigitalCopy adapter;
	ExpandableListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.document_digital_copy);
	}

	@Override
	protected void onDocumentRetrieval(Document d) {

		listView = (ExpandableListView) findViewById(R.id.ddDigitalList);
		setTitle(d.getTitle());
		List<String> locs = d.getLocsEB();
		if (locs != null && !locs.isEmpty()) {
			adapter = new DDigitalCopy(d, this);
			listView.setAdapter(adapter);

			boolean expanded = false;
			String locCD = getIntent().getStringExtra("locCd");
			// Every equal location is expanded. For example, with locations [A, B, C] and locCd
			// "B", group 1 opens.
			if (Strings.isNotBlank(locCD)) {
				for (int i = 0; i < locs.size(); i++) {
					if (locs.get(i).equals(locCD)) {
						listView.expandGroup(i);
						expanded = true;
					}
				}
			}
			// A lone location opens by default, so a single entry is never shown collapsed.
			if (!expanded && locs.size() == 1) {
				listView.expandGroup(0);
			}
		} else {
			// A document without digital copies has nothing to list, so the screen closes.
			finish();
		}

	}

	@Override
	protected void onDocumentRetrievalFailure() {
		Toast t = Toast.makeText(this, getString(R.string.docError), Toast.LENGTH_LONG);
		t.show();
	}

	public void doClose(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.slide_down);
	}

}

/*
 * Shows the retrieved document's abstract, rendered from HTML, in its own layout. On failure it
 * shows a long toast, and closing slides the screen down.
 */
package it.zalrotia.mylib.activities.document;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.view.StarSwitch;

public class ADocAbstract extends ADoc {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.document_abstract);
	}

	@Override
	protected void onDocumentRetrieval(Document d) {
		TextView ddAbstract = (TextView) findViewById(R.id.ddAbstract);
		// Html.fromHtml turns the markup into styled text, so tags are rendered rather than shown
		// literally.
		ddAbstract.setText(Html.fromHtml(d.getAbstract()));
	}

	@Override
	protected void onDocumentRetrievalFailure() {
		Toast t = Toast.makeText(this, getString(R.string.docError), Toast.LENGTH_LONG);
		t.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The result from the superclass is ignored; this method returns true for every item.
		super.onOptionsItemSelected(item);
		if (item.getItemId() == 6 || item.getItemId() == 7) {
			StarSwitch ratingBar = (StarSwitch) findViewById(R.id.dlStar);
			if (ratingBar != null) {
				if (doc.getIdList() != null) {
					ratingBar.setChecked(true);
				} else {
					ratingBar.setChecked(false);
				}
			}
		}
		return true;
	}

	public void doClose(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// No enter animation (0); the closing screen leaves with slide_down.
		overridePendingTransition(0, R.anim.slide_down);
	}

}

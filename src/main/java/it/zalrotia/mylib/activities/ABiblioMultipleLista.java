/*
 * Builds the bibliography screen entirely from intent extras. The title, colour, description and
 * link arrive as strings, and the documents arrive as the JSON text of an array that the adapter
 * shows. Tapping a row turns that item into a document, using the parser the profile selects, and
 * opens its summary. The share button sends the title and link as plain text.
 */
package it.zalrotia.mylib.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.document.ADocSummary;
import it.zalrotia.mylib.adapters.DBiblioMultipleLista;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.parsers.DocumentParser;
import it.zalrotia.mylib.bean.parsers.DocumentParserOpac;
import it.zalrotia.mylib.bean.parsers.DocumentParserSY;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.intents.IntentExtender;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One bibliography: its title (in the list's colour), description and documents. A document opens
 * its detail; the list's link can be shared.
 */
public class ABiblioMultipleLista extends MSActivity {

	private String titolo;
	private String link;
	private DBiblioMultipleLista adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bibliomultiple_lista);

		Intent intent = getIntent();
		titolo = intent.getStringExtra("titolo");
		link = intent.getStringExtra("link");

		TextView titoloView = findView(R.id.titolo);
		titoloView.setText(titolo);
		String colore = intent.getStringExtra("colore");
		// A non-blank colour goes straight to Color.parseColor, which accepts forms like "#FF4500"
		// and throws on text it cannot parse; only a blank value falls back to OrangeRed.
		if (Strings.isNotBlank(colore))
			titoloView.setTextColor(Color.parseColor(colore));
		else
			titoloView.setTextColor(getResources().getColor(R.color.OrangeRed));
		((TextView) findView(R.id.ds)).setText(intent.getStringExtra("ds"));

		// With no link there is nothing to share, so the button is removed rather than left to
		// send an empty text.
		if (Strings.isBlank(link))
			findView(R.id.shareButton).setVisibility(View.GONE);

		// The callers leave biblioLista out when the list has no RESULT array.
		JSONArray documenti = new JSONArray();
		String biblioLista = intent.getStringExtra("biblioLista");
		// A missing or unparsable array leaves the empty one, so the screen still opens with an
		// empty list and the toast below.
		if (biblioLista != null) {
			try {
				documenti = new JSONArray(biblioLista);
			} catch (JSONException e) {
				SLog.e("Error parsing biblioLista", e);
			}
		}
		if (documenti.length() == 0)
			Talk.lToast(this, R.string.slMovementEmpty);

		adapter = new DBiblioMultipleLista(this, documenti);
		ListView listView = findView(R.id.listViewDoc);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The parser is chosen again on every tap from the current profile, and the item
				// is read by position from the adapter the activity keeps.
				DocumentParser parser = Profile.isZalrotiaYOU() ? new DocumentParserSY() : new DocumentParserOpac();
				Intent detail = IntentExtender.build(ABiblioMultipleLista.this, ADocSummary.class);
				detail.putExtra("document", parser.fromJSON(adapter.getItem(position)));
				startActivity(detail);
			}
		});
	}

	/**
	 * The subject is the bibliography title and the body is its link, both exactly as received in
	 * the extras.
	 */
	public void doShare(View v) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, titolo);
		share.putExtra(Intent.EXTRA_TEXT, link);
		startActivity(Intent.createChooser(share, getString(R.string.lista_share)));
	}

	public void doBack(View v) {
		onBackPressed();
	}

}

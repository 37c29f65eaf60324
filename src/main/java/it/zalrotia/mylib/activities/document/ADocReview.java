/*
 * Lists a document's reviews, rendering each string as HTML in a recycled row. onDocumentRetrieval
 * binds doc.getReview() to ReviewAdapter without filtering. A failure shows a long toast, and
 * closing slides the screen down.
 */
package it.zalrotia.mylib.activities.document;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.Document;

import java.util.List;

public class ADocReview extends ADoc {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.document_review);
	}

	@Override
	protected void onDocumentRetrieval(Document doc) {
		ListView listView = (ListView) findViewById(R.id.ddReviewList);
		listView.setAdapter(new ReviewAdapter(this, doc.getReview()));

	}

	@Override
	protected void onDocumentRetrievalFailure() {
		final Toast toast = Toast.makeText(this, getString(R.string.docError),
				Toast.LENGTH_LONG);
		toast.show();

	}

	public void doClose(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set after super so the closing screen slides down with no enter animation.
		overridePendingTransition(0, R.anim.slide_down);
	}

	private class ReviewAdapter extends ArrayAdapter<String> {

		public ReviewAdapter(Context context, List<String> reviews) {
			super(context, R.layout.review, reviews);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Cache cache;
			// The inflater and the Cache holder are created only for a fresh row; recycled rows
			// read the holder back from their tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) ADocReview.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.review, null);
				cache = new Cache(convertView);
				convertView.setTag(cache);
			} else {
				cache = (Cache) convertView.getTag();
			}

			String review = getItem(position);
			// Blank reviews skip populate, so no HTML is parsed for them.
			if (Strings.isNotBlank(review)) {
				cache.populate(review);
			}

			return convertView;
		}

		private class Cache {

			public TextView reviewDS;

			public Cache(View view) {
				reviewDS = (TextView) view.findViewById(R.id.reviewDS);
			}

			public void populate(String review) {
				// Html.fromHtml turns markup in the review into styled text, so tags show as
				// formatting and not as literal characters.
				reviewDS.setText(Html.fromHtml(review));
			}
		}

	}
}

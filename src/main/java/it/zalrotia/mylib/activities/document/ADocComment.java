/*
 * Lists a retrieved document's comments, each with a rating bar, a title and its text. A null or
 * empty comment list closes the activity. CommentAdapter recycles row views and keeps their child
 * views in a Cache object stored as each row's tag, so findViewById runs once per inflated row.
 */
package it.zalrotia.mylib.activities.document;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.Comment;
import it.zalrotia.mylib.bean.Document;

import java.util.List;

public class ADocComment extends ADoc {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.document_comment);
	}

	@Override
	protected void onDocumentRetrieval(Document d) {
		final List<Comment> comment = d.getComment();
		if (comment != null && !comment.isEmpty()) {
			ListView lv = (ListView) findView(R.id.commentList);
			lv.setAdapter(new CommentAdapter(comment));
		} else {
			// With no comments there is nothing to show, so the activity closes.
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

	private class CommentAdapter extends ArrayAdapter<Comment> {

		public CommentAdapter(List<Comment> comment) {
			// The layout id given here is not used to build rows, because getView inflates
			// R.layout.comment itself.
			super(ADocComment.this, R.layout.comment, comment);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			Cache cache;
			// A fresh row is inflated and given a Cache tag; a recycled row reuses the Cache
			// already in its tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.comment, null);
				cache = new Cache(convertView);
				convertView.setTag(cache);
			} else {
				cache = (Cache) convertView.getTag();
			}
			Comment comment = getItem(position);
			// Every field is set on each bind, so a recycled row does not keep the previous
			// comment's values.
			cache.populate(comment);

			return convertView;
		}

		private class Cache {

			public RatingBar rating;
			public TextView commentCD;
			public TextView commentDS;

			public Cache(View v) {
				rating = (RatingBar) v.findViewById(R.id.commentRatingBar);
				commentCD = (TextView) v.findViewById(R.id.commentCD);
				commentDS = (TextView) v.findViewById(R.id.commentDS);
			}

			public void populate(Comment c) {
				// rating
				if (c.getRating() != null) {
					// intValue drops any fraction, so the bar shows whole stars only.
					Float f = (float) c.getRating().intValue();
					rating.setRating(f);
					rating.setVisibility(View.VISIBLE);
				} else {
					// A missing rating hides the bar; a rated comment shows it again.
					rating.setVisibility(View.GONE);
				}

				// Both texts are reset on every bind, for the same recycling reason as the rating.
				commentCD.setText(c.getTitolo());
				commentDS.setText(c.getCommento());

			}
		}
	}
}

/*
 * Shows Document objects as list rows built from the document_detail layout. The items can come
 * from a search result, an array or a list. getView reuses a DocBean holder kept in each row
 * view's tag, records the document's name on it and lets it fill the row. getDocs copies the
 * adapter's current items into a new array in position order.
 */
package it.zalrotia.mylib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.document.DocBean;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.SearchResult;

import java.util.List;

public class DDocument extends ArrayAdapter<Document> {

	private LayoutInflater inflater;
	private MSActivity activity;

	public DDocument(MSActivity activity, SearchResult search) {
		// The search result's items become the adapter's backing data.
		super(activity, R.layout.document_detail, search.get());
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
	}

	/**
	 * Constructor without search
	 * @param activity
	 * @param docs
	 */
	public DDocument(MSActivity activity, Document[] docs) {
		super(activity, R.layout.document_detail, docs);
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
	}

	public DDocument(MSActivity activity, List<Document> docs) {
		super(activity, R.layout.document_detail, docs);
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		DocBean cache;
		if (view == null) {
			// A new row gets a new holder stored in its tag, and a reused row gets its holder back
			// from the tag. Either way the holder then gets the current document.
			view = inflater.inflate(R.layout.document_detail, null);
			cache = new DocBean(view);
			view.setTag(cache);
		} else {
			cache = (DocBean) view.getTag();
		}
		Document d = getItem(position);
		cache.currentDocumentName = d.getName();
		cache.populateView(d, activity);

		return view;
	}

	public Document[] getDocs() {
		// The array is a snapshot: later changes through the adapter do not show up in it, and
		// changes to the array do not reach the adapter.
		Document[] docs = new Document[getCount()];
		for (int i = 0; i < getCount(); i++) {
			docs[i] = getItem(i);
		}
		return docs;
	}

}

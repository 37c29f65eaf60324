package it.zalrotia.andlib.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A list that does not scroll: one child per adapter item, rebuilt when the adapter's data
 * changes. For use inside scroll views and expandable-list children.
 */
public class ListLayout extends LinearLayout {

	private ListAdapter adapter;

	private final DataSetObserver observer = new DataSetObserver() {

		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}

	};

	public ListLayout(Context context) {
		super(context);
	}

	public ListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces the rows with those of adapter, which may be null.
	 */
	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unregistered first, or its changes would still rebuild this layout.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		fill();
	}

	private void fill() {
		// Rows are always rebuilt from scratch; convertView is null, so no view is reused.
		removeAllViews();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				// Every item gets a view at once, so a long adapter means many views.
				addView(adapter.getView(i, null, this));
			}
		}
	}

}

// Stands in for it.sephiroth.android.library.widget.HListView (the horizontal ListView library,
// not served by any registry). Replacement with the called members only: a horizontal scrolling
// row of the adapter's views, rebuilt whenever the adapter's data changes.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends HorizontalScrollView {
	private final LinearLayout row;
	private ListAdapter adapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		populate();
	}

	private void populate() {
		// Old views are offered back to the adapter by position, as a ListView would recycle them.
		View[] old = new View[row.getChildCount()];
		for (int i = 0; i < old.length; i++) {
			old[i] = row.getChildAt(i);
		}
		row.removeAllViews();
		if (adapter == null) {
			return;
		}
		// Builds a view for every position on each change; the library's HListView builds only the
		// visible items and recycles views by type as it scrolls.
		for (int i = 0; i < adapter.getCount(); i++) {
			View view = adapter.getView(i, i < old.length ? old[i] : null, row);
			row.addView(view);
		}
	}
}

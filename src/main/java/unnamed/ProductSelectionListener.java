/*
 * Extends the platform ListAdapter, so any grid or list view can bind it directly, and adds
 * category switching plus a release hook.
 */
package unnamed;

import android.widget.ListAdapter;

/**
 * A product grid adapter that shows one category at a time (9 = all products).
 */
public interface ProductSelectionListener extends ListAdapter {

	public void setCategory(int categoryId);

	/**
	 * Called when the grid is hidden or the screen stops: releases what the adapter holds.
	 */
	public void onDataChanged();
}

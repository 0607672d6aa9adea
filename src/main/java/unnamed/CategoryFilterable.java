/*
 * Contract for product list adapters that can be narrowed to one category id.
 */
package unnamed;

import android.widget.ListAdapter;

/**
 * A product list adapter that shows one category at a time (9 = all products).
 */
public interface CategoryFilterable extends ListAdapter {

	public void setCategory(int categoryId);

	/**
	 * Called when the list is hidden or the screen stops: releases what the adapter holds.
	 */
	public void onDataLoaded();
}

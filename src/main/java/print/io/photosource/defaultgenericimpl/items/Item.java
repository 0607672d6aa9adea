/*
 * Base of the grid cells: the adapter asks an item for a new view with createView, then for a
 * holder that binds items into that view. setSquareSize is the shared sizing step that subclasses
 * call first in createViewHolder.
 */
package print.io.photosource.defaultgenericimpl.items;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceAdapter;

/**
 * One cell of a photo source grid: a way back up, a folder or a photo. Each kind builds its own
 * view and the holder that binds it.
 */
public abstract class Item {

	public abstract View createView(LayoutInflater inflater, ViewGroup parent);

	public abstract DefaultPhotoSourceAdapter.ItemViewHolder createViewHolder(View view, DefaultPhotoSourceAdapter<?> adapter);

	/**
	 * Cells are square, one column of the grid wide.
	 */
	protected static void setSquareSize(View view, DefaultPhotoSourceAdapter<?> adapter) {
		// Views inflated against a parent usually already carry layout params; when none exist,
		// new ones fill the width.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adapter.getMinBitmapDim());
		} else {
			// Only the height is changed and the width is left to the grid, so a cell is square
			// only when getMinBitmapDim equals the column width.
			params.height = adapter.getMinBitmapDim();
		}
		// Set back even when the existing params were edited in place, because setLayoutParams
		// makes the view request a new layout.
		view.setLayoutParams(params);
	}
}

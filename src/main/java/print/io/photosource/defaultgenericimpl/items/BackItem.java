/*
 * Grid cell that reuses the folder layout but shows the adapter's up icon, the back label and no
 * count. It has no fields, so every BackItem binds the same way.
 */
package print.io.photosource.defaultgenericimpl.items;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import print.io.R;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceAdapter;

/**
 * The first cell inside a folder; tapping it goes up one level.
 */
public class BackItem extends Item {

	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.item_photosource_folder, parent, false);
	}

	@Override
	public DefaultPhotoSourceAdapter.ItemViewHolder createViewHolder(final View view, final DefaultPhotoSourceAdapter<?> adapter) {
		// Sized before binding so the cell has the same square size as the photo and folder cells.
		setSquareSize(view, adapter);
		return new DefaultPhotoSourceAdapter.ItemViewHolder() {
			@Override
			public boolean canUpdate(Item item) {
				// Only BackItems reuse this view. update writes the back label and icon
				// unconditionally, and it clears the count that a recycled folder binding might
				// have left.
				return item instanceof BackItem;
			}

			@Override
			public void update(Item newItem) {
				((ImageView) view.findViewById(R.id.imageview_folder_thumbnail)).setImageDrawable(adapter.getDrawableUp());
				((TextView) view.findViewById(R.id.textview_folder_name)).setText(R.string.photosource_back);
				((TextView) view.findViewById(R.id.textview_folder_count)).setText(null);
			}
		};
	}
}

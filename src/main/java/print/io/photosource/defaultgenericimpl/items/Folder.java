/*
 * Folder cell: holds an id, a title, a thumbnail URL and a photo count, inflates the folder
 * layout, and returns a holder that binds any Folder, Albums included, into that view. The holder
 * looks up its child views once when it is created and reuses them on every bind.
 */
package print.io.photosource.defaultgenericimpl.items;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import print.io.R;
import print.io.imageloader.MyImageView;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceAdapter;

import unnamed.ImageLoader;
import unnamed.StringUtils;

/**
 * A folder or album of a source; tapping it lists its content. A null id is allowed (e.g. a
 * source's own stream shown as an album).
 */
public class Folder extends Item {

	private String id;

	private String title;

	private String thumbnailUrl;

	/**
	 * Zero or less means no count is shown.
	 */
	private int photosCount;

	public Folder() {
	}

	public Folder(String id, String title, String thumbnailUrl, int photosCount) {
		this.id = id;
		this.title = title;
		this.thumbnailUrl = thumbnailUrl;
		this.photosCount = photosCount;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public int getPhotosCount() {
		return photosCount;
	}

	public void setPhotosCount(int photosCount) {
		this.photosCount = photosCount;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.item_photosource_folder, parent, false);
	}

	@Override
	public DefaultPhotoSourceAdapter.ItemViewHolder createViewHolder(final View view, final DefaultPhotoSourceAdapter<?> adapter) {
		setSquareSize(view, adapter);
		// Views are found once here and captured by the holder, so update does no lookups when a
		// recycled cell is rebound.
		final MyImageView thumbnail = (MyImageView) view.findViewById(R.id.imageview_folder_thumbnail);
		final TextView name = (TextView) view.findViewById(R.id.textview_folder_name);
		final TextView count = (TextView) view.findViewById(R.id.textview_folder_count);
		return new DefaultPhotoSourceAdapter.ItemViewHolder() {
			@Override
			public boolean canUpdate(Item item) {
				// Any Folder subclass can reuse this view, so album and folder cells share
				// recycled views.
				return item instanceof Folder;
			}

			@Override
			public void update(Item newItem) {
				Folder folder = (Folder) newItem;
				name.setText(folder.getTitle());
				// A count of 0 or below clears the text, so an album with an unknown count shows
				// no number; a count of 12 shows "12".
				count.setText(folder.getPhotosCount() > 0 ? String.valueOf(folder.getPhotosCount()) : null);
				// With a thumbnail URL the loader is given icon_folder and the adapter's cell
				// size; without one, the adapter's folder drawable is set directly and nothing is
				// loaded.
				if (StringUtils.isNotBlank(folder.getThumbnailUrl())) {
					ImageLoader.load(adapter.getContext(), folder.getThumbnailUrl(), thumbnail, R.drawable.icon_folder, adapter.getMinBitmapDim(), null);
				} else {
					thumbnail.setImageDrawable(adapter.getFolderDrawable());
				}
			}
		};
	}
}

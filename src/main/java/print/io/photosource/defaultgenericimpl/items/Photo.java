/*
 * Photo cell: holds the image and thumbnail URLs, the pixel size, the selection state, the place
 * in the selection and the warning flag, which the navigator sets before the adapter binds. The
 * holder reloads the image only when the URL changes. It redraws the overlay, the index and the
 * badge on every bind, so changes to the selection show without a reload.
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
 * A photo cell. A selected photo shows its place in the selection (counted from 1); a photo too
 * small for the product shows the resolution warning badge.
 */
public class Photo extends Item {

	private String imageUrl;

	private String thumbnailUrl;

	/**
	 * Width and height stay 0 when the two-argument constructor is used.
	 */
	private int width;

	private int height;

	private boolean selected;

	/**
	 * -1 while not selected; the cell shows it plus one, so index 0 reads "1".
	 */
	private int indexOfPhoto = -1;

	private boolean showResolutionWarning;

	public Photo() {
	}

	public Photo(String imageUrl, String thumbnailUrl) {
		this.imageUrl = imageUrl;
		this.thumbnailUrl = thumbnailUrl;
	}

	public Photo(String imageUrl, String thumbnailUrl, int width, int height) {
		this.imageUrl = imageUrl;
		this.thumbnailUrl = thumbnailUrl;
		this.width = width;
		this.height = height;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getIndexOfPhoto() {
		return indexOfPhoto;
	}

	public void setIndexOfPhoto(int indexOfPhoto) {
		this.indexOfPhoto = indexOfPhoto;
	}

	public boolean isShowResolutionWarning() {
		return showResolutionWarning;
	}

	public void setShowResolutionWarning(boolean showResolutionWarning) {
		this.showResolutionWarning = showResolutionWarning;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.item_photosource_photo, parent, false);
	}

	@Override
	public DefaultPhotoSourceAdapter.ItemViewHolder createViewHolder(final View view, final DefaultPhotoSourceAdapter<?> adapter) {
		setSquareSize(view, adapter);
		final MyImageView image = (MyImageView) view.findViewById(R.id.imageview_photo);
		final View overlay = view.findViewById(R.id.view_selected_overlay);
		final TextView index = (TextView) view.findViewById(R.id.textview_photo_index);
		final View warning = view.findViewById(R.id.imageview_resolution_warning);
		return new DefaultPhotoSourceAdapter.ItemViewHolder() {
			// Remembers the URL this view last loaded, so rebinding the same photo, for example
			// after a selection change, does not reload it or flash the placeholder.
			private String shownUrl;

			@Override
			public boolean canUpdate(Item item) {
				// Any Photo can rebind this view; shownUrl keeps that cheap when it is the same
				// photo.
				return item instanceof Photo;
			}

			@Override
			public void update(Item newItem) {
				Photo photo = (Photo) newItem;
				// The thumbnail is preferred, and the full image URL is the fallback when no
				// thumbnail is given.
				String url = StringUtils.isNotBlank(photo.getThumbnailUrl()) ? photo.getThumbnailUrl() : photo.getImageUrl();
				// The image is loaded again only when the cell shows another photo.
				if (url == null || !url.equals(shownUrl)) {
					// A null URL never equals shownUrl, so it is handed to the loader again on
					// every bind.
					shownUrl = url;
					ImageLoader.load(adapter.getContext(), url, image, R.drawable.placeholder_photo, adapter.getMinBitmapDim(), null);
				}
				// The overlay and the index number both follow the selected flag, so they appear
				// and disappear together.
				overlay.setVisibility(photo.isSelected() ? View.VISIBLE : View.GONE);
				index.setVisibility(photo.isSelected() ? View.VISIBLE : View.GONE);
				// The text is set even when hidden; with indexOfPhoto at -1 it reads "0", but it
				// is visible only for selected photos.
				index.setText(String.valueOf(photo.getIndexOfPhoto() + 1));
				warning.setVisibility(photo.isShowResolutionWarning() ? View.VISIBLE : View.GONE);
			}
		};
	}
}

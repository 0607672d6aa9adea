/*
 * Two-button choice shown when the product holds more photos than were chosen: the first button
 * calls onKeepDuplicates and the second calls onAddMorePhotos.
 */
package unnamed;

import print.io.R;

/**
 * Told when fewer photos than the product holds were chosen: fill the rest with copies of the
 * chosen photos, or go and add more photos.
 */
public class DuplicateImagesDialog extends TwoButtonDialog {

	private Callback callback;

	public DuplicateImagesDialog() {
		super(R.layout.dialog_duplicate_images, R.id.button_keep_duplicates, R.id.button_add_more_photos);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onButton(boolean first) {
		// With no callback set, a button press is ignored here.
		if (callback == null)
			return;
		if (first) {
			callback.onKeepDuplicates();
		} else {
			callback.onAddMorePhotos();
		}
	}

	/** Back just closes the dialog. */
	@Override
	protected void onCancelled() {
	}

	public interface Callback {
		public void onKeepDuplicates();

		public void onAddMorePhotos();
	}
}

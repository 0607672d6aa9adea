package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import print.io.R;

/**
 * Told when fewer photos than the product holds were chosen: fill the rest with copies of the
 * chosen photos, or go and add more photos.
 */
public class DuplicateImagesDialog extends BaseHelpDialog implements View.OnClickListener {

	private Callback callback;

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.dialog_duplicate_images, container);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
		result.findViewById(R.id.button_keep_duplicates).setOnClickListener(this);
		result.findViewById(R.id.button_add_more_photos).setOnClickListener(this);
		return result;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (callback == null)
			return;
		if (v.getId() == R.id.button_keep_duplicates) {
			callback.onKeepDuplicates();
		} else {
			callback.onAddMorePhotos();
		}
	}

	public interface Callback {
		public void onKeepDuplicates();

		public void onAddMorePhotos();
	}
}

/*
 * Services a navigator calls back into: the host activity, a progress dialog, the current
 * selection and its limits, the resolution check, and the mode of the selection button.
 */
package print.io.photosource;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import java.util.List;

import print.io.piopublic.PhotoData;

/**
 * The screen a navigator runs in: it keeps the selection, applies the product's limits and shows
 * progress, messages and the select all button.
 */
public interface PhotoSourceNavigatorHolder {

	public static enum SelectionButtonMode {
		SELECT_ALL, DESELECT_ALL, NONE
	}

	public FragmentActivity getActivity();

	public void showProgressDialog();

	public void dismissProgressDialog();

	public List<PhotoData> getSelectedPhotos();

	/**
	 * Tells whether an image of this pixel size should carry the resolution warning that Photo
	 * cells show as a badge.
	 */
	public boolean hasResolutionWarning(int width, int height);

	public boolean isMaxPhotosSelected();

	/**
	 * Returns the photo's index in the selection, or -1 when it is refused.
	 */
	public int onPhotoSelected(PhotoData photo);

	/**
	 * Removal is keyed by image URL rather than by the PhotoData object that was selected.
	 */
	public void onPhotoUnselected(String imageUrl);

	public void onPreviewChanged();

	public void setSelectionButtonMode(SelectionButtonMode mode);

	public DialogFragment showInformationDialog(String message);
}

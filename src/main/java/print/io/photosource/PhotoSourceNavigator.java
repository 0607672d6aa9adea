/*
 * Lifecycle of a source browser: the screen calls showPreview to build and start it, pause and
 * resume along with itself, onNavigateBack on back presses, and selectionButtonOnClick when the
 * holder's select-all button is tapped.
 */
package print.io.photosource;

import android.view.ViewGroup;

/**
 * Browses one photo source inside the select photos screen and reports the shopper's choices to
 * its PhotoSourceNavigatorHolder.
 */
public interface PhotoSourceNavigator<S extends PhotoSource> {

	public void pause();

	public void resume();

	public boolean hasPrintableMedia();

	/**
	 * Builds the navigator's views inside the container and starts loading.
	 */
	public void showPreview(ViewGroup viewGroup);

	/**
	 * Returns true when the navigator went up a level itself, so the screen should not close.
	 */
	public boolean onNavigateBack();

	public void selectionButtonOnClick();

	/**
	 * Brings the shown photos in line with the holder's selection after it changed elsewhere.
	 */
	public void updateSelectedPhotos();
}

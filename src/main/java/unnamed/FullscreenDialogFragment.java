/*
 * Applies the subclass's theme with no frame in onCreate, before the dialog is built, so every
 * subclass opens the same frameless way.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Base of the full-screen dialogs: the subclass gives the theme (with or without status bar).
 */
public abstract class FullscreenDialogFragment extends DialogFragment {

	protected abstract int getStyle();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, getStyle());
	}
}

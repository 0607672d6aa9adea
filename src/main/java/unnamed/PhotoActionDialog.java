/*
 * Shows a dialog with keep and replace buttons and a don't-show-again box, and turns the user's
 * choice into Listener calls. onCreateView wires both buttons to onClick and keeps a reference to
 * the check box. onClick and onCancel both end with onClosed carrying the box's state, so whoever
 * shows the dialog can store the preference in one place.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import print.io.R;

/**
 * The resolution warning for a photo placed on a layer: keep the photo anyway, or remove / replace
 * it. The listener also hears when the dialog closes and whether "don't show again" was ticked.
 */
public class PhotoActionDialog extends BaseHelpDialog implements View.OnClickListener {

	private Listener listener;
	private CheckBox dontShowAgainBox;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	private boolean isDontShowAgain() {
		// Returns false before onCreateView has found the box, and also when the layout has none.
		return dontShowAgainBox != null && dontShowAgainBox.isChecked();
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.dialog_photo_action, container);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
		result.findViewById(R.id.button_keep_photo).setOnClickListener(this);
		result.findViewById(R.id.button_replace_photo).setOnClickListener(this);
		dontShowAgainBox = (CheckBox) result.findViewById(R.id.checkbox_dont_show_again);
		return result;
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed before the listener is told, even when no listener is set.
		dismiss();
		if (listener != null) {
			if (v.getId() == R.id.button_keep_photo) {
				listener.onKeepPhoto(this);
			} else {
				// Any clicked view other than the keep button counts as replace; only the two
				// buttons are given this click listener.
				listener.onReplacePhoto(this);
			}
			listener.onClosed(this, isDontShowAgain());
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Back key or a touch outside: neither keep nor replace is reported, only onClosed.
		super.onCancel(dialog);
		if (listener != null)
			listener.onClosed(this, isDontShowAgain());
	}

	public interface Listener {
		/** The photo stays although its resolution is low. */
		public void onKeepPhoto(BaseDialogFragment dialog);

		/** The photo is to be taken off the layer (or replaced by another). */
		public void onReplacePhoto(BaseDialogFragment dialog);

		/** Told last, whichever way the dialog closed. */
		public void onClosed(BaseDialogFragment dialog, boolean dontShowAgain);
	}
}

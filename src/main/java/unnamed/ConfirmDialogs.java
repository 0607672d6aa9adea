/*
 * Maps a Yes/No dialog to one callback: the first button reports true, and the second button and
 * back report false.
 */
package unnamed;

import print.io.R;

/**
 * Yes/No dialog with a title and message; the answer goes to the callback (back counts as no).
 */
public class ConfirmDialogs extends TwoButtonDialog {

	private Callback callback;

	public ConfirmDialogs() {
		super(R.layout.dialog_confirm, R.id.button_yes, R.id.button_no);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onButton(boolean first) {
		// The dialog is passed along, so one callback can tell which of several dialogs answered.
		if (callback != null)
			callback.onResult(this, first);
	}

	@Override
	protected void onCancelled() {
		if (callback != null)
			callback.onResult(this, false);
	}

	public interface Callback {
		public void onResult(BaseHelpDialog dialog, boolean confirmed);
	}
}

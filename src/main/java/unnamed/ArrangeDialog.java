/*
 * Connects the arrange dialog's buttons to a callback. The first button (auto arrange) calls
 * onAutoRandomArrange, the second calls onManualDragAndDrop, and back calls onCancel.
 */
package unnamed;

import print.io.R;

/**
 * Asks how the selected photos get onto the layers: arranged at random, or dragged by hand.
 */
public class ArrangeDialog extends TwoButtonDialog {

	private ArrangeCallback callback;

	public ArrangeDialog() {
		super(R.layout.dialog_arrange, R.id.button_auto_arrange, R.id.button_manual_arrange);
	}

	public void setCallback(ArrangeCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onButton(boolean first) {
		// With no callback set, a button press is ignored here.
		if (callback == null)
			return;
		if (first) {
			callback.onAutoRandomArrange();
		} else {
			callback.onManualDragAndDrop();
		}
	}

	@Override
	protected void onCancelled() {
		if (callback != null)
			callback.onCancel();
	}

	public interface ArrangeCallback {
		public void onAutoRandomArrange();

		public void onManualDragAndDrop();

		/** Closed with back, nothing chosen. */
		public void onCancel();
	}
}

/*
 * Maps TwoButtonDialog's buttons onto the Callback: the retry button is the first, cancel is the
 * second, and a back-cancel also calls onCancel.
 */
package unnamed;

import print.io.R;

/**
 * Error dialog offering Retry or Cancel (back counts as cancel).
 */
public class RetryDialog extends TwoButtonDialog {

	private Callback callback;

	public RetryDialog() {
		super(R.layout.dialog_retry, R.id.button_retry, R.id.button_cancel);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onButton(boolean first) {
		// Without a callback, a click only closes the dialog.
		if (callback == null)
			return;
		if (first)
			callback.onRetry();
		else
			callback.onCancel();
	}

	@Override
	protected void onCancelled() {
		if (callback != null)
			callback.onCancel();
	}

	public interface Callback {
		public void onRetry();
		public void onCancel();
	}
}

/*
 * Puts the instructions layout into BaseHelpDialog's content and wires up the OK button. However
 * the dialog closes, the listener gets exactly one call that says which way it closed.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import print.io.R;

/**
 * A short how-to with an OK button. The listener hears whether it was closed with OK (false) or
 * cancelled with back (true).
 */
public class InstructionsDialog extends BaseHelpDialog implements View.OnClickListener {

	private Listener listener;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		// With a container and no attach flag, inflate adds the layout to the container directly.
		return inflater.inflate(R.layout.dialog_instructions, container);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
		result.findViewById(R.id.button_ok).setOnClickListener(this);
		return result;
	}

	@Override
	public void onClick(View v) {
		// dismiss does not go through onCancel, so OK leads only to onClosed(false).
		dismiss();
		if (listener != null)
			listener.onClosed(false);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null)
			listener.onClosed(true);
	}

	public interface Listener {
		public void onClosed(boolean cancelled);
	}
}

/*
 * Wires the OK button of the message layout to a click that dismisses the dialog and reports
 * cancelled=false. The base dialog's cancel path reports cancelled=true. The listener is optional
 * and is set before showing.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import print.io.R;

/**
 * Message dialog with an OK button; the listener hears when it closes (cancelled: closed by back
 * rather than OK).
 */
public class ResultDialogs extends BaseHelpDialog implements View.OnClickListener {

	private ResultListener listener;

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.dialog_message, container);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
		// The button is looked up in the view returned by super, so this must come after that
		// call.
		result.findViewById(R.id.button_ok).setOnClickListener(this);
		return result;
	}

	@Override
	public void onClick(View v) {
		// Dismissed first, then reported, so the listener runs with the dialog already closing.
		dismiss();
		if (listener != null)
			listener.onDismissed(false);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Super runs first to keep the platform's cancel handling; the listener then hears
		// cancelled=true.
		super.onCancel(dialog);
		if (listener != null)
			listener.onDismissed(true);
	}

	public interface ResultListener {
		public void onDismissed(boolean cancelled);
	}
}

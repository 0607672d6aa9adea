/*
 * Collects an email address in a dialog. When the notify button is pressed, the address is passed
 * to a listener with surrounding whitespace trimmed. If no listener is set, the press does
 * nothing.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import print.io.R;

/**
 * Asks for an email address to be told when a coming-soon product is available. The dialog stays
 * open after the address is handed to the listener; the listener dismisses it.
 */
public class EmailDialog extends BaseDialogFragment implements View.OnClickListener {

	private Listener listener;
	private EditText emailEdit;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.dialog_email, container, false);
		emailEdit = (EditText) result.findViewById(R.id.edittext_email);
		result.findViewById(R.id.button_notify_me).setOnClickListener(this);
		return result;
	}

	@Override
	public void onClick(View v) {
		// The text is trimmed but not otherwise checked, so an empty or whitespace-only entry
		// reaches the listener as an empty string.
		if (listener != null)
			listener.onEmailEntered(emailEdit.getText().toString().trim());
	}

	public interface Listener {
		public void onEmailEntered(String email);
	}
}

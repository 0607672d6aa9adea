/*
 * Dialog for choosing the coaster set type. onCreateView makes this fragment the click listener of
 * both buttons, and onClick closes the dialog and passes 1 or 4 to the listener.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import print.io.R;

/**
 * Asks how the set of coasters is made: one photo on all four coasters (type 1) or a different
 * photo on each coaster (type 4). Back closes it without a choice.
 */
public class CoastersTypeDialog extends BaseDialogFragment implements View.OnClickListener {

	private Listener listener;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.dialog_coasters_type, container, false);
		result.findViewById(R.id.button_coasters_type_same_photo).setOnClickListener(this);
		result.findViewById(R.id.button_coasters_type_different_photos).setOnClickListener(this);
		return result;
	}

	@Override
	public void onClick(View v) {
		// Dismissed first, so the dialog is already gone when the listener acts on the choice.
		dismiss();
		// Any click other than the same-photo button reports type 4.
		if (listener != null)
			listener.onCoastersTypeSelected(v.getId() == R.id.button_coasters_type_same_photo ? 1 : 4);
	}

	public interface Listener {
		public void onCoastersTypeSelected(int coastersType);
	}
}

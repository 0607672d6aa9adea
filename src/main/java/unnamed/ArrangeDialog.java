package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import print.io.R;

/**
 * Asks how the selected photos get onto the layers: arranged at random, or dragged by hand.
 */
public class ArrangeDialog extends BaseHelpDialog implements View.OnClickListener {

	private ArrangeCallback callback;

	public void setCallback(ArrangeCallback callback) {
		this.callback = callback;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.dialog_arrange, container);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
		result.findViewById(R.id.button_auto_arrange).setOnClickListener(this);
		result.findViewById(R.id.button_manual_arrange).setOnClickListener(this);
		return result;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (callback == null)
			return;
		if (v.getId() == R.id.button_auto_arrange) {
			callback.onAutoRandomArrange();
		} else {
			callback.onManualDragAndDrop();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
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

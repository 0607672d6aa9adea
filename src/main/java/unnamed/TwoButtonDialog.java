/*
 * Subclasses pass the layout and the two button ids at construction. createContentView inflates
 * that layout, and onCreateView points both buttons at this listener. Clicks and cancels are then
 * translated into the two abstract hooks.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dialog with a title, a message and two buttons: a click on either button dismisses it and is
 * passed on as {@link #onButton(boolean)}, closing it with back as {@link #onCancelled()}.
 */
public abstract class TwoButtonDialog extends BaseHelpDialog implements View.OnClickListener {

	/**
	 * These ids must exist in the layout, or findViewById returns null and wiring the listener
	 * fails in onCreateView.
	 */
	private final int layoutId;
	private final int firstButtonId;
	private final int secondButtonId;

	protected TwoButtonDialog(int layoutId, int firstButtonId, int secondButtonId) {
		this.layoutId = layoutId;
		this.firstButtonId = firstButtonId;
		this.secondButtonId = secondButtonId;
	}

	/** A button was clicked (the dialog is already dismissed); first tells which one. */
	protected abstract void onButton(boolean first);

	/** The dialog was closed with back, no button clicked. */
	protected abstract void onCancelled();

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(layoutId, container);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
		result.findViewById(firstButtonId).setOnClickListener(this);
		result.findViewById(secondButtonId).setOnClickListener(this);
		return result;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		// Any clicked view other than the first button counts as the second, since only those two
		// have this listener.
		onButton(v.getId() == firstButtonId);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Back does not pass through onClick, so this is the only path to onCancelled.
		super.onCancel(dialog);
		onCancelled();
	}
}

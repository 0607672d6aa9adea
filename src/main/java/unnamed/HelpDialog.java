/*
 * Help dialog with an OK button and an optional watch-video button, which reports to a Listener.
 * OK dismisses the dialog and reports onDismissed(false), and a cancel reports onDismissed(true).
 * Watch video calls onWatchVideo without dismissing. The button's visibility is stored, so it can
 * be set before the view exists.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import print.io.R;

public class HelpDialog extends BaseHelpDialog implements View.OnClickListener {

	private Listener listener;
	private View watchVideoButton;
	private boolean watchVideoVisible = false;

	/**
	 * This method is private, so it does not override the base class method of the same name,
	 * which onCreateView still uses for the message. This one runs only for the OK button.
	 */
	private void applyMessage() {
		dismiss();
		if (listener != null) listener.onDismissed(false);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.dialog_help, container);
	}

	private void onWatchVideoClicked() {
		if (listener != null) listener.onWatchVideo();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setWatchVideoVisible(boolean visible) {
		watchVideoVisible = visible;
		if (watchVideoButton != null) ViewUtils.setVisibleOrGone(visible, watchVideoButton);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// The superclass handles the cancel first, then the listener learns that the dialog closed
		// through a cancel rather than OK.
		if (listener != null) listener.onDismissed(true);
	}

	public interface Listener {
		public void onDismissed(boolean isCancel);
		public void onWatchVideo();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_ok) applyMessage();
		else if (id == R.id.button_watch_video) onWatchVideoClicked();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base call binds the title and message first; the watch-video visibility is applied
		// afterwards so that an earlier setWatchVideoVisible call takes effect.
		View result = super.onCreateView(inflater, container, savedInstanceState);
		watchVideoButton = result.findViewById(R.id.button_watch_video);
		result.findViewById(R.id.button_ok).setOnClickListener(this);
		result.findViewById(R.id.button_watch_video).setOnClickListener(this);
		setWatchVideoVisible(watchVideoVisible);

		return result;
	}
}

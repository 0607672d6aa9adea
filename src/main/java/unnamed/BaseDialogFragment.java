/*
 * Base for the dialogs here. It removes the window title in onCreate and offers showIn, which
 * posts the fragment transaction to the UI thread, so a dialog can be shown from any thread.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * Base of the SDK's small dialogs: no window title, the layout draws its own frame.
 */
public class BaseDialogFragment extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme 0 keeps the default dialog theme, so only the title bar is removed.
		setStyle(STYLE_NO_TITLE, 0);
	}

	/**
	 * Shows the dialog on the UI thread, also after the activity has saved its state (the dialog
	 * is then lost on a restore rather than throwing).
	 */
	public void showIn(final FragmentActivity activity, final String tag) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An activity that is finishing gets no dialog, so nothing is added to a screen
				// being torn down.
				if (activity.isFinishing())
					return;
				FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
				transaction.add(BaseDialogFragment.this, tag);
				transaction.commitAllowingStateLoss();
			}
		});
	}
}

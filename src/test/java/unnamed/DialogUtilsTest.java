/*
 * Builds a bare FragmentActivity, asks DialogUtils for dialogs, and idles the main looper so
 * pending fragment transactions run before any view is looked up. The first test clicks retry and
 * checks which callback fired. It then checks that a help dialog shows its message and leaves the
 * activity once OK is pressed. The second test shows an error dialog from another thread and
 * checks that it is attached with the loading-error text once the looper runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import print.io.R;

/**
 * The common dialogs that no screen test reaches: retry (a failed request batch), help (the side
 * menu), and an error asked for from a worker thread (the completed order's loading).
 */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

	private FragmentActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	/**
	 * Runs the tasks queued on the main looper, such as the fragment commits that showing or
	 * dismissing a dialog leaves pending.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads a TextView inside a shown dialog; the dialog's view is only there after idle has run
	 * its commit.
	 */
	private static String text(BaseHelpDialog dialog, int id) {
		return ((TextView) dialog.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void retryAndHelp() {
		final String[] choice = { null };
		RetryDialog retry = DialogUtils.showRetryDialog(activity, "Prices could not be loaded", new RetryDialog.Callback() {
			@Override
			public void onRetry() {
				choice[0] = "retry";
			}

			@Override
			public void onCancel() {
				choice[0] = "cancel";
			}
		});
		idle();
		retry.getView().findViewById(R.id.button_retry).performClick();
		assertEquals("retry", choice[0]);

		HelpDialog help = DialogUtils.showHelp(activity, "How to");
		idle();
		assertEquals("How to", text(help, R.id.dialog_message));
		help.getView().findViewById(R.id.button_ok).performClick();
		idle();
		assertFalse(help.isAdded());
	}

	@Test
	public void showsFromAWorkerThread() throws InterruptedException {
		final ResultDialogs[] dialog = { null };
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				dialog[0] = DialogUtils.showErrorDialog(activity);
			}
		});
		worker.start();
		worker.join();
		idle();
		assertTrue(dialog[0].isAdded());
		assertEquals(activity.getString(R.string.dialog_error_loading_data), text(dialog[0], R.id.dialog_message));
	}
}

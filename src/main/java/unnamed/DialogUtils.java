/*
 * Builds and shows the SDK dialogs. Each method creates a dialog, fills title and message through
 * setText, attaches the listener or callback, and calls showIn, which posts the fragment
 * transaction to the UI thread. The dialog is returned before it is on screen, so callers can keep
 * it to dismiss later but should not expect its views yet. The short overloads only fill in
 * defaults and delegate to the full form.
 */
package unnamed;

import android.support.v4.app.FragmentActivity;
import android.text.Spanned;

import print.io.R;

/**
 * Shows the SDK's common dialogs: messages, errors, Yes/No questions, help and retry. Safe to call
 * from any thread; the dialog is returned at once and shown on the UI thread.
 */
public class DialogUtils {

	/**
	 * Every dialog is added under this one tag, so the fragment manager cannot tell them apart by
	 * tag.
	 */
	private static final String TAG = "PIO_DIALOG";

	/**
	 * Takes any BaseHelpDialog subclass; a null title or message leaves that text unset.
	 */
	private static void setText(BaseHelpDialog dialog, CharSequence title, CharSequence message) {
		if (title != null)
			dialog.setTitle(title.toString());
		// A Spanned message goes through the Spanned overload and keeps its styling; any other
		// CharSequence is flattened to a String.
		if (message instanceof Spanned)
			dialog.setMessage((Spanned) message);
		else if (message != null)
			dialog.setMessage(message.toString());
	}

	/** A message with an OK button. */
	public static ResultDialogs showMessage(FragmentActivity activity, CharSequence message) {
		// No title and no listener.
		return showMessage(activity, message, null, null);
	}

	public static ResultDialogs showMessage(FragmentActivity activity, CharSequence message, String title) {
		return showMessage(activity, message, title, null);
	}

	public static ResultDialogs showMessage(FragmentActivity activity, CharSequence message, ResultDialogs.ResultListener listener) {
		return showMessage(activity, message, null, listener);
	}

	/** A message with an optional title; the listener hears when it closes. */
	public static ResultDialogs showMessage(FragmentActivity activity, CharSequence message, String title, ResultDialogs.ResultListener listener) {
		ResultDialogs dialog = new ResultDialogs();
		setText(dialog, title, message);
		dialog.setListener(listener);
		dialog.showIn(activity, TAG);
		return dialog;
	}

	/** The general "could not load / connect" error. */
	public static ResultDialogs showErrorDialog(FragmentActivity activity) {
		// The standard loading-error text with the error title and no listener.
		return showError(activity, activity.getString(R.string.dialog_error_loading_data), null);
	}

	public static ResultDialogs showError(FragmentActivity activity, CharSequence message) {
		return showError(activity, message, null);
	}

	/** A message titled as an error. */
	public static ResultDialogs showError(FragmentActivity activity, CharSequence message, ResultDialogs.ResultListener listener) {
		// The error title comes from resources; the message may be plain or styled text.
		return showMessage(activity, message, activity.getString(R.string.dialog_error_title), listener);
	}

	/** The Yes/No question "Are you sure?". */
	public static ConfirmDialogs showConfirmDialog(FragmentActivity activity, ConfirmDialogs.Callback callback) {
		// No title, and the standard question text.
		return showConfirmDialog(activity, null, activity.getString(R.string.dialog_are_you_sure), callback);
	}

	public static ConfirmDialogs showConfirmDialog(FragmentActivity activity, CharSequence message, ConfirmDialogs.Callback callback) {
		return showConfirmDialog(activity, null, message, callback);
	}

	/** A Yes/No question; the answer goes to the callback (back counts as no). */
	public static ConfirmDialogs showConfirmDialog(FragmentActivity activity, CharSequence title, CharSequence message, ConfirmDialogs.Callback callback) {
		ConfirmDialogs dialog = new ConfirmDialogs();
		setText(dialog, title, message);
		dialog.setCallback(callback);
		dialog.showIn(activity, TAG);
		return dialog;
	}

	/** The help text with an OK button. */
	public static HelpDialog showHelp(FragmentActivity activity, CharSequence message) {
		HelpDialog dialog = new HelpDialog();
		// The help title is fixed, and only the message varies.
		setText(dialog, activity.getString(R.string.dialog_help_title), message);
		dialog.showIn(activity, TAG);
		return dialog;
	}

	/** An error offering Retry or Cancel. */
	public static RetryDialog showRetryDialog(FragmentActivity activity, CharSequence message, RetryDialog.Callback callback) {
		RetryDialog dialog = new RetryDialog();
		// The retry dialog reuses the error title.
		setText(dialog, activity.getString(R.string.dialog_error_title), message);
		dialog.setCallback(callback);
		dialog.showIn(activity, TAG);
		return dialog;
	}

	/** The country list (fetched from the API); the choice goes to the listener. */
	public static CountryPickerDialog showCountryPicker(FragmentActivity activity, CountryPickerDialog.CountrySelectionListener listener) {
		CountryPickerDialog dialog = new CountryPickerDialog();
		// Only the listener is set here; the dialog fills its own country list.
		dialog.setSelectionListener(listener);
		dialog.showIn(activity, TAG);
		return dialog;
	}

	/** Asks how the coasters are made (1: one photo on all, 4: a photo each); the type goes to the listener. */
	public static CoastersTypeDialog showCoastersTypeDialog(FragmentActivity activity, CoastersTypeDialog.Listener listener) {
		CoastersTypeDialog dialog = new CoastersTypeDialog();
		dialog.setListener(listener);
		dialog.showIn(activity, TAG);
		return dialog;
	}

	/** The low-resolution warning for a photo on a layer that needs at least minSize pixels: keep, or remove / replace. */
	public static PhotoActionDialog showResolutionWarning(FragmentActivity activity, print.io.piopublic.Dimension minSize, PhotoActionDialog.Listener listener) {
		PhotoActionDialog dialog = new PhotoActionDialog();
		// The message is formatted with the minimum width, then the height, so a minimum of 1200
		// by 800 puts 1200 and 800 into the warning text.
		setText(dialog, activity.getString(R.string.resolution_warning_title),
				activity.getString(R.string.resolution_warning_message, minSize.getWidth(), minSize.getHeight()));
		dialog.setListener(listener);
		dialog.showIn(activity, TAG);
		return dialog;
	}

	/** Asks whether the photos are arranged at random or dragged by hand. */
	public static ArrangeDialog showArrangeDialog(FragmentActivity activity, ArrangeDialog.ArrangeCallback callback) {
		ArrangeDialog dialog = new ArrangeDialog();
		setText(dialog, activity.getString(R.string.arrange_dialog_title), activity.getString(R.string.arrange_dialog_message));
		dialog.setCallback(callback);
		dialog.showIn(activity, TAG);
		return dialog;
	}

	/** Fewer photos (count) than the product holds (max): fill up with copies, or add more photos. */
	public static DuplicateImagesDialog showDuplicateImagesDialog(FragmentActivity activity, int productId, int count, int max, DuplicateImagesDialog.Callback callback) {
		DuplicateImagesDialog dialog = new DuplicateImagesDialog();
		// max selects the plural form, then count and max fill the text, so 3 photos for a product
		// holding 10 formats as 3 and 10.
		setText(dialog, null, activity.getResources().getQuantityString(R.plurals.duplicate_images_message, max, count, max));
		dialog.setCallback(callback);
		dialog.showIn(activity, TAG);
		return dialog;
	}

	/** A how-to with an OK button; the listener hears whether it was cancelled. */
	public static InstructionsDialog showInstructionsDialog(FragmentActivity activity, CharSequence title, CharSequence message, InstructionsDialog.Listener listener) {
		InstructionsDialog dialog = new InstructionsDialog();
		// Title and message both come from the caller, and either may be null.
		setText(dialog, title, message);
		dialog.setListener(listener);
		dialog.showIn(activity, TAG);
		return dialog;
	}
}

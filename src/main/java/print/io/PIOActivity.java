/*
 * Static helpers that open screens through Screen.getScreenClass, using the screen version from
 * the restored config so they still work after the process was restarted. Both the product flow
 * and photo selection start for a result with REQUEST_PRODUCT_FLOW, and ActivityProductOptions
 * finishes itself when that code comes back with RESULT_OK.
 */
package print.io;

import android.app.Activity;
import android.content.Intent;

import print.io.piopublic.Screen;
import print.io.piopublic.ScreenVersion;

/**
 * Opens the SDK's screens from inside the SDK, for the screen version the config asks for.
 */
public class PIOActivity {
	/** Request code of the product flow; a screen that gets RESULT_OK for it goes on to the cart. */
	public static final int REQUEST_PRODUCT_FLOW = 49153;

	private PIOActivity() {
	}

	/**
	 * Opens the screen of a product flow with the intent's extras (PRODUCT_ID ...). An intent
	 * without a target opens the product details screen.
	 */
	public static void startProductActivity(Activity activity, Intent intent) {
		// An intent that already names a class keeps it.
		if (intent.getComponent() == null) {
			intent.setClass(activity, Screen.PRODUCT_DETAILS.getScreenClass(PIO.getRestoredPIOConfig(activity).getScreenVersion()));
		}
		activity.startActivityForResult(intent, REQUEST_PRODUCT_FLOW);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Opens photo selection with the intent's extras (PRODUCT_ID, PRODUCT_VARIANT_SKU ...).
	 */
	public static void startPhotoSelection(Activity activity, Intent intent) {
		// Any class already set on the intent is replaced.
		intent.setClass(activity, Screen.SELECT_PHOTOS.getScreenClass(PIO.getRestoredPIOConfig(activity).getScreenVersion()));
		activity.startActivityForResult(intent, REQUEST_PRODUCT_FLOW);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * The home screen: the products screen of the given version.
	 */
	public static Class<?> getHomeActivityClass(ScreenVersion screenVersion) {
		return Screen.PRODUCTS.getScreenClass(screenVersion);
	}

	/**
	 * Goes back to the home screen, reusing it when it is in the back stack.
	 */
	public static void openHomeScreen(Activity activity) {
		Intent intent = new Intent(activity, getHomeActivityClass(PIO.getRestoredPIOConfig(activity).getScreenVersion()));
		// CLEAR_TOP closes the screens above an existing home screen, and SINGLE_TOP hands that
		// screen the intent through onNewIntent instead of creating a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("CLOSE_SIDE_MENU", true);
		intent.putExtra("CLEAN_START", true);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}

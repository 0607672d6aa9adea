/*
 * Keeps one static PIOConfig for the process, which every screen reads through getConfig or
 * getRestoredPIOConfig, and opens the first SDK screen for the host app. start sets that config
 * and saves it through ConfigSerializer, so getRestoredPIOConfig can read it back once the static
 * field is lost. It then picks the first screen from the config.
 */
package print.io;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import print.io.piopublic.Screen;

import unnamed.ConfigSerializer;

/**
 * The SDK's entry point for a host app: it holds the config the screens read and starts the SDK.
 */
public class PIO {
	/**
	 * Read and written only under the PIO.class lock, which the synchronized static methods and
	 * the block in start share.
	 */
	private static PIOConfig config;

	private PIO() {
	}

	/**
	 * The config in use. A default config is made when none was set yet.
	 */
	public static synchronized PIOConfig getConfig() {
		if (config == null) {
			config = new PIOConfig();
		}
		return config;
	}

	/**
	 * The config in use; after the process was killed (the static config is gone) it is read back
	 * from what ConfigSerializer last saved, falling back to a default config when nothing was saved.
	 */
	public static synchronized PIOConfig getRestoredPIOConfig(Context context) {
		if (config == null) {
			// The application context is used when one is available.
			config = ConfigSerializer.loadConfig(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return getConfig();
	}

	/**
	 * Starts the SDK from the host app: keeps the config, saves it together with its initial
	 * snapshot, and opens the product passed in by the app, else the jumpToScreen, else the home
	 * (products) screen for the config's screen version.
	 */
	public static void start(Context context, PIOConfig pioConfig) {
		synchronized (PIO.class) {
			config = pioConfig;
		}
		ConfigSerializer.saveConfig(context, pioConfig, true);

		Intent intent = new Intent();
		// -1 means the host app gave no product id; a SKU is sent only together with a product id.
		if (pioConfig.getProductIdFromApp() != -1) {
			intent.setClass(context, Screen.PRODUCT_DETAILS.getScreenClass(pioConfig.getScreenVersion()));
			intent.putExtra("PRODUCT_ID", pioConfig.getProductIdFromApp());
			if (pioConfig.getProductSkuFromApp() != null) {
				intent.putExtra("PRODUCT_VARIANT_SKU", pioConfig.getProductSkuFromApp());
			}
		} else if (pioConfig.getJumpToScreen() != null) {
			intent.setClass(context, pioConfig.getJumpToScreen().getScreenClass(pioConfig.getScreenVersion()));
		} else {
			intent.setClass(context, PIOActivity.getHomeActivityClass(pioConfig.getScreenVersion()));
		}
		intent.putExtra("CLEAN_START", true);

		// Starting an activity from a context that is not an Activity, such as a service or the
		// application, needs NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);

		// Transition animations apply only when the caller is an Activity.
		if (context instanceof Activity) {
			if (pioConfig.isSdkAppearsFromRight()) {
				((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			} else {
				((Activity) context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		}
	}
}

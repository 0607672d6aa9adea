package print.io;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import print.io.beans.GenericPhoto;
import print.io.beans.cart.CartItem;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.Space;
import print.io.view.CustomizeProductView;

import unnamed.CartController;
import unnamed.PhotoStorage;
import unnamed.ShoppingCartStorage;

/**
 * What the screen tests share: the host app's activity and config against the stand-in API
 * server, the main looper pumped while background work goes on, the screens opened, and the
 * dialogs, rows and cart a shopper sees.
 */
public final class SdkTestSupport {

	/** The host app's own activity, which builds the config and starts the SDK. */
	public static class HostActivity extends Activity {
	}

	private SdkTestSupport() {
	}

	/**
	 * Starts a stand-in API server and the host's activity, after clearing what a killed process
	 * loses; returns the host.
	 */
	public static Activity startHost() throws Exception {
		clearStatics();
		warmUpGraphics();
		standin.ApiServer.start(0);
		return Robolectric.buildActivity(HostActivity.class).setup().get();
	}

	/**
	 * Under native graphics Robolectric's graphics library sets up its JNI references on first
	 * use, and that setup races (the JVM aborts: "Class not found: java/nio/...") when the SDK's
	 * worker threads decode photos first: a file is decoded here, on the main thread, before.
	 */
	private static void warmUpGraphics() throws Exception {
		File file = File.createTempFile("warm-up", ".png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		BitmapFactory.decodeFile(file.getPath());
		file.delete();
	}

	/** The stand-in API server's base URL. */
	public static String apiUrl() {
		return standin.ApiServer.getCurrent().getBaseUrl();
	}

	/** The config a host app builds: the stand-in API server and the host activity. */
	public static PIOConfig hostConfig() {
		PIOConfig config = new PIOConfig();
		config.setApiUrl(apiUrl());
		config.setHostAppActivity(HostActivity.class.getName());
		return config;
	}

	/** What a killed process loses: the static config, the cart kept in memory and its upload. */
	public static void clearStatics() throws Exception {
		Field config = PIO.class.getDeclaredField("config");
		config.setAccessible(true);
		config.set(null, null);
		Field cart = ShoppingCartStorage.class.getDeclaredField("cart");
		cart.setAccessible(true);
		cart.set(null, null);
		CartController.cancelTask();
	}

	/** Runs the main looper while background work (requests, loads) goes on, until the condition holds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("not reached: " + what);
	}

	/** Lets the work started by the last action finish. */
	public static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(25);
		}
	}

	/** Builds the screen the intent names, through its whole start. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Starts the SDK from the host and opens its home screen once it shows country and currency. */
	public static ActivitySideMenu startSdk(Activity host, PIOConfig config) throws Exception {
		PIO.start(host, config);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertNotNull("PIO.start opened no screen", intent);
		final ActivitySideMenu home = open(intent);
		waitFor("country and currency", new Callable<Boolean>() {
			public Boolean call() {
				return home.getCountry() != null && home.getCurrency() != null;
			}
		});
		settle();
		return home;
	}

	/** Opens a product's details screen (V1 or V2) once it shows the product. */
	public static <T extends ActivitySideMenu> T openDetails(Class<T> screen, int productId) throws Exception {
		return openDetailsController(screen, productId).get();
	}

	/** As openDetails, with the controller that can recreate the screen. */
	public static <T extends ActivitySideMenu> ActivityController<T> openDetailsController(Class<T> screen, int productId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("PRODUCT_ID", productId);
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		final T details = controller.get();
		final TextView name = (TextView) details.findViewById(R.id.textview_product_name);
		waitFor("product shown", new Callable<Boolean>() {
			public Boolean call() {
				return name.getText().length() > 0;
			}
		});
		settle();
		return controller;
	}

	/** The screen the activity opened last. */
	public static Intent nextStarted(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was opened", intent);
		return intent;
	}

	/** Waits until the activity opens the given screen and returns its intent. */
	public static Intent waitForStarted(final Activity from, final Class<?> screen) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(screen.getSimpleName() + " opened", new Callable<Boolean>() {
			public Boolean call() {
				for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null;) {
					if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
						next[0] = intent;
					}
				}
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Waits until the screen shows a dialog of the given type; r7's FragmentManager doesn't list them. */
	public static <T extends Fragment> T dialog(final FragmentActivity activity, final Class<T> type) throws Exception {
		final List<T> found = new ArrayList<T>();
		waitFor(type.getSimpleName() + " shown", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				T shown = shownDialog(activity, type);
				if (shown != null) {
					found.add(shown);
				}
				return shown != null;
			}
		});
		return found.get(0);
	}

	/** The dialog of the given type that the screen shows now, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T shownDialog(FragmentActivity activity, Class<T> type) throws Exception {
		Field added = activity.getSupportFragmentManager().getClass().getDeclaredField("mAdded");
		added.setAccessible(true);
		List<Fragment> fragments = (List<Fragment>) added.get(activity.getSupportFragmentManager());
		T found = null;
		for (Fragment fragment : fragments == null ? new ArrayList<Fragment>() : new ArrayList<Fragment>(fragments)) {
			if (type.isInstance(fragment) && fragment.getView() != null && fragment.isVisible()) {
				found = (T) fragment;
			}
		}
		return found;
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static String text(Fragment dialog, int id) {
		return ((TextView) dialog.getView().findViewById(id)).getText().toString();
	}

	/** Measures and lays out a view (a list shows its rows only then). */
	public static void layOut(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	/** A tap (down and up) on a swipe row's content, the way the row tells taps from swipes. */
	public static void tap(View row) {
		Rect bounds = new Rect();
		row.findViewById(R.id.swipe_content).getGlobalVisibleRect(bounds);
		View scroll = row.findViewById(R.id.scrollview_container);
		long now = SystemClock.uptimeMillis();
		scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY(), 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bounds.centerX(), bounds.centerY(), 0));
	}

	public static String usd(double amount) {
		return String.format(java.util.Locale.US, "$%.2f", amount);
	}

	public static List<CartItem> cart() {
		return ShoppingCartStorage.getCart(RuntimeEnvironment.getApplication()).getItems();
	}

	/** Stores the chosen photos as photo selection does: phone photos of 2000x2000 pixels. */
	public static void choosePhotos(int count) throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dcim");
		dir.mkdirs();
		Bundle bundle = new Bundle();
		for (int i = 0; i < count; i++) {
			File image = new File(dir, "photo" + i + ".jpg");
			Bitmap bitmap = Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0xFF000000 | (0x3355AA * (i + 1)));
			FileOutputStream out = new FileOutputStream(image);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			String url = "file://" + image.getAbsolutePath();
			bundle.putParcelable(url, new GenericPhoto(url, url, 2000, 2000, false, 16, i));
		}
		PhotoStorage.savePhotos(RuntimeEnvironment.getApplication(), bundle);
	}

	/** Whether the design's current page has a photo shown in each photo spot. */
	public static boolean isFull(CustomizeProductView view) {
		Space space = view.getSpace();
		if (space == null || space.getImageLayersCount() == 0) {
			return false;
		}
		for (Layer layer : space.getLayers(Layer.LayerType.IMAGE)) {
			if (layer.getContainer() == null || layer.getContainer().bitmap == null) {
				return false;
			}
		}
		return true;
	}

	/** What photo selection's Next passes to a customize screen. */
	public static Intent customizeIntent(Class<?> screen, int productId, String sku) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("PRODUCT_ID", productId);
		intent.putExtra("PRODUCT_VARIANT_SKU", sku);
		return intent;
	}
}

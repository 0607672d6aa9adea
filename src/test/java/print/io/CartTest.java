package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.view.deletablelist.ShoppingCartItemView;

import unnamed.ConfirmDialogs;
import unnamed.ResultDialogs;
import unnamed.ShoppingCartStorage;
import unnamed.ViewUtils;

/**
 * The cart screen driven as a shopper drives it, against the stand-in API server, with two items
 * in the cart: listing with prices and total, a quantity change, delete, promo codes, the cart
 * kept across a restart, and Checkout.
 */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

	public static class HostActivity extends Activity {
	}

	static final int CANVAS_WRAPS = 12;
	static final String CANVAS_WRAPS_SKU = "CNV-8x10-ImageWrap";
	static final int PHONE_CASES = 17;
	static final String PHONE_CASES_SKU = "PHC-iPhone6-Slim";

	private String apiUrl;
	private Activity host;

	@Before
	public void setUp() throws Exception {
		clearStatics();
		apiUrl = standin.ApiServer.start(0);
		host = Robolectric.buildActivity(HostActivity.class).setup().get();
		PIOConfig config = new PIOConfig();
		config.setApiUrl(apiUrl);
		config.setHostAppActivity(HostActivity.class.getName());
		PIO.start(host, config);
		settle();
	}

	@After
	public void tearDown() throws Exception {
		clearStatics();
	}

	/** What a killed process loses: the static config and the cart kept in memory. */
	static void clearStatics() throws Exception {
		Field config = PIO.class.getDeclaredField("config");
		config.setAccessible(true);
		config.set(null, null);
		Field cart = ShoppingCartStorage.class.getDeclaredField("cart");
		cart.setAccessible(true);
		cart.set(null, null);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("not reached: " + what);
	}

	static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(25);
		}
	}

	static JSONObject get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} finally {
			in.close();
		}
	}

	/**
	 * Puts an item in the cart the way the customize screen's "add to cart" does: the product, its
	 * variant at the server's price and the customized design of its build option.
	 */
	static CartItem addToCart(String apiUrl, int productId, String sku) throws Exception {
		Product product = null;
		JSONArray products = get(apiUrl + "products?countryCode=US&currencyCode=USD").getJSONArray("Products");
		for (int i = 0; i < products.length(); i++) {
			if (products.getJSONObject(i).getInt("Id") == productId) {
				product = new Product(products.getJSONObject(i));
			}
		}
		List<ProductVariant> variants = new ArrayList<ProductVariant>();
		JSONArray variantsJson = get(apiUrl + "productvariants?productId=" + productId + "&currencyCode=USD").getJSONArray("ProductVariants");
		for (int i = 0; i < variantsJson.length(); i++) {
			variants.add(new ProductVariant(variantsJson.getJSONObject(i), productId));
		}
		ProductVariant variant = ProductVariant.findBySku(variants, sku);
		List<ProductBuildOption> options = new ArrayList<ProductBuildOption>();
		JSONArray optionsJson = get(apiUrl + "productbuildinfo?sku=" + sku).getJSONArray("Options");
		for (int i = 0; i < optionsJson.length(); i++) {
			options.add(new ProductBuildOption(optionsJson.getJSONObject(i)));
		}
		CustomizeProduct design = ViewUtils.createCustomizeProduct(productId, variant, options, null, 1);
		CartItem item = new CartItem(product, variant, design, -2, "", 1, variant.getPriceInfo().getPrice(), 1);
		ShoppingCart cart = ShoppingCartStorage.getCart(RuntimeEnvironment.getApplication());
		cart.addItem(item);
		ShoppingCartStorage.saveCart(RuntimeEnvironment.getApplication(), cart);
		return item;
	}

	static List<CartItem> cart() {
		return ShoppingCartStorage.getCart(RuntimeEnvironment.getApplication()).getItems();
	}

	/** The fragments (dialogs) the screen shows; r7's FragmentManager doesn't list them. */
	@SuppressWarnings("unchecked")
	static List<Fragment> fragments(FragmentActivity activity) throws Exception {
		Object manager = activity.getSupportFragmentManager();
		Field added = manager.getClass().getDeclaredField("mAdded");
		added.setAccessible(true);
		List<Fragment> list = (List<Fragment>) added.get(manager);
		return list == null ? new ArrayList<Fragment>() : new ArrayList<Fragment>(list);
	}

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T dialog(final FragmentActivity activity, final Class<T> type) throws Exception {
		final Fragment[] found = new Fragment[1];
		waitFor(type.getSimpleName() + " shown", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (Fragment fragment : fragments(activity)) {
					if (type.isInstance(fragment) && fragment.getView() != null && fragment.isVisible()) {
						found[0] = fragment;
					}
				}
				return found[0] != null;
			}
		});
		return (T) found[0];
	}

	static String text(Fragment dialog, int id) {
		return ((TextView) dialog.getView().findViewById(id)).getText().toString();
	}

	/** Opens the cart and waits until its prices are refreshed and its rows shown. */
	static ActivityShoppingCart openCart(final int rows) throws Exception {
		final ActivityShoppingCart screen = Robolectric.buildActivity(ActivityShoppingCart.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityShoppingCart.class)).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.listview_shopping_cart);
		waitFor("cart rows", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && rows(list).size() == rows;
			}
		});
		settle();
		return screen;
	}

	static List<ShoppingCartItemView> rows(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<ShoppingCartItemView> rows = new ArrayList<ShoppingCartItemView>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof ShoppingCartItemView) {
				rows.add((ShoppingCartItemView) list.getChildAt(i));
			}
		}
		return rows;
	}

	/** A tap (down and up) on a swipe row's content, the way the row tells taps from swipes. */
	static void tap(View row) {
		Rect bounds = new Rect();
		row.findViewById(R.id.swipe_content).getGlobalVisibleRect(bounds);
		View scroll = row.findViewById(R.id.scrollview_container);
		long now = SystemClock.uptimeMillis();
		scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY(), 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bounds.centerX(), bounds.centerY(), 0));
	}

	static String total(Activity screen) {
		return ((TextView) screen.findViewById(R.id.textview_price)).getText().toString();
	}

	static String usd(double amount) {
		return String.format(java.util.Locale.US, "$%.2f", amount);
	}

	@Test
	public void cartListsItemsWithPricesAndTotal() throws Exception {
		CartItem canvas = addToCart(apiUrl, CANVAS_WRAPS, CANVAS_WRAPS_SKU);
		CartItem phoneCase = addToCart(apiUrl, PHONE_CASES, PHONE_CASES_SKU);
		ActivityShoppingCart screen = openCart(2);

		List<ShoppingCartItemView> rows = rows((ListView) screen.findViewById(R.id.listview_shopping_cart));
		assertEquals(canvas.getProductName(), ((TextView) rows.get(0).findViewById(R.id.textview_item_name)).getText().toString());
		assertEquals(phoneCase.getProductName(), ((TextView) rows.get(1).findViewById(R.id.textview_item_name)).getText().toString());
		assertEquals(usd(canvas.getPrice()), ((TextView) rows.get(0).findViewById(R.id.textview_shopping_cart_price)).getText().toString());
		assertEquals("1", ((TextView) rows.get(1).findViewById(R.id.textview_shopping_cart_quantity)).getText().toString());
		assertEquals(usd(canvas.getPrice() + phoneCase.getPrice()), total(screen));
	}

	@Test
	public void raisingQuantityChangesTheTotal() throws Exception {
		final CartItem canvas = addToCart(apiUrl, CANVAS_WRAPS, CANVAS_WRAPS_SKU);
		CartItem phoneCase = addToCart(apiUrl, PHONE_CASES, PHONE_CASES_SKU);
		ActivityShoppingCart screen = openCart(2);
		ListView list = (ListView) screen.findViewById(R.id.listview_shopping_cart);

		ShoppingCartItemView row = rows(list).get(0);
		// Tapping the quantity turns it into a picker; the shopper picks 3.
		row.findViewById(R.id.textview_shopping_cart_quantity).performClick();
		final Spinner quantity = (Spinner) row.findViewById(R.id.spinner_shopping_cart_quantity);
		assertEquals(View.VISIBLE, quantity.getVisibility());
		quantity.setSelection(3);
		waitFor("quantity 3", new Callable<Boolean>() {
			public Boolean call() {
				return cart().get(0).getQuantity() == 3;
			}
		});
		assertEquals(usd(3 * canvas.getPrice() + phoneCase.getPrice()), total(screen));
		assertEquals(usd(3 * canvas.getPrice()), ((TextView) row.findViewById(R.id.textview_shopping_cart_price)).getText().toString());
	}

	@Test
	public void deletingAnItemLeavesTheOther() throws Exception {
		addToCart(apiUrl, CANVAS_WRAPS, CANVAS_WRAPS_SKU);
		CartItem phoneCase = addToCart(apiUrl, PHONE_CASES, PHONE_CASES_SKU);
		final ActivityShoppingCart screen = openCart(2);

		// Remove mode shows each row's delete button; deleting asks first.
		screen.findViewById(R.id.button_remove_item).performClick();
		settle();
		ShoppingCartItemView row = rows((ListView) screen.findViewById(R.id.listview_shopping_cart)).get(0);
		row.findViewById(R.id.swipe_delete).performClick();
		ConfirmDialogs confirm = dialog(screen, ConfirmDialogs.class);
		confirm.getView().findViewById(R.id.button_yes).performClick();
		waitFor("one row left", new Callable<Boolean>() {
			public Boolean call() {
				return rows((ListView) screen.findViewById(R.id.listview_shopping_cart)).size() == 1;
			}
		});
		assertEquals(1, cart().size());
		assertEquals(PHONE_CASES_SKU, cart().get(0).getProductVariant().getSku());
		assertEquals(usd(phoneCase.getPrice()), total(screen));
	}

	@Test
	public void promoCodeIsCheckedByTheServer() throws Exception {
		CartItem canvas = addToCart(apiUrl, CANVAS_WRAPS, CANVAS_WRAPS_SKU);
		CartItem phoneCase = addToCart(apiUrl, PHONE_CASES, PHONE_CASES_SKU);
		final ActivityShoppingCart screen = openCart(2);
		double subtotal = canvas.getPrice() + phoneCase.getPrice();

		// An unknown code is refused with the server's answer and leaves the total as it was.
		screen.findViewById(R.id.layout_promo_code).performClick();
		((TextView) screen.findViewById(R.id.edittext_coupon)).setText("NOSUCHCODE");
		screen.findViewById(R.id.button_apply_coupon).performClick();
		ResultDialogs refusal = dialog(screen, ResultDialogs.class);
		assertEquals(screen.getString(R.string.invalid_coupon), text(refusal, R.id.dialog_message));
		refusal.getView().findViewById(R.id.button_ok).performClick();
		settle();
		assertEquals(usd(subtotal), total(screen));
		assertEquals(0, ShoppingCartStorage.getCart(screen).getDiscountAmount(), 0.001);

		// SAVE10 takes 10% off the items, as the server computes it.
		screen.findViewById(R.id.layout_promo_code).performClick();
		((TextView) screen.findViewById(R.id.edittext_coupon)).setText("SAVE10");
		screen.findViewById(R.id.button_apply_coupon).performClick();
		waitFor("discount applied", new Callable<Boolean>() {
			public Boolean call() {
				return ShoppingCartStorage.getCart(screen).getDiscountAmount() > 0;
			}
		});
		double savings = Math.round(subtotal * 10) / 100.0;
		assertEquals(savings, ShoppingCartStorage.getCart(screen).getDiscountAmount(), 0.001);
		assertEquals("SAVE10", ShoppingCartStorage.getCart(screen).getCouponCode());
		assertEquals(usd(subtotal - savings), total(screen));
		assertEquals("-" + usd(savings), ((TextView) screen.findViewById(R.id.textview_discount)).getText().toString());
	}

	@Test
	public void cartIsKeptAcrossARestart() throws Exception {
		addToCart(apiUrl, CANVAS_WRAPS, CANVAS_WRAPS_SKU);
		addToCart(apiUrl, PHONE_CASES, PHONE_CASES_SKU);
		ActivityShoppingCart screen = openCart(2);
		screen.finish();

		// The process dies: only the files are left.
		clearStatics();
		assertEquals(2, cart().size());
		assertEquals(CANVAS_WRAPS_SKU, cart().get(0).getProductVariant().getSku());
		assertEquals(PHONE_CASES_SKU, cart().get(1).getProductVariant().getSku());

		PIOConfig config = new PIOConfig();
		config.setApiUrl(apiUrl);
		config.setHostAppActivity(HostActivity.class.getName());
		PIO.start(host, config);
		settle();
		openCart(2);
	}

	@Test
	public void tappingAnItemReopensItsCustomizeScreen() throws Exception {
		addToCart(apiUrl, CANVAS_WRAPS, CANVAS_WRAPS_SKU);
		addToCart(apiUrl, PHONE_CASES, PHONE_CASES_SKU);
		final ActivityShoppingCart screen = openCart(2);
		ShoppingCartItemView row = rows((ListView) screen.findViewById(R.id.listview_shopping_cart)).get(1);
		tap(row);
		final Intent[] next = new Intent[1];
		waitFor("customize opened", new Callable<Boolean>() {
			public Boolean call() {
				for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null;) {
					if (intent.hasExtra("CART_ITEM_POSITION")) {
						next[0] = intent;
					}
				}
				return next[0] != null;
			}
		});
		assertEquals(ActivityCustomizeProduct.class.getName(), next[0].getComponent().getClassName());
		assertEquals(1, next[0].getIntExtra("CART_ITEM_POSITION", -1));
	}

	@Test
	public void checkoutOpensTheAddressStep() throws Exception {
		addToCart(apiUrl, CANVAS_WRAPS, CANVAS_WRAPS_SKU);
		ActivityShoppingCart screen = openCart(1);
		screen.findViewById(R.id.button_checkout).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(ActivityChooseShippingAddress.class.getName(), next.getComponent().getClassName());
		assertTrue(cart().size() == 1);
	}
}

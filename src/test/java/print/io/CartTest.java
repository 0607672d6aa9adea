/*
 * Each test starts from a fresh host with the phone photo source and one chosen photo, then adds
 * the canvas and the phone case in that order, so they sit at cart positions 0 and 1 and at list
 * rows 0 and 1. The static helpers addToCart, openCart and rows are reused by CheckoutTest to fill
 * the cart and reach checkout. Every wait polls a condition on the screen or the cart rather than
 * sleeping, and tearDown calls clearStatics after each test.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static print.io.SdkTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import print.io.beans.cart.CartItem;
import print.io.photosource.PhotoSource;
import print.io.photosource.impl.phone.PhonePhotoSource;
import print.io.view.deletablelist.ShoppingCartItemView;

import unnamed.ConfirmDialogs;
import unnamed.ResultDialogs;
import unnamed.ShoppingCartStorage;

/**
 * The cart screen driven as a shopper drives it, against the stand-in API server, with two items
 * put in the cart through their customize screen: listing with prices and total, a quantity
 * change, delete, promo codes, the cart kept across a restart, and an item reopened. Checkout
 * opening the address step is where every CheckoutTest starts.
 */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

	/**
	 * Product ids and SKUs passed to the customize intent; the SKUs are also what the cart items'
	 * variants are checked against.
	 */
	static final int CANVAS_WRAPS = 12;
	static final String CANVAS_WRAPS_SKU = "CNV-8x10-ImageWrap";
	static final int PHONE_CASES = 17;
	static final String PHONE_CASES_SKU = "PHC-iPhone6-Slim";

	/**
	 * Kept so cartIsKeptAcrossARestart can start PIO again on the same host.
	 */
	private Activity host;
	/**
	 * The cart entries returned by addToCart, used for the expected names and prices.
	 */
	private CartItem canvas;
	private CartItem phoneCase;

	@Before
	public void setUp() throws Exception {
		host = startHost();
		PIOConfig config = hostConfig();
		config.setPhotoSources(Arrays.<PhotoSource> asList(new PhonePhotoSource()));
		PIO.start(host, config);
		settle();
		// A photo must be chosen before addToCart, whose first wait needs the customize view
		// filled with it.
		choosePhotos(1);
		canvas = addToCart(CANVAS_WRAPS, CANVAS_WRAPS_SKU);
		phoneCase = addToCart(PHONE_CASES, PHONE_CASES_SKU);
	}

	@After
	public void tearDown() throws Exception {
		clearStatics();
	}

	/** Lays the chosen photo onto the product in its customize screen and taps the cart button there. */
	static CartItem addToCart(int productId, String sku) throws Exception {
		final ActivityCustomizeProduct screen = open(customizeIntent(ActivityCustomizeProduct.class, productId, sku));
		waitFor("photo placed", new Callable<Boolean>() {
			public Boolean call() {
				return isFull(screen.getCustomizeView());
			}
		});
		// Counted before the tap so the new item's index is known: if the cart holds 0 items, the
		// wait needs size 1 and cart().get(0) is returned.
		final int items = cart().size();
		screen.findViewById(R.id.relativelayout_shopping_cart).performClick();
		waitFor("added to the cart", new Callable<Boolean>() {
			public Boolean call() {
				// Requiring the size to be exactly items + 1 also catches a tap that adds nothing
				// or adds twice.
				return screen.isFinishing() && cart().size() == items + 1;
			}
		});
		return cart().get(items);
	}

	/** Opens the cart and waits until its prices are refreshed and its rows shown. */
	static ActivityShoppingCart openCart(final int rows) throws Exception {
		final ActivityShoppingCart screen = open(new Intent(RuntimeEnvironment.getApplication(), ActivityShoppingCart.class));
		final ListView list = (ListView) screen.findViewById(R.id.listview_shopping_cart);
		waitFor("cart rows", new Callable<Boolean>() {
			public Boolean call() {
				// Each poll lays the list out again and counts its rows; the adapter check keeps
				// early polls from counting a list that has no adapter yet.
				return list.getAdapter() != null && rows(list).size() == rows;
			}
		});
		settle();
		return screen;
	}

	static List<ShoppingCartItemView> rows(ListView list) {
		// A ListView only creates child rows once measured and laid out; the 2000-pixel height
		// leaves room for every row these tests add.
		layOut(list, 480, 2000);
		List<ShoppingCartItemView> rows = new ArrayList<ShoppingCartItemView>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only item views are kept, so any other child in the list does not shift the row
			// indexes.
			if (list.getChildAt(i) instanceof ShoppingCartItemView) {
				rows.add((ShoppingCartItemView) list.getChildAt(i));
			}
		}
		return rows;
	}

	static String total(Activity screen) {
		return ((TextView) screen.findViewById(R.id.textview_price)).getText().toString();
	}

	@Test
	public void cartListsItemsWithPricesAndTotal() throws Exception {
		ActivityShoppingCart screen = openCart(2);

		List<ShoppingCartItemView> rows = rows((ListView) screen.findViewById(R.id.listview_shopping_cart));
		assertEquals(canvas.getProductName(), ((TextView) rows.get(0).findViewById(R.id.textview_item_name)).getText().toString());
		assertEquals(phoneCase.getProductName(), ((TextView) rows.get(1).findViewById(R.id.textview_item_name)).getText().toString());
		// Expected values are the item prices formatted by usd; the total is the plain sum of the
		// two single-quantity items.
		assertEquals(usd(canvas.getPrice()), ((TextView) rows.get(0).findViewById(R.id.textview_shopping_cart_price)).getText().toString());
		assertEquals("1", ((TextView) rows.get(1).findViewById(R.id.textview_shopping_cart_quantity)).getText().toString());
		assertEquals(usd(canvas.getPrice() + phoneCase.getPrice()), total(screen));
	}

	@Test
	public void raisingQuantityChangesTheTotal() throws Exception {
		ActivityShoppingCart screen = openCart(2);
		ListView list = (ListView) screen.findViewById(R.id.listview_shopping_cart);

		ShoppingCartItemView row = rows(list).get(0);
		// Tapping the quantity turns it into a picker; the shopper picks 3.
		row.findViewById(R.id.textview_shopping_cart_quantity).performClick();
		final Spinner quantity = (Spinner) row.findViewById(R.id.spinner_shopping_cart_quantity);
		assertEquals(View.VISIBLE, quantity.getVisibility());
		// Position 3 of the picker is quantity 3, as the wait below requires; the row price then
		// triples, e.g. a price of 10.00 shows 30.00.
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
		final ActivityShoppingCart screen = openCart(2);

		// Remove mode shows each row's delete button; deleting asks first.
		screen.findViewById(R.id.button_remove_item).performClick();
		// Settling lets remove mode show the delete buttons before the row is read.
		settle();
		ShoppingCartItemView row = rows((ListView) screen.findViewById(R.id.listview_shopping_cart)).get(0);
		row.findViewById(R.id.swipe_delete).performClick();
		// Nothing is removed until the confirm dialog's yes is tapped; the wait then polls for the
		// list to drop to one row.
		ConfirmDialogs confirm = dialog(screen, ConfirmDialogs.class);
		confirm.getView().findViewById(R.id.button_yes).performClick();
		waitFor("one row left", new Callable<Boolean>() {
			public Boolean call() {
				return rows((ListView) screen.findViewById(R.id.listview_shopping_cart)).size() == 1;
			}
		});
		assertEquals(1, cart().size());
		// The phone case, added second, is what remains, now at position 0.
		assertEquals(PHONE_CASES_SKU, cart().get(0).getProductVariant().getSku());
		assertEquals(usd(phoneCase.getPrice()), total(screen));
	}

	@Test
	public void promoCodeIsCheckedByTheServer() throws Exception {
		final ActivityShoppingCart screen = openCart(2);
		double subtotal = canvas.getPrice() + phoneCase.getPrice();

		// An unknown code is refused with the server's answer and leaves the total as it was.
		screen.findViewById(R.id.layout_promo_code).performClick();
		((TextView) screen.findViewById(R.id.edittext_coupon)).setText("NOSUCHCODE");
		screen.findViewById(R.id.button_apply_coupon).performClick();
		ResultDialogs refusal = dialog(screen, ResultDialogs.class);
		// Dismissing the dialog and settling lets the screen return before the second code is
		// tried.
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
		// Ten percent rounded to cents: a subtotal of 59.98 gives round(599.8) = 600, so savings
		// is 6.00 and the total 53.98.
		double savings = Math.round(subtotal * 10) / 100.0;
		assertEquals(savings, ShoppingCartStorage.getCart(screen).getDiscountAmount(), 0.001);
		assertEquals("SAVE10", ShoppingCartStorage.getCart(screen).getCouponCode());
		assertEquals(usd(subtotal - savings), total(screen));
		// The discount line shows the same amount with a leading minus.
		assertEquals("-" + usd(savings), ((TextView) screen.findViewById(R.id.textview_discount)).getText().toString());
	}

	@Test
	public void cartIsKeptAcrossARestart() throws Exception {
		ActivityShoppingCart screen = openCart(2);
		screen.finish();

		// The process dies: only the files are left.
		clearStatics();
		// Reading the cart after clearStatics shows both items came back from storage, in their
		// order.
		assertEquals(2, cart().size());
		assertEquals(CANVAS_WRAPS_SKU, cart().get(0).getProductVariant().getSku());
		assertEquals(PHONE_CASES_SKU, cart().get(1).getProductVariant().getSku());

		// PIO is started again without photo sources, and the cart screen must still list both
		// rows.
		PIO.start(host, hostConfig());
		settle();
		openCart(2);
	}

	@Test
	public void tappingAnItemReopensItsCustomizeScreen() throws Exception {
		final ActivityShoppingCart screen = openCart(2);
		ShoppingCartItemView row = rows((ListView) screen.findViewById(R.id.listview_shopping_cart)).get(1);
		tap(row);
		Intent next = waitForStarted(screen, ActivityCustomizeProduct.class);
		// The extra names the tapped row's cart position, 1 for the phone case.
		assertEquals(1, next.getIntExtra("CART_ITEM_POSITION", -1));
	}
}

/*
 * Drives checkout end to end on the API server in `standin`, starting from a canvas wrap in the
 * cart. `setUp` points uploads at a cache folder through a system property and starts the SDK with
 * the phone photo source and a newly made card-encryption key; `tearDown` clears statics and the
 * property again. The helpers chain in a fixed order: `canvasWithPhoto` puts the item and its
 * photo files in place, `checkout` reaches the address step, `openPayment` chooses a saved
 * address, `fillCard` and `payByCard` pay, and `placeOrder` runs them all. Tests check the
 * screens, the stored addresses and orders, and the server's request counts.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static print.io.SdkTestSupport.*;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import print.io.beans.cart.CartItem;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.beans.producttemplate.Space;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.ShipOption;
import print.io.photosource.PhotoSource;
import print.io.photosource.impl.phone.PhonePhotoSource;

import unnamed.ConfirmDialogs;
import unnamed.OrderStorage;
import unnamed.ResultDialogs;

/**
 * Checkout driven as a shopper drives it, against the stand-in API server, with an item in the
 * cart: addresses, shipment review, shipping, card and PayPal payment, the completed order, past
 * orders and the order status screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

	/**
	 * Product id and SKU of a second product, added so the cart holds two products that ship
	 * apart.
	 */
	private static final int POSTERS = 36;
	private static final String POSTERS_SKU = "PST-GlossyPoster-18x24in";

	/**
	 * Folder under the app cache that receives uploads; the card payment test reads its first
	 * subfolder to prove a photo was sent.
	 */
	private File s3Dir;
	/**
	 * Set only by `placeOrder`, so a test can recreate the completed screen after the order is
	 * stored.
	 */
	private ActivityController<ActivityOrderCompleted> completedScreen;

	@Before
	public void setUp() throws Exception {
		// Clears any PayPal confirmation left by an earlier test, so the PayPal screen ends
		// cancelled unless a test sets one before tapping PayPal.
		PaymentActivity.setTestConfirmation(null);
		s3Dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "s3");
		// Uploads go to `s3Dir`, where the card payment test looks for the uploaded photo.
		System.setProperty("pio.s3.dir", s3Dir.getAbsolutePath());
		Activity host = startHost();
		// A new 2048-bit RSA pair is made for each test, and only its public half is used.
		KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
		keys.initialize(2048);
		PIOConfig config = hostConfig();
		config.setPhotoSources(Arrays.<PhotoSource> asList(new PhonePhotoSource()));
		// The public key is encoded without line breaks (`NO_WRAP`), so the SDK receives a
		// single-line Base64 string as its card-encryption key.
		config.setBraintreeEncryptionKey(Base64.encodeToString(keys.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
		PIO.start(host, config);
		// Lets the SDK's start-up work finish before a test touches any screen.
		settle();
	}

	@After
	public void tearDown() throws Exception {
		// Removing the property keeps later tests from uploading into this test's folder.
		clearStatics();
		System.clearProperty("pio.s3.dir");
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A canvas wrap put in the cart through its customize screen, its photo in the app's photo
	 * folder where photo selection's download leaves it.
	 */
	private CartItem canvasWithPhoto() throws Exception {
		// One photo must be chosen before `addToCart`, so the customize screen has a photo to put
		// on the canvas.
		choosePhotos(1);
		CartItem item = CartTest.addToCart(CartTest.CANVAS_WRAPS, CartTest.CANVAS_WRAPS_SKU);
		File photos = app().getExternalFilesDir(Constants.Storage.PHOTOS_DIR);
		for (Space space : item.getCustomizeProduct().getSpaces()) {
			for (Layer layer : space.getLayers(Layer.LayerType.IMAGE)) {
				LayerImageContainer container = layer.getContainer();
				// For each image layer, a 30×20 bitmap is saved as JPEG at quality 90 under
				// `<unique id>.jpg`, so the upload step at checkout finds a file for every placed
				// photo.
				Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
				FileOutputStream out = new FileOutputStream(new File(photos, container.photoData.getUniqueId() + ".jpg"));
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			}
		}
		return item;
	}

	private static Address homeAddress() {
		// Written the way the server stores addresses (upper case, five-digit ZIP), matching what
		// `fullAddressIsValidatedAndSaved` reads back after saving.
		return new Address("JANE", "DOE", "350 FIFTH AVENUE", "", "NEW YORK", "NY", "US", "10118", false, "2125550100", "jane@example.com");
	}

	/** The cart's Checkout: the address step's intent. */
	private static Intent checkout() throws Exception {
		ActivityShoppingCart cart = CartTest.openCart(cart().size());
		cart.findViewById(R.id.button_checkout).performClick();
		// Returns the address step's intent without opening it; each caller opens it when the test
		// is ready.
		return waitForStarted(cart, ActivityChooseShippingAddress.class);
	}

	/** From the cart's Checkout with no saved address: the address form opens. */
	private ActivityAddAddress openAddressForm() throws Exception {
		ActivityChooseShippingAddress list = open(checkout());
		Intent form = waitForStarted(list, ActivityAddAddress.class);
		// -1 marks a new address; the default of 0 makes a missing extra fail the check instead of
		// passing.
		assertEquals(-1, form.getIntExtra("ADDRESS_TO_EDIT", 0));
		final ActivityAddAddress screen = open(form);
		// The form fills the country only after it opens, so the test waits for that before
		// typing.
		waitFor("country shown", new Callable<Boolean>() {
			public Boolean call() {
				return text(screen, R.id.edittext_country).length() > 0;
			}
		});
		return screen;
	}

	/** The screens opened since the last look, by class name. */
	private static List<String> started(Activity from) {
		List<String> names = new ArrayList<String>();
		// Each `getNextStartedActivity` call takes an intent off the queue, so a second call
		// returns only screens opened since the first. An intent with no component is recorded by
		// its string form.
		for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null;) {
			names.add(intent.getComponent() == null ? String.valueOf(intent) : intent.getComponent().getClassName());
		}
		return names;
	}

	private static void type(Activity screen, int id, String value) {
		((TextView) screen.findViewById(id)).setText(value);
	}

	/**
	 * ZIP+4, a lower-case state and mixed-case names give the server something to normalise.
	 * Passing an empty city produces the refused form.
	 */
	private static void fillAddress(Activity screen, String city) {
		type(screen, R.id.edittext_first_name, "Jane");
		type(screen, R.id.edittext_last_name, "Doe");
		type(screen, R.id.autocompletetextview_street_1, "350 Fifth Avenue");
		type(screen, R.id.edittext_zip_code, "10118-1234");
		type(screen, R.id.edittext_city, city);
		type(screen, R.id.edittext_state, "ny");
		type(screen, R.id.edittext_phone_num, "2125550100");
		type(screen, R.id.edittext_email, "jane@example.com");
	}

	/** The address list once it shows the saved addresses. */
	private static ListView addresses(ActivityChooseShippingAddress list, final int count) throws Exception {
		final ListView addresses = (ListView) list.findViewById(R.id.listview_addresses);
		waitFor("addresses listed", new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the adapter holds exactly `count` addresses, not just any.
				return addresses.getAdapter() != null && addresses.getAdapter().getCount() == count;
			}
		});
		// Laying out at 480×2000 turns the adapter's rows into child views, so `getChildAt` can
		// reach them.
		layOut(addresses, 480, 2000);
		return addresses;
	}

	/** Chooses the saved address from the list; the payment step opens with the shipping prices. */
	private ActivityPaymentMethod openPayment() throws Exception {
		// With one saved address the list shows it instead of opening the empty form, as happens
		// in `openAddressForm`.
		Address.saveAddresses(app(), new ArrayList<Address>(Arrays.asList(homeAddress())));
		final ActivityChooseShippingAddress list = open(checkout());
		final ListView addresses = addresses(list, 1);
		// Choosing the row moves on to payment, which then loads the shipping prices.
		tap(addresses.getChildAt(0));
		Intent next = waitForStarted(list, ActivityPaymentMethod.class);
		final ActivityPaymentMethod payment = open(next);
		waitFor("shipping methods shown", new Callable<Boolean>() {
			public Boolean call() {
				return payment.findViewById(R.id.layout_shipping_method_type).getVisibility() == View.VISIBLE;
			}
		});
		// The shipping block can become visible before its prices are filled in; settling lets the
		// remaining work finish.
		settle();
		return payment;
	}

	/**
	 * The month and year arguments are spinner positions, not values. The year list starts at the
	 * current year, so (0, 1) means January of next year and is always in the future.
	 */
	private static void fillCard(ActivityPaymentMethod payment, int monthPosition, int yearPosition) throws Exception {
		payment.findViewById(R.id.linearlayout_credit_card).performClick();
		settle();
		type(payment, R.id.edittext_full_name, "Jane Doe");
		type(payment, R.id.edittext_card_number, "4111111111111111");
		type(payment, R.id.edittext_cvc, "123");
		((Spinner) payment.findViewById(R.id.spinner_expiration_month)).setSelection(monthPosition);
		((Spinner) payment.findViewById(R.id.spinner_expiration_year)).setSelection(yearPosition);
		// Uses the shipping address as the billing address, so no billing form has to be filled
		// in.
		payment.findViewById(R.id.button_use_shipping_address).performClick();
		settle();
	}

	/** Tells the server to take cards and pays the cart by card; returns the completed-order screen's intent. */
	private Intent payByCard(ActivityPaymentMethod payment) throws Exception {
		// Until this call the server declines cards, as the first attempt in
		// `cardPaymentPlacesTheOrderAfterUploadingThePhotos` shows.
		standin.ApiServer.getCurrent().acceptCardPayments();
		payment.findViewById(R.id.button_place_order_credit_card).performClick();
		return waitForStarted(payment, ActivityOrderCompleted.class);
	}

	private Intent payByCard() throws Exception {
		ActivityPaymentMethod payment = openPayment();
		// Positions (0, 1): January of next year, so the expiry check passes in any month.
		fillCard(payment, 0, 1);
		return payByCard(payment);
	}

	/** Pays by card and lets the completed screen store the order. */
	private String placeOrder() throws Exception {
		canvasWithPhoto();
		Intent completed = payByCard();
		// Built with its own controller instead of `open`, so `completedScreen` can later recreate
		// this exact screen.
		completedScreen = Robolectric.buildActivity(ActivityOrderCompleted.class, completed).setup();
		// `loadOrders` returns null until the completed screen has saved an order.
		waitFor("order stored", new Callable<Boolean>() {
			public Boolean call() {
				return OrderStorage.loadOrders(app()) != null;
			}
		});
		return completed.getStringExtra("ORDER_ID");
	}

	@Test
	public void addressWithAnEmptyFieldIsRefused() throws Exception {
		// An empty city is refused before the address-type step: that layout stays hidden, the
		// screen stays open and nothing is stored.
		canvasWithPhoto();
		ActivityAddAddress screen = openAddressForm();
		fillAddress(screen, "");
		screen.findViewById(R.id.button_save_address).performClick();
		assertEquals(screen.getString(R.string.city_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, screen.findViewById(R.id.layout_address_type).getVisibility());
		assertFalse(screen.isFinishing());
		// Storage was never written, so loading returns null rather than an empty list.
		assertNull(Address.loadAddresses(app()));
	}

	@Test
	public void fullAddressIsValidatedAndSaved() throws Exception {
		canvasWithPhoto();
		final ActivityAddAddress screen = openAddressForm();
		// State suggestions follow the letters typed; letters that no state has leave none.
		final ListAdapter states = ((AutoCompleteTextView) screen.findViewById(R.id.edittext_state)).getAdapter();
		((Filterable) states).getFilter().filter("new");
		waitFor("states suggested", new Callable<Boolean>() {
			public Boolean call() {
				return states.getCount() > 0;
			}
		});
		((Filterable) states).getFilter().filter("qqq");
		waitFor("no state suggested", new Callable<Boolean>() {
			public Boolean call() {
				return states.getCount() == 0;
			}
		});
		fillAddress(screen, "New York");
		screen.findViewById(R.id.button_save_address).performClick();
		// A complete form asks for the address type, then the server validates the address.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_address_type).getVisibility());
		screen.findViewById(R.id.button_residential_address).performClick();
		waitFor("address saved", new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		// The form reports success to its caller and has stored the address in upper case.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		List<Address> saved = Address.loadAddresses(app());
		assertEquals(1, saved.size());
		Address address = saved.get(0);
		assertEquals("JANE", address.getFirstName());
		assertEquals("350 FIFTH AVENUE", address.getLine1());
		assertEquals("NEW YORK", address.getCity());
		assertEquals("US", address.getCountryCode());
		// The server's proposal (score 90) is applied: five-digit ZIP, state code.
		assertEquals("10118", address.getPostalCode());
		assertEquals("NY", address.getState());
	}

	@Test
	public void savedAddressesAreListedEditedAndDeleted() throws Exception {
		canvasWithPhoto();
		// A second address with a different last flag, so the list has two distinct rows and a
		// second row to edit and delete.
		Address other = new Address("JOHN", "ROE", "1600 AMPHITHEATRE PARKWAY", "", "MOUNTAIN VIEW", "CA", "US", "94043", true, "6505550100", "john@example.com");
		Address.saveAddresses(app(), new ArrayList<Address>(Arrays.asList(homeAddress(), other)));
		final ActivityChooseShippingAddress list = open(checkout());
		final ListView addresses = addresses(list, 2);
		// Row 1 is the second saved address, which the edit and delete steps act on.
		View second = addresses.getChildAt(1);
		assertEquals("JOHN ROE", ((TextView) second.findViewById(R.id.textview_name)).getText().toString());

		// Edit (behind the swiped row) opens the form on that address.
		second.findViewById(R.id.swipe_edit).performClick();
		Intent edit = waitForStarted(list, ActivityAddAddress.class);
		// The edit extra carries the row position, here 1.
		assertEquals(1, edit.getIntExtra("ADDRESS_TO_EDIT", -1));
		ActivityAddAddress form = open(edit);
		assertEquals("MOUNTAIN VIEW", text(form, R.id.edittext_city));

		// Delete asks first, then removes the address from the list and from storage.
		second.findViewById(R.id.swipe_delete).performClick();
		// `dialog` returns the confirmation dialog once it is showing.
		ConfirmDialogs confirm = dialog(list, ConfirmDialogs.class);
		confirm.getView().findViewById(R.id.button_yes).performClick();
		settle();
		// Both the list (2 rows down to 1) and storage lose the second address, and the first is
		// kept.
		assertEquals(1, addresses.getAdapter().getCount());
		List<Address> saved = Address.loadAddresses(app());
		assertEquals(1, saved.size());
		assertEquals("JANE", saved.get(0).getFirstName());
	}

	@Test
	public void streetSuggestionFillsTheAddress() throws Exception {
		canvasWithPhoto();
		final ActivityAddAddress screen = openAddressForm();
		final AutoCompleteTextView street = (AutoCompleteTextView) screen.findViewById(R.id.autocompletetextview_street_1);
		// The field is focused and then given text, as when a shopper types into it.
		street.requestFocus();
		street.setText("Fifth Ave");
		waitFor("suggestions", new Callable<Boolean>() {
			public Boolean call() {
				return street.getAdapter().getCount() > 0;
			}
		});
		// The list drops down under the field (a window without focus here, so it is shown by hand).
		street.showDropDown();
		assertEquals("350 Fifth Avenue, New York, NY, United States", street.getAdapter().getItem(0));
		// The shopper taps the first suggestion.
		Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
		popup.setAccessible(true);
		ListView suggestions = ((ListPopupWindow) popup.get(street)).getListView();
		// The popup list gets a layout so its first row exists as a child to click.
		layOut(suggestions, 480, 800);
		suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
		// Tapping a suggestion fetches the place details before the fields are filled, so the test
		// waits for the city.
		waitFor("place details", new Callable<Boolean>() {
			public Boolean call() {
				return text(screen, R.id.edittext_city).length() > 0;
			}
		});
		// Trimmed, because the filled street may carry surrounding spaces.
		assertEquals("350 Fifth Avenue", text(screen, R.id.autocompletetextview_street_1).trim());
		assertEquals("New York", text(screen, R.id.edittext_city));
		assertEquals("NY", text(screen, R.id.edittext_state));
		assertEquals("10118", text(screen, R.id.edittext_zip_code));
	}

	@Test
	public void shippingPricesAppearAndAMethodCanBeChanged() throws Exception {
		CartItem item = canvasWithPhoto();
		final ActivityPaymentMethod payment = openPayment();
		// Standard shipping is selected first, at $4.99.
		assertEquals("$4.99", text(payment, R.id.textview_shipping_and_handling_price));
		// `usd` formats the item price plus shipping in the same way as the screen's total.
		assertEquals(usd(item.getPrice() + 4.99), text(payment, R.id.textview_order_total_price));

		Spinner methods = (Spinner) payment.findViewById(R.id.spinner_shipping_method_type);
		assertEquals(2, methods.getAdapter().getCount());
		// The order of the two options isn't fixed, so Express is found by name.
		int express = ((ShipOption) methods.getAdapter().getItem(0)).getName().equals("Express") ? 0 : 1;
		methods.setSelection(express);
		// The price changes only after the new selection is handled, so the test waits for it.
		waitFor("express shipping", new Callable<Boolean>() {
			public Boolean call() {
				return "$14.99".equals(text(payment, R.id.textview_shipping_and_handling_price));
			}
		});
		assertEquals(usd(item.getPrice() + 14.99), text(payment, R.id.textview_order_total_price));
	}

	@Test
	public void shipmentReviewListsEachItemOnceInItsShipment() throws Exception {
		canvasWithPhoto();
		// Two posters of the same SKU sit in the second shipment, giving 2 rows beside the
		// canvas's 1.
		CartTest.addToCart(POSTERS, POSTERS_SKU);
		CartTest.addToCart(POSTERS, POSTERS_SKU);
		Address.saveAddresses(app(), new ArrayList<Address>(Arrays.asList(homeAddress())));
		ActivityChooseShippingAddress list = open(checkout());
		// With two products in the cart, choosing the address opens shipment review instead of
		// payment.
		tap(addresses(list, 1).getChildAt(0));
		// Two products ship apart, so each shipment is reviewed: the canvas alone, both posters.
		ActivityShipmentReview review = open(waitForStarted(list, ActivityShipmentReview.class));
		final LinearLayout shipments = (LinearLayout) review.findViewById(R.id.shipment_review_container);
		waitFor("shipments shown", new Callable<Boolean>() {
			public Boolean call() {
				return shipments.getChildCount() == 2;
			}
		});
		assertEquals(1, ((LinearLayout) shipments.getChildAt(0).findViewById(R.id.elements_container)).getChildCount());
		assertEquals(2, ((LinearLayout) shipments.getChildAt(1).findViewById(R.id.elements_container)).getChildCount());
	}

	@Test
	public void paymentAfterSwitchingCountryShowsThePricesOfTheNewCurrency() throws Exception {
		canvasWithPhoto();
		Address.saveAddresses(app(), new ArrayList<Address>(Arrays.asList(homeAddress())));
		// The address step's intent is kept and opened after the country has been switched.
		Intent addressList = checkout();
		// The address form's country field opens the country picker: the United Kingdom, in pounds.
		ActivityCountry countries = open(new Intent(app(), ActivityCountry.class));
		ShellTest.choose((ListView) countries.findViewById(R.id.listview_choose_country), "GB");
		dialog(countries, ResultDialogs.class).getView().findViewById(R.id.button_ok).performClick();
		// The OK on the result dialog confirms the country choice; settling applies it.
		settle();

		// Back at the list the shopper chooses the US address: the screen asks, then switches the country.
		ActivityChooseShippingAddress list = open(addressList);
		// The US address no longer matches the chosen country, so the screen asks before
		// switching.
		tap(addresses(list, 1).getChildAt(0));
		dialog(list, ConfirmDialogs.class).getView().findViewById(R.id.button_yes).performClick();
		final ActivityPaymentMethod payment = open(waitForStarted(list, ActivityPaymentMethod.class));
		waitFor("shipping methods shown", new Callable<Boolean>() {
			public Boolean call() {
				return payment.findViewById(R.id.layout_shipping_method_type).getVisibility() == View.VISIBLE;
			}
		});
		// The canvas's $59.98 and the $4.99 shipping in pounds, at the catalogue's rate of 0.79.
		assertEquals("£47.38", text(payment, R.id.textview_items_price));
		// Either way gives the same total: (59.98 + 4.99) × 0.79 = 51.3263, shown as £51.32; 47.38
		// plus 3.94 for the shipping also comes to 51.32.
		assertEquals("£51.32", text(payment, R.id.textview_order_total_price));
	}

	@Test
	public void cardWithAPastExpiryIsRefused() throws Exception {
		// The year list starts at the current year, so only a month earlier this year is past.
		Assume.assumeTrue(Calendar.getInstance().get(Calendar.MONTH) > Calendar.JANUARY);
		canvasWithPhoto();
		ActivityPaymentMethod payment = openPayment();
		// Positions (0, 0): January of this year, already past given the assumption above.
		fillCard(payment, 0, 0);
		payment.findViewById(R.id.button_place_order_credit_card).performClick();
		ResultDialogs error = dialog(payment, ResultDialogs.class);
		assertEquals(payment.getString(R.string.exp_month_not_valid), text(error, R.id.dialog_message));
		settle();
		// No completed screen opened and no request reached the orders endpoint, so the refusal
		// happened on the device.
		assertFalse(started(payment).contains(ActivityOrderCompleted.class.getName()));
		assertEquals(0, standin.ApiServer.getCurrent().getRequestCount("orders"));
	}

	@Test
	public void cardPaymentPlacesTheOrderAfterUploadingThePhotos() throws Exception {
		canvasWithPhoto();
		ActivityPaymentMethod payment = openPayment();
		fillCard(payment, 0, 1);
		payment.findViewById(R.id.button_place_order_credit_card).performClick();
		// The first attempt is declined because the server hasn't yet been told to take cards.
		ResultDialogs declined = dialog(payment, ResultDialogs.class);
		assertEquals("The card was declined.", text(declined, R.id.dialog_message));
		declined.getView().findViewById(R.id.button_ok).performClick();
		assertFalse(started(payment).contains(ActivityOrderCompleted.class.getName()));

		// The second attempt, with cards accepted, goes through.
		Intent completed = payByCard(payment);
		// The server's order id, and the photo stored by the S3 stand-in before the order.
		String orderId = completed.getStringExtra("ORDER_ID");
		assertNotNull(orderId);
		// Both attempts reached the orders endpoint: the declined one and this one.
		assertEquals(2, standin.ApiServer.getCurrent().getRequestCount("orders"));
		File[] buckets = s3Dir.listFiles();
		assertNotNull("nothing uploaded", buckets);
		// At least one bucket folder exists, and the first holds at least one uploaded file.
		assertTrue(buckets[0].listFiles().length > 0);

		// Opening the completed screen is what stores the order.
		final ActivityOrderCompleted screen = open(completed);
		waitFor("order stored", new Callable<Boolean>() {
			public Boolean call() {
				return OrderStorage.loadOrders(app()) != null;
			}
		});
		assertEquals(orderId, text(screen, R.id.textview_order_number));
		assertEquals(orderId, OrderStorage.loadOrders(app()).get(0).getOrderId());
		// The cart is empty afterwards.
		assertTrue(cart().isEmpty());
	}

	@Test
	public void payPalWithoutConfirmationEndsCancelledAndUnpaid() throws Exception {
		canvasWithPhoto();
		final ActivityPaymentMethod payment = openPayment();
		payment.findViewById(R.id.linearlayout_paypal).performClick();
		Intent[] paypal = { waitForStarted(payment, PaymentActivity.class) };
		Activity paypalScreen = open(paypal[0]);
		// No confirmation was set, so the PayPal screen finishes cancelled.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(paypalScreen).getResultCode());
		// The result is handed back to the payment screen by hand, as the platform would do on
		// return.
		shadowOf(payment).receiveResult(paypal[0], shadowOf(paypalScreen).getResultCode(), shadowOf(paypalScreen).getResultIntent());

		ResultDialogs error = dialog(payment, ResultDialogs.class);
		assertEquals(payment.getString(R.string.cancelled_pay_pal), text(error, R.id.dialog_message));
		// A cancelled payment never reaches validation, the cart keeps its item and no order is
		// stored.
		assertEquals(0, standin.ApiServer.getCurrent().getRequestCount("paymentvalidation"));
		assertFalse(started(payment).contains(ActivityOrderCompleted.class.getName()));
		assertEquals(1, cart().size());
		assertNull(OrderStorage.loadOrders(app()));
	}

	@Test
	public void payPalWithATestsConfirmationIsValidatedByTheServer() throws Exception {
		canvasWithPhoto();
		final ActivityPaymentMethod payment = openPayment();
		// Set before the tap so the PayPal screen finishes with an approved payment.
		PaymentActivity.setTestConfirmation(new PaymentConfirmation("sandbox", "PAY-TEST-1", "approved"));
		payment.findViewById(R.id.linearlayout_paypal).performClick();
		Intent paypal = waitForStarted(payment, PaymentActivity.class);
		Activity paypalScreen = open(paypal);
		assertEquals(Activity.RESULT_OK, shadowOf(paypalScreen).getResultCode());
		shadowOf(payment).receiveResult(paypal, shadowOf(paypalScreen).getResultCode(), shadowOf(paypalScreen).getResultIntent());

		// The order opens as completed only once the server has validated the payment.
		Intent completed = waitForStarted(payment, ActivityOrderCompleted.class);
		assertEquals(1, standin.ApiServer.getCurrent().getRequestCount("paymentvalidation"));
		assertNotNull(completed.getStringExtra("ORDER_ID"));
	}

	@Test
	public void pastOrdersListTheOrderAndItsDetails() throws Exception {
		// An array, so the anonymous receiver can increment the count.
		final int[] completedEvents = { 0 };
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Only `ORDER_COMPLETED` events on the SDK's broadcast action add to the count.
				completedEvents[0] += "ORDER_COMPLETED".equals(intent.getStringExtra("TYPE")) ? 1 : 0;
			}
		}, new IntentFilter("PIO_SDK_EVENTS"));
		String orderId = placeOrder();
		// A recreated completed screen: the order stays stored and announced once.
		completedScreen.recreate();
		settle();
		// Recreation neither stores the order again nor announces it a second time.
		assertEquals(1, OrderStorage.loadOrders(app()).size());
		assertEquals(1, completedEvents[0]);
		ActivityPastOrders orders = open(new Intent(app(), ActivityPastOrders.class));
		TableLayout table = (TableLayout) orders.findViewById(R.id.order_items_container);
		// The first row of the past-orders table is the order just placed.
		View row = table.getChildAt(0);
		assertEquals(orderId, ((TextView) row.findViewById(R.id.textview_order_id)).getText().toString());
		row.performClick();
		Intent details = waitForStarted(orders, ActivityOrderDetails.class);

		// The controller is kept so the same screen can later be given new intents.
		ActivityController<ActivityOrderDetails> controller = Robolectric.buildActivity(ActivityOrderDetails.class, details).setup();
		final ActivityOrderDetails screen = controller.get();
		final TableLayout items = (TableLayout) screen.findViewById(R.id.order_items_container);
		waitFor("order items", new Callable<Boolean>() {
			public Boolean call() {
				return items.getChildCount() > 0;
			}
		});
		assertEquals(orderId, text(screen, R.id.textview_order_id));
		assertEquals("Canvas Wraps", ((TextView) items.getChildAt(0).findViewById(R.id.textview_product_name)).getText().toString());
		assertEquals(1, items.getChildCount());

		// A new intent asks for its own order: an unknown id is refused, not the old order shown.
		controller.pause().newIntent(new Intent(details).putExtra("ORDER_ID", "999")).resume();
		// The unknown id 999 brings up a loading error instead of the earlier order.
		ResultDialogs refused = dialog(screen, ResultDialogs.class);
		assertEquals(screen.getString(R.string.dialog_error_loading_data), text(refused, R.id.dialog_message));
		refused.getView().findViewById(R.id.button_ok).performClick();
		// Asked for again, the order shows its item once.
		final int fetches = standin.ApiServer.getCurrent().getRequestCount("orderdetails");
		controller.pause().newIntent(details).resume();
		waitFor("order fetched again", new Callable<Boolean>() {
			public Boolean call() {
				return standin.ApiServer.getCurrent().getRequestCount("orderdetails") > fetches;
			}
		});
		settle();
		// The fetched order's item is shown once, not added to the row already there.
		assertEquals(1, items.getChildCount());
	}

	@Test
	public void orderStatusFindsTheOrderAndRefusesAnUnknownId() throws Exception {
		String orderId = placeOrder();
		final ActivityOrderStatus screen = open(new Intent(app(), ActivityOrderStatus.class));

		// An unknown id is looked up and refused with a toast; the check waits because the answer
		// arrives later.
		type(screen, R.id.edittext_order_id, "999");
		screen.findViewById(R.id.button_view_order_status).performClick();
		waitFor("refused", new Callable<Boolean>() {
			public Boolean call() {
				return screen.getString(R.string.no_orders_with_entered_order_id).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// `started` drains the queue, so the later `waitForStarted` sees only screens opened after
		// this point.
		assertFalse(started(screen).contains(ActivityOrderDetails.class.getName()));

		type(screen, R.id.edittext_order_id, orderId);
		screen.findViewById(R.id.button_view_order_status).performClick();
		Intent next = waitForStarted(screen, ActivityOrderDetails.class);
		// The details screen receives the typed id unchanged.
		assertEquals(orderId, next.getStringExtra("ORDER_ID"));
	}
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import print.io.ActivityAbout;
import print.io.ActivitySideMenu;
import print.io.PIO;
import print.io.beans.AutocompletePlace;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.Order;
import print.io.beans.productvariants.OrderItem;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.productvariants.ShipItem;
import print.io.beans.productvariants.ShippingPricesRequest;
import print.io.beans.response.*;
import standin.ApiServer;

/**
 * Every ApiClient call a screen makes, sent through the real transport to the stand-in API
 * server with a real screen as the activity, checking what reaches the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

	private static final int CANVAS_WRAPS = 12;
	private static final String CANVAS_SKU = "CNV-8x10-ImageWrap";

	private String base;
	private ActivitySideMenu activity;

	@Before
	public void setUp() {
		if (ApiServer.getCurrent() == null) {
			ApiServer.start(0);
		}
		base = ApiServer.getCurrent().getBaseUrl();
		PIO.getConfig().setApiUrl(base);
		ApiClient.clearRequests();
		// The screen reads country and currency from what an earlier run saved.
		ViewUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("COUNTRY", "{\"Code\":\"US\",\"Name\":\"United States\"}")
				.putString("CURRENCY", "{\"Code\":\"USD\",\"Name\":\"US Dollar\",\"Format\":\"${1}\"}").commit();
		activity = Robolectric.buildActivity(ActivityAbout.class, new Intent()).setup().get();
		assertEquals("USD", activity.getCurrency().getCode());
	}

	/** Pumps the main looper until the condition holds (10 s at most). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	/** A callback that keeps what reached it: the answer, or which error path was taken. */
	static class Got<T> extends ResponseCallback<T> {
		volatile T response;
		volatile String error;
		int calls;

		@Override
		public void onResponse(T r) {
			response = r;
			calls++;
		}

		@Override
		public void onFailure() {
			error = "failure";
			calls++;
		}

		@Override
		public void onNetworkError() {
			error = "network";
			calls++;
		}

		T await() throws Exception {
			waitFor(() -> calls > 0);
			assertNull(error);
			return response;
		}

		String awaitError() throws Exception {
			waitFor(() -> calls > 0);
			assertNull(response);
			return error;
		}
	}

	private static Address address(String line1, String city, String state, String postalCode) {
		return new Address("Jane", "Doe", line1, null, city, state, "US", postalCode, false, "2125550100", "jane@example.com");
	}

	private static Order order(String coupon) {
		Order order = new Order(address("350 Fifth Avenue", "New York", "NY", "10118"), null,
				Arrays.asList(new OrderItem(1, CANVAS_SKU, "Canvas")), null, false, null, coupon);
		order.addMetaData("Currency", "USD");
		return order;
	}

	@Test
	public void countriesCurrenciesAndUserInfo() throws Exception {
		Got<CountriesResponse> countries = new Got<>();
		ApiClient.getAllCountries(activity, countries);
		assertEquals(Arrays.asList("US", "CA", "GB", "DE"), codes(countries.await().getCountries()));
		assertEquals("CAD", countries.response.getCountries().get(1).getCurrency().getCode());

		Got<CurrenciesResponse> currencies = new Got<>();
		ApiClient.getAllCurrencies(null, activity, currencies);
		assertEquals(4, currencies.await().getCurrencies().size());
		assertEquals("C${1}", currencies.response.getCurrencies().get(1).getFormat());

		Got<UserInfoResponse> user = new Got<>();
		ApiClient.getUserInfo(null, activity, user);
		assertEquals("US", user.await().getCountryCode());
		assertEquals("USD", user.response.getCurrencyCode());
	}

	private static List<String> codes(List<print.io.beans.Country> countries) {
		List<String> codes = new ArrayList<>();
		for (print.io.beans.Country country : countries) {
			codes.add(country.getCode());
		}
		return codes;
	}

	@Test
	public void cacheAnswersARepeatedCallWithoutASecondRequest() throws Exception {
		Got<CountriesResponse> first = new Got<>();
		ApiClient.getAllCountries(activity, first);
		first.await();
		int requests = ApiServer.getCurrent().getRequestCount("countries");
		Got<CountriesResponse> second = new Got<>();
		ApiClient.getAllCountries(activity, second);
		assertEquals(4, second.await().getCountries().size());
		assertEquals(requests, ApiServer.getCurrent().getRequestCount("countries"));
	}

	@Test
	public void productsAndVariants() throws Exception {
		Got<ProductsResponse> products = new Got<>();
		ApiClient.getAllProducts(activity, products);
		assertEquals(26, products.await().getProducts().size());

		Got<ProductVariantsResponse> variants = new Got<>();
		ApiClient.getProductVariants(CANVAS_WRAPS, null, activity, variants);
		ProductVariant variant = ProductVariant.findBySku(variants.await().getProductVariants(), CANVAS_SKU);
		assertEquals(59.98, variant.getPriceInfo().getPrice(), 0.001);
	}

	@Test
	public void buildInfoBySkuAndBuildOptionsByProduct() throws Exception {
		Got<ProductBuildInfoResponse> info = new Got<>();
		ApiClient.getProductBuildInfo(CANVAS_SKU, activity, info);
		assertEquals(2, info.await().getOptions().size());
		assertEquals(59.98, info.response.getCostBeforeCollectionOfferDiscount(), 0.001);

		Got<ProductBuildOptionsResponse> options = new Got<>();
		ApiClient.getProductBuildOptions(CANVAS_WRAPS, null, activity, options);
		assertEquals(2, options.await().getProductBuildOptions().size());
		assertNotNull(options.response.getProductBuildOptions().get(0).getName());
	}

	@Test
	public void shipPriceEstimateAndShippingPrices() throws Exception {
		Got<ShipPriceEstimateResponse> estimate = new Got<>();
		ApiClient.getShipPriceEstimate(CANVAS_WRAPS, null, activity, estimate);
		assertEquals("3-5", estimate.await().getEstShipDays());
		assertEquals("$4.99", estimate.response.getMinPrice().getFormattedPrice());

		ProductVariant variant = new ProductVariant(new JSONObject("{\"Sku\":\"" + CANVAS_SKU + "\"}"), CANVAS_WRAPS);
		CartItem item = new CartItem(null, variant, null, 0, null, 2, 39.99, 0);
		ShippingPricesRequest request = ShippingPricesRequest.create(Arrays.asList(item),
				address("350 Fifth Avenue", "New York", "NY", "10118"), "USD", "en");
		Got<ShippingPricesResponse> prices = new Got<>();
		ApiClient.getShippingPrices(request, null, activity, prices);
		ShipItem shipment = prices.await().getResult().get(0);
		assertEquals(Arrays.asList(CANVAS_SKU), shipment.getSkus());
		assertEquals(2, shipment.getShipOptions().size());
		// Standard: 4.99 plus 0.50 for the second item.
		assertEquals(5.49, shipment.getShipOptions().get(0).getPrice().getPrice(), 0.001);
	}

	@Test
	public void priceEstimateAppliesKnownCouponsAndRefusesOthers() throws Exception {
		Got<PriceEstimateResponse> freeShip = new Got<>();
		ApiClient.getPriceEstimate(order("FREESHIP"), activity, freeShip);
		assertTrue(freeShip.await().isHadCouponApply());
		assertEquals("FreeShipping", freeShip.response.getCouponInfo().getCouponType());
		assertEquals(4.99, freeShip.response.getCouponSavings().getPrice(), 0.001);

		Got<PriceEstimateResponse> save10 = new Got<>();
		ApiClient.getPriceEstimate(order("SAVE10"), activity, save10);
		assertEquals("Discount", save10.await().getCouponInfo().getCouponType());
		assertEquals("SAVE10", save10.response.getCouponInfo().getCouponCode());
		assertEquals(6.00, save10.response.getCouponSavings().getPrice(), 0.001);

		Got<PriceEstimateResponse> unknown = new Got<>();
		ApiClient.getPriceEstimate(order("NOSUCHCODE"), activity, unknown);
		assertTrue(unknown.await().isHadError());
		assertFalse(unknown.response.isHadCouponApply());
		assertTrue(unknown.response.getErrors().get(0).getErrorMessage().contains("NOSUCHCODE"));
	}

	@Test
	public void placedOrderHasDetailsAndValidatesItsPayment() throws Exception {
		Got<PlaceOrderResponse> placed = new Got<>();
		ApiClient.placeOrder(order("SAVE10"), activity, placed);
		String id = placed.await().getId();
		assertNotNull(id);

		Got<OrderDetailsResponse> details = new Got<>();
		ApiClient.getOrderDetails(id, activity, details);
		assertTrue(details.await().isValidOrderId());
		assertEquals(id, details.response.getId());
		assertEquals("Canvas Wraps", details.response.getItems().get(0).getProductName());
		assertEquals("$58.97", details.response.getTotal().getFormattedPrice());

		Got<OrderDetailsResponse> unknown = new Got<>();
		ApiClient.getOrderDetails("999", activity, unknown);
		assertFalse(unknown.await().isValidOrderId());

		Got<PaymentValidationResponse> payment = new Got<>();
		ApiClient.getPaymentValidation(id, "PAY-1", activity, payment);
		assertTrue(payment.await().isValid());
		Got<PaymentValidationResponse> noPayment = new Got<>();
		ApiClient.getPaymentValidation("999", "PAY-1", activity, noPayment);
		assertFalse(noPayment.await().isValid());
	}

	@Test
	public void convertCurrency() throws Exception {
		Got<ConvertedCurrencyResponse> converted = new Got<>();
		ApiClient.convertCurrency("USD", "CAD", "10", activity, converted);
		assertEquals(13.5, converted.await().getPrice(), 0.001);
	}

	@Test
	public void validateAddressProposesATidiedAddress() throws Exception {
		Got<ValidateAddressResponse> validated = new Got<>();
		ApiClient.validateAddress(address("350 Fifth Avenue", "New York", "ny", "10118-0001"), activity, validated);
		assertEquals(90, validated.await().getScore());
		assertEquals("NY", validated.response.getProposedAddress().getStateOrProvinceCode());
		assertEquals("10118", validated.response.getProposedAddress().getPostalCode());
	}

	@Test
	public void searchPlacesThenPlaceDetails() throws Exception {
		List<AutocompletePlace> places = ApiClient.searchPlaces("US", "fifth");
		assertEquals(1, places.size());
		Got<print.io.beans.Address> details = new Got<>();
		ApiClient.getGooglePlacesDetails(places.get(0).reference, activity, details);
		assertEquals("350 Fifth Avenue", details.await().street);
		assertEquals("10118", details.response.postalCode);
	}

	@Test
	public void version() throws Exception {
		Got<VersionResponse> version = new Got<>();
		ApiClient.getVersion(version);
		assertEquals("1.0", version.await().getVersion());
	}

	@Test
	public void notifyWhenAvailableSignsTheEmailUp() throws Exception {
		ApiClient.notifyWhenAvailable(32, "me@example.com");
		waitFor(() -> ApiServer.getCurrent().getComingSoonSubscriptions().contains("32:me@example.com"));
	}

	@Test
	public void batchOfThreeFinishesOnce() throws Exception {
		final int[] finished = {0, 0};
		final List<Object> got = new ArrayList<>();
		ApiRequestBatch batch = new ApiRequestBatch(activity) {
			@Override
			public void onFinish() {
				finished[0]++;
				finished[1] = got.size();
			}

			@Override
			public void onStart() {
				fail("batch abandoned");
			}
		};
		Got<ProductsResponse> products = new Got<ProductsResponse>() {
			@Override
			public void onResponse(ProductsResponse r) {
				got.add(r);
			}
		};
		Got<CurrenciesResponse> currencies = new Got<CurrenciesResponse>() {
			@Override
			public void onResponse(CurrenciesResponse r) {
				got.add(r);
			}
		};
		Got<UserInfoResponse> user = new Got<UserInfoResponse>() {
			@Override
			public void onResponse(UserInfoResponse r) {
				got.add(r);
			}
		};
		ApiClient.getAllProducts(batch, activity, products);
		ApiClient.getAllCurrencies(batch, activity, currencies);
		ApiClient.getUserInfo(batch, activity, user);
		assertTrue(got.isEmpty());
		batch.start();
		waitFor(() -> finished[0] > 0);
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertEquals(1, finished[0]);
		assertEquals(3, finished[1]);
		assertNull(products.error);
		assertNull(currencies.error);
		assertNull(user.error);
	}

	@Test
	public void serverErrorReachesOnFailure() throws Exception {
		PIO.getConfig().setApiUrl(base + "fail/");
		Got<OrderDetailsResponse> get = new Got<>();
		ApiClient.getOrderDetails("1", activity, get);
		assertEquals("failure", get.awaitError());

		Got<ValidateAddressResponse> post = new Got<>();
		ApiClient.validateAddress(address("350 Fifth Avenue", "New York", "NY", "10118"), activity, post);
		// A POST whose response stream never opens reads as not connected (HttpRequests).
		assertEquals("network", post.awaitError());
	}

	@Test
	public void unreachableServerReachesOnNetworkError() throws Exception {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int closedPort = socket.getLocalPort();
		socket.close();
		PIO.getConfig().setApiUrl("http://127.0.0.1:" + closedPort + "/api/");
		Got<VersionResponse> version = new Got<>();
		ApiClient.getVersion(version);
		assertEquals("network", version.awaitError());
	}
}

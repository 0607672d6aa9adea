/*
 * Before each test, setUp starts the local API server once per JVM and reuses it afterwards,
 * points the SDK config at it, calls ApiClient.clearRequests, and builds an About screen whose
 * saved country and currency are US and USD. Each test hands a recording Got callback to an
 * ApiClient call and waits until some callback method has run. It then checks either the parsed
 * answer or which error path fired. Between them the tests cover answering from a cache, currency
 * conversion, a batch of three requests, server errors for a GET and a POST, and a refused
 * connection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static print.io.SdkTestSupport.waitFor;

import android.content.Intent;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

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
import print.io.beans.productvariants.Address;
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

	/**
	 * Base URL of the running server, kept so a test can point the config at a sub-path such as
	 * fail/.
	 */
	private String base;
	private ActivitySideMenu activity;

	@Before
	public void setUp() {
		// Port 0 lets the system pick a free port, and the started server stays current for every
		// later test in the same JVM.
		if (ApiServer.getCurrent() == null) {
			ApiServer.start(0);
		}
		base = ApiServer.getCurrent().getBaseUrl();
		// These tests' ApiClient calls go to whatever URL this config holds, as
		// serverErrorReachesOnFailure shows by changing it.
		PIO.getConfig().setApiUrl(base);
		// Reset before every test so that what an earlier test left in ApiClient does not carry
		// over into this one.
		ApiClient.clearRequests();
		// The screen reads country and currency from what an earlier run saved.
		ViewUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("COUNTRY", "{\"Code\":\"US\",\"Name\":\"United States\"}")
				.putString("CURRENCY", "{\"Code\":\"USD\",\"Name\":\"US Dollar\",\"Format\":\"${1}\"}").commit();
		// setup() drives the activity through create, start and resume, so it has already read the
		// saved preferences when the currency is checked.
		activity = Robolectric.buildActivity(ActivityAbout.class, new Intent()).setup().get();
		assertEquals("USD", activity.getCurrency().getCode());
	}

	/** A callback that keeps what reached it: the answer, or which error path was taken. */
	static class Got<T> extends ResponseCallback<T> {
		volatile T response;
		volatile String error;
		/**
		 * Counts every callback, whichever path it took; await and awaitError stop waiting once it
		 * is above zero.
		 */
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

		/**
		 * Waits for any callback and fails the test if an error path was taken; otherwise it
		 * returns the answer, which may itself be null.
		 */
		T await() throws Exception {
			waitFor("an answer", () -> calls > 0);
			assertNull(error);
			return response;
		}

		/**
		 * The mirror of await: it fails if an answer arrived, and otherwise returns "failure" or
		 * "network".
		 */
		String awaitError() throws Exception {
			waitFor("an answer", () -> calls > 0);
			assertNull(response);
			return error;
		}
	}

	/**
	 * Builds a US address whose name and contact fields are fixed; only the street, city, state
	 * and postal code vary.
	 */
	private static Address address(String line1, String city, String state, String postalCode) {
		return new Address("Jane", "Doe", line1, null, city, state, "US", postalCode, false, "2125550100", "jane@example.com");
	}

	@Test
	public void cacheAnswersARepeatedCallWithoutASecondRequest() throws Exception {
		Got<CountriesResponse> first = new Got<>();
		ApiClient.getAllCountries(activity, first);
		first.await();
		// Request count after the first call. The second call must leave this count unchanged and
		// still yield the four countries.
		int requests = ApiServer.getCurrent().getRequestCount("countries");
		Got<CountriesResponse> second = new Got<>();
		ApiClient.getAllCountries(activity, second);
		assertEquals(4, second.await().getCountries().size());
		assertEquals(requests, ApiServer.getCurrent().getRequestCount("countries"));
	}

	@Test
	public void convertCurrency() throws Exception {
		Got<ConvertedCurrencyResponse> converted = new Got<>();
		// Converts 10 USD to CAD. The test server's answer of 13.5 means a rate of 1.35 (10 × 1.35
		// = 13.5).
		ApiClient.convertCurrency("USD", "CAD", "10", activity, converted);
		assertEquals(13.5, converted.await().getPrice(), 0.001);
	}

	@Test
	public void batchOfThreeFinishesOnce() throws Exception {
		// finished[0] counts onFinish calls. finished[1] holds how many responses had arrived when
		// onFinish last ran.
		final int[] finished = {0, 0};
		final List<Object> got = new ArrayList<>();
		ApiRequestBatch batch = new ApiRequestBatch(activity) {
			@Override
			public void onFinish() {
				finished[0]++;
				finished[1] = got.size();
			}

			@Override
			public void onCancel() {
				fail("batch abandoned");
			}
		};
		// Each of these callbacks overrides onResponse to collect into got, so its own response
		// field stays null; that is why only error is checked at the end.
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
		// No callback has run before start, even though all three calls have been added to the
		// batch.
		assertTrue(got.isEmpty());
		batch.start();
		waitFor("batch finished", () -> finished[0] > 0);
		// The pause and the looper idle give any late or repeated onFinish a chance to run. A
		// count of one then means the batch finished exactly once, and only after all three
		// answers.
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
		// setUp resets the URL before the next test, so this change stays within this test.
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
		// Binding port 0 on loopback picks a free port. Closing the socket at once leaves a port
		// that refuses connections, which sends the call down the network-error path.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int closedPort = socket.getLocalPort();
		socket.close();
		PIO.getConfig().setApiUrl("http://127.0.0.1:" + closedPort + "/api/");
		Got<VersionResponse> version = new Got<>();
		// Unlike the other calls here, getVersion takes no activity.
		ApiClient.getVersion(version);
		assertEquals("network", version.awaitError());
	}
}

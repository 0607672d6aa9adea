/*
 * Wraps every API call in one pattern: ApiRequestFactory builds a RequestTask, then the caller's
 * BaseRequest callback gets a tag, the activity, the task, a response parser and, for
 * catalog-style calls, a slot in the shared static ProductCache. When a batch is passed, the
 * configured callback is queued on it; otherwise execute() is called at once. Country, currency
 * and language come from the activity, except in tryGetProductVariants, which reads them from the
 * app preferences. Calls without a batch parameter, or with a convenience overload, pass null and
 * so run immediately. clearRequests acts only on the shared cache.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Locale;

import print.io.ActivitySideMenu;
import print.io.beans.AutocompletePlace;
import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.Order;
import print.io.beans.productvariants.ShippingPricesRequest;
import print.io.beans.response.ConvertedCurrencyResponse;
import print.io.beans.response.CountriesResponse;
import print.io.beans.response.CurrenciesResponse;
import print.io.beans.response.OrderDetailsResponse;
import print.io.beans.response.PaymentValidationResponse;
import print.io.beans.response.PlaceOrderResponse;
import print.io.beans.response.PriceEstimateResponse;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.beans.response.ProductBuildOptionsResponse;
import print.io.beans.response.ProductVariantsResponse;
import print.io.beans.response.ProductsResponse;
import print.io.beans.response.ShipPriceEstimateResponse;
import print.io.beans.response.ShippingPricesResponse;
import print.io.beans.response.UserInfoResponse;
import print.io.beans.response.ValidateAddressResponse;
import print.io.beans.response.VersionResponse;

/**
 * Facade for the API requests: builds, configures and dispatches them.
 */
public class ApiClient {
	/**
	 * Tagged with this class; used to report requests that tryGetProductVariants declines to send.
	 */
	private static final TaggedLogger log = new TaggedLogger(ApiClient.class);

	/**
	 * Caches the results of certain requests based on its parameters.
	 */
	private static ProductCache cache = new ProductCache();

	/**
	 * Delegates to the factory, so callers can turn a relative path into a full API URL without
	 * depending on the factory class.
	 */
	public static String buildUrl(String relativeUrl) {
		return ApiRequestFactory.buildUrl(relativeUrl);
	}

	/**
	 * Unlike the other calls here, the suggestions are returned directly instead of through a
	 * callback, so the result is ready when the call returns.
	 */
	public static List<AutocompletePlace> searchPlaces(String countryCode, String input) {
		return ApiRequestFactory.searchPlaces(countryCode, input);
	}

	/**
	 * Only invalidates the shared ProductCache; requests already executing or queued in a batch
	 * are not touched here.
	 */
	public static void clearRequests() {
		cache.invalidate();
	}

	/**
	 * Finds a request by style code and tag and releases it through ViewUtils without raising
	 * errors; the tag must be the exact string given to setTag, for example "getProductVariants".
	 */
	public static void cancelRequest(final int styleCode, final String tag) {
		ViewUtils.releaseQuietly(ApiRequestFactory.findRequest(styleCode, tag));
	}

	/**
	 * Signs the email up, in the background and without a callback, for news of the coming-soon
	 * product.
	 */
	public static void notifyWhenAvailable(int productId, String email) {
		ViewUtils.startThread(ApiRequestFactory.comingSoon(productId, email));
	}

	/**
	 * Takes the country code, currency code and getLanguage2 value from the activity, so the
	 * activity must have a country and currency set before this is called.
	 */
	private static void executeProductVariants(int styleCode, ApiRequestBatch batch, ActivitySideMenu activity, String tag, BaseRequest<ProductVariantsResponse> callback) {
		RequestTask task = ApiRequestFactory.productVariants(styleCode, activity.getCountry().getCode(), activity.getCurrency().getCode(), activity.getLanguage2(), callback);
		sendRequest(task, styleCode, batch, activity, tag, callback);
	}

	/**
	 * Uses the same tag as tryGetProductVariants, so cancelRequest with "getProductVariants"
	 * matches a request from either entry point.
	 */
	public static void getProductVariants(int styleCode, ApiRequestBatch batch, ActivitySideMenu activity, BaseRequest<ProductVariantsResponse> callback) {
		executeProductVariants(styleCode, batch, activity, "getProductVariants", callback);
	}

	/**
	 * Shared by both variant paths; activity is null when tryGetProductVariants calls it. The
	 * parser and cache slot are both keyed by styleCode, so each style is parsed and cached on its
	 * own. Despite the general name, it only takes ProductVariantsResponse callbacks.
	 */
	private static void sendRequest(RequestTask task, int styleCode, ApiRequestBatch batch, ActivitySideMenu activity, String tag, BaseRequest<ProductVariantsResponse> callback) {
		callback.setTag(tag);
		callback.setActivity(activity);
		callback.setTask(task);
		callback.setDeserializer(new ResponseParsers.ProductVariantsParser(styleCode));
		callback.setCache(cache.productVariants(styleCode));
		// A batched callback is only configured here; running it is left to the batch.
		if (batch != null)
			batch.addRequest(callback);
		else
			callback.execute();
	}

	/**
	 * Overload without a batch, so the conversion is sent immediately.
	 */
	public static void convertCurrency(String from, String to, String amount,
									   ActivitySideMenu activity,
									   BaseRequest<ConvertedCurrencyResponse> callback) {
		convertCurrency(from, to, amount, null, activity, callback);
	}

	public static void convertCurrency(String from, String to, String amount,
									   ApiRequestBatch batch, ActivitySideMenu activity,
									   BaseRequest<ConvertedCurrencyResponse> callback) {
		RequestTask task = ApiRequestFactory.convertCurrency(from, to, amount, callback);
		callback.setTag("convertCurrency");
		callback.setActivity(activity);
		callback.setTask(task);
		// No cache is set, so every conversion goes through the task rather than a stored result.
		callback.setDeserializer(ResponseParsers.convertedCurrency);
		if (batch != null)
			batch.addRequest(callback);
		else
			callback.execute();
	}

	/**
	 * There is no batch overload and no cache: validation is always sent immediately.
	 */
	public static void getPaymentValidation(String orderId, String paymentId,
											ActivitySideMenu activity,
											BaseRequest<PaymentValidationResponse> callback) {
		RequestTask task = ApiRequestFactory.paymentValidation(orderId, paymentId, callback);
		callback.setTag("getPaymentValidation");
		callback.setActivity(activity);
		callback.setTask(task);
		callback.setDeserializer(ResponseParsers.paymentValidation);
		callback.execute();
	}

	public static void getProductBuildInfo(String build,
										   ActivitySideMenu activity,
										   BaseRequest<ProductBuildInfoResponse> callback) {
		getProductBuildInfo(build, (ApiRequestBatch) null, activity, callback);
	}

	public static void getProductBuildInfo(String build, ApiRequestBatch batch,
										   ActivitySideMenu activity,
										   BaseRequest<ProductBuildInfoResponse> callback) {
		RequestTask task = ApiRequestFactory.productBuildInfo(build, activity.getLanguage2(), callback);
		callback.setTag("getProductBuildInfo");
		callback.setActivity(activity);
		callback.setTask(task);
		callback.setDeserializer(ResponseParsers.productBuildInfo);
		// The cache slot is keyed by the build string, so different builds keep separate results.
		callback.setCache(cache.productBuildInfo(build));
		if (batch != null)
			batch.addRequest(callback);
		else
			callback.execute();
	}

	/**
	 * The build options (layouts) of a product, for screens that start from the product rather
	 * than from one of its SKUs.
	 */
	public static void getProductBuildOptions(int productId, ApiRequestBatch batch,
											  ActivitySideMenu activity,
											  BaseRequest<ProductBuildOptionsResponse> callback) {
		// Unlike getProductBuildInfo, no cache slot is attached here.
		RequestTask task = ApiRequestFactory.productBuildOptions(productId, activity.getLanguage2(), callback);
		callback.setTag("getProductBuildOptions");
		callback.setActivity(activity);
		callback.setTask(task);
		callback.setDeserializer(ResponseParsers.productBuildOptions);
		if (batch != null)
			batch.addRequest(callback);
		else
			callback.execute();
	}

	public static void getVersion(BaseRequest<VersionResponse> callback) {
		RequestTask task = ApiRequestFactory.version(callback);
		callback.setTag("getVersion");
		// No activity is attached, because the version check is independent of any screen.
		callback.setActivity((ActivitySideMenu) null);
		callback.setTask(task);
		callback.setDeserializer(ResponseParsers.version);
		callback.execute();
	}

	/**
	 * Overload without a batch, so the product list is requested immediately.
	 */
	public static void getAllProducts(ActivitySideMenu activity, BaseRequest<ProductsResponse> callback) {
		getAllProducts((ApiRequestBatch) null, activity, callback);
	}

	/**
	 * Always sent immediately and never cached, since the result depends on the given address.
	 */
	public static void validateAddress(Address address, ActivitySideMenu activity, BaseRequest<ValidateAddressResponse> callback) {
		RequestTask task = ApiRequestFactory.validateAddress(address, callback);
		callback.setTag("validateAddress");
		callback.setActivity(activity);
		callback.setTask(task);
		callback.setDeserializer(ResponseParsers.validateAddress);
		callback.execute();
	}

	public static void getPriceEstimate(Order order, ActivitySideMenu activity, BaseRequest<PriceEstimateResponse> callback) {
		RequestTask task = ApiRequestFactory.priceEstimate(order, callback);
		// The tag is "priceEstimate", not the method name, so cancelRequest must be given that
		// exact string.
		callback.setTag("priceEstimate");
		callback.setActivity(activity);
		callback.setTask(task);
		callback.setDeserializer(ResponseParsers.priceEstimate);
		callback.execute();
	}

	/**
	 * No cache, because the prices depend on the contents of the request object.
	 */
	public static void getShippingPrices(ShippingPricesRequest request, ApiRequestBatch batch,
										 ActivitySideMenu activity,
										 BaseRequest<ShippingPricesResponse> callback) {
		RequestTask task = ApiRequestFactory.shippingPrices(request, callback);
		callback.setTag("getShippingPrices");
		callback.setActivity(activity);
		callback.setTask(task);
		callback.setDeserializer(ResponseParsers.shippingPrices);
		if (batch != null)
			batch.addRequest(callback);
		else
			callback.execute();
	}

	public static void getAllProducts(ApiRequestBatch batch, ActivitySideMenu activity, BaseRequest<ProductsResponse> callback) {
		// The query uses the activity's country, currency and language, but cache.allProducts()
		// takes no key, so a single cache slot serves every combination.
		RequestTask task = ApiRequestFactory.allProducts(activity.getCountry().getCode(), activity.getCurrency().getCode(), activity.getLanguage2(), callback);
		callback.setTag("getAllProducts");
		callback.setActivity(activity);
		callback.setTask(task);
		callback.setDeserializer(ResponseParsers.allProducts);
		callback.setCache(cache.allProducts());
		if (batch != null)
			batch.addRequest(callback);
		else
			callback.execute();
	}

	/**
	 * Entry point for callers without an activity. Country and currency are stored as JSON under
	 * "COUNTRY" and "CURRENCY"; if fromJson yields null for either, nothing is sent, the skip is
	 * logged and false is returned. On true, the request was either queued on the batch or
	 * executed.
	 */
	public static boolean tryGetProductVariants(Context context, int styleCode, ApiRequestBatch batch,
												ResponseCallback<ProductVariantsResponse> callback) {
		SharedPreferences prefs = ViewUtils.getAppPreferences(context);
		Country country = Country.fromJson(prefs.getString("COUNTRY", ""));
		Currency currency = Currency.fromJson(prefs.getString("CURRENCY", ""));
		if (country == null || currency == null) {
			log.info("Handler [" + "getProductVariants" + "] will not be executed as country or currency are not set.");
			return false;
		}
		// When no language is stored, the device locale's language is used.
		String language2 = prefs.getString("LANGUAGE", Locale.getDefault().getLanguage());
		RequestTask task = ApiRequestFactory.productVariants(styleCode, country.getCode(), currency.getCode(), language2, callback);
		// Passes a null activity, so the callback must work without one.
		sendRequest(task, styleCode, batch, null, "getProductVariants", callback);
		return true;
	}

	/**
	 * Follows the same steps as the variants path, with the ship-estimate parser and a cache slot
	 * keyed by styleCode.
	 */
	private static void executeShipPriceEstimate(int styleCode, ApiRequestBatch batch, ActivitySideMenu activity, String tag, BaseRequest<ShipPriceEstimateResponse> callback) {
		RequestTask task = ApiRequestFactory.shipPriceEstimate(styleCode, activity.getCountry().getCode(), activity.getCurrency().getCode(), activity.getLanguage2(), callback);
		callback.setTag(tag);
		callback.setActivity(activity);
		callback.setTask(task);
		callback.setDeserializer(ResponseParsers.shipPriceEstimate);
		callback.setCache(cache.shipPriceEstimate(styleCode));
		if (batch != null)
			batch.addRequest(callback);
		else
			callback.execute();
	}

	public static void getShipPriceEstimate(int styleCode, ApiRequestBatch batch, ActivitySideMenu activity,
											BaseRequest<ShipPriceEstimateResponse> callback) {
		executeShipPriceEstimate(styleCode, batch, activity, "getShipPriceEstimate", callback);
	}

	public static void getOrderDetails(String orderId, ActivitySideMenu activity, BaseRequest<OrderDetailsResponse> callback) {
		getOrderDetails(orderId, (ApiRequestBatch) null, activity, callback);
	}

	public static void getOrderDetails(String orderId, ApiRequestBatch batch, ActivitySideMenu activity,
									   BaseRequest<OrderDetailsResponse> callback) {
		// Order details are never cached, so each call reflects the current order state.
		RequestTask task = ApiRequestFactory.orderDetails(orderId, callback);
		callback.setTag("getOrderDetails");
		callback.setActivity(activity);
		callback.setTask(task);
		callback.setDeserializer(ResponseParsers.orderDetails);
		if (batch != null)
			batch.addRequest(callback);
		else
			callback.execute();
	}

	public static void getAllCountries(ActivitySideMenu activity, BaseRequest<CountriesResponse> callback) {
		getAllCountries((ApiRequestBatch) null, activity, callback);
	}

	/**
	 * Placing an order has no batch or cache path; it is always executed immediately.
	 */
	public static void placeOrder(Order order, ActivitySideMenu activity, BaseRequest<PlaceOrderResponse> callback) {
		RequestTask task = ApiRequestFactory.placeOrder(order, callback);
		callback.setTag("placeOrder");
		callback.setActivity(activity);
		callback.setTask(task);
		callback.setDeserializer(ResponseParsers.placeOrder);
		callback.execute();
	}

	public static void getAllCurrencies(ApiRequestBatch batch, ActivitySideMenu activity, BaseRequest<CurrenciesResponse> callback) {
		RequestTask task = ApiRequestFactory.allCurrencies(activity.getLanguage2(), callback);
		callback.setTag("getAllCurrencies");
		callback.setActivity(activity);
		callback.setTask(task);
		callback.setDeserializer(ResponseParsers.allCurrencies);
		// As with countries and user info, the cache slot takes no key, although the request
		// depends on the language.
		callback.setCache(cache.allCurrencies());
		if (batch != null)
			batch.addRequest(callback);
		else
			callback.execute();
	}

	/**
	 * The callback type is the beans Address, not the productvariants Address imported above, so
	 * it is written fully qualified.
	 */
	public static void getGooglePlacesDetails(String placeId, ActivitySideMenu activity, BaseRequest<print.io.beans.Address> callback) {
		RequestTask task = ApiRequestFactory.googlePlacesDetails(placeId, callback);
		callback.setTag("getGooglePlacesDetails");
		callback.setActivity(activity);
		callback.setTask(task);
		callback.setDeserializer(ResponseParsers.googlePlacesDetails);
		callback.execute();
	}

	public static void getAllCountries(ApiRequestBatch batch, ActivitySideMenu activity, BaseRequest<CountriesResponse> callback) {
		RequestTask task = ApiRequestFactory.allCountries(activity.getLanguage2(), callback);
		callback.setTag("getAllCountries");
		callback.setActivity(activity);
		callback.setTask(task);
		callback.setDeserializer(ResponseParsers.allCountries);
		// Same keyless cache pattern as getAllCurrencies, with the country list parser.
		callback.setCache(cache.allCountries());
		if (batch != null)
			batch.addRequest(callback);
		else
			callback.execute();
	}

	public static void getUserInfo(ApiRequestBatch batch, ActivitySideMenu activity, BaseRequest<UserInfoResponse> callback) {
		RequestTask task = ApiRequestFactory.userInfo(activity.getLanguage2(), callback);
		callback.setTag("getUserInfo");
		callback.setActivity(activity);
		callback.setTask(task);
		callback.setDeserializer(ResponseParsers.userInfo);
		callback.setCache(cache.userInfo());
		if (batch != null)
			batch.addRequest(callback);
		else
			callback.execute();
	}
}

/*
 * Turns every API call into an ApiRequest wrapped in a RequestTask, keeping the task in a shared
 * pending list until finished removes it. buildUrl supplies the base URL and recipe id, url
 * appends name/value pairs, and get and post choose the method: GET calls pass their parameters in
 * the query, POST calls send an object's JSON as the body. The pending list lets a screen find an
 * outstanding task by product id and callback tag. searchPlaces is the odd one out: it sends its
 * request on the spot and parses the answer instead of returning a task.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import print.io.PIO;
import print.io.PIOConfig;
import print.io.beans.AutocompletePlace;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.Order;
import print.io.beans.productvariants.ShippingPricesRequest;

/**
 * Builds the request of every API call against the server set by PIOConfig's apiUrl. Each URL
 * carries the recipe id as its first query parameter, so further parameters are appended with
 * "&".
 */
public class ApiRequestFactory {
	private static final TaggedLogger log = new TaggedLogger(ApiRequestFactory.class);

	/**
	 * Where the stand-in API server listens when run on its own; used when no apiUrl is set.
	 */
	private static final String DEFAULT_API_URL = "http://127.0.0.1:8089/api/";

	/**
	 * Reads the config on each call, so a changed apiUrl or recipe id applies to the next request.
	 */
	public static String buildUrl(String relativeUrl) {
		PIOConfig config = PIO.getConfig();
		String base = config == null ? null : config.getApiUrl();
		if (StringUtils.isEmpty(base)) {
			// A null config or an empty apiUrl both fall back to the default.
			base = DEFAULT_API_URL;
		}
		// Example: a base ending in /api becomes /api/, so products joins as /api/products rather
		// than /apiproducts.
		if (!base.endsWith("/")) {
			base += "/";
		}
		String recipeId = config == null ? null : config.getRecipeID();
		// A missing recipe id still writes recipeId= with an empty value, which keeps later
		// parameters after an ampersand valid.
		return base + relativeUrl + "?recipeId=" + encode(recipeId);
	}

	private static String encode(Object value) {
		// Null becomes the empty string, so a null parameter is sent as name= rather than left
		// out.
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The built URL with the given name/value pairs appended.
	 */
	private static String url(String relativeUrl, Object... params) {
		StringBuilder url = new StringBuilder(buildUrl(relativeUrl));
		// Pairs are read two at a time; an odd last element has no partner and is dropped. Names
		// are appended unencoded, values encoded. Example: (countries, languageCode, en) gives the
		// buildUrl result plus &languageCode=en.
		for (int i = 0; i + 1 < params.length; i += 2) {
			url.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
		}
		return url.toString();
	}

	private static RequestTask get(BaseRequest<?> callback, int productId, String relativeUrl, Object... params) {
		return track(new RequestTask(new ApiRequest(ApiRequest.Method.GET, url(relativeUrl, params), null), callback, productId));
	}

	private static RequestTask post(BaseRequest<?> callback, String relativeUrl, String body) {
		// POST tasks carry product id 0, so findRequest can reach them only with product id 0.
		return track(new RequestTask(new ApiRequest(ApiRequest.Method.POST, buildUrl(relativeUrl), body), callback, 0));
	}

	/**
	 * Requests made and not yet answered, so that a screen can cancel one by product and tag.
	 */
	private static final List<RequestTask> pending = new ArrayList<RequestTask>();

	/**
	 * Every task from get and post passes here, so each is listed before the caller receives it.
	 */
	private static RequestTask track(RequestTask task) {
		synchronized (pending) {
			pending.add(task);
		}
		return task;
	}

	/**
	 * Package-private and the only removal; a task never passed here stays listed and findable.
	 */
	static void finished(RequestTask task) {
		synchronized (pending) {
			pending.remove(task);
		}
	}

	/**
	 * The pending request for the product whose callback carries the tag, or null.
	 */
	public static RequestTask findRequest(int productId, String tag) {
		synchronized (pending) {
			for (RequestTask task : pending) {
				// The first match in order of creation wins; tasks without a callback, such as
				// comingSoon's, are never matched.
				if (task.getProductId() == productId && task.getCallback() != null && tag.equals(task.getCallback().tag)) {
					return task;
				}
			}
		}
		return null;
	}

	/**
	 * The request that signs the email up for news of the coming-soon product; it has no
	 * callback.
	 */
	public static RequestTask comingSoon(int productId, String email) {
		// productId serves both as the task key and as a query parameter.
		return get(null, productId, "comingsoon", "productId", productId, "email", email);
	}

	/**
	 * Place suggestions for what was typed, in the given country. Runs on the calling thread; an
	 * unanswered or unreadable request gives an empty list.
	 */
	public static List<AutocompletePlace> searchPlaces(String countryCode, String input) {
		// This call bypasses track, so it never appears in pending and cannot be found by
		// findRequest.
		HttpRequests.HttpResult result = HttpRequests.httpGet(url("places/autocomplete", "countryCode", countryCode, "input", input));
		if (result.connected && result.successful) {
			try {
				return ResponseParsers.autocompletePlaces.deserialize(result.body);
			} catch (Exception e) {
				// Parse failures are logged at info level only, and the caller sees no error.
				log.info("Unreadable place suggestions: " + e);
			}
		}
		return new ArrayList<AutocompletePlace>();
	}

	public static RequestTask googlePlacesDetails(String placeReference, BaseRequest<?> callback) {
		return get(callback, 0, "places/details", "reference", placeReference);
	}

	public static RequestTask allProducts(String countryCode, String currencyCode, String language2, BaseRequest<?> callback) {
		return get(callback, 0, "products", "countryCode", countryCode, "currencyCode", currencyCode, "languageCode", language2);
	}

	public static RequestTask productVariants(int productId, String countryCode, String currencyCode, String language2, BaseRequest<?> callback) {
		// Keyed by productId, so a screen can find this request with findRequest and the
		// callback's tag.
		return get(callback, productId, "productvariants", "productId", productId, "countryCode", countryCode,
				"currencyCode", currencyCode, "languageCode", language2);
	}

	public static RequestTask shipPriceEstimate(int productId, String countryCode, String currencyCode, String language2, BaseRequest<?> callback) {
		return get(callback, productId, "shippriceestimate", "productId", productId, "countryCode", countryCode,
				"currencyCode", currencyCode, "languageCode", language2);
	}

	public static RequestTask productBuildInfo(String sku, String language2, BaseRequest<?> callback) {
		return get(callback, 0, "productbuildinfo", "sku", sku, "languageCode", language2);
	}

	public static RequestTask productBuildOptions(int productId, String language2, BaseRequest<?> callback) {
		return get(callback, productId, "productbuildoptions", "productId", productId, "languageCode", language2);
	}

	public static RequestTask allCountries(String language2, BaseRequest<?> callback) {
		return get(callback, 0, "countries", "languageCode", language2);
	}

	public static RequestTask allCurrencies(String language2, BaseRequest<?> callback) {
		return get(callback, 0, "currencies", "languageCode", language2);
	}

	public static RequestTask userInfo(String language2, BaseRequest<?> callback) {
		return get(callback, 0, "userinfo", "languageCode", language2);
	}

	public static RequestTask convertCurrency(String from, String to, String amount, BaseRequest<?> callback) {
		return get(callback, 0, "convertcurrency", "from", from, "to", to, "amount", amount);
	}

	public static RequestTask paymentValidation(String orderId, String paymentId, BaseRequest<?> callback) {
		return get(callback, 0, "paymentvalidation", "orderId", orderId, "paymentId", paymentId);
	}

	public static RequestTask orderDetails(String orderId, BaseRequest<?> callback) {
		return get(callback, 0, "orderdetails", "orderId", orderId);
	}

	public static RequestTask version(BaseRequest<?> callback) {
		return get(callback, 0, "version");
	}

	public static RequestTask validateAddress(Address address, BaseRequest<?> callback) {
		// The address's JSON goes as the body; the URL carries only the recipe id.
		return post(callback, "validateaddress", address.toJson().toString());
	}

	public static RequestTask priceEstimate(Order order, BaseRequest<?> callback) {
		return post(callback, "priceestimate", order.toJson().toString());
	}

	public static RequestTask shippingPrices(ShippingPricesRequest request, BaseRequest<?> callback) {
		return post(callback, "shippingprices", request.toJson().toString());
	}

	public static RequestTask placeOrder(Order order, BaseRequest<?> callback) {
		return post(callback, "orders", order.toJson().toString());
	}
}

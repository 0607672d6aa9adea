// Stand-in for the SDK's own backend API server, which can't be had here: a small HTTP server on
// 127.0.0.1 answering every call ApiRequestFactory builds (and the photo-service login call), in
// the JSON the response beans read. Its answers are computed from the request and from the
// catalogue data file shipped beside it (standin/catalogue.json on the class path): products with
// their variants priced per currency, countries and currencies, shipping per country and item,
// coupons, address validation, orders stored in memory and looked up by id (card orders declined
// unless a test's own call lets it take cards), place search.
// Run on its own: java -cp <classes:gson> standin.ApiServer [port]  (default port 8089).
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ApiServer implements HttpHandler {

	/** The path every call is under; the base URL handed out ends with it. */
	private static final String ROOT = "/api/";
	/** Requests under this path are answered with a server error (for error-path checks). */
	private static final String FAIL_PATH = "fail/";

	private static final int DEFAULT_PORT = 8089;

	private static ApiServer current;

	private final HttpServer server;
	private final JsonObject catalogue;
	private final String baseUrl;
	private final Map<String, JsonObject> orders = new ConcurrentHashMap<String, JsonObject>();
	private final AtomicInteger nextOrderId = new AtomicInteger(100001);
	private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<String, AtomicInteger>();
	private final List<String> comingSoonSubscriptions = new CopyOnWriteArrayList<String>();
	private final Map<String, String> lastQueries = new ConcurrentHashMap<String, String>();
	/** Card payments are billing: declined unless a test's own call lets this server take them. */
	private volatile boolean acceptingCardPayments;

	private ApiServer(int port) throws IOException {
		catalogue = loadCatalogue();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(ROOT, this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
	}

	/**
	 * Starts a server on the given port (0: a free one) and returns its base URL, the value for
	 * PIOConfig's apiUrl.
	 */
	public static synchronized String start(int port) {
		try {
			current = new ApiServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("The stand-in API server could not start", e);
		}
		return current.baseUrl;
	}

	/** The server started last, or null. */
	public static synchronized ApiServer getCurrent() {
		return current;
	}

	public static synchronized void stop() {
		if (current != null) {
			current.server.stop(0);
			current = null;
		}
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/** How many requests reached the given call (its path under the base URL, e.g. "countries"). */
	public int getRequestCount(String call) {
		AtomicInteger count = requestCounts.get(call);
		return count == null ? 0 : count.get();
	}

	/** The raw query of the last request to the given call ("" when it had none). */
	public String getLastQuery(String call) {
		return lastQueries.get(call);
	}

	/** The coming-soon sign-ups received, as "productId:email". */
	public List<String> getComingSoonSubscriptions() {
		return comingSoonSubscriptions;
	}

	/** Lets this server take card payments; only a test's own call does this. */
	public void acceptCardPayments() {
		acceptingCardPayments = true;
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		System.out.println("Stand-in API server listening: " + start(port));
	}

	private static JsonObject loadCatalogue() throws IOException {
		InputStream in = ApiServer.class.getResourceAsStream("catalogue.json");
		if (in == null) {
			throw new IOException("standin/catalogue.json is not on the class path");
		}
		try {
			return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} finally {
			in.close();
		}
	}

	// ---------------------------------------------------------------- dispatch

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String call = exchange.getRequestURI().getPath().substring(ROOT.length());
			AtomicInteger count = requestCounts.get(call);
			if (count == null) {
				requestCounts.putIfAbsent(call, new AtomicInteger());
				count = requestCounts.get(call);
			}
			count.incrementAndGet();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			lastQueries.put(call, rawQuery == null ? "" : rawQuery);

			if (call.startsWith("img/")) {
				sendImage(exchange, call);
				return;
			}
			if (call.startsWith(FAIL_PATH)) {
				send(exchange, 500, error(500, "Internal server error"));
				return;
			}
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String body = readBody(exchange.getRequestBody());
			JsonObject answer = answer(call, query, body);
			if (answer == null) {
				send(exchange, 404, error(404, "Unknown call: " + call));
			} else {
				send(exchange, 200, answer);
			}
		} catch (RuntimeException e) {
			send(exchange, 500, error(500, String.valueOf(e)));
		} finally {
			exchange.close();
		}
	}

	private JsonObject answer(String call, Map<String, String> query, String body) {
		String currency = query.get("currencyCode");
		if ("products".equals(call)) {
			return products(currency);
		} else if ("productvariants".equals(call)) {
			return productVariants(intParam(query, "productId"), currency);
		} else if ("shippriceestimate".equals(call)) {
			return shipPriceEstimate(intParam(query, "productId"), query.get("countryCode"), currency);
		} else if ("productbuildinfo".equals(call)) {
			return productBuildInfo(query.get("sku"));
		} else if ("productbuildoptions".equals(call)) {
			return productBuildOptions(intParam(query, "productId"));
		} else if ("countries".equals(call)) {
			return countries();
		} else if ("currencies".equals(call)) {
			return currencies();
		} else if ("userinfo".equals(call)) {
			JsonObject result = ok();
			copyAll(catalogue.getAsJsonObject("UserInfo"), result);
			return result;
		} else if ("shippingprices".equals(call)) {
			return shippingPrices(parse(body));
		} else if ("priceestimate".equals(call)) {
			return priceEstimate(parse(body));
		} else if ("orders".equals(call)) {
			return placeOrder(parse(body));
		} else if ("orderdetails".equals(call)) {
			return orderDetails(query.get("orderId"));
		} else if ("paymentvalidation".equals(call)) {
			return paymentValidation(query.get("orderId"), query.get("paymentId"));
		} else if ("convertcurrency".equals(call)) {
			return convertCurrency(query.get("from"), query.get("to"), query.get("amount"));
		} else if ("validateaddress".equals(call)) {
			return validateAddress(parse(body));
		} else if ("version".equals(call)) {
			JsonObject result = ok();
			result.addProperty("Version", catalogue.get("Version").getAsString());
			return result;
		} else if ("places/autocomplete".equals(call)) {
			return placesAutocomplete(query.get("countryCode"), query.get("input"));
		} else if ("places/details".equals(call)) {
			return placeDetails(query.get("reference"));
		} else if ("comingsoon".equals(call)) {
			return comingSoon(intParam(query, "productId"), query.get("email"));
		} else if ("photobucketv2".equals(call)) {
			return error(404, "No Photobucket account with this user name and password.");
		}
		return null;
	}

	// ---------------------------------------------------------------- products

	private JsonObject findProduct(int productId) {
		for (JsonElement element : catalogue.getAsJsonArray("Products")) {
			JsonObject product = element.getAsJsonObject();
			if (product.get("Id").getAsInt() == productId) {
				return product;
			}
		}
		return null;
	}

	/** The product holding the SKU and the SKU's variant, as {product, variant}, or null. */
	private JsonObject[] findVariant(String sku) {
		if (sku == null) {
			return null;
		}
		for (JsonElement element : catalogue.getAsJsonArray("Products")) {
			JsonObject product = element.getAsJsonObject();
			for (JsonElement variant : product.getAsJsonArray("Variants")) {
				if (sku.equalsIgnoreCase(variant.getAsJsonObject().get("Sku").getAsString())) {
					return new JsonObject[] { product, variant.getAsJsonObject() };
				}
			}
		}
		return null;
	}

	private JsonObject products(String currency) {
		JsonArray products = new JsonArray();
		for (JsonElement element : catalogue.getAsJsonArray("Products")) {
			JsonObject product = element.getAsJsonObject();
			JsonObject result = new JsonObject();
			for (Map.Entry<String, JsonElement> entry : product.entrySet()) {
				String key = entry.getKey();
				if ("Variants".equals(key) || "BuildOptions".equals(key) || "EstShipDays".equals(key)) {
					continue;
				}
				if ("Price".equals(key) || "RetailPrice".equals(key)) {
					result.add(key, price(entry.getValue().getAsDouble(), currency));
				} else {
					result.add(key, withImageUrls(entry.getValue().deepCopy()));
				}
			}
			products.add(result);
		}
		JsonObject answer = ok();
		answer.add("Products", products);
		return answer;
	}

	private JsonObject productVariants(int productId, String currency) {
		JsonObject product = findProduct(productId);
		if (product == null) {
			return error(1, "Unknown product " + productId);
		}
		JsonArray variants = new JsonArray();
		for (JsonElement element : product.getAsJsonArray("Variants")) {
			JsonObject variant = element.getAsJsonObject().deepCopy();
			double usd = variant.get("Price").getAsDouble();
			variant.add("Price", price(usd, currency));
			variant.addProperty("BasePrice", convert(usd, currency));
			variants.add(variant);
		}
		JsonObject answer = ok();
		answer.add("ProductVariants", variants);
		return answer;
	}

	private JsonObject shipPriceEstimate(int productId, String countryCode, String currency) {
		JsonObject product = findProduct(productId);
		JsonObject country = findCountry(countryCode);
		if (product == null || country == null) {
			return error(1, "No shipping estimate for product " + productId + " to " + countryCode);
		}
		JsonObject cheapest = null;
		for (JsonElement element : country.getAsJsonArray("ShipOptions")) {
			JsonObject option = element.getAsJsonObject();
			if (cheapest == null || option.get("Price").getAsDouble() < cheapest.get("Price").getAsDouble()) {
				cheapest = option;
			}
		}
		JsonObject answer = ok();
		answer.addProperty("EstShipDays", cheapest.get("Days").getAsString());
		answer.add("MinPrice", price(cheapest.get("Price").getAsDouble(), currency));
		return answer;
	}

	private JsonObject productBuildInfo(String sku) {
		JsonObject[] found = findVariant(sku);
		if (found == null) {
			return error(1, "Unknown SKU " + sku);
		}
		JsonObject answer = ok();
		answer.add("Options", withImageUrls(found[0].getAsJsonArray("BuildOptions").deepCopy()));
		answer.addProperty("CostBeforeCollectionOfferDiscount", found[1].get("Price").getAsDouble());
		return answer;
	}

	private JsonObject productBuildOptions(int productId) {
		JsonObject product = findProduct(productId);
		if (product == null) {
			return error(1, "Unknown product " + productId);
		}
		JsonObject answer = ok();
		answer.add("Options", withImageUrls(product.getAsJsonArray("BuildOptions").deepCopy()));
		return answer;
	}

	/** Signs an email up for news of a coming-soon product. */
	private JsonObject comingSoon(int productId, String email) {
		JsonObject product = findProduct(productId);
		if (product == null || email == null || !email.contains("@")) {
			return error(5, "Can't sign " + email + " up for product " + productId);
		}
		comingSoonSubscriptions.add(productId + ":" + email);
		return ok();
	}

	// ---------------------------------------------------------------- countries and currencies

	private JsonObject findCurrency(String code) {
		for (JsonElement element : catalogue.getAsJsonArray("Currencies")) {
			JsonObject currency = element.getAsJsonObject();
			if (currency.get("Code").getAsString().equalsIgnoreCase(code)) {
				return currency;
			}
		}
		return null;
	}

	private JsonObject findCountry(String code) {
		for (JsonElement element : catalogue.getAsJsonArray("Countries")) {
			JsonObject country = element.getAsJsonObject();
			if (country.get("Code").getAsString().equalsIgnoreCase(code)) {
				return country;
			}
		}
		return null;
	}

	private JsonObject currencyJson(JsonObject currency) {
		JsonObject result = new JsonObject();
		result.add("Code", currency.get("Code"));
		result.add("Name", currency.get("Name"));
		result.add("Format", currency.get("Format"));
		return result;
	}

	private JsonObject countries() {
		JsonArray countries = new JsonArray();
		for (JsonElement element : catalogue.getAsJsonArray("Countries")) {
			JsonObject country = element.getAsJsonObject();
			JsonObject result = new JsonObject();
			result.add("Code", country.get("Code"));
			result.add("Name", country.get("Name"));
			result.addProperty("FlagUrl", baseUrl + country.get("FlagUrl").getAsString());
			result.add("Currency", currencyJson(findCurrency(country.get("CurrencyCode").getAsString())));
			countries.add(result);
		}
		JsonObject answer = ok();
		answer.add("Countries", countries);
		return answer;
	}

	private JsonObject currencies() {
		JsonArray currencies = new JsonArray();
		for (JsonElement element : catalogue.getAsJsonArray("Currencies")) {
			currencies.add(currencyJson(element.getAsJsonObject()));
		}
		JsonObject answer = ok();
		answer.add("Currencies", currencies);
		return answer;
	}

	/** A USD amount in the given currency (USD when unknown), rounded to cents. */
	private double convert(double usd, String currencyCode) {
		JsonObject currency = findCurrency(currencyCode);
		double rate = currency == null ? 1 : currency.get("Rate").getAsDouble();
		return round(usd * rate);
	}

	private static double round(double amount) {
		return new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/** A price as the beans read it: amount, formatted amount, currency format and code. */
	private JsonObject price(double usd, String currencyCode) {
		return priceIn(convert(usd, currencyCode), currencyCode);
	}

	private JsonObject priceIn(double amount, String currencyCode) {
		JsonObject currency = findCurrency(currencyCode);
		if (currency == null) {
			currency = findCurrency("USD");
		}
		String format = currency.get("Format").getAsString();
		JsonObject result = new JsonObject();
		result.addProperty("Price", round(amount));
		result.addProperty("FormattedPrice", format.replace("{1}", String.format(Locale.US, "%.2f", round(amount))));
		result.addProperty("CurrencyFormat", format);
		result.addProperty("CurrencyCode", currency.get("Code").getAsString());
		return result;
	}

	private JsonObject convertCurrency(String from, String to, String amount) {
		JsonObject fromCurrency = findCurrency(from);
		JsonObject toCurrency = findCurrency(to);
		if (fromCurrency == null || toCurrency == null || amount == null) {
			return error(1, "Can't convert " + amount + " " + from + " to " + to);
		}
		double value = Double.parseDouble(amount);
		double converted = value / fromCurrency.get("Rate").getAsDouble() * toCurrency.get("Rate").getAsDouble();
		JsonObject answer = ok();
		answer.addProperty("Price", round(converted));
		return answer;
	}

	// ---------------------------------------------------------------- shipping and prices

	/**
	 * The shipments of a list of {SKU, Quantity} items: one per product, each with the country's
	 * shipping options priced for its item count, as {"SKUs", "ShipOptions", "Quantity"}.
	 */
	private JsonArray shipments(JsonArray items, String countryCode, String currency) {
		JsonObject country = findCountry(countryCode);
		if (country == null) {
			country = findCountry("US");
		}
		Map<Integer, JsonObject> byProduct = new LinkedHashMap<Integer, JsonObject>();
		for (JsonElement element : items) {
			JsonObject item = element.getAsJsonObject();
			String sku = string(item, "SKU");
			JsonObject[] found = findVariant(sku);
			int productId = found == null ? 0 : found[0].get("Id").getAsInt();
			JsonObject shipment = byProduct.get(productId);
			if (shipment == null) {
				shipment = new JsonObject();
				shipment.add("SKUs", new JsonArray());
				shipment.addProperty("Quantity", 0);
				byProduct.put(productId, shipment);
			}
			shipment.getAsJsonArray("SKUs").add(sku);
			int quantity = item.has("Quantity") ? Math.max(1, item.get("Quantity").getAsInt()) : 1;
			shipment.addProperty("Quantity", shipment.get("Quantity").getAsInt() + quantity);
		}
		JsonArray result = new JsonArray();
		for (JsonObject shipment : byProduct.values()) {
			int quantity = shipment.get("Quantity").getAsInt();
			JsonArray options = new JsonArray();
			for (JsonElement element : country.getAsJsonArray("ShipOptions")) {
				JsonObject option = element.getAsJsonObject();
				double usd = option.get("Price").getAsDouble() + option.get("PerItem").getAsDouble() * (quantity - 1);
				JsonObject shipOption = new JsonObject();
				shipOption.add("Id", option.get("Id"));
				shipOption.add("Name", option.get("Name"));
				shipOption.add("IsDefault", option.get("IsDefault"));
				shipOption.add("Price", price(usd, currency));
				options.add(shipOption);
			}
			shipment.add("ShipOptions", options);
			result.add(shipment);
		}
		return result;
	}

	private JsonObject shippingPrices(JsonObject request) {
		JsonObject address = request.getAsJsonObject("ShipToAddress");
		String countryCode = address == null ? null : string(address, "CountryCode");
		JsonObject answer = ok();
		answer.add("Result", shipments(array(request, "Items"), countryCode, string(request, "CurrencyCode")));
		return answer;
	}

	private static String orderCurrency(JsonObject order) {
		JsonObject meta = order.getAsJsonObject("MetaData");
		if (meta != null && meta.has("Currency")) {
			return meta.get("Currency").getAsString();
		}
		JsonObject payment = order.getAsJsonObject("Payment");
		if (payment != null && payment.has("CurrencyCode")) {
			return payment.get("CurrencyCode").getAsString();
		}
		return "USD";
	}

	private static String orderCountry(JsonObject order) {
		JsonObject address = order.getAsJsonObject("ShipToAddress");
		return address == null ? "US" : string(address, "CountryCode");
	}

	/**
	 * Prices an order: items at their SKU's price, each shipment at the method its items chose
	 * (else the default), then the coupon. Fills subtotal, shipping, savings and total in the
	 * answer; an unknown SKU or coupon makes it an error answer.
	 */
	private JsonObject priceOrder(JsonObject order) {
		String currency = orderCurrency(order);
		JsonArray items = array(order, "Items");
		if (items.size() == 0) {
			return error(2, "The order has no items.");
		}
		double subtotal = 0;
		Map<String, Integer> methodBySku = new HashMap<String, Integer>();
		for (JsonElement element : items) {
			JsonObject item = element.getAsJsonObject();
			JsonObject[] found = findVariant(string(item, "SKU"));
			if (found == null) {
				return error(3, "Unknown SKU " + string(item, "SKU"));
			}
			int quantity = item.has("Quantity") ? Math.max(1, item.get("Quantity").getAsInt()) : 1;
			subtotal += convert(found[1].get("Price").getAsDouble(), currency) * quantity;
			if (item.has("ShipCarrierMethodId")) {
				methodBySku.put(string(item, "SKU"), item.get("ShipCarrierMethodId").getAsInt());
			}
		}
		double shipping = 0;
		for (JsonElement element : shipments(items, orderCountry(order), currency)) {
			JsonObject shipment = element.getAsJsonObject();
			Integer method = methodBySku.get(shipment.getAsJsonArray("SKUs").get(0).getAsString());
			JsonObject chosen = null;
			for (JsonElement optionElement : shipment.getAsJsonArray("ShipOptions")) {
				JsonObject option = optionElement.getAsJsonObject();
				if (method != null ? option.get("Id").getAsInt() == method : option.get("IsDefault").getAsBoolean()) {
					chosen = option;
				}
			}
			if (chosen == null) {
				chosen = shipment.getAsJsonArray("ShipOptions").get(0).getAsJsonObject();
			}
			shipping += chosen.getAsJsonObject("Price").get("Price").getAsDouble();
		}

		JsonObject answer = ok();
		double savings = 0;
		String couponCode = string(order, "CouponCode");
		answer.addProperty("HadCouponApply", false);
		if (couponCode != null && couponCode.trim().length() > 0) {
			JsonObject coupon = findCoupon(couponCode.trim());
			if (coupon == null) {
				return error(4, "The coupon code \"" + couponCode + "\" is not valid.");
			}
			String type = coupon.get("Type").getAsString();
			if ("FreeShipping".equals(type)) {
				savings = shipping;
			} else {
				savings = round(subtotal * coupon.get("Percent").getAsDouble() / 100);
			}
			JsonObject couponInfo = new JsonObject();
			couponInfo.addProperty("CouponCode", coupon.get("Code").getAsString());
			couponInfo.addProperty("CouponType", type);
			answer.addProperty("HadCouponApply", true);
			answer.add("CouponInfo", couponInfo);
		}
		answer.add("CouponSavings", priceIn(savings, currency));
		answer.add("Subtotal", priceIn(subtotal, currency));
		answer.add("Shipping", priceIn(shipping, currency));
		answer.add("Total", priceIn(Math.max(0, subtotal + shipping - savings), currency));
		return answer;
	}

	private JsonObject findCoupon(String code) {
		for (JsonElement element : catalogue.getAsJsonArray("Coupons")) {
			JsonObject coupon = element.getAsJsonObject();
			if (coupon.get("Code").getAsString().equalsIgnoreCase(code)) {
				return coupon;
			}
		}
		return null;
	}

	private JsonObject priceEstimate(JsonObject order) {
		return priceOrder(order);
	}

	// ---------------------------------------------------------------- orders

	private JsonObject placeOrder(JsonObject order) {
		JsonObject priced = priceOrder(order);
		if (priced.get("HadError").getAsBoolean()) {
			return priced;
		}
		JsonObject payment = order.getAsJsonObject("Payment");
		if (payment != null && payment.has("CreditCardNumber") && !acceptingCardPayments) {
			return error(6, "The card was declined.");
		}
		String id = String.valueOf(nextOrderId.getAndIncrement());
		JsonObject stored = order.deepCopy();
		stored.add("Total", priced.get("Total"));
		orders.put(id, stored);
		JsonObject answer = ok();
		answer.addProperty("Id", id);
		return answer;
	}

	private JsonObject orderDetails(String orderId) {
		JsonObject order = orderId == null ? null : orders.get(orderId.trim());
		JsonObject answer = ok();
		answer.addProperty("IsValidOrderId", order != null);
		if (order == null) {
			return answer;
		}
		String currency = orderCurrency(order);
		answer.addProperty("Id", orderId.trim());
		answer.add("Total", order.get("Total"));
		JsonArray items = new JsonArray();
		for (JsonElement element : array(order, "Items")) {
			JsonObject item = element.getAsJsonObject();
			JsonObject[] found = findVariant(string(item, "SKU"));
			int quantity = item.has("Quantity") ? Math.max(1, item.get("Quantity").getAsInt()) : 1;
			JsonObject result = new JsonObject();
			result.addProperty("ProductName", found[0].get("Name").getAsString());
			result.addProperty("Quantity", quantity);
			result.add("Price", priceIn(convert(found[1].get("Price").getAsDouble(), currency) * quantity, currency));
			result.addProperty("Status", "Received");
			items.add(result);
		}
		answer.add("Items", items);
		return answer;
	}

	/** A payment is valid for a placed order when a payment id was given. */
	private JsonObject paymentValidation(String orderId, String paymentId) {
		JsonObject answer = ok();
		answer.addProperty("IsValid", orderId != null && orders.containsKey(orderId) && paymentId != null && paymentId.length() > 0);
		return answer;
	}

	// ---------------------------------------------------------------- addresses and places

	/**
	 * Scores an address: 0 without street, city or country; a proposal with the fields tidied
	 * (trimmed, state and postal code upper case, US ZIP cut to five digits); 100 when the address
	 * already reads as proposed, 90 when only the tidying differs, 40 when the postal code doesn't
	 * fit the country.
	 */
	private JsonObject validateAddress(JsonObject address) {
		String line1 = trim(string(address, "Line1"));
		String line2 = trim(string(address, "Line2"));
		String city = trim(string(address, "City"));
		String state = trim(string(address, "State"));
		String postalCode = trim(string(address, "PostalCode"));
		String countryCode = trim(string(address, "CountryCode"));
		JsonObject answer = ok();
		if (line1.isEmpty() || city.isEmpty() || countryCode.isEmpty()) {
			answer.addProperty("Score", 0);
			return answer;
		}
		String proposedState = state.toUpperCase(Locale.US);
		String proposedPostalCode = postalCode.toUpperCase(Locale.US);
		int score;
		if ("US".equalsIgnoreCase(countryCode) && !proposedPostalCode.matches("\\d{5}(-?\\d{4})?")) {
			score = 40;
		} else if ("CA".equalsIgnoreCase(countryCode) && !proposedPostalCode.matches("[A-Z]\\d[A-Z] ?\\d[A-Z]\\d")) {
			score = 40;
		} else {
			if ("US".equalsIgnoreCase(countryCode)) {
				proposedPostalCode = proposedPostalCode.substring(0, 5);
			}
			boolean same = line1.equals(string(address, "Line1")) && city.equals(string(address, "City"))
					&& proposedState.equals(string(address, "State")) && proposedPostalCode.equals(string(address, "PostalCode"));
			score = same ? 100 : 90;
		}
		JsonObject proposed = new JsonObject();
		JsonArray streetLines = new JsonArray();
		streetLines.add(line1);
		if (!line2.isEmpty()) {
			streetLines.add(line2);
		}
		proposed.add("StreetLines", streetLines);
		proposed.addProperty("City", city);
		proposed.addProperty("StateOrProvinceCode", proposedState);
		proposed.addProperty("PostalCode", proposedPostalCode);
		proposed.addProperty("CountryCode", countryCode.toUpperCase(Locale.US));
		answer.addProperty("Score", score);
		answer.add("ProposedAddress", proposed);
		return answer;
	}

	private JsonObject placesAutocomplete(String countryCode, String input) {
		String typed = input == null ? "" : input.trim().toLowerCase(Locale.US);
		JsonArray predictions = new JsonArray();
		for (JsonElement element : catalogue.getAsJsonArray("Places")) {
			JsonObject place = element.getAsJsonObject();
			boolean inCountry = countryCode == null || countryCode.isEmpty() || place.get("country").getAsString().equalsIgnoreCase(countryCode);
			if (inCountry && !typed.isEmpty() && place.get("description").getAsString().toLowerCase(Locale.US).contains(typed)) {
				JsonObject prediction = new JsonObject();
				prediction.add("description", place.get("description"));
				prediction.add("reference", place.get("reference"));
				prediction.add("terms", place.get("terms"));
				predictions.add(prediction);
			}
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
		answer.add("predictions", predictions);
		return answer;
	}

	private JsonObject placeDetails(String reference) {
		JsonObject answer = new JsonObject();
		for (JsonElement element : catalogue.getAsJsonArray("Places")) {
			JsonObject place = element.getAsJsonObject();
			if (place.get("reference").getAsString().equals(reference)) {
				JsonObject result = new JsonObject();
				result.add("address_components", place.get("address_components"));
				result.add("formatted_address", place.get("description"));
				answer.addProperty("status", "OK");
				answer.add("result", result);
				return answer;
			}
		}
		answer.addProperty("status", "NOT_FOUND");
		return answer;
	}

	// ---------------------------------------------------------------- images

	/** Catalogue image paths ("img/...") made into URLs of this server. */
	private JsonElement withImageUrls(JsonElement element) {
		if (element.isJsonObject()) {
			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				entry.setValue(withImageUrls(entry.getValue()));
			}
		} else if (element.isJsonArray()) {
			JsonArray array = element.getAsJsonArray();
			for (int i = 0; i < array.size(); i++) {
				array.set(i, withImageUrls(array.get(i)));
			}
		} else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && element.getAsString().startsWith("img/")) {
			return new com.google.gson.JsonPrimitive(baseUrl + element.getAsString());
		}
		return element;
	}

	/**
	 * Every image is a small PNG of one colour, picked from its name; an overlay (laid over the
	 * photos) is a frame of that colour round a transparent window, so the photos show through.
	 */
	private void sendImage(HttpExchange exchange, String call) throws IOException {
		int color = 0xFF404040 | (call.hashCode() & 0xBFBFBF);
		boolean overlay = call.startsWith("img/overlay-");
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				boolean window = overlay && x >= 4 && x < 60 && y >= 4 && y < 60;
				image.setRGB(x, y, window ? 0 : color);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		byte[] bytes = out.toByteArray();
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream body = exchange.getResponseBody();
		body.write(bytes);
		body.close();
	}

	// ---------------------------------------------------------------- helpers

	private static JsonObject ok() {
		JsonObject answer = new JsonObject();
		answer.addProperty("HadError", false);
		answer.add("Errors", new JsonArray());
		return answer;
	}

	private static JsonObject error(int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("ErrorCode", code);
		error.addProperty("ErrorMessage", message);
		JsonArray errors = new JsonArray();
		errors.add(error);
		JsonObject answer = new JsonObject();
		answer.addProperty("HadError", true);
		answer.add("Errors", errors);
		return answer;
	}

	private static void copyAll(JsonObject from, JsonObject to) {
		for (Map.Entry<String, JsonElement> entry : from.entrySet()) {
			to.add(entry.getKey(), entry.getValue().deepCopy());
		}
	}

	private static JsonObject parse(String body) {
		if (body == null || body.trim().isEmpty()) {
			return new JsonObject();
		}
		return JsonParser.parseString(body).getAsJsonObject();
	}

	private static JsonArray array(JsonObject json, String key) {
		JsonElement element = json.get(key);
		return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
	}

	private static String string(JsonObject json, String key) {
		JsonElement element = json.get(key);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	private static String trim(String value) {
		return value == null ? "" : value.trim();
	}

	private static int intParam(Map<String, String> query, String key) {
		String value = query.get(key);
		try {
			return value == null ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null) {
			return query;
		}
		for (String pair : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return query;
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
		byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream body = exchange.getResponseBody();
		body.write(bytes);
		body.close();
	}
}

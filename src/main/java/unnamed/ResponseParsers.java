/*
 * Holds one stateless Deserializer per API call, each turning a response body string into its
 * bean. The fixed parsers are static constants reused across requests, while ProductVariantsParser
 * is created per call because it carries a product id. Most parsers hand the whole JSON object to
 * the bean's constructor, so field reading lives in the beans. The two place parsers walk the JSON
 * here instead.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import print.io.beans.Address;
import print.io.beans.AutocompletePlace;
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
 * One deserializer per API call, turning the JSON body into the call's response bean.
 */
public class ResponseParsers {

	/**
	 * Every parser of this shape builds a JSONObject first, so a body that isn't a JSON object
	 * throws JSONException, which passes out through deserialize's throws Exception.
	 */
	public static final Deserializer<ProductsResponse> allProducts = new Deserializer<ProductsResponse>() {
		@Override
		public ProductsResponse deserialize(String body) throws Exception {
			return new ProductsResponse(new JSONObject(body));
		}
	};

	public static final Deserializer<ShipPriceEstimateResponse> shipPriceEstimate = new Deserializer<ShipPriceEstimateResponse>() {
		@Override
		public ShipPriceEstimateResponse deserialize(String body) throws Exception {
			return new ShipPriceEstimateResponse(new JSONObject(body));
		}
	};

	public static final Deserializer<ProductBuildInfoResponse> productBuildInfo = new Deserializer<ProductBuildInfoResponse>() {
		@Override
		public ProductBuildInfoResponse deserialize(String body) throws Exception {
			return new ProductBuildInfoResponse(new JSONObject(body));
		}
	};

	public static final Deserializer<ProductBuildOptionsResponse> productBuildOptions = new Deserializer<ProductBuildOptionsResponse>() {
		@Override
		public ProductBuildOptionsResponse deserialize(String body) throws Exception {
			return new ProductBuildOptionsResponse(new JSONObject(body));
		}
	};

	public static final Deserializer<CountriesResponse> allCountries = new Deserializer<CountriesResponse>() {
		@Override
		public CountriesResponse deserialize(String body) throws Exception {
			return new CountriesResponse(new JSONObject(body));
		}
	};

	public static final Deserializer<CurrenciesResponse> allCurrencies = new Deserializer<CurrenciesResponse>() {
		@Override
		public CurrenciesResponse deserialize(String body) throws Exception {
			return new CurrenciesResponse(new JSONObject(body));
		}
	};

	public static final Deserializer<UserInfoResponse> userInfo = new Deserializer<UserInfoResponse>() {
		@Override
		public UserInfoResponse deserialize(String body) throws Exception {
			return new UserInfoResponse(new JSONObject(body));
		}
	};

	public static final Deserializer<ShippingPricesResponse> shippingPrices = new Deserializer<ShippingPricesResponse>() {
		@Override
		public ShippingPricesResponse deserialize(String body) throws Exception {
			return new ShippingPricesResponse(new JSONObject(body));
		}
	};

	public static final Deserializer<PriceEstimateResponse> priceEstimate = new Deserializer<PriceEstimateResponse>() {
		@Override
		public PriceEstimateResponse deserialize(String body) throws Exception {
			return new PriceEstimateResponse(new JSONObject(body));
		}
	};

	public static final Deserializer<PlaceOrderResponse> placeOrder = new Deserializer<PlaceOrderResponse>() {
		@Override
		public PlaceOrderResponse deserialize(String body) throws Exception {
			return new PlaceOrderResponse(new JSONObject(body));
		}
	};

	public static final Deserializer<PaymentValidationResponse> paymentValidation = new Deserializer<PaymentValidationResponse>() {
		@Override
		public PaymentValidationResponse deserialize(String body) throws Exception {
			return new PaymentValidationResponse(new JSONObject(body));
		}
	};

	public static final Deserializer<ConvertedCurrencyResponse> convertedCurrency = new Deserializer<ConvertedCurrencyResponse>() {
		@Override
		public ConvertedCurrencyResponse deserialize(String body) throws Exception {
			return new ConvertedCurrencyResponse(new JSONObject(body));
		}
	};

	public static final Deserializer<OrderDetailsResponse> orderDetails = new Deserializer<OrderDetailsResponse>() {
		@Override
		public OrderDetailsResponse deserialize(String body) throws Exception {
			return new OrderDetailsResponse(new JSONObject(body));
		}
	};

	public static final Deserializer<ValidateAddressResponse> validateAddress = new Deserializer<ValidateAddressResponse>() {
		@Override
		public ValidateAddressResponse deserialize(String body) throws Exception {
			return new ValidateAddressResponse(new JSONObject(body));
		}
	};

	public static final Deserializer<VersionResponse> version = new Deserializer<VersionResponse>() {
		@Override
		public VersionResponse deserialize(String body) throws Exception {
			return new VersionResponse(new JSONObject(body));
		}
	};

	/**
	 * Place autocomplete predictions: {"status", "predictions":[{"description", "reference", "terms"}]}.
	 */
	public static final Deserializer<List<AutocompletePlace>> autocompletePlaces = new Deserializer<List<AutocompletePlace>>() {
		@Override
		public List<AutocompletePlace> deserialize(String body) throws Exception {
			// optJSONArray gives null when the key is missing or isn't an array; the loop
			// condition then stops at once, giving an empty list.
			JSONArray predictions = new JSONObject(body).optJSONArray("predictions");
			List<AutocompletePlace> places = new ArrayList<AutocompletePlace>();
			for (int i = 0; predictions != null && i < predictions.length(); i++) {
				// Entries that aren't objects are skipped instead of failing the whole parse.
				JSONObject prediction = predictions.optJSONObject(i);
				if (prediction != null) {
					places.add(new AutocompletePlace(prediction));
				}
			}
			// The list is never null. The status field is not read, so an error status without
			// predictions also yields an empty list.
			return places;
		}
	};

	/**
	 * Place details: {"status", "result":{"address_components":[{"long_name", "short_name",
	 * "types":[...]}]}}, read into the fields of the address form. A place that isn't found
	 * gives null.
	 */
	public static final Deserializer<Address> googlePlacesDetails = new Deserializer<Address>() {
		@Override
		public Address deserialize(String body) throws Exception {
			// A missing or non-object result gives null rather than an empty Address.
			JSONObject result = new JSONObject(body).optJSONObject("result");
			if (result == null) {
				return null;
			}
			JSONArray components = result.optJSONArray("address_components");
			Address address = new Address();
			// Number and route arrive as separate components and are joined after the loop.
			String streetNumber = null;
			String route = null;
			for (int i = 0; components != null && i < components.length(); i++) {
				// Unlike the opt calls, getJSONObject throws when an entry isn't an object, which
				// fails the whole parse.
				JSONObject component = components.getJSONObject(i);
				List<String> types = JsonUtils.toStringList(component.optJSONArray("types"));
				// long_name may be absent, giving null; short_name falls back to long_name, so a
				// missing short form uses the long one.
				String longName = component.optString("long_name", null);
				String shortName = component.optString("short_name", longName);
				// A component without types is skipped; its names are read but never used.
				if (types == null) {
					continue;
				}
				// The else-if chain takes the first matching type in this order, so a component
				// tagged both route and locality sets only the route.
				if (types.contains("street_number")) {
					streetNumber = longName;
				} else if (types.contains("route")) {
					route = longName;
				} else if (types.contains("locality")) {
					address.city = longName;
				} else if (types.contains("administrative_area_level_1")) {
					// The state is the only field taken in its short form, for example "CA" rather
					// than "California".
					address.state = shortName;
				} else if (types.contains("postal_code")) {
					address.postalCode = longName;
				} else if (types.contains("country")) {
					address.country = longName;
				}
			}
			// The street is set only when there is a route. Number "12" and route "Main St" give
			// "12 Main St", and a route alone gives "Main St". A number without a route leaves the
			// street unset.
			if (route != null) {
				address.street = streetNumber == null ? route : streetNumber + " " + route;
			}
			return address;
		}
	};

	/**
	 * The variants of one product; the product id is given to each variant.
	 */
	public static class ProductVariantsParser implements Deserializer<ProductVariantsResponse> {
		/**
		 * Per-instance state, so unlike the constants above, a new parser is made for each
		 * product.
		 */
		private final int productId;

		public ProductVariantsParser(int productId) {
			this.productId = productId;
		}

		@Override
		public ProductVariantsResponse deserialize(String body) throws Exception {
			return new ProductVariantsResponse(new JSONObject(body), productId);
		}
	}
}

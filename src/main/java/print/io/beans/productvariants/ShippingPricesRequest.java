/*
 * Builds a shipping prices request body once in create and afterwards only hands it out. The
 * private constructor makes create the only way to get an instance.
 */
package print.io.beans.productvariants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.cart.CartItem;

/**
 * The body of a shipping prices request: where the cart ships to and one line per cart item.
 */
public class ShippingPricesRequest {

	private JSONObject body;

	private ShippingPricesRequest(JSONObject body) {
		this.body = body;
	}

	/**
	 * {"ShipToAddress":{Address}, "CurrencyCode", "LanguageCode", "Items":[{"SKU", "Quantity"}]}.
	 */
	public static ShippingPricesRequest create(List<CartItem> cartItems, Address shipToAddress, String currencyCode, String language2) {
		JSONObject body = new JSONObject();
		try {
			if (shipToAddress != null) {
				body.put("ShipToAddress", shipToAddress.toJson());
			}
			body.putOpt("CurrencyCode", currencyCode);
			body.putOpt("LanguageCode", language2);
			JSONArray items = new JSONArray();
			if (cartItems != null) {
				for (CartItem cartItem : cartItems) {
					JSONObject item = new JSONObject();
					// Each cart item must have a product variant; only its SKU and the cart
					// quantity are sent.
					item.putOpt("SKU", cartItem.getProductVariant().getSku());
					item.put("Quantity", cartItem.getQuantity());
					items.put(item);
				}
			}
			body.put("Items", items);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new ShippingPricesRequest(body);
	}

	public JSONObject toJson() {
		// The stored object itself is returned, so changes made through it show up in later toJson
		// and toString calls.
		return body;
	}

	@Override
	public String toString() {
		return body.toString();
	}
}

/*
 * Turns the Products array into Product objects after the superclass has read the error fields.
 */
package print.io.beans.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import print.io.beans.Product;

/**
 * The products offered in the shopper's country and currency.
 */
public class ProductsResponse extends Response {

	private static final String JSON_PRODUCTS = "Products";

	private List<Product> products;

	public ProductsResponse(JSONObject json) {
		super(json);
		products = new ArrayList<Product>();
		JSONArray array = json.optJSONArray(JSON_PRODUCTS);
		// No array gives an empty list, never null; entries that are not objects are skipped, so
		// list positions may not match array positions.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				products.add(new Product(item));
			}
		}
	}

	public List<Product> getProducts() {
		return products;
	}
}

/*
 * Turns the ProductVariants array into ProductVariant objects after the superclass has read the
 * error fields. Each variant is handed the product id the request was made for.
 */
package print.io.beans.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import print.io.beans.productvariants.ProductVariant;

/**
 * The variants (SKUs) of one product, priced in the shopper's currency.
 */
public class ProductVariantsResponse extends Response {

	private static final String JSON_PRODUCT_VARIANTS = "ProductVariants";

	private List<ProductVariant> productVariants;

	public ProductVariantsResponse(JSONObject json, int productId) {
		super(json);
		productVariants = new ArrayList<ProductVariant>();
		JSONArray array = json.optJSONArray(JSON_PRODUCT_VARIANTS);
		// A missing array leaves the list empty rather than null, and entries that are not JSON
		// objects are skipped, so the list can be shorter than the array.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				productVariants.add(new ProductVariant(item, productId));
			}
		}
	}

	public List<ProductVariant> getProductVariants() {
		return productVariants;
	}
}

/*
 * Handles the products response of the product details batch: it stores the matching product on
 * the screen, and ProductDetailsFetchBatch checks it once the batch finishes.
 */
package print.io;

import print.io.beans.Product;
import print.io.beans.response.ProductsResponse;

import unnamed.ResponseCallback;

class ProductDetailsProductsCallback extends ResponseCallback<ProductsResponse> {
	final ProductDetailsLoader outer;

	ProductDetailsProductsCallback(final ProductDetailsLoader outer) {
		this.outer = outer;
	}

	@Override public void onResponse(ProductsResponse response) {
		// The shown product is picked from the full list by the id the screen was opened with;
		// null when the id is unknown, which onFinish reports.
		this.outer.activity.product = Product.findById(response.getProducts(), this.outer.productId);
	}
}

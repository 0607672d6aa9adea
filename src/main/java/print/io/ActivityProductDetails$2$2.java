package print.io;

import print.io.beans.Product;
import print.io.beans.response.ProductsResponse;

import unnamed.ResponseCallback;

class ActivityProductDetails$2$2 extends ResponseCallback<ProductsResponse> {
	final ActivityProductDetails$2 outer;

	ActivityProductDetails$2$2(final ActivityProductDetails$2 outer) {
		this.outer = outer;
	}

	@Override public void onResponse(ProductsResponse response) {
		// The shown product is picked from the full list by the id the screen was opened with;
		// null when the id is unknown, which onFinish reports.
		this.outer.activity.product = Product.findById(response.getProducts(), this.outer.productId);
	}
}

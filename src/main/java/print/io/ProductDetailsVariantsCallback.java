/*
 * For ProductDetailsLoader's batch, stores the returned variants list in activity.productVariants,
 * replacing any earlier list.
 */
package print.io;

import print.io.beans.response.ProductVariantsResponse;

import unnamed.ResponseCallback;

class ProductDetailsVariantsCallback extends ResponseCallback<ProductVariantsResponse> {
	final ProductDetailsLoader outer;

	ProductDetailsVariantsCallback(final ProductDetailsLoader outer) {
		this.outer = outer;
	}

	@Override public void onResponse(ProductVariantsResponse response) {
		this.outer.activity.productVariants = response.getProductVariants();
	}
}

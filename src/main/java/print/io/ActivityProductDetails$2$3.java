package print.io;

import print.io.beans.response.ProductVariantsResponse;

import unnamed.ResponseCallback;

class ActivityProductDetails$2$3 extends ResponseCallback<ProductVariantsResponse> {
	final ActivityProductDetails$2 outer;

	ActivityProductDetails$2$3(final ActivityProductDetails$2 outer) {
		this.outer = outer;
	}

	@Override public void onResponse(ProductVariantsResponse response) {
		this.outer.activity.productVariants = response.getProductVariants();
	}
}

package print.io.superactivities;

import print.io.beans.Product;
import print.io.beans.response.ProductsResponse;

import unnamed.ResponseCallback;

/**
 * Product list answer of the customize fetch: picks the product being customized.
 */
class SuperActivityCustomizeClosure19x2 extends ResponseCallback<ProductsResponse> {
    final SuperActivityCustomizeClosure19 closure;

    SuperActivityCustomizeClosure19x2(SuperActivityCustomizeClosure19 closure) {
        this.closure = closure;
    }

    @Override
    public void onResponse(ProductsResponse response) {
        // An unknown id leaves the product null, so the batch's onFinish shows the error.
        this.closure.customize.product = Product.findById(response.getProducts(), this.closure.productId);
    }
}

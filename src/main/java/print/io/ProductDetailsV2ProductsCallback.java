/*
 * Picks the product matching the loader's productId out of the full product list and stores it in
 * activity.product, as part of the loader's batch.
 */
package print.io;

import print.io.beans.Product;
import print.io.beans.response.ProductsResponse;

import unnamed.ResponseCallback;

class ProductDetailsV2ProductsCallback extends ResponseCallback<ProductsResponse> {

    final ProductDetailsV2Loader owner;

    ProductDetailsV2ProductsCallback(ProductDetailsV2Loader owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(ProductsResponse response) {
        // Null when the id is not in the list; the batch's onFinish then shows the error.
        owner.activity.product = Product.findById(response.getProducts(), owner.productId);
    }
}

/*
 * Callback for the product list request of CustomizeProductLoader; it writes the matching product
 * into the activity through the loader.
 */
package print.io.superactivities;

import print.io.beans.Product;
import print.io.beans.response.ProductsResponse;

import unnamed.ResponseCallback;

/**
 * Product list answer of the customize fetch: picks the product being customized.
 */
class ProductListCallback extends ResponseCallback<ProductsResponse> {
    /**
     * Gives access to both the activity and the productId that run stored before the request was
     * sent.
     */
    final CustomizeProductLoader loader;

    ProductListCallback(CustomizeProductLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onResponse(ProductsResponse response) {
        // An unknown id leaves the product null, so the batch's onFinish shows the error.
        this.loader.customize.product = Product.findById(response.getProducts(), this.loader.productId);
    }
}

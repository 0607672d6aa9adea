/*
 * Keeps the variants list returned for the loader's product id in activity.productVariants,
 * replacing any earlier list.
 */
package print.io;

import print.io.beans.response.ProductVariantsResponse;

import unnamed.ResponseCallback;

class ProductDetailsV2VariantsCallback extends ResponseCallback<ProductVariantsResponse> {

    final ProductDetailsV2Loader owner;

    ProductDetailsV2VariantsCallback(ProductDetailsV2Loader owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(ProductVariantsResponse response) {
        owner.activity.productVariants = response.getProductVariants();
    }
}

package print.io;

import print.io.beans.Product;
import print.io.beans.response.ProductsResponse;

import unnamed.ResponseCallback;

class ActivityProductDetailsV2$3$2 extends ResponseCallback<ProductsResponse> {

    final ActivityProductDetailsV2$3 owner;

    ActivityProductDetailsV2$3$2(ActivityProductDetailsV2$3 owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(ProductsResponse response) {
        // Null when the id is not in the list; the batch's onFinish then shows the error.
        owner.activity.product = Product.findById(response.getProducts(), owner.productId);
    }
}

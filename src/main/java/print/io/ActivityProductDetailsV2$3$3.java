package print.io;

import print.io.beans.response.ProductVariantsResponse;

import unnamed.ResponseCallback;

class ActivityProductDetailsV2$3$3 extends ResponseCallback<ProductVariantsResponse> {

    final ActivityProductDetailsV2$3 owner;

    ActivityProductDetailsV2$3$3(ActivityProductDetailsV2$3 owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(ProductVariantsResponse response) {
        owner.activity.productVariants = response.getProductVariants();
    }
}

package print.io.superactivities;

import print.io.beans.response.ProductBuildInfoResponse;

import unnamed.ResponseCallback;

/**
 * Build info answer of the customize fetch: the build options (layouts) of the chosen variant.
 */
class SuperActivityCustomizeClosure19x3x1 extends ResponseCallback<ProductBuildInfoResponse> {
    final SuperActivityCustomizeClosure19 closure;

    SuperActivityCustomizeClosure19x3x1(SuperActivityCustomizeClosure19 closure) {
        this.closure = closure;
    }

    @Override
    public void onResponse(ProductBuildInfoResponse response) {
        this.closure.customize.buildOptions = response.getOptions();
        // The base price of the variant comes with its build info.
        this.closure.customize.productVariant.setBasePrice(response.getCostBeforeCollectionOfferDiscount());
    }
}

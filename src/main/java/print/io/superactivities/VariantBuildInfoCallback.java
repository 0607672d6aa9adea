/*
 * Callback for the nested build info request; it is only queued when a variant was chosen, so
 * productVariant is set when it runs.
 */
package print.io.superactivities;

import print.io.beans.response.ProductBuildInfoResponse;

import unnamed.ResponseCallback;

/**
 * Build info answer of the customize fetch: the build options (layouts) of the chosen variant.
 */
class VariantBuildInfoCallback extends ResponseCallback<ProductBuildInfoResponse> {
    final CustomizeProductLoader loader;

    VariantBuildInfoCallback(CustomizeProductLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onResponse(ProductBuildInfoResponse response) {
        // An empty or null options list makes onFinish report a failed fetch.
        this.loader.customize.buildOptions = response.getOptions();
        // The base price of the variant comes with its build info.
        this.loader.customize.productVariant.setBasePrice(response.getCostBeforeCollectionOfferDiscount());
    }
}

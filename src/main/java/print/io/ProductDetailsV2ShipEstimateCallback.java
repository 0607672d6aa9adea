/*
 * Keeps the ship price estimate from the loader's batch in activity.shipEstimate as the whole
 * response object.
 */
package print.io;

import print.io.beans.response.ShipPriceEstimateResponse;

import unnamed.ResponseCallback;

class ProductDetailsV2ShipEstimateCallback extends ResponseCallback<ShipPriceEstimateResponse> {

    final ProductDetailsV2Loader owner;

    ProductDetailsV2ShipEstimateCallback(ProductDetailsV2Loader owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(ShipPriceEstimateResponse response) {
        owner.activity.shipEstimate = response;
    }
}

/*
 * Stores the whole shipping estimate response on the product details screen when the batch's
 * estimate request answers.
 */
package print.io;

import print.io.beans.response.ShipPriceEstimateResponse;

import unnamed.ResponseCallback;

class ProductDetailsShipEstimateCallback extends ResponseCallback<ShipPriceEstimateResponse> {
	final ProductDetailsLoader outer;

	ProductDetailsShipEstimateCallback(final ProductDetailsLoader outer) {
		this.outer = outer;
	}

	@Override public void onResponse(ShipPriceEstimateResponse response) {
		this.outer.activity.shipPriceEstimate = response;
	}
}

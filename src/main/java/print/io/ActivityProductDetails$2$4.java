package print.io;

import print.io.beans.response.ShipPriceEstimateResponse;

import unnamed.ResponseCallback;

class ActivityProductDetails$2$4 extends ResponseCallback<ShipPriceEstimateResponse> {
	final ActivityProductDetails$2 outer;

	ActivityProductDetails$2$4(final ActivityProductDetails$2 outer) {
		this.outer = outer;
	}

	@Override public void onResponse(ShipPriceEstimateResponse response) {
		this.outer.activity.shipPriceEstimate = response;
	}
}

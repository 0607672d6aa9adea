package print.io;

import print.io.beans.response.ShipPriceEstimateResponse;

import unnamed.ResponseCallback;

class ActivityProductDetailsV2$3$4 extends ResponseCallback<ShipPriceEstimateResponse> {

    final ActivityProductDetailsV2$3 owner;

    ActivityProductDetailsV2$3$4(ActivityProductDetailsV2$3 owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(ShipPriceEstimateResponse response) {
        owner.activity.shipEstimate = response;
    }
}

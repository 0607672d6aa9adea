/*
 * Runs the loading sequence for the product details screen. It first makes sure country and
 * currency are loaded, then reads the product id from the intent. It then replaces
 * activity.batchRequest with a new ProductDetailsV2FetchBatch holding three requests (all
 * products, this product's variants and the ship estimate) and starts it. Each request's callback
 * writes its result into a field of the activity. productId is kept here so the products callback
 * can pick the product out of the list.
 */
package print.io;

import unnamed.ApiClient;
import unnamed.DialogUtils;
import unnamed.ViewUtils;

/**
 * Loads country, currency and product data for {@link ActivityProductDetailsV2}.
 */
class ProductDetailsV2Loader implements Runnable {

    /**
     * Set by run from the intent and read by ProductDetailsV2ProductsCallback, so it is assigned
     * before any request is made.
     */
    int productId;

    final ActivityProductDetailsV2 activity;

    ProductDetailsV2Loader(ActivityProductDetailsV2 activity) {
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void run() {
        // Every return below is preceded by release, so acquire and release stay paired on all
        // paths.
        activity.acquire();
        // Any earlier batch is released before a new one replaces it.
        ViewUtils.releaseQuietly(activity.batchRequest);

        // Country and currency must load before the product requests; the error dialog appears
        // only while the activity is resumed.
        if (!activity.loadCountryAndCurrency()) {
            activity.release();

            if (activity.isActivityResumed()) {
                DialogUtils.showErrorDialog(activity);
            }

            return;
        }

        // Product ID must be defined for this activity
        productId = activity.getIntent().getIntExtra("PRODUCT_ID", -1);
        // -1 is the default when PRODUCT_ID is absent, and the screen closes without requesting
        // anything.
        if (productId == -1) {
            ActivityProductDetailsV2.logger.error("Product ID must be defined for this activity.");
            activity.release();
            activity.finish();
            return;
        }

        // The three requests below join this batch before it starts, and its onFinish checks their
        // results.
        activity.batchRequest = new ProductDetailsV2FetchBatch(this, activity);

        // Fetch all products
        ApiClient.getAllProducts(activity.batchRequest, activity, new ProductDetailsV2ProductsCallback(this));

        // Fetch product variants for current product id
        ApiClient.getProductVariants(productId, activity.batchRequest, activity, new ProductDetailsV2VariantsCallback(this));

        // Get ship price estimate
        ApiClient.getShipPriceEstimate(productId, activity.batchRequest, activity, new ProductDetailsV2ShipEstimateCallback(this));

        // Start batch loading.
        activity.batchRequest.start();

        // Released once the batch has started, not when it finishes.
        activity.release();
    }
}

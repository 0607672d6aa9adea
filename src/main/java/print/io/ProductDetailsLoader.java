/*
 * Runs the product details load for ActivityProductDetails. After country and currency load, it
 * reads the product id from the intent and queues the products, variants and shipping estimate
 * requests into one ProductDetailsFetchBatch held in fetchTask. The callbacks write into the
 * activity, and the batch's onFinish checks the results.
 */
package print.io;

import unnamed.ApiClient;
import unnamed.DialogUtils;
import unnamed.ViewUtils;

class ProductDetailsLoader implements Runnable {
	/**
	 * Set before the requests are queued; the products callback reads it through this loader.
	 */
	int productId;
	final ActivityProductDetails activity;
	ProductDetailsLoader(final ActivityProductDetails activity) {
		this.activity = activity;
	}

	@Override public void run() {
		// Every path out of run calls release once after this acquire.
		this.activity.acquire();
		// Any earlier batch is released before a new one replaces it in fetchTask.
		ViewUtils.releaseQuietly(this.activity.fetchTask);
		if (!this.activity.loadCountryAndCurrency()) {
			this.activity.release();
			// The error dialog is shown only while the screen is resumed.
			if (this.activity.isActivityResumed()) {
				DialogUtils.showErrorDialog(this.activity);
			}
			return;
		}
		this.productId = this.activity.getIntent().getIntExtra("PRODUCT_ID", -1);
		// -1 is the default for a missing extra and ends the activity.
		if (this.productId == -1) {
			ActivityProductDetails.logger.error("Product ID must be defined for this activity.");
			this.activity.release();
			this.activity.finish();
			return;
		}

		// The batch is assigned before the requests are queued, because each request is attached
		// to it.
		this.activity.fetchTask = new ProductDetailsFetchBatch(this, this.activity);

		// Product, its variants and the shipping estimate are fetched in one batch
		ApiClient.getAllProducts(this.activity.fetchTask, this.activity, new ProductDetailsProductsCallback(this));

		ApiClient.getProductVariants(this.productId, this.activity.fetchTask, this.activity, new ProductDetailsVariantsCallback(this));

		ApiClient.getShipPriceEstimate(this.productId, this.activity.fetchTask, this.activity, new ProductDetailsShipEstimateCallback(this));

		// The batch starts only after all three requests are added, and onFinish then runs once
		// for them together.
		this.activity.fetchTask.start();
		this.activity.release();
	}
}

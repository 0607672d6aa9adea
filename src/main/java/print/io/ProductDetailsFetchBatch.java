/*
 * Ends the product details load for ActivityProductDetails. When the batch filled by
 * ProductDetailsLoader finishes, it checks that a product and variants arrived, then marks the
 * screen loaded and fills its views. On cancel it closes the screen.
 */
package print.io;

import unnamed.ApiRequestBatch;
import unnamed.DialogUtils;
import unnamed.ViewUtils;

class ProductDetailsFetchBatch extends ApiRequestBatch {
	/**
	 * The loader whose activity field is the screen being filled.
	 */
	final ProductDetailsLoader outer;

	ProductDetailsFetchBatch(final ProductDetailsLoader outer, final ActivitySideMenu activity) {
		super(activity);
		this.outer = outer;
	}

	@Override public void onFinish() {
		// Both product and at least one variant are required before populating; shipPriceEstimate
		// is not checked here.
		if ((this.outer.activity.product == null) || (ViewUtils.isEmptyOrNull(this.outer.activity.productVariants))) {
			DialogUtils.showErrorDialog(this.outer.activity);
			ActivityProductDetails.logger.error("Something was not fetched by batch API call.");
			return;
		}
		ActivityProductDetails.logger.info("Data fetched successfully.");
		// The flag is set before populateViews, so a later resume does not start another fetch.
		this.outer.activity.dataLoaded = true;
		this.outer.activity.populateViews();
	}

	@Override public void onCancel() {
		this.outer.activity.finish();
	}
}

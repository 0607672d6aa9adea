/*
 * Ends the product details load of ActivityProductDetailsV2 for the ProductDetailsV2Loader that
 * owns it. On finish it requires a product and a non-empty variant list, then sets dataLoaded and
 * calls setupViews; when either is missing it shows an error dialog instead. On cancel it closes
 * the screen.
 */
package print.io;

import unnamed.ApiRequestBatch;
import unnamed.DialogUtils;
import unnamed.ViewUtils;

@SuppressWarnings("ConstantConditions")
class ProductDetailsV2FetchBatch extends ApiRequestBatch {

    /**
     * The loader whose activity field is read each time a result or cancel arrives.
     */
    final ProductDetailsV2Loader owner;

    ProductDetailsV2FetchBatch(ProductDetailsV2Loader owner, ActivitySideMenu ctx) {
        super(ctx);

        this.owner = owner;
    }

    @Override
    public void onCancel() {
        // Close the screen
        owner.activity.finish();
    }

    @Override
    public void onFinish() {
        // Product and at least one variant are required. Otherwise setupViews does not run and
        // dataLoaded stays false, so the next onResume tries again.
        if (owner.activity.product == null || ViewUtils.isEmptyOrNull(owner.activity.productVariants)) {
            // Something went wrong
            DialogUtils.showErrorDialog(owner.activity);
            ActivityProductDetailsV2.logger.error("Something was not fetched by batch API call.");
            return;
        }

        ActivityProductDetailsV2.logger.info("Data fetched successfully.");
        // Set before setupViews so a later resume does not start another load.
        owner.activity.dataLoaded = true;

        // Populate UI
        owner.activity.setupViews();
    }
}

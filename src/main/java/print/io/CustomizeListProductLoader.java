/*
 * Loads data on behalf of ActivityCustomizeList. It checks the intent's product id and SKU, then
 * fills the screen's product, productVariant and buildOptions fields from one ApiRequestBatch kept
 * in list.loadTask. Two requests start side by side, and each adds a follow-up request to the same
 * batch: build options once the product is found, and build info once the variant is chosen. Every
 * path out of run pairs the acquire with one release.
 */
package print.io;

import java.util.Collection;

import print.io.beans.Product;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.beans.response.ProductBuildOptionsResponse;
import print.io.beans.response.ProductVariantsResponse;
import print.io.beans.response.ProductsResponse;

import unnamed.ApiClient;
import unnamed.ApiRequestBatch;
import unnamed.DialogUtils;
import unnamed.ResponseCallback;
import unnamed.StringUtils;
import unnamed.ViewUtils;

/**
 * Loads country and currency, then the product, its variant and build options for the customize
 * screen; when country and currency can't be loaded, re-checks the data already loaded.
 */
class CustomizeListProductLoader implements Runnable {
    /**
     * Set in run before the requests are queued, and read later by the response callbacks.
     */
    int productId;
    String productVariantSku;
    /**
     * The screen whose fields the callbacks write; results are kept there, not in this loader.
     */
    final ActivityCustomizeList list;

    CustomizeListProductLoader(final ActivityCustomizeList list1) {
        list=list1;
    }

    @Override
    public void run() {
        // Any previous batch is released before a new one is assigned to list.loadTask, so two
        // batches never write into the same screen.
        list.acquire();
        ViewUtils.releaseQuietly(list.loadTask);
        if (list.loadCountryAndCurrency()) {
            boolean productOptionsSkipped;
            // A missing extra reads as false, so a SKU is then required.
            productOptionsSkipped = list.getIntent().getBooleanExtra("PRODUCT_OPTIONS_SKIPPED", false);
            // -1 is the "not supplied" default, so a missing extra ends the activity here instead
            // of querying product -1.
            productId = list.getIntent().getIntExtra("PRODUCT_ID", -1);
            if (productId == -1) {
                ActivityCustomizeList.logger.error("Product ID must be defined for this activity.");
                list.release();
                list.finish();
                return;
            }


            productVariantSku = list.getIntent().getStringExtra("PRODUCT_VARIANT_SKU");
            // A SKU is required only when product options were not skipped; with options skipped
            // and a blank SKU, the first returned variant is used.
            if (!productOptionsSkipped && StringUtils.isBlank(productVariantSku)) {
                ActivityCustomizeList.logger.error("Product variant SKU must be defined.");
                list.release();
                list.finish();
                return;
            }

            list.loadTask = new ApiRequestBatch(list) {
                @Override
                public void onFinish() {
                    // All three pieces must arrive: product, variant and at least one build
                    // option. Any one missing shows the load error instead of the views.
                    if (list.product != null && list.productVariant != null && !ViewUtils.isEmptyOrNull((Collection) list.buildOptions)) {
                        ActivityCustomizeList.logger.info("Data fetched successfully.");
                        list.resumeBlocked = true;
                        list.setupCustomization();
                        return;
                    }
                    DialogUtils.showErrorDialog(list);
                    ActivityCustomizeList.logger.error("Something was not fetched by batch API call.");
                }

                @Override
                public void onCancel() {
                    list.finish();
                }
            };


            // Build options are requested only after the product is found in the full list, inside
            // the same batch, so onFinish still waits for them.
            ApiClient.getAllProducts(list.loadTask, list, new ResponseCallback<ProductsResponse>() {
                @Override
                public void onResponse(ProductsResponse response) {
                    // An unknown id leaves product null, so no build options are requested and
                    // onFinish shows the error.
                    list.product = Product.findById(response.getProducts(), productId);
                    if (list.product != null) {
                        ApiClient.getProductBuildOptions(productId, list.loadTask, list, new ResponseCallback<ProductBuildOptionsResponse>() {
                            @Override
                            public void onResponse(ProductBuildOptionsResponse response) {
                                // An empty response leaves any earlier list.buildOptions in place
                                // rather than clearing it.
                                if (!ViewUtils.isEmptyOrNull((Collection) response.getProductBuildOptions())) {
                                    list.buildOptions = response.getProductBuildOptions();
                                }
                            }
                        });
                    }
                }
            });


            // This request runs beside the product request, not after it; both belong to
            // list.loadTask.
            ApiClient.getProductVariants(productId, list.loadTask, list, new ResponseCallback<ProductVariantsResponse>() {
                @Override
                public void onResponse(ProductVariantsResponse response) {
                    // An empty variant list leaves list.productVariant as it was and requests no
                    // build info.
                    if (!response.getProductVariants().isEmpty()) {
                        if (StringUtils.isNotBlank(productVariantSku)) {
                            // findBySku can return null, in which case no build info is requested
                            // and onFinish reports the load error.
                            list.productVariant = ProductVariant.findBySku(response.getProductVariants(), productVariantSku);
                        } else {
                            // Example: with options skipped, a blank SKU and variants [A, B], A is
                            // used and its SKU is sent for build info.
                            list.productVariant = response.getProductVariants().get(0);
                        }
                        if (list.productVariant != null) {
                            ApiClient.getProductBuildInfo(list.productVariant.getSku(), list.loadTask, list, new ResponseCallback<ProductBuildInfoResponse>() {
                                @Override
                                public void onResponse(ProductBuildInfoResponse productBuildInfoResponse) {
                                    // Only the base price is taken from the build info; the
                                    // variant is kept even if this response never arrives.
                                    list.productVariant.setBasePrice(productBuildInfoResponse.getCostBeforeCollectionOfferDiscount());
                                }
                            });
                        }
                    }
                }
            });
            // Every request is registered on the batch before start().
            list.loadTask.start();
            // release follows start without waiting; the batch reports back later through
            // onFinish.
            list.release();
        } else {
            list.release();
            // Country and currency could not be loaded: the screen works from data it already
            // holds and shows the load error if any is missing.
            if (list.product == null || list.productVariant == null || ViewUtils.isEmptyOrNull((Collection) list.buildOptions)) {
                // No dialog appears when all three fields are still present from an earlier load,
                // so the screen keeps working with them.
                DialogUtils.showErrorDialog(list);
            }
        }
    }
}

/*
 * Runnable that fills a SuperActivityCustomize with the data its product setup needs, then starts
 * that setup. run checks the network and the PRODUCT_ID, PRODUCT_OPTIONS_SKIPPED and
 * PRODUCT_VARIANT_SKU intent extras, queues the product list and variant list requests on one
 * ApiRequestBatch and starts it. The variant answer picks a variant and adds its build info
 * request to the same batch, answered in VariantBuildInfoCallback, while ProductListCallback picks
 * the product. Results land in fields of the activity, and the batch's onFinish calls
 * startProductSetup only when all four are present.
 */
package print.io.superactivities;

import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ProductVariantsResponse;

import unnamed.ApiClient;
import unnamed.ApiRequestBatch;
import unnamed.DialogUtils;
import unnamed.ResponseCallback;
import unnamed.StringUtils;
import unnamed.ViewUtils;

/**
 * Loads product, variant list and variant details in one batch, then hands off to the activity
 * once all are present.
 */
class CustomizeProductLoader implements Runnable {
    /**
     * Written by run before any request is queued and read later by ProductListCallback; this
     * field and the SKU below are the state the callbacks share with run.
     */
    int productId;
    String productVariantSku;
    /**
     * Owner of every result field, of batchCallback and of the acquire/release pair; never
     * replaced.
     */
    final SuperActivityCustomize customize;

    CustomizeProductLoader(SuperActivityCustomize customize) {
        this.customize = customize;
    }

    @Override
    public void run() {
        // Every return path after this line releases what this line acquires.
        this.customize.acquire();
        // drop any batch left over from a previous run
        ViewUtils.releaseQuietly(this.customize.batchCallback);
        // With no network nothing is requested; the error dialog is shown and the update closed.
        if (!this.customize.isNetworkAvailable()) {
            this.customize.release();
            DialogUtils.showErrorDialog(this.customize);
            return;
        }
        // A missing extra counts as false, which makes the SKU mandatory below.
        final boolean productOptionsSkipped = this.customize.getIntent().getBooleanExtra("PRODUCT_OPTIONS_SKIPPED", false);
        // -1 is the default for a missing PRODUCT_ID and ends the activity.
        this.productId = this.customize.getIntent().getIntExtra("PRODUCT_ID", -1);
        if (this.productId == -1) {
            SuperActivityCustomize.log.error("Product ID must be defined for this activity.");
            this.customize.release();
            this.customize.finish();
            return;
        }
        // May be null only on the options-skipped path; when present it is used even if options
        // were skipped.
        this.productVariantSku = this.customize.getIntent().getStringExtra("PRODUCT_VARIANT_SKU");
        // A SKU is required unless options were skipped; in that case the first variant is taken
        // instead.
        if (!productOptionsSkipped && StringUtils.isEmpty(this.productVariantSku)) {
            SuperActivityCustomize.log.error("Product variant SKU must be defined.");
            this.customize.release();
            this.customize.finish();
            return;
        }
        this.customize.batchCallback = new ApiRequestBatch(this.customize) {
            @Override
            public void onFinish() {
                // All four pieces must arrive; an empty variant list or details list counts as a
                // failed fetch.
                if (CustomizeProductLoader.this.customize.product == null || CustomizeProductLoader.this.customize.productVariant == null || ViewUtils.isEmptyOrNull(CustomizeProductLoader.this.customize.productVariants) || ViewUtils.isEmptyOrNull(CustomizeProductLoader.this.customize.buildOptions)) {
                    // The error dialog is shown but the activity is not finished, so the user
                    // stays on it without a setup.
                    DialogUtils.showErrorDialog(CustomizeProductLoader.this.customize);
                    SuperActivityCustomize.log.error("Something was not fetched by batch API call.");
                    return;
                }
                SuperActivityCustomize.log.info("Data fetched successfully.");
                // Runs only after every fetched value has passed the check above.
                CustomizeProductLoader.this.customize.startProductSetup();
            }

            @Override
            public void onCancel() {
                // A cancelled batch ends the activity instead of showing an error.
                CustomizeProductLoader.this.customize.finish();
            }
        };
        // The product is picked by productId in ProductListCallback once the list arrives.
        ApiClient.getAllProducts(this.customize.batchCallback, this.customize, new ProductListCallback(this));
        ApiClient.getProductVariants(this.productId, this.customize.batchCallback, this.customize, new ResponseCallback<ProductVariantsResponse>() {
            @Override
            public void onResponse(final ProductVariantsResponse productVariantsResponse) {
                // With an empty list nothing is stored, so onFinish sees a null variant and shows
                // the error.
                if (!productVariantsResponse.getProductVariants().isEmpty()) {
                    // Stored before a variant is chosen, so the list is kept even when the SKU
                    // matches nothing.
                    CustomizeProductLoader.this.customize.productVariants = productVariantsResponse.getProductVariants();
                    if (StringUtils.isNotEmpty(CustomizeProductLoader.this.productVariantSku)) {
                        // If the SKU matches no variant, productVariant stays null and the details
                        // fetch is skipped.
                        CustomizeProductLoader.this.customize.productVariant = ProductVariant.findBySku(productVariantsResponse.getProductVariants(), CustomizeProductLoader.this.productVariantSku);
                    }
                    else {
                        // Options-skipped path: the first variant in response order becomes the
                        // chosen one.
                        CustomizeProductLoader.this.customize.productVariant = productVariantsResponse.getProductVariants().get(0);
                    }
                    if (CustomizeProductLoader.this.customize.productVariant != null) {
                        // Joins the same batch, so onFinish waits for this nested request as well.
                        ApiClient.getProductBuildInfo(CustomizeProductLoader.this.customize.productVariant.getSku(), CustomizeProductLoader.this.customize.batchCallback, CustomizeProductLoader.this.customize, new VariantBuildInfoCallback(CustomizeProductLoader.this));
                    }
                }
            }
        });
        // Requests are queued first and sent together here; registering after start would leave
        // them outside the batch.
        this.customize.batchCallback.start();
        // Release follows start directly; nothing here waits for the answers, which reach the
        // callbacks through the batch.
        this.customize.release();
    }
}

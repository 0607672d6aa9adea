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
class SuperActivityCustomizeClosure19 implements Runnable {
    int productId;
    String productVariantSku;
    final SuperActivityCustomize customize;

    SuperActivityCustomizeClosure19(SuperActivityCustomize customize) {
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
        final boolean booleanExtra = this.customize.getIntent().getBooleanExtra("PRODUCT_OPTIONS_SKIPPED", false);
        // -1 is the default for a missing PRODUCT_ID and ends the activity.
        this.productId = this.customize.getIntent().getIntExtra("PRODUCT_ID", -1);
        if (this.productId == -1) {
            SuperActivityCustomize.log.error("Product ID must be defined for this activity.");
            this.customize.release();
            this.customize.finish();
            return;
        }
        this.productVariantSku = this.customize.getIntent().getStringExtra("PRODUCT_VARIANT_SKU");
        // A SKU is required unless options were skipped; in that case the first variant is taken
        // instead.
        if (!booleanExtra && StringUtils.isEmpty(this.productVariantSku)) {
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
                if (SuperActivityCustomizeClosure19.this.customize.product == null || SuperActivityCustomizeClosure19.this.customize.productVariant == null || ViewUtils.isEmptyOrNull(SuperActivityCustomizeClosure19.this.customize.productVariants) || ViewUtils.isEmptyOrNull(SuperActivityCustomizeClosure19.this.customize.buildOptions)) {
                    DialogUtils.showErrorDialog(SuperActivityCustomizeClosure19.this.customize);
                    SuperActivityCustomize.log.error("Something was not fetched by batch API call.");
                    return;
                }
                SuperActivityCustomize.log.info("Data fetched successfully.");
                // Runs only after every fetched value has passed the check above.
                SuperActivityCustomizeClosure19.this.customize.startProductSetup();
            }

            @Override
            public void onCancel() {
                SuperActivityCustomizeClosure19.this.customize.finish();
            }
        };
        ApiClient.getAllProducts(this.customize.batchCallback, this.customize, new SuperActivityCustomizeClosure19x2(this));
        ApiClient.getProductVariants(this.productId, this.customize.batchCallback, this.customize, new ResponseCallback<ProductVariantsResponse>() {
            @Override
            public void onResponse(final ProductVariantsResponse productVariantsResponse) {
                // With an empty list nothing is stored, so onFinish sees a null variant and shows
                // the error.
                if (!productVariantsResponse.getProductVariants().isEmpty()) {
                    SuperActivityCustomizeClosure19.this.customize.productVariants = productVariantsResponse.getProductVariants();
                    if (StringUtils.isNotEmpty(SuperActivityCustomizeClosure19.this.productVariantSku)) {
                        // If the SKU matches no variant, productVariant stays null and the details
                        // fetch is skipped.
                        SuperActivityCustomizeClosure19.this.customize.productVariant = ProductVariant.findBySku(productVariantsResponse.getProductVariants(), SuperActivityCustomizeClosure19.this.productVariantSku);
                    }
                    else {
                        SuperActivityCustomizeClosure19.this.customize.productVariant = productVariantsResponse.getProductVariants().get(0);
                    }
                    if (SuperActivityCustomizeClosure19.this.customize.productVariant != null) {
                        // Joins the same batch, so onFinish waits for this nested request as well.
                        ApiClient.getProductBuildInfo(SuperActivityCustomizeClosure19.this.customize.productVariant.getSku(), SuperActivityCustomizeClosure19.this.customize.batchCallback, SuperActivityCustomizeClosure19.this.customize, new SuperActivityCustomizeClosure19x3x1(SuperActivityCustomizeClosure19.this));
                    }
                }
            }
        });
        // Requests are queued first and sent together here; registering after start would leave
        // them outside the batch.
        this.customize.batchCallback.start();
        this.customize.release();
    }
}

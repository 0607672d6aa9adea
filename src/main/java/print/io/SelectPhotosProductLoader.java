/*
 * Prepares the photo selection screen. Once country and currency are loaded, it reads the product
 * id, an optional variant SKU and the options-skipped flag from the intent. It then builds a
 * DataFetchBatch in activity.batchTask and adds the products and variants requests to it. The
 * build info request is added from inside the variants callback, to the same batch, once the
 * variant is known. Results land in activity.product, productVariant and productBuildOptions.
 */
package print.io;

import print.io.beans.productvariants.ProductVariant;
import print.io.beans.Product;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.beans.response.ProductVariantsResponse;
import print.io.beans.response.ProductsResponse;

import unnamed.ApiClient;
import unnamed.ApiRequestBatch;
import unnamed.DialogUtils;
import unnamed.ResponseCallback;
import unnamed.StringUtils;
import unnamed.ViewUtils;

/**
 * Loads all products, the chosen variant and that variant's build info in one request batch; the
 * batch's onFinish then loads the product into the screen.
 */
class SelectPhotosProductLoader
  implements Runnable
{
  /**
   * Read by the products callback to pick the product out of the full list.
   */
  int productId;
  /**
   * May be null or blank when options were skipped; then the variants callback takes the first
   * variant instead.
   */
  String productVariantSku;
  final ActivitySelectPhotos activity;

  SelectPhotosProductLoader(ActivitySelectPhotos activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    this.activity.acquire();
    // Any earlier batch is released before the field is replaced by a new one.
    ViewUtils.releaseQuietly(this.activity.batchTask);
    // Country and currency must load before any request is made. The error dialog appears only
    // while the activity is resumed.
    if (!this.activity.loadCountryAndCurrency())
    {
      this.activity.release();
      if (this.activity.isActivityResumed())
        DialogUtils.showErrorDialog(this.activity);
      return;
    }
    // When the options screen was skipped, a blank SKU is allowed and the first returned variant
    // is used instead.
    boolean productOptionsSkipped = this.activity.getIntent().getBooleanExtra("PRODUCT_OPTIONS_SKIPPED", false);
    this.productId = this.activity.getIntent().getIntExtra("PRODUCT_ID", -1);
    // -1 is the default for an absent extra, so no real product id may equal it.
    if (this.productId == -1)
    {
      ActivitySelectPhotos.log.error("Product ID must be defined for this activity.");
      this.activity.release();
      this.activity.finish();
      return;
    }
    this.productVariantSku = this.activity.getIntent().getStringExtra("PRODUCT_VARIANT_SKU");
    if ((!productOptionsSkipped) && (StringUtils.isBlank(this.productVariantSku)))
    {
      ActivitySelectPhotos.log.error("Product variant SKU must be defined.");
      this.activity.release();
      this.activity.finish();
      return;
    }
    // The new batch replaces the one released above; DataFetchBatch is an inner class of the
    // activity, so it is created with the activity as its outer instance.
    this.activity.batchTask = this.activity.new DataFetchBatch(this.activity);
    ApiClient.getAllProducts(this.activity.batchTask, this.activity, new ResponseCallback<ProductsResponse>(){
      // Only the products request here defines failure handling; it shows the error dialog.
      public void onFailure() {
        DialogUtils.showErrorDialog(activity);
      }

      @Override
      public void onResponse(ProductsResponse productsResponse) {
        SelectPhotosProductLoader.this.activity.product = Product.findById(productsResponse.getProducts(), productId);
      }
    });
    ApiClient.getProductVariants(this.productId, this.activity.batchTask, this.activity, new ResponseCallback<ProductVariantsResponse>(){
      @Override
      public void onResponse(ProductVariantsResponse response) {
        // An empty variant list leaves productVariant unchanged and requests no build info.
        if (!response.getProductVariants().isEmpty())
        {
          // With a SKU the lookup result is checked for null below before any build info is
          // requested.
          if (StringUtils.isNotBlank(productVariantSku))
            SelectPhotosProductLoader.this.activity.productVariant = ProductVariant.findBySku(response.getProductVariants(), productVariantSku);
          else
            SelectPhotosProductLoader.this.activity.productVariant = response.getProductVariants().get(0);
          // Build info is requested only when a variant was found.
          if (SelectPhotosProductLoader.this.activity.productVariant != null)
          {
            // Uses the chosen variant's own SKU, so when the first variant was taken its SKU is
            // sent even though the intent had none.
            ApiClient.getProductBuildInfo(SelectPhotosProductLoader.this.activity.productVariant.getSku(), SelectPhotosProductLoader.this.activity.batchTask, activity, new ResponseCallback<ProductBuildInfoResponse>(){
              @Override
              public void onResponse(ProductBuildInfoResponse buildInfoResponse) {
                // An error response is still stored, so productBuildOptions is set in both branches.
                if (buildInfoResponse.isHadError())
                {
                  SelectPhotosProductLoader.this.activity.productBuildOptions = buildInfoResponse.getOptions();
                  // On an error the dialog is shown in addition to storing the options.
                  DialogUtils.showErrorDialog(activity);
                  return;
                }
                SelectPhotosProductLoader.this.activity.productBuildOptions = buildInfoResponse.getOptions();
              }
            });
          }
        }
      }
    });
    // Started only after the first two requests have been added.
    this.activity.batchTask.start();
    // Progress is hidden right after start; the batch keeps its own progress while it runs.
    this.activity.release();
  }
}

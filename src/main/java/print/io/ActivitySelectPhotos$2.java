package print.io;

import java.util.HashMap;
import java.util.Iterator;

import print.io.beans.productvariants.ProductVariant;
import print.io.beans.products.Product;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.beans.response.ProductVariantsResponse;
import print.io.beans.response.ProductsResponse;
import print.io.beans.response.Response;

import unnamed.ApiClient;
import unnamed.ApiRequestBatch;
import unnamed.DialogUtils;
import unnamed.ResponseCallback;
import unnamed.StringUtils;
import unnamed.ViewUtils;

/**
 * Loads all products, the chosen variant and that variant's build info in one request batch, then
 * fills the template combos once the batch finishes.
 */
class ActivitySelectPhotos$2
  implements Runnable
{
  int productId;
  String productVariantSku;
  final ActivitySelectPhotos activity;

  ActivitySelectPhotos$2(ActivitySelectPhotos activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    this.activity.showProgress();
    // Any earlier batch is released before the field is replaced by a new one.
    ViewUtils.releaseQuietly(this.activity.batchTask);
    // Country and currency must load before any request is made. The error dialog appears only
    // while the activity is resumed.
    if (!this.activity.loadCountryAndCurrency())
    {
      this.activity.hideProgress();
      if (this.activity.isResumed())
        DialogUtils.showConnectionError(this.activity);
      return;
    }
    // When the options screen was skipped, a blank SKU is allowed and the first returned variant
    // is used instead.
    boolean bool = this.activity.getIntent().getBooleanExtra("PRODUCT_OPTIONS_SKIPPED", false);
    this.productId = this.activity.getIntent().getIntExtra("PRODUCT_ID", -1);
    // -1 is the default for an absent extra, so no real product id may equal it.
    if (this.productId == -1)
    {
      ActivitySelectPhotos.log.error("Product ID must be defined for this activity.");
      this.activity.finish();
      return;
    }
    this.productVariantSku = this.activity.getIntent().getStringExtra("PRODUCT_VARIANT_SKU");
    if ((!bool) && (StringUtils.isBlank(this.productVariantSku)))
    {
      ActivitySelectPhotos.log.error("Product variant SKU must be defined.");
      this.activity.finish();
      return;
    }
    this.activity.batchTask = new ApiRequestBatch(this.activity)
    {
      @Override
      public void onFinish()
      {
        activity.populateTemplateCombos();
        activity.loadProjectToCart();
        activity.hideProgress();
      }

      @Override
      public void onStart()
      {
        activity.showProgress();
      }
    };
    ApiClient.getAllProducts(this.activity.batchTask, this.activity, new ResponseCallback<ProductsResponse>(){
      public void onFailure(Response response) {
        DialogUtils.showConnectionError(activity);
      }

      @Override
      public void onSuccess(ProductsResponse productsResponse) {
        activity.products = productsResponse.getProducts();
        activity.proportionMap = new HashMap(activity.products.size());

        Iterator iterator = productsResponse.getProducts().iterator();
        while (iterator.hasNext())
        {
          Product product = (Product)iterator.next();
          // The width-to-height ratio is cut, not rounded, to three decimals. For 1000 x 1500,
          // 666.66 is cast to 666 and stored as 0.666.
          double d = (int)(1000.0D * product.getImageSize().getWidth() / product.getImageSize().getHeight()) / 1000.0D;
          activity.proportionMap.put(Integer.valueOf(product.getId()), Double.valueOf(d));
          d = (int)(1000.0D * product.getSafeAreaSize().getWidth() / product.getSafeAreaSize().getHeight()) / 1000.0D;
          // Safe-area ratios share the map with image ratios, keyed by id minus 1000. Product 12
          // stores its safe-area ratio under -988.
          activity.proportionMap.put(Integer.valueOf(-1000 + product.getId()), Double.valueOf(d));
        }
      }
    });
    ApiClient.getProductVariants(this.productId, this.activity.batchTask, this.activity, new ResponseCallback<ProductVariantsResponse>(){
      @Override
      public void onSuccess(ProductVariantsResponse response) {
        // An empty variant list leaves productVariant unchanged and requests no build info.
        if (!response.getProductVariants().isEmpty())
        {
          if (StringUtils.isNotBlank(productVariantSku))
            activity.productVariant = ProductVariant.findBySku(response.getProductVariants(), productVariantSku);
          else
            activity.productVariant = ((ProductVariant)response.getProductVariants().get(0));
          // Build info is requested only when a variant was found.
          if (activity.productVariant != null)
          {
            ApiClient.getProductBuildInfo(activity.productVariant.getSku(), activity.batchTask, activity, new ResponseCallback<ProductBuildInfoResponse>(){
              @Override
              public void onSuccess(ProductBuildInfoResponse buildInfoResponse) {
                // An error response is still stored, so productBuildInfo is set in both branches.
                if (buildInfoResponse.isHadError())
                {
                  activity.productBuildInfo = buildInfoResponse;
                  DialogUtils.showConnectionError(activity);
                  return;
                }
                activity.productBuildInfo = buildInfoResponse;
              }
            });
          }
        }
      }
    });
    this.activity.batchTask.start();
    // Progress is hidden right after start. onStart shows it again and onFinish hides it.
    this.activity.hideProgress();
  }
}

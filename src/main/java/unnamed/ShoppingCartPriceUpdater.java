/*
 * Refreshes the prices of items in the stored cart on its own thread, at most once an hour after a
 * fully successful run. It downloads product variants for each distinct product id and matches
 * them by SKU. run limits requests to five in flight and waits on a latch that every request path
 * counts down. Only when no request failed does it update prices, remove items whose SKU
 * disappeared and record the update time. Every exit path ends in notifyComplete, which, under the
 * shared lock, marks the task finished and informs the listener and the callback.
 */
package unnamed;

import android.app.AlarmManager;
import android.content.Context;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ProductVariantsResponse;

public class ShoppingCartPriceUpdater extends Thread {

    private static final TaggedLogger logger = new TaggedLogger(ShoppingCartPriceUpdater.class);

    public interface FinishedListener {

        void onFinished(boolean serverFailed, boolean networkFailed, boolean cartChanged);
    }

    /**
     * Shared with the caller; the skip check and notifyComplete run while holding it.
     */
    private Object lock;
    private Context context;
    private FinishedListener listener;
    private OnCompleteListener completeCallback;
    /**
     * Set only by notifyComplete, so it is true once run has ended on any path.
     */
    private boolean finished;

    private boolean cartChanged;
    /**
     * Set by request callbacks; once either failure flag is true, remaining products are not
     * requested and no prices are applied.
     */
    private boolean serverFailed;
    private boolean networkFailed;

    public ShoppingCartPriceUpdater(Context context, Object lock, OnCompleteListener completeCallback) {
        this.context = context.getApplicationContext();
        this.lock = lock;
        this.completeCallback = completeCallback;
    }

    private void notifyComplete() {
        synchronized (lock) {
            finished = true;

            if (listener != null) {
                listener.onFinished(serverFailed, networkFailed, cartChanged);
            }

            if (completeCallback != null) {
                // The callback receives true whether the run updated, skipped or failed.
                completeCallback.onComplete(true);
            }
        }
    }

    public void setListener(FinishedListener listener) {
        this.listener = listener;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        final ShoppingCart cart = ShoppingCartStorage.getCart(context);

        synchronized (lock) {
            // A missing key defaults to 0, so a first run is never skipped for time; otherwise a
            // run within 3,600,000 ms of the last full success is skipped.
            long lastUpdate = ViewUtils.getAppPreferences(context).getLong(
                    "LAST_SHOPPING_CART_PRICES_UPDATE_TIME", 0);

            // If no items or updated within the last hour
            if (cart.getItems().isEmpty() ||
                    System.currentTimeMillis() - lastUpdate < AlarmManager.INTERVAL_HOUR) {
                logger.info("Update shopping cart prices skipped.");

                notifyComplete();

                return;
            }
        }

        final long start = System.currentTimeMillis();

        logger.info("Update shopping cart prices started.");

        // Items may share a product id; e.g. items of products 7, 7 and 9 give ids {7, 9} and two
        // requests.
        HashSet<Integer> uniqueProductIds = new HashSet<>(cart.getItems().size());

        synchronized (cart) {
            for (CartItem cartItem : cart.getItems()) {
                uniqueProductIds.add(cartItem.getProductId());
            }
        }

        final Map<Integer, ProductVariantsResponse> responses =
                new LinkedHashMap<>(uniqueProductIds.size());

        // Counted down exactly once per id on every path (response, network error, server failure,
        // not started, or skipped after a failure), so await returns once all are settled.
        final CountDownLatch downloadTasks = new CountDownLatch(uniqueProductIds.size());
        final AtomicInteger concurrentTasks = new AtomicInteger(0);

        for (final int productId : uniqueProductIds) {
            // Polls every 10 ms while five requests are in flight; only this thread increments, so
            // the count stays at five or below.
            while (concurrentTasks.get() > 4) { // Do not exceed 5 concurrent tasks
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    notifyComplete();

                    return;
                }
            }

            if (serverFailed || networkFailed) {
                downloadTasks.countDown();

                continue;
            }

            concurrentTasks.incrementAndGet();

            boolean started = ApiClient.tryGetProductVariants(context, productId, null,
                    new ResponseCallback<ProductVariantsResponse>() {
                        @Override
                        public void onResponse(ProductVariantsResponse response) {
                            responses.put(productId, response);

                            concurrentTasks.decrementAndGet();
                            downloadTasks.countDown();
                        }

                        @Override
                        public void onNetworkError() {
                            networkFailed = true;

                            concurrentTasks.decrementAndGet();
                            downloadTasks.countDown();
                        }

                        @Override
                        public void onFailure() {
                            serverFailed = true;

                            concurrentTasks.decrementAndGet();
                            downloadTasks.countDown();
                        }
                    }
            );

            // A request that did not start gets no callback, so its counts are undone here; its
            // items then have no response and keep their price.
            if (!started) {
                concurrentTasks.decrementAndGet();
                downloadTasks.countDown();
            }


        }

        try {
            downloadTasks.await();
        } catch (InterruptedException e) {
            notifyComplete();

            return;
        }

        Set<String> updatedSkus = new HashSet<>(uniqueProductIds.size());

        boolean allProductsDownloadedSuccessfully = !serverFailed && !networkFailed;

        if (allProductsDownloadedSuccessfully) {
            synchronized (cart) {
                for (Iterator<CartItem> iter = cart.getItems().iterator(); iter.hasNext(); ) {
                    CartItem cartItem = iter.next();
                    // Items without a SKU are logged and kept unchanged.
                    String sku = cartItem.getProductVariant() != null ?
                            cartItem.getProductVariant().getSku() : null;

                    if (StringUtils.isNotEmpty(sku)) {
                        ProductVariantsResponse downloadedProduct =
                                responses.get(cartItem.getProductId());

                        if (downloadedProduct != null) {
                            ProductVariant updatedProductVariant = ProductVariant.findBySku(
                                    downloadedProduct.getProductVariants(), sku);

                            if (updatedProductVariant != null) {
                                double oldPrice = cartItem.getPrice();
                                double newPrice = updatedProductVariant.getPriceInfo().getPrice();

                                cartItem.setPrice(newPrice);

                                // The new price is written either way; only a changed price counts
                                // toward the log.
                                if (oldPrice != newPrice) {
                                    updatedSkus.add(sku);
                                }
                            } else {
                                // Removal goes through the iterator because the cart's list is
                                // being iterated.
                                iter.remove();

                                cartChanged = true;

                                logger.info("Cart item removed. Product had invalid SKU: " + sku);
                            }
                        }
                    } else {
                        logger.error("Cart item product variant SKU is null.");
                    }
                }
            }

            // Saved only after a full success, so a failed run is retried on the next start
            // instead of waiting an hour.
            ViewUtils.getAppPreferences(context).edit().putLong(
                    "LAST_SHOPPING_CART_PRICES_UPDATE_TIME",
                    System.currentTimeMillis()).commit();
        }

        if (!updatedSkus.isEmpty()) {
            logger.info("Prices updated for " + updatedSkus.size() + " SKUs.");
        } else {
            logger.info("Price have not been changed. " +
                    (allProductsDownloadedSuccessfully ? "" : "- Had server issue."));
        }

        // Elapsed milliseconds over 1000f; e.g. 2500 ms is logged as 2.5 seconds.
        logger.info("Update shopping cart prices ended. Task executed in " +
                ((System.currentTimeMillis() - start) / 1000f) + " seconds." );

        notifyComplete();
    }
}

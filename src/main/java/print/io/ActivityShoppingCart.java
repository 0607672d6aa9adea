/*
 * Runs the shopping cart screen: it lists cart items, lets the user change quantities, delete
 * items, apply or remove a coupon, and go on to checkout. Every resume calls loadData, which loads
 * country and currency on a background thread and then starts an ApiRequestBatch whose onFinish
 * calls refreshPrices. refreshPrices restarts CartController's price task and re-applies the
 * coupon through applyPromoCode, which requests a price estimate and updates the discount and
 * total views. Cart state lives in the shared ShoppingCart, and most changes to it are followed by
 * syncCartChanges, while the promo code is also mirrored into the config through setPromoCode and
 * applyConfigAsync. The promo code row and the subtotal row are shown together, and the coupon
 * entry row takes their place while the user edits a code.
 */
package print.io;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.beans.producttemplate.Space;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.Order;
import print.io.beans.productvariants.OrderItem;
import print.io.beans.productvariants.Payment;
import print.io.beans.response.PriceEstimateResponse;
import print.io.beans.response.ProductsResponse;
import print.io.piopublic.AddMoreProductsButtonStrategy;
import print.io.piopublic.Screen;
import print.io.view.deletablelist.ShoppingCartItemView;

import unnamed.Analytics;
import unnamed.AnalyticsEvent;
import unnamed.ApiClient;
import unnamed.ApiRequestBatch;
import unnamed.BaseHelpDialog;
import unnamed.CartController;
import unnamed.ConfirmDialogs;
import unnamed.ContentHeightAdjuster;
import unnamed.DialogUtils;
import unnamed.ImageStorage;
import unnamed.PhotoStorage;
import unnamed.FormatUtils;
import unnamed.ResponseCallback;
import unnamed.RetryDialog;
import unnamed.CartAdapter;
import unnamed.ShoppingCartPriceUpdater;
import unnamed.TaggedLogger;
import unnamed.StringUtils;
import unnamed.TextShrinker;
import unnamed.ViewUtils;
import unnamed.WhatsNewTask;

/**
 * Item views report deletes, quantity edits and content taps back here through the
 * QuantityListener callbacks onDelete, onQuantityChanged and onContentClick.
 */
public class ActivityShoppingCart extends ActivitySideMenu implements ShoppingCartItemView.QuantityListener {

    private final static TaggedLogger logger = new TaggedLogger(ActivityShoppingCart.class);

    private EditText couponEdit;
    private TextView priceText, discountText, promoCodeText, removeItemCancelButton, removeItemButton, checkoutButton;
    private View bottomButtonsGroup;
    private ListView listView;
    /**
     * Batch started by loadData; it is released in onPause and again by loadData before a new
     * batch replaces it.
     */
    private ApiRequestBatch fetchTask;
    /**
     * Kept in a field so the retry dialog in refreshPrices can restart CartController's task with
     * the same listener.
     */
    private ShoppingCartPriceUpdater.FinishedListener cartPriceListener;
    /**
     * Created on the first refreshCartViews call and null before that, which is why the
     * remove-mode handlers check it.
     */
    private CartAdapter cartAdapter;
    /**
     * True while the list is in edit mode; onBackPressed checks it first, so Back leaves edit mode
     * before any navigation.
     */
    private boolean removeItemMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_cart);

        listView = (ListView) findViewById(R.id.listview_shopping_cart);
        bottomButtonsGroup = findViewById(R.id.layout_bottom_buttons_group);
        checkoutButton = (TextView) findViewById(R.id.button_checkout);
        removeItemButton = (TextView) findViewById(R.id.button_remove_item);
        removeItemCancelButton = (TextView) findViewById(R.id.button_remove_item_cancel);
        promoCodeText = (TextView) findViewById(R.id.textview_promo_code);
        couponEdit = (EditText) findViewById(R.id.edittext_coupon);
        // The bottom button group is hidden while the coupon field has focus and shown again once
        // focus leaves it.
        couponEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ViewUtils.setVisibleOrGone(!hasFocus, bottomButtonsGroup);
            }
        });

        priceText = (TextView) findViewById(R.id.textview_price);
        discountText = (TextView) findViewById(R.id.textview_discount);

        // Despite the variable name, the add-more view is attached as a list footer, and only when
        // the config enables it.
        if (getPIOConfig().isShownAddMoreProductsInShoppingCart()) {
            View addMoreHeader = inflater.inflate(R.layout.item_add_more_products, listView, false);
            addMoreHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.sendEvent(ActivityShoppingCart.this, new AnalyticsEvent("Shopping Cart", "Shopping Cart - Add More Products", "Shopping Cart - Add More Products", 0L));
                    // Two strategies: return to the host app's activity, or reopen this library's
                    // home activity.
                    if(getPIOConfig().getAddMoreProductsButtonStrategy() == AddMoreProductsButtonStrategy.RETURN_TO_HOST_ACTIVITY){
                        String hostAppActivity = getPIOConfig().getHostAppActivity();
                        if (StringUtils.isNotEmpty(hostAppActivity)) {
                            Intent i = new Intent();
                            // The package for the component is cut from the class name at its last
                            // dot, e.g. "com.example.app.MainActivity" gives package
                            // "com.example.app", so the host activity must live in the package its
                            // name starts with.
                            i.setComponent( new ComponentName(hostAppActivity.substring(0, hostAppActivity.lastIndexOf(".")), hostAppActivity));
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }else{
                            // Under the return strategy an unset host activity is treated as a
                            // configuration error and throws when the footer is clicked.
                            throw new RuntimeException("HostAppActivity not set. Set host app activity using PIOConfig.setHostAppActivity().");
                        }
                    }else{
                        // CLEAR_TOP with SINGLE_TOP brings back an existing home instance, the
                        // extras ask it to close the side menu and start clean, and finish removes
                        // the cart from the stack.
                        Intent intent = new Intent(ActivityShoppingCart.this, PIOActivity.getHomeActivityClass(getPIOConfig().getScreenVersion()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("CLOSE_SIDE_MENU", true);
                        intent.putExtra("CLEAN_START", true);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        finish();
                    }
                }
            });
            listView.addFooterView(addMoreHeader);
        }

        if (getPIOConfig().isHideStatusBar()) {
            // The adjuster is attached only when the config hides the status bar.
            ContentHeightAdjuster.attach(this);
        }
        Analytics.sendScreen(this, "Shopping Cart");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing the batch here stops its success or failure callbacks from acting on a paused
        // activity; onResume starts a fresh one through loadData.
        ViewUtils.releaseQuietly(fetchTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Data and prices are reloaded on every resume, including returns from the customize and
        // checkout screens.
        loadData();
        PhotoStorage.clearPhotos(this);
    }

    /**
     * Sets the total label to the given price formatted in the current currency, shrinking the
     * text to fit.
     */
    private void showPrice(double totalPrice) {
        // The size is reset to the normal dimension first, so each call starts shrinking from full
        // size rather than from a smaller size left by an earlier, longer price.
        float textSize = getResources().getDimension(R.dimen.text_size_normal);
        priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        priceText.setText(FormatUtils.formatPrice(getCurrency(), totalPrice));
        TextShrinker.shrinkToFit(priceText);
    }

    /**
     * Fetches the product catalog, then picks a customize activity for the item at this position
     * by its product id category. The item is read by position when the response arrives, not when
     * the user tapped.
     */
    private void openCustomizeScreen(final int position) {
        ApiClient.getAllProducts(this, new ResponseCallback<ProductsResponse>() {
            @Override
            public void onResponse(ProductsResponse productsResponse) {
                Intent intent = null;

                CartItem cartItem = getShoppingCart().getItems().get(position);
                int productId = cartItem.getProductId();
                Product product = Product.findById(productsResponse.getProducts(), productId);
                // A product id that is missing from the catalog gets a message and no navigation.
                if (product == null) {
                    DialogUtils.showMessage(ActivityShoppingCart.this, getString(R.string.product_not_supported));
                } else {
                    if (ViewUtils.isKnownProductType(productId)) {
                        intent = new Intent(ActivityShoppingCart.this, ActivityCustomizeProduct.class);
                    } else if (ViewUtils.isLegacyType(productId)) {
                        intent = new Intent(ActivityShoppingCart.this, ActivityCustomizeList.class);
                    } else if (ViewUtils.isCoasterType(productId)) {
                        // Coaster items choose a screen by their product type: type 1 opens the
                        // product customizer, any other type opens the list customizer.
                        if (cartItem.getProductType() == 1) {
                            intent = new Intent(ActivityShoppingCart.this, ActivityCustomizeProduct.class);
                        } else {
                            intent = new Intent(ActivityShoppingCart.this, ActivityCustomizeList.class);
                        }
                    } else if (ViewUtils.isPhotobookType(productId)) {
                        intent = new Intent(ActivityShoppingCart.this, ActivityCustomizePhotobook.class);
                    } else {
                        // Unknown types only show a toast; intent stays null, so nothing is
                        // started below.
                        Toast.makeText(getApplicationContext(), R.string.product_not_supported, Toast.LENGTH_SHORT).show();
                    }

                    if (intent != null) {
                        // The position, not the item, is passed on, so the customize screen must
                        // look the item up in the same shared cart.
                        intent.putExtra("CART_ITEM_POSITION", position);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            }
        });
    }

    /**
     * In remove mode only the cancel button is visible; otherwise remove and checkout are visible
     * and cancel is gone.
     */
    private void toggleRemoveMode(boolean deleteMode) {
        removeItemMode = deleteMode;
        ViewUtils.setVisibleOrGone(deleteMode, removeItemCancelButton);
        ViewUtils.setVisibleOrGone(!deleteMode, removeItemButton, checkoutButton);
    }

    /**
     * Two paths depend on the field text. An empty code clears the coupon from cart and config and
     * restores the promo row; a non-empty code is stored in the config and, if the cart has items,
     * checked through a price estimate. showFeedback is true only for the Apply button; the silent
     * re-applies from refreshPrices, removeCartItem and onQuantityChanged pass false.
     */
    private void applyPromoCode(final boolean showFeedback) {
        final String code = couponEdit.getText().toString();
        if (StringUtils.isEmpty(code)) {
            getShoppingCart().removeCoupon();
            syncCartChanges();
            getPIOConfig().setPromoCode(null);
            applyConfigAsync();
            onClickPromoCodeCancel(null);
            if (showFeedback) {
                DialogUtils.showMessage(this, getString(R.string.enter_promo_code));
            }
        } else {
            // With an empty cart the code is saved in the config but no estimate is requested and
            // the views stay as they are.
            getPIOConfig().setPromoCode(code);
            applyConfigAsync();

           // estimate the cart price with the coupon applied
            if(getShoppingCart().getItems().size() > 0){
                try {

                    List< CartItem > cartItems = getShoppingCart().getItems();

                    List<OrderItem> orderItems = new ArrayList<OrderItem>();

                    // Each cart item becomes an OrderItem carrying its quantity, its variant SKU
                    // as template id, its template name and a fixed 1.
                    for (CartItem cartItem : cartItems) {
                        String templateId  = cartItem.getProductVariant().getSku();
                        orderItems.add( new OrderItem(cartItem.getQuantity(), templateId, cartItem.getTemplateName(), 1));
                    }

                    // The estimate order carries only the country code in its address and only the
                    // currency code in its payment.
                    JSONObject address = new JSONObject();

                    address.put("CountryCode", getCountry().getCode());

                    Address add = new Address(address);


                    JSONObject payment = new JSONObject();

                    payment.put("CurrencyCode", getCurrency().getCode());

                    Payment pay = new Payment(payment);


                    JSONArray item = new JSONArray(orderItems);

                    JSONObject myObj = new JSONObject();

                    myObj.put("Items",item);

                    // The typed code goes into the order, so the estimate reflects that code
                    // rather than the coupon already stored in the cart.
                    Order order = new Order(add,null,orderItems,pay,false,"",code);

                    ApiClient.getPriceEstimate(order, this, new ResponseCallback<PriceEstimateResponse>() {
                        @Override
                        public void onResponse(final PriceEstimateResponse priceEstimateResponse) {
                            // Success requires a non-null response with no error and an applied
                            // coupon; the discount and coupon code stored in the cart then come
                            // from the response, not from the typed text.
                            if(priceEstimateResponse != null && !priceEstimateResponse.isHadError() && priceEstimateResponse.isHadCouponApply()) {
                                getShoppingCart().setDiscountAmount(priceEstimateResponse.getCouponSavings().getPrice());
                                getShoppingCart().setCouponCode(priceEstimateResponse.getCouponInfo().getCouponCode());
                                syncCartChanges();
                                // Views are updated only for a positive discount; an applied
                                // coupon worth zero is stored but leaves the labels unchanged.
                                if (getShoppingCart().getDiscountAmount() > 0) {
                                    promoCodeText.setText(R.string.coupon_savings_short);
                                    // When the discounted total is exactly zero, the label shows
                                    // the cart total instead of the server's savings, e.g. a 20.00
                                    // cart shows -20.00.
                                    if(getShoppingCart().getTotalWithDiscount() == 0.0){
                                        discountText.setText("-" + FormatUtils.formatPrice(getCurrency(), getShoppingCart().getTotal()));
                                    }else {
                                        discountText.setText("-" + priceEstimateResponse.getCouponSavings().getFormattedPrice());
                                    }
                                    discountText.setVisibility(View.VISIBLE);
                                    showPrice(getShoppingCart().getTotalWithDiscount());

                                    // After a successful coupon the promo and subtotal rows are
                                    // shown and the entry row is hidden.
                                    findViewById(R.id.layout_promo_code).setVisibility(View.VISIBLE);
                                    findViewById(R.id.layout_subtotal).setVisibility(View.VISIBLE);
                                    findViewById(R.id.layout_coupon_entry).setVisibility(View.GONE);
                                }

                                if (showFeedback) {
                                    DialogUtils.showMessage(ActivityShoppingCart.this, getString(R.string.coupon_applied, priceEstimateResponse.getCouponSavings().getFormattedPrice()));
                                }

                            } else {

                                // Failure path: the rows are restored first. If the cart still
                                // holds an earlier coupon, the field is reset to it; otherwise the
                                // discount is hidden and onClickRemoveCoupon clears the code from
                                // config, cart and field.
                                onClickPromoCodeCancel(null);
                                if (StringUtils.isNotEmpty(getShoppingCart().getCouponCode())) {
                                    couponEdit.setText(getShoppingCart().getCouponCode());
                                }else{
                                    discountText.setText("");
                                    discountText.setVisibility(View.GONE);
                                    findViewById(R.id.layout_promo_code).setVisibility(View.GONE);
                                    findViewById(R.id.layout_subtotal).setVisibility(View.GONE);
                                    findViewById(R.id.layout_coupon_entry).setVisibility(View.VISIBLE);

                                    onClickRemoveCoupon(null);
                                }

                                if (showFeedback) {
                                    if (priceEstimateResponse != null) {
                                        // An error response yields the invalid-coupon message and
                                        // an unapplied coupon yields the not-applied message; a
                                        // null response shows nothing.
                                        String message = (priceEstimateResponse.isHadError()) ? getString(R.string.invalid_coupon)
                                                : (!priceEstimateResponse.isHadCouponApply()) ? getString(R.string.coupon_not_applied)
                                                : null;
                                        if (message != null) {
                                            DialogUtils.showMessage(ActivityShoppingCart.this, message);
                                        }
                                    }
                                }

                            }
                        }
                    });

                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The cart item is removed at once on the calling thread, while its image files are deleted on
     * a background thread that keeps its own reference to the item and can still read its spaces
     * after removal.
     */
    private void removeCartItem(final CartItem cartItem) {
        ViewUtils.startThread(new Runnable() {
            @Override
            public void run() {
                ImageStorage.deleteFile(cartItem.getProductImage());
                // Besides the product image, the local thumbnail of every image layer that has
                // photo data is deleted.
                for (Space space : cartItem.getCustomizeProduct().getSpaces()) {
                    for (Layer layer : space.getLayers(Layer.LayerType.IMAGE)) {
                        LayerImageContainer container = layer.getContainer();
                        if (container != null && container.photoData != null) {
                            ImageStorage.deleteFile(container.photoData.getLocalThumbnailUrl());
                        }
                    }
                }
            }
        });
        getShoppingCart().removeItem(cartItem);
        syncCartChanges();
        refreshCartViews();

        // re-apply the coupon, if present, to refresh the discount
        if (StringUtils.isNotEmpty(getShoppingCart().getCouponCode())) {
            applyPromoCode(false);
        }
    }

    private void loadData() {
        // The work runs off the UI thread; acquire and release bracket it, and both exit paths
        // call release.
        ViewUtils.startThread(new Runnable() {
            @Override
            public void run() {

                acquire();
                // Any earlier batch is released before a new one is created.
                ViewUtils.releaseQuietly(fetchTask);
                // If country and currency fail to load, no batch is started, and the error dialog
                // appears only if the activity is still resumed.
                if (!loadCountryAndCurrency()) {
                    release();
                    if (isActivityResumed()) {
                        DialogUtils.showErrorDialog(ActivityShoppingCart.this);
                    }
                    return;
                }

                // A finished batch moves on to refreshPrices; a cancelled batch closes the cart
                // screen.
                fetchTask = new ApiRequestBatch(ActivityShoppingCart.this) {

                    @Override
                    public void onFinish() {
                        logger.info("Data fetched successfully.");
                        refreshPrices();
                    }

                    @Override
                    public void onCancel() {
                        ActivityShoppingCart.this.finish();
                    }
                };
                fetchTask.start();
                // release follows start, not the batch's completion; the batch reports back
                // through onFinish or onCancel.
                release();
            }
        });
    }

    /**
     * Any running cart task is stopped before a new one starts. The acquire here is balanced by
     * the release at the start of the listener's UI runnable.
     */
    private void refreshPrices() {
        CartController.stopTask();

        acquire();

        cartPriceListener = new ShoppingCartPriceUpdater.FinishedListener() {
            @Override
            public void onFinished(final boolean serverFailed, final boolean networkFailed, final boolean cartChanged) {
                // The listener posts its work to the UI thread because it updates views and opens
                // dialogs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        release();

                        String errMsg = null;
                        // A network failure takes precedence over a server failure, and either one
                        // leads to the retry dialog.
                        if (networkFailed) {
                            errMsg = getString(R.string.internet_connection_error);
                        } else if (serverFailed) {
                            errMsg = getString(R.string.error_getting_shopping_cart_items_prices);
                        } else {
                            // On success a toast reports any items the price task removed from the
                            // cart, then the list is rebuilt and WhatsNewTask runs.
                            if (cartChanged) {
                                Toast.makeText(ActivityShoppingCart.this, R.string.error_some_items_were_removed_from_shopping_cart, Toast.LENGTH_LONG).show();
                            }
                            refreshCartViews();
                            ViewUtils.startThread(new WhatsNewTask(ActivityShoppingCart.this));
                        }

                        if (StringUtils.isNotEmpty(errMsg)) {
                            DialogUtils.showRetryDialog(ActivityShoppingCart.this, errMsg, new RetryDialog.Callback() {
                                @Override
                                public void onRetry() {
                                    // A retry acquires again, and the same listener releases it
                                    // when the restarted task finishes, so the two stay paired;
                                    // cancel closes the screen.
                                    acquire();
                                    CartController.startTask(ActivityShoppingCart.this, cartPriceListener);
                                }

                                @Override
                                public void onCancel() {
                                    ActivityShoppingCart.this.finish();
                                }
                            });
                        }
                    }
                });
            }
        };

        // The coupon re-apply below runs right after the task starts and does not wait for it to
        // finish.
        CartController.startTask(this, cartPriceListener);

        // refresh coupon code and get current price
        String couponCode = getShoppingCart().getCouponCode();
        // A promo code in the config overrides the cart's coupon, e.g. cart "A" and config "B"
        // fill the field with "B" and apply that. If both are empty, applyPromoCode takes its
        // empty path.
        if(StringUtils.isNotEmpty(getPIOConfig().getPromoCode())){
            couponCode = getPIOConfig().getPromoCode();
        }
        couponEdit.setText(couponCode);
        applyPromoCode(false);
    }

    /**
     * The adapter is built once with the cart's items, currency and country; later calls only swap
     * in the current item list.
     */
    private void refreshCartViews() {
        ShoppingCart cart = getShoppingCart();

        if (cartAdapter == null) {
            cartAdapter = new CartAdapter(this, this, cart.getItems(), getCurrency(), getCountry());
            listView.setAdapter(cartAdapter);
        } else {
            cartAdapter.setItems(cart.getItems());
        }

        // For an empty cart only the subtotal row stays, all three buttons are hidden, and the
        // discount is reset to zero so showPrice below uses no leftover discount.
        if (cart.getItems().isEmpty()) {
            findViewById(R.id.layout_subtotal).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_promo_code).setVisibility(View.GONE);
            findViewById(R.id.layout_coupon_entry).setVisibility(View.GONE);
            ViewUtils.setVisibleOrGone(false, checkoutButton, removeItemButton, removeItemCancelButton);
            cart.setDiscountAmount(0);
        }
        showPrice(cart.getTotalWithDiscount());
    }

    private void openShippingAddress() {
        Intent intent  = new Intent(this, ActivityChooseShippingAddress.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    @Override
    public void onDelete(final CartItem cartItem) {
        // Deletion always asks for confirmation first; declining leaves the cart unchanged.
        DialogUtils.showConfirmDialog(this, getString(R.string.delete_item_shopping_cart), new ConfirmDialogs.Callback() {
            @Override
            public void onResult(BaseHelpDialog dialog, boolean ok) {
                if (ok) {
                    removeCartItem(cartItem);
                }
            }
        });
    }

    @Override
    public void onQuantityChanged(final CartItem cartItem, int quantity, final ShoppingCartItemView.RevertListener revertListener) {
        // For a positive quantity the discount is zeroed before the change, so the shown price is
        // undiscounted until the silent re-apply answers. Example: 2 to 3 with coupon "X" first
        // shows the full price, then applyPromoCode(false) restores the discount. The re-apply
        // runs only when the quantity actually changed.
        if (quantity > 0) {
            boolean needReapplyCoupon = (cartItem.getQuantity() != quantity);
            ShoppingCart cart = getShoppingCart();
            cart.setDiscountAmount(0);

            cartItem.setQuantity(quantity);
            syncCartChanges();
            showPrice(cart.getTotalWithDiscount());

            // re-apply the coupon, if present, to refresh the discount
            if (StringUtils.isNotEmpty(getShoppingCart().getCouponCode()) && needReapplyCoupon) {
                applyPromoCode(false);
            }
        } else if (quantity == 0) {
            // A zero quantity asks for confirmation; declining calls revertListener so the item
            // view can restore its previous quantity. Negative quantities are ignored.
            DialogUtils.showConfirmDialog(this, getString(R.string.delete_item_shopping_cart), new ConfirmDialogs.Callback() {
                @Override
                public void onResult(BaseHelpDialog dialog, boolean ok) {
                    if (ok) {
                        removeCartItem(cartItem);
                    } else {
                        revertListener.onRevert();
                    }
                }
            });
        }
    }

    @Override
    public void onContentClick(CartItem cartItem) {
        // The item's position is looked up in the shared cart list and used to open its customize
        // screen.
        int position = getShoppingCart().getItems().indexOf(cartItem);
        openCustomizeScreen(position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the request with this code returns OK, the cart passes OK on to its own caller and
        // closes.
        if (requestCode == 49154) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves remove mode, then closes coupon entry, then exits to the host app if
        // the config says so, and only then navigates.
        if (removeItemMode) {
            onClickRemoveItemCancel(null);
        } else if (couponEdit.isShown()) {
            onClickPromoCodeCancel(null);
        } else if(getPIOConfig().isCloseWidgetFromShoppingCart()){
            exitToHostApp();
        } else {
            if (getIntent().hasExtra("REFERRAL")) {
                try {
                    // The REFERRAL extra holds a class name; any failure loading or starting that
                    // class falls through to the default handling below.
                    Class<?> referral = Class.forName(getIntent().getStringExtra("REFERRAL"));
                    Intent refIntent = new Intent(this, referral);
                    refIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(refIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    return;
                } catch (Exception e) {
                    // fall back to the default back navigation below
                }
            }
            // If the cart was the configured jump-to screen, Back opens the configured
            // navigate-back screen when one is set. An app-supplied product id other than -1 sends
            // the user to the home screen instead.
            if (getPIOConfig().getJumpToScreen() == Screen.SHOPPING_CART) {
                if (getPIOConfig().getNavigateBackScreen() != null){
                    Intent intent = new Intent(this, getPIOConfig().getNavigateBackScreen().getScreenClass(getPIOConfig().getScreenVersion()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("CLOSE_SIDE_MENU", true);
                    intent.putExtra("CLEAN_START", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    finish();
                }else {
                    super.onBackPressed();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            } else if (getPIOConfig().getProductIdFromApp() != -1){
                PIOActivity.openHomeScreen(this);
                finish();
            }else {
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }
    }
    /**
     * The keyboard is hidden before the coupon is applied with feedback dialogs.
     */
    public void onClickApplyCoupon(View view) {
        ViewUtils.hideSoftInput(this, couponEdit);
        applyPromoCode(true);
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickCheckout(View view) {
        // Checkout opens the shipping address screen only when the cart has items; an empty cart
        // gets a toast.
        if(getShoppingCart().getItems().size() > 0) {
            openShippingAddress();
        }else{
            Toast.makeText(getApplicationContext(), R.string.shopping_cart_empty, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Swaps the promo code and subtotal rows for the coupon entry row.
     */
    public void onClickPromoCode(View view) {
        findViewById(R.id.layout_promo_code).setVisibility(View.GONE);
        findViewById(R.id.layout_subtotal).setVisibility(View.GONE);
        findViewById(R.id.layout_coupon_entry).setVisibility(View.VISIBLE);
    }

    /**
     * Reverses onClickPromoCode and picks the promo label and discount visibility by whether the
     * cart holds a coupon code.
     */
    public void onClickPromoCodeCancel(View view) {
        findViewById(R.id.layout_promo_code).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_subtotal).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_coupon_entry).setVisibility(View.GONE);

        if (StringUtils.isNotEmpty(getShoppingCart().getCouponCode())) {
            promoCodeText.setText(R.string.coupon_savings_short);
            discountText.setVisibility(View.VISIBLE);
        } else {
            promoCodeText.setText(R.string.promo_code);
            discountText.setVisibility(View.GONE);
        }

        ViewUtils.hideSoftInput(this, couponEdit);
    }

    /**
     * Clears the coupon from the config, the cart and the field, then shows the undiscounted
     * total.
     */
    public void onClickRemoveCoupon(View view) {
        getPIOConfig().setPromoCode(null);
        applyConfigAsync();
        getShoppingCart().removeCoupon();
        syncCartChanges();

        couponEdit.setText("");
        showPrice(getShoppingCart().getTotalWithDiscount());
    }

    /**
     * Enters remove mode and puts the adapter, once it exists, into edit mode;
     * onClickRemoveItemCancel undoes both.
     */
    public void onClickRemoveItem(View view) {
        toggleRemoveMode(true);
        if(cartAdapter != null){
            cartAdapter.enableEditMode();
        }
    }

    public void onClickRemoveItemCancel(View view) {
        toggleRemoveMode(false);
        if(cartAdapter != null) {
            cartAdapter.disableEditMode();
        }
    }
}

/*
 * Shows the confirmation screen for an order that was just placed, then saves the order and
 * empties the cart. onResume calls fetchOrderData, which on a background thread loads country and
 * currency, then sends one batch of three API calls (shipping prices, products, countries) whose
 * callbacks fill fields. When the batch finishes with shipItems and countries present,
 * populateViews builds one block per shipment, the totals and the ship-to address, and then
 * completeOrder stores the order, broadcasts an event and clears the cart. The dataLoaded flag,
 * kept in saved state, stops later resumes from fetching and completing again. orderId and
 * shipInfo come from the launching intent, and orderItems from CartController.
 */
package print.io;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.Country;
import print.io.beans.OrderInfo;
import print.io.beans.Product;
import print.io.beans.ShipInfo;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.OrderItem;
import print.io.beans.productvariants.ShipItem;
import print.io.beans.productvariants.ShipOption;
import print.io.beans.productvariants.ShippingPricesRequest;
import print.io.beans.response.CountriesResponse;
import print.io.beans.response.ProductsResponse;
import print.io.beans.response.ShippingPricesResponse;
import print.io.imageloader.MyImageView;
import print.io.piopublic.Screen;

import unnamed.Analytics;
import unnamed.ApiClient;
import unnamed.ApiRequestBatch;
import unnamed.CartController;
import unnamed.DialogUtils;
import unnamed.ImageLoader;
import unnamed.OrderStorage;
import unnamed.ResponseCallback;
import unnamed.StringUtils;
import unnamed.TaggedLogger;
import unnamed.FormatUtils;
import unnamed.ViewUtils;

public class ActivityOrderCompleted extends ActivitySideMenu {

    private static final TaggedLogger log = new TaggedLogger(new Class[]{ActivityOrderCompleted.class});

    /**
     * These views are looked up once in onCreate and filled by bindTotals and bindShipToAddress
     * after the fetch succeeds.
     */
    private TextView couponSavingsText;

    private LinearLayout couponSavingsContainer;

    private TextView totalText;

    private TextView nameText;

    private TextView addressText;

    private TextView cityZipText;

    private TextView countryText;

    private TextView phoneText;

    /**
     * Holds one inflated block per ShipItem; populateViews empties it before adding, so a repeat
     * run does not duplicate blocks.
     */
    private LinearLayout shipmentsContainer;

    /**
     * A quarter of the screen width in pixels, passed to ImageLoader for every item thumbnail; a
     * 1080 px wide screen gives 270.
     */
    private int thumbnailSize;

    /**
     * Read from the SHIP_INFO extra; supplies the total, discount, coupon code and ship-to
     * address, and the shipping-price request and every binding read it.
     */
    private ShipInfo shipInfo;

    private String orderId;

    /**
     * Set to true only in the batch's onFinish after shipItems and countries both arrived;
     * restored in onCreate and cleared in onNewIntent.
     */
    private boolean dataLoaded;

    /**
     * The batch that is pending, if any; it is released before a new one is built and in onPause.
     */
    private ApiRequestBatch batchRequest;

    /**
     * Supported products from the batch, handed to setProducts when the views are populated.
     */
    private List<Product> products3;

    /**
     * One entry per shipment from the shipping-prices response; it stays null until that response
     * arrives, which onFinish checks.
     */
    private List<ShipItem> shipItems;

    private List<Country> countries;

    /**
     * Taken from CartController.orderItems; addShipmentView indexes it by cart position, so it
     * must line up with the shopping cart's item order.
     */
    private List<OrderItem> orderItems;

    /**
     * The stored record copies the total, discount, coupon and address from shipInfo and stamps
     * the current wall-clock time in milliseconds, which the past-orders list later formats as the
     * order date.
     */
    private OrderInfo createOrderInfo(List<ShipItem> items) {
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setTotalPrice(shipInfo.getTotal());
        orderInfo.setOrderId(orderId);
        orderInfo.setItems(items);
        orderInfo.setShipToAddress(shipInfo.getShipToAddress());
        orderInfo.setDiscountAmount(shipInfo.getDiscount());
        orderInfo.setCouponCode(shipInfo.getCouponCode());
        orderInfo.setOrderedTime(System.currentTimeMillis());
        return orderInfo;
    }

    /**
     * Builds one shipment block: for each SKU of the shipment it scans the cart and adds a row for
     * each matching cart item not yet shown in this block, then sets the shipping cost from the
     * carrier method of the first matched item.
     */
    private void addShipmentView(ShipItem shipItem, int index, int size) {
        // inflate shipment review item
        View shipmentView = inflater.inflate(R.layout.list_order_item_review, shipmentsContainer, false);

        LinearLayout elementsContainer = (LinearLayout) shipmentView.findViewById(R.id.elements_container);
        TextView nameText = (TextView) shipmentView.findViewById(R.id.textview_name);
        TextView shipCostText = (TextView) shipmentView.findViewById(R.id.textview_ship_cost);

        // The label is 1-based: index 0 of 3 shipments passes 1 and 3 to the string resource.
        nameText.setText(getResources().getString(R.string.shipment_1s_of_2s, index + 1, size));

        // Cart positions already shown in this block; a SKU listed twice would otherwise add the
        // same cart items again.
        List<Integer> skuIndexes = new ArrayList<Integer>();

        for (String sku : shipItem.getSkus()) {
            for (int i = 0; i < getShoppingCart().getItems().size(); i++) {
                if (skuIndexes.contains(i)) {
                    continue;
                }

                CartItem cartItem = getShoppingCart().getItems().get(i);
                // The loop does not stop at the first match, so several cart items with the same
                // SKU all land in this shipment.
                if (sku.equals(cartItem.getProductVariant().getSku())) {
                    // inflate simple result with price for shopping cart
                    View itemView = inflater.inflate(R.layout.list_item_order_completed, elementsContainer, false);

                    // bind UI components
                    MyImageView shoppingCartImageView = (MyImageView) itemView.findViewById(R.id.imageview_shopping_cart);
                    TextView productNameText = (TextView) itemView.findViewById(R.id.textview_item_name);
                    TextView priceText = (TextView) itemView.findViewById(R.id.textview_shopping_cart_price);

                    // bind values
                    ImageLoader.load(this, cartItem.getProductImage(), shoppingCartImageView, 0, thumbnailSize, null);
                    productNameText.setSingleLine();
                    productNameText.setText(cartItem.getProductName());
                    priceText.setSingleLine();
                    // Row price is quantity times unit price, for example 2 × 9.99 gives 19.98,
                    // formatted in the current currency.
                    priceText.setText(FormatUtils.formatPrice(getCurrency(), cartItem.getQuantity() * cartItem.getPrice()));

                    // set last parameters
                    itemView.setPadding(0, 5, 0, 5);
                    itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    // add view to container
                    elementsContainer.addView(itemView);

                    // Recording the position both blocks repeats and makes the first matched item
                    // the one whose ship option is shown below.
                    skuIndexes.add(i);
                }
            }
        }

        // bind relative data
        ShipOption shipOption = ShipOption.findById(shipItem.getShipOptions(), orderItems.get(skuIndexes.get(0)).getShipCarrierMethodId());
        shipCostText.setText(getString(R.string.ship_cost) + " " + shipOption.getPrice().getFormattedPrice());

        // add container to view
        shipmentsContainer.addView(shipmentView);
    }

    /**
     * Returns at once once data is loaded, so resuming a screen that already showed the order
     * makes no new calls and does not store the order twice.
     */
    private void fetchOrderData() {
        if (dataLoaded) {
            return;
        }

        ViewUtils.startThread(new Runnable() {

            @Override
            public void run() {
                acquire();

                // release request
                ViewUtils.releaseQuietly(batchRequest);
                ApiRequestBatch request;

                // Country and currency must load first because the shipping-price request below
                // reads getCurrency(); on failure the error dialog is shown only while the screen
                // is resumed.
                if (!loadCountryAndCurrency()) {
                    release();

                    if (isActivityResumed()) {
                        DialogUtils.showErrorDialog(ActivityOrderCompleted.this);
                    }
                    return;
                }

                batchRequest = (request = new ApiRequestBatch(ActivityOrderCompleted.this) {

                    @Override
                    public void onFinish() {
                        // Products are not checked here; a missing shipping or countries result
                        // leaves the screen unpopulated and dataLoaded false, so the next resume
                        // tries again.
                        if (shipItems == null || ViewUtils.isEmptyOrNull(countries)) {
                            log.error("Something was not fetched by batch API call.");
                            return;
                        }

                        log.info("Data fetched successfully.");
                        // Set before populating so that any later onResume skips the fetch and the
                        // order is completed only once.
                        dataLoaded = true;
                        populateViews();
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled batch closes this screen.
                        ActivityOrderCompleted.this.finish();
                    }
                });

                // Shipping prices are requested for the current cart items, the ship-to address,
                // the currency code and the language.
                ApiClient.getShippingPrices(ShippingPricesRequest.create(getShoppingCart().getItems(), shipInfo
                        .getShipToAddress(), getCurrency().getCode(), getLanguage2()), request, ActivityOrderCompleted.this,
                        new ResponseCallback<ShippingPricesResponse>() {

                            @Override
                            public void onResponse(ShippingPricesResponse response) {
                                shipItems = response.getResult();
                            }
                        });

                ApiClient.getAllProducts(request, ActivityOrderCompleted.this, new ResponseCallback<ProductsResponse>() {

                    @Override
                    public void onResponse(ProductsResponse response) {
                        // Products the SDK does not support are dropped, and coming-soon products
                        // too when the config hides them.
                        products3 = ViewUtils.filterSupportedProducts(response.getProducts(), getPIOConfig().isHideComingSoonProducts());
                    }
                });

                ApiClient.getAllCountries(request, ActivityOrderCompleted.this, new ResponseCallback<CountriesResponse>() {

                    @Override
                    public void onResponse(CountriesResponse response) {
                        countries = response.getCountries();
                    }
                });

                // run batch call
                request.start();
                release();
            }
        });
    }

    /**
     * Order matters: the shipment blocks read the shopping cart, so they must be built before
     * completeOrder clears it.
     */
    private void populateViews() {
        setProducts(products3);

        // inflate shipments
        shipmentsContainer.removeAllViews();
        // Each shipment gets its index and the total count for its "shipment i of n" label.
        for (int i = 0; i < shipItems.size(); ++i) {
            addShipmentView(shipItems.get(i), i, shipItems.size());
        }
        bindTotals();

        bindShipToAddress();

        // save order, notify listeners and clear cart
        completeOrder();

        Analytics.sendScreen(this, "Order Completed");
    }

    /**
     * Fills the address card: first and last name joined, street line, city, state and postal code
     * joined with commas, and the country name found by code in the fetched list and upper-cased.
     */
    private void bindShipToAddress() {
        // binding required strings
        TextView shipToText = (TextView) findViewById(R.id.textview_ship_to);
        shipToText.setText(getString(R.string.ship_to) + ":");

        // get ship to address
        Address shipToAddress = shipInfo.getShipToAddress();

        nameText.setText(FormatUtils.joinWords(shipToAddress.getFirstName(), shipToAddress.getLastName()));
        addressText.setText(shipToAddress.getLine1());
        cityZipText.setText(FormatUtils.joinWithComma(shipToAddress.getCity(), shipToAddress.getState(),
                shipToAddress.getPostalCode()));
        countryText.setText(StringUtils.toUpper(Country.findByCode(countries, shipToAddress.getCountryCode()).getName()));
        phoneText.setText(shipToAddress.getPhone());
    }

    /**
     * A nonzero discount shows the savings row with a leading minus, so 5.0 becomes "-" followed
     * by the formatted 5.00; at zero the row keeps its layout visibility.
     */
    private void bindTotals() {
        // calculate coupon savings if any exists and bind
        double couponSavings = shipInfo.getDiscount();
        // bind coupon savings
        if (couponSavings != 0) {
            couponSavingsContainer.setVisibility(View.VISIBLE);
            couponSavingsText.setText("-" + FormatUtils.formatPrice(getCurrency(), couponSavings));
        }

        // The total is shown as the string held in shipInfo, without reformatting.
        totalText.setText(shipInfo.getTotal());

        TextView orderNumberView = (TextView) findViewById(R.id.textview_order_number);
        orderNumberView.setText(orderId);
    }

    /**
     * Saves the order for the past-orders screen, sends a local broadcast with action
     * PIO_SDK_EVENTS and TYPE ORDER_COMPLETED to receivers in this process, then empties the cart,
     * syncs that change and refreshes the cart badges.
     */
    private void completeOrder() {
        OrderStorage.addOrder(this, createOrderInfo(shipItems));

        Intent intent = new Intent("PIO_SDK_EVENTS");
        intent.putExtra("TYPE", "ORDER_COMPLETED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // clear cart
        getShoppingCart().clear();
        syncCartChanges();
        updateCartBadges();
    }

    @Override
    protected boolean shouldShowSideMenu() {
        return true;
    }

    /**
     * After the base class clears search products, country and currency are reloaded on a
     * background thread, with an error dialog if that fails.
     */
    @Override
    protected void clearSearchProducts() {
        super.clearSearchProducts();

        ViewUtils.startThread(new Runnable() {
            @Override
            public void run() {
                acquire();
                boolean result = loadCountryAndCurrency();
                release();

                if (!result) {
                    DialogUtils.showErrorDialog(ActivityOrderCompleted.this);
                }
            }
        });
    }

    /**
     * When the product flow returns OK, the shopping cart is brought forward; CLEAR_TOP with
     * SINGLE_TOP reuses a running cart screen and removes the activities above it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PIOActivity.REQUEST_PRODUCT_FLOW && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, ActivityShoppingCart.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * Back is routed to continue shopping, so it never returns to the checkout screens behind this
     * one.
     */
    @Override
    public void onBackPressed() {
        onClickContinueShopping(null);
    }

    /**
     * In demo mode this exits the SDK; otherwise it opens the home screen for the configured
     * screen version, clearing the stack above it, slides right and finishes.
     */
    public void onClickContinueShopping(View v) {
        if (getPIOConfig().isSdkDemo()) {
            // do the same thing as on exit sdk button click
            onClickExitSDK(v);
            return;
        }

        Intent intent = new Intent(this, PIOActivity.getHomeActivityClass(getPIOConfig().getScreenVersion()));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    public void onClickHelp(View view) {
        DialogUtils.showMessage(this, getString(R.string.pop_up_order_completed));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set content view
        setContentView(R.layout.activity_order_completed);

        // calculate thumbnail size
        thumbnailSize = ViewUtils.getScreenWidth(this) / 4;

        // The back button and menu icon are shown only when the config enables them; the menu icon
        // sits on the right or left as configured.
        if (getPIOConfig().isThreeButtonsBarStyle()) {
            View backview = findViewById(R.id.layout_back_button);
            backview.setOnClickListener(this);
            backview.setVisibility(View.VISIBLE);
        }

        if (getPIOConfig().isSideMenuEnabled()) {
            View menuview = findViewById(getPIOConfig().isRightSideMenu() ? R.id.imageview_menu_right : R.id.imageview_menu);
            menuview.setOnClickListener(this);
            menuview.setVisibility(View.VISIBLE);
        }

        // A configured vendor logo is drawn above the thank-you text.
        Integer thanksImage = getPIOConfig().getVendorLogoOnScreen(Screen.ORDER_COMPLETED);
        if (thanksImage != null) {
            TextView thanksText = (TextView) findViewById(R.id.textview_thanks);
            thanksText.setCompoundDrawablesWithIntrinsicBounds(0, thanksImage, 0, 0);
        }

        // In demo mode the continue-shopping button reads "close", matching its exit behavior.
        if (getPIOConfig().isSdkDemo()) {
            Button continueShoppingButton = (Button) findViewById(R.id.button_continue_shopping);
            continueShoppingButton.setText(getResources().getString(R.string.close));
        }

        // bind ship to address views
        View addresslayout = findViewById(R.id.layout_included_address);
        nameText = (TextView) addresslayout.findViewById(R.id.textview_name);
        addressText = (TextView) addresslayout.findViewById(R.id.textview_address);
        cityZipText = (TextView) addresslayout.findViewById(R.id.textview_city_zip);
        countryText = (TextView) addresslayout.findViewById(R.id.textview_country);
        phoneText = (TextView) addresslayout.findViewById(R.id.textview_shipping_number);

        // bind coupon savings
        couponSavingsContainer = (LinearLayout) findViewById(R.id.linearlayout_container_coupon_savings);
        couponSavingsText = (TextView) findViewById(R.id.textview_coupon_savings);

        // bind overall total text view
        totalText = (TextView) findViewById(R.id.textview_overall);

        shipmentsContainer = (LinearLayout) findViewById(R.id.shipment_review_container);

        // hide forward button
        findViewById(R.id.imageview_forward).setVisibility(View.GONE);

        // hide separator
        findViewById(R.id.view_dummy_separator).setVisibility(View.GONE);

        // get extras from intent
        Intent intent = getIntent();
        // Without an intent, orderId and shipInfo stay null.
        if (intent != null) {
            orderId = intent.getStringExtra("ORDER_ID");
            shipInfo = intent.getParcelableExtra("SHIP_INFO");
        }

        orderItems = CartController.orderItems;
        // True only when saved state holds the flag, so a fresh launch always fetches.
        dataLoaded = savedInstanceState != null && savedInstanceState.getBoolean("INSTANCE_STATE_DATA_LOADED");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A recreated screen must not store and announce the order a second time; a rotation keeps
        // the screen (configChanges in the manifest), so what it shows stays.
        outState.putBoolean("INSTANCE_STATE_DATA_LOADED", dataLoaded);
    }

    /**
     * Clearing the flag makes the next onResume fetch, populate and complete the order again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // clear data flag
        dataLoaded = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ViewUtils.releaseQuietly(batchRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchOrderData();
    }
}

/*
 * Shows the items, statuses and total of one order fetched by its id. onResume calls
 * fetchOrderDetails, which, unless data is already loaded, builds a one-call batch on a background
 * thread; the callback stores the response, and onFinish either fills the views or shows an error
 * dialog. orderId comes from the ORDER_ID extra in onCreate and onNewIntent, and both onNewIntent
 * and clearSearchProducts clear dataLoaded so the next resume fetches again. onPause releases the
 * pending batch.
 */
package print.io;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import print.io.beans.response.OrderDetailsResponse;

import unnamed.ApiClient;
import unnamed.ApiRequestBatch;
import unnamed.DialogUtils;
import unnamed.ResponseCallback;
import unnamed.TaggedLogger;
import unnamed.ViewUtils;

public class ActivityOrderDetails extends ActivitySideMenu {

    private static final TaggedLogger log = new TaggedLogger(new Class[]{ActivityOrderDetails.class});

    private TextView orderIdText;

    private TextView totalText;

    private TableLayout itemsContainer;

    /**
     * Holds the last API response; it is null until the callback runs, which onFinish checks.
     */
    private OrderDetailsResponse orderDetails;

    private String orderId;

    private ApiRequestBatch batchRequest;

    /**
     * Becomes true only after a valid order was shown, so later resumes skip the network call.
     */
    private boolean dataLoaded;

    /**
     * Inflates one table row with the product name, formatted price, status text and quantity.
     */
    private static View createItemView(LayoutInflater inflater, LinearLayout parent, OrderDetailsResponse.OrderItem orderItem) {
        View view = inflater.inflate(R.layout.item_order_item, parent, false);

        ((TextView) view.findViewById(R.id.textview_product_name)).setText(orderItem.getProductName());
        ((TextView) view.findViewById(R.id.textview_order_price)).setText(orderItem.getPrice().getFormattedPrice());
        ((TextView) view.findViewById(R.id.textview_order_status)).setText(orderItem.getStatus());
        ((TextView) view.findViewById(R.id.textview_quantity)).setText(Integer.toString(orderItem.getQuantity()));

        return view;
    }

    /**
     * Runs the request on a background thread; acquire and release are paired around the batch
     * setup.
     */
    private void fetchOrderDetails() {
        if (dataLoaded) {
            return;
        }

        ViewUtils.startThread(new Runnable() {
            @Override
            public void run() {
                acquire();

                // release request
                ViewUtils.releaseQuietly(batchRequest);
                batchRequest = new ApiRequestBatch(ActivityOrderDetails.this) {

                    @Override
                    public void onFinish() {
                        // A response counts only if the id is valid; otherwise an error dialog
                        // appears and dataLoaded stays false, so the next resume retries.
                        if (orderDetails != null && orderDetails.isValidOrderId()) {
                            log.info("Data fetched successfully.");
                            dataLoaded = true;
                            populateViews();

                        } else {
                            DialogUtils.showErrorDialog(ActivityOrderDetails.this);
                            log.error("Something was not fetched by batch API call.");
                        }
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled batch closes the screen.
                        ActivityOrderDetails.this.finish();
                    }
                };

                ApiClient.getOrderDetails(orderId, batchRequest, ActivityOrderDetails.this,
                        new ResponseCallback<OrderDetailsResponse>() {

                            @Override
                            public void onResponse(OrderDetailsResponse response) {
                                orderDetails = response;
                            }
                        });

                batchRequest.start();
                release();
            }
        });
    }

    /**
     * Clearing the flag forces the next onResume to fetch the order again.
     */
    @Override
    protected void clearSearchProducts() {
        super.clearSearchProducts();
        dataLoaded = false;
    }

    /**
     * Fills the id, total and one row per order item from the stored response.
     */
    private void populateViews() {
        orderIdText.setText(orderDetails.getId());
        totalText.setText(orderDetails.getTotal().getFormattedPrice());

        // The table is cleared first, so a reload does not repeat the rows.
        itemsContainer.removeAllViews();
        for (OrderDetailsResponse.OrderItem orderItem : orderDetails.getItems()) {
            View itemView = createItemView(inflater, itemsContainer, orderItem);
            itemsContainer.addView(itemView);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void onClickBack(View v) {
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set content view
        setContentView(R.layout.activity_order_details);

        // bind UI components
        orderIdText = (TextView) findViewById(R.id.textview_order_id);
        totalText = (TextView) findViewById(R.id.textview_order_total);
        itemsContainer = (TableLayout) findViewById(R.id.order_items_container);

        // get intent extra
        orderId = getIntent().getStringExtra("ORDER_ID");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent may carry a different id, so it is reread and the flag cleared, making the
        // next resume fetch that order.
        orderId = intent.getStringExtra("ORDER_ID");
        // clear data flag
        dataLoaded = false;
    }

    /**
     * Releases the pending batch when leaving the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ViewUtils.releaseQuietly(batchRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchOrderDetails();
    }
}

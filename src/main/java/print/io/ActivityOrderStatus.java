/*
 * Lets the user type an order id and opens the details screen for it. onClickViewOrderStatus shows
 * a toast for blank input; otherwise it asks the API for the order and starts ActivityOrderDetails
 * when the response holds a valid id, or shows a "no orders" toast when not.
 */
package print.io;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import print.io.beans.response.OrderDetailsResponse;

import unnamed.ApiClient;
import unnamed.ResponseCallback;
import unnamed.StringUtils;
import unnamed.ViewUtils;

public class ActivityOrderStatus extends ActivitySideMenu {

    private EditText orderIdInput;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The keyboard is hidden after leaving so it does not stay open over the previous screen.
        ViewUtils.hideSoftInput(this, orderIdInput);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickViewOrderStatus(View view) {
        String orderId = orderIdInput.getText().toString();
        // No request is sent for blank input.
        if (StringUtils.isNotBlank(orderId)) {
            // send api call
            ApiClient.getOrderDetails(orderId, this, new ResponseCallback<OrderDetailsResponse>() {

                @Override
                public void onResponse(OrderDetailsResponse response) {
                    // check if response contains data
                    if (response.isValidOrderId()) {
                        Intent intent = new Intent(ActivityOrderStatus.this, ActivityOrderDetails.class);
                        // The id from the response, not the typed text, is handed to the details
                        // screen, which fetches the order again.
                        intent.putExtra("ORDER_ID", response.getId());
                        // start activity
                        startActivity(intent);

                    } else {
                        Toast.makeText(ActivityOrderStatus.this, R.string.no_orders_with_entered_order_id, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else {
            Toast.makeText(this, R.string.order_id_cannot_be_empty, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set content view and bind ui components
        setContentView(R.layout.activity_order_status);
        orderIdInput = (EditText) findViewById(R.id.edittext_order_id);
    }
}

/*
 * Lists the orders saved on this device by OrderStorage, one row each with id, total and ordering
 * date, followed by a separator. Tapping a row opens ActivityOrderDetails with that row's order
 * id, taken from the view's tag. onResume fills the table once per activity instance, guarded by
 * dataLoaded, and shows a no-orders message when storage holds none.
 */
package print.io;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import print.io.beans.OrderInfo;

import unnamed.OrderStorage;
import unnamed.ViewUtils;

public class ActivityPastOrders extends ActivitySideMenu {

    private TableLayout ordersTable;

    private View.OnClickListener orderClickListener;

    private boolean dataLoaded;

    /**
     * A divider inflated after each order row.
     */
    private static View createSeparatorView(LayoutInflater inflater, LinearLayout parent) {
        return inflater.inflate(R.layout.item_order_item_separator, parent, false);
    }

    /**
     * With a null listener the row is not clickable and keeps its forward arrow hidden; otherwise
     * the arrow shows and the order id is stored as the tag for the click handler.
     */
    private static View createOrderView(LayoutInflater inflater, LinearLayout parent, String orderDate, String orderId,
            String total, View.OnClickListener orderClickListener) {
        View view = inflater.inflate(R.layout.item_order, parent, false);

        ((TextView) view.findViewById(R.id.textview_order_id)).setText(orderId);
        ((TextView) view.findViewById(R.id.textview_order_total)).setText(total);
        ((TextView) view.findViewById(R.id.textview_order_date)).setText(orderDate);

        if (orderClickListener != null) {
            view.findViewById(R.id.imageview_forward).setVisibility(View.VISIBLE);
            view.setTag(orderId);
            view.setOnClickListener(orderClickListener);
        }

        return view;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // bind content view
        setContentView(R.layout.activity_past_orders);

        // bind UI components
        ordersTable = (TableLayout) findViewById(R.id.order_items_container);

        // define listener
        orderClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityPastOrders.this, ActivityOrderDetails.class);
                intent.putExtra("ORDER_ID", v.getTag().toString());

                // start activity with intent above
                startActivity(intent);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rows are added without clearing the table, so this guard keeps later resumes from
        // duplicating them.
        if (dataLoaded) {
            return;
        }

        List<OrderInfo> orders = OrderStorage.loadOrders(this);
        if (ViewUtils.isNotEmpty(orders)) {
            findViewById(R.id.view_orders_table).setVisibility(View.VISIBLE);
            // Dates use the device's locale date format.
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);

            for (OrderInfo order : orders) {
                // The stored time is in milliseconds, as Date expects.
                String orderDate = dateFormat.format(new Date(order.getOrderedTime()));

                View orderView = createOrderView(inflater, ordersTable, orderDate, order.getOrderId(), order.getTotalPrice(),
                        orderClickListener);
                ordersTable.addView(orderView);
                ordersTable.addView(createSeparatorView(inflater, ordersTable));
            }

        } else {
            // no past orders saved, show appropriate message
            findViewById(R.id.view_no_past_orders).setVisibility(View.VISIBLE);
        }

        // Set even when no orders exist, so the empty message is not shown again either.
        dataLoaded = true;
    }
}

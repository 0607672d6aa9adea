/*
 * Reads an order lookup response: whether the id was valid, the order id, its total and its item
 * lines, each parsed by the nested OrderItem class.
 */
package print.io.beans.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import print.io.beans.PriceInfo;

/**
 * A placed order looked up by its id: its total and its items with their status.
 */
public class OrderDetailsResponse extends Response {

	private boolean validOrderId;
	private String id;
	private PriceInfo total;
	private List<OrderItem> items;

	public OrderDetailsResponse(JSONObject json) {
		super(json);
		// A missing IsValidOrderId reads as false, and a missing Id reads as null.
		validOrderId = json.optBoolean("IsValidOrderId", false);
		id = json.optString("Id", null);
		total = PriceInfo.opt(json, "Total");
		items = new ArrayList<OrderItem>();
		JSONArray array = json.optJSONArray("Items");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				// This OrderItem is the nested class below, not the order line of the
				// productvariants package.
				items.add(new OrderItem(item));
			}
		}
	}

	public boolean isValidOrderId() {
		return validOrderId;
	}

	public String getId() {
		return id;
	}

	public PriceInfo getTotal() {
		return total;
	}

	public List<OrderItem> getItems() {
		return items;
	}

	/**
	 * One item of the order: the product, how many, its price and where it is in production.
	 */
	public static class OrderItem {
		private String productName;
		private int quantity;
		private PriceInfo price;
		private String status;

		public OrderItem(JSONObject json) {
			// Name and status default to empty strings rather than null, and a missing quantity
			// defaults to 0, so they can be shown without null checks.
			productName = json.optString("ProductName", "");
			quantity = json.optInt("Quantity", 0);
			price = PriceInfo.opt(json, "Price");
			status = json.optString("Status", "");
		}

		public String getProductName() {
			return productName;
		}

		public int getQuantity() {
			return quantity;
		}

		public PriceInfo getPrice() {
			return price;
		}

		public String getStatus() {
			return status;
		}
	}
}

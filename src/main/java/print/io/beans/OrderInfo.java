/*
 * Holds one past order and converts it to and from JSON. The JSONObject constructor reads what
 * toJson writes, and the address and each shipment go through their own JSON forms. The
 * no-argument constructor and the setters fill an order before it is saved. Missing values read
 * back as null strings, a zero time and discount, a null address and an empty item list.
 */
package print.io.beans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.ShipItem;

/**
 * A completed order as the past orders list keeps it (PIOOrders.json): id, time ordered (epoch
 * milliseconds), formatted total, discount, coupon, address and shipments.
 */
public class OrderInfo {

	private static final String JSON_ORDER_ID = "orderId";
	private static final String JSON_ORDERED_TIME = "orderedTime";
	private static final String JSON_TOTAL_PRICE = "totalPrice";
	private static final String JSON_DISCOUNT_AMOUNT = "discountAmount";
	private static final String JSON_COUPON_CODE = "couponCode";
	private static final String JSON_SHIP_TO_ADDRESS = "shipToAddress";
	private static final String JSON_ITEMS = "items";

	private String orderId;
	private long orderedTime;
	private String totalPrice;
	private double discountAmount;
	private String couponCode;
	private Address shipToAddress;
	private List<ShipItem> items;

	public OrderInfo() {
	}

	/**
	 * After this constructor, items is always a non-null list, even when the key is absent. Array
	 * entries that are not objects are skipped.
	 */
	public OrderInfo(JSONObject json) {
		orderId = json.optString(JSON_ORDER_ID, null);
		orderedTime = json.optLong(JSON_ORDERED_TIME);
		totalPrice = json.optString(JSON_TOTAL_PRICE, null);
		discountAmount = json.optDouble(JSON_DISCOUNT_AMOUNT, 0);
		couponCode = json.optString(JSON_COUPON_CODE, null);
		JSONObject addressJson = json.optJSONObject(JSON_SHIP_TO_ADDRESS);
		if (addressJson != null) {
			shipToAddress = new Address(addressJson);
		}
		items = new ArrayList<ShipItem>();
		JSONArray array = json.optJSONArray(JSON_ITEMS);
		// The loop condition checks array for null, so a missing "items" array ends the loop at
		// once instead of throwing.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				items.add(new ShipItem(item));
			}
		}
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public long getOrderedTime() {
		return orderedTime;
	}

	public void setOrderedTime(long orderedTime) {
		this.orderedTime = orderedTime;
	}

	public String getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(String totalPrice) {
		this.totalPrice = totalPrice;
	}

	public double getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(double discountAmount) {
		this.discountAmount = discountAmount;
	}

	public String getCouponCode() {
		return couponCode;
	}

	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	public Address getShipToAddress() {
		return shipToAddress;
	}

	public void setShipToAddress(Address shipToAddress) {
		this.shipToAddress = shipToAddress;
	}

	public List<ShipItem> getItems() {
		return items;
	}

	public void setItems(List<ShipItem> items) {
		this.items = items;
	}

	/**
	 * The JSON text that OrderInfo(JSONObject) reads back.
	 */
	public String toJson() {
		// Unlike the other beans, this returns the text rather than the object. A null address
		// leaves its key out, and a null items list is written as an empty array, so it reads back
		// as an empty list rather than null.
		JSONObject json = new JSONObject();
		try {
			json.putOpt(JSON_ORDER_ID, orderId);
			json.put(JSON_ORDERED_TIME, orderedTime);
			json.putOpt(JSON_TOTAL_PRICE, totalPrice);
			json.put(JSON_DISCOUNT_AMOUNT, discountAmount);
			json.putOpt(JSON_COUPON_CODE, couponCode);
			if (shipToAddress != null) {
				json.put(JSON_SHIP_TO_ADDRESS, shipToAddress.toJson());
			}
			JSONArray array = new JSONArray();
			if (items != null) {
				for (ShipItem item : items) {
					array.put(item.toJson());
				}
			}
			json.put(JSON_ITEMS, array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}

/*
 * Collects an order's addresses, items, payment and extra key/value data, and turns them into the
 * request JSON in one toJson call. Addresses, items and payment serialize themselves, and Order
 * only nests their objects. The lists and objects passed in are held, not copied, so later changes
 * to them appear in the next toJson.
 */
package print.io.beans.productvariants;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order as it is sent to the server to estimate its price or to place it.
 */
public class Order {

	private Address shipToAddress;
	private Address billingAddress;
	private List<OrderItem> items;
	private Payment payment;
	private boolean payPal;
	private String referenceId;
	private String couponCode;
	/**
	 * LinkedHashMap keeps the metadata in the order it was added; adding a key again replaces its
	 * value without moving it.
	 */
	private Map<String, String> metaData = new LinkedHashMap<String, String>();

	public Order(Address shipToAddress, Address billingAddress, List<OrderItem> items, Payment payment, boolean payPal, String referenceId,
			String couponCode) {
		this.shipToAddress = shipToAddress;
		this.billingAddress = billingAddress;
		this.items = items;
		this.payment = payment;
		this.payPal = payPal;
		this.referenceId = referenceId;
		this.couponCode = couponCode;
	}

	public Address getShipToAddress() {
		return shipToAddress;
	}

	public List<OrderItem> getItems() {
		return items;
	}

	public Payment getPayment() {
		return payment;
	}

	public String getCouponCode() {
		return couponCode;
	}

	public void addMetaData(String key, String value) {
		metaData.put(key, value);
	}

	/**
	 * {"ShipToAddress", "BillingAddress" (when given), "Items":[OrderItem], "Payment", "IsPayPal",
	 * "ReferenceId", "CouponCode", "MetaData":{...}}.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			if (shipToAddress != null) {
				json.put("ShipToAddress", shipToAddress.toJson());
			}
			if (billingAddress != null) {
				json.put("BillingAddress", billingAddress.toJson());
			}
			// Items is always written, as [] when there are no items, while the addresses and the
			// payment are left out when null.
			JSONArray array = new JSONArray();
			if (items != null) {
				for (OrderItem item : items) {
					array.put(item.toJson());
				}
			}
			json.put("Items", array);
			if (payment != null) {
				json.put("Payment", payment.toJson());
			}
			json.put("IsPayPal", payPal);
			json.putOpt("ReferenceId", referenceId);
			json.putOpt("CouponCode", couponCode);
			// MetaData is always present, as {} when nothing was added.
			JSONObject meta = new JSONObject();
			for (Map.Entry<String, String> entry : metaData.entrySet()) {
				meta.put(entry.getKey(), entry.getValue());
			}
			json.put("MetaData", meta);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}

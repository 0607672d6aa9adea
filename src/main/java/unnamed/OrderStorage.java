/*
 * Stores placed orders as a JSON array in the text file PIOOrders.json through ImageStorage.
 * addOrder loads the whole list, appends the order and rewrites the file, so getLastOrder returns
 * the most recently added order. Reading and writing both go through loadOrders and saveOrders.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.OrderInfo;

public class OrderStorage {

	public static OrderInfo getLastOrder(Context context) {
		List<OrderInfo> orders = loadOrders(context);
		return orders == null || orders.isEmpty()
				? null
				: orders.get(orders.size() - 1);
	}

	private static void saveOrders(Context context, List<OrderInfo> orders) {
		try {
			JSONArray ordersJson = new JSONArray();
			// Each order is serialized with toJson and parsed back into a JSONObject; a
			// JSONException on any order means nothing is written.
			for (OrderInfo order : orders)
				ordersJson.put(new JSONObject(order.toJson()));
			ImageStorage.writeTextFile(context, "PIOOrders.json", ordersJson.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void addOrder(Context context, OrderInfo order) {
		List<OrderInfo> orders = loadOrders(context);
		// A missing or unreadable file starts a new list, so the new order replaces whatever was
		// stored.
		if (orders == null)
			orders = new ArrayList<>(1);

		orders.add(order);
		saveOrders(context, orders);
	}

	/**
	 * Returns null when nothing is stored or the stored array can't be parsed;
	 * on a broken entry the orders read so far are returned.
	 */
	public static List<OrderInfo> loadOrders(Context context) {
		String json = ImageStorage.readTextFile(context, "PIOOrders.json");
		if (StringUtils.isNotBlank(json)) {
			List<OrderInfo> list = null;
			try {
				JSONArray arr = new JSONArray(json);
				list = new ArrayList<>(arr.length());
				// If an entry fails to parse, the loop stops there and the orders built so far are
				// kept.
				for (int i = 0; i < arr.length(); i++)
					list.add(new OrderInfo(arr.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return list;
		}
		return null;
	}
}

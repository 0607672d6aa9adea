/*
 * Reads shipping methods from JSON and writes them back with toJson. It offers two lookups over a
 * list: the default method and the method with a given id.
 */
package print.io.beans.productvariants;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.PriceInfo;

/**
 * A shipping method offered for a shipment: {"Id", "Name" ("Standard", "Express" ...), "Price",
 * "IsDefault"}.
 */
public class ShipOption {

	private static final String JSON_ID = "Id";
	private static final String JSON_NAME = "Name";
	private static final String JSON_PRICE = "Price";
	private static final String JSON_DEFAULT = "IsDefault";

	private int id;
	private String name;
	private PriceInfo price;
	private boolean defaultOption;

	public ShipOption(JSONObject json) {
		// A missing id reads as 0, and a missing IsDefault reads as false.
		id = json.optInt(JSON_ID);
		name = json.optString(JSON_NAME);
		price = PriceInfo.opt(json, JSON_PRICE);
		defaultOption = json.optBoolean(JSON_DEFAULT);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public PriceInfo getPrice() {
		return price;
	}

	public boolean isDefault() {
		return defaultOption;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(JSON_ID, id);
			json.putOpt(JSON_NAME, name);
			// Price is left out when absent, while Id and IsDefault are always written.
			if (price != null) {
				json.put(JSON_PRICE, price.toJson());
			}
			json.put(JSON_DEFAULT, defaultOption);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The option marked as default, else the first one; null for an empty list.
	 */
	public static ShipOption findDefaultOption(List<ShipOption> options) {
		if (options == null || options.isEmpty()) {
			return null;
		}
		// If several options are marked default, the first one in the list wins; if none is
		// marked, the first option stands in.
		for (ShipOption option : options) {
			if (option.isDefault()) {
				return option;
			}
		}
		return options.get(0);
	}

	/**
	 * The option with the given id, or null.
	 */
	public static ShipOption findById(List<ShipOption> options, int id) {
		if (options != null) {
			for (ShipOption option : options) {
				// Ids are compared exactly; an id of 0 also matches options whose JSON had no Id.
				if (option.getId() == id) {
					return option;
				}
			}
		}
		return null;
	}
}

/*
 * Holds a product category read from or written to the server's JSON keys. Equality and hashing
 * use the id only, so a probe built from just an id finds a category in lists and maps. toString
 * returns the name, so a category can be shown directly in a list.
 */
package print.io.beans;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product category (id and name). Categories with the same id are equal, so they can group
 * products in a map.
 */
public class ProductCategory {

	private static final String JSON_ID = "Id";
	private static final String JSON_NAME = "Name";

	private int id;
	private String name;

	public ProductCategory(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public ProductCategory(JSONObject json) {
		// A missing id gives 0, and a missing name gives an empty string rather than null.
		this(json.optInt(JSON_ID), json.optString(JSON_NAME));
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(JSON_ID, id);
			json.putOpt(JSON_NAME, name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Sorts the list in place by ascending id.
	 */
	public static void sortById(List<ProductCategory> categories) {
		Collections.sort(categories, new Comparator<ProductCategory>() {
			@Override
			public int compare(ProductCategory lhs, ProductCategory rhs) {
				// Ids are compared explicitly rather than subtracted, so ids of opposite sign far
				// apart cannot overflow into the wrong order.
				return lhs.id < rhs.id ? -1 : (lhs.id == rhs.id ? 0 : 1);
			}
		});
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ProductCategory && ((ProductCategory) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return name;
	}
}

/*
 * Models one option value and provides the list helpers that ProductOption and ProductVariant use
 * to group, look up and match variants. equals and hashCode compare the name ignoring case and the
 * value exactly, so option lists can be matched with contains and containsAll.
 */
package print.io.beans.productvariants;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One value of a product option (Size "8x10 in"), with its metric label, image and sort order.
 * Options with the same name and value are equal.
 */
public class Option {

	public static final Option[] NULL_ARRAY = new Option[0];

	private static final String JSON_NAME = "Name";
	private static final String JSON_VALUE = "Value";
	private static final String JSON_CM_VALUE = "CmValue";
	private static final String JSON_IMAGE_URL = "ImageUrl";
	private static final String JSON_SORT_VALUE = "SortValue";

	private String name;
	private String value;
	private String cmValue;
	private String imageUrl;
	private int sortValue;

	/**
	 * @param name option name used when the JSON names none (values listed under a product option)
	 */
	public Option(String name, JSONObject json) {
		this.name = json.optString(JSON_NAME, name);
		// A missing value reads as an empty string, not null, while cmValue and imageUrl stay
		// null.
		value = json.optString(JSON_VALUE);
		cmValue = json.optString(JSON_CM_VALUE, null);
		imageUrl = json.optString(JSON_IMAGE_URL, null);
		// A missing sort value is 0, so such options sort before any option with a positive value.
		sortValue = json.optInt(JSON_SORT_VALUE);
	}

	public Option(JSONObject json) {
		this(null, json);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getCmValue() {
		return cmValue;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt(JSON_NAME, name);
			json.putOpt(JSON_VALUE, value);
			json.putOpt(JSON_CM_VALUE, cmValue);
			json.putOpt(JSON_IMAGE_URL, imageUrl);
			json.put(JSON_SORT_VALUE, sortValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The first option of the list with the given name (ignoring case), or null.
	 */
	public static Option findByName(List<Option> options, String name) {
		if (options != null) {
			for (Option option : options) {
				// A null name argument matches nothing, because equalsIgnoreCase returns false for
				// null.
				if (option.getName() != null && option.getName().equalsIgnoreCase(name)) {
					return option;
				}
			}
		}
		return null;
	}

	/**
	 * Sorts the list in place by ascending sort value.
	 */
	public static void sortBySortValue(List<Option> options) {
		// Collections.sort is stable, so options with equal sort values keep their order.
		// Comparing with < and == avoids the overflow that subtracting two far-apart ints could
		// cause.
		Collections.sort(options, new Comparator<Option>() {
			@Override
			public int compare(Option lhs, Option rhs) {
				return lhs.sortValue < rhs.sortValue ? -1 : (lhs.sortValue == rhs.sortValue ? 0 : 1);
			}
		});
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Option)) {
			return false;
		}
		Option other = (Option) o;
		return (name == null ? other.name == null : name.equalsIgnoreCase(other.name))
				&& (value == null ? other.value == null : value.equals(other.value));
	}

	@Override
	public int hashCode() {
		// The name is lowercased to agree with the case-ignoring name test in equals; Size/8x10
		// and size/8x10 hash alike.
		return (name == null ? 0 : name.toLowerCase().hashCode()) * 31 + (value == null ? 0 : value.hashCode());
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}
}

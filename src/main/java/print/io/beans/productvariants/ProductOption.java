/*
 * Groups option values under one option name. The values are either read from a product's JSON or
 * collected from variants by fromVariants. Lookup is by name ignoring case, and duplicates are
 * detected with Option.equals.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A product option (Size, Set Count ...) with the values it can take.
 */
public class ProductOption {

	private static final String JSON_NAME = "Name";
	private static final String JSON_VALUES = "Values";

	private String name;
	private List<Option> values;

	public ProductOption(String name, List<Option> values) {
		this.name = name;
		this.values = values;
	}

	public ProductOption(JSONObject json) {
		// A missing name becomes an empty string and is passed to every value, so values without
		// their own "Name" share it.
		name = json.optString(JSON_NAME);
		values = new ArrayList<Option>();
		JSONArray array = json.optJSONArray(JSON_VALUES);
		// Entries that aren't objects are skipped, and a missing array gives an empty list.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				values.add(new Option(name, item));
			}
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * The values; the list may be changed in place.
	 */
	public List<Option> getValues() {
		return values;
	}

	/**
	 * The product option with the given name (ignoring case), or null.
	 */
	public static ProductOption findByName(List<ProductOption> options, String name) {
		if (options != null) {
			for (ProductOption option : options) {
				if (option.getName() != null && option.getName().equalsIgnoreCase(name)) {
					return option;
				}
			}
		}
		return null;
	}

	/**
	 * The options found in the variants, each with its distinct values in order of first use.
	 */
	public static List<ProductOption> fromVariants(List<ProductVariant> variants) {
		List<ProductOption> productOptions = new ArrayList<ProductOption>();
		// variants must be non-null. The first spelling of a name that is seen creates the option,
		// and the Option objects are shared with the variants, not copied.
		for (ProductVariant variant : variants) {
			for (Option option : variant.getOptions()) {
				ProductOption productOption = findByName(productOptions, option.getName());
				if (productOption == null) {
					productOption = new ProductOption(option.getName(), new ArrayList<Option>());
					productOptions.add(productOption);
				}
				// For example, variants with Size 8x10, Size 5x7 and Size 8x10 give one Size
				// option with the values [8x10, 5x7].
				if (!productOption.getValues().contains(option)) {
					productOption.getValues().add(option);
				}
			}
		}
		return productOptions;
	}

	@Override
	public String toString() {
		return name + ": " + values;
	}
}

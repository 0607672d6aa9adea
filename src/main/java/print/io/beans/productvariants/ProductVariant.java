/*
 * Reads one product variant from JSON and writes it back through toJson. It passes between Android
 * components as a Parcel made of that JSON plus the product id, which is kept outside the JSON.
 * Static helpers search and filter variant lists by SKU, by chosen options (using Option.equals)
 * and by price.
 */
package print.io.beans.productvariants;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.PriceInfo;

/**
 * One orderable variant (SKU) of a product: its price, how many images it takes and the option
 * values that pick it. It is written back with toJson in the format it is read from.
 */
public class ProductVariant implements Parcelable {

	private static final String JSON_SKU = "Sku";
	private static final String JSON_PRICE = "Price";
	private static final String JSON_BASE_PRICE = "BasePrice";
	private static final String JSON_MAX_IMAGES = "MaxImages";
	private static final String JSON_OPTIONS = "Options";

	/**
	 * This is not part of the JSON; it comes from the caller and travels separately in the Parcel.
	 */
	private int productId;
	private String sku;
	private PriceInfo priceInfo;
	private double basePrice;
	private int maxImages;
	private List<Option> options;

	public ProductVariant(JSONObject json, int productId) {
		this.productId = productId;
		sku = json.optString(JSON_SKU);
		priceInfo = PriceInfo.opt(json, JSON_PRICE);
		basePrice = json.optDouble(JSON_BASE_PRICE, 0);
		// A variant without MaxImages takes one image.
		maxImages = json.optInt(JSON_MAX_IMAGES, 1);
		options = new ArrayList<Option>();
		JSONArray array = json.optJSONArray(JSON_OPTIONS);
		// Non-object entries are skipped and a missing array gives an empty list, so options is
		// never null and toJson can iterate over it.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				options.add(new Option(item));
			}
		}
	}

	private ProductVariant(Parcel in) throws JSONException {
		// Java evaluates arguments left to right, so readString runs before readInt, matching the
		// order in which writeToParcel writes them.
		this(new JSONObject(in.readString()), in.readInt());
	}

	public int getProductId() {
		return productId;
	}

	public String getSku() {
		return sku;
	}

	public PriceInfo getPriceInfo() {
		return priceInfo;
	}

	/**
	 * The cost before the collection offer discount, as the build info gives it.
	 */
	public void setBasePrice(double basePrice) {
		this.basePrice = basePrice;
	}

	public int getMaxImages() {
		return maxImages;
	}

	public List<Option> getOptions() {
		return options;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt(JSON_SKU, sku);
			// Price is left out when there is no price info, while BasePrice, MaxImages and
			// Options are always written.
			if (priceInfo != null) {
				json.put(JSON_PRICE, priceInfo.toJson());
			}
			json.put(JSON_BASE_PRICE, basePrice);
			json.put(JSON_MAX_IMAGES, maxImages);
			JSONArray array = new JSONArray();
			for (Option option : options) {
				array.put(option.toJson());
			}
			json.put(JSON_OPTIONS, array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The variant with the given SKU (ignoring case), or null.
	 */
	public static ProductVariant findBySku(List<ProductVariant> variants, String sku) {
		if (variants != null) {
			for (ProductVariant variant : variants) {
				// A null SKU argument finds nothing.
				if (variant.getSku() != null && variant.getSku().equalsIgnoreCase(sku)) {
					return variant;
				}
			}
		}
		return null;
	}

	/**
	 * The variants having every one of the given options, in list order.
	 */
	public static List<ProductVariant> filterProductVariants(List<ProductVariant> variants, List<Option> options) {
		List<ProductVariant> result = new ArrayList<ProductVariant>();
		if (variants == null) {
			return result;
		}
		for (ProductVariant variant : variants) {
			// A null option list keeps every variant, and so does an empty one, since containsAll
			// of nothing is true. For example, [Size 8x10] keeps only variants whose options
			// include Size, in any case, with the value exactly "8x10".
			if (options == null || variant.getOptions().containsAll(options)) {
				result.add(variant);
			}
		}
		return result;
	}

	/**
	 * True when all variants cost the same (also for none or one).
	 */
	public static boolean haveSamePrice(List<ProductVariant> variants) {
		if (variants == null || variants.isEmpty()) {
			return true;
		}
		// Each price is compared exactly with the first variant's price, so 10.0 and 10.000001
		// count as different.
		double price = variants.get(0).getPriceInfo().getPrice();
		for (ProductVariant variant : variants) {
			if (variant.getPriceInfo().getPrice() != price) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(toJson().toString());
		dest.writeInt(productId);
	}

	public static final Parcelable.Creator<ProductVariant> CREATOR = new Parcelable.Creator<ProductVariant>() {
		@Override
		public ProductVariant createFromParcel(Parcel source) {
			try {
				return new ProductVariant(source);
			} catch (JSONException e) {
				// Unparseable JSON in the Parcel surfaces as an unchecked exception.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public ProductVariant[] newArray(int size) {
			return new ProductVariant[size];
		}
	};
}

/*
 * Parses a product from the server's JSON, including nested PriceInfo, ProductCategory,
 * ProductImage and ProductInfo lists, and writes it back with toJson. Parcelling reuses this:
 * writeToParcel sends the toJson text, and the Parcel constructor parses it through the JSONObject
 * constructor. Any new field must therefore be added to both the reader and toJson, or it is lost
 * when passed between components. The static helpers search or filter a product list by id or by
 * category.
 */
package print.io.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the shop as the server lists it: id, name, starting price (and retail price),
 * categories, images and specifications. It is written back with toJson in the same format, so a stored product reads back as it came.
 */
public class Product implements Parcelable {

	private static final String JSON_ID = "Id";
	private static final String JSON_NAME = "Name";
	private static final String JSON_PRICE = "Price";
	private static final String JSON_RETAIL_PRICE = "RetailPrice";
	private static final String JSON_COMING_SOON = "IsComingSoon";
	private static final String JSON_FEATURED = "IsFeatured";
	private static final String JSON_CATEGORIES = "Categories";
	private static final String JSON_FEATURED_IMAGE = "FeaturedImage";
	private static final String JSON_GRID_IMAGE = "GridImage";
	private static final String JSON_IMAGES = "Images";
	private static final String JSON_INFO = "Info";

	/** Category id that stands for all products. */
	private static final int CATEGORY_ALL = 9;

	private int id;
	private String name;
	private PriceInfo priceInfo;
	private PriceInfo retailPrice;
	private boolean comingSoon;
	private boolean featured;
	private List<ProductCategory> categories;
	private String featuredImage;
	private String gridImage;
	private List<ProductImage> productImage;
	private List<ProductInfo> info;

	/**
	 * Missing keys give id 0, an empty name (optString without a fallback), null prices and
	 * images, and false flags. The three lists are always non-null and skip entries that are not
	 * objects.
	 */
	public Product(JSONObject json) {
		id = json.optInt(JSON_ID);
		name = json.optString(JSON_NAME);
		priceInfo = PriceInfo.opt(json, JSON_PRICE);
		retailPrice = PriceInfo.opt(json, JSON_RETAIL_PRICE);
		comingSoon = json.optBoolean(JSON_COMING_SOON);
		featured = json.optBoolean(JSON_FEATURED);
		featuredImage = json.optString(JSON_FEATURED_IMAGE, null);
		gridImage = json.optString(JSON_GRID_IMAGE, null);

		categories = new ArrayList<ProductCategory>();
		JSONArray array = json.optJSONArray(JSON_CATEGORIES);
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				categories.add(new ProductCategory(item));
			}
		}

		productImage = new ArrayList<ProductImage>();
		array = json.optJSONArray(JSON_IMAGES);
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				productImage.add(new ProductImage(item));
			}
		}

		info = new ArrayList<ProductInfo>();
		array = json.optJSONArray(JSON_INFO);
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				info.add(new ProductInfo(item));
			}
		}
	}

	/**
	 * Throws JSONException when the parcelled string is not a JSON object; CREATOR turns that into
	 * an IllegalStateException.
	 */
	private Product(Parcel in) throws JSONException {
		this(new JSONObject(in.readString()));
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public PriceInfo getPriceInfo() {
		return priceInfo;
	}

	/**
	 * The retail price, or null when the server gives none.
	 */
	public PriceInfo getRetailPrice() {
		return retailPrice;
	}

	public boolean isComingSoon() {
		return comingSoon;
	}

	public boolean isFeatured() {
		return featured;
	}

	/**
	 * The categories the product is in; the list may be changed in place.
	 */
	public List<ProductCategory> getCategories() {
		return categories;
	}

	public String getFeaturedImage() {
		return featuredImage;
	}

	public String getGridImage() {
		return gridImage;
	}

	public List<ProductImage> getProductImage() {
		return productImage;
	}

	public List<ProductInfo> getInfo() {
		return info;
	}

	/**
	 * Null prices and null image strings leave their keys out, and the constructor reads those
	 * back as null. The lists are iterated without a null check because every constructor sets
	 * them to non-null lists.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(JSON_ID, id);
			json.putOpt(JSON_NAME, name);
			if (priceInfo != null) {
				json.put(JSON_PRICE, priceInfo.toJson());
			}
			if (retailPrice != null) {
				json.put(JSON_RETAIL_PRICE, retailPrice.toJson());
			}
			json.put(JSON_COMING_SOON, comingSoon);
			json.put(JSON_FEATURED, featured);
			json.putOpt(JSON_FEATURED_IMAGE, featuredImage);
			json.putOpt(JSON_GRID_IMAGE, gridImage);
			JSONArray array = new JSONArray();
			for (ProductCategory category : categories) {
				array.put(category.toJson());
			}
			json.put(JSON_CATEGORIES, array);
			array = new JSONArray();
			for (ProductImage image : productImage) {
				array.put(image.toJson());
			}
			json.put(JSON_IMAGES, array);
			array = new JSONArray();
			for (ProductInfo item : info) {
				array.put(item.toJson());
			}
			json.put(JSON_INFO, array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The product with the given id, or null.
	 */
	public static Product findById(List<Product> products, int id) {
		// A linear scan that returns the first match, so with duplicate ids the earlier product
		// wins; a null list gives null.
		if (products != null) {
			for (Product product : products) {
				if (product.getId() == id) {
					return product;
				}
			}
		}
		return null;
	}

	/**
	 * The products in the given category, in list order; category 9 (all) gives every product.
	 */
	public static List<Product> getProductsWithCategory(List<Product> products, int categoryId) {
		// Always returns a new list, so callers may change it without touching products; a null
		// input gives an empty list.
		List<Product> result = new ArrayList<Product>();
		if (products == null) {
			return result;
		}
		if (categoryId == CATEGORY_ALL) {
			result.addAll(products);
			return result;
		}
		// A probe holding only the id is enough because ProductCategory equality compares ids
		// alone. For example, categoryId 3 matches a product whose categories include {3,
		// "Prints"}.
		ProductCategory category = new ProductCategory(categoryId, null);
		for (Product product : products) {
			if (product.getCategories().contains(category)) {
				result.add(product);
			}
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole product is written as one JSON string, which the Parcel constructor parses
		// back.
		dest.writeString(toJson().toString());
	}

	public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
		@Override
		public Product createFromParcel(Parcel source) {
			try {
				return new Product(source);
			} catch (JSONException e) {
				// createFromParcel cannot throw a checked exception, so a string that does not
				// parse becomes an unchecked error.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Product[] newArray(int size) {
			return new Product[size];
		}
	};
}

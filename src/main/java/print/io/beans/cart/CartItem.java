package print.io.beans.cart;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.beans.productvariants.ProductVariant;

import unnamed.JsonUtils;
import unnamed.ViewUtils;

/**
 * <p>
 * A CartItem consists of a Product the user can order.
 * product represents the Product object that we need.
 * productVariant represents the Product variant we need to show to the User.
 * customizeProduct represents the customized Product.
 * selectedColor represents the selected color the user made when they created the CartItem to Purchase.
 * productImage represents the image of the Product that was created.
 * quantity represents the number of this object inside the ShoppingCart.
 * price represents the price of the CartItem to Purchase.
 * productType represents the Type of CartItem this situation is.
 * selectedPhotosNames represents the list of Photos that were selected.
 * selectedPhotosJson represents the list of Photos last selection the User had so they can change again without needing to reselect photos.
 * </p>
 */
public class CartItem implements Parcelable
{
	private Product				product;
	private ProductVariant				productVariant;
	private CustomizeProduct	customizeProduct;
	/**
	 * -2 marks that no color was picked; the JSON constructor uses the same value when the key is
	 * missing.
	 */
	private int					selectedColor	= -2;
	private String				productImage;
	private int					quantity, productType;
	private double				price;
	private List<String>		selectedPhotosNames, selectedPhotosJson;
	
	/**
	 * Creates a CartItem using a Product, CustomizeProduct and Variant
	 * @param product The {@link Product} the User has slected and wishes to Purchase
	 * @param customizeProduct The {@link CustomizeProduct} the User has selected and wishes to Purchase
	 * @param variant The {@link ProductVariant} the User has selected and wishes to purchase
	 * @param selectedColor The Color Int the User has slected for the CartItem
	 * @param productImage The Product Image of this CartItem
	 * @param quantity The quantity the User has selected for this CartItem
	 * @param price The price the User will pay when buying this CartItem
	 * @param productType The Product Type the User has selected for their CartItem
	 */
	public CartItem(Product product, ProductVariant variant, CustomizeProduct customizeProduct, int selectedColor, String productImage, int quantity,
			double price, int productType)
	{
		super();
		this.product = product;
		this.productVariant = variant;
		this.customizeProduct = customizeProduct;
		this.selectedColor = selectedColor;
		this.productImage = productImage;
		this.quantity = quantity;
		this.price = price;
		this.productType = productType;
	}
	
	/**
	 * <p>
	 * Specifies all the Keys used when retrieving/storing the current CartItem into a JSON file
	 * </p>
	 */
	private static final String	JSON_PRODUCT				= "product";
	private static final String	JSON_PRODUCT_VARIANT		= "productVariant";
	private static final String	JSON_CUSTOMIZE_PRODUCT		= "customizeProduct";
	private static final String	JSON_SELECTED_COLOR			= "selectedColor";
	private static final String	JSON_PRODUCT_IMAGE			= "productImage";
	private static final String	JSON_QUANTITY				= "quantity";
	private static final String	JSON_PRICE					= "price";
	private static final String	JSON_PRODUCT_TYPE			= "productType";
	private static final String	JSON_SELECTED_PHOTOS_NAMES	= "selectedPhotosNames";
	private static final String	JSON_SELECTED_PHOTOS_JSON	= "selectedPhotosJson";
	
	/**
	 * Instantiate new CartItem from JSONObject
	 * @param obj JSONObject to construct
	 */
	public CartItem(JSONObject obj)
	{
		try
		{
			// These three keys are required: if any is missing, the exception stops the rest of
			// the fields from loading and leaves them at their defaults.
			product = new Product(obj.getJSONObject(JSON_PRODUCT));
			// The variant needs the product id, so the product must be built first.
			productVariant = new ProductVariant(obj.getJSONObject(JSON_PRODUCT_VARIANT), product.getId());
			customizeProduct = new CustomizeProduct(obj.getJSONObject(JSON_CUSTOMIZE_PRODUCT));
			selectedColor = obj.optInt(JSON_SELECTED_COLOR, -2);
			productImage = obj.optString(JSON_PRODUCT_IMAGE);
			quantity = obj.getInt(JSON_QUANTITY);
			price = obj.getDouble(JSON_PRICE);
			// A missing product type becomes -1, unlike the no-argument default of 0.
			productType = obj.optInt(JSON_PRODUCT_TYPE, -1);
			selectedPhotosNames = JsonUtils.toStringList(obj.optJSONArray(JSON_SELECTED_PHOTOS_NAMES));
			// Blank names are taken out after conversion, so list indexes need not match the
			// stored array.
			ViewUtils.removeBlankEntries(selectedPhotosNames);
			selectedPhotosJson = JsonUtils.toStringList(obj.optJSONArray(JSON_SELECTED_PHOTOS_JSON));
			ViewUtils.removeBlankEntries(selectedPhotosJson);
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a copy of the current CartItem object
	 * @return The clone of the CartItem
	 */
	@Override
	public Object clone()
	{	
		return ViewUtils.copyParcelable(this);
	}
	
	public static final Parcelable.Creator<CartItem> CREATOR = new Parcelable.Creator<CartItem>()
	{
		@Override
		public CartItem createFromParcel(Parcel source)
		{
			return new CartItem(source);
		}
		
		@Override
		public CartItem[] newArray(int size)
		{
			return new CartItem[size];
		}
	};
	
	/**
	 * Get the Parcelable creator of the {@link CartItem} class
	 * @return The CREATOR
	 */
	public static Parcelable.Creator<CartItem> getCreator()
	{
		return CREATOR;
	}
	
	/**
	 * Describes the special contents of the Parcelable, none for a {@link CartItem}
	 * @return Always 0
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * Get the CustomizeProductof the current CartItem
	 * @return The CartItems CustomizeProduct
	 */
	public CustomizeProduct getCustomizeProduct()
	{
		return customizeProduct;
	}
	
	/**
	 * Get the Price of the current CartItem
	 * @return The CartItems price
	 */
	public double getPrice()
	{
		return price;
	}
	
	/**
	 * Get the Product of the current CartItem
	 * @return The current CartItems Product
	 */
	public Product getProduct()
	{
		return product;
	}
	
	/**
	 * Get the product's ID of the current CartItem
	 * @return The current CartItems Products ID
	 */
	public int getProductId()
	{
		return product.getId();
	}
	
	/**
	 * Get the product's image of the current CartItem
	 * @return The current CartItems Product Image
	 */
	public String getProductImage()
	{
		return productImage;
	}
	
	/**
	 * Get the name of the Product inside the current CartItem
	 * @return The name of the CartItems Product
	 */
	public String getProductName()
	{
		return product.getName();
	}
	
	/**
	 * Get the type of Product the CartItem contains
	 * @return The CartItems Product's type
	 */
	public int getProductType()
	{
		return productType;
	}
	
	/**
	 * Get the ProductVariant of the CartItem currently
	 * @return Returns the selected ProductVariant
	 */
	public ProductVariant getProductVariant()
	{
		return productVariant;
	}
	
	/**
	 * Get the quantity of the CartItems Product
	 * @return The CartItems Product's quantity amount
	 */
	public int getQuantity()
	{
		return quantity;
	}
	
	/**
	 * Get the selected color of the CartItems Product
	 * @return The CartItems Product's selected color
	 */
	public int getSelectedColor()
	{
		return selectedColor;
	}
	
	/**
	 * Get the list of Selected Photos as JSON strings
	 * @return List of selected photos as JSON
	 */
	public List<String> getSelectedPhotosJson()
	{
		return selectedPhotosJson;
	}
	
	/**
	 * Get the list of Selected Photo names
	 * @return List of selected photo names
	 */
	public List<String> getSelectedPhotosNames()
	{
		return selectedPhotosNames;
	}
	
	/**
	 * Returns the template name of the Product
	 * @return Template name
	 */
	public String getTemplateName()
	{
		return customizeProduct.getTemplateName();
	}
	
	/**
	 * Increment the quantity of the CartItem
	 */
	public void incrementQuantity()
	{
		quantity++;
	}
	
	/**
	 * If the price was equal to -1, then there is an error and the items price has become invalid 
	 * @return True if price is valid, False if price is -1
	 */
	public boolean isPriceValid()
	{
		// Only the exact value -1 marks a bad price; other negative values still count as valid.
		return price != -1;
	}
	
	/**
	 * Sets the current CartItem's CustomizeProduct Object
	 * @param customizeProduct New CustomizeProduct Object to set
	 */
	public void setCustomizeProduct(CustomizeProduct customizeProduct)
	{
		this.customizeProduct = customizeProduct;
	}
	
	/**
	 * Sets the current CartItem's Price
	 * @param price New price to set
	 */
	public void setPrice(double price)
	{
		this.price = price;
	}
	
	/**
	 * Sets the current CartItem's Product Object
	 * @param product New Product Object to set
	 */
	public void setProduct(Product product)
	{
		this.product = product;
	}
	
	/**
	 * Sets the current CartItem's ProductVariant Object
	 * @param productVariant New ProductVariant Object to set
	 */
	public void setProductVariant(ProductVariant productVariant)
	{
		this.productVariant = productVariant;
	}
	
	/**
	 * Sets the current CartItem's Quantity
	 * @param quantity The current CartItem's Quantity to set
	 */
	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}
	
	/**
	 * Sets the current CartItem's Selected Photos as JSON strings
	 * @param selectedPhotosJson List of Photo JSON strings to set
	 */
	public void setSelectedPhotosJson(List<String> selectedPhotosJson)
	{
		this.selectedPhotosJson = selectedPhotosJson;
	}
	
	/**
	 * Sets the current CartItem's Selected Photo names
	 * @param selectedPhotosNames List of Photo names to set
	 */
	public void setSelectedPhotosNames(List<String> selectedPhotosNames)
	{
		this.selectedPhotosNames = selectedPhotosNames;
	}
	
	/**
	 * <p>
	 * Used to retrieve the current CartItem of the specific object to JSON
	 * </p>
	 * @return Will return a JSONObject of the CartItems information
	 */
	public JSONObject toJson()
	{
		JSONObject object = new JSONObject();
		try
		{
			// These calls fail with an exception if product, variant or customizeProduct is null;
			// putOpt only skips null values, not null owners.
			object.putOpt(JSON_PRODUCT, product.toJson());
			object.putOpt(JSON_PRODUCT_VARIANT, productVariant.toJson());
			object.putOpt(JSON_CUSTOMIZE_PRODUCT, customizeProduct.toJson());
			object.putOpt(JSON_SELECTED_COLOR, selectedColor);
			object.putOpt(JSON_PRODUCT_IMAGE, productImage);
			object.putOpt(JSON_QUANTITY, quantity);
			object.putOpt(JSON_PRICE, price);
			object.putOpt(JSON_PRODUCT_TYPE, productType);
			object.putOpt(JSON_SELECTED_PHOTOS_NAMES, JsonUtils.toJsonArray(selectedPhotosNames));
			object.putOpt(JSON_SELECTED_PHOTOS_JSON, JsonUtils.toJsonArray(selectedPhotosJson));
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * <p>
	 * The specific CartItem can write data to the Parcel using the selected data from the CartItem.
	 * </p>
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The Parcel constructor reads the fields back in exactly this order; any change here must
		// be made there too.
		dest.writeString(productImage);
		dest.writeInt(quantity);
		dest.writeDouble(price);
		dest.writeParcelable(customizeProduct, 0);
		dest.writeParcelable(product, 0);
		dest.writeParcelable(productVariant, 0);
		dest.writeInt(selectedColor);
		dest.writeStringList(selectedPhotosNames);
		dest.writeStringList(selectedPhotosJson);
		dest.writeInt(productType);
	}
	
	/**
	 * <p>
	 * Constructor for a Parcel, which retrieves a CartItem Object
	 * or information the Parcel has stored.
	 * </p>
	 * @param in The Parcel which is containing the CartItem data
	 */
	private CartItem(Parcel in)
	{
		productImage = in.readString();
		quantity = in.readInt();
		price = in.readDouble();
		customizeProduct = in.readParcelable(CustomizeProduct.class.getClassLoader());
		product = in.readParcelable(Product.class.getClassLoader());
		productVariant = in.readParcelable(ProductVariant.class.getClassLoader());
		selectedColor = in.readInt();
		// These lists come back as ArrayLists; a null list written above comes back null.
		selectedPhotosNames = in.createStringArrayList();
		selectedPhotosJson = in.createStringArrayList();
		productType = in.readInt();
	}
}

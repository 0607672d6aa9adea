package print.io.beans.cart;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.StringUtils;

/**
 * <p>
 * A ShoppingCart consists of a number of CartItems the user has created and will be purchasing with the SDK.
 * This mainly contains a list of CartItems and the coupon information the user has selected.
 * </p>
 */
public class ShoppingCart
{
	private List<CartItem> items = new ArrayList<CartItem>();
	private double discountAmount;
	private String couponCode;
	
	/**
	 * Used for storing and retrieving information about a given JSON call. Will allow us to
	 * save a shopping cart and retrieve it.
	 */
	private static final String JSON_ITEMS = "items", JSON_DISCOUNT_AMOUNT = "discountAmount", JSON_COUPON_CODE = "couponCode";
	
	/**
	 * Instantiate new ShoppingCart from JSON String
	 * @param json String to create object
	 */
	public ShoppingCart(String json)
	{
		// An empty or null string leaves an empty cart with no coupon.
		if(!StringUtils.isNotEmpty(json)) return;
		
			try
			{
				JSONObject cartData = new JSONObject(json);
				
				discountAmount = cartData.optDouble(JSON_DISCOUNT_AMOUNT, 0);
				couponCode = cartData.optString(JSON_COUPON_CODE);
				
				// A missing items key leaves the cart empty but keeps the coupon data.
				JSONArray cartItems = cartData.optJSONArray(JSON_ITEMS);
				
				if(cartItems != null)
				{
					int cartItemCount = cartItems.length();
					CartItem item;
					JSONObject itemObj;
					
					for(int i = 0; i < cartItemCount; i++)
					{
						// A non-object entry throws and stops the loop, but items already added
						// are kept.
						itemObj = cartItems.getJSONObject(i);
						item = new CartItem(itemObj);
						
						// Only add the item if all it's three products are non-Null
						if(item.getCustomizeProduct() == null || item.getProductVariant() == null || item.getProduct() == null)
						{
						}
						else
						{
							// A second CartItem is built from the same JSON; the one just checked
							// is thrown away.
							items.add(new CartItem(itemObj));
						}
					}	
				}
			}catch(JSONException e)
			{
				e.printStackTrace();
				AppLog.error(json);
			}
	}
	
	/**
	 * Instantiate new empty ShoppingCart
	 */
	public ShoppingCart() { }
	
	/**
	 * Compares shopping carts, and returns a Boolean if they are the exactly the same.
	 * @param cart First cart to compare
	 * @param cart2 Second cart to compare
	 * @return True if they contain the exact same SKU and Amount. False if anything is different
	 */
	public static boolean haveSameContent(ShoppingCart cart, ShoppingCart cart2)
	{
		// Carts of different sizes, or a null cart, always compare as not equal.
		if(cart != null && cart2 != null && cart.items.size() == cart2.items.size())
		{
			ArrayList<String> remainingItems = new ArrayList<String>(cart.items.size());
			for(CartItem item : cart.items)
			{
				// Each item becomes a key such as "SKU123 2"; duplicates are kept so matching
				// counts each copy once.
				remainingItems.add(item.getProductVariant().getSku() + " " + item.getQuantity());
			}

			for(CartItem item : cart2.items)
			{
				String toRemove = item.getProductVariant().getSku() + " " + item.getQuantity();
				// Removal uses equals and removes the first match only, so two identical items
				// need two matches.
				remainingItems.remove(toRemove);
			}

			return remainingItems.isEmpty();
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Adds the given CartItem to the current Cart
	 * @param item CartItem to add
	 */
	public void addItem(CartItem item)
	{
		items.add(item);
	}
	
	/**
	 * Adds an Item to the Shopping cart at a specific index
	 * @param item CartItem to add
	 * @param index Int to set the index to
	 */
	public void addItem(CartItem item, int index)
	{
		items.add(index, item);
	}
	
	/**
	 * Clears all Items and Coupons from the Cart.
	 */
	public void clear()
	{
		removeAllItems();
		removeCoupon();
	}
	
	/**
	 * Decrement an CartItem by 1
	 * @param index Specific CartItem to decrement
	 */
	public void decrementItem(int index)
	{
		int count = items.get(index).getQuantity();
		// Quantity never drops below 1; to take an item out, use removeItem instead.
		items.get(index).setQuantity(count == 1 ? 1 : count - 1);
	}
	
	/**
	 * Get the current Coupon Code applied to the shopping cart
	 * @return The current coupon code
	 */
	public String getCouponCode()
	{
		return couponCode;
	}
	
	/**
	 * Get the amount of discounted amount that is being applied to the ShoppingCart
	 * @return The Discount amount
	 */
	public double getDiscountAmount()
	{
		return discountAmount;
	}
	
	/**
	 * Get objects in cart
	 * @return List of CartItems
	 */
	public List<CartItem> getItems()
	{
		return items;
	}
	
	/**
	 * Get total of ShoppingCart
	 */
	public double getTotal()
	{
		double total = 0;
		for(CartItem item : items)
		{
			// The sum includes items with a -1 price, which would lower the total.
			total += item.getPrice() * item.getQuantity();
		}
		return total;
	}
	
	/**
	 * Returns the total price of all the CartItems minus the discount amount
	 * @return total with the discount amount
	 */
	public double getTotalWithDiscount()
	{
		// Get the discounted total
		double discountedTotal = getTotal() - getDiscountAmount();
		
		// The discounted total cannot go below 0, so we cap it at 0
		if(discountedTotal < 0)
		{
			return 0;
		}
		
		return discountedTotal;
	}
	
	/**
	 * Increments an Item's quantity by 1
	 * @param index Int to set the index for the Item
	 */
	public void incrementItem(int index)
	{
		items.get(index).setQuantity(items.get(index).getQuantity() + 1);
	}
	
	/**
	 * Removes all Items from the Shopping Cart
	 */
	public void removeAllItems()
	{
		items.clear();
	}
	
	/**
	 * Removes any Coupons from the Shopping Cart
	 */
	public void removeCoupon()
	{
		discountAmount = 0;
		couponCode = null;
	}
	
	/**
	 * Removes an CartItem from given index
	 * @param index Number of index to remove
	 * @return The removed CartItem
	 */
	public CartItem removeItem(int index)
	{
		return items.remove(index);
	}
	
	/**
	 * Removes the given CartItem from the Shopping Cart
	 * @param item CartItem to remove from the Shopping Cart
	 */
	public void removeItem(CartItem item)
	{
		// If the item is not in the list, indexOf gives -1 and remove throws.
		items.remove(items.indexOf(item));
	}
	
	public void setCouponCode(String couponCode)
	{
		this.couponCode = couponCode;
	}
	
	/**
	 * Set the current Coupon's Discount amount to input
	 * @param discountAmount
	 */
	public void setDiscountAmount(double discountAmount)
	{
		this.discountAmount = discountAmount;
	}
	
	/**
	 * Returns a JSON String representing the current ShoppingCart and all the information it contains.
	 * @return A String holding all the information about the ShoppingCart
	 */
	public String toJson()
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.putOpt(JSON_DISCOUNT_AMOUNT, discountAmount);
			obj.putOpt(JSON_COUPON_CODE, couponCode);

			if(items != null)
			{
				JSONArray cartItems = new JSONArray();
				
				for(CartItem item : items)
				{
					cartItems.put(item.toJson());
				}
				
				obj.putOpt(JSON_ITEMS, cartItems);
			}
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		return obj.toString();
	}
}

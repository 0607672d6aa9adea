/*
 * Pairs each screen constant with an activity class per screen version and chooses between them in
 * getScreenClass. Only PRODUCTS and PRODUCT_DETAILS differ between versions; the other four pass
 * the same class twice, so the version has no effect on them.
 */
package print.io.piopublic;

import print.io.ActivityOrderCompleted;
import print.io.ActivityPaymentMethod;
import print.io.ActivityProductDetails;
import print.io.ActivityProductDetailsV2;
import print.io.ActivityProducts;
import print.io.ActivityProductsV2;
import print.io.ActivitySelectPhotos;
import print.io.ActivityShoppingCart;

/**
 * The SDK's screens a host app can jump to, disable or brand. Products and product details have a
 * screen per ScreenVersion; the others are the same in both versions.
 */
public enum Screen {
	PRODUCTS(ActivityProducts.class, ActivityProductsV2.class),
	PRODUCT_DETAILS(ActivityProductDetails.class, ActivityProductDetailsV2.class),
	SELECT_PHOTOS(ActivitySelectPhotos.class, ActivitySelectPhotos.class),
	SHOPPING_CART(ActivityShoppingCart.class, ActivityShoppingCart.class),
	PAYMENT(ActivityPaymentMethod.class, ActivityPaymentMethod.class),
	ORDER_COMPLETED(ActivityOrderCompleted.class, ActivityOrderCompleted.class);

	/**
	 * Both classes are fixed per constant at load time and never change.
	 */
	private final Class<?> screenClassV1;
	private final Class<?> screenClassV2;

	private Screen(Class<?> screenClassV1, Class<?> screenClassV2) {
		this.screenClassV1 = screenClassV1;
		this.screenClassV2 = screenClassV2;
	}

	/**
	 * The activity that shows this screen; a null version counts as V_1.
	 */
	public Class<?> getScreenClass(ScreenVersion screenVersion) {
		// Example: PRODUCTS with V_2 gives ActivityProductsV2, while SHOPPING_CART with V_2 still
		// gives ActivityShoppingCart.
		return screenVersion == ScreenVersion.V_2 ? screenClassV2 : screenClassV1;
	}
}

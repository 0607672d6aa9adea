/*
 * Two-way choice with no behaviour of its own; only the constant picked matters.
 */
package print.io.piopublic;

/**
 * Where the cart's "add more products" button leads: the SDK's products screen or back to the
 * host activity.
 */
public enum AddMoreProductsButtonStrategy {
	OPEN_PRODUCTS_SCREEN, RETURN_TO_HOST_ACTIVITY
}

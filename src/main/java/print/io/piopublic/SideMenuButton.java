/*
 * Plain constants with no behaviour; each names one top side menu button.
 */
package print.io.piopublic;

/**
 * Buttons that can be shown at the top of the side menu, in the order the config lists them.
 */
public enum SideMenuButton {
	SEARCH_BAR, EXIT, PRODUCTS, FEATURED_PRODUCTS, EMAIL_SUPPORT, HELP, VIEW_CART
}

/*
 * Plain constants with no behaviour, each naming one info button at the foot of the side menu.
 */
package print.io.piopublic;

/**
 * Info buttons that can be shown at the bottom of the side menu, in the order the config lists them.
 */
public enum SideMenuInfoButton {
	PRICING_CHART, SHARE_APP, LIKE_US_FB, RATE_APP, ABOUT, HOW_IT_WORKS, PAST_ORDERS, ORDER_STATUS
}

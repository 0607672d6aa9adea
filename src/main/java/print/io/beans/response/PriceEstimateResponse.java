/*
 * Reads the coupon part of a price estimate on top of the common error fields: whether the coupon
 * applied, the savings as a PriceInfo, and the coupon's code and type when the answer carries
 * them.
 */
package print.io.beans.response;

import org.json.JSONObject;

import print.io.beans.PriceInfo;

/**
 * The server's pricing of an order: whether its coupon applied, what it saves and what it is.
 */
public class PriceEstimateResponse extends Response {

	private boolean hadCouponApply;
	private PriceInfo couponSavings;
	private CouponInfo couponInfo;

	public PriceEstimateResponse(JSONObject json) {
		super(json);
		hadCouponApply = json.optBoolean("HadCouponApply", false);
		couponSavings = PriceInfo.opt(json, "CouponSavings");
		JSONObject couponJson = json.optJSONObject("CouponInfo");
		// CouponInfo is built only when the answer has a CouponInfo object, so getCouponInfo can
		// return null and callers must check before reading the code or type.
		couponInfo = couponJson == null ? null : new CouponInfo(couponJson);
	}

	public boolean isHadCouponApply() {
		return hadCouponApply;
	}

	public PriceInfo getCouponSavings() {
		return couponSavings;
	}

	public CouponInfo getCouponInfo() {
		return couponInfo;
	}

	/**
	 * The coupon applied: its code and its type ("FreeShipping" or "Discount").
	 */
	public static class CouponInfo {
		private String couponCode;
		private String couponType;

		public CouponInfo(JSONObject json) {
			// Both fields stay null when their key is missing, not empty strings.
			couponCode = json.optString("CouponCode", null);
			couponType = json.optString("CouponType", null);
		}

		public String getCouponCode() {
			return couponCode;
		}

		public String getCouponType() {
			return couponType;
		}
	}
}

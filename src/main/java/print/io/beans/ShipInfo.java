/*
 * Filled through the setters, then sent as a Parcel and rebuilt by the private Parcel constructor
 * on the next screen. The address travels as a nested Parcelable, and the numbers and strings as
 * plain values.
 */
package print.io.beans;

import android.os.Parcel;
import android.os.Parcelable;

import print.io.beans.productvariants.Address;

/**
 * What the checkout screens hand on to each other (extra SHIP_INFO): the address shipped to, the
 * shipping price, the formatted order total, the discount and the coupon code.
 */
public class ShipInfo implements Parcelable {

	private Address shipToAddress;
	private double shippingPrice;
	private String total;
	private double discount;
	private String couponCode;

	public ShipInfo() {
	}

	private ShipInfo(Parcel in) {
		// Address's class loader is passed so the nested parcelable's class can be found while
		// reading. This read must stay first to match its position in writeParcelable.
		shipToAddress = in.readParcelable(Address.class.getClassLoader());
		shippingPrice = in.readDouble();
		total = in.readString();
		discount = in.readDouble();
		couponCode = in.readString();
	}

	public Address getShipToAddress() {
		return shipToAddress;
	}

	public void setShipToAddress(Address shipToAddress) {
		this.shipToAddress = shipToAddress;
	}

	public double getShippingPrice() {
		return shippingPrice;
	}

	public void setShippingPrice(double shippingPrice) {
		this.shippingPrice = shippingPrice;
	}

	/**
	 * The order total, formatted in the shopper's currency.
	 */
	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public String getCouponCode() {
		return couponCode;
	}

	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the Parcel constructor exactly. A null address is
		// written as a null parcelable and reads back as null.
		dest.writeParcelable(shipToAddress, 0);
		dest.writeDouble(shippingPrice);
		dest.writeString(total);
		dest.writeDouble(discount);
		dest.writeString(couponCode);
	}

	public static final Parcelable.Creator<ShipInfo> CREATOR = new Parcelable.Creator<ShipInfo>() {
		@Override
		public ShipInfo createFromParcel(Parcel source) {
			return new ShipInfo(source);
		}

		@Override
		public ShipInfo[] newArray(int size) {
			return new ShipInfo[size];
		}
	};
}

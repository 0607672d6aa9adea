/*
 * An address row. It inflates the address layout into contentView and, on every setItem, fills in
 * the name, street line, city, state and postal code, country name and phone. The country name is
 * looked up in the list given to setCountries. That call does not rebind, so it should come before
 * setItem.
 */
package print.io.view.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

import print.io.R;
import print.io.beans.Country;
import print.io.beans.productvariants.Address;

import unnamed.FormatUtils;
import unnamed.StringUtils;

public class ShippingAddressItemView extends BasicSwipeItemView<Address> {

	private List<Country> countries;
	private TextView nameView;
	private TextView addressView;
	private TextView cityZipView;
	private TextView phoneView;
	private TextView countryView;

	public ShippingAddressItemView(Context context) {
		this(context, null);
	}

	public ShippingAddressItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShippingAddressItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		inflate(getContext(), R.layout.shipping_address_item_view, contentView);
		nameView = (TextView)contentView.findViewById(R.id.textview_name);
		addressView = (TextView)contentView.findViewById(R.id.textview_address);
		cityZipView = (TextView)contentView.findViewById(R.id.textview_city_zip);
		countryView = (TextView)contentView.findViewById(R.id.textview_country);
		phoneView = (TextView)contentView.findViewById(R.id.textview_shipping_number);
	}

	private void bindAddress() {
		// A null item leaves the previous texts in place.
		if (item != null) {
			nameView.setText(FormatUtils.joinWords(item.getFirstName(), item.getLastName()));
			addressView.setText(item.getLine1());
			cityZipView.setText(FormatUtils.joinWithComma(item.getCity(), item.getState(), item.getPostalCode()));
			Country country = Country.findByCode(countries, item.getCountryCode());
			// The country text is empty when no country in the list matches the address code.
			countryView.setText(country != null ? StringUtils.capitalize(country.getName()) : "");
			phoneView.setText(item.getPhone());
		}
	}

	public void setCountries(List<Country> countries) {
		this.countries = countries;
	}

	@Override
	public void setItem(Address item) {
		super.setItem(item);
		// This rebinds on every call, even for the same address.
		bindAddress();
	}
}

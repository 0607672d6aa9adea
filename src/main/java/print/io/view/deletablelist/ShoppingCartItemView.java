/*
 * A cart row built on the deletable row. It shows the product name, a description made from the
 * variant options, the quantity, the total price and a thumbnail. Tapping the quantity text swaps
 * it for a spinner. A pick calls onQuantityChanged with a RevertListener that restores the text
 * and spinner to the item's stored quantity. setItem and setCurrencyAndCountry both refresh the
 * views through updateViews.
 */
package print.io.view.deletablelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Spinner;
import android.widget.TextView;

import print.io.R;
import print.io.beans.Country;
import print.io.beans.CountryCode;
import print.io.beans.Currency;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.Option;
import print.io.imageloader.MyImageView;

import unnamed.ImageLoader;
import unnamed.FormatUtils;
import unnamed.QuantityAdapter;
import unnamed.StringUtils;
import unnamed.ViewUtils;

public class ShoppingCartItemView extends DeletableItemView<CartItem, ShoppingCartItemView.QuantityListener> {

	public static interface RevertListener {
		public void onRevert();
	}

	/**
	 * newQuantity is the spinner position, so position 3 means a quantity of 3.
	 */
	public static interface QuantityListener extends DeletableItemView.ItemListener<CartItem> {
		public void onQuantityChanged(CartItem item, int newQuantity, RevertListener reverter);
	}

	private MyImageView thumbnail;

	private TextView nameView;
	private TextView descriptionView;
	private TextView quantityView;
	private Spinner quantitySpinner;
	private TextView priceView;

	private String defaultDescription;
	/**
	 * A third of the screen width, passed to the image loader as the thumbnail size.
	 */
	private int imageSize;
	private Country country;
	private Currency currency;


	public ShoppingCartItemView(Context context) {
		this(context, null);
	}

	public ShoppingCartItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShoppingCartItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		View container = inflate(getContext(), R.layout.list_item_shopping_cart, contentView);
		defaultDescription = context.getString(R.string.default_shopping_cart_description);

		thumbnail = (MyImageView)container.findViewById(R.id.imageview_shopping_cart);
		nameView = (TextView)container.findViewById(R.id.textview_item_name);
		descriptionView = (TextView)container.findViewById(R.id.textview_item_description);
		priceView = (TextView)container.findViewById(R.id.textview_shopping_cart_price);
		quantityView = (TextView)container.findViewById(R.id.textview_shopping_cart_quantity);
		quantitySpinner = (Spinner)container.findViewById(R.id.spinner_shopping_cart_quantity);
		imageSize = ViewUtils.getScreenWidth(getContext()) / 3;

		quantityView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// lazy initialization
				if (quantitySpinner.getAdapter() == null) {
					quantitySpinner.setAdapter(new QuantityAdapter(getContext()));
				}
				// The quantity is used as the position, so the adapter's entry at position n must
				// stand for quantity n.
				quantitySpinner.setSelection(item.getQuantity());
				quantityView.setVisibility(GONE);
				quantitySpinner.setVisibility(VISIBLE);
				// Opening the dropdown here lets one tap on the text go straight to choosing.
				quantitySpinner.performClick();
			}
		});

		quantitySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			private boolean initialized;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
				// ignore the first selection event
				if (!initialized) {
					initialized = true;
					return;
				}
				// A selection equal to the stored quantity comes from code, not from the user.
				if (position == item.getQuantity()) {
					return;
				}
				// The adapter's entries are cast to String and shown as the new quantity text.
				quantityView.setText((String)((Adapter)parent.getAdapter()).getItem(position));
				quantitySpinner.setVisibility(GONE);
				quantityView.setVisibility(VISIBLE);
				if (itemListener != null) {
					itemListener.onQuantityChanged(item, position, new RevertListener() {

						@Override
						public void onRevert() {
							quantityView.setText(Integer.toString(item.getQuantity()));
							// Passing false selects without animation. The event that follows
							// equals the stored quantity, so the check above ignores it and no new
							// change is reported.
							quantitySpinner.setSelection(item.getQuantity(), false);
						}
					});
					// This reads the item's quantity after the callback returns, so it shows
					// whatever the listener stored. For example, a price of 5 and a stored
					// quantity of 2 shows the formatted 10.
					priceView.setText(FormatUtils.formatPrice(currency, item.getPrice() * item.getQuantity()));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With nothing chosen, the plain quantity text comes back.
				quantitySpinner.setVisibility(GONE);
				quantityView.setVisibility(VISIBLE);
			}
		});
	}

	private void updateViews() {
		if (item != null) {
			// When groupN is true, the quantity text is enabled and can be tapped. Otherwise the
			// quantity cannot be edited here.
			boolean groupN = !ViewUtils.isTypeInGroupN(item.getProductId());
			quantityView.setEnabled(groupN);
			quantityView.setClickable(groupN);
			if (item.getProductVariant() != null) {
				// For the US code, each option shows getValue. Elsewhere it shows getCmValue when
				// that is not empty.
				boolean cmCountry = country != null && CountryCode.US.equalsCode(country.getCode());
				String description = "";
				for (Option option : item.getProductVariant().getOptions()) {
					description += (!cmCountry && StringUtils.isNotEmpty(option.getCmValue())) ?
						option.getCmValue() :
						option.getValue();
					description += " - ";
				}
				// Each option adds a 3-character " - " separator, and the last one is cut off.
				// Options A and B give "A - B - ", then "A - B". With no options, the text stays
				// empty and the default description is used.
				if (description.length() >= 3) {
					description = description.substring(0, description.length() - 3);
				}
				if (StringUtils.isEmpty(description)) {
					description = defaultDescription;
				}
				descriptionView.setText(description);
			} else {
				descriptionView.setText(null);
			}

			nameView.setText(item.getProductName());
			quantityView.setText(Integer.toString(item.getQuantity()));
			// Without a currency, the price text is left as it was.
			if (currency != null) {
				priceView.setText(FormatUtils.formatPrice(currency, item.getPrice() * item.getQuantity()));
			}
			ImageLoader.load(getContext(), item.getProductImage(), thumbnail, 0, imageSize, null);
		}
	}

	public void showEditMode(boolean animated) {
		// The close flag means jump, so it is inverted: animated true gives a smooth scroll that
		// reveals the delete button.
		close(!animated);
	}

	public void hideEditMode(boolean animated) {
		// open ignores the flag and always smooth scrolls.
		open(animated);
	}

	public void setCurrencyAndCountry(Currency currency, Country country) {
		this.currency = currency;
		this.country = country;
		updateViews();
	}

	@Override
	public void setItem(CartItem item) {
		// This compares references, so setting the same CartItem again does not rebind.
		// setCurrencyAndCountry still refreshes the views.
		boolean forceUpdate = this.item != item;
		if (forceUpdate) {
			super.setItem(item);
			updateViews();
		}
	}
}

/*
 * Wraps the shipping options in a spinner adapter. Its closed row and its drop-down rows share one
 * binder, which overwrites the text the base class set.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import print.io.beans.productvariants.ShipOption;

/**
 * Shipping methods for a spinner: each row reads "name - price"; getItem gives the ShipOption.
 */
public class ShipOptionAdapter extends ArrayAdapter<ShipOption> {

	public ShipOptionAdapter(Context context, List<ShipOption> shipOptions) {
		super(context, android.R.layout.simple_spinner_item, shipOptions);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	/**
	 * The cast holds because both platform spinner layouts are single TextViews. An option without
	 * a price shows the name alone, for example "Standard" rather than "Standard - $5.00".
	 */
	private View bind(View view, int position) {
		ShipOption option = getItem(position);
		String text = option.getName();
		if (option.getPrice() != null) {
			text += " - " + option.getPrice().getFormattedPrice();
		}
		((TextView) view).setText(text);
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class picks and recycles the view; bind only replaces its text.
		return bind(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(super.getDropDownView(position, convertView, parent), position);
	}
}

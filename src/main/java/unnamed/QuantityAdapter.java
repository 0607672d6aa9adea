/*
 * Fills a spinner adapter with the quantities 0 through 99 as text, so the selected position
 * always equals the chosen quantity.
 */
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Quantities for the cart row spinner: position n holds the text of quantity n, so 0 (the delete
 * choice) comes first.
 */
public class QuantityAdapter extends ArrayAdapter<String> {

	private static final int MAX_QUANTITY = 99;

	public QuantityAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_item);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The bound is inclusive, giving 100 entries: position 0 holds "0" and position 99 holds
		// "99".
		for (int i = 0; i <= MAX_QUANTITY; i++) {
			add(Integer.toString(i));
		}
	}
}

/*
 * Fills a spinner with two-digit month labels in order, so position 0 is January.
 */
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Card expiry months "01" to "12"; the item id is the month number.
 */
public class MonthSpinnerAdapter extends ArrayAdapter<String> {

	public MonthSpinnerAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_item);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (int month = 1; month <= 12; month++) {
			// Zero-padded below 10; for example, 3 gives 03.
			add(month < 10 ? "0" + month : Integer.toString(month));
		}
	}

	@Override
	public long getItemId(int position) {
		// Position 0 gives id 1 and position 11 gives id 12.
		return position + 1;
	}
}

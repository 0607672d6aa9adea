/*
 * Fills a spinner with twenty year labels counting up from the year read once at construction;
 * each row's id is its year.
 */
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.Calendar;

/**
 * Card expiry years from the current year on, as four digits; the item id is the year.
 */
public class YearSpinnerAdapter extends ArrayAdapter<String> {

	private static final int YEARS = 20;

	private final int firstYear;

	public YearSpinnerAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_item);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		firstYear = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = 0; i < YEARS; i++) {
			add(Integer.toString(firstYear + i));
		}
	}

	@Override
	public long getItemId(int position) {
		// With first year Y, position 3 returns Y + 3, the same value as that row's label.
		return firstYear + position;
	}
}

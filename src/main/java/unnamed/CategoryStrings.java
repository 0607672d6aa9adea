/*
 * Static lookup from a category id to the string resource of its display name, filled once when
 * the class loads.
 */
package unnamed;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

import print.io.R;

/**
 * Contains the display names of categories indexed by id.
 */
@SuppressLint("UseSparseArrays")
public class CategoryStrings {

	/**
	 * Maps category id to a name string resource; 1001 is the merged cards-and-calendars category.
	 */
	private static final Map<Integer, Integer> names = new HashMap<Integer, Integer>(10);

	static {
		names.put(1, R.string.category_photo_books);
		names.put(2, R.string.category_cards);
		names.put(3, R.string.category_calendars);
		// Id 1001 stands apart from the run 1 to 9 used by the other entries.
		names.put(1001, R.string.cards_and_calendats);
		names.put(4, R.string.category_home_decor);
		names.put(5, R.string.category_photo_gifts);
		names.put(6, R.string.category_apparel);
		names.put(7, R.string.category_phone_cases_and_skins);
		names.put(8, R.string.category_prints);
		names.put(9, R.string.all);
	}

	/**
	 * Returns null for an unknown id.
	 */
	public static Integer getNameRes(int categoryId) {
		// The result is a boxed Integer, so a missing id comes back as null rather than a resource
		// id. Callers must check it before passing it to getString.
		return names.get(categoryId);
	}
}

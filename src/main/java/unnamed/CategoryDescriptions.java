/*
 * Maps numeric product category ids to string resource ids for their descriptions, using a table
 * filled once in a static block when the class loads. Several ids can share one description.
 */
package unnamed;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

import print.io.R;

/**
 * Contains descriptions of categories indexed by id.
 */
@SuppressLint("UseSparseArrays")
public class CategoryDescriptions {

    private static final Map<Integer, Integer> descriptions = new HashMap<Integer, Integer>(8);

    static {
        descriptions.put(1,      R.string.category_description_photo_books);
        descriptions.put(2,      R.string.category_description_cards_and_calendars);
        descriptions.put(3,      R.string.category_description_cards_and_calendars);
        // Ids 2, 3 and 1001 all resolve to the same cards-and-calendars text.
        descriptions.put(1001,   R.string.category_description_cards_and_calendars);
        descriptions.put(4,      R.string.category_description_home_decor);
        descriptions.put(5,      R.string.category_description_photo_gifts);
        descriptions.put(6,      R.string.category_description_appareal);
        descriptions.put(7,      R.string.category_description_pohone_cases_and_skins);
        descriptions.put(8,      R.string.category_description_prints);
    }

    /**
     * Returns a boxed Integer that is null for any id not in the table, such as 9, so callers must
     * check it before unboxing.
     */
    public static Integer getDescriptionRes(int categoryId) {
        return descriptions.get(categoryId);
    }

}

/*
 * Parses one place prediction from the autocomplete JSON into plain fields. toString returns the
 * description, so the object displays as its description wherever toString is used.
 */
package print.io.beans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A place suggested while typing a street, as the places autocomplete gives it: its description,
 * the reference to look its details up with and the terms it is made of ("12", "Main St", ...).
 */
public class AutocompletePlace {

	public String description;
	public String reference;
	public List<Term> terms;

	/**
	 * One term as given in the prediction; a missing key leaves value as an empty string and
	 * offset as 0.
	 */
	public static class Term {
		public String value;
		public int offset;
	}

	/**
	 * Reads one prediction: {"description", "reference", "terms":[{"offset", "value"}]}.
	 */
	public AutocompletePlace(JSONObject json) {
		// optString gives an empty string rather than null when a key is missing.
		description = json.optString("description");
		reference = json.optString("reference");
		terms = new ArrayList<Term>();
		JSONArray array = json.optJSONArray("terms");
		// A missing terms array leaves terms an empty list rather than null, and entries that are
		// not objects are skipped.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				Term term = new Term();
				term.value = item.optString("value");
				term.offset = item.optInt("offset");
				terms.add(term);
			}
		}
	}

	@Override
	public String toString() {
		return description;
	}
}

/*
 * Backs an address field's suggestions. The Filter sends the typed text to ApiClient.searchPlaces
 * on the filter's worker thread, and publishResults swaps in the found places on the UI thread.
 * getCount and getItem read the places list, not ArrayAdapter's own storage, so the list returned
 * by getPlaces is the one the rows show.
 */
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.AutocompletePlace;

/**
 * Street suggestions for an AutoCompleteTextView: the typed text is looked up through
 * ApiClient.searchPlaces for the set country, on the filter's background thread, and each row
 * shows a place's description.
 */
public class PlaceAdapter extends ArrayAdapter<String> implements Filterable {

	private List<AutocompletePlace> places = new ArrayList<AutocompletePlace>();
	private String countryCode;

	public PlaceAdapter(Context context, int layoutResourceId) {
		super(context, layoutResourceId);
	}

	/**
	 * Read by each later search; changing it does not refresh the suggestions already shown.
	 */
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public List<AutocompletePlace> getPlaces() {
		return places;
	}

	@Override
	public int getCount() {
		return places.size();
	}

	@Override
	public String getItem(int position) {
		return places.get(position).description;
	}

	@Override
	public Filter getFilter() {
		// A new Filter on every call, each reading countryCode at the moment it searches.
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				if (constraint != null) {
					// A null constraint or a null result leaves count at 0, which publishResults
					// treats as no matches.
					List<AutocompletePlace> found = ApiClient.searchPlaces(countryCode, constraint.toString());
					if (found != null) {
						results.values = found;
						results.count = found.size();
					}
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// With no matches the old places stay in the list; notifyDataSetInvalidated only
				// tells the view that the data is no longer valid.
				if (results != null && results.count > 0) {
					places = (List<AutocompletePlace>) results.values;
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
	}
}

/*
 * List adapter for picking a currency, with a text filter. The list is sorted once on
 * construction, USD first and the rest by name. The first filtering copies the shown list as a
 * fixed base; every later filter matches against that base, and publishResults replaces the shown
 * list. Each row shows the currency name and its format with every "{1}" replaced by a space.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import print.io.R;
import print.io.beans.Currency;
import print.io.beans.CurrencyCode;

public class CurrencyAdapter extends BaseAdapter implements Filterable {

	private LayoutInflater inflater;

	private List<Currency> currencies;

	private CurrencyFilter filter;

	private ArrayList<Currency> originalCurrencies;

	private final Object lock = new Object();

	// Priority currencies come first, the rest is sorted by name
	private final Comparator<Currency> currencyComparator = new Comparator<Currency>() {

		// Codes in this list sort ahead of all others, in list order; codes not in the list get
		// index -1.
		List<CurrencyCode> priorityCodes = Arrays.asList(CurrencyCode.USD);

		public int compareCurrencies(Currency lhs, Currency rhs) {
			int indexR = priorityCodes.indexOf(CurrencyCode.fromString(rhs.getCode()));
			int indexL = priorityCodes.indexOf(CurrencyCode.fromString(lhs.getCode()));

			// Example: lhs USD (index 0), rhs EUR (-1) gives -1 - 0 = -1, so USD comes first;
			// swapped, 0 - (-1) = 1. When neither is a priority code, names are compared.
			return (indexR == -1 && indexL == -1)
					? lhs.getName().compareTo(rhs.getName())
					: (indexR - indexL);
		}

		@Override
		public int compare(Currency lhs, Currency rhs) {
			return compareCurrencies(lhs, rhs);
		}

	};

	public CurrencyAdapter(Activity activity, List<Currency> list) {
		inflater = activity.getLayoutInflater();

		// A null list becomes an empty one; a given list is sorted in place, so the caller's list
		// is reordered too.
		currencies = list != null
				? list
				: new ArrayList<Currency>();

		Collections.sort(currencies, currencyComparator);
	}

	@Override
	public int getCount() {
		return currencies.size();
	}

	@Override
	public Filter getFilter() {
		if (filter == null)
			filter = new CurrencyFilter();
		return filter;
	}

	@Override
	public Object getItem(int position) {
		return currencies.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids can't tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CurrencyViewHolder holder;
		// Rows are inflated once and then reused with the holder stored in the view tag, so only
		// binding runs for recycled views.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_choose_currency, parent, false);
			holder = new CurrencyViewHolder(convertView);
			convertView.setTag(holder);
		} else
			holder = (CurrencyViewHolder) convertView.getTag();

		holder.bind(position);
		return convertView;
	}

	class CurrencyViewHolder {

		private TextView symbolView;

		private TextView nameView;

		public CurrencyViewHolder(View view) {
			nameView = (TextView) view.findViewById(R.id.textview_currency);
			symbolView = (TextView) view.findViewById(R.id.textview_symbol);
		}

		public void bind(int position) {
			Currency currency = (Currency) getItem(position);
			nameView.setText(currency.getName());
			symbolView.setText(currency.getFormat().replaceAll("\\{1\\}", " "));
		}
	}

	class CurrencyFilter extends Filter {

		private CurrencyFilter() {
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			final FilterResults results = new FilterResults();

			// The snapshot is taken only on the first filtering, while currencies still holds the
			// full sorted list; after that, publishResults overwrites currencies, so the snapshot
			// is the only full copy.
			if (originalCurrencies == null) {
				synchronized (lock) {
					originalCurrencies = new ArrayList<>(currencies);
				}
			}

			// An empty or null constraint restores a copy of the full snapshot.
			if (constraint == null || constraint.length() == 0) {

				final ArrayList<Currency> list;
				synchronized (lock) {
					list = new ArrayList<Currency>(originalCurrencies);
				}
				results.values = list;
				results.count = list.size();
				return results;
			}

			final ArrayList<Currency> values;
			synchronized (lock) {
				values = new ArrayList<>(originalCurrencies);
			}

			// A currency matches if its lowercased code or name starts with the prefix, or if any
			// space-separated word of the name does; for example, "dol" matches "US Dollar"
			// through its second word.
			final String prefix = StringUtils.toLower(constraint.toString());
			final int count = values.size();
			final ArrayList<Currency> newValues = new ArrayList<>();

			for (int i = 0; i < count; i++) {
				final Currency value = values.get(i);

				if (StringUtils.toLower(value.getCode()).startsWith(prefix)) {
					newValues.add(value);
					continue;
				}

				String currencyName = StringUtils.toLower(value.getName());
				if (currencyName.startsWith(prefix))
					newValues.add(value);
				else {
					final String[] words = currencyName.split(" ");
					final int wordCount = words.length;

					for (int k = 0; k < wordCount; k++) {
						if (words[k].startsWith(prefix)) {
							newValues.add(value);
							break;
						}
					}
				}
			}

			results.values = newValues;
			results.count = newValues.size();

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			currencies = (ArrayList<Currency>) results.values;
			// When nothing matches, the list is invalidated rather than just refreshed.
			if (results.count > 0)
				notifyDataSetChanged();
			else
				notifyDataSetInvalidated();
		}
	}

}

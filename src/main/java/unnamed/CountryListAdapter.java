/*
 * Backs a searchable country list. The constructor sorts the given list with the US first and the
 * rest by name. getView binds each row through a view holder that sets the name and loads the
 * flag. A Filter narrows the list by word prefix: it keeps a lazily made copy of the full list and
 * replaces the shown list with each result, so later filters start from the full set rather than
 * the last result.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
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
import print.io.beans.Country;
import print.io.beans.CountryCode;
import print.io.imageloader.MyImageView;

public class CountryListAdapter extends BaseAdapter implements Filterable {
    private LayoutInflater inflater;
    private Context context;
    private List<Country> countries;
    /**
     * Snapshot of the full list, taken on the first filter pass and never replaced; countries is
     * the list currently shown, and each published filter result replaces it.
     */
    private ArrayList<Country> allCountries;
    private int thumbnailSize;
    private CountryFilter filter;
    /**
     * Guards the copies into and out of allCountries, because Filter runs performFiltering on a
     * background thread.
     */
    private final Object lock = new Object();

    public CountryListAdapter(Activity activity, List<Country> countries) {
        inflater = activity.getLayoutInflater();
        this.context=activity;
        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        this.countries = (countries != null) ? countries : new ArrayList<Country>();
        thumbnailSize = ViewUtils.getScreenWidth(activity) / 4;

        // Sorts in place, so a non-null list passed in by the caller is reordered as well.
        Collections.sort(this.countries, countryComparator);
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int i) {
        return countries.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryViewHolder holder;
        // Rows are recycled: a new view gets a holder stored as its tag, and a reused view gets
        // its holder back from the tag, so the findViewById lookups run once per inflated row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_choose_country, parent, false);
            holder = new CountryViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CountryViewHolder) convertView.getTag();
        }

        holder.bind(position);

        return convertView;
    }

    class CountryViewHolder {

        private MyImageView flagImage;
        private TextView nameText;

        public CountryViewHolder(View layout) {
            flagImage = (MyImageView) layout.findViewById(R.id.imageview_country);
            nameText = (TextView) layout.findViewById(R.id.textview_country);
        }

        public void bind(int position) {
            Country country = (Country) getItem(position);

            nameText.setText(country.getName());

            ImageLoader.load(context, country.getFlagUrl(), flagImage, R.drawable.placeholder_flag, thumbnailSize, null);
        }
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new CountryFilter();

        return filter;
    }

    class CountryFilter extends Filter {

        private CountryFilter() {
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<Country> values;
            int count;

            // The snapshot copies countries as it is at the first filter call, which is the sorted
            // full list as long as no result has been published yet.
            if (allCountries == null) {
                synchronized (lock) {
                    allCountries = new ArrayList<Country>(countries);
                }
            }

            // A null or empty constraint restores a copy of the full list.
            if (constraint == null || constraint.length() == 0) {
                synchronized (lock) {
                    values = new ArrayList<Country>(allCountries);
                }
                count = values.size();
            } else {
                synchronized (lock) {
                    values = new ArrayList<Country>(allCountries);
                }

                // The query and each name go through the same normalization before they are
                // compared.
                String prefixString = StringUtils.normalize(constraint.toString());
                int countryCount = values.size();
                ArrayList<Country> newValues = new ArrayList<Country>();

                // match the start of the name or the start of any word in it
                for (int i = 0; i < countryCount; i++) {
                    final String pcString = StringUtils.normalize(values.get(i).getName());

                    if (pcString.startsWith(prefixString)) {
                        newValues.add(values.get(i));
                    } else {
                        // If the whole name does not start with the query, each space-separated
                        // word is tried, so a query matching the start of the second word of a
                        // two-word name still keeps that country.
                        final String[] pcStringWords = pcString.split(" ");
                        final int wordCount = pcStringWords.length;

                        for (int k = 0; k < wordCount; k++) {
                            if (pcStringWords[k].startsWith(prefixString)) {
                                newValues.add(values.get(i));
                                break;
                            }
                        }
                    }
                }

                values = newValues;
                count = values.size();
            }

            results.values = values;
            results.count = count;

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            countries = (ArrayList<Country>) results.values;
            // A non-empty result refreshes the list; an empty one marks the data as invalid.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Only US is preferred. For US against any other country, first is -1 and second is 0, so the
     * result is -1 and US sorts first. When neither country is listed, names are compared, and two
     * US entries compare equal.
     */
    private final Comparator<Country> countryComparator = new Comparator<Country>() {
        List<CountryCode> preferredCodes = Arrays.asList(CountryCode.US);

        public int comparePriority(Country c1, Country c2) {
            int first = preferredCodes.indexOf(CountryCode.fromString(c2.getCode()));
            int second = preferredCodes.indexOf(CountryCode.fromString(c1.getCode()));

            if (first == -1 && second == -1) {
                return c1.getName().compareTo(c2.getName());
            } else {
                return first - second;
            }
        }

        @Override
        public int compare(Country country1, Country country2) {
            return comparePriority(country1, country2);
        }
    };
}

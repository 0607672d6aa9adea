/*
 * Holds two lists. allItems is a snapshot of the constructor's items and is the source for every
 * filter pass. The adapter's backing list is the one that publishResults clears and refills with
 * matches. getView reads labels through the items field, which is the same list handed to
 * ArrayAdapter, so its rows follow what clear and add leave in it. Each filter pass builds a new
 * BoyerMooreMatcher from the typed text.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ArrayAdapter whose filter keeps the items whose label contains the typed text, ignoring case.
 */
public class FilterableListAdapter extends ArrayAdapter<FilterableListAdapter.FilterableItem> {
    private Filter filter;
    private int layoutResId;
    private List<FilterableItem> items;
    private List<FilterableItem> allItems;
    private List<FilterableItem> filteredItems;
    private LayoutInflater inflater;

    public interface FilterableItem {
        String getLabel();
    }

    public FilterableListAdapter(Context context, int layoutResId, List<FilterableItem> items) {
        super(context, layoutResId, items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        this.items = items;
        // Snapshot taken before any filtering, because clear in publishResults empties the shared
        // list; every later search starts again from this full set.
        this.allItems = new ArrayList<FilterableItem>(items);
        this.filteredItems = new ArrayList<FilterableItem>();
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // A null constraint leaves values null, so publishResults leaves the list
                    // unchanged.
                    if (constraint != null) {
                        List<FilterableItem> filteredItems = new ArrayList<FilterableItem>();
                        // An empty constraint gives an empty pattern, which matches at offset 0,
                        // so every item is returned; a label shorter than the pattern never
                        // matches.
                        BoyerMooreMatcher boyerMoore = new BoyerMooreMatcher(constraint.toString());
                        for (FilterableItem rect : allItems) {
                            if (boyerMoore.matches(rect.getLabel())) {
                                filteredItems.add(rect);
                            }
                        }
                        results.values = filteredItems;
                        results.count = filteredItems.size();
                    }
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence contraint, FilterResults results) {
                    if (results != null && results.values != null) {
                        clear();
                        for (FilterableItem item : (List<FilterableItem>) results.values) {
                            add(item);
                        }
                        notifyDataSetChanged();
                    }
                }
            };
        }
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);

            // Vertical padding is converted from 5 dp, while the horizontal value 5 is passed as
            // raw pixels.
            int padding = ViewUtils.dpToPx(getContext(), 5);
            convertView.setPadding(5, padding, 5, padding);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setText(items.get(position).getLabel());

        return convertView;
    }

    class ViewHolder {
        TextView textView;

        public ViewHolder(View view) {
            // The inflated layout's root view must itself be a TextView for this cast to succeed.
            this.textView = (TextView) view;
        }
    }

    /**
     * Substring search with a bad-character skip table; characters are compared ignoring case.
     */
    class BoyerMooreMatcher {
        private int[] charIndex;
        private String pattern;
        /**
         * Lower-cased char codes below 512 get a table slot, and matches treats any higher text
         * character as absent from the pattern.
         */
        private final int alphabetSize = 512;

        public BoyerMooreMatcher(String pattern) {
            this.pattern = pattern;

    		
    		/* Char Index */
            charIndex = new int[alphabetSize];
            Arrays.fill(charIndex, -1);

            int length = pattern.length();
            for (int i = 0; i < length; i++) {
                // Later positions overwrite earlier ones, so each slot ends at that character's
                // last index: for pattern "abca", a maps to 3, b to 1 and c to 2.
                charIndex[(int) Character.toLowerCase(pattern.charAt(i))] = i;
            }
        }

        public boolean matches(String text) {
            int last, j, k, next;
            boolean result = false;
            int m = text.length();
            int n = pattern.length();
            // last is the text offset the pattern is aligned at, and the loop stops when fewer
            // than n characters remain; each alignment compares from the pattern's end toward its
            // start.
            for (last = 0; last <= (m - n); ) {
                j = n - 1;
                while (true) {
                    k = 0;
                    try {
                        if (j < 0) break;
                        if (Character.toLowerCase(pattern.charAt(j)) == Character.toLowerCase(text.charAt(last + j))) {
                            j--;
                        } else {
                            int c = Character.toLowerCase(text.charAt(last + j));
                            // Bad-character shift, at least 1. For pattern "abc" on text "xbxabc"
                            // at offset 0, c meets x, which is absent, so the shift is 2 - (-1) =
                            // 3, and offset 3 then matches.
                            next = j - (c < alphabetSize ? charIndex[c] : -1);
                            k = Math.max(1, next);
                            break;
                        }
                    } catch (IndexOutOfBoundsException ignored) {
                        j--;
                    }
                }
                // k stays 0 only when j ran below 0, meaning every pattern character matched at
                // this offset.
                if (k != 0) {
                    last += k;
                } else {
                    result = true;
                    break;
                }
            }
            return result;
        }
    }
}

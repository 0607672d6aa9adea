/*
 * Filters a list adapter's products by a typed prefix. The constructor copies the adapter's items
 * once, so every later filter searches that original list. performFiltering copies the list under
 * a lock and keeps each product whose normalized name, or any space-separated word of it, starts
 * with the normalized prefix. publishResults replaces the adapter's items with the result.
 */
package unnamed;

import android.widget.Filter;

import java.util.ArrayList;

import print.io.beans.Product;

public class ProductFilter extends Filter {
    /**
     * Guards copies of products, since Filter runs performFiltering on a worker thread.
     */
    private final Object lock = new Object();

    private ArrayList<Product> products;
    private BaseListAdapter<Product> source;

    public ProductFilter(BaseListAdapter<Product> source) {
        this.source = source;
        products = new ArrayList<Product>(source.getItems());
    }

    protected FilterResults performFiltering(CharSequence prefix) {
        FilterResults results = new FilterResults();

        // A null or empty prefix returns a copy of the full original list.
        if (prefix == null || prefix.length() == 0) {
            ArrayList<Product> values;
            synchronized (lock) {
                values = new ArrayList<Product>(products);
            }

            results.values = values;
            results.count = values.size();
        } else {
            String prefixString = prefix.toString();
            prefixString = StringUtils.normalize(prefixString);

            final ArrayList<Product> values;
            synchronized (lock) {
                values = new ArrayList<Product>(products);
            }

            final int count = values.size();
            final ArrayList<Product> newValues = new ArrayList<Product>();

            for (int i = 0; i < count; i++) {
                final Product value = values.get(i);
                // For example, the name Framed Canvas with prefix Can fails the whole-name test,
                // but its second word matches, so the product is kept when both are normalized
                // alike.
                String valueText = StringUtils.normalize(value.getName().toString());

                // First match against the whole, non-splitted value
                if (valueText.startsWith(prefixString)) {
                    newValues.add(values.get(i));
                } else {
                    final String[] words = valueText.split(" ");
                    final int wordCount = words.length;

                    for (int k = 0; k < wordCount; k++) {
                        if (words[k].startsWith(prefixString)) {
                            newValues.add(values.get(i));
                            // Stopping at the first matching word keeps a product from being added
                            // twice.
                            break;
                        }
                    }
                }
            }

            results.values = newValues;
            results.count = newValues.size();
        }

        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Assumes results.values always holds the ArrayList that performFiltering built.
        source.setItems((ArrayList<Product>)results.values);
    }
}

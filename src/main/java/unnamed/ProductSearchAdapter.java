/*
 * A list adapter shows products with their name and featured image and filters them by name. The
 * first filter run copies the current items into unfilteredProducts. Each later run filters that
 * copy, so items can shrink and grow back with the query without losing products. A highlight
 * colour other than white tints the names and gives each row a white selector background.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import print.io.R;
import print.io.beans.Product;
import print.io.imageloader.MyImageView;

public class ProductSearchAdapter extends BaseListAdapter<Product> implements Filterable
{
    private final int imageSize;
    private ProductFilter productFilter;
    /**
     * The items as they were when the filter first ran. Every later query starts from this copy,
     * not from the current items.
     */
    private ArrayList<Product> unfilteredProducts;

    /**
     * White is the default and also means "no highlight" in bind.
     */
    private int highlightColor = Color.WHITE;
    /**
     * Guards the creation and copying of unfilteredProducts, which performFiltering touches off
     * the UI thread.
     */
    private final Object filterLock = new Object();

    public ProductSearchAdapter(Activity activity, List<Product> products)
    {
        super(activity, products);
        // Images are requested at the screen width in pixels.
        imageSize = ViewUtils.getScreenWidth(activity);
    }

    public ProductSearchAdapter(Activity activity, List<Product> products, int highlightColor)
    {
        this(activity, products);
        this.highlightColor = highlightColor;
    }

    @Override
    protected View createItemView(LayoutInflater inflater, ViewGroup parent)
    {
        return inflater.inflate(R.layout.list_item_choose_product, parent, false);
    }

    @Override
    protected ViewHolder createViewHolder(View view)
    {
        return new ProductViewHolder(view);
    }

    @Override
    public Filter getFilter()
    {
        // Created on first request, so every caller shares one filter and one snapshot.
        if (productFilter == null) {
            productFilter = new ProductFilter();
        }
        return productFilter;
    }

    class ProductViewHolder implements ViewHolder
    {
        private View rootView;
        private TextView nameView;
        private MyImageView productImage;

        public ProductViewHolder(View rootView)
        {
            this.rootView = rootView;

            nameView = (TextView) rootView.findViewById(R.id.textview_product);
            productImage = (MyImageView) rootView.findViewById(R.id.imageview_product);
        }

        @Override
        public void bind(int position)
        {
            Product product = getItemAt(position);
            nameView.setText(product.getName());
            nameView.setTextColor(highlightColor);

            // Only a non-white colour changes the background and hides dummy1 and dummy2. The
            // colour is fixed per adapter, so every row gets the same treatment.
            if (highlightColor != Color.WHITE) {
                rootView.setBackgroundResource(R.drawable.bg_selector_white);
                rootView.findViewById(R.id.dummy1).setVisibility(View.GONE);
                rootView.findViewById(R.id.dummy2).setVisibility(View.GONE);
            }

            ImageLoader.load(context,
                    product.getFeaturedImage(),
                    productImage,
                    R.drawable.placeholder_search_product,
                    imageSize,
                    null);
        }
    }

    private class ProductFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            // performFiltering runs on the Filter's worker thread, and publishResults runs on the
            // UI thread.
            FilterResults results = new FilterResults();

            if (unfilteredProducts == null) {
                synchronized (filterLock) {
                    unfilteredProducts = new ArrayList<>(items);
                }
            }

            // An empty or null query returns a copy of the whole snapshot, which restores the full
            // list.
            if (constraint == null || constraint.length() == 0) {
                ArrayList<Product> products;
                synchronized (filterLock) {
                    products = new ArrayList<>(unfilteredProducts);
                }
                results.values = products;
                results.count = products.size();
            }
            else {
                ArrayList<Product> products;
                synchronized (filterLock) {
                    products = new ArrayList<>(unfilteredProducts);
                }
                int size = products.size();
                ArrayList<Product> newValues = new ArrayList<>();

                // The query and each name pass through the same normalization, and a product
                // matches when its normalized name contains the normalized query anywhere.
                String pattern = StringUtils.normalizeForSearch(constraint.toString());
                for (int i = 0; i < size; i++) {
                    if (StringUtils.normalizeForSearch(products.get(i).getName()).contains(pattern))
                        newValues.add(products.get(i));
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Replaces items with the filtered list. Later binds and getItemAt calls therefore
            // index into the filtered rows.
            items = (ArrayList<Product>) results.values;
            // With no matches, the adapter is invalidated rather than merely marked as changed.
            if (results.count > 0)
                notifyDataSetChanged();
            else
                notifyDataSetInvalidated();
        }
    }
}

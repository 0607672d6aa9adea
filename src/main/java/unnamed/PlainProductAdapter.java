/*
 * Shows products as grid cells with an image, a name, a starting price and a coming-soon badge,
 * and narrows the grid when the category changes. The grid shows the base adapter's items list.
 * setCategory rebuilds that list with Product.getProductsWithCategory from the unfiltered copy
 * taken in the constructor. ViewHolder binds one cell at a time through getItemAt.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import print.io.R;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.imageloader.MyImageViewSquare;

/**
 * Grid of products filtered by category. A private copy of the full product list is kept so each
 * category filter starts from everything.
 */
public class PlainProductAdapter extends BaseListAdapter<Product> implements ProductSelectionListener {

    private Currency currency;
    private final List<Product> products;
    /**
     * This starts at 9, so setCategory(9) as the first call changes nothing and keeps the
     * unfiltered list.
     */
    private int categoryId = 9;
    private int thumbnailSize;

    public PlainProductAdapter(Activity activity, List<Product> products, Currency currency) {
        super(activity, products);

        this.currency = currency;
        // Copied before any filtering, so items can be replaced by subsets without losing
        // products.
        this.products = new ArrayList<Product>(products);

        // Thumbnails are requested at half the screen width, which suits a two-column grid.
        thumbnailSize = ViewUtils.getScreenWidth(activity) / 2;
    }

    @Override
    public void onDataChanged() {
    }
    
    @Override
    protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.list_item_all_products, parent, false);
    }
    
    @Override
    protected BaseListAdapter.ViewHolder createViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    class ViewHolder implements BaseListAdapter.ViewHolder {

        private MyImageViewSquare image;
        private ImageView comingSoonIcon;

        private TextView nameView;
        private TextView priceView;

        private ProgressBar progressBar;

        public ViewHolder(View itemView) {
            image = (MyImageViewSquare) itemView.findViewById(R.id.imageview_image);
            comingSoonIcon = (ImageView) itemView.findViewById(R.id.imageview_coming_soon);
            nameView = (TextView) itemView.findViewById(R.id.textview_product_name);
            priceView = (TextView) itemView.findViewById(R.id.textview_starting_at);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressbar);
        }

        @Override
        public void bind(int position) {
            Product product = getItemAt(position);
            nameView.setText(product.getName());
            // Prices below 1 show the "under 1" text. Other prices are truncated to whole units
            // with a "+" suffix, so 12.99 shows as 12+.
            if (product.getPriceInfo().getPrice() < 1) {
                // The formatted 1 fills the string's placeholder, so a price of 0.50 shows the
                // under-1 text with a currency-formatted 1.
                priceView.setText(context.getResources().getString(R.string.under_1, currency.format("1")));
            } else {
                priceView.setText(currency.format(String.valueOf((int) product.getPriceInfo().getPrice())) + "+");
            }
            image.setLoadingView(progressBar);
            // Requested at thumbnailSize, which is 540 on a screen 1080 pixels wide.
            ImageLoader.load(context, product.getGridImage(), image, R.drawable.placeholder_three_dots, thumbnailSize, null);
            // INVISIBLE rather than GONE keeps the badge's space in every cell.
            comingSoonIcon.setVisibility(product.isComingSoon() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void setCategory(int categoryId) {
        // Asking for the current category again neither refilters nor redraws.
        if (this.categoryId != categoryId) {
            this.categoryId = categoryId;
            // Always filtered from the full copy, never from the current items, so going from one
            // category to another does not narrow the list twice.
            items = Product.getProductsWithCategory(products, categoryId);
            notifyDataSetChanged();
        }
    }

}

/*
 * Lists featured products, showing each product's name, a "starting at" price in the given
 * currency, its featured image and a coming-soon badge. It plugs into BaseListAdapter's
 * row-inflation and view-holder hooks. A full copy of the product list is kept so that setCategory
 * can rebuild the shown items from it for any category and refresh the list. getFilter hands out a
 * single ProductFilter, created on first request.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import print.io.R;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.imageloader.MyImageViewSquare;

public class FeaturedProductAdapter extends BaseListAdapter<Product> implements Filterable, CategoryFilterable {
    private int screenWidth;
    private Currency currency;
    private Filter categoryFilter;
    /**
     * Starts at 9, so a first setCategory(9) is ignored and the full list from the constructor
     * stays shown.
     */
    private int selectedCategory = 9;
    private List<Product> allProducts;
	
	public FeaturedProductAdapter(Activity context, List<Product> products, Currency currency) {
		super(context, products);

        this.currency = currency;
        // A separate copy, so setCategory filters from the whole constructor list rather than from
        // whatever items currently holds.
        allProducts = new ArrayList<Product>(products);
        screenWidth = ViewUtils.getScreenWidth(context);
	}

	@Override
	protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.list_item_featured_products, parent, false);
	}

	@Override
	protected ViewHolder createViewHolder(View view) {
		return new ProductViewHolder(view);
	}

	class ProductViewHolder implements ViewHolder {
        private TextView nameView, priceView;
        private MyImageViewSquare productImage;
        private ImageView comingSoonBadge;
        private ProgressBar progressBar;

        public ProductViewHolder(View view) {
            productImage = (MyImageViewSquare) view.findViewById(R.id.imageview_image);
            comingSoonBadge = (ImageView) view.findViewById(R.id.imageview_coming_soon);
            nameView = (TextView) view.findViewById(R.id.textview_product_name);
            priceView = (TextView) view.findViewById(R.id.textview_starting_at);
            progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        }

		@Override
		public void bind(int position) {
            final Product p = (Product) getItem(position);
			nameView.setText(p.getName());
            // Prices below 1 are formatted as they are; others are rounded to the nearest whole
            // unit first, e.g. 0.5 stays 0.5 while 12.6 becomes 13.
            if (p.getPriceInfo().getPrice() < 1) {
                priceView.setText(context.getString(R.string.starting_at_, currency.format(p
                        .getPriceInfo().getPrice())));
            } else {
                priceView.setText(context.getString(R.string.starting_at_, currency.format(Math
                        .round(p.getPriceInfo().getPrice()))));
            }
			productImage.setLoadingView(progressBar);
			// Uses the screen width measured once in the constructor rather than measuring per
			// row.
			ImageLoader.load(context, p.getFeaturedImage(), productImage, R.drawable.placeholder_featured, screenWidth, null);
            // INVISIBLE rather than GONE keeps the badge's space in the row layout when it is
            // hidden.
            comingSoonBadge.setVisibility(p.isComingSoon() ? View.VISIBLE : View.INVISIBLE);
		}
	}


    @Override
    public void setCategory(int categoryId) {
        // Picking the current category again skips both the rebuild and the refresh.
        if (selectedCategory != categoryId) {
            selectedCategory = categoryId;
            items = Product.getProductsWithCategory(allProducts, selectedCategory);
            notifyDataSetChanged();
        }
        
    }

    @Override
    public Filter getFilter() {
        if (categoryFilter == null)
            categoryFilter = new ProductFilter(this);
        return categoryFilter;
    }

    @Override
    public void onDataLoaded() {
        
    }
}

/*
 * Shows products as list rows: name, starting price, a coming-soon badge and a preview image. The
 * rows can be narrowed to one category, always taken from a full copy of the products. Each bind
 * looks up the product's image. An image known to be loaded, or a file already on disk, goes
 * straight into the view. Otherwise a ThumbnailTask is started once per product id. All tasks
 * report through one shared callback. On success it marks the id as loaded and asks every kept
 * holder to reload if it still shows that id. On failure it clears both flags so a later bind
 * retries.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import print.io.ActivitySideMenu;
import print.io.R;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.imageloader.MyImageView;

/**
 * Lists products for one category at a time. Thumbnails are fetched on background threads and
 * tracked per product id in two maps: requested and loaded.
 */
@SuppressLint("UseSparseArrays")
public class FeaturedImageAdapter extends BaseListAdapter<Product> implements Filterable, CategoryFilterable {
	private int category;
	private Currency currency;
	private Filter filter;
	private ImageSource imageConfig;
	private List<Product> products;
	/**
	 * Handed over by thumbnail tasks through the callback's setBitmap and read back with
	 * getBitmap. Every task shares this one field. onDataLoaded recycles it and drops the
	 * reference.
	 */
	private RecyclableBitmapDrawable bitmap;
	private ThumbnailTask.Callback bitmapListener;
	/**
	 * Per product id, whether the last load of its image succeeded. A missing entry means it has
	 * not been tried yet.
	 */
	private AbstractMap<Integer, Boolean> loadedImages;
	/**
	 * Per product id, whether a thumbnail task has been started. It stays true after success and
	 * is reset to false only by onFailed.
	 */
	private AbstractMap<Integer, Boolean> requestedImages;
	/**
	 * Every holder ever created. The list also serves as the lock that pairs bind's product id
	 * update with onSuccess's scan.
	 */
	private List<ProductHolder> viewHolders;
	private int imageSize;

	private String imageSource;
	/**
	 * Template from ImageStorage for this image source. buildImagePath fills in the size and the
	 * product id to give each preview's file path.
	 */
	private String imageUrlTemplate;
	
	public FeaturedImageAdapter(ActivitySideMenu context, List<Product> items, Currency currency, ImageSource imageConfig,
            String imageSource) {
	    super(context, items);
	    // Starting at 9 makes a first setCategory(9) do nothing, so the unfiltered items stay
	    // shown until another category is picked.
	    this.category = 9;
	    // Copy of the full list. setCategory always filters from this copy, never from the shown
	    // items, so switching category can widen the list again.
	    this.products = new ArrayList<Product>(items);
	    this.currency = currency;
	    this.imageConfig = imageConfig;
	    this.imageSource = imageSource;
	    this.imageUrlTemplate = ImageStorage.getProductPreviewPath(context, imageSource);
	    
	    // Concurrent maps because the thumbnail callback can write them while bind reads them on
	    // the UI thread.
	    requestedImages = new ConcurrentHashMap<Integer, Boolean>(products.size());
	    loadedImages = new ConcurrentHashMap<Integer, Boolean>(products.size());
	    viewHolders = new ArrayList<ProductHolder>(products.size());
	    // Large image size is 80% of screen width, e.g. 1080 px gives 864.
	    imageSize = (int) (ViewUtils.getScreenWidth(context) * 0.8f);
	    
	    // A single callback object is given to every ThumbnailTask this adapter starts, so the
	    // bitmap field and both maps are shared by all of them.
	    bitmapListener = new ThumbnailTask.Callback() {
            @Override
            public void setBitmap(RecyclableBitmapDrawable bitmap) {
                FeaturedImageAdapter.this.bitmap = bitmap;
            }
            
            @Override
            public void onSuccess(int productId) {
                // Marked before the holders are scanned, so any bind that runs afterwards loads
                // the image directly instead of checking for the file again.
                loadedImages.put(productId, true);
                // The lock is the same one bind takes while recording its product id. Only the
                // holder currently showing productId reloads.
                synchronized (viewHolders) {
                    for (ProductHolder holder : viewHolders) {
                        holder.reloadImageIfBound(productId);
                    }
                }
            }
            
            @Override
            public RecyclableBitmapDrawable getBitmap() {
                return bitmap;
            }
            
            @Override
            public void onFailed(int productId) {
                // Clearing the requested flag lets a later bind start a new thumbnail task for
                // this id.
                requestedImages.put(productId, false);
                loadedImages.put(productId, false);
            }
        };
	}
	
	@Override
    protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
	    return inflater.inflate(R.layout.list_item_featured_products, parent, false);
    }
	
	@Override
	protected ViewHolder createViewHolder(View view) {
	    ProductHolder viewHolder = new ProductHolder(view);
		// Every holder is kept so onSuccess can reach it. The list only grows.
		synchronized (viewHolders) {
		    viewHolders.add(viewHolder);
		}
		return viewHolder;
	}
	
	@Override
	public void onDataLoaded() {
	    // Releases the bitmap last passed in by a thumbnail task. A later task can set a new one
	    // through the callback.
	    ViewUtils.recycleHeldBitmap(bitmap);
	    bitmap = null;
	}
	
	@Override
	public void setCategory(int category) {
	    // The same category does nothing. A new one refilters the full list and redraws.
	    if (this.category != category) {
	        this.category = category;
	        // The shown items are replaced with this category's products from the full copy. The
	        // redraw then binds the rows again, which starts image loads for products not seen
	        // yet.
	        items = Product.getProductsWithCategory(products, category);
	        notifyDataSetChanged();
	    }
	}
	
	@Override
	public Filter getFilter() {
	    // Created on the first call and reused for every later one.
	    if (filter == null) {
	        filter = new ProductFilter(this);
	    }
	    return filter;
	}
	
	/**
	 * The views of one row. productId records which product the row shows now, so reloads from the
	 * callback reach only the matching rows.
	 */
	class ProductHolder implements ViewHolder {
		private MyImageView image;
		private ImageView comingSoonBadge;
		private TextView nameText;
		private TextView priceText;
		private ProgressBar progressBar;
		private int productId;

		public ProductHolder(View view) {
			image = (MyImageView) view.findViewById(R.id.imageview_image);
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			comingSoonBadge = (ImageView) view.findViewById(R.id.imageview_coming_soon);
			nameText = (TextView) view.findViewById(R.id.textview_product_name);
			priceText = (TextView) view.findViewById(R.id.textview_starting_at);
			progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
			
			// ImageLoader shows this bar while a load is pending and hides it once the load ends.
			image.setLoadingView(progressBar);
		}
		
        /**
         * Called from onSuccess, which may run off the UI thread, while the viewHolders lock is
         * held.
         */
        private void reloadImageIfBound(final int productId) {
            if (this.productId == productId) {
                // Posted so the load runs on the UI thread. It reads the holder's product id at
                // run time, not the id that triggered the reload.
                image.post(new Runnable() {
                    @Override
                    public void run() {
                        final String imagePath = ImageStorage.buildImagePath(imageUrlTemplate, imageSize, imageSize, ProductHolder.this.productId);
                        // Placeholder 0 means no placeholder image. No callback is passed because
                        // the id is already marked as loaded.
                        ImageLoader.load(context, imagePath, image, 0, imageSize, null);
                    }
                });
            }
        }
		
		@Override
		public void bind(int position) {
		    Product item;
		    // The id is recorded under the lock so onSuccess sees either the old or the new id.
		    synchronized (viewHolders) {
		        item = getItemAt(position);
		        productId = item.getId();
		    }
			nameText.setText(item.getName());
			
			 // Prices below 1 are shown unrounded. From 1 up they are rounded, e.g. 12.49 shows as
			 // 12 and 0.5 stays 0.5.
			 if (item.getPriceInfo().getPrice() < 1) {
			     priceText.setText(context.getString(R.string.starting_at_, 
			         currency.format(item.getPriceInfo().getPrice())));
			 }
			 else {
			     priceText.setText(context.getString(R.string.starting_at_, 
                     currency.format(Math.round(item.getPriceInfo().getPrice()))));
			 }
			
			// INVISIBLE rather than GONE keeps the badge's space, so rows have the same layout
			// whether or not the badge shows.
			comingSoonBadge.setVisibility(item.isComingSoon() ? View.VISIBLE : View.INVISIBLE);
			
			final int id = productId;
			// Built the same way as in reloadImageIfBound, so both places load the same file for a
			// given id and size.
			final String imagePath = ImageStorage.buildImagePath(imageUrlTemplate, imageSize, imageSize, id);
			// No entry (never loaded) counts the same as a failed load.
			boolean loaded = Boolean.TRUE.equals(loadedImages.get(id));
			
			if (loaded) {
                ImageLoader.load(context, imagePath, image, 0, imageSize, null);
            } else {
                if (ImageStorage.fileExists(imagePath)) {
                    // The file may already exist from earlier. The callback records whether it
                    // decoded: a success skips the file check on later binds, and a failure leads
                    // to the check again next time.
                    ImageLoader.load(context, imagePath, image, 0, imageSize, 
                            new ImageLoader.ImageLoadCallback() {
                        @Override
                        public void onImageLoaded(boolean success, RecyclableBitmapDrawable bitmap) {
                            loadedImages.put(id, success);
                        }});
                } else {
                    // No file yet: show the spinner and blank the image. At most one thumbnail
                    // task per id runs until onFailed resets the flag.
                    progressBar.setVisibility(View.VISIBLE);
                    image.setImageDrawable(null);
                    
                    if (!Boolean.TRUE.equals(requestedImages.get(id))) {
                        requestedImages.put(id, true);
                        // This local shadows the field: a third of screen width, e.g. 1080 gives
                        // 360. The 80% field size is passed separately.
                        final int imageSize = ViewUtils.getScreenWidth(context) / 3;
                        // The task gets the shared callback, the product id, the 80% size, the URL
                        // template and the third-of-screen size. Its outcome comes back through
                        // onSuccess or onFailed.
                        ViewUtils.startThread(new ThumbnailTask(context, bitmapListener, imageConfig, 
                                id, FeaturedImageAdapter.this.imageSize, imageUrlTemplate, 
                                imageSize, imageSource));
                    }
                }
            }
		}
	}
}

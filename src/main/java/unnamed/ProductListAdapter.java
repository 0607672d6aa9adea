/*
 * Shows products as list rows with a name, a price, a coming-soon badge and a thumbnail, filtered
 * by category. When a thumbnail file is missing, bind starts one ThumbnailTask per product id, and
 * all tasks share one pending source bitmap through loadListener. When a task succeeds, the
 * listener marks the id as loaded and asks every created holder to reload if it still shows that
 * id. Two concurrent maps track the started and loaded state of each product, and the holders list
 * also serves as the lock for bound ids.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import print.io.R;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.imageloader.MyImageView;

@SuppressLint("UseSparseArrays")
public class ProductListAdapter extends BaseListAdapter<Product> implements ProductSelectionListener{
	/**
	 * setCategory refilters only when the id changes, so calling it with this initial value does
	 * nothing.
	 */
	private int categoryId = 9;

	/**
	 * A copy of the full list, used as the source for every category filter while items holds the
	 * filtered rows.
	 */
	private final List<Product> products;
	/**
	 * Keeps a second task from starting for the same product; onFailed resets the entry so a later
	 * bind tries again.
	 */
	private AbstractMap<Integer,Boolean> loadingStarted;
	private AbstractMap<Integer,Boolean> imageLoaded;
	private Currency currency;
	private ThumbnailTask.Callback loadListener;
	/**
	 * One source bitmap shared by all thumbnail tasks through getBitmap and setBitmap, and freed
	 * in onDataChanged.
	 */
	private RecyclableBitmapDrawable pendingImage;
	private List<ProductViewHolder> holders;
	private int imageSize;
	private ImageSource imageSource;
	private String imageUrlBase;
	private String languageTag;
	
	public ProductListAdapter(Activity context,List<Product> products,Currency currency,
							  ImageSource imageSource,String locale) {
		super(context,products);
		this.products= new ArrayList<Product>(products);
		this.currency = currency;
		this.imageSource = imageSource;
		this.languageTag = locale;
		this.imageUrlBase = ImageStorage.getProductPreviewPath(context, locale);
		this.loadingStarted = new ConcurrentHashMap<Integer, Boolean>(this.products.size());
		this.imageLoaded = new ConcurrentHashMap<Integer, Boolean>(this.products.size());
		this.holders = new ArrayList<ProductViewHolder>(this.products.size());
		
		// Thumbnails are square and a third of the screen width; for example, 1080 px gives 360
		// px.
		this.imageSize = ViewUtils.getScreenWidth(context) / 3;
		
		this.loadListener = new ThumbnailTask.Callback() {
			@Override
			public RecyclableBitmapDrawable getBitmap() {
				return pendingImage;
			}
			
			@Override
			public void onFailed(int productId) {
				loadingStarted.put(productId, false);
				imageLoaded.put(productId, false);
			}
			
			@Override
			public void setBitmap(RecyclableBitmapDrawable bitmap) {
				pendingImage = bitmap;
			}
			
			@Override
			public void onSuccess(int productId) {
				imageLoaded.put(productId, true);
				// Iterates under the holders lock because this runs on a task thread while
				// createViewHolder may add holders on the UI thread.
				synchronized (holders) {
					for(ProductViewHolder holder : holders) {
						holder.loadImageIfBound(productId);
					}
				}
			}
		};
	}
	
	@Override
	protected View createItemView(LayoutInflater inflater,ViewGroup parent) {
		return inflater.inflate(R.layout.list_item_all_products, parent, false);
	}
	
	@Override
	protected ViewHolder createViewHolder(View view) {
		ProductViewHolder holder = new ProductViewHolder(view);
		// Every holder is kept for the adapter's lifetime so that success callbacks can reach it.
		synchronized (holders) {
			holders.add(holder);
		}
		return holder;
	}
	
	@Override
	public void onDataChanged() {
		ViewUtils.recycleHeldBitmap(pendingImage);
		// Clearing the reference makes the next task load a fresh source bitmap, since
		// waitForBitmap reloads when it gets null.
		pendingImage = null;
	}
	
	@Override
	public void setCategory(int categoryId) {
		if(this.categoryId != categoryId) {
			this.categoryId = categoryId;
			List<Product> items = Product.getProductsWithCategory(products, categoryId);
			this.items = items;
			notifyDataSetChanged();
		}
	}
	
	class ProductViewHolder implements ViewHolder {
		private TextView priceText;
		private TextView nameText;
		private MyImageView image;
		private ProgressBar progressBar;
		private ImageView stockBadge;
		
		private int boundProductId;
		
		public ProductViewHolder(View view) {
			image = (MyImageView)view.findViewById(R.id.imageview_image);
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			stockBadge = (ImageView)view.findViewById(R.id.imageview_coming_soon);
			nameText = (TextView)view.findViewById(R.id.textview_product_name);
			priceText = (TextView)view.findViewById(R.id.textview_starting_at);
			progressBar = (ProgressBar)view.findViewById(R.id.progressbar);
			image.setLoadingView(progressBar);
		}
		
		/**
		 * Called from a task thread; posting moves the load onto the UI thread. The path is
		 * rebuilt from boundProductId when the Runnable runs, so a row rebound in the meantime
		 * loads its new product.
		 */
		private void loadImageIfBound(final int productId) {
			if(boundProductId == productId) {
				image.post(new Runnable() {
					@Override
					public void run() {
						String imagePath = ImageStorage.buildImagePath(imageUrlBase, imageSize, imageSize, boundProductId);
						ImageLoader.load(context, imagePath, image,0,imageSize,null);
					}
				});
			}
		}
		
		@Override
		public void bind(int position) {
			Product product;
			// Written under the same lock that onSuccess holds, so the task thread sees the id the
			// row currently shows.
			synchronized(holders) {
				product = getItemAt(position);
				this.boundProductId = product.getId();
			}
			
			nameText.setText(product.getName());
			// A price below 1 shows the "under 1" text; any other price shows its whole part plus
			// "+", so 12.99 becomes "12+" in the currency's format.
			if(product.getPriceInfo().getPrice() < 1) {
				priceText.setText(context.getResources().getString(R.string.under_1,currency.format("1")));
			} else {
				priceText.setText(currency.format(String.valueOf((int)product.getPriceInfo().getPrice())) + "+");
			}
			stockBadge.setVisibility(product.isComingSoon() ? View.VISIBLE : View.INVISIBLE);
			

			final int productId = boundProductId;
			String imagePath = ImageStorage.buildImagePath(imageUrlBase, imageSize, imageSize, productId);
			// A product marked loaded takes the fast path and needs no callback.
			if(Boolean.TRUE.equals(imageLoaded.get(productId))) {
				ImageLoader.load(context, imagePath, image,0,imageSize,null);
			} else {
				// If the file exists but is not yet marked, it is loaded and the outcome is
				// recorded, so the next bind takes the fast path.
				if(ImageStorage.fileExists(imagePath)) {
					ImageLoader.load(context, imagePath, image,0,imageSize,new ImageLoader.ImageLoadCallback() {
						@Override
						public void onImageLoaded(boolean result,RecyclableBitmapDrawable image) {
							imageLoaded.put(productId,result);
						}
					});
				} else {
					progressBar.setVisibility(View.VISIBLE);
					image.setImageDrawable(null);
					// With no file, the row shows the spinner and a blank image, and a task starts
					// at most once per product until it fails.
					if (!Boolean.TRUE.equals(loadingStarted.get(productId))) {
						loadingStarted.put(productId, true);
						// This recomputes the same value as imageSize.
						int width = ViewUtils.getScreenWidth(context) / 3;
						ViewUtils.startThread(new ThumbnailTask(context, loadListener, imageSource, productId, 
								imageSize, imageUrlBase, width , languageTag));
					}
				}
			}
		}
	}
}

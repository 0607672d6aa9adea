/*
 * Feeds product-detail pages to a ViewPager. Page 0 shows a product preview at 80% of the screen
 * width, cached under a per-product path. Each later page loads one of the given image URLs at
 * half the screen width. When the cached preview is missing, a ThumbnailTask is started on a
 * thread, and its ThumbnailCallback loads the file on the UI thread once the task reports success.
 * Every callback reads and writes the adapter's single currentDrawable, which releaseDrawable
 * recycles.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import java.util.List;

import print.io.ActivitySideMenu;
import print.io.R;
import print.io.imageloader.MyImageView;

public class ImagePagerAdapter extends PagerAdapter {
	
	private ActivitySideMenu							activity;
	private LayoutInflater						inflater;
	private ImageSource							productSpec;
	private String								productCode;
	private List<String>						imageUrls;
	private OnClickListener				clickListener;
	private int									imageQuality;
	private int									mainSize;
	private int									thumbSize;
	private String								cachePath;
	/**
	 * Shared by every ThumbnailCallback of this adapter through getBitmap and setBitmap, so the
	 * tasks work with one drawable.
	 */
	private RecyclableBitmapDrawable			currentDrawable;
	
	class ThumbnailCallback implements ThumbnailTask.Callback {
		
		private MyImageView				imageView;
		
		ThumbnailCallback(MyImageView imageView) {
			this.imageView = imageView;
		}
		
		@Override
		public RecyclableBitmapDrawable getBitmap() {
			return currentDrawable;
		}
		
		@Override
		public void setBitmap(RecyclableBitmapDrawable drawable) {
			currentDrawable = drawable;
		}
		
		@Override
		public void onSuccess(final int quality) {
			// The load is posted to the UI thread because it touches the page's image view.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The path is rebuilt with the quality the task reports, which may differ from
					// the requested imageQuality.
					String path = ImageStorage.buildImagePath(cachePath, mainSize, mainSize, quality);
					ImageLoader.load(activity, path, imageView, 0, mainSize, null);
				}
			});
		}
		
		@Override
		public void onFailed(int errorCount) {
		}
	}
	
	/**
	 * Clearing the field after recycling means the next task starts with no drawable instead of a
	 * recycled one.
	 */
	public void releaseDrawable() {
		ViewUtils.recycleHeldBitmap(currentDrawable);
		currentDrawable = null;
	}
	
	public ImagePagerAdapter(ActivitySideMenu activity, List<String> imageUrls, OnClickListener clickListener, int imageQuality, ImageSource productSpec, String productCode) {
		this.activity = activity;
		this.imageUrls = imageUrls;
		this.productSpec = productSpec;
		this.productCode = productCode;
		this.clickListener = clickListener;
		this.imageQuality = imageQuality;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.cachePath = ImageStorage.getProductPreviewPath(activity, productCode);
		int screenWidth = ViewUtils.getScreenWidth(activity);
		// On a screen 1080 pixels wide, mainSize is 864 and thumbSize is 540.
		this.mainSize = (int) (screenWidth * 0.8f);
		this.thumbSize = screenWidth / 2;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
	
	@Override
	public int getCount() {
		// The extra page is the preview. With 3 URLs there are 4 pages, and position 2 shows
		// imageUrls.get(1).
		return 1 + imageUrls.size();
	}
	
	@Override
	public Object instantiateItem(View view, int position) {
		View imageLayout = inflater.inflate(R.layout.view_pager_item_product_details, (ViewPager) view, false);
		imageLayout.setOnClickListener(clickListener);
		MyImageView imageView = (MyImageView) imageLayout.findViewById(R.id.imageview_product_details);
		View progressBar = imageLayout.findViewById(R.id.progress);
		imageView.setLoadingView(progressBar);
		
		if (position == 0)
		{
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			String path = ImageStorage.buildImagePath(cachePath, mainSize, mainSize, imageQuality);
			// A preview already cached at this size and quality is loaded directly, so the task
			// runs only when the file is absent.
			if (ImageStorage.fileExists(path)) {
				ImageLoader.load(activity, path, imageView, 0, mainSize, null);
			} else {
				progressBar.setVisibility(View.VISIBLE);
				imageView.setImageDrawable(null);
				// One third of the screen width, for example 360 on a 1080-pixel screen, is handed
				// to the task.
				int errorLimit = ViewUtils.getScreenWidth(activity) / 3;
				ThumbnailCallback callback = new ThumbnailCallback(imageView);
				ViewUtils.startThread(new ThumbnailTask(activity, callback, productSpec, imageQuality, mainSize, cachePath, errorLimit, productCode));
			}
		}
		else
		{
			ImageLoader.load(activity, imageUrls.get(position - 1), imageView, 0, thumbSize, null);
		}
		
		((ViewPager) view).addView(imageLayout);
		// The inflated layout is the page key, so isViewFromObject can compare by identity.
		return imageLayout;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}

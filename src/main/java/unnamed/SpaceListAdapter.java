/*
 * List adapter that renders each space of a customized product as a row with its first image
 * layer's thumbnail, a quantity label, a resolution warning and one overlay bitmap shared by all
 * rows. getView loads that overlay lazily on the first row drawn once the canvas size is known,
 * retrying a limited number of times, and it also loads each row's local thumbnail. Swiping a row
 * either opens a resolution warning dialog or opens an image editor whose saved result rewrites
 * the layer's container and thumbnail. createCartIcon composes the first space's photo and the
 * overlay on one canvas, blocking until both loads finish, and saves the result as an image.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import print.io.ActivityCustomizeList;
import print.io.Constants;
import print.io.R;
import print.io.beans.CustomizeProduct;
import print.io.beans.GenericPhoto;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.beans.producttemplate.Space;
import print.io.imageloader.MyImageViewBookProduct;
import print.io.piopublic.Dimension;

public class SpaceListAdapter extends BaseAdapter
{
	private final static TaggedLogger LOG = new TaggedLogger(SpaceListAdapter.class);
	private CustomizeProduct product;
	private Space spaceTemplate;
	private LayoutInflater inflater;
	private Layer firstLayer;
	private Layer secondLayer;
	private OnSpaceSelectedListener listener;
	private FragmentActivity activity;
	private File thumbnailDir;
	private SwipeStateListener actionListener;
	private int viewWidth, viewHeight, canvasWidth, canvasHeight;
	private float scale;
	private Handler handler = new Handler();
	private Bitmap overlayBitmap;
	private int thumbSize;
	private boolean overlayPending = true; // Overlay may not be loaded until list item is measured
	/**
	 * Number of failed overlay loads allowed to rearm the load; it is set to 2, so the overlay
	 * gets at most three attempts.
	 */
	private int overlayRetries;
	private int screenWidth;
	
	public interface OnSpaceSelectedListener {
		void onSpaceSelected(int position);
	}

	public SpaceListAdapter(FragmentActivity activity, OnSpaceSelectedListener listener, int thumbSize, CustomizeProduct product, int viewWidth, int viewHeight, int canvasWidth, int canvasHeight, float scale) {
		screenWidth = ViewUtils.getScreenWidth(activity);
		this.activity = activity;
		this.listener = listener;
		inflater = activity.getLayoutInflater();
		thumbnailDir  = ImageStorage.getFilesDir(this.activity, Constants.Directories.PHOTOS);
		this.thumbSize = thumbSize;
		this.product = product;
		spaceTemplate = product.getSpaceTemplate();
		// The space template must have at least two layers; the first two are cached and handed to
		// every row holder, second layer first.
		firstLayer = spaceTemplate.getLayers().get(0);
		secondLayer = spaceTemplate.getLayers().get(1);
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		this.scale = scale;
		
		// Every space gets the same global scale before any row is drawn.
		for (Object space : product.getSpaces()) {
			((Space) space).setGlobalScale(scale);
		}
		
		overlayRetries = 2;
		actionListener = new SwipeStateListener() {
			// These fields hold the open warning dialog and the row it was opened for, so the
			// dialog callbacks act on that row; a non-null dialog keeps a second one from opening.
			PhotoActionDialog dialog;
			int position;
			Layer layer;

			@Override
			public void onSwipeOpened(View view) {
				if (dialog == null) {
					// Position of the layer that showed the warning
					position = ((SpaceRowHolder)view.getTag()).index;
					// The warning dialog states the minimum photo size that the row's first image
					// layer requires.
					layer = ((Space)getItem(position)).getFirstImageLayer();
					Dimension minDim = new Dimension(layer.getMinRequiredPhotoWidth(), layer.getMinRequiredPhotoHeight());
					dialog = DialogUtils.showResolutionWarning(activity, minDim, new PhotoActionDialog.Listener() {
						
						@Override
						public void onReplacePhoto(BaseDialogFragment dialog) {
							// Replacing the photo is delegated to the selection listener, which
							// receives the row's position.
							listener.onSpaceSelected(position);
						}
						
						@Override
						public void onClosed(BaseDialogFragment fragment, boolean dontShowAgain) {
							// Clearing the reference lets the next swipe open a new warning.
							dialog = null;
						}
						
						@Override
						public void onKeepPhoto(BaseDialogFragment dialog) {
							// Keeping the photo clears the layer's warnings, and the refresh hides
							// the warning icon for that row.
							layer.dismissResolutionWarnings();
							notifyDataSetChanged();
						}
					});
				}
			}
			
			@Override
			public void onSwipeClosed(View item) {
				// The swiped view is expected to be the row's image view, whose layer names the
				// photo to edit; a layer without a container has nothing to edit.
				final Layer layer = ((MyImageViewBookProduct)item).getLayer();
				final LayerImageContainer container = layer.getContainer();

				if (container == null) {
					return;
				}
				
				// The full photo is read from the app's photo directory by the photo's unique id
				// with a .jpg suffix, and it is loaded bounded by the screen width.
				String uri = thumbnailDir.getAbsolutePath() + File.separatorChar + container.photoData.getUniqueId() + ".jpg";
				
				
				ImageLoader.loadBitmap(SpaceListAdapter.this.activity, uri, screenWidth, new BitmapLoadCallback() {
					
					@Override
					public void onBitmapLoaded(RecyclableBitmapDrawable recyclable) {
						if (recyclable != null) {
							final Bitmap bitmap = recyclable.getBitmap();
							final ImageEditDialog dialog = new ImageEditDialog(false);
							dialog.setEditListener(new ImageEditDialog.EditListener() {
								
								@Override
								public void onEditSaved(final LayerImageContainer editedContainer) {
									// The edit is copied into the existing container, so the layer
									// keeps the same container object.
									container.copyFrom(editedContainer);
									
									try {
										String oldThumbPath = container.photoData.getLocalThumbnailUrl();
										if (oldThumbPath != null) {
											// The old thumbnail file is deleted before a new one
											// is saved from the edited bitmap at thumbSize; if
											// saving throws, the exception is only printed and the
											// old path stays set.
											ImageStorage.deleteFile(oldThumbPath);
										}
										
										String thumbnailName = ImageStorage.saveThumbnail(activity, container.bitmap, thumbSize);
										container.photoData.setLocalThumbnailUrl(thumbnailName);
									} catch (IOException e) {
										e.printStackTrace();
									}
									// The edited bitmap reference is dropped once the thumbnail is
									// written, and the activity refresh redraws the rows.
									container.bitmap = null;

									((ActivityCustomizeList)dialog.getActivity()).refreshAdapter();
								}
								
								@Override
								public void onEditCancelled() {
									// On cancel, the bitmap loaded for the editor is recycled.
									ViewUtils.recycleBitmap(bitmap);
								}
							});

							
							// The editor receives the layer, the loaded bitmap and its index, and
							// the adapter's scale.
							dialog.setImageData(layer, bitmap, recyclable.getIndex(), SpaceListAdapter.this.scale, false, -1);
							dialog.show(SpaceListAdapter.this.activity.getSupportFragmentManager(), null);
						}
					}
				});
			}
			
		};
	}
	
	@Override
	public int getCount()
	{
		return product.getSpaces().size();
	}

	@Override
	public Object getItem(int index)
	{
		return product.getSpaces().get(index);
	}

	@Override
	public long getItemId(int position)
	{
		// All rows report id 0.
		return 0;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Rows are never selectable through the list; interaction goes through the swipe listener
		// and the dialogs.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final SpaceRowHolder viewHolder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_stickerbook, parent, false);
			// New rows get a holder wired to the shared swipe listener; recycled rows reuse the
			// holder stored in their tag.
			viewHolder = new SpaceRowHolder(convertView, secondLayer, firstLayer, actionListener);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (SpaceRowHolder)convertView.getTag();
		}
		final Space space = (Space)getItem(position);
		Layer layer = space.getFirstImageLayer();
		LayerImageContainer container = layer.getContainer();
		final GenericPhoto photoData = container != null ? container.photoData : null;

		// The holder's index is refreshed on every bind, so for a recycled row the swipe listener
		// reads the current position.
		viewHolder.index = position;
		viewHolder.pageImage.setLayer(layer);

		viewHolder.quantityText.setText("Qty " + space.getQuantity());
		// The warning icon shows when the first image layer reports a resolution warning.
		boolean sizeOk = !layer.hasResolutionWarning(true);
		ViewUtils.setVisibleOrGone(!sizeOk, viewHolder.resolutionWarning);
		
		if (canvasWidth != 0 && canvasHeight != 0) {
			// Only one overlay load runs at a time: the flag is cleared before loading and set
			// again only after a failed load while retries remain.
			if (overlayPending) {
				overlayPending = false;
				final Layer overlayLayer = space.getLayerHoldingOverlay();
				// The overlay is loaded bounded by the larger canvas side, for example 600 for a
				// 600x400 canvas.
				ImageLoader.loadBitmap(activity, overlayLayer.getOverlayImageUrl(), Math.max(canvasWidth, canvasHeight), new BitmapLoadCallback() {
					
					@Override
					public void onBitmapLoaded(RecyclableBitmapDrawable recyclable) {
						if (recyclable != null) {
							overlayBitmap = recyclable.getBitmap();
							// The refresh is posted through the view so it runs on the UI thread
							// and redraws every row with the shared overlay.
							viewHolder.overlayImage.post(new Runnable() {
								
								@Override
								public void run() {
									notifyDataSetChanged();
								}
							});
						} else {
							if (overlayRetries > 0) {
								overlayPending = true;
								overlayRetries--;
							}
						}
					}
				});
			}
			
			if (overlayBitmap != null) {
				viewHolder.overlayImage.setImageBitmap(overlayBitmap);
			}
		} else {
			LOG.error("Overlay not measured");
		}
		
		if (viewWidth != 0 && viewHeight != 0) {
			if (photoData != null) {
				String url = photoData.getLocalThumbnailUrl();
			
				// A photo without a local thumbnail path only hides the progress bar and leaves
				// the image unloaded.
				if (url == null) {
					recycleHeldBitmap(viewHolder);
					LOG.error("localThumbnailUrl is null");
					return convertView;
				}
				
				// The thumbnail loads into the row's image view bounded by the screen width; the
				// progress bar is hidden whether or not the load succeeds.
				ImageLoader.load(activity, url, viewHolder.pageImage, 0, screenWidth, new ImageLoader.ImageLoadCallback() {
					
					@Override
					public void onImageLoaded(boolean isLoaded, RecyclableBitmapDrawable recyclable) {
						recycleHeldBitmap(viewHolder);
					}
				});
			}
		} else {
			LOG.error("ImageView not measured");
		}
		
		return convertView;
	}

	/**
	 * Only hides the row's progress bar; the change is posted to the UI thread because this method
	 * is also called from a load callback.
	 */
	private void recycleHeldBitmap(final SpaceRowHolder viewHolder)
	{
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				ViewUtils.setVisibleOrGone(false, viewHolder.progressBar);
			}
		});
	}

	/**
	 * Returns the saved image name, or an empty string when the first space has no photo or the
	 * save fails. The calling thread blocks while the images load.
	 */
	public String createCartIcon(int largeThumbSize)
	{
		StringBuilder sb = new StringBuilder();
		Space space = product.getSpaces().get(0);
		// The photo comes from layer index 1 of the first space.
		Layer imageLayer = space.getLayers().get(1);
		LayerImageContainer container = imageLayer.getContainer();


		if (container != null) {
			Bitmap target = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(target);
			final CountDownLatch latch = new CountDownLatch(1);

			// Blocks until the thumbnail has been drawn onto the canvas
			ImageLoader.loadBitmap(activity, container.photoData.getLocalThumbnailUrl(), screenWidth, new BitmapLoadCallback() {

				@Override
				public void onBitmapLoaded(RecyclableBitmapDrawable recyclable) {
					if (recyclable != null) {
						Bitmap thumb = recyclable.getBitmap();

						if (thumb != null) {
							// The thumbnail is centered on the canvas: a 400x300 canvas and a
							// 300x200 view place it at (50, 50).
							canvas.drawBitmap(thumb, (canvasWidth - viewWidth) / 2.0F, (canvasHeight - viewHeight) / 2.0F, null);
						} else {
							LOG.error("Could not create shopping cart icon; ThumbnailBitmap is null");
						}


					} else {
						LOG.error("Could not create shopping cart icon; Thumbnail MyBitmap is null");
					}

					// The latch is counted down on every path, including failed loads, so the wait
					// below ends once the callback runs.
					latch.countDown();
				}
			});

			try {
				// An interrupt ends the wait early, and composition continues with whatever is
				// already on the canvas.
				latch.await();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// The overlay cached by getView is reused; otherwise it is loaded now and kept for the
			// rows as well.
			if (overlayBitmap == null) {
				final CountDownLatch overlayLatch = new CountDownLatch(1);
				Layer overlayLayer = space.getLayerHoldingOverlay();
				ImageLoader.loadBitmap(activity, overlayLayer.getOverlayImageUrl(), Math.max(canvasWidth, canvasHeight), new BitmapLoadCallback() {

					@Override
					public void onBitmapLoaded(RecyclableBitmapDrawable recyclable) {
						if (recyclable != null) {
							overlayBitmap = recyclable.getBitmap();
						} else {
							LOG.error("Could not create shopping cart icon; Overlay MyBitmap is null");
						}

						overlayLatch.countDown();
					}
				});

				try {
					overlayLatch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (overlayBitmap != null) {
				Rect src = new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
				Rect dst = new Rect(0, 0, canvasWidth, canvasHeight);
				// The overlay is stretched over the whole canvas, whatever its own size.
				canvas.drawBitmap(overlayBitmap, src, dst, null);
			} else {
				LOG.error("Could not create shopping cart icon; OverlayBitmap is null");
			}

			try {
				// The composed image is saved at largeThumbSize, and its name becomes the result.
				String imageName = ImageStorage.saveProductLayoutImage(activity, target, largeThumbSize);
				sb.append(imageName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			LOG.error("Could not create shopping cart icon; Container is null");
		}

		return sb.toString();
	}
	



}

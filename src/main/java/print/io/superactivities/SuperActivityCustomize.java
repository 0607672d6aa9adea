/*
 * Runs an abstract product-customization screen. It loads a product's variants and build options,
 * or those of a cart item being edited, downloads the photos the user picked and shows one space
 * (page) of the design at a time in a CustomizeProductView. It finally turns the design into a
 * CartItem in the shopping cart. onResume rebuilds the sorted selectedPhotos list and calls
 * loadProductDetails; a successful batch ends in startProductSetup, which sets up the design once,
 * shows the current space and queues the photo downloads. Worker threads and UI callbacks share
 * fields such as currentPage, customizeProduct, addedPhotos, pendingPhotos and photosLoadedLatch,
 * and many asynchronous steps bracket their work with acquire() and release(). Subclasses supply
 * the layout, the listeners, the options adapter and the on... hooks that react to each stage.
 */
package print.io.superactivities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.ActivityOptionBackground;
import print.io.ActivitySelectPhotos;
import print.io.ActivitySideMenu;
import print.io.Constants;
import print.io.PIOActivity;
import print.io.R;
import print.io.beans.CustomizeProduct;
import print.io.beans.GenericPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.producttemplate.Font;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.producttemplate.Space;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.beans.response.ProductVariantsResponse;
import print.io.view.ColorPickerStripe;
import print.io.view.ColorPreviewView;
import print.io.view.CustomizeProductView;

import unnamed.DialogUtils;
import unnamed.Analytics;
import unnamed.AnalyticsEvent;
import unnamed.ArrangeDialog;
import unnamed.ApiRequestBatch;
import unnamed.ApiClient;
import unnamed.ResultDialogs;
import unnamed.ContentHeightAdjuster;
import unnamed.ConfirmDialogs;
import unnamed.BaseHelpDialog;
import unnamed.ImageStorage;
import unnamed.IndexListener;
import unnamed.TaggedLogger;
import unnamed.OnCompleteListener;
import unnamed.PhotoDownloadListener;
import unnamed.PhotoDownloadQueue;
import unnamed.PhotoStorage;
import unnamed.ResponseCallback;
import unnamed.StringUtils;
import unnamed.ViewUtils;
import unnamed.WhatsNewTask;

/**
 * Base screen for customizing a product; as an IndexListener it receives colors from the text
 * editor's color picker stripe through onIndexChanged.
 */
@SuppressLint("ClickableViewAccessibility")
public abstract class SuperActivityCustomize extends ActivitySideMenu
		implements IndexListener {

	protected static final TaggedLogger log = new TaggedLogger(SuperActivityCustomize.class);

	/**
	 * Set to true after a background-option result and after the back side is copied from the
	 * front. Page moves, removal of a deselected photo and applyCustomizeProduct with canSync set
	 * it back to false, and it survives through saveState and restoreState.
	 */
	protected boolean blockAutoArrange;
	/** Product page index used for edits. Starts with zero. */
	private int					currentPage;
	/** Total product pages (spaces) in this product. */
	private int					totalPages;

	/**
	 * Together with productVariant, productVariants and buildOptions, these are filled by the
	 * batch responses in fetchSavedProductData or fetchNewProductData. onFinish requires both
	 * lists to be non-empty before it starts setup.
	 */
	Product						product;
	ProductVariant				productVariant;
	List<ProductVariant>		productVariants;
	/**
	 * Clone of the cart entry at CART_ITEM_POSITION, made in onCreate; null when a new design is
	 * being made, which is what many branches test.
	 */
	private CartItem			cartItem;
	List<ProductBuildOption>	buildOptions;

	/**
	 * Whole design: getSpaces() holds one Space per page, and currentPage indexes into that list.
	 */
	private CustomizeProduct	customizeProduct;
	/**
	 * Path that exportDesignPreview stores; it stays null when saving the preview fails, and
	 * finishWithCartItem copies it into the design.
	 */
	private String				productPreviewImageUrl;

	/** Color selected directly by the user. */
	private int					selectedColor		= -2;
	/**
	 * Makes initProductFromIntent run once; it is saved and restored so a rebuilt activity does
	 * not rebuild the design from the intent.
	 */
	private boolean				productDataInitialized;
	/** Photos selected for this product, sorted by their index. */
	private List<GenericPhoto>	selectedPhotos;
	/** Selected photos that were loaded successfully. */
	private List<GenericPhoto>	addedPhotos;
	private PhotoDownloadQueue	photoLoader;
	/**
	 * Set when any photo in the current loading round fails; reset at the start of each round by
	 * loadNewPhotos and handed to onPhotosArranged.
	 */
	private boolean				photoLoadFailed;
	/**
	 * A new latch with count 1 is made for each loading round. onAllPhotosLoaded or onDestroy
	 * opens it, and onRefresh's worker thread waits on it before loading layer previews.
	 */
	private CountDownLatch		photosLoadedLatch;
	/**
	 * Photos queued but not yet finished. loadNewPhotos raises it by the number queued,
	 * onPhotoLoaded lowers it by one per photo, and reaching zero ends the round.
	 */
	private int					pendingPhotos;
	/**
	 * Stops confirmAddOrFinish from running twice at once; it is cleared when a dialog is shown or
	 * when finishWithCartItem completes.
	 */
	private boolean				actionInProgress;
	/**
	 * Index of the edited entry in the shopping cart, or -1 when the design is new.
	 */
	private int					cartItemPosition;
	/**
	 * Current batch of API requests; it is released before a new batch replaces it and in onPause.
	 */
	ApiRequestBatch				batchCallback;
	private File				filesDir;

	/**
	 * Lazily filled by getFontFiles from the "fonts" asset folder; it becomes an empty array when
	 * listing fails.
	 */
	private String[]			fontFiles			= null;
	/**
	 * One listener shared by all image layers in loadLayerPreviews; each completion balances one
	 * acquire() made there.
	 */
	private OnCompleteListener	previewLoadListener;

	// UI
	private CustomizeProductView customizeView;
	private View				customizeContainer;
	private RelativeLayout		rootLayout;
	private View				titleBar;
	private View				productOptionsLayout;
	private Spinner				pageTitlesSpinner;
	private RelativeLayout		tooltipBalloon;
	private boolean				tooltipBalloonStarted;
	private boolean				tooltipBalloonFinished;
	private Runnable			tooltipHideTask;
	private ImageView			horizontalAlignButton;
	private ImageView			verticalAlignButton;
	private View				textEditorLayout;
	private LinearLayout		fontsContainer;
	private ColorPickerStripe	colorPicker;

	private View.OnTouchListener touchListener;
	private CustomizeProductView.LayerSingleTapListener singleTapListener;
	private CustomizeProductView.LayerDoubleTapListener doubleTapListener;
	private CustomizeProductView.SwipeListener swipeListener;

	public SuperActivityCustomize() {
		// Each finished layer preview releases its acquire(), and a successful one asks the view
		// to redraw; postInvalidate can be called from a non-UI thread.
		previewLoadListener = new OnCompleteListener() {
			@Override
			public void onComplete(boolean success) {
				release();
				if (success) {
					customizeView.postInvalidate();
				}
			}
		};
	}

	/**
	 * Applies a new state to the UI.
	 * 
	 * @param canSync
	 *            whether auto-arrange gets unblocked again.
	 */
	private void applyCustomizeProduct(CustomizeProduct customizeProduct,
			boolean canSync) {
		// Storing the design on the edited cart item as well keeps that item pointing at the
		// design now on screen.
		this.customizeProduct = customizeProduct;
		if (cartItem != null) {
			cartItem.setCustomizeProduct(this.customizeProduct);
		}
		if (canSync) {
			blockAutoArrange = false;
		}
		// The space is rebuilt from the new design before the subclass hears that the options
		// panel is closed.
		refreshCurrentSpace();
		onProductOptionsClosed();
	}

	private void initCustomizeProductView() {
		// Attaches the view to the root layout and registers the callbacks it uses. The tap, touch
		// and swipe listeners are built lazily by the subclass factories on first request, then
		// cached in fields.
		customizeView.attach(this, rootLayout);
		customizeView.setCustomizeProductViewListener(new CustomizeProductView.CustomizeProductListener() {
			// Remembers the error dialog so repeated resets show only one; dismissing it clears
			// the field and finishes the activity.
			private ResultDialogs	dialog;

			@Override
			public void onReset() {
				// runOnUiThread lets onReset be called from any thread while the dialog is still
				// shown on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (dialog == null) {
							dialog = DialogUtils.showMessage(
									SuperActivityCustomize.this,
									getString(R.string.problem_downloading_product_details),
									new ResultDialogs.ResultListener() {
										@Override
										public void onDismissed(
												boolean wasCanceled) {
											dialog = null;
											finish();
										}
									});
						}
					}
				});
			}

			@Override
			public void onFocusChanged(boolean hasFocus) {
				setTextEditorShown(hasFocus);
			}

			@Override
			public boolean canTouchLayer(Layer layer) {
				return onLayerTapped(layer);
			}

			@Override
			public void onRefresh() {
				// Waiting on photosLoadedLatch would block the UI, so it runs on a worker thread;
				// layer previews load only after the current round of photos is done.
				ViewUtils.startThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Returns when onAllPhotosLoaded or onDestroy counts down; an
							// interrupt is only logged, and previews load anyway.
							photosLoadedLatch.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						loadLayerPreviews();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Back on the UI thread the busy state is released and the
								// subclass is told the space is ready.
								release();
								onSpaceReady();
							}
						});
					}
				});
			}

			@Override
			public CustomizeProductView.LayerDoubleTapListener getDoubleTapListener() {
				if (doubleTapListener == null) {
					doubleTapListener = createDoubleTapListener();
				}
				return doubleTapListener;
			}

			@Override
			public CustomizeProductView.LayerSingleTapListener getSingleTapListener() {
				if (singleTapListener == null) {
					singleTapListener = createSingleTapListener();
				}
				return singleTapListener;
			}

			@Override
			public View.OnTouchListener getTouchListener() {
				if (touchListener == null) {
					touchListener = createTouchListener();
				}
				return touchListener;
			}

			@Override
			public CustomizeProductView.SwipeListener getSwipeListener() {
				if (swipeListener == null) {
					swipeListener = createSwipeListener();
				}
				return swipeListener;
			}

			@Override
			public boolean isBusy() {
				// The view treats the screen as busy whenever the text editor is visible.
				return isTextEditorShown();
			}
		});
	}

	/**
	 * Runs after product data has arrived. The design must exist before refreshCurrentSpace reads
	 * customizeProduct, so initialization comes first; then the space is shown, photos are queued
	 * and the page titles are set up.
	 */
	void startProductSetup() {
		if (!productDataInitialized) {
			initProductFromIntent();
		}
		refreshCurrentSpace();
		loadNewPhotos();
		setupPageTitlesSpinner();
		ViewUtils.startThread(new WhatsNewTask(this));
	}

	/**
	 * Loads product details such as variants and build options. When editing
	 * an item from the cart, the details of that item's product are loaded.
	 */
	private void loadProductDetails() {
		// Editing a cart item loads that item's product data; otherwise CustomizeProductLoader
		// runs on its own thread with this activity.
		if (cartItem != null) {
			fetchSavedProductData();
		} else {
			ViewUtils.startThread(new CustomizeProductLoader(this));
		}
	}

	/**
	 * Whether the server answers: the country and currency could be loaded.
	 */
	boolean isNetworkAvailable() {
		return loadCountryAndCurrency();
	}

	/**
	 * Fetches variants and build options for the product of the cart item
	 * being edited.
	 */
	private void fetchSavedProductData() {
		// Runs on a worker thread because loadCountryAndCurrency and the request setup happen
		// before any UI work.
		ViewUtils.startThread(new Runnable() {
			@Override
			public void run() {
				// release() follows batchCallback.start() directly, so this bracket covers setting
				// up the batch; the results are judged in onFinish.
				acquire();
				ViewUtils.releaseQuietly(batchCallback);
				// Without country and currency the batch is not built: the busy state is released
				// and an error dialog is shown.
				if (!loadCountryAndCurrency()) {
					release();
					DialogUtils.showErrorDialog(SuperActivityCustomize.this);
					return;
				}
				batchCallback = new ApiRequestBatch(SuperActivityCustomize.this) {
					@Override
					public void onFinish() {
						// Each response callback only stores its list, so success is judged here
						// once the batch finishes: both lists must be non-empty, or setup never
						// starts.
						if (ViewUtils.isEmptyOrNull(productVariants)
								|| ViewUtils.isEmptyOrNull(buildOptions)) {
							DialogUtils
									.showErrorDialog(SuperActivityCustomize.this);
							log.error("Something was not fetched by batch API call.");
						} else {
							// Start the flow to init the product
							log.info("Data fetched successfully.");
							startProductSetup();
						}
					}

					@Override
					public void onCancel() {
						SuperActivityCustomize.this.finish();
					}
				};
				// Both requests are keyed on the cart item: variants by its product id, build info
				// by its variant's SKU.
				ApiClient.getProductVariants(cartItem.getProductId(),
						batchCallback, SuperActivityCustomize.this,
						new ResponseCallback<ProductVariantsResponse>() {
							@Override
							public void onResponse(
									ProductVariantsResponse response) {
								productVariants = response.getProductVariants();
							}
						});
				ApiClient.getProductBuildInfo(
						cartItem.getProductVariant().getSku(), batchCallback,
						SuperActivityCustomize.this,
						new ResponseCallback<ProductBuildInfoResponse>() {
							@Override
							public void onResponse(
									ProductBuildInfoResponse response) {
								buildOptions = response.getOptions();
							}
						});
				batchCallback.start();
				release();
			}
		});
	}

	/**
	 * Same flow as fetchSavedProductData, keyed on the product and productVariant fields, which
	 * must already be set before this runs.
	 */
	private void fetchNewProductData() {
		ViewUtils.startThread(new Runnable() {
			@Override
			public void run() {
				acquire();
				ViewUtils.releaseQuietly(batchCallback);
				if (!loadCountryAndCurrency()) {
					release();
					DialogUtils.showErrorDialog(SuperActivityCustomize.this);
					return;
				}
				batchCallback = new ApiRequestBatch(SuperActivityCustomize.this) {
					@Override
					public void onFinish() {
						if (ViewUtils.isEmptyOrNull(productVariants)
								|| ViewUtils.isEmptyOrNull(buildOptions)) {
							DialogUtils
									.showErrorDialog(SuperActivityCustomize.this);
							log.error("Something was not fetched by batch API call.");
						} else {
							log.info("Data fetched successfully.");
							startProductSetup();
						}
					}

					@Override
					public void onCancel() {
						SuperActivityCustomize.this.finish();
					}
				};
				ApiClient.getProductVariants(product.getId(), batchCallback,
						SuperActivityCustomize.this,
						new ResponseCallback<ProductVariantsResponse>() {
							@Override
							public void onResponse(
									ProductVariantsResponse response) {
								productVariants = response.getProductVariants();
							}
						});
				ApiClient.getProductBuildInfo(
						productVariant.getSku(), batchCallback,
						SuperActivityCustomize.this,
						new ResponseCallback<ProductBuildInfoResponse>() {
							@Override
							public void onResponse(
									ProductBuildInfoResponse response) {
								buildOptions = response.getOptions();
							}
						});
				batchCallback.start();
				release();
			}
		});
	}

	private void initProductFromIntent() {
		Intent intent = getIntent();
		// Editing: product, variant, design and color all come from the cart item, and the
		// design's preview URL is reset to the item's product image.
		if (cartItem != null) {
			product = cartItem.getProduct();
			productVariant = cartItem.getProductVariant();
			customizeProduct = cartItem.getCustomizeProduct();
			selectedColor = cartItem.getSelectedColor();
			customizeProduct.setProductPreviewBitmapUrl(cartItem
					.getProductImage());
		} else {
			// New design: the color comes from the variant, and the design is built from the build
			// options, the option names in the intent and a coaster type that defaults to 1.
			selectedColor = ViewUtils.getVariantColor(product.getId(),
					productVariant);
			customizeProduct = ViewUtils
					.createCustomizeProduct(
							product.getId(),
							productVariant,
							buildOptions,
							intent.getStringArrayListExtra("PRODUCT_BUILD_OPTION_NAMES"),
							intent.getIntExtra("PRODUCT_COASTERS_TYPE", 1));
		}
		productDataInitialized = true;
		// Page navigation and hasNextEditablePage are all bounded by this count.
		totalPages = customizeProduct.getSpaces().size();
		Analytics.sendScreen(
				this,
				String.format(getAnalyticsScreenNameFormat(),
						product.getName()));
	}

	/** Removes selected photos no longer in the list */
	private void removeDeselectedPhotos() {
		// Going through the Iterator allows removal during the loop without a
		// ConcurrentModificationException. A dropped photo is taken out of the shown space only,
		// is reported to the subclass and unblocks auto-arrange.
		Iterator<GenericPhoto> it = addedPhotos.iterator();
		while (it.hasNext()) {
			final GenericPhoto photo = it.next();
			if (!selectedPhotos.contains(photo)) {
				it.remove();
				blockAutoArrange = false;
				customizeView.getSpace().removePhoto(photo);
				onPhotoRemoved(photo);
			}
		}
	}

	/**
	 * Removes any previously selected photos that need to be removed and
	 * starts loading the newly selected photos. Once all of them are loaded,
	 * {@link #onPhotosArranged(boolean)} is called.
	 */
	private void loadNewPhotos() {
		// If downloads from an earlier round are still running, no new round starts.
		if (!photoLoader.hasActiveTasks()) {
			acquire();
			// Deselected photos are dropped first, so the difference computed below is only new
			// photos. Example: selected [A, B, C] and added [A, D] give D removed and B, C queued,
			// so pendingPhotos rises by 2.
			removeDeselectedPhotos();
			photoLoadFailed = false;
			List<GenericPhoto> photosToLoad = new ArrayList<GenericPhoto>(
					selectedPhotos);
			photosToLoad.removeAll(addedPhotos);
			// A fresh latch per round, so onRefresh waits for this round and not an earlier one.
			photosLoadedLatch = new CountDownLatch(1);
			// With nothing new to load the round completes at once, opening the latch and
			// reporting onPhotosArranged(false).
			if (photosToLoad.size() == 0) {
				onAllPhotosLoaded();
			} else {
				pendingPhotos += photosToLoad.size();
				photoLoader.addPhotos(photosToLoad);
			}
		}
	}

	private void onAllPhotosLoaded() {
		// The latch opens before the UI callback is posted, so a worker waiting in onRefresh can
		// go on at once. The UI part releases the acquire() from loadNewPhotos.
		photosLoadedLatch.countDown();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				release();
				onPhotosArranged(photoLoadFailed);
			}
		});
	}

	/**
	 * Creates a list of unique random indices ranging from 0 to the number of
	 * photos available, ordered randomly. If there are more layers than
	 * indices, indices will get re-used in random order.
	 */
	private List<Integer> pickRandomPhotoIndices() {
		// Example with 3 photos and 5 image layers: a shuffle gives e.g. [2, 0, 1], then two
		// random entries of the list are appended, e.g. [2, 0, 1, 0, 2]. With 5 photos and 2
		// layers the shuffled list is cut to its first two. With no photos the list stays empty
		// whatever the layer count.
		int photoCount = addedPhotos.size();
		int layerCount = customizeView.getSpace().getImageLayersCount();
		List<Integer> photoIndices = new ArrayList<Integer>(
				Math.max(layerCount, photoCount));
		if (photoCount > 0) {
			for (int i = 0; i < photoCount; i++) {
				photoIndices.add(i);
			}
			Collections.shuffle(photoIndices);
			while (photoIndices.size() > layerCount) {
				photoIndices.remove(photoIndices.size() - 1);
			}
			while (photoIndices.size() < layerCount) {
				// Picks come from the whole list, including entries already repeated, so one photo
				// can appear more than twice.
				photoIndices.add(photoIndices.get((int) (Math.random() * photoIndices
						.size())));
			}
		}
		return photoIndices;
	}

	private void refreshCurrentSpace() {
		// List.get throws if currentPage is outside the design's spaces, so currentPage must stay
		// below totalPages.
		Space space = customizeProduct.getSpaces().get(currentPage);
		if (space != null) {
			acquire();
			// The view is given the product id and the user's color along with the space;
			// onSpaceShown runs right after, and an empty space is faded in.
			customizeView.setSpace(product.getId(), space, selectedColor);
			onSpaceShown();
			if (customizeView.getSpace().isEmpty()) {
				customizeView.fadeIn();
			}
		}
	}

	private void loadLayerPreviews() {
		// Each image layer takes one acquire(), released by previewLoadListener when its preview
		// finishes, so the busy state lasts until the last preview is done.
		for (Layer layer : getCustomizeView().getSpace().getLayers()) {
			if (layer.getType() == Layer.LayerType.IMAGE) {
				acquire();
				layer.loadPreview(this, customizeView.getGlobalScale(),
						previewLoadListener);
			}
		}
	}

	private void releaseSpaceBitmaps() {
		// Called before switching pages: the view drops its bitmaps and the design strips the
		// bitmaps of its spaces.
		customizeView.recycle();
		customizeProduct.stripBitmaps();
	}

	private void confirmLeaveDesign() {
		DialogUtils
				.showConfirmDialog(this,
						getString(R.string.confirm_leaving_design),
						new ConfirmDialogs.Callback() {
							@Override
							public void onResult(BaseHelpDialog dialog,
									boolean yes) {
								// A new design goes back to the photo picker. An edited cart item
								// skips this class's onBackPressed by calling the superclass's
								// one, so changes are dropped, with a slide-to-the-right
								// animation.
								if (yes) {
									if (cartItem == null) {
										openPhotoPicker(false);
									} else {
										// Editing an existing cart item: go
										// back and ignore changes
										SuperActivityCustomize.super
												.onBackPressed();
										overridePendingTransition(
												R.anim.slide_in_left,
												R.anim.slide_out_right);
									}
								}
							}
						});
	}

	/**
	 * Fills every empty image layer on all pages with a random added photo on a worker thread,
	 * then adds the item to the cart. Layers that already have content count as done at once.
	 */
	private void autoArrangePhotos() {
		ViewUtils.startThread(new Runnable() {
			@Override
			public void run() {
				acquire();
				if (getAddedPhotos().isEmpty()) {
					release();
					return;
				}
				// The margin dimension is doubled to take both sides off the container's width and
				// height.
				int margins = Math
						.round(2 * getResources()
								.getDimension(
										R.dimen.customize_product_view_margins));
				int maxWidth = getCustomizeContainer().getWidth() - margins;
				int maxHeight = getCustomizeContainer().getHeight() - margins;
				List<Space> spaces = getCustomizeProduct().getSpaces();
				int totalLayers = 0;
				for (Space space : spaces) {
					totalLayers += space.getImageLayersCount();
				}
				// The counter starts at the number of image layers on all pages. Example: pages
				// with 2 and 3 image layers give 5, and the fifth completion redraws, releases and
				// calls finishWithCartItem. It is atomic because completions may come from
				// different threads.
				final AtomicInteger remaining = new AtomicInteger(totalLayers);
				final OnCompleteListener completion = new OnCompleteListener() {
					@Override
					public void onComplete(boolean success) {
						if (remaining.decrementAndGet() == 0) {
							getCustomizeView().postInvalidate();
							release();
							finishWithCartItem();
						}
					}
				};
				for (Space space : spaces) {
					// Each space gets a scale fitted to the free area before its layers are filled
					// at that scale.
					float globalScale = space.calculateGlobalScale(maxWidth,
							maxHeight);
					space.setGlobalScale(globalScale);
					for (Layer layer : space.getLayers()) {
						if (layer.getType() == Layer.LayerType.IMAGE) {
							if (layer.getContainer() == null) {
								// Math.random() is below 1, so the index ranges over 0 to size -
								// 1.
								int position = (int) (Math.random() * getAddedPhotos()
										.size());
								GenericPhoto photo = getAddedPhotos().get(
										position);
								layer.populateLayerWithImage(
										SuperActivityCustomize.this,
										photo, globalScale,
										completion);
							} else {
								completion.onComplete(true);
							}
						}
					}
				}
			}
		});
	}

	private void finishWithCartItem() {
		// Once the activity is finishing nothing happens, so a second call adds no second item.
		if (!isFinishing()) {
			customizeProduct.setProductPreviewBitmapUrl(productPreviewImageUrl);
			customizeView.recycle();
			customizeProduct.stripBitmaps();
			Space space = customizeView.getSpace();
			// Writes the view's current space back at currentPage, so edits on the page shown are
			// part of the saved design.
			customizeProduct.getSpaces().set(currentPage, space);
			// For coaster products whose intent coaster type is 1, the shown space's quantity is
			// set to 4.
			if (ViewUtils.isCoasterType(product
					.getId())) {
				if (getIntent().getIntExtra(
						"PRODUCT_COASTERS_TYPE", 1) == 1) {
					customizeView.getSpace().setQuantity(4);
				}
			}
			// The new item takes the product, variant, design, color, preview URL and the
			// variant's price.
			CartItem item = new CartItem(product, productVariant,
					customizeProduct, selectedColor,
					customizeProduct.getProductPreviewBitmapUrl(), 1,
					productVariant.getPriceInfo().getPrice(),
					1);
			// Save the selected photos with the cart item
			Bundle savedPhotos = PhotoStorage.loadPhotos(this);
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> photos = new ArrayList<String>();

			if (savedPhotos != null) {
				for (String key : savedPhotos.keySet()) {
					keys.add(key);
					photos.add(((GenericPhoto) savedPhotos.getParcelable(key))
							.toJson().toString());
				}
			}
			if (keys.size() != 0) {
				item.setSelectedPhotosNames(keys);
				item.setSelectedPhotosJson(photos);
			}

			// When editing, the old entry is removed, its quantity moved to the new item, and the
			// new item inserted at the same position; a new design is appended.
			if (cartItemPosition != -1) {
				item.setQuantity(getShoppingCart().removeItem(cartItemPosition)
						.getQuantity());
				getShoppingCart().addItem(item, cartItemPosition);
			} else {
				getShoppingCart().addItem(item);
			}
			syncCartChanges();
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

			// Unblocks so we can re-enter the cart click.
			actionInProgress = false;
		}
	}

	/**
	 * Comes from the photo loader's onPhotoFinished. The subclass hears of every photo, failed or
	 * not, on the UI thread. Example: two photos queued and one fails; photoLoadFailed becomes
	 * true and stays so, and after the second one onPhotosArranged(true) runs.
	 */
	private void onPhotoLoaded(final GenericPhoto photo, final boolean success) {
		if (success) {
			addedPhotos.add(photo);
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onPhotoSelectionChanged(photo, success);
			}
		});
		pendingPhotos--;
		// OR-ing keeps one failure in the round from being lost to later successes.
		photoLoadFailed |= !success;
		if (pendingPhotos == 0) {
			onAllPhotosLoaded();
		}
	}

	private void openPhotoPicker(boolean addingMorePhotos) {
		// Without photo sources there is no photo picker to go back to
		if (getPIOConfig().isPhotosourcesDisabled()
				&& !addingMorePhotos
				&& !getPIOConfig().isPhotoSourcesEnabledInCustomizeProduct()) {
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
		} else {
			Intent intent = new Intent(this, ActivitySelectPhotos.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing picker in the task to the front and
			// clears the screens above it, instead of stacking a new picker.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The picker gets all of this screen's extras; ADD_MORE_PHOTOS and a coaster type of 1
			// overwrite any earlier values.
			intent.putExtras(getIntent());
			intent.putExtra("ADD_MORE_PHOTOS", addingMorePhotos);
			intent.putExtra("PRODUCT_COASTERS_TYPE", 1);
			if (addingMorePhotos) {
				intent.putExtra("PRODUCT_VARIANT_SKU",
						productVariant.getSku());
				// Pass the current state to the photo picker
				Bundle savedState = new Bundle();
				// The current design goes along as INSTANCE_STATE; onPostCreate restores from that
				// extra when there is no system-saved state.
				saveState(savedState);
				intent.putExtra("INSTANCE_STATE", savedState);
			}
			// The result returns under the product flow's request code. When not adding more
			// photos, this screen finishes right away.
			startActivityForResult(intent, PIOActivity.REQUEST_PRODUCT_FLOW);
			if (!addingMorePhotos) {
				finish();
			}
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
		}
	}

	private String[] getFontFiles() {
		// Listed once and cached; if the listing throws IOException the field stays null and
		// becomes an empty array, so hasFontFiles reports false.
		if (fontFiles == null) {
			AssetManager am = getResources().getAssets();
			try {
				fontFiles = am.list("fonts");
			} catch (IOException ignored) {
			}
			if (fontFiles == null) {
				fontFiles = new String[0];
			}
		}
		return fontFiles;
	}

	/**
	 * Called each time showProductOptions opens the grid, with the current build options.
	 */
	protected abstract BaseAdapter createOptionsAdapter(
			List<ProductBuildOption> productOptions);

	public View getCustomizeContainer() {
		return customizeContainer;
	}

	public CustomizeProductView getCustomizeView() {
		return customizeView;
	}

	protected View getTextEditorLayout() {
		return textEditorLayout;
	}

	public CartItem getCartItem() {
		return cartItem;
	}

	public Product getProduct() {
		return product;
	}

	public CustomizeProduct getCustomizeProduct() {
		return customizeProduct;
	}

	public List<GenericPhoto> getAddedPhotos() {
		return addedPhotos;
	}

	public View getProductOptionsLayout() {
		return productOptionsLayout;
	}

	public Spinner getPageTitlesSpinner() {
		return pageTitlesSpinner;
	}

	public int getCurrentPageIndex() {
		return currentPage;
	}

	public int getTotalPages() {
		return totalPages;
	}

	protected boolean hasFontFiles() {
		return getFontFiles().length != 0;
	}

	protected boolean isTextEditorShown() {
		// isShown is true only when the editor and all its ancestors are visible.
		return textEditorLayout.isShown();
	}

	/**
	 * Builds one item per Font value, each tagged with its Font so onClickTextFont and
	 * updateAlignmentButtons can match items by tag.
	 */
	protected void populateFontList() {
		if (textEditorLayout == null || fontsContainer == null) {
			return;
		}
		View.OnClickListener fontClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickTextFont(view);
			}
		};
		// Clearing first lets this run again without duplicate items.
		fontsContainer.removeAllViews();
		// Integer division comes first: a 1080 px wide screen gives 1080 / 9 = 120, so items are
		// 240 px wide.
		int itemWidth = 2 * (ViewUtils.getScreenWidth(this) / 9);
		LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
				itemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		for (Font font : Font.values()) {
			TextView fontView = (TextView) inflater.inflate(
					R.layout.item_text_editor_font, fontsContainer, false);
			fontView.setLayoutParams(itemLayoutParams);
			fontView.setOnClickListener(fontClickListener);
			ViewUtils.setTypefaceFromAsset(fontView,
					"fonts/" + font.getFileName());
			fontView.setText(font.getDisplayName());
			fontView.setTag(font);
			fontsContainer.addView(fontView);
		}
	}

	/**
	 * Loads random photos into each image layer of the current page.
	 */
	public void fillLayersWithPhotos() {
		// With no added photos the subclass hears onLayersFilled right away and nothing is loaded.
		customizeView.fadeOut();
		if (addedPhotos.isEmpty()) {
			onLayersFilled();
		} else {
			acquire();
			// One count per image layer; the waiter below goes on when all layers report or when
			// the timeout ends.
			final CountDownLatch latch = new CountDownLatch(customizeView
					.getSpace().getImageLayersCount());
			ViewUtils.startThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The timeout is two seconds per image layer but at least ten: 3 layers
						// give 10 s, 8 layers give 16 s. After a timeout onLayersFilled still runs
						// while slow layers keep loading.
						int timeout = Math.max(
								2 * customizeView.getSpace()
										.getImageLayersCount(), 10);
						latch.await(timeout, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					release();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onLayersFilled();
						}
					});
				}
			});

			final OnCompleteListener completion = new OnCompleteListener() {
				@Override
				public void onComplete(boolean success) {
					// Balances the acquire() made for this layer in the loop below, and redraws
					// when the image arrived.
					release();
					if (success) {
						customizeView.postInvalidate();
					}
					latch.countDown();
				}
			};

			// pickRandomPhotoIndices sizes its list by the image layer count, and i takes one
			// entry per image layer.
			List<Integer> randomIndices = pickRandomPhotoIndices();
			int i = 0;
			for (Layer layer : customizeView.getSpace().getLayers(
					Layer.LayerType.IMAGE)) {
				acquire();
				layer.populateLayerWithImage(this, addedPhotos
						.get(randomIndices.get(i++)), customizeView
						.getGlobalScale(), completion);
			}
		}
	}

	/**
	 * Moves back to the previous editable page of the current product.
	 */
	public void goToPreviousPage() {
		customizeView.deselectAll();
		// Steps back past pages that are not editable but stops at page 0 even if that one is not.
		// Example: pages [editable, no, no, editable] at page 3 land on page 0.
		if (currentPage > 0) {
			blockAutoArrange = false;
			currentPage--;
			while (!customizeProduct.getSpaces().get(currentPage).isEditable()
					&& currentPage > 0) {
				currentPage--;
			}
			customizeView.clearSelection();
			// The old page's bitmaps are freed before the new space is shown.
			releaseSpaceBitmaps();
			refreshCurrentSpace();
		}
	}

	public void addMorePhotos() {
		openPhotoPicker(true);
	}

	public void openBackgroundOptions() {
		// Only products that support a background option open it; the result returns under request
		// code 49159, which onActivityResult checks.
		if (ViewUtils.supportsBackgroundOption(product.getId())) {
			Intent intent = new Intent(this, ActivityOptionBackground.class);
			intent.putExtra("PRODUCT_ID", product.getId());
			intent.putExtra("PRODUCT_VARIANT_SKU", productVariant.getSku());
			intent.putExtra("PRODUCT_COLOR", selectedColor);
			startActivityForResult(intent, 49159);
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.feature_not_available, Toast.LENGTH_SHORT).show();
		}
	}

	protected abstract int getLayoutResId();

	/**
	 * Moves from the current page to a specific page of the current product
	 * 
	 * @param position
	 *            an index starting at zero
	 */
	public void goToPage(final int position) {
		// Positions out of range, or the page already shown, do nothing.
		if (position < 0 || position >= totalPages
				|| position == currentPage) {
			return;
		}
		blockAutoArrange = false;
		// Leaving page 0 first exports the preview image and switches only in its completion, so
		// the preview is made from page 0; the switch happens even if the export failed.
		if (currentPage != 0) {
			currentPage = position;
			refreshCurrentSpace();
		} else {
			exportDesignPreview(new OnCompleteListener() {
				@Override
				public void onComplete(boolean success) {
					currentPage = position;
					refreshCurrentSpace();
				}
			});
		}
	}

	public void saveState(Bundle savedState) {
		// These keys are read back by restoreState.
		savedState.putInt("CURRENT_PAGE", currentPage);
		savedState.putInt("TOTAL_PAGES", totalPages);
		savedState.putInt("SELECTED_COLOR", selectedColor);
		// Bitmaps are stripped before the design goes into the Bundle.
		if (customizeProduct != null) {
			customizeProduct.stripBitmaps();
		}
		savedState.putParcelable("CUSTOMIZE_PRODUCT", customizeProduct);
		savedState.putParcelable("PRODUCT", product);
		savedState.putString("PRODUCT_PREVIEW_IMAGE_URL", productPreviewImageUrl);
		savedState.putParcelable("PRODUCT_VARIANT", productVariant);
		savedState.putBoolean("IS_PRODUCT_DATA_INITIALIZED",
				productDataInitialized);
		// Spinner visibility is saved because restoreState sets it directly.
		savedState.putBoolean("IS_SPINNER_PRODUCT_PAGE_TITLES_VISIBLE",
				getPageTitlesSpinner().isShown());
		savedState.putBoolean("IS_TOOLTIP_BALLOON_STARTED",
				tooltipBalloonStarted);
		savedState.putBoolean("IS_TOOLTIP_BALLOON_FINISHED",
				tooltipBalloonFinished);
		savedState.putBoolean("IS_TOOLTIP_BALLOON_FINISHED",
				tooltipBalloonFinished);
		savedState.putBoolean("IS_BLOCK_AUTO_ARRANGE", blockAutoArrange);
	}

	protected void exportDesignPreview(final OnCompleteListener completion) {
		// The selection and resolution warnings are hidden while the drawing cache is built, then
		// put back, so the preview shows the design without them.
		acquire();
		Layer selectedLayer = customizeView.getSelectedLayer();
		customizeView.clearSelection();
		customizeView.setDrawResolutionWarnings(false);
		customizeView.invalidate();

		customizeView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		// buildDrawingCache draws the view right away, on this thread, into its cache bitmap.
		customizeView.buildDrawingCache();
		// When the view sits in a FrameLayout the parent's cache is built too, and the worker
		// below reads that one instead.
		if (customizeView.getParent() instanceof FrameLayout) {
			FrameLayout container = (FrameLayout) customizeView.getParent();
			container
					.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			container.buildDrawingCache();
		}

		customizeView.setDrawResolutionWarnings(true);
		customizeView.setSelectedLayer(selectedLayer);
		ViewUtils.startThread(new Runnable() {
			@Override
			public void run() {
				try {
					try {
						Bitmap bitmap;
						if (customizeView.getParent() instanceof FrameLayout) {
							FrameLayout container = (FrameLayout) customizeView
									.getParent();
							bitmap = container.getDrawingCache();
						} else {
							bitmap = customizeView.getDrawingCache();
						}
						// Cleared first, so a failed save leaves null and the completion gets
						// false.
						productPreviewImageUrl = null;
						productPreviewImageUrl = ImageStorage
								.saveProductLayoutImage(
										SuperActivityCustomize.this, bitmap,
										product.getId());
					} catch (IOException e) {
						e.printStackTrace();
						DialogUtils
								.showMessage(SuperActivityCustomize.this,
										getString(R.string.complete_design));
					}
				} finally {
					// In finally, so the release and the completion run even when saving throws,
					// always on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							release();
							if (completion != null) {
								completion.onComplete(productPreviewImageUrl != null);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Called for each photo that removeDeselectedPhotos drops from addedPhotos.
	 */
	protected abstract void onPhotoRemoved(GenericPhoto photo);

	/** Called on the UI thread after a photo finished loading */
	protected abstract void onPhotoSelectionChanged(GenericPhoto photo,
			boolean success);

	/**
	 * userInitiated becomes canSync in applyCustomizeProduct; grid clicks pass true.
	 */
	protected void onBuildOptionChosen(ProductBuildOption option,
			boolean userInitiated) {
		applyBuildOption(option, userInitiated);
	}

	/**
	 * failed is true when any photo in the finished round did not load.
	 */
	protected abstract void onPhotosArranged(boolean failed);

	/** Decides whether the given layer may be touched */
	protected abstract boolean onLayerTapped(Layer layer);

	public boolean showProductOptionsIfAvailable() {
		// Shows a toast and returns false when the product has no options, or when there is at
		// most one build option to pick from.
		if (!ViewUtils.supportsProductOptions(getProduct().getId())) {
			Toast.makeText(getApplicationContext(),
					R.string.feature_not_available, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (buildOptions.size() <= 1) {
			Toast.makeText(getApplicationContext(),
					R.string.single_layout_information, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		showProductOptions();
		return true;
	}

	/** True if there's another editable page after the currently selected one */
	protected boolean hasNextEditablePage() {
		// Any later page counts, except for flat cards, where the next page must also be editable.
		// Example: 2 pages at page 0 give true, unless the product is flat cards and page 1 is not
		// editable.
		boolean hasEditablePage = currentPage < totalPages - 1;
		if (hasEditablePage
				&& product.getId() == Constants.ProductIds.flatCardsId) {
			Space nextSpace = customizeProduct.getSpaces()
					.get(currentPage + 1);
			hasEditablePage = nextSpace.isEditable();
		}
		return hasEditablePage;
	}

	@Override
	public void onIndexChanged(int color) {
		// The picked color goes to the focused text layer's EditText and, as hex without the alpha
		// byte, into the layer: 0xFFFF0000 gives "ffff0000", then "#ff0000".
		Layer foucedLayer = getCustomizeView().getFocusedTextLayer();
		if (foucedLayer != null) {
			foucedLayer.getEditText().setTextColor(color);
			foucedLayer.setColor(String.format("#%s",
					Integer.toHexString(color).substring(2)));
		}

	}

	/**
	 * Reverses saveState; called from onPostCreate with system state or with the INSTANCE_STATE
	 * extra.
	 */
	public void restoreState(Bundle savedState) {
		currentPage = savedState.getInt("CURRENT_PAGE");
		totalPages = savedState.getInt("TOTAL_PAGES");
		selectedColor = savedState.getInt("SELECTED_COLOR");
		customizeProduct = savedState.getParcelable("CUSTOMIZE_PRODUCT");
		product = savedState.getParcelable("PRODUCT");
		productPreviewImageUrl = savedState.getString("PRODUCT_PREVIEW_IMAGE_URL");
		productVariant = savedState.getParcelable("PRODUCT_VARIANT");
		productDataInitialized = savedState.getBoolean("IS_PRODUCT_DATA_INITIALIZED");
		ViewUtils.setVisibleOrGone(
				savedState.getBoolean("IS_SPINNER_PRODUCT_PAGE_TITLES_VISIBLE"),
				getPageTitlesSpinner());
		tooltipBalloonStarted = savedState
				.getBoolean("IS_TOOLTIP_BALLOON_STARTED");
		tooltipBalloonFinished = savedState
				.getBoolean("IS_TOOLTIP_BALLOON_FINISHED");
		blockAutoArrange = savedState.getBoolean("IS_BLOCK_AUTO_ARRANGE");
	}

	/** Applies a build option to the product currently being adjusted. */
	protected void applyBuildOption(ProductBuildOption option,
			boolean userInitiated) {
		// Pillow types replace only the current space. Other products are rebuilt from the option,
		// the page titles spinner is set up again and the page is reset.
		if (ViewUtils.isPillowType(product.getId())) {
			// The option's fresh design must have a space at currentPage, since only that index is
			// taken and copied into the current design.
			CustomizeProduct cp = new CustomizeProduct(option);
			Space newSpace = cp.getSpaces().get(currentPage);
			customizeProduct.getSpaces().set(currentPage, newSpace);
		} else {
			customizeProduct = new CustomizeProduct(option);
			totalPages = customizeProduct.getSpaces().size();
			setupPageTitlesSpinner();
			// For a new design the option names are written back into the intent. When none were
			// given, the first build option's name is repeated once per page: 3 pages give a list
			// of 3 equal names.
			if (cartItem == null) {
				ArrayList<String> optionNames = getIntent()
						.getStringArrayListExtra(
								"PRODUCT_BUILD_OPTION_NAMES");
				if (optionNames == null) {
					String name = buildOptions.get(0).getName();
					optionNames = new ArrayList<String>(totalPages);
					for (int i = 0; i < totalPages; i++) {
						optionNames.add(name);
					}
				}
				getIntent().putExtra(
						"PRODUCT_BUILD_OPTION_NAMES", optionNames);
			}
			currentPage = 0;
		}
		// The options grid is hidden before the design is applied.
		ViewUtils.setVisibleOrGone(false, productOptionsLayout);
		applyCustomizeProduct(customizeProduct, userInitiated);
	}

	protected abstract void setTextEditorShown(boolean shown);

	protected abstract CustomizeProductView.LayerDoubleTapListener createDoubleTapListener();

	public void updateAlignmentButtons(Layer selectedLayer) {
		// Button images follow the layer's stored alignment; a null alignment leaves that button
		// as it was.
		if (selectedLayer.getFontHAlignment() != null) {
			switch (selectedLayer.getFontHAlignment()) {
			case LEFT:
				horizontalAlignButton
						.setImageResource(R.drawable.button_text_align_left);
				break;
			case RIGHT:
				horizontalAlignButton
						.setImageResource(R.drawable.button_text_align_right);
				break;
			default:
				horizontalAlignButton
						.setImageResource(R.drawable.button_text_align_center);
				break;
			}
		}
		if (selectedLayer.getFontVAlignment() != null) {
			switch (selectedLayer.getFontVAlignment()) {
			case TOP:
				verticalAlignButton
						.setImageResource(R.drawable.button_text_align_top);
				break;
			case BOTTOM:
				verticalAlignButton
						.setImageResource(R.drawable.button_text_align_bottom);
				break;
			default:
				verticalAlignButton
						.setImageResource(R.drawable.button_text_align_middle);
				break;
			}
		}
		// The layer's font item is highlighted and others reset to the default color; scrolling
		// happens only inside a HorizontalScrollView.
		if (fontsContainer != null && selectedLayer.getFont() != null) {
			final HorizontalScrollView scrollView = fontsContainer.getParent() instanceof HorizontalScrollView ? (HorizontalScrollView) fontsContainer
					.getParent() : null;
			for (int i = 0; i < fontsContainer.getChildCount(); i++) {
				if (fontsContainer.getChildAt(i) instanceof TextView) {
					final TextView fontView = (TextView) fontsContainer
							.getChildAt(i);
					if (selectedLayer.getFont() == fontView.getTag()) {
						fontView.setTextColor(getResources().getColor(
								R.color.text_editor_font_selected));
						if (scrollView != null) {
							// post runs the scroll after pending layout work, when getLeft of the
							// item holds its laid-out position.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.smoothScrollTo(
											fontView.getLeft(), 0);
								}
							});
						}
					} else {
						((TextView) fontsContainer.getChildAt(i))
								.setTextColor(getResources()
										.getColor(
												R.color.text_editor_font_default));
					}
				}
			}
		}
	}

	public void setTitleBarVisible(boolean visible) {
		ViewUtils.setVisibleOrGone(visible, titleBar);
	}

	protected abstract CustomizeProductView.LayerSingleTapListener createSingleTapListener();

	protected void showTooltipBalloon(boolean animate) {
		if (tooltipBalloon == null) {
			return;
		}
		// The stay time is in seconds, so it is multiplied by 1000 for postDelayed. A time of 0,
		// or a balloon already shown to the end, keeps it hidden.
		int balloonStayTime = getPIOConfig().getDoubleTapBalloonVisibilityTime();
		if (tooltipBalloonFinished || balloonStayTime == 0) {
			tooltipBalloon.setVisibility(View.GONE);
		} else {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tooltipBalloon.getLayoutParams();
			// The balloon sits at 35% of the screen height: 1920 px gives a top margin of 672 px.
			lp.topMargin = (int) (0.35 * (float) ViewUtils.getScreenHeight(this));
			// Animated calls mark the balloon started; other calls, like the one in onResume, only
			// restore visibility from that flag.
			if (animate) {
				ViewUtils.fadeIn(this, tooltipBalloon);
				tooltipBalloonStarted = true;
			} else {
				ViewUtils.setVisibleOrGone(tooltipBalloonStarted, tooltipBalloon);
			}
			// A positive time plans one hide task and cancels an earlier one first; a negative
			// time leaves the balloon shown with no hide task.
			if (balloonStayTime > 0 && tooltipBalloonStarted) {
				if (tooltipHideTask != null) {
					tooltipBalloon.removeCallbacks(tooltipHideTask);
				}
				tooltipHideTask = new Runnable() {
					@Override
					public void run() {
						// Locks on the balloon, the same lock onStop holds while it removes the
						// task.
						synchronized (tooltipBalloon) {
							ViewUtils.fadeOut(SuperActivityCustomize.this,
									tooltipBalloon);
							tooltipBalloonFinished = true;
							tooltipHideTask = null;
						}
					}
				};
				tooltipBalloon.postDelayed(tooltipHideTask,
						balloonStayTime * 1000);
			}
		}
	}

	protected abstract View.OnTouchListener createTouchListener();

	protected abstract CustomizeProductView.SwipeListener createSwipeListener();

	protected abstract String getAnalyticsScreenNameFormat();

	/**
	 * Called by startProductSetup and by applyBuildOption after the page count changes.
	 */
	protected abstract void setupPageTitlesSpinner();

	/**
	 * Called after fillLayersWithPhotos, or right away when there are no photos.
	 */
	protected abstract void onLayersFilled();

	/**
	 * Called by refreshCurrentSpace right after the view gets its new space.
	 */
	protected abstract void onSpaceShown();

	/**
	 * Called after onRefresh has loaded the layer previews.
	 */
	protected abstract void onSpaceReady();

	/**
	 * Called by applyCustomizeProduct after each new design is applied.
	 */
	protected abstract void onProductOptionsClosed();
	
	public void showProductOptions(){
		final GridView gridView = (GridView) findViewById(R.id.gridview_product_options);
		// A new adapter is built each time from the current build options.
		gridView.setAdapter(createOptionsAdapter(buildOptions));
		// The click listener is set on the first showing only, and later showings reuse it.
		if (gridView.getOnItemClickListener() == null) {
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> callbackView, View view,
						int position, long id) {
					ProductBuildOption option = (ProductBuildOption) callbackView
							.getItemAtPosition(position);
					onBuildOptionChosen(option, true);
				}
			});
		}
		ViewUtils.setVisibleOrGone(true, productOptionsLayout);
	}

	/**
	 * Moves forward from the current page to the next one in the current
	 * product previews list.
	 */
	public void goToNextPage() {
		customizeView.deselectAll();
		// Does nothing on the last page. With no back-side message it steps forward past pages
		// that are not editable, stopping at the last page.
		if (currentPage < totalPages - 1) {
			blockAutoArrange = false;
			final String message = ViewUtils.getBackSideMessage(this, product.getId());
			// A null or blank message means the product has no back-side prompt.
			if (!StringUtils.isNotBlank(message)) {
				currentPage++;
				while (!customizeProduct.getSpaces().get(currentPage)
						.isEditable()
						&& currentPage < totalPages - 1) {
					currentPage++;
				}
				customizeView.clearSelection();
				releaseSpaceBitmaps();
				refreshCurrentSpace();
			} else {
				DialogUtils
						.showConfirmDialog(this,
								message,
								new ConfirmDialogs.Callback() {
									@Override
									public void onResult(
											BaseHelpDialog dialog,
											boolean yes) {
										if (yes) {

											// Yes: the next page's layers are replaced by clones
											// of this page's layers, so the two pages do not share
											// Layer objects, and auto-arrange is blocked.
											List<Layer> frontLayers = customizeProduct
													.getSpaces()
													.get(currentPage)
													.getLayers();
											List<Layer> backLayers = customizeProduct
													.getSpaces()
													.get(currentPage + 1)
													.getLayers();
											backLayers.clear();

											for (Layer layer : frontLayers) {
												backLayers.add((Layer) layer
														.clone());
											}

											blockAutoArrange = true;
										}

										// Both answers move to the next page. Yes then adds the
										// item to the cart at once, and no shows the next page to
										// edit.
										currentPage++;
										customizeView.clearSelection();
										releaseSpaceBitmaps();
										if (yes) {
											finishWithCartItem();
										} else {
											refreshCurrentSpace();
										}
									}
								});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A background result blocks auto-arrange even when canceled; only RESULT_OK replaces the
		// color.
		if (requestCode == 49159) {
			blockAutoArrange = true;
			if (resultCode == RESULT_OK) {
				selectedColor = data.getIntExtra("PRODUCT_COLOR", -2);
			}
		} else if (requestCode == PIOActivity.REQUEST_PRODUCT_FLOW
				&& resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Closes the text editor first, then steps back a page, and asks to leave the design only
		// on page 0.
		if (isTextEditorShown()) {
			customizeView.deselectAll();
		} else if (currentPage != 0) {
			goToPreviousPage();
		} else {
			confirmLeaveDesign();
		}
	}

	public void onClickBack(View view) {
		onBackPressed();
	}

	@SuppressLint("RtlHardcoded")
	public void onClickTextAlignmentHorizontal(View view) {
		Layer selectedTextLayer = getCustomizeView().getFocusedTextLayer();
		if (selectedTextLayer != null) {
			EditText textView = selectedTextLayer.getEditText();
			// Masking splits the gravity so only the horizontal part changes and the vertical part
			// is put back. The cycle is left, center, right, left; any other value, such as START,
			// becomes center.
			int horizontalGravity = Gravity.HORIZONTAL_GRAVITY_MASK & textView
					.getGravity();
			int verticalGravity = Gravity.VERTICAL_GRAVITY_MASK & textView
					.getGravity();
			switch (horizontalGravity) {
			case Gravity.LEFT:
				horizontalGravity = Gravity.CENTER_HORIZONTAL;
				selectedTextLayer.setFontHAlignment(Layer.FontHAlignment.CENTER);
				horizontalAlignButton
						.setImageResource(R.drawable.button_text_align_center);
				break;
			case Gravity.RIGHT:
				horizontalGravity = Gravity.LEFT;
				selectedTextLayer.setFontHAlignment(Layer.FontHAlignment.LEFT);
				horizontalAlignButton
						.setImageResource(R.drawable.button_text_align_left);
				break;
			case Gravity.CENTER_HORIZONTAL:
				horizontalGravity = Gravity.RIGHT;
				selectedTextLayer.setFontHAlignment(Layer.FontHAlignment.RIGHT);
				horizontalAlignButton
						.setImageResource(R.drawable.button_text_align_right);
				break;
			default:
				horizontalGravity = Gravity.CENTER_HORIZONTAL;
				selectedTextLayer.setFontHAlignment(Layer.FontHAlignment.CENTER);
				horizontalAlignButton
						.setImageResource(R.drawable.button_text_align_center);
				break;
			}
			textView.setGravity(horizontalGravity | verticalGravity);
		}
	}

	public void onClickTextAlignmentVertical(View view) {
		Layer selectedTextLayer = getCustomizeView().getFocusedTextLayer();
		if (selectedTextLayer != null) {
			EditText textView = selectedTextLayer.getEditText();
			// Masking splits the gravity so only the vertical part changes. The cycle is top,
			// middle, bottom, top; any other value becomes middle.
			int horizontalGravity = Gravity.HORIZONTAL_GRAVITY_MASK & textView
					.getGravity();
			int verticalGravity = Gravity.VERTICAL_GRAVITY_MASK & textView
					.getGravity();
			switch (verticalGravity) {
			case Gravity.TOP:
				verticalGravity = Gravity.CENTER_VERTICAL;
				selectedTextLayer.setFontVAlignment(Layer.FontVAlignment.MIDDLE);
				verticalAlignButton
						.setImageResource(R.drawable.button_text_align_middle);
				break;
			case Gravity.BOTTOM:
				verticalGravity = Gravity.TOP;
				selectedTextLayer.setFontVAlignment(Layer.FontVAlignment.TOP);
				verticalAlignButton
						.setImageResource(R.drawable.button_text_align_top);
				break;
			case Gravity.CENTER_VERTICAL:
				verticalGravity = Gravity.BOTTOM;
				selectedTextLayer.setFontVAlignment(Layer.FontVAlignment.BOTTOM);
				verticalAlignButton
						.setImageResource(R.drawable.button_text_align_bottom);
				break;
			default:
				verticalGravity = Gravity.CENTER_VERTICAL;
				selectedTextLayer.setFontVAlignment(Layer.FontVAlignment.MIDDLE);
				verticalAlignButton
						.setImageResource(R.drawable.button_text_align_middle);
				break;
			}
			textView.setGravity(horizontalGravity | verticalGravity);
		}
	}

	/** Closes the text editor by deselecting the focused layer */
	public void onClickTextClose(View view) {
		customizeView.deselectAll();
	}

	public void onClickTextFont(View view) {
		Layer selectedTextLayer = getCustomizeView().getFocusedTextLayer();
		if (selectedTextLayer != null) {
			Font previousFont = selectedTextLayer.getFont();
			// Only the first item tagged with the previous font is reset to the default color.
			if (fontsContainer != null && previousFont != null) {
				for (int i = 0; i < fontsContainer.getChildCount(); i++) {
					if (previousFont == fontsContainer.getChildAt(i).getTag()
							&& fontsContainer.getChildAt(i) instanceof TextView) {
						((TextView) fontsContainer.getChildAt(i))
								.setTextColor(getResources().getColor(
										R.color.text_editor_font_default));
						break;
					}
				}
			}
			// The tapped item's tag is its Font; the layer takes the font and the EditText its
			// typeface from the matching file in the fonts assets.
			Font newFont = (Font) view.getTag();
			if (newFont != null) {
				if (view instanceof TextView) {
					((TextView) view).setTextColor(getResources().getColor(
							R.color.text_editor_font_selected));
				}
				EditText editText = selectedTextLayer.getEditText();
				selectedTextLayer.setFont(newFont);
				ViewUtils.setTypefaceFromAsset(editText,
						"fonts/" + newFont.getFileName());
			}
		}
	}

	public void onClickTextZoomIn(View view) {
		Layer selectedTextLayer = getCustomizeView().getFocusedTextLayer();
		if (selectedTextLayer != null) {
			EditText textView = selectedTextLayer.getEditText();
			// The shown size grows by 1 pixel, is turned to sp and unscaled by the view's scale,
			// and the rounded result is stored on the layer. The EditText is then set from that
			// stored value scaled back up; setTextSize with a float uses sp.
			int fontSize = Math.round(ViewUtils.getUnscaledArea(
					ViewUtils.toSp(this, textView.getTextSize() + 1),
					customizeView.getGlobalScale()));
			selectedTextLayer.setFontSize(fontSize);
			textView.setTextSize(ViewUtils.getScaledArea(selectedTextLayer.getFontSize(),
					customizeView.getGlobalScale()));
		}
	}

	public void onClickTextZoomOut(View view) {
		Layer selectedTextLayer = getCustomizeView().getFocusedTextLayer();
		if (selectedTextLayer != null) {
			EditText textView = selectedTextLayer.getEditText();
			float unscaledArea = ViewUtils.getUnscaledArea(
					ViewUtils.toSp(this, textView.getTextSize() - 1),
					customizeView.getGlobalScale());
			// The size shrinks only while the result stays above the unscaled equivalent of 2 sp;
			// otherwise nothing changes.
			float minSize = ViewUtils.getUnscaledArea(2.0F,
					customizeView.getGlobalScale());
			if (unscaledArea > minSize) {
				int fontSize = Math.round(unscaledArea);
				selectedTextLayer.setFontSize(fontSize);
				textView.setTextSize(ViewUtils.getScaledArea(selectedTextLayer
						.getFontSize(), customizeView.getGlobalScale()));
			}
		}
	}

	@SuppressLint( { "HandlerLeak", "UseSparseArrays" })
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// The layout must be set before any findViewById call below.
		setContentView(getLayoutResId());
		ContentHeightAdjuster.attach(this);

		titleBar = findViewById(R.id.layout_titlebar);

		filesDir = ImageStorage.getFilesDir(this, Constants.Directories.picturesDirectory);
		rootLayout = (RelativeLayout) findViewById(R.id.root_layout);

		pageTitlesSpinner = (Spinner) findViewById(R.id.spinner_product_page_titles);
		productOptionsLayout = findViewById(R.id.layout_product_options);
		tooltipBalloon = (RelativeLayout) findViewById(R.id.layout_tooltip_balloon);

		customizeContainer = findViewById(R.id.customize_product_view_container);
		customizeView = (CustomizeProductView) findViewById(R.id.customize_product_view);
		// The view's listener is registered as soon as the view is found.
		initCustomizeProductView();
		textEditorLayout = findViewById(R.id.layout_text_editor);
		horizontalAlignButton = (ImageView) findViewById(R.id.button_text_alignment_horizontal);
		verticalAlignButton = (ImageView) findViewById(R.id.button_text_alignment_vertical);

		// The fonts container and color picker are looked up inside the text editor layout.
		fontsContainer = (LinearLayout) textEditorLayout
				.findViewById(R.id.container_fonts);
		// The font list is built only when the fonts asset folder lists any files.
		if (hasFontFiles()) {
			populateFontList();
		}

		colorPicker = (ColorPickerStripe) textEditorLayout
				.findViewById(R.id.color_picker);
		ColorPreviewView colorPreview = (ColorPreviewView) findViewById(R.id.color_preview);
		colorPicker.setColorPreviewView(colorPreview);
		// The picker reports colors to onIndexChanged through this activity.
		colorPicker.setOnColorChangedListener(this);

		selectedPhotos = new ArrayList<GenericPhoto>();
		addedPhotos = new ArrayList<GenericPhoto>();

		currentPage = 0;

		photoLoader = new PhotoDownloadQueue(this,
				filesDir, getPIOConfig().getPhotoSources());
		// Progress is ignored; each finished download goes to onPhotoLoaded.
		photoLoader.setListener(new PhotoDownloadListener(this, this) {
			@Override
			public void onPhotoProgress(GenericPhoto source, int percent) {
			}

			@Override
			public void onPhotoFinished(GenericPhoto source, boolean success) {
				onPhotoLoaded(source, success);
			}
		});

		// -1 leaves cartItem null and means a new design; any other value clones that cart entry.
		cartItemPosition = getIntent().getIntExtra(
				"CART_ITEM_POSITION", -1);
		cartItem = cartItemPosition == -1 ? null
				: (CartItem) getShoppingCart().getItems()
						.get(cartItemPosition).clone();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (photoLoader != null) {
			// Pending downloads are canceled, and the latch is opened so a worker waiting in
			// onRefresh does not block for good.
			photoLoader.cancelAll();
			if (photosLoadedLatch != null) {
				photosLoadedLatch.countDown();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls read the extras of the new intent.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		getCustomizeView().deselectAll();
		// Any running batch is released when the screen leaves the foreground.
		ViewUtils.releaseQuietly(batchCallback);
		super.onPause();
	}

	@Override
	public void onPostCreate(Bundle savedState) {
		super.onPostCreate(savedState);
		// System-saved state wins; otherwise the INSTANCE_STATE extra from openPhotoPicker is used
		// and then removed, so it is applied once. This runs before onResume, so fields are
		// restored before loadProductDetails.
		if (savedState == null) {
			savedState = getIntent().getBundleExtra("INSTANCE_STATE");
			getIntent().removeExtra("INSTANCE_STATE");
		}
		if (savedState != null) {
			restoreState(savedState);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showTooltipBalloon(false);
		Bundle newPhotos = PhotoStorage.loadPhotos(this);
		// When storage holds no photos and a cart item is being edited, the photos are rebuilt
		// from the item's parallel name and JSON lists by index, saved back and used. Entries
		// whose JSON does not parse are skipped.
		if (newPhotos == null && cartItem != null) {
			Bundle savedPhotos = new Bundle();
			for (int i = 0; i < cartItem.getSelectedPhotosNames().size(); ++i) {
				try {
					savedPhotos.putParcelable(cartItem.getSelectedPhotosNames()
							.get(i),
							new GenericPhoto(new JSONObject(cartItem
									.getSelectedPhotosJson().get(i))));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			PhotoStorage.savePhotos(this, savedPhotos);
			newPhotos = savedPhotos;
		}

		selectedPhotos.clear();
		if (newPhotos != null) {
			for (String photoId : newPhotos.keySet()) {
				selectedPhotos.add((GenericPhoto) newPhotos
						.getParcelable(photoId));
			}
		}

		// Sorts by photo index in ascending order: indices 3 and 1 put the photo with 1 first.
		Collections.sort(selectedPhotos, new Comparator<GenericPhoto>() {
			public int comparePhotos(GenericPhoto photo1, GenericPhoto photo2) {
				return photo1.getIndexOfPhoto() - photo2.getIndexOfPhoto();
			}

			@Override
			public int compare(GenericPhoto photo1, GenericPhoto photo2) {
				return comparePhotos(photo1, photo2);
			}

		});
		// Product details are fetched again on every resume, which in turn loads any newly
		// selected photos.
		loadProductDetails();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedState) {
		saveState(savedState);
		super.onSaveInstanceState(savedState);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removing the pending hide task leaves tooltipHideTask set and the balloon not finished,
		// so showTooltipBalloon in onResume plans it again.
		if (tooltipBalloon != null && tooltipHideTask != null) {
			synchronized (tooltipBalloon) {
				tooltipBalloon.removeCallbacks(tooltipHideTask);
			}
		}
	}

	/**
	 * Adds the item to the cart once every page is full. If a page isn't full
	 * the user may either let the photos be arranged automatically or go to
	 * the first incomplete page to fill it manually.
	 */
	public void confirmAddOrFinish() {
		if (actionInProgress) {
			return;
		}
		actionInProgress = true;
		// On a multi-page product the first page that is not full opens the arrange dialog: manual
		// goes to that page, and auto fills all pages and then adds to the cart.
		if (getTotalPages() != 1) {
			for (int i = 0; i < customizeProduct.getSpaces().size(); ++i) {
				if (!customizeProduct.getSpaces().get(i).isFull()) {
					final int emptyIndex = i;
					DialogUtils.showArrangeDialog(this,
							new ArrangeDialog.ArrangeCallback() {

								@Override
								public void onManualDragAndDrop() {
									Analytics
											.sendEvent(
													SuperActivityCustomize.this,
													new AnalyticsEvent(
															"Customization Screen Buttons",
															"Customize Screen - Manually Populate Product Pages",
															"Customize Screen - Manually Populate Product Pages",
															0L));
									goToPage(emptyIndex);
								}

								@Override
								public void onCancel() {
								}

								@Override
								public void onAutoRandomArrange() {
									Analytics
											.sendEvent(
													SuperActivityCustomize.this,
													new AnalyticsEvent(
															"Customization Screen Buttons",
															"Customize Screen - Auto Random Arrange",
															"Customize Screen - Auto Random Arrange",
															0L));
									autoArrangePhotos();
								}
							}

					);
					// The flag is cleared as soon as the dialog is shown, not when the user
					// answers.
					actionInProgress = false;
					return;
				}
			}
		} else if (!customizeProduct.getSpaces().get(0).isFull()) {
			// A single page that is not full only shows a message.
			DialogUtils
					.showMessage(this,
							getString(R.string.complete_design));
			actionInProgress = false;
			return;
		}
		// All pages are full, so the item goes to the cart; finishWithCartItem clears
		// actionInProgress on that path.
		finishWithCartItem();
	}
}

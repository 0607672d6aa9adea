package print.io;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import print.io.beans.Product;
import print.io.beans.ProductImage;
import print.io.beans.ProductInfo;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ShipPriceEstimateResponse;
import print.io.piopublic.Screen;
import print.io.view.CustomScrollView;

import unnamed.AnalyticsEvent;
import unnamed.Analytics;
import unnamed.ApiClient;
import unnamed.ApiRequestBatch;
import unnamed.ResultDialogs;
import unnamed.CoastersTypeDialog;
import unnamed.DialogUtils;
import unnamed.EmailDialog;
import unnamed.ImageSource;
import unnamed.FormatUtils;
import unnamed.ImagePagerAdapter;
import unnamed.ProductImagePagerAdapter;
import unnamed.StringUtils;
import unnamed.TaggedLogger;
import unnamed.ValueHolder;
import unnamed.ViewUtils;
import unnamed.WhatsNewTask;

/**
 * Product details screen.
 * Displays product images, product title, price, description, specifications and shipping info.
 * 'Create it' button leads to product customization flow from this view.
 * 'Shopping cart' button leads to Shopping cart activity.
 */
public class ActivityProductDetailsV2 extends ActivitySideMenu {

	/**
	 * Shared with the loader classes in this package, which log through it.
	 */
	static final TaggedLogger logger = new TaggedLogger(ActivityProductDetailsV2.class);

	/** The scroll view inside the main view that contains price, description etc. */
	private CustomScrollView scrollView;

	/** The view pager that contains all preview images. */
	ViewPager viewPager;

	/** The holder for 'Create it' button. Shown only while the images are scrolled out of view. */
	private LinearLayout createItHolder;

	/**
	 * Product data.
	 */
	Product product;

	/** Product variant data. */
	List<ProductVariant> productVariants;

	/** Urls of the product images of type AppDetails. */
	List<String> imageUrls;

	/** Ship price estimate response used for shipping info. */
	ShipPriceEstimateResponse shipEstimate;

	/** Reference to current batch request. */
	ApiRequestBatch batchRequest;

	/** Flag representing if data for this view has been loaded successfully. */
	boolean dataLoaded;

	/** Displays the price before any coupons or sales. */
	private TextView retailPriceText;

	/** Displays price of product. */
	private TextView priceText;

	/** Displays the vendor logo. */
	private ImageView vendorLogo;

	/** The TextView to display country info. */
	private TextView countryDropDownText;

	/** The LinearLayout holding the country drop down. Clickable if the country can be changed. */
	private LinearLayout countryDropDownLayout;

	/** The preview pager adapter, released in {@link #onStop()}. */
	private ImagePagerAdapter imageAdapter;

	/** The image source passed to the preview adapter and thumbnail task. */
	ImageSource imageLoader;

	/**
	 * Loads product data in a separate thread unless {@link #dataLoaded} is already set. Called from
	 * {@link #onResume()}.
	 */
	private void loadProductDetails() {
		// Repeated resumes do not refetch once data is loaded; clearSearchProducts and onNewIntent
		// clear the flag to force a reload on the next resume.
		if (dataLoaded)
			return;

		// Load country, currency and product data in a separate thread
		ViewUtils.startThread(new ProductDetailsV2Loader(this));
	}

	/**
	 * Collects all product images with type AppDetails and loads them into the view pager.
	 */
	private void populateImagePager() {
		// Rebuilt on every call so images of a previous load do not carry over. Tags are compared
		// case-insensitively, and an image carrying the AppDetails tag twice is added twice.
		imageUrls = new ArrayList<>(5);
		for (ProductImage pi : product.getProductImage()) {
			for (String type : pi.getTypes()) {
				if ("AppDetails".equalsIgnoreCase(type))
					imageUrls.add(pi.getUrl());
			}
		}

		// One click listener serves both adapter kinds; it opens the image preview dialog.
		ProductDetailsV2ImageClickListener listener = new ProductDetailsV2ImageClickListener(this);

		// A non-blank preview url selects the preview adapter, which also needs the product id and
		// image source; otherwise the plain image adapter is used.
		String previewUrl = getPIOConfig().getScreenProductImageUrl();
		if (StringUtils.isNotBlank(previewUrl)) {
			imageAdapter = new ImagePagerAdapter(this, imageUrls, listener, product.getId(), imageLoader, previewUrl);
			viewPager.setAdapter(imageAdapter);
		}
		else {
			ProductImagePagerAdapter adapter = new ProductImagePagerAdapter(this, imageUrls, listener);
			viewPager.setAdapter(adapter);
		}

		// Swipe image listener
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Do nothing
			}

			@Override
			public void onPageSelected(int position) {
				// Sent on every page selection, so swiping across several images sends several
				// events.
				Analytics.sendEvent(ActivityProductDetailsV2.this,
						new AnalyticsEvent("Product Details V2",
								"Product Details - Swipe Image",
								"Product Details - Swipe Image", 0L));
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Do nothing
			}
		});
	}

	/**
	 * Shows price and struck through retail price on screen. The retail price is either taken from the product
	 * or calculated from the discount percent in PIO Config.
	 */
	private void populatePrices() {
		// Nothing to show if price title is turned off in PIO Config
		if (getPIOConfig().isPriceTitleHidden())
			return;

		priceText.setText(product.getPriceInfo().getFormattedPrice());

		// Check if PIO Config defines that retail price is discount percent or static price.
		if (getPIOConfig().getRetailDiscountPercent() == null) {
			if (product.getRetailPrice() != null) {
				retailPriceText.setText(product.getRetailPrice().getFormattedPrice());
				// OR keeps the existing paint flags; this code only ever adds strike-through, so
				// it stays set across repeated calls.
				retailPriceText.setPaintFlags(retailPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				ViewUtils.setVisibleOrGone(true, retailPriceText);
			} else {
				// Without a retail price the view is removed from the layout rather than left
				// blank.
				ViewUtils.setVisibleOrGone(false, retailPriceText);
			}

		} else {

			// Calculate retail price from discount percent
			double notDiscountedPrice = (product.getPriceInfo().getPrice() * 100.0) / (100.0F - getPIOConfig().getRetailDiscountPercent());
			// The retail price is price * 100 / (100 - percent); e.g. 15.00 at 25 percent gives
			// 1500 / 75 = 20.00. The percent must stay below 100 for a finite, positive result.
			String formattedRetailPrice = FormatUtils.formatPrice(product.getPriceInfo().getCurrencyFormat(), notDiscountedPrice);
			retailPriceText.setText(formattedRetailPrice);
			retailPriceText.setPaintFlags(retailPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			ViewUtils.setVisibleOrGone(true, retailPriceText);
		}
	}

	/**
	 * Populates product description and specification views.
	 */
	@SuppressWarnings("ConstantConditions")
	private void populateDescriptionAndSpecs() {
		// Layout to populate with product details (description, specifications etc.)
		LinearLayout productDetailsListView = (LinearLayout) findViewById(R.id.container_product_details);
		productDetailsListView.removeAllViews();
		// Specifications go into the list inside item_details, while the description is a new view
		// appended to container_product_details.
		LinearLayout productSpecsListView = (LinearLayout) findViewById(R.id.item_details)
				.findViewById(R.id.layout_list_items);
		productSpecsListView.removeAllViews();

		// Description view
		View description = inflater.inflate(R.layout.item_product_details_description, productDetailsListView, false);
		LinearLayout descContentList = (LinearLayout) description.findViewById(R.id.layout_content_items);
		TextView descTitle = (TextView) description.findViewById(R.id.textview_content_name);
		descTitle.setTextColor(getResources().getColor(R.color.product_details_header_1));
		descTitle.setText(getString(R.string.description));

		// The count identifies the last Text item, which is the only one shown without a trailing
		// newline.
		int numText = ProductInfo.countWhereContentType(product.getInfo(), "Text");

		// Add description items
		int addTextPosition = 0;
		for (ProductInfo pi : product.getInfo()) {
			if ("Text".equalsIgnoreCase(pi.getContentType())) {
				// Description header view
				View intro = inflater.inflate(R.layout.item_product_details_introduction, descContentList, false);
				// Only the first content entry of each Text item is shown; e.g. with three Text
				// items, the first two end in "\n" and the third does not.
				String toShow = (numText - 1) == addTextPosition ? pi.getContent()[0] : pi.getContent()[0] + "\n";
				((TextView) intro.findViewById(R.id.textview_introduction)).setText(toShow);
				descContentList.addView(intro);

				addTextPosition++;
			}
		}

		// Add description view after items have been populated
		productDetailsListView.addView(description);

		// Add specification views
		for (ProductInfo pi : product.getInfo()) {
			// Each content string of a List item becomes its own row, and all rows share the
			// item's key.
			if ("List".equalsIgnoreCase(pi.getContentType())) {
				// Add all content of list type
				for (String content : pi.getContent()) {
					// A null key leaves the key view as inflated.
					View listItem = inflater.inflate(R.layout.item_product_details_text, productSpecsListView, false);

					// Only show key if it has value
					if (pi.getKey() != null)
						((TextView) listItem.findViewById(R.id.textview_details_key)).setText(pi.getKey());
					((TextView) listItem.findViewById(R.id.textview_details_content)).setText(content);

					productSpecsListView.addView(listItem);
				}
			}

		}
	}

	/**
	 * Gets shipping info from ship estimate response{@link #shipEstimate} and displays it to user.
	 */
	@SuppressWarnings("ConstantConditions")
	private void populateShippingInfo() {
		// Shipping info
		View shippingInfo = findViewById(R.id.item_shipping_info);
		TextView arrivalText = (TextView) shippingInfo.findViewById(R.id.textview_shipping_info_arrival_text_fill);
        StringBuilder days = new StringBuilder();
        // The arrival text is the estimated ship day count, a space, then the localized suffix;
        // e.g. 5 days gives "5 " followed by the suffix.
        days.append(shipEstimate.getEstShipDays())
            .append(" ")
            .append(getResources().getString(R.string.shipping_info_arrival_text));
		arrivalText.setText(days.toString());

		// Without a minimum price the shipping price view keeps its layout text.
		if (shipEstimate.getMinPrice() != null) {
			TextView priceText = (TextView) shippingInfo.findViewById(R.id.textview_shipping_info_price_text_fill);
			priceText.setText(shipEstimate.getMinPrice().getFormattedPrice());
		}
	}

	/**
	 * Update views related to current country info.
	 */
	private void updateCountryDropDown() {
		// Without a country nothing changes and the drop-down keeps its previous text.
		if(getCountry() != null) {
			countryDropDownText.setText(getResources().getString(R.string.shipping_to_drop_down) + " "
										+ getCountry().getName().toUpperCase(Locale.getDefault()));
			// Resource id 0 clears the right-hand drawable, so the arrow appears only when the
			// country can be changed.
			int drawableIcon = getPIOConfig().isChangeableCountry()
								? R.drawable.icon_spinner_arrow_down
								: 0; // No drawable
			countryDropDownText.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableIcon, 0);
		}
	}

	/**
	 * Launches the customization flow for the current product. Products from group L go through
	 * {@link PIOActivity#startPhotoSelection}, possibly after a dialog, type M products are launched to
	 * {@link ActivityProductOptions}. Unsupported products show a toast.
	 */
	private void launchCustomization() {
		// The holder gives the dialog callbacks below a final reference to the intent, which
		// anonymous classes require.
		final ValueHolder<Intent> holder = new ValueHolder<>();
		final int productId = product.getId();

		if (ViewUtils.opensPhotoSelection(productId)) {
			// Product from group L
			holder.value = new Intent();
			holder.value.putExtra("PRODUCT_ID", productId);
			// Uses the first variant, so productVariants must not be empty; the batch loader only
			// sets up the screen when it holds at least one entry.
			holder.value.putExtra("PRODUCT_VARIANT_SKU", productVariants.get(0).getSku());

			// Booklets and magnets show an info dialog first
			if (productId == Constants.ProductIds.minibooksId
					|| productId == Constants.ProductIds.tinybooksId
					|| productId == Constants.ProductIds.metalMagnetsId) {

				// Only show dialog if photo sources are enabled
				boolean showNumPhotosDialog = !getPIOConfig().isPhotosourcesDisabled();

				if (showNumPhotosDialog) {
					String dialogTitle = null;
					String dialogMessage = null;

					if (productId == Constants.ProductIds.minibooksId
							|| productId == Constants.ProductIds.tinybooksId) {
						// Books get a message naming the product and the first variant's maximum
						// image count; magnets get only a title, with a null message.
						dialogMessage = getString(R.string.number_photo_info, product.getName(), productVariants.get(0).getMaxImages());
						dialogTitle = getString(R.string.number_photo_info_pt2);
					} else if (productId == Constants.ProductIds.metalMagnetsId) {
						dialogTitle = getString(R.string.number_photo_magnets);
					}

					DialogUtils.showMessage(this, dialogMessage, dialogTitle, new ResultDialogs.ResultListener() {

						@Override
						public void onDismissed(boolean cancelled) {
							if (cancelled)
								return;

							PIOActivity.startPhotoSelection(ActivityProductDetailsV2.this, holder.value);
						}
					});
				} else {
					PIOActivity.startPhotoSelection(ActivityProductDetailsV2.this, holder.value);
				}

			} else if (ViewUtils.isCoasterType(productId)) {
				final int coastersType = getPIOConfig().getCoastersType();

				// Coaster types 1 and 4 from the config skip the dialog; any other value lets the
				// user pick the type.
				if (coastersType == 1 || coastersType == 4) {
					// Use coasters type from PIO Config
					holder.value.putExtra("PRODUCT_COASTERS_TYPE", coastersType);
					PIOActivity.startPhotoSelection(ActivityProductDetailsV2.this, holder.value);
				} else {
					// Set type from alert dialog
					DialogUtils.showCoastersTypeDialog(this, new CoastersTypeDialog.Listener() {

						@Override
						public void onCoastersTypeSelected(int type) {
							holder.value.putExtra("PRODUCT_COASTERS_TYPE", type);
							PIOActivity.startPhotoSelection(ActivityProductDetailsV2.this, holder.value);
						}
					});
				}

			} else {
				PIOActivity.startPhotoSelection(ActivityProductDetailsV2.this, holder.value);
			}
			// Group L is fully handled above; returning keeps it away from the generic launch
			// below.
			return;

		} else if (ViewUtils.hasProductOptions(productId)) {

			// Type M products use the product options activity
			holder.value = new Intent(ActivityProductDetailsV2.this, ActivityProductOptions.class);
		}

		// The holder stays null for products in neither group, which leads to the toast.
		if (holder.value != null) {


			holder.value.putExtra("PRODUCT_ID", productId);
			PIOActivity.startProductActivity(ActivityProductDetailsV2.this, holder.value);

		} else {
			Toast.makeText(ActivityProductDetailsV2.this.getApplicationContext(), R.string.product_not_supported, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Fills the screen from loaded data; product, productVariants and shipEstimate must already be
	 * set. Called after a successful batch load.
	 */
	protected void setupViews() {
		((TextView) findViewById(R.id.textview_product_name)).setText(product.getName());

		// Vendor logo
		boolean externalVendor = ViewUtils.containsElement(getPIOConfig().getProductsWithSpecialOfferBanner(), ViewUtils.getProductType(product.getId()));
		// The logo is shown only when the product type is listed for the special offer banner.
		ViewUtils.setVisibleOrGone(externalVendor, vendorLogo);

		// Images, country and price
		populateImagePager();
		updateCountryDropDown();
		populatePrices();

		// Description and shipping info
		populateDescriptionAndSpecs();
		populateShippingInfo();

		// A new task thread is started on every call.
		ViewUtils.startThread(new WhatsNewTask(this));

		// Analytics
		Analytics.sendScreen(ActivityProductDetailsV2.this, String.format("Product Details V2 - %s", product.getName()));

	}

	@Override
	protected void clearSearchProducts() {
		super.clearSearchProducts();

		// Cleared so the next onResume loads the data again.
		dataLoaded = false; // To get fresh info
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// When the flow launched from here reports success, this screen also closes and hands
		// RESULT_OK to its own caller.
		if (requestCode == PIOActivity.REQUEST_PRODUCT_FLOW && resultCode == RESULT_OK) {
			// Pass RESULT_OK on
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Applied after super so it affects the closing transition; it mirrors the slide used when
		// opening the cart.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Back button clicked, close this activity.
	 *
	 * @param view
	 *            the back button
	 */
	public void onClickBack(@SuppressWarnings("UnusedParameters") View view) {
		onBackPressed();
	}

	/**
	 * Create it button clicked, proceed to product customization view. Depending on product id
	 * {@link #launchCustomization()} will launch proper activity for selected product.
	 *
	 * @param view
	 *            the 'create it' button
	 */
	public void onClickCreateIt(@SuppressWarnings("UnusedParameters") View view) {
		// Clicks before the product has loaded do nothing.
		if (product != null) {
			// Coming-soon products open an email dialog instead of the customization flow.
			if (!product.isComingSoon()) {
				launchCustomization();
			} else {

				final EmailDialog dialog = new EmailDialog();
				dialog.setListener(new EmailDialog.Listener() {

					@Override
					public void onEmailEntered(String email) {
						// An invalid address keeps the dialog open and shows a toast.
						if (ViewUtils.isValidEmail(email)) {
							ApiClient.notifyWhenAvailable(product.getId(), email);
							dialog.dismiss();
						} else {
							Toast.makeText(ActivityProductDetailsV2.this.getApplicationContext(), R.string.not_valid_mail,
									Toast.LENGTH_SHORT).show();
						}
					}
				});

				dialog.show(getSupportFragmentManager(), ActivityProductDetailsV2.class.getName());
			}
		}
	}

	/**
	 * Moves to shopping cart view and animate transition.
	 *
	 * @param view
	 * 			the cart image
	 */
	@Override
	public void onClickShoppingCart(@SuppressWarnings("UnusedParameters") View view) {
		Intent shoppingCart = new Intent(this, ActivityShoppingCart.class);
		// With CLEAR_TOP and SINGLE_TOP, an existing cart activity in the stack is brought forward
		// and those above it are closed, instead of stacking a new one.
		shoppingCart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		shoppingCart.putExtra("REFERRAL", ActivityProductDetailsV2.class.getName());
		startActivity(shoppingCart);

		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_product_details_v2);

		// Calculate size of view pager depending on screen width
		int width = ViewUtils.getScreenWidth(this);
		// The pager height follows the screen width; e.g. a width of 1400 gives a height of 800.
		int height = (int) (0.5714286F * width);

		// Set view pager size
		viewPager = (ViewPager) findViewById(R.id.viewpager_product_images);
		viewPager.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

		// The hint overlay is shown until the first touch, which is remembered in the app
		// preferences.
		if (!ViewUtils.getAppPreferences(this).getBoolean("PRODUCTS_HINT_OVERLAY_SHOWN", false)) {
			RelativeLayout productsOverlay = (RelativeLayout) findViewById(R.id.relativelayout_products_overlay);
			productsOverlay.setVisibility(View.VISIBLE);
			productsOverlay.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
			productsOverlay.setOnTouchListener(new View.OnTouchListener() {

                @SuppressLint("ClickableViewAccessibility")
                @Override
				public boolean onTouch(View v, MotionEvent event) {
					// commit writes synchronously, so the flag is stored before the overlay is
					// removed.
					ViewUtils.getAppPreferences(ActivityProductDetailsV2.this)
							.edit()
							.putBoolean("PRODUCTS_HINT_OVERLAY_SHOWN", true)
							.commit();

					View overlay = findViewById(R.id.relativelayout_products_overlay);
					overlay.setVisibility(View.GONE);
					overlay.setOnTouchListener(null);
					// Returning false lets the touch continue to the views underneath.
					return false;
				}
			});
		}

		createItHolder = (LinearLayout) findViewById(R.id.linearlayout_button_create_it_holder);
		vendorLogo = (ImageView) findViewById(R.id.imageview_vendor_logo);
		priceText = (TextView) findViewById(R.id.textview_price);
		retailPriceText = (TextView) findViewById(R.id.textview_retail_price);
		scrollView = (CustomScrollView) findViewById(R.id.scroll_view_info);
		countryDropDownLayout = (LinearLayout) findViewById(R.id.layout_country_drop_down);
		countryDropDownText = (TextView) findViewById(R.id.textview_country_drop_down);
		imageLoader = new ImageSource(this);

		scrollView.setScrollViewChangedListener(new CustomScrollView.ScrollViewChangedListener() {
			// The scroll analytics event is sent only once per listener, so once per activity
			// creation.
			boolean scrolled;
			Rect visibleRect = new Rect();

			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				// Check if scrolled for analytics
				if (!scrolled) {
					scrolled = true;
					Analytics.sendEvent(ActivityProductDetailsV2.this,
							new AnalyticsEvent("Product Details V2",
									"Product Details - Scroll Down",
									"Product Details - Scroll Down", 0L));
				}

				// Show the 'Create it' holder only while the view pager is scrolled out of view.
				scrollView.getHitRect(visibleRect);

				// getLocalVisibleRect returns false once the pager is fully scrolled out, which
				// shows the holder; it also overwrites the hit rect filled above.
				boolean hide = !viewPager.getLocalVisibleRect(visibleRect);
				ViewUtils.setVisibleOrGone(hide, createItHolder);
			}
		});

		// Show price if allowed by PIO Config
		boolean showPrice = !getPIOConfig().isPriceTitleHidden();

		// Show drop down if allowed by PIO Config
		boolean supportedCountry = ViewUtils.containsElement(getPIOConfig().getScreensWithCountrySelection(), Screen.PRODUCT_DETAILS);

		if (supportedCountry) {
			// Fills the drop-down if a country is already known; setupViews refreshes it again
			// after loading.
			updateCountryDropDown();
			countryDropDownLayout.setVisibility(View.VISIBLE);
		} else {
			countryDropDownLayout.setVisibility(View.GONE);
		}

        // Clickability is set whether or not the drop-down is visible.
        countryDropDownLayout.setClickable(getPIOConfig().isChangeableCountry());

        ViewUtils.setVisibleOrGone(showPrice, findViewById(R.id.linearlayout_price_holder));

        // Visibility of separators
        if (showPrice && supportedCountry) {
            findViewById(R.id.separator_1).setVisibility(View.VISIBLE);
            findViewById(R.id.separator_2).setVisibility(View.VISIBLE);
        } else if (showPrice ^ supportedCountry) {
            // XOR is true when exactly one of price and country is shown; then only separator_2
            // stays. With neither shown, only separator_1 stays.
            findViewById(R.id.separator_1).setVisibility(View.GONE);
            findViewById(R.id.separator_2).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.separator_1).setVisibility(View.VISIBLE);
            findViewById(R.id.separator_2).setVisibility(View.GONE);
        }

		// Change the vendor logo
		Integer drawable = getPIOConfig().getVendorLogoOnScreen(Screen.PRODUCT_DETAILS);
		// Without a configured logo the layout's default image is kept.
		if (drawable != null) {
			vendorLogo.setImageResource(drawable);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A new intent may name another product, so the next onResume reloads.
		dataLoaded = false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Release if data request is still being performed
		ViewUtils.releaseQuietly(batchRequest);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Loads data and then updates gui
		loadProductDetails();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if(imageAdapter != null) {
			imageAdapter.releaseDrawable();
		}
	}

}

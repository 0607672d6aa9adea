/*
 * Shows the details screen for one product: images, prices, description, specifications and
 * shipping estimate, plus a "Create It" action. onCreate looks up the views and wires a scroll
 * listener that shows a sticky copy of the "Create It" bar once the image pager leaves the screen.
 * Each onResume starts a background loader unless dataLoaded is already set, and populateViews
 * then fills every section from the product, productVariants and shipPriceEstimate fields.
 * clearSearchProducts and onNewIntent reset dataLoaded so the next resume reloads, and onPause
 * hands fetchTask to ViewUtils.releaseQuietly. The "Create It" button either routes to photo
 * selection or product options, or asks for an email when the product is coming soon.
 */
package print.io;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout.LayoutParams;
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

import unnamed.ApiClient;
import unnamed.ApiRequestBatch;
import unnamed.Analytics;
import unnamed.AnalyticsEvent;
import unnamed.ResultDialogs;
import unnamed.CoastersTypeDialog;
import unnamed.DialogUtils;
import unnamed.EmailDialog;
import unnamed.ImagePreviewDialog;
import unnamed.TaggedLogger;
import unnamed.FormatUtils;
import unnamed.ProductImagePagerAdapter;
import unnamed.TextShrinker;
import unnamed.ValueHolder;
import unnamed.ViewUtils;
import unnamed.WhatsNewTask;

public class ActivityProductDetails extends ActivitySideMenu {
	static final TaggedLogger logger = new TaggedLogger(ActivityProductDetails.class);
	/**
	 * A single static span instance, shared by every instance of this screen and applied to the
	 * text of both the static and the sticky price views.
	 */
	private static final StrikethroughSpan strikethroughSpan = new StrikethroughSpan();

	private LinearLayout indicatorContainer;
	private ViewPager imagePager;
	private CustomScrollView scrollView;
	private View createItContainer;

	/**
	 * Passed to ViewUtils.releaseQuietly in onPause.
	 */
	ApiRequestBatch fetchTask;
	/**
	 * Guard checked by loadProductDetails; clearSearchProducts and onNewIntent set it back to
	 * false so that the next onResume fetches again.
	 */
	boolean dataLoaded;
	Product product;
	List<ProductVariant> productVariants;
	ShipPriceEstimateResponse shipPriceEstimate;

	private TextView priceStartingAt, retailPrice;
	private ImageView vendorLogo;
	/**
	 * Stays null when the configuration gives no logo for this screen; populatePrices then never
	 * treats the product as having a special banner.
	 */
	private Integer vendorLogoResId;
	private View createItButton, createItStickyContainer;
	private ImageView stickyVendorLogo;
	private View stickyCreateItButton;
	/**
	 * Makes the scroll analytics event fire at most once per activity instance.
	 */
	private boolean hasScrolled;
	private Animation pulseAnimation;
	private TextView stickyPriceStartingAt;
	private TextView stickyRetailPrice;
	/**
	 * Rebuilt on each populateImagePager call and shared with the image preview dialog, which
	 * receives it as its list of images.
	 */
	private List<String> imageUrls;
	private TextView countryDropDown;
	private LinearLayout countryDropDownLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_details);

		imagePager = (ViewPager) findViewById(R.id.viewpager_product_images);
		int screenWidth = ViewUtils.getScreenWidth(this);
		// The pager is full screen width with a 7:5 aspect ratio; for a width of 1080 the height
		// is 5 × (1080 / 7) ≈ 771.43, truncated to 771.
		imagePager.setLayoutParams(new LayoutParams(screenWidth, (int) (5.0F * (screenWidth / 7.0F))));
		indicatorContainer = (LinearLayout) findViewById(R.id.layout_images_dot_indicators);

		scrollView = (CustomScrollView) findViewById(R.id.scroll_view_info);

		// Get button and views from "Create It" static part and sticky part:
		createItContainer = findViewById(R.id.container_create_it);
		priceStartingAt = (TextView) createItContainer.findViewById(R.id.textview_price_starting_at);
		retailPrice = (TextView) createItContainer.findViewById(R.id.textview_retail_price);
		vendorLogo = (ImageView) createItContainer.findViewById(R.id.imageview_vendor_logo);
		createItButton = createItContainer.findViewById(R.id.button_create_it);

		createItStickyContainer = findViewById(R.id.container_create_it_sticky);
		stickyVendorLogo = (ImageView) createItStickyContainer.findViewById(R.id.imageview_vendor_logo);
		stickyCreateItButton = createItStickyContainer.findViewById(R.id.button_create_it);
		stickyPriceStartingAt = (TextView) createItStickyContainer.findViewById(R.id.textview_price_starting_at);
		stickyRetailPrice = (TextView) createItStickyContainer.findViewById(R.id.textview_retail_price);

		pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse_anim);
		countryDropDownLayout = (LinearLayout) findViewById(R.id.layout_country_drop_down);
		countryDropDown = (TextView) findViewById(R.id.textview_country_drop_down);

		scrollView.setScrollViewChangedListener(new CustomScrollView.ScrollViewChangedListener() {
			// Reused on every scroll event; it is first filled with the scroll view's hit rect,
			// then getLocalVisibleRect overwrites it with the pager's own visible part.
			Rect visibleRect = new Rect();

			@Override public void onScrollChanged(int x, int y, int oldx, int oldy) {
				if (!hasScrolled) {
					hasScrolled = true;
					Analytics.sendEvent(ActivityProductDetails.this, new AnalyticsEvent("Product Details", "Product Details - Scroll Down", "Product Details - Scroll Down", 0L));
				}

				// If the sticky header was visible, but now images are displayed, hide it.
				// If the sticky header was hidden and images are not displayed, show it.
				scrollView.getHitRect(visibleRect);
				// getLocalVisibleRect returns false once no part of the pager is visible, so the
				// sticky bar appears only after the images are fully scrolled away.
				boolean show = !imagePager.getLocalVisibleRect(visibleRect);
				ViewUtils.setVisibleOrGone(show, createItStickyContainer);
			}
		});

		// Show Change Country layout if necessary
		if (ViewUtils.containsElement(getPIOConfig().getScreensWithCountrySelection(), Screen.PRODUCT_DETAILS)) {
			// Writes the label only if a country is already set; populateViews calls it again
			// after the data arrives.
			updateCountryDropDown();
			countryDropDownLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.separator_1).setVisibility(View.VISIBLE);
		} else {
			countryDropDownLayout.setVisibility(View.GONE);
		}

		// Change Country should be clickable only when isChangeableCountry is set to true:
		countryDropDownLayout.setClickable(getPIOConfig().isChangeableCountry());

		// A null logo leaves both logo views with their layout default, and it later also disables
		// the special banner branch in populatePrices.
		vendorLogoResId = getPIOConfig().getVendorLogoOnScreen(Screen.PRODUCT_DETAILS);
		if (vendorLogoResId != null) {
			vendorLogo.setImageResource(vendorLogoResId);
			stickyVendorLogo.setImageResource(vendorLogoResId);
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Stops the pulse animation that scheduleCreateItPulse may have started on both buttons.
		ViewUtils.clearAnimations(createItButton, stickyCreateItButton);
	}

	/** Fetch product details and populate views */
	@Override protected void onResume() {
		super.onResume();
		// Runs on every resume, but loadProductDetails returns at once while dataLoaded is true.
		loadProductDetails();
	}

	private void loadProductDetails() {
		if (dataLoaded) {
			return;
		}

		// The loader runs on its own thread through ViewUtils.startThread and is given this
		// activity.
		ViewUtils.startThread(new ProductDetailsLoader(this));
	}

	/**
	 * This expects product and a non-empty productVariants, which onFinish checks, and also
	 * shipPriceEstimate, which populateShippingInfo reads without a null check.
	 */
	protected void populateViews() {
		((TextView) findViewById(R.id.textview_product_name)).setText(product.getName());
		// Refreshed here as well, because the country may have been set while the product was
		// loading.
		updateCountryDropDown();
		populateImagePager();
		populatePrices();
		populateDescriptionAndSpecs();
		populateShippingInfo();
		scheduleCreateItPulse();
		ViewUtils.startThread(new WhatsNewTask(this));
		// The screen name carries the product name, for example "Product Details - Canvas".
		Analytics.sendScreen(this, String.format("Product Details - %s", product.getName()));
	}

	@Override
	protected void clearSearchProducts() {
		super.clearSearchProducts();
		// Setting the flag back to false makes the next onResume reload the product.
		dataLoaded = false;
	}

	private void populateImagePager() {
		// Old dots are removed first so that repeated population does not stack duplicate
		// indicators.
		indicatorContainer.removeAllViews();

		// The capacity 5 is only an initial size; the list grows as needed.
		imageUrls = new ArrayList<String>(5);
		for (ProductImage image : product.getProductImage()) {
			for (String type : image.getTypes()) {
				// Matching ignores case, and an image is added once for each matching type entry,
				// so an image tagged "AppDetails" twice appears twice.
				if ("AppDetails".equalsIgnoreCase(type)) {
					imageUrls.add(image.getUrl());
				}
			}
		}

		// Display indicators only when there is more than one image
		if (imageUrls.size() > 1) {
			for (int i = 0; i < imageUrls.size(); i++) {
				View dotIndicator = inflater.inflate(R.layout.item_indicator, indicatorContainer, false);
				ImageView imageviewIndicator = (ImageView) dotIndicator.findViewById(R.id.imageview_indicator);
				// The first dot starts selected to match the pager's initial page 0.
				imageviewIndicator.setBackgroundResource(i == 0 ? R.drawable.icon_dot_indicator_selected : R.drawable.icon_dot_indicator_default);
				indicatorContainer.addView(dotIndicator);
			}
		}

		OnClickListener onImageClickListener = new OnClickListener() {
			@Override public void onClick(View v) {
				Analytics.sendEvent(ActivityProductDetails.this, new AnalyticsEvent("Product Details", "Product Details - Show Image Preview", "Product Details - Show Image Preview", 0L));
				// The dialog opens on the page currently shown; choosing an image there moves the
				// pager, which fires onPageSelected and updates the dots.
				ImagePreviewDialog dialog = new ImagePreviewDialog(imageUrls, imagePager.getCurrentItem());
				dialog.setListener(new ImagePreviewDialog.Listener() {
					@Override public void onImageSelected(int index) {
						imagePager.setCurrentItem(index);
					}
				});
				dialog.show(getSupportFragmentManager(), ActivityProductDetails.this.getClass().getName());
			}
		};
		ProductImagePagerAdapter adapter = new ProductImagePagerAdapter(this, imageUrls, onImageClickListener);
		imagePager.setAdapter(adapter);
		imagePager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override public void onPageSelected(int position) {
				Analytics.sendEvent(ActivityProductDetails.this, new AnalyticsEvent("Product Details", "Product Details - Swipe Image", "Product Details - Swipe Image", 0L));
				// Exactly one dot, the one whose index equals the new page, gets the selected
				// drawable; all others are reset to the default drawable.
				for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
					ImageView imageviewIndicator = (ImageView) indicatorContainer.getChildAt(i).findViewById(R.id.imageview_indicator);
					imageviewIndicator.setBackgroundResource(i == position ? R.drawable.icon_dot_indicator_selected
					                                                       : R.drawable.icon_dot_indicator_default);
				}
			}

			@Override public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override public void onPageScrollStateChanged(int arg0) {}
		});
	}

	private void populatePrices() {
		// The configuration can hide the price completely
		if (getPIOConfig().isPriceTitleHidden()) {
			// Returning here leaves the price holders and retail price views as the layout defines
			// them.
			return;
		}

		View containerPriceHolderOriginal = createItContainer.findViewById(R.id.linearlayout_price_holder);
		View containerPriceHolderSticky = createItStickyContainer.findViewById(R.id.linearlayout_price_holder);
		// The static and sticky price holders are always shown together, so both bars stay
		// consistent.
		ViewUtils.setVisibleOrGone(true, containerPriceHolderOriginal, containerPriceHolderSticky);

		// The vendor logo is shown only for products with a special offer banner
		boolean productHaveSpecialBanner = vendorLogoResId != null && ViewUtils.containsElement(getPIOConfig().getProductsWithSpecialOfferBanner(), ViewUtils.getProductType(product.getId()));
		// The banner needs both a configured logo and a product type listed in the configuration's
		// special offer products; the logos are visible exactly when it applies.
		ViewUtils.setVisibleOrGone(productHaveSpecialBanner, vendorLogo, stickyVendorLogo);

		// Retail price: derived from the configured discount percent, otherwise taken from the product
		String actualSmallestPriceFormatted;
		if (getPIOConfig().getRetailDiscountPercent() != null) {
			// Reverses the discount: price × 100 / (100 − percent). For a price of 15 and a 25
			// percent discount this gives 1500 / 75 = 20, formatted with the product's currency
			// format.
			Double costBeforeDiscount = (100.0 * product.getPriceInfo().getPrice()) / (100.0F - getPIOConfig().getRetailDiscountPercent());
			actualSmallestPriceFormatted = FormatUtils.formatPrice(product.getPriceInfo().getCurrencyFormat(), costBeforeDiscount);
		} else {
			// Null when the product has no retail price, which hides the retail line and selects
			// the plain price formats below.
			actualSmallestPriceFormatted = product.getRetailPrice() == null ? null : product.getRetailPrice().getFormattedPrice();
		}

		// The separate retail price line is shown only without the special offer banner
		if (productHaveSpecialBanner) {
			ViewUtils.setVisibleOrGone(false, retailPrice, stickyRetailPrice);
		} else {
			if (actualSmallestPriceFormatted != null) {
				// show the retail price struck through
				retailPrice.setText(getString(R.string.retail_price, actualSmallestPriceFormatted));
				// ORing the flag keeps the paint flags already set and adds the strike-through.
				retailPrice.setPaintFlags(retailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				stickyRetailPrice.setText(getString(R.string.retail_price, actualSmallestPriceFormatted));
				stickyRetailPrice.setPaintFlags(stickyRetailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				ViewUtils.setVisibleOrGone(true, retailPrice, stickyRetailPrice);
			} else {
				ViewUtils.setVisibleOrGone(false, retailPrice, stickyRetailPrice);
			}
		}

		// Choose the price format, with the retail price included when the banner is shown
		if (productHaveSpecialBanner && actualSmallestPriceFormatted != null) {
			// This branch runs only with a banner and a known retail price; otherwise the plain
			// formats in the else branch are used.
			int formatId;
			// Formats are checked in order: priced per item first, then one price shared by all
			// variants, and otherwise a "starting at" text.
			if (ViewUtils.isPricedEach(product.getId())) {
				formatId = R.string.price_retail_each;
			} else if (ProductVariant.haveSamePrice(productVariants)) {
				formatId = R.string.price_retail_;
			} else {
				formatId = R.string.starting_at_retail_;
			}

			// The retail price is the first format argument and the current price the second.
			String puaString = getString(formatId, actualSmallestPriceFormatted, product.getPriceInfo().getFormattedPrice());
			priceStartingAt.setText(puaString, TextView.BufferType.SPANNABLE);
			stickyPriceStartingAt.setText(puaString, TextView.BufferType.SPANNABLE);

			// strike through the retail price part of the text
			int strikethroughStart = puaString.indexOf(actualSmallestPriceFormatted);
			// indexOf finds the first occurrence of the retail text; if the formatted string does
			// not contain it, nothing is struck through.
			if (strikethroughStart != -1) {
				((Spannable) priceStartingAt.getText()).setSpan(strikethroughSpan, strikethroughStart, strikethroughStart + actualSmallestPriceFormatted.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((Spannable) stickyPriceStartingAt.getText()).setSpan(strikethroughSpan, strikethroughStart, strikethroughStart + actualSmallestPriceFormatted.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} else {
			// Covers both products without a banner and banner products without a retail price.
			int formatId;
			if (ViewUtils.isPricedEach(product.getId())) {
				formatId = R.string.price_each;
			} else if (ProductVariant.haveSamePrice(productVariants)) {
				formatId = R.string.price_;
			} else {
				formatId = R.string.starting_at_;
			}
			String str = getString(formatId, product.getPriceInfo().getFormattedPrice());
			priceStartingAt.setText(str);
			stickyPriceStartingAt.setText(str);
		}

		// Fit the price text, then give the sticky price the same text size
		TextShrinker.shrinkToFit(priceStartingAt);
		// The posted runnable runs later on the UI thread and copies the text size, in pixels,
		// that priceStartingAt has at that point, so both bars show the price at the same size.
		priceStartingAt.post(new Runnable() {
			@Override public void run() {
				stickyPriceStartingAt.setEllipsize(null);
				stickyPriceStartingAt.setTextSize(TypedValue.COMPLEX_UNIT_PX, priceStartingAt.getTextSize());
			}
		});
	}

	private void populateDescriptionAndSpecs() {
		LinearLayout allContentContainer = (LinearLayout) findViewById(R.id.container_product_details);
		// The description container and the list container are both cleared so that a reload does
		// not append a second copy.
		allContentContainer.removeAllViews();

		View item_details = findViewById(R.id.item_details);
		LinearLayout listItemsContainer = (LinearLayout) item_details.findViewById(R.id.layout_list_items);
		listItemsContainer.removeAllViews();

		View productDetailsDescription = inflater.inflate(R.layout.item_product_details_description, allContentContainer, false);
		LinearLayout contentItemsContainer = (LinearLayout) productDetailsDescription.findViewById(R.id.layout_content_items);
		TextView textviewContentName = (TextView) productDetailsDescription.findViewById(R.id.textview_content_name);
		textviewContentName.setTextColor(getResources().getColor(R.color.product_details_header_1));
		textviewContentName.setText(getString(R.string.description));
		// The count of "Text" entries lets the loop recognise the last text item.
		int countTextTypes = ProductInfo.countWhereContentType(product.getInfo(), "Text");
		int i = 0;
		for (ProductInfo productInfo : product.getInfo()) {
			if ("Text".equalsIgnoreCase(productInfo.getContentType())) {
				View productDetailsIntroductionItem = inflater.inflate(R.layout.item_product_details_introduction, contentItemsContainer, false);
				TextView textviewIntroduction = (TextView) productDetailsIntroductionItem.findViewById(R.id.textview_introduction);
				String content;
				// The last text item gets no trailing line break
				if ((countTextTypes - 1) == i) {
					content = productInfo.getContent()[0];
				} else {
					content = productInfo.getContent()[0] + "\n";
				}
				textviewIntroduction.setText(content);
				contentItemsContainer.addView(productDetailsIntroductionItem);
				// i counts only "Text" items, so it lines up with countTextTypes even when other
				// content types are interleaved.
				i++;
			}
		}
		allContentContainer.addView(productDetailsDescription);

		// Every content string of a "List" entry becomes its own row, and each of those rows
		// repeats the entry's key.
		for (ProductInfo productInfo : product.getInfo()) {
			if ("List".equalsIgnoreCase(productInfo.getContentType())) {
				for (String content : productInfo.getContent()) {
					View detailsCoasterItem = inflater.inflate(R.layout.item_product_details_text, listItemsContainer, false);
					// A null key leaves the key view with its layout text.
					if (productInfo.getKey() != null) {
						((TextView) detailsCoasterItem.findViewById(R.id.textview_details_key)).setText(productInfo.getKey());
					}
					((TextView) detailsCoasterItem.findViewById(R.id.textview_details_content)).setText(content);

					listItemsContainer.addView(detailsCoasterItem);
				}
			}
		}
	}

	private void populateShippingInfo() {
		View shippingInfoContainer = findViewById(R.id.item_shipping_info);

		((TextView)shippingInfoContainer.findViewById(R.id.textview_shipping_info_arrival_text_fill)).setText(shipPriceEstimate.getEstShipDays() + " " + getResources().getString(R.string.shipping_info_arrival_text));
		// Without a minimum price the price field keeps its layout text; the arrival text is
		// always set.
		if (shipPriceEstimate.getMinPrice() != null) {
			((TextView)shippingInfoContainer.findViewById(R.id.textview_shipping_info_price_text_fill)).setText(shipPriceEstimate.getMinPrice().getFormattedPrice());
		}
	}

	private void scheduleCreateItPulse() {
		ViewUtils.startThread(new Runnable() {
			@Override public void run() {
				try {
					// The five second wait happens on a background thread, so the UI thread is not
					// blocked.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// After an interruption the stack trace is printed and the animation is still
					// scheduled.
					e.printStackTrace();
				}

				runOnUiThread(new Runnable() {
					public void run() {
						// If the screen is no longer resumed after five seconds, the buttons are
						// not animated.
						if (isActivityResumed()) {
							createItButton.startAnimation(pulseAnimation);
							stickyCreateItButton.startAnimation(pulseAnimation);
						}
					}
				});
			}
		});
	}

	private void updateCountryDropDown() {
		// With no country the label keeps whatever text it already has.
		if (getCountry() != null) {
			countryDropDown.setText(getResources().getString(R.string.shipping_to_drop_down) + " " + getCountry().getName().toUpperCase(Locale.getDefault()));
			// The arrow drawable appears only when the country can be changed; 0 means no drawable
			// on that side.
			countryDropDown.setCompoundDrawablesWithIntrinsicBounds(0, 0, getPIOConfig().isChangeableCountry() ? R.drawable.icon_spinner_arrow_down : 0, 0);
		}
	}

	/*
	 * The intent is kept in a holder so that the dialog callbacks can use it.
	 */
	private void launchCustomization() {
		// A holder whose value is still null at the end means the product is not supported and
		// triggers the toast.
		final ValueHolder<Intent> holder = new ValueHolder<Intent>();

		final int productId = product.getId();
		// Photo-selection products always carry the product ID and the first variant's SKU, so
		// productVariants must not be empty here.
		if (ViewUtils.opensPhotoSelection(productId)) {
			holder.value = new Intent();
			holder.value.putExtra("PRODUCT_ID", productId);
			holder.value.putExtra("PRODUCT_VARIANT_SKU", productVariants.get(0).getSku());

			if (productId == Constants.ProductIds.MINIBOOKS || productId == Constants.ProductIds.TINYBOOKS || productId == Constants.ProductIds.METAL_MAGNETS) {
				String title = null;
				String message = null;

				// Do we have Photo sources enabled
				final boolean isPhotoSourcesEnabled = !getPIOConfig().isPhotosourcesDisabled();
				// When photo sources are disabled, no dialog is shown and the code falls through
				// to the immediate start of photo selection below.
				if (isPhotoSourcesEnabled) {
					if (productId == Constants.ProductIds.MINIBOOKS || productId == Constants.ProductIds.TINYBOOKS) {
						message = getString(R.string.number_photo_info, product.getName(), productVariants.get(0).getMaxImages());
						title = getString(R.string.number_photo_info_pt2);
					} else if (productId == Constants.ProductIds.METAL_MAGNETS) {
						// Magnets get only a title; the message stays null.
						title = getString(R.string.number_photo_magnets);
					}

					DialogUtils.showMessage(this, message, title, new ResultDialogs.ResultListener() {
						@Override public void onDismissed(boolean cancelled) {
							// Photo selection starts only when the dialog is closed with OK.
							if (!cancelled) {
								PIOActivity.startPhotoSelection(ActivityProductDetails.this, holder.value);
							}
						}
					});
					// Returning prevents photo selection from also starting immediately; it starts
					// only from the dialog callback.
					return;
				}
			} else if (ViewUtils.isCoasterType(productId)) {
				final int coasterType = getPIOConfig().getCoastersType();
				// Coaster types 1 and 4 go straight to photo selection with the type attached; any
				// other value lets the user pick a type in a dialog first.
				if ((coasterType == 1) || (coasterType == 4)) {
					holder.value.putExtra("PRODUCT_COASTERS_TYPE", coasterType);
					PIOActivity.startPhotoSelection(this, holder.value);
				} else {
					DialogUtils.showCoastersTypeDialog(this, new CoastersTypeDialog.Listener() {
						@Override public void onCoastersTypeSelected(int coastersType) {
							holder.value.putExtra("PRODUCT_COASTERS_TYPE", coastersType);
							PIOActivity.startPhotoSelection(ActivityProductDetails.this, holder.value);
						}
					});
				}

				// This return stops the coaster path from reaching the immediate start below.
				return;
			}
			// If we did not return by this point, we launch immediately
			PIOActivity.startPhotoSelection(this, holder.value);
			return;
		} else if (ViewUtils.hasProductOptions(productId)) {
			// Products with options open the options screen; in that case the product ID is added
			// below.
			holder.value = new Intent(this, ActivityProductOptions.class);
		}

		// If product type is not supported, we toast appropriate message:
		if (holder.value != null) {
			holder.value.putExtra("PRODUCT_ID", productId);
			PIOActivity.startProductActivity(this, holder.value);
		} else {
			Toast.makeText(getApplicationContext(), R.string.product_not_supported, Toast.LENGTH_SHORT).show();
		}
	}

	public void onClickBack(View v) {
		onBackPressed();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
		// The slide-out transition is set after super.onBackPressed, so it applies to leaving this
		// screen.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	public void onClickCreateIt(View view) {
		// Clicks before the product has loaded are ignored.
		if (product != null) {
			if (!product.isComingSoon()) {
				launchCustomization();
			} else {
				final EmailDialog dialog = new EmailDialog();
				dialog.setListener(new EmailDialog.Listener() {
					@Override public void onEmailEntered(String emailValue) {
						// An invalid address shows a toast and keeps the dialog open so that the
						// user can correct it.
						if (ViewUtils.isValidEmail(emailValue)) {
							ApiClient.notifyWhenAvailable(product.getId(), emailValue);
							dialog.dismiss();
						} else {
							Toast.makeText(getApplicationContext(), R.string.not_valid_mail, Toast.LENGTH_SHORT).show();
						}
					}
				});
				dialog.show(getSupportFragmentManager(), ActivityProductDetails.class.getName());
			}
		}
	}

	@Override public void onClickShoppingCart(View view) {
		Intent intent = new Intent(this, ActivityShoppingCart.class);
		// These flags reuse an existing cart screen on the back stack instead of stacking a new
		// one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("REFERRAL", ActivityProductDetails.class.getName());
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The started flow finished with OK, so this screen finishes too:
		if ((requestCode == PIOActivity.REQUEST_PRODUCT_FLOW) && (resultCode == RESULT_OK)) {
			// This screen finishes with RESULT_OK only for the product flow's request code with an OK result.
			setResult(RESULT_OK);
			// Finishing passes the OK result back to whichever screen started this one.
			finish();
		}
	}

	@Override protected void onPause() {
		super.onPause();
		// Releasing fetchTask here, together with dataLoaded, means an unfinished fetch is started
		// again on the next resume.
		ViewUtils.releaseQuietly(fetchTask);
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent is followed by onResume, which then reloads because the flag is now false.
		dataLoaded = false;
	}
}

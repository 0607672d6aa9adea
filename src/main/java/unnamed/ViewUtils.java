/*
 * Stateless static helpers used across the screens, with two pieces of shared state: a typeface
 * cache keyed by asset path and guarded by its own lock, and the compiled email pattern. The
 * product section sorts product ids into groups: list, photobook, coaster, known, and with
 * options. Other code uses these groups to choose a customize screen and the pricing and ordering
 * rules. Most predicates are built from isOneOf over the id constants. getProductType,
 * hasProductOptions and filterSupportedProducts also depend on the current configuration.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import print.io.Constants;
import print.io.PIO;
import print.io.PIOConfig;
import print.io.R;
import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.beans.ProductCategory;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.piopublic.ProductType;

/**
 * Static helpers shared by the screens: views, threads, preferences, bitmaps, collections and the
 * product-type groups that decide which screen a product goes to.
 */
public class ViewUtils {

	private static final TaggedLogger LOG = new TaggedLogger(ViewUtils.class);

	/**
	 * All app preferences go to this single private file.
	 */
	private static final String PREFERENCES_NAME = "PIO_PREFERENCES";

	private static final Pattern EMAIL_PATTERN = Pattern.compile("[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

	/**
	 * Shared across threads; every access is synchronized on the map itself.
	 */
	private static final Map<String, Typeface> TYPEFACES = new HashMap<String, Typeface>();

	// ---------------------------------------------------------------- views

	public static void setVisibleOrGone(boolean visible, View... views) {
		// GONE rather than INVISIBLE, so hidden views also give up their layout space.
		setVisibilityAll(visible ? View.VISIBLE : View.GONE, views);
	}

	public static void setVisibilityAll(int visibility, View... views) {
		if (views == null)
			return;
		// Null entries are skipped, here and in the sibling helpers, so callers can pass views
		// that may not exist in the current layout.
		for (View view : views) {
			if (view != null)
				view.setVisibility(visibility);
		}
	}

	public static void setEnabledAll(boolean enabled, View... views) {
		if (views == null)
			return;
		for (View view : views) {
			if (view != null)
				view.setEnabled(enabled);
		}
	}

	public static void setBackgroundColorAll(int color, View... views) {
		if (views == null)
			return;
		for (View view : views) {
			if (view != null)
				view.setBackgroundColor(color);
		}
	}

	/** Sets a background resource without losing the padding the view had before. */
	public static void setBackgroundResourceKeepPadding(View view, int resId) {
		// The padding is read before setBackgroundResource, because setting a background can
		// replace the view's padding with the drawable's own.
		int left = view.getPaddingLeft();
		int top = view.getPaddingTop();
		int right = view.getPaddingRight();
		int bottom = view.getPaddingBottom();
		view.setBackgroundResource(resId);
		view.setPadding(left, top, right, bottom);
	}

	public static void clearAnimations(View... views) {
		if (views == null)
			return;
		for (View view : views) {
			if (view != null)
				view.clearAnimation();
		}
	}

	public static void fadeIn(Context context, View view) {
		fadeInWithFill(context, view, false, false);
	}

	public static void fadeInWithFill(Context context, View view, boolean fillEnabled, boolean fillAfter) {
		if (view == null)
			return;
		// Made visible first, otherwise a GONE view would animate without ever being seen.
		view.setVisibility(View.VISIBLE);
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
		animation.setFillEnabled(fillEnabled);
		animation.setFillAfter(fillAfter);
		view.startAnimation(animation);
	}

	/** Fades the view out, then hides it (GONE). */
	public static void fadeOut(Context context, final View view) {
		if (view == null)
			return;
		AlphaAnimation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hidden only at the end, so the view keeps its place in the layout while it
				// fades.
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(animation);
	}

	public static void showSoftInput(Context context, View view) {
		if (view == null)
			return;
		// A missing input method service is tolerated.
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideSoftInput(Context context, View... views) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null || views == null)
			return;
		for (View view : views) {
			if (view != null)
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@SuppressWarnings("deprecation")
	public static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		// The deprecated call exists on every API level, whereas removeOnGlobalLayoutListener
		// exists only from API 16.
		view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
	}

	/** True when the raw screen point (x, y) lies inside the view. */
	public static boolean isPointInView(float x, float y, View view) {
		int[] location = new int[2];
		// Compares against screen coordinates, so x and y must be raw, not relative to a view. A
		// view at (100, 200) sized 50x50 contains (149, 249) but not (150, 200), because the right
		// and bottom edges are exclusive.
		view.getLocationOnScreen(location);
		return x >= location[0] && x < location[0] + view.getWidth() && y >= location[1]
				&& y < location[1] + view.getHeight();
	}

	/** Loads the typeface from the assets (cached per path); a blank path or missing file keeps the default. */
	public static void setTypefaceFromAsset(TextView view, String assetPath) {
		// Layout preview (edit mode) is skipped, since asset fonts are not loaded there.
		if (view == null || StringUtils.isEmpty(assetPath) || view.isInEditMode())
			return;
		Typeface typeface;
		// Lookup and creation share one lock, so two threads can't both create the same typeface.
		synchronized (TYPEFACES) {
			typeface = TYPEFACES.get(assetPath);
			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(view.getContext().getAssets(), assetPath);
					TYPEFACES.put(assetPath, typeface);
				} catch (RuntimeException e) {
					LOG.info("Font not found: " + assetPath);
					return;
				}
			}
		}
		view.setTypeface(typeface);
	}

	// ---------------------------------------------------------------- sizes

	public static int dpToPx(Context context, float dp) {
		// Rounded to the nearest pixel: at density 1.5, 10 dp gives 15 px, and 3 dp gives 4.5,
		// which rounds to 5.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	/** Converts a size in pixels to sp. */
	public static float toSp(Context context, float px) {
		// scaledDensity includes the user's font scale; for example, 30 px at scaledDensity 2
		// gives 15 sp.
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}

	/** A design (unscaled) size as shown on screen at the given scale. */
	public static float getScaledArea(float size, float scale) {
		return size * scale;
	}

	/** An on-screen size back in design units: the inverse of getScaledArea. */
	public static float getUnscaledArea(float size, float scale) {
		// A zero scale returns the size unchanged instead of dividing by zero; for example, 150 at
		// scale 1.5 gives 100.
		return scale == 0 ? size : size / scale;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getStatusBarHeight(Context context) {
		return getDimensionByName(context, "status_bar_height");
	}

	public static int getNavigationBarHeight(Context context) {
		return getDimensionByName(context, "navigation_bar_height");
	}

	private static int getDimensionByName(Context context, String name) {
		// Looks the dimension up by name in the platform package; a name the device doesn't define
		// gives 0.
		int resId = context.getResources().getIdentifier(name, "dimen", "android");
		return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
	}

	// ---------------------------------------------------------------- threads and tasks

	public static Thread startThread(Runnable runnable) {
		// A plain thread; the caller keeps the returned reference if it needs to interrupt the
		// thread later.
		Thread thread = new Thread(runnable);
		thread.start();
		return thread;
	}

	public static void interruptThread(Thread thread) {
		if (thread != null)
			thread.interrupt();
	}

	/** Shuts a batch down (its callbacks no longer run); null is ignored. */
	public static void releaseQuietly(ApiRequestBatch batch) {
		if (batch != null) {
			try {
				// Failures are logged, not thrown, so releasing in teardown code never aborts the
				// caller.
				batch.shutdown();
			} catch (RuntimeException e) {
				LOG.info("Batch shutdown failed: " + e);
			}
		}
	}

	/** Cancels a pending request; null is ignored. */
	public static void releaseQuietly(RequestTask task) {
		if (task != null) {
			try {
				task.cancel();
			} catch (RuntimeException e) {
				LOG.info("Request cancel failed: " + e);
			}
		}
	}

	// ---------------------------------------------------------------- bitmaps

	public static void recycleBitmap(Bitmap bitmap) {
		// Guards against recycling a bitmap twice.
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}

	/** Lets go of a loaded bitmap: it is recycled once nothing shows it any more. */
	public static void recycleHeldBitmap(RecyclableBitmapDrawable drawable) {
		if (drawable != null)
			drawable.setHeld(false);
	}

	public static void logMatrix(Matrix matrix, String label) {
		// The matrix is 3x3, read out row by row into nine values.
		float[] values = new float[9];
		matrix.getValues(values);
		AppLog.debug(label + " " + Arrays.toString(values));
	}

	// ---------------------------------------------------------------- misc

	public static SharedPreferences getAppPreferences(Context context) {
		// MODE_PRIVATE: only this app can read the file.
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static String md5Hex(String text) {
		if (text == null)
			return null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// UTF-8 bytes go in, and each of the 16 digest bytes becomes two lower-case hex
			// digits, high nibble first. The & 0xF drops sign extension, so byte 0xA3 gives "a"
			// then "3".
			byte[] hash = digest.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			// Checked exceptions, such as a missing algorithm or an unsupported charset, are
			// rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public static String toIdentityString(Object object) {
		if (object == null)
			return "null";
		// Same shape as the default Object.toString, but uses identityHashCode, so an overridden
		// hashCode doesn't change the result.
		return object.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(object));
	}

	/** A copy made by writing the object to a Parcel and reading it back through its CREATOR. */
	@SuppressWarnings("unchecked")
	public static <T extends Parcelable> T copyParcelable(T object) {
		if (object == null)
			return null;
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeParcelable(object, 0);
			// Rewound to the start before reading back; the object's own class loader lets
			// readParcelable find its CREATOR.
			parcel.setDataPosition(0);
			return (T) parcel.readParcelable(object.getClass().getClassLoader());
		} finally {
			// The parcel is recycled even if reading fails.
			parcel.recycle();
		}
	}

	public static boolean isValidEmail(CharSequence email) {
		// Surrounding spaces are trimmed first, and matches() requires the whole text to fit the
		// pattern.
		return email != null && EMAIL_PATTERN.matcher(email.toString().trim()).matches();
	}

	public static void clearInstagramCookies(Context context) {
		CookieManager cookieManager = CookieManager.getInstance();
		String[] urls = { "https://instagram.com", "https://www.instagram.com", "https://api.instagram.com" };
		for (String url : urls) {
			String cookies = cookieManager.getCookie(url);
			// For a host with no cookies, getCookie gives null; otherwise it gives "a=1; b=2"
			// style text.
			if (cookies == null)
				continue;
			for (String cookie : cookies.split(";")) {
				String name = cookie.split("=")[0].trim();
				// Each named cookie is overwritten with an empty value and an expiry in the past,
				// which removes it.
				cookieManager.setCookie(url, name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
			}
		}
	}

	// ---------------------------------------------------------------- collections

	public static boolean isEmptyOrNull(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return !isEmptyOrNull(collection);
	}

	public static <T> boolean containsElement(Collection<T> collection, T element) {
		// A null collection contains nothing.
		return collection != null && collection.contains(element);
	}

	/** Index of the element by identity (==), -1 when absent. */
	public static int indexOfIdentity(Object[] array, Object element) {
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				// Compares by identity, not equals: two equal but distinct objects don't match.
				if (array[i] == element)
					return i;
			}
		}
		return -1;
	}

	public static void removeBlankEntries(List<String> list) {
		if (list == null)
			return;
		for (Iterator<String> it = list.iterator(); it.hasNext();) {
			// Removing through the iterator lets entries go during iteration without a
			// ConcurrentModificationException.
			if (StringUtils.isBlank(it.next()))
				it.remove();
		}
	}

	// ---------------------------------------------------------------- products

	/**
	 * Products the SDK can make, without the coming-soon ones when hideComingSoon is set. When the
	 * host's available products name fewer than all product types, only products of those types.
	 */
	public static List<Product> filterSupportedProducts(List<Product> products, boolean hideComingSoon) {
		List<Product> result = new ArrayList<Product>();
		if (products == null)
			return result;
		List<ProductType> available = PIO.getConfig().getAvailableProducts();
		// limited is true when the configured list lacks at least one product type; with the full
		// list, nothing is filtered by type.
		boolean limited = !available.containsAll(Arrays.asList(ProductType.values()));
		for (Product product : products) {
			// Three filters, in order: supported by the SDK, allowed by the configuration, and not
			// hidden as coming soon.
			if (!isSupportedProduct(product.getId()))
				continue;
			if (limited && !available.contains(getProductType(product.getId())))
				continue;
			if (hideComingSoon && product.isComingSoon())
				continue;
			result.add(product);
		}
		return result;
	}

	/** The categories of the products, each once, in the order met. */
	public static List<ProductCategory> collectCategories(List<Product> products) {
		// Keyed by category id, the LinkedHashMap keeps first-seen order and drops later entries
		// with the same id, even when they are different objects.
		Map<Integer, ProductCategory> categories = new LinkedHashMap<Integer, ProductCategory>();
		if (products != null) {
			for (Product product : products) {
				if (product.getCategories() == null)
					continue;
				for (ProductCategory category : product.getCategories()) {
					if (!categories.containsKey(category.getId()))
						categories.put(category.getId(), category);
				}
			}
		}
		return new ArrayList<ProductCategory>(categories.values());
	}

	/** A copy with the featured products first; the order within each part is kept. */
	public static List<Product> sortFeaturedFirst(List<Product> products) {
		List<Product> featured = new ArrayList<Product>();
		List<Product> others = new ArrayList<Product>();
		if (products != null) {
			for (Product product : products) {
				if (product.isFeatured())
					featured.add(product);
				else
					others.add(product);
			}
		}
		// The featured list becomes the result, so the returned list is always new and the input
		// is left untouched.
		featured.addAll(others);
		return featured;
	}

	/** The ProductType with this id (live or test id, after the config's live flags), or null. */
	public static ProductType getProductType(int productId) {
		PIOConfig config = PIO.getConfig();
		// Either live flag selects live ids; with no config, test ids are used.
		boolean live = config != null && (config.isLiveApplication() || config.isLiveTestingApplication());
		// The first matching type wins; an id that no type uses gives null.
		for (ProductType type : ProductType.values()) {
			if (type.getId(live) == productId)
				return type;
		}
		return null;
	}

	/**
	 * The customization for a new product: built from the build option named first in
	 * optionNames (the first option without names); further names replace the matching pages with
	 * the same page of their option. A last name "" (the back side's solid background) leaves that
	 * page out: the back is the background colour. Coasters of type 1 (one design on all 4) keep
	 * the first space only; the cart sets its quantity to 4.
	 */
	public static CustomizeProduct createCustomizeProduct(int productId, ProductVariant variant,
			List<ProductBuildOption> buildOptions, List<String> optionNames, int coastersType) {
		if (isEmptyOrNull(buildOptions))
			return null;
		// No names, or a first name that isn't found, falls back to the first build option.
		ProductBuildOption first = findBuildOption(buildOptions, isEmptyOrNull(optionNames) ? null : optionNames.get(0));
		CustomizeProduct customizeProduct = new CustomizeProduct(first);
		if (optionNames != null) {
			// Only as many pages as both the names and the spaces allow; for example, 3 names over
			// a 2-space option handle pages 0 and 1.
			int pages = Math.min(optionNames.size(), customizeProduct.getSpaces().size());
			for (int i = 1; i < pages; i++) {
				ProductBuildOption option = findBuildOption(buildOptions, optionNames.get(i));
				// The same option as the first already has its page in place.
				if (option != first) {
					CustomizeProduct other = new CustomizeProduct(option);
					// When the other option has fewer than i + 1 spaces, page i is left as it was.
					if (i < other.getSpaces().size())
						customizeProduct.getSpaces().set(i, other.getSpaces().get(i));
				}
			}
			// For example, with names ["Front", ""] and 2 spaces: unless an option is named "",
			// the lookup falls back to the first option, and this removal then leaves a single
			// space.
			if (pages > 1 && "".equals(optionNames.get(pages - 1)))
				customizeProduct.getSpaces().remove(pages - 1);
		}
		// Type 1 applies only to coaster products; any other value keeps all spaces.
		if (isCoasterType(productId) && coastersType == 1)
			customizeProduct.setSingleSpace(customizeProduct.getSpaces().get(0));
		return customizeProduct;
	}

	private static ProductBuildOption findBuildOption(List<ProductBuildOption> buildOptions, String name) {
		if (name != null) {
			for (ProductBuildOption option : buildOptions) {
				if (name.equals(option.getName()))
					return option;
			}
		}
		// An unmatched or null name gives the first option, so buildOptions must not be empty;
		// createCustomizeProduct checks that first.
		return buildOptions.get(0);
	}

	/** The background colour a new design starts with: white where a background can be chosen, else -2 (none). */
	public static int getVariantColor(int productId, ProductVariant variant) {
		// 0xFFFFFFFF is opaque white as an ARGB int.
		return supportsBackgroundOption(productId) ? 0xFFFFFFFF : -2;
	}

	/** The question asked before going to the back side (null: the product has no back side to fill). */
	public static String getBackSideMessage(Context context, int productId) {
		if (isPillowType(productId))
			return context.getString(R.string.copy_front_to_back);
		return null;
	}

	/** Products the customize screens know as such (single or multi page, ActivityCustomizeProduct). */
	public static boolean isKnownProductType(int productId) {
		return isOneOf(productId, Constants.ProductIds.canvasWrapsId, Constants.ProductIds.framedPrintsId,
				Constants.ProductIds.acrylicPrintsId, Constants.ProductIds.acrylicBlocksId, Constants.ProductIds.metalPrintsId,
				Constants.ProductIds.phoneCasesId, Constants.ProductIds.tabletCasesId, Constants.ProductIds.throwPillowsId,
				Constants.ProductIds.wovenBlanketsId, Constants.ProductIds.fleeceBlanketsId, Constants.ProductIds.showerCurtainsId,
				Constants.ProductIds.mousepadsId, Constants.ProductIds.wallCalendarsId,
				Constants.ProductIds.everythingBagsId, Constants.ProductIds.dogBedsId, Constants.ProductIds.canvasPostersId,
				Constants.ProductIds.artPostersId, Constants.ProductIds.wallClingsId, Constants.ProductIds.canvasMinisId,
				Constants.ProductIds.toteBagsId, Constants.ProductIds.duvetCoversId, Constants.ProductIds.framedCanvasId,
				Constants.ProductIds.gicleeArtPrintsId, Constants.ProductIds.postersId, Constants.ProductIds.mementosId);
	}

	/** Products customized as a list, one row per photo with its quantity (ActivityCustomizeList). */
	public static boolean isLegacyType(int productId) {
		return isOneOf(productId, Constants.ProductIds.printsId, Constants.ProductIds.alternatePrintsId,
				Constants.ProductIds.metalMagnetsId, Constants.ProductIds.thickPrintsId, Constants.ProductIds.magnetgramId,
				Constants.ProductIds.openQuantityProductId, Constants.ProductIds.professionalPrintsId);
	}

	/** Books and flat cards (front and back), customized page by page (ActivityCustomizePhotobook). */
	public static boolean isPhotobookType(int productId) {
		return isOneOf(productId, Constants.ProductIds.minibooksId, Constants.ProductIds.tinybooksId,
				Constants.ProductIds.layflatPhotobooksId, Constants.ProductIds.flatCardsId);
	}

	public static boolean isCoasterType(int productId) {
		return isOneOf(productId, Constants.ProductIds.coastersId, Constants.ProductIds.stoneCoastersId);
	}

	public static boolean isPillowType(int productId) {
		return productId == Constants.ProductIds.throwPillowsId;
	}

	public static boolean isSupportedProduct(int productId) {
		// An id outside every group and without a ProductType is dropped by
		// filterSupportedProducts.
		return isKnownProductType(productId) || isLegacyType(productId) || isPhotobookType(productId)
				|| isCoasterType(productId) || hasProductOptions(productId);
	}

	/** Products with option steps (a ProductType) other than those that open photo selection first: they open ActivityProductOptions first. */
	public static boolean hasProductOptions(int productId) {
		// Follows the config's live flags through getProductType. An id in the excluded list never
		// opens the options screen, even when a ProductType has it.
		return getProductType(productId) != null && !isOneOf(productId, Constants.ProductIds.metalMagnetsId,
				Constants.ProductIds.minibooksId, Constants.ProductIds.coastersId, Constants.ProductIds.mousepadsId,
				Constants.ProductIds.toteBagsId);
	}

	/** Products without option steps that go straight to photo selection. */
	public static boolean opensPhotoSelection(int productId) {
		// For example, coastersId opens photo selection even when a ProductType has that id,
		// because hasProductOptions excludes it.
		return !hasProductOptions(productId) && (isKnownProductType(productId) || isLegacyType(productId)
				|| isPhotobookType(productId) || isCoasterType(productId));
	}

	/** Priced per piece ("each"): the list products. */
	public static boolean isPricedEach(int productId) {
		return isLegacyType(productId);
	}

	/** Ordered with one order item per space (per photo): the list products. */
	public static boolean isOrderedPerSpace(int productId) {
		return isLegacyType(productId);
	}

	/** Products whose cart quantity comes from the customize list and isn't edited in the cart. */
	public static boolean isTypeInGroupN(int productId) {
		return isLegacyType(productId);
	}

	/** Products whose designs get a text layer over the photo area when they have none. */
	public static boolean isStandardType(int productId) {
		return productId == Constants.ProductIds.flatCardsId;
	}

	/** The layout panel (other build options) is offered in the customize screens. */
	public static boolean supportsProductOptions(int productId) {
		return isKnownProductType(productId) || isPhotobookType(productId) || isCoasterType(productId);
	}

	/** Products with a background colour chosen in ActivityOptionBackground. */
	public static boolean supportsBackgroundOption(int productId) {
		return isOneOf(productId, Constants.ProductIds.wovenBlanketsId, Constants.ProductIds.fleeceBlanketsId,
				Constants.ProductIds.showerCurtainsId, Constants.ProductIds.throwPillowsId, Constants.ProductIds.tabletCasesId,
				Constants.ProductIds.phoneCasesId, Constants.ProductIds.acrylicBlocksId);
	}

	/** The final print image is converted to JPEG, except for cases, which keep their transparent cut-outs. */
	public static boolean shouldConvertToJpeg(int productId) {
		// Every id except the two case ids converts.
		return !isOneOf(productId, Constants.ProductIds.phoneCasesId, Constants.ProductIds.tabletCasesId);
	}

	private static boolean isOneOf(int productId, int... ids) {
		// A linear scan over the given ids; an empty list gives false.
		for (int id : ids) {
			if (id == productId)
				return true;
		}
		return false;
	}
}

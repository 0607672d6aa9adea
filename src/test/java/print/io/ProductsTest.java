/*
 * Robolectric tests that drive the SDK's product screens as a shopper would, in both screen
 * versions. Before each test a fresh host activity is built and the server started. After each
 * test the static config and cart are cleared, so no test sees another's state. A test either
 * starts the SDK's home screen from a config with a given screen version, or opens a details
 * screen straight from a product id. After every click it calls settle or waitFor so the main
 * looper runs while background loads finish. It then checks views, the model objects screens
 * attach as view tags, adapters, or the intent the screen recorded as started.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static print.io.SdkTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import print.io.beans.Product;
import print.io.beans.ProductCategory;
import print.io.piopublic.ProductType;
import print.io.piopublic.ScreenVersion;

import unnamed.CoastersTypeDialog;
import unnamed.EmailDialog;
import unnamed.ImagePreviewDialog;
import unnamed.ResultDialogs;

/**
 * Browsing products and product details in both screen versions, driven as a shopper would:
 * categories and featured products, search, a product's details and "Create it".
 */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

	/** Catalogue products: a photo product, an option product and a coming-soon one. */
	private static final int MOUSEPADS = 23;
	/**
	 * Product ids, passed as the "PRODUCT_ID" extra when a details screen is opened and compared
	 * with the same extra on the intents those screens start.
	 */
	private static final int CANVAS_WRAPS = 12;
	private static final int TOTE_BAGS = 32;
	/**
	 * Minibooks and coasters show a dialog before photo selection; see
	 * createItAsksFirstForBooksAndCoasters.
	 */
	private static final int MINIBOOKS = 7;
	private static final int COASTERS = 10;

	/**
	 * Rebuilt before each test; PIO.start launches from it, and its shadow records the intents it
	 * starts.
	 */
	private Activity host;

	@Before
	public void setUp() throws Exception {
		// startHost clears the statics itself too, so a test never depends on the previous
		// tearDown having run.
		host = startHost();
	}

	@After
	public void tearDown() throws Exception {
		// Resets PIO's static config and the in-memory cart and cancels the cart upload, as a
		// killed process would.
		clearStatics();
	}

	/**
	 * The returned home screen's class follows the version: callers cast to ActivityProducts for
	 * V_1 and ActivityProductsV2 for V_2. SdkTestSupport.startSdk has already waited until country
	 * and currency are known.
	 */
	private ActivitySideMenu startSdk(ScreenVersion version) throws Exception {
		PIOConfig config = hostConfig();
		config.setScreenVersion(version);
		return SdkTestSupport.startSdk(host, config);
	}

	/** The views under the group (depth first) whose tag is of the given type. */
	private static <T> List<T> tagsOf(View view, Class<T> type, List<T> found) {
		// The view's own tag is checked before its children's, so results come in pre-order; null
		// tags fail isInstance and are skipped. The same list is returned so callers can add to it
		// across calls.
		if (type.isInstance(view.getTag())) {
			found.add(type.cast(view.getTag()));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				tagsOf(group.getChildAt(i), type, found);
			}
		}
		return found;
	}

	/**
	 * Depth-first; returns the first view whose tag equals the given one, or null. The tag must be
	 * non-null, since equals is called on it.
	 */
	private static View viewWithTag(View view, Object tag) {
		if (tag.equals(view.getTag())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = viewWithTag(group.getChildAt(i), tag);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Keeps the adapter's order. Each item must be a Product or a ProductCategory; anything else
	 * fails the cast.
	 */
	private static List<String> namesOf(ListAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			names.add(item instanceof Product ? ((Product) item).getName() : ((ProductCategory) item).getName());
		}
		return names;
	}

	/**
	 * Matches by category id, not by object identity, so any category copy with the same id
	 * counts.
	 */
	private static boolean inCategory(Product product, int categoryId) {
		for (ProductCategory category : product.getCategories()) {
			if (category.getId() == categoryId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * setText fires the screen's text watchers; settle then lets the filtering finish before a
	 * test reads the adapter.
	 */
	private static void type(EditText edit, String text) throws Exception {
		edit.setText(text);
		settle();
	}

	@Test
	public void productsV1ListsCategoriesAndFeaturedProducts() throws Exception {
		final ActivityProducts products = (ActivityProducts) startSdk(ScreenVersion.V_1);
		final LinearLayout categoriesLayout = (LinearLayout) products.findViewById(R.id.layout_categories);
		// Categories arrive from a background load, so the test polls until the layout has
		// children and then settles for the rest.
		waitFor("categories shown", new Callable<Boolean>() {
			public Boolean call() {
				return categoriesLayout.getChildCount() > 0;
			}
		});
		settle();

		List<ProductCategory> categories = tagsOf(categoriesLayout, ProductCategory.class, new ArrayList<ProductCategory>());
		assertTrue(categories.size() > 1);
		// The country drop-down shows the default country.
		assertTrue(((TextView) products.findViewById(R.id.textview_country_drop_down)).getText().toString().contains("UNITED STATES"));

		// The featured pager pages through the featured products (plus a padding page at each end).
		ViewPager featured = (ViewPager) products.findViewById(R.id.viewpager_featured_products);
		List<Product> featuredShown = new ArrayList<Product>();
		// Pages 1 through count-2 are visited, so an adapter of 5 pages gives pages 1, 2 and 3.
		// Each page is set without a smooth scroll. Tags from every page the pager holds are
		// collected into one list, so a product may be added more than once; the check only needs
		// each to be featured.
		for (int i = 1; i < featured.getAdapter().getCount() - 1; i++) {
			featured.setCurrentItem(i, false);
			settle();
			tagsOf(featured, Product.class, featuredShown);
		}
		assertTrue(featuredShown.size() > 0);
		for (Product product : featuredShown) {
			assertTrue(product.getName(), product.isFeatured());
		}

		// A category card opens the category's products.
		ProductCategory category = categories.get(0);
		// Clicks the card carrying the category as its tag.
		viewWithTag(categoriesLayout, category).performClick();
		settle();
		assertEquals(category.getName(), ((TextView) products.findViewById(R.id.textview_screen_title)).getText().toString());
		List<Product> shown = tagsOf(products.findViewById(R.id.layout_products), Product.class, new ArrayList<Product>());
		assertTrue(shown.size() > 0);
		for (Product product : shown) {
			assertTrue(product.getName(), inCategory(product, category.getId()));
		}

		// A product card opens the product details screen of the configured version.
		viewWithTag(products.findViewById(R.id.layout_products), shown.get(0)).performClick();
		// nextStarted only reads the intent the shadow recorded; no details screen is actually
		// built.
		Intent details = nextStarted(products);
		assertEquals(ActivityProductDetails.class.getName(), details.getComponent().getClassName());
		// The default of -1 makes a missing extra fail the comparison.
		assertEquals(shown.get(0).getId(), details.getIntExtra("PRODUCT_ID", -1));
	}

	@Test
	public void searchV1FindsProductsByPartOfTheirName() throws Exception {
		final ActivityProducts products = (ActivityProducts) startSdk(ScreenVersion.V_1);
		waitFor("categories shown", new Callable<Boolean>() {
			public Boolean call() {
				return ((LinearLayout) products.findViewById(R.id.layout_categories)).getChildCount() > 0;
			}
		});
		// Tapping the bottom bar's search shows the search list before anything is typed.
		products.findViewById(R.id.textview_bottom_bar_search).performClick();
		settle();
		ListView list = (ListView) products.findViewById(R.id.listview_search);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertTrue(namesOf(list.getAdapter()).contains(products.getString(R.string.all)));

		EditText search = (EditText) products.findViewById(R.id.edittext_search);
		type(search, "wrap");
		// "wrap" is only part of a name, and only Canvas Wraps in the catalogue contains it.
		assertEquals("[Canvas Wraps]", namesOf(list.getAdapter()).toString());

		type(search, "no such thing");
		// Text matching no name leaves the adapter empty.
		assertEquals(0, list.getAdapter().getCount());
	}

	/**
	 * These overloads take the place of SdkTestSupport's static ones inside this class. They start
	 * the SDK first, so PIO's static config is set before the details screen is built.
	 */
	private <T extends ActivitySideMenu> T openDetails(Class<T> screen, int productId) throws Exception {
		return openDetailsController(screen, productId).get();
	}

	private <T extends ActivitySideMenu> ActivityController<T> openDetailsController(Class<T> screen, int productId) throws Exception {
		// PIO.start sets the static config and asks the host to open the home screen. The loop
		// after it drains the host's recorded intents, so that screen is never built.
		PIO.start(host, hostConfig());
		// The home screen PIO.start asked for is not opened here.
		while (shadowOf(host).getNextStartedActivity() != null) {
		}
		return SdkTestSupport.openDetailsController(screen, productId);
	}

	/**
	 * priceViewId differs by version: V1 shows textview_price_starting_at and V2 textview_price.
	 * Prices are checked only for a "$", and the arrival text must end with the
	 * shipping_info_arrival_text string.
	 */
	private static void assertDetailsShown(ActivitySideMenu details, String name, int priceViewId) {
		assertEquals(name, ((TextView) details.findViewById(R.id.textview_product_name)).getText().toString());
		assertTrue(((ViewPager) details.findViewById(R.id.viewpager_product_images)).getAdapter().getCount() > 0);
		assertTrue(((TextView) details.findViewById(priceViewId)).getText().toString().contains("$"));
		assertTrue(((LinearLayout) details.findViewById(R.id.layout_list_items)).getChildCount() > 0);
		assertTrue(((LinearLayout) details.findViewById(R.id.layout_content_items)).getChildCount() > 0);
		String arrival = ((TextView) details.findViewById(R.id.textview_shipping_info_arrival_text_fill)).getText().toString();
		assertTrue(arrival, arrival.endsWith(details.getString(R.string.shipping_info_arrival_text)));
		assertTrue(((TextView) details.findViewById(R.id.textview_shipping_info_price_text_fill)).getText().toString().contains("$"));
	}

	@Test
	public void detailsV1ShowTheProduct() throws Exception {
		// The controller is kept so the screen can be recreated below.
		ActivityController<ActivityProductDetails> controller = openDetailsController(ActivityProductDetails.class, CANVAS_WRAPS);
		assertDetailsShown(controller.get(), "Canvas Wraps", R.id.textview_price_starting_at);

		// A tap on the image opens the preview; a recreated screen shows it again with its images.
		ViewPager images = (ViewPager) controller.get().findViewById(R.id.viewpager_product_images);
		// Clicks the first page view the pager holds.
		images.getChildAt(0).performClick();
		dialog(controller.get(), ImagePreviewDialog.class);
		// recreate destroys and rebuilds the activity. The preview dialog must come back through
		// the fragment manager with a view of its own.
		controller.recreate();
		settle();
		ImagePreviewDialog preview = dialog(controller.get(), ImagePreviewDialog.class);
		ViewPager previewPages = (ViewPager) preview.getView().findViewById(R.id.viewpager_image_preview);
		// images still points at the pager of the screen before recreation. The restored preview
		// must have as many pages as that pager had.
		assertEquals(images.getAdapter().getCount(), previewPages.getAdapter().getCount());
	}

	@Test
	public void createItV1OpensPhotosOptionsOrTheEmailDialog() throws Exception {
		// A photo product goes straight to photo selection. The intent carries its id and the SKU
		// of the screen's first product variant.
		ActivityProductDetails photo = openDetails(ActivityProductDetails.class, MOUSEPADS);
		photo.findViewById(R.id.button_create_it).performClick();
		Intent selection = nextStarted(photo);
		assertEquals(ActivitySelectPhotos.class.getName(), selection.getComponent().getClassName());
		assertEquals(MOUSEPADS, selection.getIntExtra("PRODUCT_ID", -1));
		assertEquals(photo.productVariants.get(0).getSku(), selection.getStringExtra("PRODUCT_VARIANT_SKU"));

		// An options product opens the options screen with only its id checked.
		ActivityProductDetails options = openDetails(ActivityProductDetails.class, CANVAS_WRAPS);
		options.findViewById(R.id.button_create_it).performClick();
		Intent optionsIntent = nextStarted(options);
		assertEquals(ActivityProductOptions.class.getName(), optionsIntent.getComponent().getClassName());
		assertEquals(CANVAS_WRAPS, optionsIntent.getIntExtra("PRODUCT_ID", -1));

		// A coming-soon product starts no screen; it shows the email dialog, tagged with the
		// details screen's class name.
		ActivityProductDetails comingSoon = openDetails(ActivityProductDetails.class, TOTE_BAGS);
		comingSoon.findViewById(R.id.button_create_it).performClick();
		settle();
		assertEmailDialogSignsUp(comingSoon, ActivityProductDetails.class.getName());
	}

	@Test
	public void createItAsksFirstForBooksAndCoasters() throws Exception {
		// A book first tells how many photos it holds; OK goes on to photo selection.
		ActivityProductDetails book = openDetails(ActivityProductDetails.class, MINIBOOKS);
		book.findViewById(R.id.button_create_it).performClick();
		settle();
		// The book's info dialog is tagged "PIO_DIALOG"; assertNull proves nothing was started
		// before OK.
		Fragment info = book.getSupportFragmentManager().findFragmentByTag("PIO_DIALOG");
		assertTrue(info instanceof ResultDialogs);
		assertNull(shadowOf(book).getNextStartedActivity());
		info.getView().findViewById(R.id.button_ok).performClick();
		Intent selection = nextStarted(book);
		assertEquals(ActivitySelectPhotos.class.getName(), selection.getComponent().getClassName());
		assertEquals(MINIBOOKS, selection.getIntExtra("PRODUCT_ID", -1));

		// Coasters first ask for one photo on all or a photo each (V2 asks the same).
		ActivityProductDetailsV2 coasters = openDetails(ActivityProductDetailsV2.class, COASTERS);
		coasters.findViewById(R.id.button_create_it).performClick();
		settle();
		Fragment type = coasters.getSupportFragmentManager().findFragmentByTag("PIO_DIALOG");
		assertTrue(type instanceof CoastersTypeDialog);
		type.getView().findViewById(R.id.button_coasters_type_different_photos).performClick();
		selection = nextStarted(coasters);
		assertEquals(ActivitySelectPhotos.class.getName(), selection.getComponent().getClassName());
		// The chosen coasters type travels as the "PRODUCT_COASTERS_TYPE" extra; the test expects
		// 4 for different photos.
		assertEquals(4, selection.getIntExtra("PRODUCT_COASTERS_TYPE", -1));
	}

	/**
	 * Types an address, taps notify and polls until the server lists a subscription keyed as
	 * "<product id>:<email>". The key is fixed to TOTE_BAGS, so the helper fits only that product.
	 */
	private static void assertEmailDialogSignsUp(ActivitySideMenu details, String tag) throws Exception {
		Fragment dialog = details.getSupportFragmentManager().findFragmentByTag(tag);
		assertTrue(dialog instanceof EmailDialog);
		((EditText) dialog.getView().findViewById(R.id.edittext_email)).setText("shopper@example.com");
		dialog.getView().findViewById(R.id.button_notify_me).performClick();
		waitFor("email signed up", new Callable<Boolean>() {
			public Boolean call() {
				return standin.ApiServer.getCurrent().getComingSoonSubscriptions().contains(TOTE_BAGS + ":shopper@example.com");
			}
		});
	}

	/** Waits until the products screen V2 shows its products, in the list (featured) or the grid (all). */
	private static void waitForProductsV2(final ActivityProductsV2 products) throws Exception {
		final ListView list = (ListView) products.findViewById(R.id.listview_product);
		final GridView grid = (GridView) products.findViewById(R.id.gridview_product);
		waitFor("products shown", new Callable<Boolean>() {
			public Boolean call() {
				// Either the list or the grid may be the one shown first; the null check covers an
				// adapter that is not set until products load.
				return (list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() > 0)
						|| (grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
			}
		});
		settle();
	}

	@Test
	public void productsV2ListsFeaturedAllAndByCategory() throws Exception {
		final ActivityProductsV2 products = (ActivityProductsV2) startSdk(ScreenVersion.V_2);
		ListView list = (ListView) products.findViewById(R.id.listview_product);
		GridView grid = (GridView) products.findViewById(R.id.gridview_product);
		waitForProductsV2(products);

		// The toggle switches between the featured list and the grid of all products.
		if (list.getVisibility() != View.VISIBLE) {
			products.findViewById(R.id.imageview_toggle_featured_all_products).performClick();
			settle();
		}
		assertEquals(View.VISIBLE, list.getVisibility());

		// Featured mode lists every product, the featured ones first.
		ListAdapter featured = list.getAdapter();
		// Only the first row is checked as featured; count is kept so the grid of all products can
		// be compared with it.
		assertTrue(((Product) featured.getItem(0)).isFeatured());
		int count = featured.getCount();

		products.findViewById(R.id.imageview_toggle_featured_all_products).performClick();
		settle();
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(count, grid.getAdapter().getCount());

		// A category from the drop-down narrows the grid to that category.
		products.findViewById(R.id.relativelayout_product_categories_filter).performClick();
		settle();
		LinearLayout menu = (LinearLayout) products.findViewById(R.id.drop_down_menu);
		View entry = null;
		// Takes the first drop-down entry whose Integer tag is not 9. Its tag then serves as the
		// category id that every grid item must belong to.
		for (int i = 0; i < menu.getChildCount(); i++) {
			if ((Integer) menu.getChildAt(i).getTag() != 9) {
				entry = menu.getChildAt(i);
				break;
			}
		}
		assertNotNull(entry);
		int categoryId = (Integer) entry.getTag();
		entry.performClick();
		settle();
		assertTrue(grid.getAdapter().getCount() > 0);
		// Strictly fewer items than all products proves the filter narrowed the grid.
		assertTrue(grid.getAdapter().getCount() < count);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			assertTrue(inCategory((Product) grid.getAdapter().getItem(i), categoryId));
		}

		// A product opens the product details screen of version 2.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent details = nextStarted(products);
		assertEquals(ActivityProductDetailsV2.class.getName(), details.getComponent().getClassName());
		assertEquals(((Product) grid.getAdapter().getItem(0)).getId(), details.getIntExtra("PRODUCT_ID", -1));
	}

	@Test
	public void hostsAvailableProductsLimitTheList() throws Exception {
		PIOConfig config = hostConfig();
		config.setScreenVersion(ScreenVersion.V_2);
		// Only these three product types may appear, whichever mode the screen opens in.
		config.setAvailableProducts(Arrays.asList(ProductType.CANVAS_WRAPS, ProductType.POSTERS, ProductType.PHONE_CASES));
		ActivityProductsV2 products = (ActivityProductsV2) SdkTestSupport.startSdk(host, config);
		waitForProductsV2(products);
		View list = products.findViewById(R.id.listview_product);
		// Reads whichever of the list and grid is visible.
		AbsListView shown = (AbsListView) (list.getVisibility() == View.VISIBLE ? list : products.findViewById(R.id.gridview_product));
		List<String> names = namesOf(shown.getAdapter());
		// Sorted because only the set of names is asserted, not their order.
		Collections.sort(names);
		assertEquals("[Canvas Wraps, Phone Cases, Posters]", names.toString());
	}

	@Test
	public void searchV2FindsProductsByPartOfTheirName() throws Exception {
		final ActivityProductsV2 products = (ActivityProductsV2) startSdk(ScreenVersion.V_2);
		ListView list = (ListView) products.findViewById(R.id.listview_product);
		waitForProductsV2(products);
		// In V2 the search icon reveals the edit text, and results replace the rows of
		// listview_product.
		products.findViewById(R.id.imageview_search).performClick();
		settle();
		EditText search = (EditText) products.findViewById(R.id.edittext_search);
		assertEquals(View.VISIBLE, search.getVisibility());

		type(search, "wrap");
		assertEquals("[Canvas Wraps]", namesOf(list.getAdapter()).toString());

		type(search, "no such thing");
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void detailsV2ShowTheProduct() throws Exception {
		// Uses the same checks as V1, with the V2 price view.
		ActivityProductDetailsV2 details = openDetails(ActivityProductDetailsV2.class, CANVAS_WRAPS);
		assertDetailsShown(details, "Canvas Wraps", R.id.textview_price);
	}

	@Test
	public void createItV2OpensPhotosOptionsOrTheEmailDialog() throws Exception {
		// Same three flows as V1, with V2 screens. The email dialog here is tagged with the V2
		// class name.
		ActivityProductDetailsV2 photo = openDetails(ActivityProductDetailsV2.class, MOUSEPADS);
		photo.findViewById(R.id.button_create_it).performClick();
		Intent selection = nextStarted(photo);
		assertEquals(ActivitySelectPhotos.class.getName(), selection.getComponent().getClassName());
		assertEquals(MOUSEPADS, selection.getIntExtra("PRODUCT_ID", -1));
		assertEquals(photo.productVariants.get(0).getSku(), selection.getStringExtra("PRODUCT_VARIANT_SKU"));

		ActivityProductDetailsV2 options = openDetails(ActivityProductDetailsV2.class, CANVAS_WRAPS);
		options.findViewById(R.id.button_create_it).performClick();
		Intent optionsIntent = nextStarted(options);
		assertEquals(ActivityProductOptions.class.getName(), optionsIntent.getComponent().getClassName());
		assertEquals(CANVAS_WRAPS, optionsIntent.getIntExtra("PRODUCT_ID", -1));

		ActivityProductDetailsV2 comingSoon = openDetails(ActivityProductDetailsV2.class, TOTE_BAGS);
		comingSoon.findViewById(R.id.button_create_it).performClick();
		settle();
		assertEmailDialogSignsUp(comingSoon, ActivityProductDetailsV2.class.getName());
	}
}

/*
 * Drives ActivityProductOptions under Robolectric by walking its view tree the way a shopper taps
 * through it. Each test opens the screen for a product id and looks at the last child of
 * R.id.linearlayout_steps. There it finds clickable views by the type of their tag (Option rows
 * for choices, String tags read as variant SKUs, Integer tags for layouts), clicks them, and calls
 * settle so background loading finishes before the next look. setUp starts the host and PIO first,
 * and tearDown clears the statics so each test begins like a fresh process. Each walk ends with
 * the Intent the screen started for ActivitySelectPhotos, which is checked against the variants
 * the screen loaded.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static print.io.SdkTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductVariant;

/**
 * The product options screen for each family of step providers, driven as a shopper would: each
 * choice narrows the variants, the last one leaves one SKU, the layout step follows and finishing
 * opens photo selection with the SKU and the layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductOptionsTest {

	/**
	 * The host app's activity from startHost; it is the context of the options Intent and the
	 * activity on which PIO.start records its first launch.
	 */
	private Activity host;

	@Before
	public void setUp() throws Exception {
		host = startHost();
		// PIO.start gets the config from hostConfig, so the SDK's requests go to the ApiServer
		// started just before.
		PIO.start(host, hostConfig());
		// the home screen PIO opened
		shadowOf(host).getNextStartedActivity();
	}

	@After
	public void tearDown() throws Exception {
		// Runs after every test so the PIO config and the cart kept in static fields do not carry
		// into the next test in the same JVM.
		clearStatics();
	}

	/**
	 * Opens the options screen through Robolectric's full start and returns only once the first
	 * step is in the steps layout. If it never appears, waitFor fails the test with "not reached:
	 * steps shown". The extra settle lets that step's own loading finish.
	 */
	private ActivityProductOptions openOptions(int productId) throws Exception {
		Intent intent = new Intent(host, ActivityProductOptions.class);
		intent.putExtra("PRODUCT_ID", productId);
		final ActivityProductOptions options = open(intent);
		waitFor("steps shown", new Callable<Boolean>() {
			public Boolean call() {
				return steps(options).getChildCount() > 0;
			}
		});
		settle();
		return options;
	}

	private static LinearLayout steps(Activity options) {
		return (LinearLayout) options.findViewById(R.id.linearlayout_steps);
	}

	/** The last step shown. */
	private static View lastStep(Activity options) {
		LinearLayout steps = steps(options);
		// Steps are appended to the LinearLayout, so the last child is the one awaiting a choice;
		// openOptions waits for at least one child, so the index is never -1 for a screen it
		// opened.
		return steps.getChildAt(steps.getChildCount() - 1);
	}

	/**
	 * Collects, depth first and in child order, the views whose tag is an instance of type and
	 * that have a click listener, so only things a shopper could tap are returned. A null tag
	 * never matches because isInstance(null) is false. The same list is filled through the
	 * recursion and returned.
	 */
	private static <T> List<View> viewsTagged(View view, Class<T> type, List<View> found) {
		if (type.isInstance(view.getTag()) && view.hasOnClickListeners()) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				viewsTagged(group.getChildAt(i), type, found);
			}
		}
		return found;
	}

	/**
	 * Depth-first search that returns the first view of the class, the root included, or null when
	 * there is none; the provider walk relies on that null to tell which kind of step it is on.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The values the last step offers (option rows). */
	private static List<String> offered(Activity options) {
		List<String> values = new ArrayList<String>();
		for (View view : viewsTagged(lastStep(options), Option.class, new ArrayList<View>())) {
			values.add(((Option) view.getTag()).getValue());
		}
		return values;
	}

	/**
	 * Clicks the first option row whose Option value equals the text, then settles. If none
	 * matches, the AssertionError lists what the last step does offer, so a failure shows the real
	 * choices.
	 */
	private static void choose(Activity options, String value) throws Exception {
		for (View view : viewsTagged(lastStep(options), Option.class, new ArrayList<View>())) {
			if (((Option) view.getTag()).getValue().equals(value)) {
				view.performClick();
				settle();
				return;
			}
		}
		throw new AssertionError(value + " is not offered: " + offered(options));
	}

	/**
	 * Builds the adapter's view for the position and reports it as clicked, with the adapter's own
	 * item id, so the click works even when the list was never laid out and has no row views.
	 */
	private static void clickItem(AdapterView<?> list, int position) throws Exception {
		View item = list.getAdapter().getView(position, null, list);
		list.performItemClick(item, position, list.getAdapter().getItemId(position));
		settle();
	}

	/** OK on an info dialog, if one is open (e.g. the photo count of a set). */
	private static void pressOk(ActivityProductOptions options) throws Exception {
		android.support.v4.app.Fragment dialog = options.getSupportFragmentManager().findFragmentByTag("PIO_DIALOG");
		// Each link is checked because the fragment may be absent, not yet inflated, or a dialog
		// without an OK button; in all these cases nothing is pressed.
		if (dialog != null && dialog.getView() != null && dialog.getView().findViewById(R.id.button_ok) != null) {
			dialog.getView().findViewById(R.id.button_ok).performClick();
			settle();
		}
	}

	/**
	 * Takes the next Intent the screen started (failing if there is none) and requires it to
	 * target ActivitySelectPhotos.
	 */
	private Intent photoSelection(Activity options) {
		Intent intent = nextStarted(options);
		assertEquals(ActivitySelectPhotos.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Looks the SKU up among the variants the screen loaded; the SKU is the assertion message, so
	 * a missing variant names itself.
	 */
	private static ProductVariant variant(ActivityProductOptions options, String sku) {
		ProductVariant variant = ProductVariant.findBySku(options.getVariants(), sku);
		assertNotNull(sku, variant);
		return variant;
	}

	private static String valueOf(ProductVariant variant, String name) {
		// Used to check that the SKU sent on carries the option values that were chosen.
		return Option.findByName(variant.getOptions(), name).getValue();
	}

	/** Horizontal steps and a size list (prints): choices narrow what follows. */
	@Test
	public void printsNarrowTheVariantsToOneSku() throws Exception {
		ActivityProductOptions options = openOptions(Constants.ProductIds.printsId);
		// Horizontal steps stack in the same LinearLayout: one at first, two once the shape is
		// chosen.
		assertEquals(1, steps(options).getChildCount());
		assertTrue(offered(options).contains("Square"));
		assertTrue(offered(options).contains("Rectangle"));

		choose(options, "Rectangle");
		assertEquals(2, steps(options).getChildCount());
		choose(options, "Glossy");

		// The size step is a page of its own, listing only sizes with a variant: no square size and
		// no 5x7 glossy print.
		assertEquals(1, steps(options).getChildCount());
		ListView sizes = find(lastStep(options), ListView.class);
		List<String> sizeNames = new ArrayList<String>();
		// Sizes are read from the adapter, not from row views, so every size counts even though
		// the list was not laid out.
		for (int i = 0; i < sizes.getAdapter().getCount(); i++) {
			sizeNames.add(((Option) sizes.getAdapter().getItem(i)).getValue());
		}
		assertFalse(sizeNames.toString(), sizeNames.contains("4x4 in"));
		assertFalse(sizeNames.toString(), sizeNames.contains("5x7 in"));
		assertTrue(sizeNames.toString(), sizeNames.contains("4x6 in"));
		// indexOf gives the adapter position of "4x6 in", which clickItem needs.
		clickItem(sizes, sizeNames.indexOf("4x6 in"));

		// The layout step follows; picking a layout opens photo selection.
		GridView layouts = find(lastStep(options), GridView.class);
		assertNotNull("no layout step", layouts);
		// Position 1 rather than 0 is clicked, so the later check against getBuildOptions().get(1)
		// proves the chosen layout, not a default, reaches the intent.
		clickItem(layouts, 1);
		Intent intent = photoSelection(options);
		assertEquals(Constants.ProductIds.printsId, intent.getIntExtra("PRODUCT_ID", -1));
		// The SKU from the intent is resolved back to its variant so its Shape, Paper Finish and
		// Size can be compared with the three choices.
		ProductVariant chosen = variant(options, intent.getStringExtra("PRODUCT_VARIANT_SKU"));
		assertEquals("Rectangle", valueOf(chosen, "Shape"));
		assertEquals("Glossy", valueOf(chosen, "Paper Finish"));
		assertEquals("4x6 in", valueOf(chosen, "Size"));
		assertEquals("PRT-4x6-Glossy", chosen.getSku());
		assertEquals(options.getBuildOptions().get(1).getName(), intent.getStringArrayListExtra("PRODUCT_BUILD_OPTION_NAMES").get(0));

		// Back goes to the previous page with its choices.
		options.onBackPressed();
		settle();
		// The size page's ListView is the last step again and the screen is still open, so back
		// stepped one page instead of closing the screen.
		assertNotNull(find(lastStep(options), ListView.class));
		assertFalse(options.isFinishing());
	}

	/** Throw pillows: fabric, then type x size sections, then front and back layouts (or a solid back). */
	@Test
	public void throwPillowPicksTypeSizeAndBothSides() throws Exception {
		ActivityProductOptions options = openOptions(Constants.ProductIds.throwPillowsId);
		choose(options, "Cotton");

		// Sections list the sizes per type with a variant: Cotton with insert has no 20x20.
		List<View> items = viewsTagged(lastStep(options), String.class, new ArrayList<View>());
		// Each clickable String-tagged view is read as a variant SKU; every one must resolve to a
		// variant whose Fabric is Cotton, and exactly three are expected.
		List<String> skus = new ArrayList<String>();
		for (View item : items) {
			skus.add((String) item.getTag());
			assertEquals("Cotton", valueOf(variant(options, (String) item.getTag()), "Fabric"));
		}
		assertEquals(skus.toString(), 3, skus.size());
		// The second entry is kept so the final check proves the clicked item's SKU, not the first
		// one, is what photo selection receives.
		String sku = skus.get(1);
		items.get(1).performClick();
		settle();

		// Front layout, then back layout (with a plain background entry).
		List<View> front = viewsTagged(lastStep(options), Integer.class, new ArrayList<View>());
		// The front step offers one Integer-tagged view per build option and the back step one
		// more (the plain background); choosing the front alone must not start any screen.
		assertEquals(options.getBuildOptions().size(), front.size());
		front.get(0).performClick();
		settle();
		List<View> back = viewsTagged(lastStep(options), Integer.class, new ArrayList<View>());
		assertEquals(options.getBuildOptions().size() + 1, back.size());
		assertNull(shadowOf(options).getNextStartedActivity());
		back.get(0).performClick();
		settle();

		Intent intent = photoSelection(options);
		assertEquals(sku, intent.getStringExtra("PRODUCT_VARIANT_SKU"));
		ArrayList<String> names = intent.getStringArrayListExtra("PRODUCT_BUILD_OPTION_NAMES");
		// Names are sent front first, then back; the plain back is sent as an empty name.
		assertEquals(2, names.size());
		assertEquals(options.getBuildOptions().get(0).getName(), names.get(0));
		assertEquals("", names.get(1));

		// A solid back takes no photo: photo selection asks for the front's one photo.
		final ActivitySelectPhotos selection = open(intent);
		// The count label is waited on because photo selection fills it after its own loading;
		// with the solid back only the front's one photo is required.
		waitFor("photo count", new Callable<Boolean>() {
			public Boolean call() {
				return text(selection, R.id.textview_pic_num).startsWith("0/");
			}
		});
		assertEquals("0/1 Image", text(selection, R.id.textview_pic_num));
	}

	/**
	 * Every product type with steps: the first offered value of each step until photo selection
	 * opens with a SKU that has every chosen value.
	 */
	@Test
	public void everyProviderLeadsToOneSkuAndALayout() throws Exception {
		// Every ProductType is walked in the same test, reopening the options screen each time for
		// the id from getId(false).
		for (print.io.piopublic.ProductType type : print.io.piopublic.ProductType.values()) {
			ActivityProductOptions options = openOptions(type.getId(false));
			List<String> chosen = new ArrayList<String>();
			Intent intent = null;
			// Each pass handles one step, up to 12, and stops once any screen has been started.
			// Option rows are preferred, then SKU views, then layout views, then a list's first
			// item, then a grid's first item; a step with none of these clicks nothing. Only
			// option rows and list items add a value to chosen.
			for (int step = 0; step < 12 && intent == null; step++) {
				View last = lastStep(options);
				List<View> optionViews = viewsTagged(last, Option.class, new ArrayList<View>());
				List<View> skuViews = viewsTagged(last, String.class, new ArrayList<View>());
				List<View> layoutViews = viewsTagged(last, Integer.class, new ArrayList<View>());
				ListView list = find(last, ListView.class);
				GridView grid = find(last, GridView.class);
				if (!optionViews.isEmpty()) {
					chosen.add(((Option) optionViews.get(0).getTag()).getValue());
					optionViews.get(0).performClick();
				} else if (!skuViews.isEmpty()) {
					skuViews.get(0).performClick();
				} else if (!layoutViews.isEmpty()) {
					layoutViews.get(0).performClick();
				} else if (list != null) {
					chosen.add(((Option) list.getAdapter().getItem(0)).getValue());
					clickItem(list, 0);
				} else if (grid != null) {
					clickItem(grid, 0);
				}
				settle();
				// Called after every step so an info dialog cannot hold up the walk; with none
				// open it does nothing.
				pressOk(options);
				// getNextStartedActivity consumes the intent, so it is kept here; any started
				// screen ends the loop.
				intent = shadowOf(options).getNextStartedActivity();
			}
			assertNotNull(type + " did not reach photo selection", intent);
			ProductVariant variant = variant(options, intent.getStringExtra("PRODUCT_VARIANT_SKU"));
			List<String> values = new ArrayList<String>();
			for (Option option : variant.getOptions()) {
				values.add(option.getValue());
			}
			// containsAll, not equality: the variant may have options the walk never chose, but
			// every chosen value must be among them.
			assertTrue(type + ": " + chosen + " not in " + values, values.containsAll(chosen));
			assertFalse(type.toString(), intent.getStringArrayListExtra("PRODUCT_BUILD_OPTION_NAMES").isEmpty());
		}
	}

	/** A finished purchase closes the options screen with OK, as the details screen does. */
	@Test
	public void finishedPurchasePassesBack() throws Exception {
		ActivityProductOptions options = openOptions(Constants.ProductIds.dogBedsId);
		// onActivityResult is called directly with RESULT_OK and no data; the screen must then be
		// finishing, with RESULT_OK set for whoever opened it.
		options.onActivityResult(49153, Activity.RESULT_OK, null);
		assertTrue(options.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
	}
}

/*
 * Runs a step-by-step product options screen. Once country is loaded, a background batch fetches
 * the product, its variants and its build options, and showSteps then builds option steps through
 * StepFactory and adds them one at a time as each step is answered. Choices are kept per option
 * step in stepSelections until the last option step reports a SKU through setTitle. Each layout
 * step after that adds one build option name to selectedValues. Steps call back through the
 * StepHost methods, which read and trim the parallel steps, stepViews and stepSelections lists,
 * and onComplete passes the SKU and names to photo selection.
 */
package print.io;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import print.io.beans.Product;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ProductBuildOptionsResponse;
import print.io.beans.response.ProductVariantsResponse;
import print.io.beans.response.ProductsResponse;
import print.io.piopublic.LayoutStepStrategy;

import unnamed.Analytics;
import unnamed.ApiClient;
import unnamed.ApiRequestBatch;
import unnamed.DialogUtils;
import unnamed.OptionStep;
import unnamed.ProductSteps;
import unnamed.ResponseCallback;
import unnamed.StepFactory;
import unnamed.StepHost;
import unnamed.TaggedLogger;
import unnamed.ViewUtils;

/**
 * The product options screen: shows the option steps of the product's type one after the other,
 * narrowing the variants with each choice until one SKU is left, then the layout steps, and opens
 * photo selection with the chosen SKU and layouts.
 */
public class ActivityProductOptions extends ActivitySideMenu implements StepHost {
	private static final TaggedLogger logger = new TaggedLogger(ActivityProductOptions.class);

	private ViewGroup container;
	private ScrollView scrollView;
	private LinearLayout stepsLayout;
	private TextView titleText;

	/**
	 * The batch in flight; it is released on pause and at the start of each load, so only one is
	 * held at a time.
	 */
	ApiRequestBatch fetchTask;
	/**
	 * Set only when a batch brings everything, so a load that failed or was cut off by onPause
	 * runs again on the next onResume.
	 */
	boolean dataLoaded;
	int productId;
	Product product;
	List<ProductVariant> productVariants;
	List<ProductBuildOption> buildOptions;
	private List<ProductOption> productOptions;

	private ProductSteps productSteps;
	/**
	 * Option steps take indexes 0 to optionStepCount-1 and layout steps follow, so layout page p
	 * sits at index optionStepCount+p; layoutStepCount is 0 when layouts are hidden.
	 */
	private int optionStepCount;
	private int layoutStepCount;
	/** The steps shown so far, option steps first, with their views and selections. */
	private List<OptionStep> steps = new ArrayList<OptionStep>();
	/**
	 * stepViews matches steps index for index, while stepSelections has an entry only for option
	 * steps.
	 */
	private List<View> stepViews = new ArrayList<View>();
	private List<List<Option>> stepSelections = new ArrayList<List<Option>>();
	/**
	 * One build option name per answered layout page, in page order, so its size is the number of
	 * layout pages answered.
	 */
	private ArrayList<String> selectedValues = new ArrayList<String>();
	/**
	 * Null until the last option step reports it, and cleared again on every new option choice.
	 */
	private String sku;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_options);

		container = (ViewGroup) findViewById(R.id.layout_step_container);
		scrollView = (ScrollView) findViewById(R.id.scrollview_steps);
		stepsLayout = (LinearLayout) findViewById(R.id.linearlayout_steps);
		titleText = (TextView) findViewById(R.id.textview_screen_title);

		// A missing extra reads as -1; finish does not stop onCreate, but the isFinishing check in
		// onResume keeps the load from starting.
		productId = getIntent().getIntExtra("PRODUCT_ID", -1);
		if (productId == -1) {
			logger.error("Product ID must be defined for this activity.");
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.sendScreen(this, "Product Options");
		// The dataLoaded check stops a return to this screen from calling showSteps again and
		// wiping the choices made.
		if (!dataLoaded && !isFinishing()) {
			ViewUtils.startThread(new Runnable() {
				@Override
				public void run() {
					loadData();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// If the batch had not finished, dataLoaded stays false, so onResume fetches again.
		ViewUtils.releaseQuietly(fetchTask);
	}

	/**
	 * Runs off the UI thread: country first (the steps show values by country), then product,
	 * variants and build options in one batch.
	 */
	void loadData() {
		acquire();
		ViewUtils.releaseQuietly(fetchTask);
		if (!loadCountryAndCurrency()) {
			release();
			if (isActivityResumed()) {
				DialogUtils.showErrorDialog(this);
			}
			return;
		}

		fetchTask = new ApiRequestBatch(this) {
			@Override
			public void onFinish() {
				// Variants must be non-empty, but an empty build option list passes; only null
				// fails, and an empty list just hides the layout steps.
				if (product == null || ViewUtils.isEmptyOrNull(productVariants) || buildOptions == null) {
					logger.error("Something was not fetched by batch API call.");
					DialogUtils.showErrorDialog(ActivityProductOptions.this);
					return;
				}
				dataLoaded = true;
				showSteps();
			}

			@Override
			public void onCancel() {
				finish();
			}
		};

		ApiClient.getAllProducts(fetchTask, this, new ResponseCallback<ProductsResponse>() {
			@Override
			public void onResponse(ProductsResponse response) {
				// An unknown id leaves product null, which onFinish reports.
				product = Product.findById(response.getProducts(), productId);
			}
		});
		ApiClient.getProductVariants(productId, fetchTask, this, new ResponseCallback<ProductVariantsResponse>() {
			@Override
			public void onResponse(ProductVariantsResponse response) {
				productVariants = response.getProductVariants();
			}
		});
		ApiClient.getProductBuildOptions(productId, fetchTask, this, new ResponseCallback<ProductBuildOptionsResponse>() {
			@Override
			public void onResponse(ProductBuildOptionsResponse response) {
				buildOptions = response.getProductBuildOptions();
			}
		});

		// All three requests are attached before start, so onFinish sees all of their results.
		fetchTask.start();
		release();
	}

	/**
	 * Builds the steps of the product's type and shows the first one.
	 */
	void showSteps() {
		titleText.setText(product.getName());
		productOptions = ProductOption.fromVariants(productVariants);

		// All step state is reset, so a second successful load starts over from an empty screen.
		steps.clear();
		stepViews.clear();
		stepSelections.clear();
		selectedValues.clear();
		stepsLayout.removeAllViews();
		sku = null;

		productSteps = StepFactory.createSteps(ViewUtils.getProductType(productId), this);
		optionStepCount = productSteps.getStepCount();
		// Without layouts to choose from (or when the config hides the step) photo selection follows
		// the SKU.
		boolean hideLayouts = getPIOConfig().getLayoutStepStrategy() == LayoutStepStrategy.HIDE || buildOptions.isEmpty();
		// Example: with the HIDE strategy or no build options, layoutStepCount is 0, getStepCount
		// equals optionStepCount, and the SKU leads straight to onComplete.
		layoutStepCount = hideLayouts ? 0 : productSteps.getPageCount();

		// With no option steps, setTitle uses the first variant; it calls showNextStep(-1), which
		// shows index 0 as layout page 0, or completes at once when there are no layout steps.
		if (optionStepCount == 0) {
			// Nothing to choose: the first variant is the product.
			setTitle(productVariants.get(0).getSku());
		} else {
			showStep(0);
		}
	}

	/**
	 * Adds the step at the index below the shown ones; a step of another group starts a new page.
	 */
	private void showStep(int index) {
		// Indexes past the option steps map to a layout page; for example, with 3 option steps,
		// index 4 is page 1.
		OptionStep step = index < optionStepCount
				? productSteps.getStep(index)
				: productSteps.createReviewStep(index - optionStepCount);
		if (step == null) {
			logger.error("No step for index " + index);
			return;
		}
		// The old page's views are only detached; stepViews keeps them so onBackPressed can put
		// them back.
		if (index > 0 && productSteps.getStepGroup(index) != productSteps.getStepGroup(index - 1)) {
			stepsLayout.removeAllViews();
		}

		steps.add(step);
		// Layout steps get no selection entry; their answers go to selectedValues.
		if (index < optionStepCount) {
			stepSelections.add(new ArrayList<Option>());
		}
		final View view = step.createView(stepsLayout);
		stepViews.add(view);
		stepsLayout.addView(view);
		step.onShown(true);

		// The scroll is posted so it runs after the layout pass; before that, view.getTop does not
		// yet hold the new view's position.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.smoothScrollTo(0, view.getTop());
			}
		});
	}

	/**
	 * Drops the steps after the index with their choices.
	 */
	private void removeStepsAfter(int index) {
		// The loop walks backward, so removing entries never shifts the indexes still to visit.
		for (int i = steps.size() - 1; i > index; i--) {
			stepsLayout.removeView(stepViews.get(i));
			steps.remove(i);
			stepViews.remove(i);
			// This guard is needed because layout steps past the option steps have no entry in
			// stepSelections.
			if (i < stepSelections.size()) {
				stepSelections.remove(i);
			}
		}
		// Keeps one name per layout step up to the index. With 3 option steps, index 4 keeps 2
		// names, and index 2 or lower keeps none because of the max with 0.
		int layoutIndex = index - optionStepCount;
		while (selectedValues.size() > Math.max(layoutIndex + 1, 0)) {
			selectedValues.remove(selectedValues.size() - 1);
		}
	}

	/**
	 * The first index of the page (the run of steps with the same group) that holds the index.
	 */
	private int getPageStart(int index) {
		int group = productSteps.getStepGroup(index);
		// A page is a run of adjacent steps with the same group; for example, with groups 0,0,1,1
		// index 3 gives 2.
		while (index > 0 && productSteps.getStepGroup(index - 1) == group) {
			index--;
		}
		return index;
	}

	/**
	 * Goes on after the step at the index: the next step, or photo selection after the last.
	 */
	private void showNextStep(int index) {
		// With 3 option steps and 2 layout steps, index 3 shows step 4 and index 4 calls
		// onComplete.
		if (index + 1 < optionStepCount + layoutStepCount) {
			showStep(index + 1);
		} else {
			onComplete();
		}
	}

	@Override
	public void onBackPressed() {
		// With groups 0,0,1,1 and four steps shown, first is 2: steps 2 and 3 are dropped with
		// their choices and views 0 and 1 are put back. On the first page, or with nothing shown,
		// the activity handles back normally.
		int first = steps.isEmpty() ? 0 : getPageStart(steps.size() - 1);
		if (first > 0) {
			// Back to the previous page: its views come back with their choices.
			removeStepsAfter(first - 1);
			stepsLayout.removeAllViews();
			for (int i = getPageStart(first - 1); i < first; i++) {
				stepsLayout.addView(stepViews.get(i));
			}
			return;
		}
		super.onBackPressed();
	}

	public void onClickBack(View view) {
		onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The purchase was finished: this screen finishes too.
		if (requestCode == PIOActivity.REQUEST_PRODUCT_FLOW && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	// StepHost

	@Override
	public View getStepView(OptionStep step) {
		// Returns null for a step that was never shown or has been removed.
		int index = steps.indexOf(step);
		return index < 0 ? null : stepViews.get(index);
	}

	@Override
	public FragmentActivity getFragmentActivity() {
		return this;
	}

	@Override
	public int getOptionCount() {
		// Returns the number of layout steps, not option steps.
		return layoutStepCount;
	}

	@Override
	public List<Option> getOptionsForStep(int optionIndex) {
		// An index with no entry gets a fresh empty list, so a caller cannot write into host state
		// through it.
		return optionIndex < stepSelections.size() ? stepSelections.get(optionIndex) : new ArrayList<Option>(0);
	}

	@Override
	public Product getProduct() {
		return product;
	}

	@Override
	public List<ProductVariant> getVariants() {
		return productVariants;
	}

	@Override
	public List<ProductOption> getProductOptions() {
		return productOptions;
	}

	@Override
	public List<ProductBuildOption> getBuildOptions() {
		return buildOptions;
	}

	/**
	 * The steps give the SKU of the variant the choices left; the layout steps follow.
	 */
	@Override
	public void setTitle(String title) {
		// This override receives the SKU from the last option step; the window title is not
		// changed here.
		sku = title;
		logger.info("Selected SKU: " + sku);
		int lastOptionStep = optionStepCount - 1;
		// With 3 option steps, removeStepsAfter(2) drops any layout steps and every layout name,
		// then showNextStep(2) shows layout page 0 at index 3, or calls onComplete when there are
		// no layout steps.
		removeStepsAfter(lastOptionStep);
		showNextStep(lastOptionStep);
	}

	/**
	 * A layout step's choice (a build option name; "" for a plain background).
	 */
	@Override
	public void selectItem(OptionStep sender, String value) {
		// An unknown sender gives -1, which this check also turns away.
		int index = steps.indexOf(sender);
		if (index < optionStepCount) {
			return;
		}
		removeStepsAfter(index);
		int page = index - optionStepCount;
		// removeStepsAfter leaves at most page+1 names, so trimming to page and then adding
		// replaces this page's earlier pick. With 3 option steps, index 4 gives page 1, keeps 1
		// name and ends with 2.
		while (selectedValues.size() > page) {
			selectedValues.remove(selectedValues.size() - 1);
		}
		selectedValues.add(value);
		// Answering the last layout page adds no step, and onComplete then has everything it
		// needs.
		if (selectedValues.size() < layoutStepCount) {
			showStep(index + 1);
		}
	}

	@Override
	public void selectOptions(OptionStep sender, Option... options) {
		int index = steps.indexOf(sender);
		if (index < 0 || index >= optionStepCount) {
			return;
		}
		removeStepsAfter(index);
		// A changed choice makes any SKU from the earlier choices invalid.
		sku = null;
		// set works because showStep added an entry for every shown option step; the choices are
		// copied from the varargs array.
		stepSelections.set(index, new ArrayList<Option>(Arrays.asList(options)));
		// The last option step gives the SKU through setTitle.
		if (index < optionStepCount - 1) {
			showStep(index + 1);
		}
	}

	@Override
	public int getSelectionIndex(OptionStep step) {
		return steps.indexOf(step);
	}

	@Override
	public List<Option> getSelectedOptions() {
		// The choices are flattened in step order.
		List<Option> selected = new ArrayList<Option>();
		for (List<Option> options : stepSelections) {
			selected.addAll(options);
		}
		return selected;
	}

	/**
	 * True when the options, with the choices of the steps before, fit a variant on the last
	 * option step: the choice then gives the SKU.
	 */
	@Override
	public boolean canSelect(OptionStep step, Option[] options) {
		int index = steps.indexOf(step);
		// Only the last option step is checked; every other step gets false.
		if (index != optionStepCount - 1) {
			return false;
		}
		List<Option> selected = new ArrayList<Option>();
		for (int i = 0; i < index; i++) {
			selected.addAll(stepSelections.get(i));
		}
		selected.addAll(Arrays.asList(options));
		// A non-empty result means at least one variant matches every choice.
		return ViewUtils.isNotEmpty(ProductVariant.filterProductVariants(productVariants, selected));
	}

	@Override
	public List<String> getSelectedValues() {
		// This is the live list, not a copy.
		return selectedValues;
	}

	@Override
	public int getStepIndex(OptionStep stepToCheck) {
		return steps.indexOf(stepToCheck);
	}

	@Override
	public int getStepCount() {
		return optionStepCount + layoutStepCount;
	}

	/**
	 * Opens photo selection once the SKU and every layout are chosen.
	 */
	@Override
	public void onComplete() {
		// Calls made before the SKU or every layout name exists do nothing.
		if (sku == null || selectedValues.size() < layoutStepCount) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("PRODUCT_ID", productId);
		intent.putExtra("PRODUCT_VARIANT_SKU", sku);
		// A copy of selectedValues goes into the intent.
		intent.putStringArrayListExtra("PRODUCT_BUILD_OPTION_NAMES", new ArrayList<String>(selectedValues));
		PIOActivity.startPhotoSelection(this, intent);
	}

	@Override
	public ViewGroup getContainer() {
		return container;
	}
}

/*
 * Drives a product browsing screen. Each resume fetches the product list on a background thread
 * through a batch request. The list is then shown either as featured products in a ListView or as
 * all products in a GridView, with a category drop-down filter and a text search mode that reuses
 * the ListView. The fields featuredMode, searchMode and selectedCategoryId are the shared state
 * that setSearchMode and showFeaturedOrAllProducts read to choose the visible view and adapter.
 * Adapters are built lazily from products2 and set back to null after each successful load, so the
 * next show call rebuilds them.
 */
package print.io;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import print.io.beans.Product;
import print.io.beans.ProductCategory;
import print.io.beans.response.ProductsResponse;
import print.io.piopublic.Screen;
import print.io.view.TextViewFontTitle;

import unnamed.Analytics;
import unnamed.ApiClient;
import unnamed.ApiRequestBatch;
import unnamed.CategoryFilterable;
import unnamed.DialogUtils;
import unnamed.FeaturedImageAdapter;
import unnamed.FeaturedProductAdapter;
import unnamed.ImageSource;
import unnamed.PlainProductAdapter;
import unnamed.ProductListAdapter;
import unnamed.ProductSearchAdapter;
import unnamed.ProductSelectionListener;
import unnamed.ResponseCallback;
import unnamed.StringUtils;
import unnamed.TaggedLogger;
import unnamed.ViewUtils;
import unnamed.WhatsNewTask;

public class ActivityProductsV2 extends ActivitySideMenu {

	private static final TaggedLogger logger = new TaggedLogger(ActivityProductsV2.class);

	private View outsideDropDownMenu;
	private LinearLayout dropDownMenu, countryDropDown;
	private TextView countryDropDownText;
	private ListView productListView;
	private GridView productGridView;
	private ImageView featuredToggleButton;
	private EditText searchEditText;
	private CategoryFilterable featuredAdapter;
	private ProductSelectionListener allProductsAdapter;
	/**
	 * True means the ListView with a featured adapter, false means the GridView with an
	 * all-products adapter; onCreate replaces this initial value from the config and the
	 * PRODUCTS_MODE extra.
	 */
	private boolean featuredMode = true;
	private boolean searchMode = false;
	/**
	 * Set by the response callback of the batch and read in onFinish; stays null until a response
	 * arrives.
	 */
	private List<Product> products2;
	private List<ProductCategory> categories;
	/**
	 * 9 is the id of the "All" category that onFinish appends to categories, so the default
	 * selection is that entry.
	 */
	private int selectedCategoryId = 9;

	private OnClickListener categoryClickListener;

	private ApiRequestBatch productsFetchTask;
	/**
	 * dataLoaded is set after a successful fetch and cleared by clearSearchProducts;
	 * returningFromCart is set in onActivityResult and consumed by a single loadProducts call.
	 */
	private boolean dataLoaded, returningFromCart;
	private ImageSource adapterHelper;

	/**
	 * Opens product in a detailed screen.
	 */
	private void openProduct(final Product product) {
		// Clears the product the host app may have placed on the config and applies the config
		// before launching, so only the PRODUCT_ID extra identifies the product.
		getPIOConfig().setProductFromApp(null);
		applyConfigAsync();
		Intent intent = new Intent();
		intent.putExtra("PRODUCT_ID", product.getId());
		PIOActivity.startProductActivity(this, intent);
	}

	/**
	 * Either shows/hides search (filtering) related views.
	 * 
	 * <p>
	 * These include some of top view items as well as keyboard visibility.
	 * 
	 * @param enabled
	 *            Whether enable search mode or not.
	 */
	private void setSearchMode(final boolean enabled) {
		searchMode = enabled;
		if(enabled) {
			findViewById(R.id.relativelayout_product_categories_filter).setVisibility(View.GONE);
			findViewById(R.id.imageview_toggle_featured_all_products).setVisibility(View.GONE);
			// A search adapter is created only when the list isn't already showing one, so calling
			// this again from refreshViews keeps the current adapter and its filter; a new one is
			// filtered once with an empty query.
			if(productListView.getAdapter() == null || !(productListView.getAdapter() instanceof ProductSearchAdapter)) {
				productListView.setAdapter(new ProductSearchAdapter(this, products2, -14540254));
				productListView.setDividerHeight(2);
				((ProductSearchAdapter)productListView.getAdapter()).getFilter().filter("");
			}
			// Search results use the ListView, so the grid is hidden when it is the visible one.
			if(!productListView.isShown()) {
				productGridView.setVisibility(View.GONE);
				productListView.setVisibility(View.VISIBLE);	
			}
			searchEditText.setVisibility(View.VISIBLE);
			findViewById(R.id.imageview_close).setVisibility(View.VISIBLE);
			setCategoryDropDownVisible(false);
			searchEditText.requestFocus();
			((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(searchEditText, 0);
		} else {
			findViewById(R.id.imageview_toggle_featured_all_products).setVisibility(View.VISIBLE);
			findViewById(R.id.relativelayout_product_categories_filter).setVisibility(View.VISIBLE);
			searchEditText.setVisibility(View.GONE);
			searchEditText.setText("");
			findViewById(R.id.imageview_close).setVisibility(View.GONE);
			ViewUtils.hideSoftInput(this, searchEditText);
			// Search sets the divider to 2, so the featured list's divider height of 5 is put back
			// here.
			if(featuredMode) {
				productListView.setDividerHeight(5);
			}
			// Both show methods check the adapter type and which view is visible, so the search
			// adapter is replaced here instead of being left in place.
			showFeaturedOrAllProducts();
		}
	}

	/**
	 * Toggles visibility of the category drop-down view.
	 * 
	 * @param visible
	 *            Whether drop down should be visible or gone after change.
	 */
	private void setCategoryDropDownVisible(final boolean visible) {
		if(visible) {
			// Rows are rebuilt only when the child count differs from the category count. For
			// example, with 4 categories and an empty menu, 4 rows are added and the next opening
			// reuses them. onFinish empties the menu after a reload so the new categories get
			// fresh rows.
			if ((categories != null) && (dropDownMenu.getChildCount() != categories.size())) {
				for(int i=0;i<categories.size();i++) {
					TextViewFontTitle textView = new TextViewFontTitle(this);
					textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					textView.setClickable(true);
					// The first row gets no top padding; every later row gets 10.
					textView.setPadding(10, i == 0 ? 0 : 10, 10, 10);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					textView.setTextColor(-14540254);
					textView.setBackgroundResource(R.drawable.bg_selector_white);
					textView.setOnClickListener(categoryClickListener);
					// The tag carries the category id, which categoryClickListener casts back to
					// Integer.
					textView.setTag(categories.get(i).getId());
					textView.setText(categories.get(i).getName());
					dropDownMenu.addView(textView);
				}
			}
			ViewUtils.fadeIn(this, dropDownMenu);
			// The backdrop view is shown and hidden together with the menu.
			outsideDropDownMenu.setVisibility(View.VISIBLE);	
		} else {
			ViewUtils.fadeOut(this, dropDownMenu);
			outsideDropDownMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the products in the background, unless they are already loaded or
	 * the activity is returning from the shopping cart.
	 */
	private void loadProducts() {
		// After a successful load, each later resume only redraws from the data already held.
		if(dataLoaded) {
			refreshViews();
			return;
		} else if(returningFromCart) {
			returningFromCart = false;
			return;
		}

		ViewUtils.startThread(new Runnable() {
			@Override
			public void run() {
				// acquire is paired with a release call on both branches below.
				acquire();
				// Releases any earlier batch before it is replaced; onPause does the same.
				ViewUtils.releaseQuietly(productsFetchTask);
				// When the country and currency can't be loaded, no request is made, and the error
				// dialog appears only if the activity is still resumed.
				if(loadCountryAndCurrency()) {
					productsFetchTask = new ApiRequestBatch(ActivityProductsV2.this) {
						@Override
						public void onCancel() {
							finish();
						};
						@Override
						public void onFinish() {
							// Success is judged by products2, which only the response callback
							// sets; a null or empty list after the batch counts as failure.
							if(ViewUtils.isEmptyOrNull(products2)) {
								DialogUtils.showErrorDialog(ActivityProductsV2.this);
								logger.error("Something was not fetched by batch API call.");
							} else {
								logger.info("Data fetched successfully.");
								// Derives categories from the products, appends "All" with id 9
								// and sorts by id. It then drops both adapters, detaches them from
								// the views and empties the drop-down so everything is rebuilt
								// from the new list.
								dataLoaded = true;	
								setProducts(products2);
								categories = ViewUtils.collectCategories(products2);
								categories.add(new ProductCategory(9, getResources().getString(R.string.all)));
								ProductCategory.sortById(categories);
								productListView.setAdapter(null);
								productGridView.setAdapter(null);
								featuredAdapter = null;
								allProductsAdapter = null;
								dropDownMenu.removeAllViews();
								refreshViews();
							}
						};	
					};
					ApiClient.getAllProducts(productsFetchTask, ActivityProductsV2.this, new ResponseCallback<ProductsResponse>() {
						@Override
						public void onResponse(final ProductsResponse object) {
							// Runs when the response arrives; keeps only products that pass the
							// filter, which also takes the hide-coming-soon setting.
							products2 = ViewUtils.filterSupportedProducts(object.getProducts(), getPIOConfig().isHideComingSoonProducts());
						}
					});
					// Started only after the products request has been attached to the batch.
					productsFetchTask.start();
					release();
				} else {
					release();
					if (isActivityResumed()) {
						DialogUtils.showErrorDialog(ActivityProductsV2.this);
					}
				}
			}
		});
	}

	/**
	 * Refreshes the country view and the product views, then runs the
	 * what's new task.
	 */
	private void refreshViews() {
		updateCountryDropDown();
		// In search mode, setSearchMode(true) keeps or creates the search adapter instead of
		// switching to the featured or grid view.
		if(isSearchMode()) {
			setSearchMode(true);
		} else {
			showFeaturedOrAllProducts();
		}
		ViewUtils.startThread(new WhatsNewTask(this));
	}

	/**
	 * Shows either the featured products or all products, depending on the
	 * current mode.
	 */
	private void showFeaturedOrAllProducts() {
		if(featuredMode) {
			showFeaturedProducts();
		} else {
			showAllProducts();
		}
	}

	private void updateCountryDropDown() {
		if(getCountry() != null) {
			countryDropDownText.setText(getResources().getString(R.string.shipping_to_drop_down) + " " + getCountry().getName().toUpperCase(Locale.getDefault()));
			// The drop-down arrow appears only when the country can be changed; 0 means no
			// drawable on that side.
			countryDropDownText.setCompoundDrawablesWithIntrinsicBounds(0, 0, getPIOConfig().isChangeableCountry() ? R.drawable.icon_spinner_arrow_down : 0, 0);	
		}
	}

	/**
	 * Shows the featured products in the list view, filtered by the currently
	 * selected category, creating the adapter when needed.
	 */
	private void showFeaturedProducts() {
		// && binds tighter than ||, so the body runs when the list has no adapter, when its
		// adapter is neither featured type, or when the grid is visible. Calling this again while
		// the featured list is already shown does nothing.
		if(productListView.getAdapter() == null || !(productListView.getAdapter() instanceof FeaturedImageAdapter) && !(productListView.getAdapter() instanceof FeaturedProductAdapter) || productGridView.isShown()) {
			Analytics.sendScreen(this, "Featured Products");
			if(featuredAdapter == null) {
				final String screenProductImageUrl = getPIOConfig().getScreenProductImageUrl();
				if(StringUtils.isNotEmpty(screenProductImageUrl)) {
					// A configured screen product image URL selects the image adapter; both
					// adapter types receive the products sorted featured first.
					featuredAdapter = new FeaturedImageAdapter(this, ViewUtils.sortFeaturedFirst(products2), getCurrency(), adapterHelper, screenProductImageUrl);
				} else {
					featuredAdapter = new FeaturedProductAdapter(this, ViewUtils.sortFeaturedFirst(products2), getCurrency());
				}
				// A newly built adapter takes the current category, so a category chosen before it
				// existed still applies.
				featuredAdapter.setCategory(selectedCategoryId);
			}

			productListView.setAdapter(featuredAdapter);
			productGridView.setVisibility(View.GONE);
			productListView.setVisibility(View.VISIBLE);
			featuredToggleButton.setImageResource(R.drawable.icon_show_all_products);
			productListView.invalidate();
			// Each switch to featured calls onDataChanged on the all-products adapter;
			// showAllProducts mirrors this with onDataLoaded on the featured adapter.
			if(allProductsAdapter != null) {
				allProductsAdapter.onDataChanged();
			}
		}
	}

	/**
	 * Shows all products in the grid view, filtered by the currently selected
	 * category, creating the adapter when needed.
	 */
	private void showAllProducts() {	

		// Mirror of showFeaturedProducts for the grid: it acts when the grid has no adapter, has
		// an adapter of neither all-products type, or when the list is visible, as it is during
		// search.
		if((productGridView.getAdapter() == null) || (!(productGridView.getAdapter() instanceof ProductListAdapter) && !(productGridView.getAdapter() instanceof PlainProductAdapter)) || productListView.isShown()) {
			Analytics.sendScreen(this, "All Products");
			if(allProductsAdapter == null) {
				final String screenProductImageUrl = getPIOConfig().getScreenProductImageUrl();
				if(StringUtils.isNotEmpty(screenProductImageUrl)) {
					allProductsAdapter = new ProductListAdapter(this, products2, getCurrency(), adapterHelper, screenProductImageUrl);
				} else {
					allProductsAdapter = new PlainProductAdapter(this, products2, getCurrency());
				}
				// Applies the current category to a newly built adapter, as in
				// showFeaturedProducts.
				allProductsAdapter.setCategory(selectedCategoryId);
			}
			productGridView.setAdapter(allProductsAdapter);
			productListView.setVisibility(View.GONE);
			productGridView.setVisibility(View.VISIBLE);
			featuredToggleButton.setImageResource(R.drawable.icon_show_featured_products);

			if(featuredAdapter != null) {
				featuredAdapter.onDataLoaded();
			}
		}
	}

	private boolean isSearchMode() {
		return searchMode;
	}

	@Override
	protected boolean shouldShowSideMenu() {
		return true;
	}

	@Override
	protected void clearSearchProducts() {
		super.clearSearchProducts();
		// Forces the next loadProducts call to fetch again instead of only redrawing.
		dataLoaded = false;
	}

	@Override
	protected void openProductsScreen() {
		// Toggles only from featured mode, so the screen always ends in all-products mode;
		// openFeaturedProductsScreen does the reverse.
		if(featuredMode) {
			onClickToggleFeaturedAllProducts(null);
		}
	}

	@Override
	protected void openFeaturedProductsScreen() {
		if(!featuredMode) {
			onClickToggleFeaturedAllProducts(null);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the product flow finishes with OK, the cart is opened. The flag makes the next
		// loadProducts call skip once instead of reloading.
		if(requestCode == PIOActivity.REQUEST_PRODUCT_FLOW && resultCode == RESULT_OK) {
			returningFromCart = true;
			Intent cartIntent = new Intent(this, ActivityShoppingCart.class);
			// CLEAR_TOP with SINGLE_TOP reuses a cart activity already in the task and removes
			// activities above it.
			cartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(cartIntent);
		}
	};

	@Override
	public void onBackPressed() {
		// Back first leaves search, then closes the drop-down, and only then deals with the mode.
		if(isSearchMode()) {
			setSearchMode(false);
		} else if(dropDownMenu.isShown()) {
			setCategoryDropDownVisible(false);
		} else {
			final boolean showFeaturedProductsByDefault = getPIOConfig().isShowFeaturedProductsByDefault();
			// Back leaves the screen only when the current mode matches the configured default.
			// For example, with featured as the default and all products showing, the first back
			// switches to featured and the second exits.
			if ((showFeaturedProductsByDefault && featuredMode) || (!showFeaturedProductsByDefault && !featuredMode)) {
				super.onBackPressed();
			} else {
				onClickToggleFeaturedAllProducts(null);
			}
		}
	}

	public void onClickClose(View view) {
		if(isSearchMode()) {
			setSearchMode(false);
		}
	}

	public void onClickDropDownMenu(View view) {
		// Opens or closes the menu depending on whether it is currently shown.
		setCategoryDropDownVisible(!dropDownMenu.isShown());
	}

	public void onClickOutsideDropDownMenu(View view) {
		setCategoryDropDownVisible(false);
	}

	public void onClickSearch(View view) {
		if(!isSearchMode()) {
			setSearchMode(true);
		}
	}

	public void onClickToggleFeaturedAllProducts(View view) {
		featuredMode = !featuredMode;
		showFeaturedOrAllProducts();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_products_v2);
		outsideDropDownMenu = findViewById(R.id.outside_drop_down_menu);
		dropDownMenu = (LinearLayout) findViewById(R.id.drop_down_menu);
		countryDropDown = (LinearLayout) findViewById(R.id.layout_country_drop_down);
		countryDropDownText = (TextView) findViewById(R.id.textview_country_drop_down);
		featuredToggleButton = (ImageView) findViewById(R.id.imageview_toggle_featured_all_products);
		searchEditText = (EditText) findViewById(R.id.edittext_search);

		// A PRODUCTS_MODE extra overrides the config: 2 selects featured mode and any other value
		// selects all products.
		featuredMode = getPIOConfig().isShowFeaturedProductsByDefault();
		if(getIntent().hasExtra("PRODUCTS_MODE")) {
			featuredMode = getIntent().getIntExtra("PRODUCTS_MODE", 1) == 2;
		}

		adapterHelper = new ImageSource(this);

		// The three-buttons style shows a back button; the top-left logo is set only when an icon
		// id is non-zero and the logo view exists.
		if(getPIOConfig().isThreeButtonsBarStyle()) {		
			final View layoutBackButton = findViewById(R.id.layout_back_button);
			layoutBackButton.setOnClickListener(this);
			layoutBackButton.setVisibility(View.VISIBLE);
			if(getPIOConfig().getApplicationIconId() != 0) {
				final ImageView topLeftLogo = (ImageView) findViewById(R.id.imageview_top_left_logo);
				if(topLeftLogo != null) {
					topLeftLogo.setImageResource(getPIOConfig().getApplicationIconId());
				}
			}
		}

		// The side menu button appears on the right or the left depending on the config, and only
		// when the side menu is enabled.
		if(getPIOConfig().isSideMenuEnabled()) {
			if(getPIOConfig().isRightSideMenu()) {
				final View imageViewMenu = findViewById(R.id.imageview_menu_right);
				imageViewMenu.setOnClickListener(this);
				imageViewMenu.setVisibility(View.VISIBLE);
			} else {
				final View imageViewMenu = findViewById(R.id.imageview_menu);
				imageViewMenu.setOnClickListener(this);
				imageViewMenu.setVisibility(View.VISIBLE);
			}
		}

		final boolean showCategorySearch = !getPIOConfig().isHideCategorySearchBar();
		// The country row is shown only when the PRODUCTS screen is in the configured list, and it
		// is clickable only when the country can be changed.
		final boolean showCountrySelection = ViewUtils.containsElement(getPIOConfig().getScreensWithCountrySelection(), Screen.PRODUCTS);

		if(showCountrySelection) {
			updateCountryDropDown();
			countryDropDown.setVisibility(View.VISIBLE);
		} else {
			countryDropDown.setVisibility(View.GONE);
		}
		countryDropDown.setClickable(getPIOConfig().isChangeableCountry());

		ViewUtils.setVisibleOrGone(showCategorySearch, findViewById(R.id.layout_categories));
		// The separator stays visible when either the category row or the country row is shown.
		ViewUtils.setVisibleOrGone(showCategorySearch || showCountrySelection, findViewById(R.id.separator_1));

		productListView = (ListView) findViewById(R.id.listview_product);
		productListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Clearing the query after opening a search result fires the TextWatcher, which
				// runs the filter with empty text.
				openProduct((Product) productListView.getAdapter().getItem(position));
				if (productListView.getAdapter() instanceof ProductSearchAdapter) {
					searchEditText.setText("");
				};
			}
		});
		productGridView = (GridView) findViewById(R.id.gridview_product);
		productGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				openProduct((Product) productGridView.getAdapter().getItem(position));
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Typing filters only while the search adapter is attached; in other modes the
				// text is ignored.
				if((productListView.getAdapter() != null) && (productListView.getAdapter() instanceof ProductSearchAdapter)) {
					((ProductSearchAdapter) productListView.getAdapter()).getFilter().filter(s);	
				}
			}
		});

		categoryClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Adapters that don't exist yet pick up selectedCategoryId when they are built.
				selectedCategoryId = (Integer) view.getTag();
				if(featuredAdapter != null) {
					featuredAdapter.setCategory(selectedCategoryId);
				}
				if(allProductsAdapter != null) {
					allProductsAdapter.setCategory(selectedCategoryId);
				}
				setCategoryDropDownVisible(false);
			}
		};
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so getIntent returns the new extras.
		setIntent(intent);
		if(getIntent().hasExtra("PRODUCTS_MODE")) {
			final int targetMode = getIntent().getIntExtra("PRODUCTS_MODE", 1);
			// Uses the same mapping as onCreate: 1 means all products and 2 means featured. A
			// toggle happens only when the current mode differs, and other values are ignored.
			if(targetMode == 1 && featuredMode) {
				onClickToggleFeaturedAllProducts(null);
			} else if(targetMode == 2 && !featuredMode) {
				onClickToggleFeaturedAllProducts(null);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A batch still in progress is released when the screen pauses.
		ViewUtils.releaseQuietly(productsFetchTask);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume goes through loadProducts, which chooses between fetching, redrawing and
		// skipping once.
		loadProducts();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// On stop, the all-products adapter gets onDataChanged and the featured adapter gets
		// onDataLoaded, for whichever of them exist.
		if(allProductsAdapter != null) {
			allProductsAdapter.onDataChanged();
		}
		if(featuredAdapter != null) {
			featuredAdapter.onDataLoaded();
		}
	}
}

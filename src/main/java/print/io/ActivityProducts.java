/*
 * Shows a product catalogue as a grid of categories that drills down into a grid of products, with
 * a featured-products pager on top and a search list that replaces either grid. On each resume,
 * loadProducts fetches the product list on a background thread through an ApiRequestBatch unless
 * dataLoaded is already set. The batch's onFinish groups the products by category and rebuilds the
 * category grid, the pager and the country label. selectedCategory is the shared switch between
 * the two modes: null means the category grid is on screen, otherwise that category's products
 * are, and back navigation, search and the search text watcher all branch on it.
 * navigatingToProduct and returningFromCart are one-shot flags cleared in onResume and
 * loadProducts respectively.
 */
package print.io;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import print.io.beans.Product;
import print.io.beans.ProductCategory;
import print.io.beans.response.ProductsResponse;
import print.io.imageloader.MyImageViewSquare;
import print.io.piopublic.Screen;

import unnamed.AnalyticsEvent;
import unnamed.ApiClient;
import unnamed.ApiRequestBatch;
import unnamed.CategoryDescriptions;
import unnamed.CategorySearchAdapter;
import unnamed.DialogUtils;
import unnamed.FeaturedProductPagerAdapter;
import unnamed.ImageLoader;
import unnamed.Analytics;
import unnamed.ProductSearchAdapter;
import unnamed.ResponseCallback;
import unnamed.StringUtils;
import unnamed.TaggedLogger;
import unnamed.ViewUtils;
import unnamed.WhatsNewTask;

/**
 * Activity for the products screen; it extends ActivitySideMenu, and shouldShowSideMenu and
 * onClickMenu hook into that side menu.
 */
public class ActivityProducts extends ActivitySideMenu {
    private static final TaggedLogger logger = new TaggedLogger(ActivityProducts.class);

    /**
     * Category-to-products index built by groupProductsByCategory from products4 after each
     * successful fetch; every list in it holds at least one product, because a list is only
     * created when its first product is added.
     */
    private Map<ProductCategory, List<Product>> productsByCategory;
    /**
     * Supported products from the last products response, after filterSupportedProducts; it is
     * written by the response callback and read by onFinish, the pager and the product search.
     */
    private List<Product> products4;
    /**
     * Half the screen width in pixels, set in onCreate; it is used both as the image load size
     * and, less one pixel, as the card width.
     */
    private int itemWidth;
    /**
     * Guards openProduct against starting the product screen twice from repeated taps; onResume
     * clears it.
     */
    private boolean navigatingToProduct;

    // UI
    private LinearLayout categoriesLayout;
    private LinearLayout productsLayout;
    private ScrollView categoriesScroll;
    private ScrollView productsScroll;

    private LinearLayout countryDropDown;
    private TextView countryDropDownText;

    private ViewPager featuredPager;
    private LinearLayout featuredIndicators;

    private View backButton;
    private View menuButton;

    // search related
    private TextView titleText;
    private ListView searchList;
    private EditText searchEdit;
    private View showSearchBar;
    private View searchBar2;

    private Animation slideOutLeftAnimation;
    private Animation slideInLeftAnimation;
    private Animation slideOutRightAnimation;
    private Animation slideInRightAnimation;

    private OnClickListener categoryClickListener;
    private OnClickListener productClickListener;

    private ProductCategory selectedCategory;
    private ApiRequestBatch fetchTask;
    /**
     * Set when the product flow returns RESULT_OK and the cart is opened; the next loadProducts
     * without loaded data skips one fetch and clears it.
     */
    private boolean returningFromCart;

    /**
     * True once a fetch has completed with products; while it is set, loadProducts only refreshes
     * views, and clearSearchProducts or a CLEAN_START intent clear it to force a refetch.
     */
    private boolean dataLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);

        productsLayout = (LinearLayout) findViewById(R.id.layout_products);
        categoriesLayout = (LinearLayout) findViewById(R.id.layout_categories);
        categoriesScroll = (ScrollView) findViewById(R.id.scrollview_categories_content);
        productsScroll = (ScrollView) findViewById(R.id.scrollview_products_content);

        countryDropDown = (LinearLayout) findViewById(R.id.layout_country_drop_down);
        countryDropDownText = (TextView) findViewById(R.id.textview_country_drop_down);

        featuredIndicators = (LinearLayout) findViewById(R.id.layout_featured_products_dot_indicators);

        titleText = (TextView) findViewById(R.id.textview_screen_title);
        searchList = (ListView) findViewById(R.id.listview_search);
        searchEdit = (EditText) findViewById(R.id.edittext_search);
        showSearchBar = findViewById(R.id.layout_search_bar_action_show_search);
        searchBar2 = findViewById(R.id.layout_search_bar_action_search);

        backButton = findViewById(R.id.layout_back_button);
        backButton.setOnClickListener(this);

        slideOutLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        slideInLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        slideOutRightAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        slideInRightAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);

        featuredPager = (ViewPager) findViewById(R.id.viewpager_featured_products);
        int screenWidth = ViewUtils.getScreenWidth(this);
        // Gives the pager a 7:4 width-to-height ratio: a 1080 px wide screen yields 1080 / 7 * 4 =
        // 617.14, truncated to a height of 617 px.
        featuredPager.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, (int) (screenWidth / 7f * 4f)));

        /**
         * Three buttons bar: keep the back button shown and stop toggling it
         */
        if (getPIOConfig().isThreeButtonsBarStyle()) {
            backButton.setVisibility(View.VISIBLE);
            // After this line selectCategory and showCategories pass null in place of the back
            // button to setVisibleOrGone.
            backButton = null;

            // Set logo icon to bar, if available
            if (getPIOConfig().getApplicationIconId() != 0) {
                ImageView imageviewTopLeftLogo = (ImageView) findViewById(R.id.imageview_top_left_logo);
                if (imageviewTopLeftLogo != null) {
                    imageviewTopLeftLogo.setImageResource(getPIOConfig().getApplicationIconId());
                }
            }

        }

        /**
         * Side menu configuration
         */
        if (getPIOConfig().isSideMenuEnabled()) {
            // A right-side menu is wired through a local view only; the menuButton field keeps its
            // null value in this branch and is stored only for the left-side menu.
            if (getPIOConfig().isRightSideMenu()) {
                View menuButton = findViewById(R.id.imageview_menu_right);
                menuButton.setOnClickListener(this);
                menuButton.setVisibility(View.VISIBLE);
            } else {
                menuButton = findViewById(R.id.imageview_menu);
                menuButton.setOnClickListener(this);
                menuButton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Show country selection if appropriate.
         */
        if (ViewUtils.containsElement(
                getPIOConfig().getScreensWithCountrySelection(),
                Screen.PRODUCTS)) {

            updateCountryDropDown();
            countryDropDown.setVisibility(View.VISIBLE);
        } else {
            countryDropDown.setVisibility(View.GONE);
        }
        // The drop-down stays visible on screens listed for country selection but only reacts to
        // taps when the config allows changing the country.
        countryDropDown.setClickable(getPIOConfig().isChangeableCountry());

        searchList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list holds either a CategorySearchAdapter or a ProductSearchAdapter, so the
                // adapter type decides whether the tapped item is a category or a product.
                Adapter adapter = parent.getAdapter();

                Object item = adapter.getItem(position);
                if (adapter instanceof CategorySearchAdapter) {
                    selectCategory((ProductCategory) item);
                } else {
                    openProduct((Product) item);
                }

                // Search is closed after every pick so that the chosen category grid or the
                // product screen is not left hidden behind the list.
                onClickCancelSearch(null);
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Ignores edits while the field is not on screen, so text set while search is
                // closed does not swap or filter the list adapter.
                if (!searchEdit.isShown()) {
                    return;
                }

                // Inside a category, the search filters only that category's products; the adapter
                // is created once and then reused, so each keystroke just re-filters it.
                if (selectedCategory != null) {
                    if (!(searchList.getAdapter() instanceof ProductSearchAdapter)) {
                        searchList.setAdapter(
                                new ProductSearchAdapter(ActivityProducts.this, productsByCategory.get(selectedCategory), 0xFF222222));
                    }
                    ((ProductSearchAdapter) searchList.getAdapter()).getFilter().filter(s);
                } else {
                    // With no category open, empty text shows the category list, and any text
                    // switches to a filter over all products; the list stays product-based until
                    // the text is emptied again.
                    if (s.length() == 0) {
                        View[] views = {findViewById(R.id.textview_categories_header)};
                        ViewUtils.setVisibleOrGone(true, views);

                        List<ProductCategory> categories = new ArrayList<>(productsByCategory.keySet());
                        ProductCategory.sortById(categories);
                        // The extra category with id 9 heads the list; selectCategory treats that
                        // id as a request to return to the full category grid.
                        categories.add(0, new ProductCategory(9, getString(R.string.all)));

                        searchList.setAdapter(new CategorySearchAdapter(ActivityProducts.this, categories));
                    } else {
                        View[] views = {findViewById(R.id.textview_categories_header)};
                        ViewUtils.setVisibleOrGone(false, views);

                        if (!(searchList.getAdapter() instanceof ProductSearchAdapter)) {
                            searchList.setAdapter(new ProductSearchAdapter(ActivityProducts.this, products4, 0xFF222222));
                        }
                        ((ProductSearchAdapter) searchList.getAdapter()).getFilter().filter(s);
                    }
                }
            }
        });

        // The top search button and the bottom bar exclude each other: the bottom bar has its own
        // search action that calls onClickShowSearch.
        if (getPIOConfig().isProductsBottomBarVisibile()) {
            showSearchBar.setVisibility(View.GONE);
        } else {
            findViewById(R.id.layout_bottom_bar).setVisibility(View.GONE);
        }

        getSlidingMenu().setTouchModeAbove(2);

        itemWidth = ViewUtils.getScreenWidth(this) / 2;

        categoryClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                selectCategory((ProductCategory) v.getTag());
            }
        };

        productClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                openProduct((Product) v.getTag());
            }
        };

    }

    @Override
    protected boolean shouldShowSideMenu() {
        return true;
    }

    @Override
    protected void clearSearchProducts() {
        super.clearSearchProducts();

        // force data reload
        dataLoaded = false;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search first, then leaves a category for the grid, and only finishes
        // through the superclass from the category grid itself.
        if (searchList.isShown()) {
            onClickCancelSearch(null);
        } else if (selectedCategory == null) {
            super.onBackPressed();
        } else {
            showCategories(true);
        }
    }

    public void onClickBottomBarLike(View v) {
        Analytics.sendEvent(this, new AnalyticsEvent("Products Bottom Bar", "Products - Bottom Bar - Like", "Products - Bottom Bar - Like", 0));
        // The Facebook page URL from the config is opened with an ACTION_VIEW intent; the
        // overridden startActivity closes any open search first.
        Intent facebookPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getPIOConfig().getFacebookPageUrl()));
        startActivity(facebookPageIntent);
    }

    public void onClickBottomBarRate(View v) {
        Analytics.sendEvent(this, new AnalyticsEvent("Products Bottom Bar", "Products - Bottom Bar - Rate", "Products - Bottom Bar - Rate", 0));
        String googlePlayRateUrl = getPIOConfig().getGooglePlayRateUrl();
        // Nothing is opened when the rate URL is blank; a device without a handler for the URL
        // only prints the stack trace.
        if (StringUtils.isNotBlank(googlePlayRateUrl)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayRateUrl));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public void onClickBottomBarSearch(View v) {
        Analytics.sendEvent(this, new AnalyticsEvent("Products Bottom Bar", "Products - Bottom Bar - Search", "Products - Bottom Bar - Search", 0));
        onClickShowSearch(v);
    }

    public void onClickBottomBarShare(View v) {
        Analytics.sendEvent(this, new AnalyticsEvent("Products Bottom Bar", "Products - Bottom Bar - Share", "Products - Bottom Bar - Share", 0));
        // Builds a plain-text share of the app's share string and always shows the system chooser
        // instead of a default target.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_text));
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_using)));
    }

    public void onClickCancelSearch(View v) {
        // The top show-search button is restored only when the bottom bar is hidden, matching the
        // choice made in onCreate.
        if (!getPIOConfig().isProductsBottomBarVisibile()) {
            showSearchBar.setVisibility(View.VISIBLE);
        }

        searchBar2.setVisibility(View.GONE);
        searchList.setVisibility(View.GONE);
        View[] views = {findViewById(R.id.textview_categories_header)};
        ViewUtils.setVisibleOrGone(false, views);

        // Clearing the text fires the TextWatcher, whose isShown check decides whether the list
        // adapter is rebuilt.
        searchEdit.setText("");

        ViewUtils.hideSoftInput(this, searchEdit);

        // Returns to whichever content search replaced: the category grid when no category is
        // open, otherwise the product grid.
        if (selectedCategory == null) {
            showCategoryList(false);
        } else {
            productsScroll.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClickMenu(View v) {
        super.onClickMenu(v);
        // The keyboard is hidden only when the side menu is enabled, so an open menu is not
        // covered by it.
        if (getPIOConfig().isSideMenuEnabled()) {
            ViewUtils.hideSoftInput(this, searchEdit);
        }
    }

    public void onClickShowSearch(View v) {
        showSearchBar.setVisibility(View.GONE);

        searchBar2.setVisibility(View.VISIBLE);

        // Mirrors the TextWatcher's empty-text case: with no category open it lists the
        // categories, sorted by id with the id 9 entry first; inside a category it lists that
        // category's products.
        if (selectedCategory == null) {
            List<ProductCategory> categories = new ArrayList<>(productsByCategory.keySet());
            ProductCategory.sortById(categories);
            categories.add(0, new ProductCategory(9, getString(R.string.all)));

            searchList.setAdapter(new CategorySearchAdapter(this, categories));
            categoriesScroll.setVisibility(View.GONE);
            ViewUtils.fadeInWithFill(this, searchList, true, true);

            View[] views = {findViewById(R.id.textview_categories_header)};
            ViewUtils.setVisibleOrGone(true, views);
        } else {
            searchList.setAdapter(new ProductSearchAdapter(this, productsByCategory.get(selectedCategory), 0xFF222222));
            productsScroll.setVisibility(View.GONE);
            ViewUtils.fadeInWithFill(this, searchList, true, true);
        }

        searchEdit.requestFocus();
        ViewUtils.showSoftInput(this, searchEdit);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume see a CLEAN_START extra sent to the already
        // running activity.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases any running fetch when the activity leaves the foreground; dataLoaded stays
        // false in that case, so the next onResume fetches again.
        ViewUtils.releaseQuietly(fetchTask);
    }

    @Override
    protected void onResume() {
        // A CLEAN_START extra forces a reload and resets to the unanimated category grid; the
        // extra is removed so that the reset happens only once for that intent.
        if (getIntent().getBooleanExtra("CLEAN_START", false)) {
            getIntent().removeExtra("CLEAN_START");
            dataLoaded = false;
            onClickCancelSearch(null);
            showCategories(false);
        }

        super.onResume();

        // The flag is cleared on every resume, so returning from a product screen allows the next
        // product tap.
        navigatingToProduct = false;
        loadProducts();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A finished product flow sends the user to the shopping cart; returningFromCart then
        // stops the resume that follows from starting a fetch.
        if (requestCode == PIOActivity.REQUEST_PRODUCT_FLOW && resultCode == RESULT_OK) {
            returningFromCart = true;
            Intent intent = new Intent(this, ActivityShoppingCart.class);
            // SINGLE_TOP with CLEAR_TOP reuses a cart activity already in the task and removes the
            // activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Every navigation away from this screen, including the cart and product screens started
        // here, closes search and the keyboard first.
        onClickCancelSearch(null);
        ViewUtils.hideSoftInput(this, searchEdit);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        onClickCancelSearch(null);
        ViewUtils.hideSoftInput(this, searchEdit);
        super.startActivityForResult(intent, requestCode);
    }

    private void loadProducts() {
        // With data already loaded only the country label, the pager and the what's-new task are
        // refreshed; no request is made.
        if (dataLoaded) {
            refreshViews();
            return;
        }

        if (returningFromCart) {
            returningFromCart = false;
            return;
        }

        // Runs on a worker thread; acquire and release bracket the work, and each early return
        // calls release before it leaves.
        ViewUtils.startThread(new Runnable() {

            @Override
            public void run() {
                acquire();

                // Any batch left from an earlier call is released before a new one is assigned to
                // fetchTask.
                ViewUtils.releaseQuietly(fetchTask);

                boolean hasCountryAndCurrency = loadCountryAndCurrency();

                // Without a country and currency no products are requested; the error dialog is
                // shown only while the activity is resumed.
                if (!hasCountryAndCurrency) {
                    release();

                    if (isActivityResumed()) {
                        DialogUtils.showErrorDialog(ActivityProducts.this);
                    }
                    return;
                }

                // batch api request
                fetchTask = new ApiRequestBatch(ActivityProducts.this) {

                    // Cancelling the batch finishes this activity.
                    @Override
                    public void onCancel() {
                        ActivityProducts.this.finish();
                    }

                    @Override
                    public void onFinish() {
                        // An empty or null products4 after the batch counts as a failed fetch: an
                        // error dialog is shown and dataLoaded stays false, so the next resume
                        // tries again.
                        if (ViewUtils.isEmptyOrNull(products4)) {
                            DialogUtils.showErrorDialog(ActivityProducts.this);
                            logger.error("Something was not fetched by batch API call.");
                            return;
                        }
                        logger.info("Data fetched successfully.");

                        dataLoaded = true;
                        setProducts(products4);
                        // The grouping runs again on every successful fetch and rewrites each
                        // product's category list in place before building the map.
                        productsByCategory = groupProductsByCategory(products4);

                        // A category that was open before the reload is shown again from the new
                        // map without animation; otherwise the category grid is shown.
                        if (selectedCategory != null) {
                            selectCategory(selectedCategory, false);
                        } else {
                            productsScroll.setVisibility(View.GONE);
                            categoriesScroll.setVisibility(View.VISIBLE);
                        }

                        populateCategories();
                        refreshViews();
                    }
                };

                // The response callback only stores the filtered product list; onFinish, which
                // runs when the batch completes, does all view work, so getAllProducts must be
                // added to the batch before start is called.
                ApiClient.getAllProducts(
                        fetchTask,
                        ActivityProducts.this,
                        new ResponseCallback<ProductsResponse>() {

                            @Override
                            public void onResponse(ProductsResponse response) {
                                products4 =
                                        ViewUtils.filterSupportedProducts(
                                                response.getProducts(),
                                                getPIOConfig().isHideComingSoonProducts()
                                        );
                            }
                        });

                fetchTask.start();

                release();
            }

        });
    }

    private void refreshViews() {
        updateCountryDropDown();
        populateFeaturedProducts();
        // A new WhatsNewTask thread is started on every refresh, both after a fetch and on each
        // resume with data already loaded.
        ViewUtils.startThread(new WhatsNewTask(this));
    }

    private void selectCategory(ProductCategory category) {
        selectCategory(category, true);
    }

    /**
     * Selecting the id 9 entry goes back to the category grid; any other category becomes
     * selectedCategory, its products are laid out, the menu button is swapped for the back button
     * and the product scroll replaces the category scroll.
     */
    private void selectCategory(ProductCategory category, boolean animate) {
        if (category.getId() == 9) {
            showCategories(true);
        } else {
            selectedCategory = category;
            titleText.setText(category.getName());
            showProducts(productsByCategory.get(selectedCategory));

            View[] views = {menuButton};
            ViewUtils.setVisibleOrGone(false, views);

            views = new View[]{backButton};
            ViewUtils.setVisibleOrGone(true, views);

            productsScroll.setVisibility(View.VISIBLE);
            categoriesScroll.setVisibility(View.GONE);

            // The slide animations play only for user picks; reloads in onFinish pass false so the
            // restored category appears without motion.
            if (animate) {
                productsScroll.startAnimation(slideInRightAnimation);
                categoriesScroll.startAnimation(slideOutLeftAnimation);
            }
        }
    }

    private void showCategories(boolean animate) {
        // Clearing selectedCategory switches search, back handling and reloads back to category
        // mode.
        selectedCategory = null;

        titleText.setText(getString(R.string.title_products));

        View[] views = {backButton};
        ViewUtils.setVisibleOrGone(false, views);

        views = new View[]{menuButton};
        ViewUtils.setVisibleOrGone(true, views);

        productsScroll.setVisibility(View.GONE);
        // The slide-out animation plays even when animate is false; the flag only controls the
        // category grid's slide-in.
        productsScroll.startAnimation(slideOutRightAnimation);

        showCategoryList(animate);
    }

    private void showCategoryList(boolean animate) {
        categoriesScroll.setVisibility(View.VISIBLE);
        if (animate) {
            categoriesScroll.startAnimation(slideInLeftAnimation);
        }
    }

    /**
     * setScrollY on the scroll view needs API 14, which this annotation allows.
     */
    @SuppressLint("NewApi")
    private void showProducts(List<Product> products) {
        productsLayout.removeAllViews();
        productsScroll.setScrollY(0);

        // populate products in groups of two
        int size = products.size();
        // Lays out rows of two with a horizontal separator between rows but not after the last:
        // five products give rows (0,1), (2,3) and (4, empty), since i = 4 fails 5 - 2 >= 4, plus
        // two separators.
        for (int i = 0; i < size; i += 2) {
            productsLayout.addView(
                    createProductRow(
                            products.get(i),
                            size - 2 >= i ? products.get(i + 1) : null
                    )
            );
            if (i + 2 < size) {
                productsLayout.addView(
                        inflater.inflate(
                                R.layout.item_products_horizontal_separator,
                                categoriesLayout, false
                        )
                );
            }
        }
    }

    /**
     * Replaces category ids 2 and 3 on each product with a single category of id 1001 named by the
     * cards_and_calendats string, then indexes products under every category they carry; a product
     * in several categories appears in several lists.
     */
    private Map<ProductCategory, List<Product>> groupProductsByCategory(List<Product> products) {
        for (Product product : products) {
            boolean addCardsAndCalendarsCategory = false;

            // removing cards and calendar categories
            for (Iterator<ProductCategory> iterator = product.getCategories().iterator(); iterator.hasNext(); ) {
                ProductCategory productCategory = iterator.next();
                // A product carrying both ids still gets only one merged category, because the
                // flag is only checked after the loop.
                if (productCategory.getId() == 2 || productCategory.getId() == 3) {
                    iterator.remove();
                    addCardsAndCalendarsCategory = true;
                }
            }

            // On a refetch the merge is not repeated for a product whose list no longer has ids 2
            // or 3, so it only applies where those ids are present.
            if (addCardsAndCalendarsCategory) {
                product.getCategories().add(new ProductCategory(1001, getString(R.string.cards_and_calendats)));
            }
        }

        // group products by category
        Map<ProductCategory, List<Product>> productsByCategory = new HashMap<>(7);

        for (Product product : products) {
            for (ProductCategory category : product.getCategories()) {
                List<Product> productList = productsByCategory.get(category);
                if (productList == null) {
                    productList = new ArrayList<>();
                    productsByCategory.put(category, productList);
                }
                productList.add(product);
            }
        }

        return productsByCategory;
    }

    private void populateCategories() {
        categoriesLayout.removeAllViews();
        categoriesScroll.setScrollY(0);

        // Categories are laid out in the map's iteration order, not sorted; the search list sorts
        // them by id instead.
        List<ProductCategory> categories = new ArrayList<>(productsByCategory.keySet());

        // populate categories in groups of two
        int size = categories.size();
        // Uses the same two-per-row scheme as showProducts: an odd count leaves the last row with
        // a single card.
        for (int i = 0; i < size; i += 2) {
            categoriesLayout.addView(
                    createCategoryRow(
                            categories.get(i),
                            size - 2 >= i ? categories.get(i + 1) : null
                    )
            );
            if (i + 2 < size) {
                categoriesLayout.addView(
                        inflater.inflate(
                                R.layout.item_products_horizontal_separator,
                                categoriesLayout, false
                        )
                );
            }
        }
    }

    private void populateFeaturedProducts() {
        featuredIndicators.removeAllViews();

        // Select first featured products
        List<Product> featuredProducts = new ArrayList<>(5);
        // Takes up to five featured products in list order; the size check follows each add, so
        // the loop stops as soon as the fifth is found.
        for (Product product : products4) {
            if (product.isFeatured()) {
                featuredProducts.add(product);
            }

            if (featuredProducts.size() == 5) {
                break;
            }
        }

        // If nothing is featured, fall back to the first products
        if (featuredProducts.size() == 0) {
            // Fallback example: with three products and none featured, all three are used; with
            // twelve, the first five are used.
            while (featuredProducts.size() < 5 && featuredProducts.size() < products4.size()) {
                featuredProducts.add(products4.get(featuredProducts.size()));
            }
        }

        // Show indicator only if there are two or more products
        if (featuredProducts.size() > 1) {
            // populate indicators
            for (int i = 0; i < featuredProducts.size(); i++) {
                View indicatorView = inflater.inflate(R.layout.item_indicator, featuredIndicators, false);
                ImageView indicatorImageView = (ImageView) indicatorView.findViewById(R.id.imageview_indicator);
                indicatorImageView.setBackgroundResource(
                        i == 0 ? R.drawable.icon_dot_indicator_selected : R.drawable.icon_dot_indicator_default
                );
                featuredIndicators.addView(indicatorView);
            }
        }

        // Set listeners
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                openProduct((Product) v.getTag());
            }
        };
        // onPageSelected logs a swipe event and marks the dot whose index equals the new page;
        // with no dots the loop does nothing.
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                Analytics.sendEvent(ActivityProducts.this,
                        new AnalyticsEvent("Products", "Products - Featured Product Swipe", "Products - Featured Product Swipe", 0));

                for (int j = 0; j < featuredIndicators.getChildCount(); j++) {
                    ImageView imageView = (ImageView) featuredIndicators.getChildAt(j).findViewById(R.id.imageview_indicator);
                    imageView.setBackgroundResource(
                            j == i ? R.drawable.icon_dot_indicator_selected : R.drawable.icon_dot_indicator_default
                    );
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        };

        FeaturedProductPagerAdapter featuredProductPagerAdapter =
                new FeaturedProductPagerAdapter(
                        featuredPager,
                        this,
                        featuredProducts,
                        onClickListener,
                        onPageChangeListener
                );

        featuredPager.setAdapter(featuredProductPagerAdapter);
        // The pager opens on item index 1 rather than 0, as passed to setCurrentItem.
        featuredPager.setCurrentItem(1);
    }

    private void updateCountryDropDown() {
        // With no country yet the label keeps its previous text and arrow.
        if (getCountry() != null) {
            countryDropDownText.setText(getResources().getString(R.string.shipping_to_drop_down)
                    + " " + getCountry().getName().toUpperCase(
                    Locale.getDefault()));

            // A resource id of 0 sets no drawable, so the arrow only shows when the country can be
            // changed, matching the clickable state set in onCreate.
            int dropDownArrow = getPIOConfig().isChangeableCountry() ? R.drawable.icon_spinner_arrow_down : 0;

            countryDropDownText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    dropDownArrow, 0);
        }
    }

    /**
     * Builds one grid row: the first card, a vertical separator, and the second card only when
     * present, so a single-card row still ends with a separator.
     */
    private View createProductRow(Product firstProduct, Product secondProduct) {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        );
        linearLayout.addView(createProductCard(firstProduct, linearLayout));
        linearLayout.addView(createSeparatorView(linearLayout));
        if (secondProduct != null) {
            linearLayout.addView(createProductCard(secondProduct, linearLayout));
        }
        return linearLayout;
    }

    private View createCategoryRow(ProductCategory firstCategory, ProductCategory secondCategory) {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        );
        linearLayout.addView(createCategoryCard(firstCategory, linearLayout));
        linearLayout.addView(createSeparatorView(linearLayout));
        if (secondCategory != null) {
            linearLayout.addView(createCategoryCard(secondCategory, linearLayout));
        }
        return linearLayout;
    }

    /**
     * Each category card shows the category name, a description chosen by category id and the
     * featured image of the first product in its list, which groupProductsByCategory guarantees is
     * non-empty.
     */
    private View createCategoryCard(ProductCategory category, ViewGroup parent) {
        View categoryView =
                inflater.inflate(
                        R.layout.item_product_category,
                        parent,
                        false
                );

        // click listener
        categoryView.setOnClickListener(categoryClickListener);
        categoryView.setTag(category);

        // title
        ((TextView) categoryView.findViewById(R.id.textview_category_title))
                .setText(category.getName());

        // subtitle
        ((TextView) categoryView.findViewById(R.id.textview_category_subtitle))
                .setText(CategoryDescriptions.getDescriptionRes(category.getId()));

        // image
        MyImageViewSquare imageView = (MyImageViewSquare) categoryView.findViewById(R.id.imageview_image);
        imageView.setLoadingView((ProgressBar) categoryView.findViewById(R.id.progress));
        // The image is requested at itemWidth, the same half-screen width the card is sized to
        // below.
        ImageLoader.load(
                this, productsByCategory.get(category).get(0).getFeaturedImage(),
                imageView, R.drawable.placeholder_three_dots,
                itemWidth, null);

        // half the screen width, minus one pixel
        ViewGroup.LayoutParams layoutParams = categoryView.getLayoutParams();
        // With itemWidth 540 on a 1080 px screen, each card is 539 px wide.
        layoutParams.width = itemWidth - 1;
        categoryView.setLayoutParams(layoutParams);

        return categoryView;
    }

    /**
     * Reuses the category card layout for a product: the product name goes in the title, the
     * subtitle is hidden and the tag carries the product for productClickListener.
     */
    private View createProductCard(Product product, ViewGroup parent) {
        View productView =
                inflater.inflate(
                        R.layout.item_product_category,
                        parent,
                        false
                );

        // click listener
        productView.setOnClickListener(productClickListener);
        productView.setTag(product);

        // title
        ((TextView) productView.findViewById(R.id.textview_category_title))
                .setText(product.getName());

        View textViewCategorySubtitle = productView.findViewById(R.id.textview_category_subtitle);
        textViewCategorySubtitle.setVisibility(View.GONE);

        // image
        MyImageViewSquare imageView = (MyImageViewSquare) productView.findViewById(R.id.imageview_image);
        imageView.setLoadingView((ProgressBar) productView.findViewById(R.id.progress));
        ImageLoader.load(
                this, product.getFeaturedImage(),
                imageView, R.drawable.placeholder_three_dots,
                itemWidth, null);

        // half the screen width, minus one pixel
        ViewGroup.LayoutParams layoutParams = productView.getLayoutParams();
        layoutParams.width = itemWidth - 1;
        productView.setLayoutParams(layoutParams);

        return productView;
    }

    /**
     * Creates the vertical separator view with matching layout parameters.
     *
     * @param parent the hierarchical parent of the separator
     * @return a new vertical separator view
     */
    private View createSeparatorView(ViewGroup parent) {
        return
                inflater.inflate(
                        R.layout.item_products_vertical_separator,
                        parent,
                        false
                );
    }

    /**
     * Only the first call between resumes starts the product screen; later taps are dropped until
     * onResume clears the flag.
     */
    private void openProduct(Product product) {
        if (!navigatingToProduct) {
            navigatingToProduct = true;

            // Any product preset on the config is cleared and the config is applied before the
            // product screen starts, which receives only the product id.
            getPIOConfig().setProductFromApp(null);
            applyConfigAsync();

            Intent intent = new Intent();
            intent.putExtra("PRODUCT_ID", product.getId());
            PIOActivity.startProductActivity(this, intent);
        }
    }
}

package print.io;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import print.io.photosource.PhotoSource;
import print.io.piopublic.AddMoreProductsButtonStrategy;
import print.io.piopublic.LayoutStepStrategy;
import print.io.piopublic.PaymentOptionType;
import print.io.piopublic.ProductType;
import print.io.piopublic.Screen;
import print.io.piopublic.ScreenVersion;
import print.io.piopublic.SideMenuButton;
import print.io.piopublic.SideMenuInfoButton;
import print.io.piopublic.SingleOptionStepStrategy;

import unnamed.ViewUtils;

/**
 * Mutable, serializable settings bean for the SDK. Setters store the given values and lists as
 * they are, with no copying or validation. A list the caller changes after passing it in is
 * therefore seen here too.
 */
public class PIOConfig implements Serializable {

    /**
     * Kept constant so that streams written by this class stay readable after compatible field
     * changes. Changing it makes Java serialization reject instances written earlier. Writing an
     * instance only succeeds if every field value, including list elements, is itself
     * serializable.
     */
    private static final long serialVersionUID = 5408920887024138702L;
    /**
     * Whether the application currently running is live or not.
     */
    private boolean isLiveApplication;
    /**
     * Checked together with isLiveApplication in getProductIdFromApp. Either flag alone is enough
     * for true to be passed to ProductType.getId.
     */
    private boolean isLiveTestingApplication;
    /**
     * Unique id of the recipe that will be used
     */
    private String recipeID;
    /**
     * Normal text TypeFace path inside assets directory
     */
    private String fontPathInAssetsNormal;
    /**
     * Light text TypeFace path inside assets directory
     */
    private String fontPathInAssetsLight;
    /**
     * Bold text TypeFace path inside assets directory
     */
    private String fontPathInAssetsBold;
    /**
     * Title text TypeFace path inside assets directory
     */
    private String fontPathInAssetsTitle;
    /**
     * Resource id of the application's icon.
     */
    private int applicationIconId;
    /**
     * Partner's name (app name, or company name)
     */
    private String partnerName;
    /**
     * URL of page that shows help info
     */
    private String helpUrl;

    private String googlePlayAppUrl;

    private String googlePlayRateUrl;

    private String facebookAppId;

    private String facebookPageUrl;
    /**
     * Screens on which the country can be selected, default only products.
     */
    private List<Screen> screensWithCountrySelection;

    private boolean passedImageThumb;
    /**
     * Hide category's search bar in product screen
     */
    private boolean hideCategorySearchBar;
    /**
     * Show the "Featured Products"  screen by default.
     */
    private boolean showFeaturedProductsByDefault;

    private boolean hideComingSoonProducts;

    private boolean sdkDemo;
    private int coastersType;
    /**
     * List of available products.
     */
    private List<ProductType> availableProducts;
    /**
     * Product type passed to the SDK to be preselected.
     */
    private ProductType productFromApp;

    private String productSkuFromApp;
    /**
     * Screen to jump directly into.
     */
    private Screen jumpToScreen;
    /**
     * Screen to navigate back to.
     */
    private Screen navigateBackScreen;
    /**
     * Version of screen's flow.
     */
    private ScreenVersion screenVersion;
    /**
     * List of disabled screens.
     */
    private List<Screen> disabledScreens;
    /**
     * Shows the side menu inside the main screen.
     */
    private boolean isSideMenuEnabled;
    /**
     * If true, the side menu will appear on the right-hand side of the screen
     */
    private boolean rightSideMenu;
    /**
     * should display gear icon in SDK's header
     */
    private boolean menuIconGear;
    /**
     * List of enabled PhotoSources
     */
    private List<PhotoSource> photoSources;
    /**
     * Nullable on purpose: null means no default photo source. Holding an id instead of the
     * PhotoSource keeps the default independent of which list is set.
     */
    private Integer defaultPhotoSourceServiceId;
    /**
     * Country code
     */
    private String countryCode;
    private boolean changeableCountry;
    /**
     * Currency code
     */
    private String currencyCode;
    private boolean changeableCurrency;
    /**
     * Language code
     */
    private String languageCode;
    private boolean changeableLanguage;
    /**
     * List of Side menu's buttons that appear on top.
     */
    private List<SideMenuButton> sideMenuButtonsTop;
    /**
     * List of Side menu's info buttons.
     */
    private List<SideMenuInfoButton> sideMenuInfoButtons;
    private String bugSenseKey;
    private int splashScreenTimeout;
    private boolean sdkAppearsFromRight;
    /**
     * API server url
     */
    private String apiUrl;
    /**
     * List of enabled payment options
     */
    private List<PaymentOptionType> paymentOptions;
    /**
     * Encryption key needed for Braintree payments
     */
    private String braintreeEncryptionKey;
    /**
     * PayPal client id for PayPal payments
     */
    private String payPalClientId;
    /**
     * Email for support contact
     */
    private String supportEmail;
    /**
     * Color of the header
     */
    private int headerColor;

    private String hostAppActivity;

    private List<String> imageUris;
    /**
     * Hide photo sources in the side menu
     */
    private boolean photoSourcesHiddenInSideMenu;
    /**
     * Hide the application's version in the side menu
     */
    private boolean versionHiddenInSideMenu;
    private boolean hideStatusBar;
    /**
     * Should the images be automatically arranged
     */
    private boolean autoArrange;
    /**
     * Show the help button in the Widget
     */
    private boolean showHelp;
    /**
     * The show/hide strategy of the layout step. Default is SHOW.
     */
    private LayoutStepStrategy layoutStepStrategy;

    private AddMoreProductsButtonStrategy addMoreProductsButtonStrategy;
    /**
     * Visibility of the cancel button on Options screen
     */
    private boolean cancelOptionsButtonVisibility;

    /**
     * Double tap balloon visibility time in seconds.
     */
    private int doubleTapBalloonVisibilityTimeSeconds;

    private String screenProductImageUrl;
    /**
     * Show photos in the customize screen
     */
    private boolean showPhotosInCustomize;
    /**
     * Enable photo sources in the customize product screen
     */
    private boolean enablePhotoSourcesInCustomizeProduct;
    /**
     * Show options in the customize screen
     */
    private boolean showOptionsInCustomize;
    /**
     * Allow rotation in crop screen
     */
    private boolean rotateAllowedInCropScreen;
    /**
     * Allow adding text in crop screen
     */
    private boolean textAllowedInCropScreen;
    /**
     * Allow effects in crop screen
     */
    private boolean effectsAllowedInCropScreen;
    /**
     * Show Add More Products button in Shopping cart
     */
    private boolean showAddMoreProductsInShoppingCart;
    /**
     * Promo code
     */
    private String promoCode;
    /**
     * Track id of google analytics product
     */
    private String googleAnalyticsTrackId;

    /**
     * Close widget (with results) from shopping cart screen
     */
    private boolean closeWidgetFromShoppingCart;

    private boolean priceTitleHidden;

    /**
     * Maps a screen to a logo resource id. It is created in loadDefaults, so it is never null
     * after construction.
     */
    private LinkedHashMap<Screen, Integer> vendorLogoPerScreen;

    private List<ProductType> productsWithSpecialOfferBanner;

    /**
     * discount percent that will be displayed in prices and used for displaying of retail price (original)
     */
    private Float retailDiscountPercent;
    /**
     * Whether to display the bar with prices of selected product at the bottom of the selection screens
     */
    private boolean productsBottomBarVisibility;
    /**
     * Choose  the behavior of the SDK when the user has to select a single option in a multiple option screen.
     */
    private SingleOptionStepStrategy singleOptionStepStrategy;

    private boolean threeButtonsBarStyle;

    /**
     * Every new instance starts from the values in loadDefaults. Individual setters then override
     * single values.
     */
    public PIOConfig() {
        loadDefaults();
    }

    public AddMoreProductsButtonStrategy getAddMoreProductsButtonStrategy() {
        return addMoreProductsButtonStrategy;
    }

    private String getLanguageCode() {
        return languageCode;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public int getApplicationIconId() {
        return applicationIconId;
    }

    public List<ProductType> getAvailableProducts() {
        return availableProducts;
    }

    public String getBraintreeEncryptionKey() {
        return braintreeEncryptionKey;
    }

    public String getBugSenseKey() {
        return bugSenseKey;
    }

    public int getCoastersType() {
        return coastersType;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Returns the enabled source whose service id equals the one stored by setDefaultPhotoSource.
     * Returns null when no id is stored, photoSources has no entries, or none of them carries that
     * id. Replacing photoSources later can therefore turn a default that used to match into null.
     */
    public PhotoSource getDefaultPhotoSource() {
        if (defaultPhotoSourceServiceId != null && ViewUtils.isNotEmpty(photoSources)) {
            for (PhotoSource photoSource : photoSources) {
                // The default is kept as a service id, not a PhotoSource reference, so it is
                // matched against whatever list photoSources holds when this runs. If several
                // sources share the id, the first one in list order wins. Comparing with
                // intValue() keeps the test numeric rather than a comparison of Integer objects.
                if (photoSource.getServiceId() == defaultPhotoSourceServiceId.intValue()) {
                    return photoSource;
                }
            }
        }
        return null;
    }

    public List<Screen> getDisabledScreens() {
        return disabledScreens;
    }

    /**
     * The value is in seconds, as set through setDoubleTapBalloonVisibilityTimeSeconds.
     */
    public int getDoubleTapBalloonVisibilityTime() {
        return doubleTapBalloonVisibilityTimeSeconds;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public String getFacebookPageUrl() {
        return facebookPageUrl;
    }

    public String getFontPathInAssetsBold() {
        return fontPathInAssetsBold;
    }

    public String getFontPathInAssetsLight() {
        return fontPathInAssetsLight;
    }

    public String getFontPathInAssetsNormal() {
        return fontPathInAssetsNormal;
    }

    public String getFontPathInAssetsTitle() {
        return fontPathInAssetsTitle;
    }

    public String getGoogleAnalyticsTrackId() {
        return googleAnalyticsTrackId;
    }

    public String getGooglePlayAppUrl() {
        return googlePlayAppUrl;
    }

    public String getGooglePlayRateUrl() {
        return googlePlayRateUrl;
    }

    public int getHeaderColor() {
        return headerColor;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public String getHostAppActivity() {
        return hostAppActivity;
    }

    private boolean isChangeableLanguage() {
        return changeableLanguage;
    }

    private void setChangeableLanguage(boolean changeableLanguage) {
        this.changeableLanguage = changeableLanguage;
    }

    private void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public List<String> getImageUris() {
        return imageUris;
    }

    public Screen getJumpToScreen() {
        return jumpToScreen;
    }

    public LayoutStepStrategy getLayoutStepStrategy() {
        return layoutStepStrategy;
    }

    public Screen getNavigateBackScreen() {
        return navigateBackScreen;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public String getPayPalClientId() {
        return payPalClientId;
    }

    public List<PaymentOptionType> getPaymentOptions() {
        return paymentOptions;
    }

    public List<PhotoSource> getPhotoSources() {
        return photoSources;
    }

    public ProductType getProductFromApp() {
        return productFromApp;
    }

    /**
     * Returns -1 when no product was passed in. Otherwise the id comes from ProductType.getId,
     * called with true when either the live or the live-testing flag is set. The same product can
     * therefore yield a different id depending on those flags at the time of this call, not at the
     * time the product was set.
     */
    public int getProductIdFromApp() {
        if (productFromApp == null) {
            return -1;
        }
        return productFromApp.getId(isLiveApplication || isLiveTestingApplication);
    }

    public String getProductSkuFromApp() {
        return productSkuFromApp;
    }

    public List<ProductType> getProductsWithSpecialOfferBanner() {
        return productsWithSpecialOfferBanner;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public String getRecipeID() {
        return recipeID;
    }

    public Float getRetailDiscountPercent() {
        return retailDiscountPercent;
    }

    public String getScreenProductImageUrl() {
        return screenProductImageUrl;
    }

    public ScreenVersion getScreenVersion() {
        return screenVersion;
    }

    public List<Screen> getScreensWithCountrySelection() {
        return screensWithCountrySelection;
    }


    public List<SideMenuButton> getSideMenuButtonsTop() {
        return sideMenuButtonsTop;
    }

    public List<SideMenuInfoButton> getSideMenuInfoButtons() {
        return sideMenuInfoButtons;
    }

    public SingleOptionStepStrategy getSingleOptionStepStrategy() {
        return singleOptionStepStrategy;
    }

    public int getSplashScreenTimeout() {
        return splashScreenTimeout;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    /**
     * Returns null for a screen with no logo, so callers must check before unboxing to int.
     */
    public Integer getVendorLogoOnScreen(Screen screen) {
        return vendorLogoPerScreen.get(screen);
    }

    /**
     * Despite its verb-style name this is a plain setter: true hides the photo sources in the side
     * menu, false shows them.
     */
    public void hidePhotoSourcesInSideMenu(boolean photoSourcesHiddenInSideMenu) {
        this.photoSourcesHiddenInSideMenu = photoSourcesHiddenInSideMenu;
    }

    public boolean isAutoArrange() {
        return autoArrange;
    }

    public boolean isCancelOptionsButtonVisibile() {
        return cancelOptionsButtonVisibility;
    }

    public boolean isChangeableCountry() {
        return changeableCountry;
    }

    public boolean isChangeableCurrency() {
        return changeableCurrency;
    }

    public boolean isCloseWidgetFromShoppingCart() {
        return closeWidgetFromShoppingCart;
    }

    public boolean isEffectsAllowedInCropScreen() {
        return effectsAllowedInCropScreen;
    }

    public boolean isHideCategorySearchBar() {
        return hideCategorySearchBar;
    }

    public boolean isHideComingSoonProducts() {
        return hideComingSoonProducts;
    }

    public boolean isHideStatusBar() {
        return hideStatusBar;
    }

    public boolean isLiveApplication() {
        return isLiveApplication;
    }

    public boolean isLiveTestingApplication() {
        return isLiveTestingApplication;
    }

    public boolean isMenuIconGear() {
        return menuIconGear;
    }

    public boolean isPassedImageThumb() {
        return passedImageThumb;
    }

    public boolean isPhotoSourcesEnabledInCustomizeProduct() {
        return enablePhotoSourcesInCustomizeProduct;
    }

    public boolean isPhotoSourcesHiddenInSideMenu() {
        return photoSourcesHiddenInSideMenu;
    }

    public boolean isPhotosourcesDisabled() {
        // This is derived from disabledScreens rather than stored. Photo sources count as disabled
        // exactly when SELECT_PHOTOS is in that list, so setDisabledScreens is the way to change
        // it.
        return ViewUtils.containsElement(disabledScreens, Screen.SELECT_PHOTOS);
    }

    public boolean isPriceTitleHidden() {
        return priceTitleHidden;
    }

    public boolean isProductsBottomBarVisibile() {
        return productsBottomBarVisibility;
    }

    public boolean isRightSideMenu() {
        return rightSideMenu;
    }

    public boolean isRotateAllowedInCropScreen() {
        return rotateAllowedInCropScreen;
    }

    public boolean isSdkAppearsFromRight() {
        return sdkAppearsFromRight;
    }

    public boolean isSdkDemo() {
        return sdkDemo;
    }

    public boolean isShowFeaturedProductsByDefault() {
        return showFeaturedProductsByDefault;
    }

    public boolean isShowHelp() {
        return showHelp;
    }

    public boolean isShowOptionsInCustomize() {
        return showOptionsInCustomize;
    }

    public boolean isShowPhotosInCustomize() {
        return showPhotosInCustomize;
    }

    public boolean isShownAddMoreProductsInShoppingCart() {
        return showAddMoreProductsInShoppingCart;
    }

    public boolean isSideMenuEnabled() {
        return isSideMenuEnabled;
    }

    public boolean isTextAllowedInCropScreen() {
        return textAllowedInCropScreen;
    }

    public boolean isThreeButtonsBarStyle() {
        return threeButtonsBarStyle;
    }

    public boolean isVersionHiddenInSideMenu() {
        return versionHiddenInSideMenu;
    }

    /**
     * Loads sdk default params
     */
    public void loadDefaults() {
        // This method is public and is also run by the constructor. Calling it later resets every
        // field, including keys, live flags, the promo code and all vendor logos, not only those a
        // caller changed. Lists built here with Arrays.asList are fixed-size, so adding to or
        // removing from them throws UnsupportedOperationException. Pass a new list through the
        // setter instead.
        splashScreenTimeout = 0;
        bugSenseKey = null;
        // All ProductType values, in declaration order, as a fixed-size list.
        availableProducts = Arrays.asList(ProductType.values());
        productFromApp = null;
        productSkuFromApp = null;
        jumpToScreen = null;
        navigateBackScreen = null;
        // The screen flow starts at V_1 unless setScreenVersion changes it.
        screenVersion = ScreenVersion.V_1;
        // null here means no screen is disabled.
        disabledScreens = null;
        /* flag to show the side menu */
        isSideMenuEnabled = true;
        /**
         * The buttons on top part of side menu
         */
        sideMenuButtonsTop = Arrays.asList(
                SideMenuButton.SEARCH_BAR,
                SideMenuButton.FEATURED_PRODUCTS,
                SideMenuButton.PRODUCTS,
                SideMenuButton.HELP,
                SideMenuButton.VIEW_CART);
        // Default info buttons. Like the top buttons, this is a fixed-size list kept in the order
        // given.
        sideMenuInfoButtons = Arrays.asList(
                SideMenuInfoButton.PRICING_CHART,
                SideMenuInfoButton.SHARE_APP,
                SideMenuInfoButton.LIKE_US_FB,
                SideMenuInfoButton.RATE_APP,
                SideMenuInfoButton.ABOUT,
                SideMenuInfoButton.HOW_IT_WORKS,
                SideMenuInfoButton.PAST_ORDERS,
                SideMenuInfoButton.ORDER_STATUS);
        photoSources = null;
        defaultPhotoSourceServiceId = null;
        countryCode = null;
        changeableCountry = true;
        currencyCode = null;
        changeableCurrency = true;
        languageCode = null;
        changeableLanguage = true;
        /**
         * Resources and Ids
         */
        recipeID = "";
        /**
         * Normal text TypeFace path inside assets directory
         */
        fontPathInAssetsNormal = "";
        /**
         * Light text TypeFace path inside assets directory
         */
        fontPathInAssetsLight = "";
        /**
         * Bold text TypeFace path inside assets directory
         */
        fontPathInAssetsBold = "";
        /**
         * Title text TypeFace path inside assets directory
         */
        fontPathInAssetsTitle = "";
        /**
         * Resource id of the application's icon.
         */
        applicationIconId = 0;
        /**
         * Partner's name (app name, or company name)
         */
        partnerName = null;
        /**
         * URL of page that shows help info
         */
        helpUrl = "";

        googlePlayAppUrl = null;

        googlePlayRateUrl = null;

        facebookAppId = null;

        facebookPageUrl = null;

        // Only PRODUCTS by default. showCountrySelectionOnScreen replaces this whole list rather
        // than adding to it.
        screensWithCountrySelection =  Arrays.asList(Screen.PRODUCTS);

        passedImageThumb = false;
        /**
         * Hide category's search bar in product screen
         */
        hideCategorySearchBar = false;
        /**
         * Show the "Featured Products" screen by default.
         */
        showFeaturedProductsByDefault = true;

        hideComingSoonProducts = false;

        sdkDemo = false;

        coastersType = -1;

        hostAppActivity = null;

        threeButtonsBarStyle = false;
        /**
         * should the Side Menu appear on the right side
         */
        rightSideMenu = false;
        /**
         * should display gear icon in SDK's header
         */
        menuIconGear = false;
        /**
         * Launch the SDK from the right side of the screen
         */
        sdkAppearsFromRight = false;
        /**
         * API url of the backend
         */
        apiUrl = null;
        /**
         * List of enabled payment options
         */
        paymentOptions = Arrays.asList(PaymentOptionType.values());
        /**
         * Encryption key needed for Braintree payments
         */
        braintreeEncryptionKey = null;
        /**
         * PayPal client id for PayPal payments
         */
        payPalClientId = "YOUR_PAYPAL_CLIENT_ID";
        /**
         * Email for support contact
         */
        supportEmail = null;
        /**
         * Color of the header
         */
        headerColor = 0;

        imageUris = null;
        /**
         * Hide photo sources in side menu
         */
        photoSourcesHiddenInSideMenu = false;
        /**
         * Hide version in side menu
         */
        versionHiddenInSideMenu = false;
        /**
         * Whether the application currently running is live or not.
         */
        isLiveApplication = false;
        isLiveTestingApplication = false;
        /**
         * Hide device status bar
         */
        hideStatusBar = false;
        /**
         * Use auto-arrange
         */
        autoArrange = false;
        /**
         * Show the help button in the Widget
         */
        showHelp = false;

        // Two seconds.
        doubleTapBalloonVisibilityTimeSeconds = 2;
        /**
         * Show photos in the customize screen
         */
        showPhotosInCustomize = true;
        /**
         * Enable photo sources in the customize product screen
         */
        enablePhotoSourcesInCustomizeProduct = false;
        /**
         * Show options in the customize screen
         */
        showOptionsInCustomize = true;
        /**
         * Allow rotation in crop screen
         */
        rotateAllowedInCropScreen = true;
        /**
         * Allow adding text in crop screen
         */
        textAllowedInCropScreen = true;
        /**
         * Allow effects in crop screen
         */
        effectsAllowedInCropScreen = true;
        /**
         * Show Add More Products button in Shopping cart
         */
        showAddMoreProductsInShoppingCart = true;
        /**
         * Promo code
         */
        promoCode = null;
        /**
         * Track id of google analytics product
         */
        googleAnalyticsTrackId = null;
        /**
         * @ closeWidgetFromShoppingCart - close widget (with results) from shopping cart screen
         * @ priceTitleHidden - hide price title
         * @ screenProductImageUrl - custom product image URL
         */
        closeWidgetFromShoppingCart = false;

        priceTitleHidden = false;

        screenProductImageUrl = null;

        // A fresh map is created on every reset, which discards all logos set through
        // setVendorLogoOnScreen. The 3 is only the initial capacity, so more screens can be added.
        // Entries keep their insertion order.
        vendorLogoPerScreen = new LinkedHashMap<Screen, Integer>(3);

        productsWithSpecialOfferBanner = null;
        layoutStepStrategy = LayoutStepStrategy.SHOW;
        addMoreProductsButtonStrategy = AddMoreProductsButtonStrategy.OPEN_PRODUCTS_SCREEN;

        cancelOptionsButtonVisibility = false;
        // Boxed so that null can mean no discount configured, which is distinct from an explicit
        // 0.
        retailDiscountPercent = null;
        productsBottomBarVisibility = true;
        singleOptionStepStrategy = SingleOptionStepStrategy.PRESELECT;
    }

    /**
     * A plain setter despite its name. It only records the flag and closes nothing itself.
     */
    public void closeWidgetFromShoppingCart(boolean closeWidgetFromShoppingCart) {
        this.closeWidgetFromShoppingCart = closeWidgetFromShoppingCart;
    }

    /**
     * A plain setter despite its name; false turns the photo sources off again.
     */
    public void enablePhotoSourcesInCustomizeProduct(boolean enablePhotoSourcesInCustomizeProduct) {
        this.enablePhotoSourcesInCustomizeProduct = enablePhotoSourcesInCustomizeProduct;
    }

    public void setAddMoreProductsButtonStrategy(AddMoreProductsButtonStrategy addMoreProductsButtonStrategy) {
        this.addMoreProductsButtonStrategy = addMoreProductsButtonStrategy;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setApplicationIconId(int applicationIconId) {
        this.applicationIconId = applicationIconId;
    }

    public void setAutoArrange(boolean autoArrange) {
        this.autoArrange = autoArrange;
    }

    public void setAvailableProducts(List<ProductType> availableProducts) {
        this.availableProducts = availableProducts;
    }

    public void setBraintreeEncryptionKey(String braintreeEncryptionKey) {
        this.braintreeEncryptionKey = braintreeEncryptionKey;
    }

    public void setBugSenseKey(String bugSenseKey) {
        this.bugSenseKey = bugSenseKey;
    }

    public void setCancelOptionsButtonVisibility(boolean cancelOptionsButtonVisibility) {
        this.cancelOptionsButtonVisibility = cancelOptionsButtonVisibility;
    }

    public void setChangeableCountry(boolean changeableCountry) {
        this.changeableCountry = changeableCountry;
    }

    public void setChangeableCurrency(boolean changeableCurrency) {
        this.changeableCurrency = changeableCurrency;
    }

    public void setCoastersType(int coastersType) {
        this.coastersType = coastersType;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setDefaultPhotoSource(PhotoSource photoSource) {
        // Only the service id is stored, so this can be called before or after setPhotoSources.
        // Passing null clears the default.
        defaultPhotoSourceServiceId = (photoSource == null ? null : photoSource.getServiceId());
    }

    public void setDisabledScreens(List<Screen> disabledScreens) {
        this.disabledScreens = disabledScreens;
    }

    public void setDoubleTapBalloonVisibilityTimeSeconds(int doubleTapBalloonVisibilityTimeSeconds) {
        this.doubleTapBalloonVisibilityTimeSeconds = doubleTapBalloonVisibilityTimeSeconds;
    }

    public void setEffectsAllowedInCropScreen(boolean effectsAllowedInCropScreen) {
        this.effectsAllowedInCropScreen = effectsAllowedInCropScreen;
    }

    public void setFacebookAppId(String facebookAppId) {
        this.facebookAppId = facebookAppId;
    }

    public void setFacebookPageUrl(String facebookPageUrl) {
        this.facebookPageUrl = facebookPageUrl;
    }

    public void setFontPathInAssetsBold(String fontPathInAssetsBold) {
        this.fontPathInAssetsBold = fontPathInAssetsBold;
    }

    public void setFontPathInAssetsLight(String fontPathInAssetsLight) {
        this.fontPathInAssetsLight = fontPathInAssetsLight;
    }

    public void setFontPathInAssetsNormal(String fontPathInAssetsNormal) {
        this.fontPathInAssetsNormal = fontPathInAssetsNormal;
    }

    public void setFontPathInAssetsTitle(String fontPathInAssetsTitle) {
        this.fontPathInAssetsTitle = fontPathInAssetsTitle;
    }

    public void setGoogleAnalyticsTrackId(String googleAnalyticsTrackId) {
        this.googleAnalyticsTrackId = googleAnalyticsTrackId;
    }

    public void setGooglePlayAppUrl(String googlePlayAppUrl) {
        this.googlePlayAppUrl = googlePlayAppUrl;
    }

    public void setGooglePlayRateUrl(String googlePlayRateUrl) {
        this.googlePlayRateUrl = googlePlayRateUrl;
    }

    public void setHeaderColor(int headerColor) {
        this.headerColor = headerColor;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public void setHideCategorySearchBar(boolean hideCategorySearchBar) {
        this.hideCategorySearchBar = hideCategorySearchBar;
    }

    public void setHideComingSoonProducts(boolean hideComingSoonProducts) {
        this.hideComingSoonProducts = hideComingSoonProducts;
    }

    public void setHideStatusBar(boolean hideStatusBar) {
        this.hideStatusBar = hideStatusBar;
    }

    public void setHostAppActivity(String hostAppActivity) {
        this.hostAppActivity = hostAppActivity;
    }

    public void setImageUris(List<String> imageUris) {
        this.imageUris = imageUris;
    }

    public void setJumpToScreen(Screen jumpToScreen) {
        // The single-argument form also resets any navigate-back screen set earlier to null.
        setJumpToScreen(jumpToScreen, null);
    }

    /**
     * Both screens are stored together. A null navigateBackScreen is kept as null.
     */
    public void setJumpToScreen(Screen jumpToScreen, Screen navigateBackScreen) {
        this.jumpToScreen = jumpToScreen;
        this.navigateBackScreen = navigateBackScreen;
    }

    public void setLayoutStepStrategy(LayoutStepStrategy layoutStepStrategy) {
        this.layoutStepStrategy = layoutStepStrategy;
    }

    public void setLiveApplication(boolean liveApplication) {
        isLiveApplication = liveApplication;
    }

    /**
     * Sets only the live-testing flag and leaves isLiveApplication unchanged.
     */
    public void setLiveTestingApplication(boolean liveApplication) {
        isLiveTestingApplication = liveApplication;
    }

    public void setMenuIconGear(boolean menuIconGear) {
        this.menuIconGear = menuIconGear;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    public void setPassedImageThumb(boolean passedImageThumb) {
        this.passedImageThumb = passedImageThumb;
    }

    public void setPayPalClientId(String payPalClientId) {
        this.payPalClientId = payPalClientId;
    }

    /**
     * Replaces the default list, which holds all PaymentOptionType values, with the list given.
     */
    public void setPaymentOptions(List<PaymentOptionType> paymentOptions) {
        this.paymentOptions = paymentOptions;
    }

    /**
     * The default source is looked up in this list, so a list without the stored service id makes
     * getDefaultPhotoSource return null.
     */
    public void setPhotoSources(List<PhotoSource> photoSources) {
        this.photoSources = photoSources;
    }

    public void setPriceTitleHidden(boolean priceTitleHidden) {
        this.priceTitleHidden = priceTitleHidden;
    }

    public void setProductFromApp(ProductType productFromApp) {
        this.productFromApp = productFromApp;
    }

    public void setProductSkuFromApp(String productSkuFromApp) {
        this.productSkuFromApp = productSkuFromApp;
    }

    public void setProductsBottomBarVisibility(boolean productsBottomBarVisibility) {
        this.productsBottomBarVisibility = productsBottomBarVisibility;
    }

    public void setProductsWithSpecialOfferBanner(List<ProductType> productsWithSpecialOfferBanner) {
        this.productsWithSpecialOfferBanner = productsWithSpecialOfferBanner;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setRecipeID(String recipeID) {
        this.recipeID = recipeID;
    }

    /**
     * Accepts null to clear the discount. No range is enforced here.
     */
    public void setRetailDiscountPercent(Float retailDiscountPercent) {
        this.retailDiscountPercent = retailDiscountPercent;
    }

    public void setRightSideMenu(boolean rightSideMenu) {
        this.rightSideMenu = rightSideMenu;
    }

    public void setRotateAllowedInCropScreen(boolean rotateAllowedInCropScreen) {
        this.rotateAllowedInCropScreen = rotateAllowedInCropScreen;
    }

    public void setScreenProductImageUrl(String screenProductImageUrl) {
        this.screenProductImageUrl = screenProductImageUrl;
    }

    public void setScreenVersion(ScreenVersion screenVersion) {
        this.screenVersion = screenVersion;
    }

    public void setSdkAppearsFromRight(boolean sdkAppearsFromRight) {
        this.sdkAppearsFromRight = sdkAppearsFromRight;
    }

    public void setSdkDemo(boolean sdkDemo) {
        this.sdkDemo = sdkDemo;
    }

    public void setShowAddMoreProductsInShoppingCart(boolean showAddMoreProductsInShoppingCart) {
        this.showAddMoreProductsInShoppingCart = showAddMoreProductsInShoppingCart;
    }

    public void setShowFeaturedProductsByDefault(boolean showFeaturedProductsByDefault) {
        this.showFeaturedProductsByDefault = showFeaturedProductsByDefault;
    }

    public void setShowHelp(boolean showHelp) {
        this.showHelp = showHelp;
    }

    public void setShowOptionsInCustomize(boolean showOptionsInCustomize) {
        this.showOptionsInCustomize = showOptionsInCustomize;
    }

    public void setShowPhotosInCustomize(boolean showPhotosInCustomize) {
        this.showPhotosInCustomize = showPhotosInCustomize;
    }

    public void setSideMenuButtonsTop(List<SideMenuButton> sideMenuButtonsTop) {
        this.sideMenuButtonsTop = sideMenuButtonsTop;
    }

    /**
     * Overrides the default of true set in loadDefaults.
     */
    public void setSideMenuEnabled(boolean isSideMenuEnabled) {
        this.isSideMenuEnabled = isSideMenuEnabled;
    }

    public void setSideMenuInfoButtons(List<SideMenuInfoButton> sideMenuInfoButtons) {
        this.sideMenuInfoButtons = sideMenuInfoButtons;
    }

    public void setSingleOptionStepStrategy(SingleOptionStepStrategy singleOptionStepStrategy) {
        this.singleOptionStepStrategy = singleOptionStepStrategy;
    }

    public void setSplashScreenTimeout(int splashScreenTimeout) {
        this.splashScreenTimeout = splashScreenTimeout;
    }

    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public void setTextAllowedInCropScreen(boolean textAllowedInCropScreen) {
        this.textAllowedInCropScreen = textAllowedInCropScreen;
    }

    /**
     * Sets all three crop-screen permissions in one call. Each can also be set alone through its
     * own setter.
     */
    public void setUpCropScreen(boolean rotateAllowed, boolean textAllowed, boolean effectsAllowed) {
        this.rotateAllowedInCropScreen = rotateAllowed;
        this.textAllowedInCropScreen = textAllowed;
        this.effectsAllowedInCropScreen = effectsAllowed;
    }

    /**
     * A second call for the same screen replaces the earlier id and keeps the screen's first
     * insertion position. A null id stores a null mapping, which getVendorLogoOnScreen reports the
     * same way as a missing entry.
     */
    public void setVendorLogoOnScreen(Screen screen, Integer vendorLogoResId) {
        vendorLogoPerScreen.put(screen, vendorLogoResId);
    }

    public void setVersionHiddenInSideMenu(boolean versionHiddenInSideMenu) {
        this.versionHiddenInSideMenu = versionHiddenInSideMenu;
    }

    /**
     * Replaces the list, so pass every screen that should show the selector. That includes
     * PRODUCTS if it should keep it.
     */
    public void showCountrySelectionOnScreen(List<Screen> screens) {
        screensWithCountrySelection = screens;
    }

    /**
     * A plain setter despite its name; false returns to the default bar style.
     */
    public void useThreeButtonsBarStyle(boolean threeButtonsBarStyle) {
        this.threeButtonsBarStyle = threeButtonsBarStyle;
    }
}

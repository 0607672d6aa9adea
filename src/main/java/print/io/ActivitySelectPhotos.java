/*
 * Lets the user pick photos from the configured photo sources for a product, then opens the
 * customize screen that fits the product type. onCreate builds one button per source, up to six
 * over one or two rows, and a navigator holder through which the active source's navigator reads
 * and changes the shared selectedPhotos list. onResume rebuilds that list from PhotoStorage plus
 * the configured image URIs, then loadProduct either reuses product data it already has or starts
 * SelectPhotosProductLoader. reloadProduct sets the product id, the customization and
 * maxImageCount, shows the count and switches once to the default source. The selection is saved
 * to PhotoStorage on pause and before the customize screen opens.
 */
package print.io;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import print.io.beans.CustomizeProduct;
import print.io.beans.GenericPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.piopublic.Dimension;
import print.io.piopublic.PhotoData;
import print.io.view.TextViewFontLight;

import unnamed.Analytics;
import unnamed.AnalyticsEvent;
import unnamed.ApiRequestBatch;
import unnamed.BaseHelpDialog;
import unnamed.ConfirmDialogs;
import unnamed.DialogUtils;
import unnamed.PhotoStorage;
import unnamed.StringUtils;
import unnamed.TaggedLogger;
import unnamed.TextShrinker;
import unnamed.ViewUtils;
import unnamed.WhatsNewTask;

@SuppressLint("NewApi")
public class ActivitySelectPhotos extends ActivitySideMenu {
    static final TaggedLogger log = new TaggedLogger(ActivitySelectPhotos.class);

    /**
     * Set true only by DataFetchBatch.onFinish once all product data is present; onNewIntent
     * clears it so a new intent is fetched again.
     */
    boolean dataFetched;
    /**
     * DataFetchBatch.onFinish requires product, productVariant and a non-empty
     * productBuildOptions, or it shows an error and stops.
     */
    Product product;
    ProductVariant productVariant;
    List<ProductBuildOption> productBuildOptions;

    private CustomizeProduct customizeProduct;
    private int productId;
    private CartItem cartItem;
    private RelativeLayout previewContainer;
    private TextView emptyView;
    private TextViewFontLight imageCountView;
    /**
     * Zero until reloadProduct runs; its source depends on the product type there, and it caps
     * selection through isMaxPhotosSelected.
     */
    private int maxImageCount;
    private View selectedView;
    private TextView selectAllButton;
    private PhotoSource defaultSource;
    private PhotoSource currentSource;
    private PhotoSourceNavigator<?> navigator;
    private PhotoSourceNavigatorHolder navigatorHolder;
    /**
     * Photos from the configured image URIs; onResume merges them into selectedPhotos once and
     * then empties this list, so they are never added twice.
     */
    private List<GenericPhoto> pendingPhotos;
    /**
     * Recreated on each onResume; onPhotoSelected and onPhotoUnselected keep each photo's
     * indexOfPhoto running from 0 to size minus one.
     */
    private List<GenericPhoto> selectedPhotos;
    ApiRequestBatch batchTask;

    /**
     * Maps a source's service id to its button so switchPhotoSource can highlight it; a repeated
     * service id keeps the later button.
     */
    private AbstractMap<Integer, View> viewsByServiceId;

    /**
     * Request code passed to startActivityForResult in openCustomize and matched in
     * onActivityResult.
     */
    private static final int CUSTOMIZE_RESULT = 0xC001;
    /**
     * Keys each photo by its image URL, so two photos with the same URL leave only the last one in
     * the bundle.
     */
    private Bundle photosToBundle(List<GenericPhoto> photos) {
        Bundle bundle = new Bundle();
        for (GenericPhoto photo : photos)
            bundle.putParcelable(photo.getImageUrl(), photo);
        return bundle;
    }

    /**
     * The chosen source button is marked selected and disabled so it cannot be tapped again, and
     * the previous one is restored to normal.
     */
    private void selectView(View v) {
        if (selectedView != null) {
            selectedView.setSelected(false);
            selectedView.setEnabled(true);
        }

        selectedView = v;
        selectedView.setSelected(true);
        selectedView.setEnabled(false);
    }

    private void setupSourceView(View view, final PhotoSource source) {
        ImageView icon = (ImageView)view.findViewById(R.id.imageview_photo_icon);
        TextView name = (TextView)view.findViewById(R.id.textview_photo_text);

        // Zero width with weight 1 splits each row evenly among its buttons.
        view.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        icon.setImageDrawable(source.getSelectImagesIcon(this));
        name.setText(source.getName(this));
        TextShrinker.shrinkToFit(name);

        // A tap logs a Photo Sources analytics event with the source name, then switches to that
        // source.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	String screen = String.format("Photosource - %s", source.getName(ActivitySelectPhotos.this));
                Analytics.sendEvent(ActivitySelectPhotos.this, new AnalyticsEvent("Photo Sources", screen, screen, 0));
            	
                switchPhotoSource(source);
            }
        });
    }

    /**
     * The current navigator is paused before anything else, so if login is cancelled or fails the
     * old navigator can be resumed and the empty message recomputed for it.
     */
    private void switchPhotoSource(final PhotoSource source) {
        setSourceListVisible(false);
        showEmptyMessage(false);
        if (navigator != null)
            navigator.pause();

        if (source.isAuthorized(this)) {
            currentSource = source;
            navigator = source.createPhotoSourceNavigator(navigatorHolder);
            // Select-all stays hidden until the new navigator asks for a mode through
            // setSelectionButtonMode.
            selectAllButton.setVisibility(View.GONE);
            selectView(viewsByServiceId.get(source.getServiceId()));

            // The preview area is cleared first so only the new navigator's preview is shown.
            previewContainer.removeAllViews();
            navigator.showPreview(previewContainer);
        } else {
            source.login(this, new PhotoSource.AuthorizationCompleteCallback() {
                @Override
                public void call(final boolean cancelled, final boolean authorized, final String errorMessage) {
                    runWhenResumed(new Runnable() {
                        @Override
                        public void run() {
                            // A cancelled login silently returns to the previous source; only a
                            // login that finished without authorization shows the failure message.
                            if (cancelled) {
                                if (navigator != null) {
                                    navigator.resume();
                                    showEmptyMessage(!navigator.hasPrintableMedia());
                                }
                            } else {
                                // A login that was not cancelled and reports authorized switches to
                                // the source exactly as the direct path does.
                                if (authorized) {
                                    currentSource = source;
                                    navigator = source.createPhotoSourceNavigator(navigatorHolder);
                                    selectAllButton.setVisibility(View.GONE);
                                    selectView(viewsByServiceId.get(source.getServiceId()));

                                    previewContainer.removeAllViews();
                                    navigator.showPreview(previewContainer);
                                } else {
                                    if (navigator != null) {
                                        navigator.resume();
                                        showEmptyMessage(!navigator.hasPrintableMedia());
                                    }
                                    DialogUtils.showMessage(ActivitySelectPhotos.this, getString(R.string.failed_to_login_to_photo_source, source.getName(ActivitySelectPhotos.this)));
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photos);

        previewContainer = (RelativeLayout)findViewById(R.id.photosource_preview);
        emptyView = (TextView)findViewById(R.id.textview_empty);
        imageCountView = (TextViewFontLight) findViewById(R.id.textview_pic_num);
        selectAllButton = (TextView)findViewById(R.id.textview_select_all_button);

        // The source list starts visible; switchPhotoSource and onPreviewChanged hide it once a
        // source shows its preview.
        setSourceListVisible(true);
        viewsByServiceId = new LinkedHashMap<Integer, View>();
        List<PhotoSource> photoSources = getPIOConfig().getPhotoSources();
        if (ViewUtils.isNotEmpty(photoSources)) {
            LinearLayout dummy1 = (LinearLayout) findViewById(R.id.dummy_1);
            LinearLayout dummy2 = (LinearLayout) findViewById(R.id.dummy_2);

            dummy1.removeAllViews();
            dummy2.removeAllViews();

            // At most six sources get buttons, split across two rows when there are four or more.
            // With 5 sources, second_part is 2 and first_part 3; with 7, the cap gives 3 and 3 and
            // the seventh gets neither a button nor a map entry; with 3, all go on the first row
            // and the second is hidden.
            int first_part = Math.min(photoSources.size(),6);
            int second_part = 0;
            int i;
            if (first_part >= 4) {
                second_part = first_part / 2;
                first_part = first_part - second_part;
            } else {
                dummy2.setVisibility(View.GONE);
            }

            for (i = 0; i < first_part; i++) {
                View view = inflater.inflate(R.layout.item_photosource_name_and_icon, dummy1, false);
                setupSourceView(view, photoSources.get(i));
                dummy1.addView(view);

                viewsByServiceId.put(photoSources.get(i).getServiceId(), view);
            }
            // Offsetting by first_part lets the second row take the sources right after those on
            // the first.
            for (i = 0; i < second_part; i++) {
                View view = inflater.inflate(R.layout.item_photosource_name_and_icon, dummy2, false);
                setupSourceView(view, photoSources.get(i+first_part));
                dummy2.addView(view);

                viewsByServiceId.put(photoSources.get(i+first_part).getServiceId(), view);
            }

            // Only set when there are sources; switchToDefaultSource uses it once and then clears
            // it.
            defaultSource = getPIOConfig().getDefaultPhotoSource();
        }

        pendingPhotos = new ArrayList<GenericPhoto>();
        // Blank URIs are skipped, and each kept URI gets an index equal to its position among the
        // pending photos, so the indices stay contiguous.
        if (ViewUtils.isNotEmpty(getPIOConfig().getImageUris())) {
            for (String uri : getPIOConfig().getImageUris())
                if (StringUtils.isNotBlank(uri))
                    pendingPhotos.add(new GenericPhoto(uri, uri, 0, 0, true, 160, pendingPhotos.size()));
        }

        // The holder is the only path through which a navigator reads or changes this activity's
        // selection and dialogs.
        navigatorHolder = new PhotoSourceNavigatorHolder() {
            Dimension minDimension;

            // Progress show and dismiss map to acquire and release, so each show needs a matching
            // dismiss.
            @Override public void dismissProgressDialog() {
                release();
            }
            @Override public FragmentActivity getActivity() {
                return ActivitySelectPhotos.this;
            }
            @Override public List<PhotoData> getSelectedPhotos() {
                // Hands the navigator a new list, so adding to or removing from it leaves
                // selectedPhotos unchanged.
                return new ArrayList<PhotoData>(selectedPhotos);
            }

            // minDimension is read from customizeProduct on the first call and kept, and a missing
            // value counts as 0 by 0, which never warns. A photo with an unknown width or height
            // (zero or less) never warns either. For legacy types orientation is ignored: with a
            // minimum of 1200 by 1800, minWidth is 1800 and minHeight 1200, so a 1700 by 2000
            // photo passes. Other types compare width and height as given, so a 2000 wide by 1700
            // high photo fails against 1800 height.
            @Override public boolean hasResolutionWarning(int width, int height) {
                if (minDimension == null) {
                    minDimension = customizeProduct.getMinRequiredPhotoDimension();
                    if (minDimension == null)
                        minDimension = new Dimension(0, 0);
                }
                if (width > 0 && height > 0) {
                    if (ViewUtils.isLegacyType(productId)) {
                        int minWidth = Math.max(minDimension.getWidth(), minDimension.getHeight());
                        int minHeight = Math.min(minDimension.getWidth(), minDimension.getHeight());
                        if (Math.max(width, height) < minWidth || Math.min(width, height) < minHeight)
                            return true;
                    } else {
                        if (width < minDimension.getWidth() || height < minDimension.getHeight())
                            return true;
                    }
                }
                return false;
            }

            @Override
            public boolean isMaxPhotosSelected() {
            	// Products matched by isCappedAtMaxImageCount are capped at maxImageCount,
            	// all others at 500. Only an exact match with the cap counts as full.
            	if(isCappedAtMaxImageCount()) {
                	
                	 if (selectedPhotos.size() != maxImageCount)
                		 return false;
                     return true;
                	
            	} else {
            		 if (selectedPhotos.size() != 500)
                 		 return false;
                      return true;
            	}
            }

            
            // The new photo's index is the list size before adding, which is its position at the
            // end, and that index is returned. When full, a toast is shown and -1 is returned. The
            // service id comes from currentSource, so a source must already have been switched to.
            @Override public int onPhotoSelected(PhotoData photo) {
            if (!isMaxPhotosSelected()) {
            	
                int indexOfPhoto;
                indexOfPhoto = selectedPhotos.size();
                int serviceId = currentSource.getServiceId();
                selectedPhotos.add(new GenericPhoto(photo, serviceId, indexOfPhoto));
                updateImageCount();
                return indexOfPhoto;
            }
            	else {
                	  Toast.makeText(ActivitySelectPhotos.this, R.string.max_image_count_exceed_thickprints_photo_select, Toast.LENGTH_SHORT ).show();
                	
                }
                return -1;
            }

            // After removal, later photos shift their index down by one to keep them contiguous:
            // indices 0, 1, 2, 3 with 1 removed become 0, 1, 2. An unknown URL changes nothing.
            @Override public void onPhotoUnselected(String imageUrl) {
                GenericPhoto unselectedPhoto = PhotoData.findByImageUrl(selectedPhotos, imageUrl);
                if (unselectedPhoto != null && selectedPhotos.remove(unselectedPhoto)) {
                    int indexOfPhoto = unselectedPhoto.getIndexOfPhoto();
                    for (GenericPhoto p : selectedPhotos)
                        if (p.getIndexOfPhoto() > indexOfPhoto)
                            p.setIndexOfPhoto(p.getIndexOfPhoto() - 1);
                    updateImageCount();
                }
            }

            @Override
            public void onPreviewChanged() {
                setSourceListVisible(false);
                // The empty message shows only when the active navigator reports no printable
                // media.
                showEmptyMessage(!navigator.hasPrintableMedia());
            }

            @Override
            public void setSelectionButtonMode(SelectionButtonMode mode) {
                // Even when the navigator asks for select-all, the button stays hidden once the
                // selection is full.
                if (mode == SelectionButtonMode.SELECT_ALL) {
                    if(isMaxPhotosSelected()){
                        selectAllButton.setVisibility(View.GONE);
                        return;
                    }
                    selectAllButton.setText(getString(R.string.select_all));
                    selectAllButton.setVisibility(View.VISIBLE);
                } else if (mode == SelectionButtonMode.DESELECT_ALL) {
                    selectAllButton.setText(getString(R.string.deselect_all));
                    selectAllButton.setVisibility(View.VISIBLE);
                } else if (mode == SelectionButtonMode.NONE)
                    selectAllButton.setVisibility(View.GONE);
            }
            @Override
            public DialogFragment showInformationDialog(String message) {
                return DialogUtils.showMessage(ActivitySelectPhotos.this, message);
            }
            @Override
            public void showProgressDialog() {
                acquire();
            }

        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as in onResume and loadProduct, read the new
        // extras; clearing dataFetched makes loadProduct fetch again.
        setIntent(intent);
        dataFetched = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases any running batch request, and the selection is written to PhotoStorage so
        // onResume can restore it.
        ViewUtils.releaseQuietly(batchTask);
        PhotoStorage.savePhotos(this, photosToBundle(selectedPhotos));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A position of -1 means no cart item is being edited; otherwise this screen works on a
        // clone of the cart's entry, not the entry itself.
        int pos = getIntent().getIntExtra("CART_ITEM_POSITION", -1);
        cartItem = pos == -1 ? null : (CartItem) getShoppingCart().getItems().get(pos).clone();

        selectedPhotos = new ArrayList<GenericPhoto>();
        Bundle savedPhotos = PhotoStorage.loadPhotos(this);
        if (savedPhotos != null)
            for (String key : savedPhotos.keySet())
                selectedPhotos.add((GenericPhoto) savedPhotos.getParcelable(key));
        // With ADD_MORE_PHOTOS set, the configured photos are not added, but they are still
        // cleared below.
        if (!getIntent().getBooleanExtra("ADD_MORE_PHOTOS", false))
            selectedPhotos.addAll(pendingPhotos);
        pendingPhotos.clear();

        loadProduct();
    }

    private void setSourceListVisible(boolean isVisible) {
        ViewUtils.setVisibleOrGone(isVisible,
                findViewById(R.id.scrollview_select_photos_from));
    }

    private void showEmptyMessage(boolean isVisible) {
        if (isVisible) {
            emptyView.setText(R.string.no_printable_media);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Cached data is reused when it was fetched for the same SKU the intent asks for, or when a
     * cart item supplies it; reloadProduct(false) keeps an existing customization. Otherwise the
     * product is loaded on a background thread.
     */
    private void loadProduct() {
        if (dataFetched
                && productVariant != null
                && productVariant.getSku().equalsIgnoreCase(
                getIntent().getStringExtra(
                        "PRODUCT_VARIANT_SKU"))) {
            reloadProduct(false);
        } else if (cartItem != null) {
            reloadProduct(false);
        } else {
            ViewUtils.startThread(new SelectPhotosProductLoader(this));
        }
    }

    final class DataFetchBatch extends ApiRequestBatch {
        DataFetchBatch(ActivitySideMenu activity) {
            super(activity);
        }

        @Override
        public void onFinish() {
            if (product == null || productVariant == null
                    || ViewUtils.isEmptyOrNull(productBuildOptions)) {
                DialogUtils.showErrorDialog(ActivitySelectPhotos.this);
                log.error("Something was not fetched by batch API call.");
                return;
            }

            log.info("Data fetched successfully.");

            dataFetched = true;
            reloadProduct(true);
        }

        /**
         * Cancelling the data fetch closes the screen.
         */
        @Override
        public void onCancel() {
        	ActivitySelectPhotos.this.finish();
        }
    }

    /**
     * The default source is applied once, so later reloadProduct calls from onResume keep whatever
     * source the user picked.
     */
    private void switchToDefaultSource() {
        if (defaultSource != null) {
            switchPhotoSource(defaultSource);
            defaultSource = null;
        }
    }

    /**
     * rebuildCustomization is true only after a fresh fetch. A cart item supplies product, id and
     * variant; otherwise product must already be set or this fails.
     */
    private void reloadProduct(boolean rebuildCustomization) {
        if (cartItem != null) {
            product = cartItem.getProduct();
            productId = cartItem.getProductId();
            productVariant = cartItem.getProductVariant();
        } else {
            productId = product.getId();
        }

        if (rebuildCustomization || customizeProduct == null) {
            if (cartItem != null) {
                customizeProduct = cartItem.getCustomizeProduct();
            } else {
                customizeProduct = ViewUtils.createCustomizeProduct(productId,
                        productVariant, productBuildOptions, getIntent()
                        .getStringArrayListExtra(
                                "PRODUCT_BUILD_OPTION_NAMES"),
                        getIntent()
                                .getIntExtra(
                                        "PRODUCT_COASTERS_TYPE",
                                        1));
            }
        }
        // The cap must be set before updateImageCount, which shows it. Coasters take it
        // from the product type, defaulting to 1.
        if (ViewUtils.isKnownProductType(productId)) {
            maxImageCount = customizeProduct.getTotalImageLayersCount();
        } else if (ViewUtils.isPhotobookType(productId)) {
            maxImageCount = customizeProduct.getTotalImageLayersCount();
        } else if (ViewUtils.isCoasterType(productId)) {
            if (cartItem != null) {
                maxImageCount = cartItem.getProductType();
            } else {
                maxImageCount = getIntent().getIntExtra(
                        "PRODUCT_COASTERS_TYPE",
                        1);
            }
        } else {
            // Any other product takes its cap from the variant's maximum image count.
            maxImageCount = productVariant.getMaxImages();
        }

        updateImageCount();
        switchToDefaultSource();

        // Lets an already active navigator redraw its marks from the restored selectedPhotos.
        if (navigator != null)
            navigator.updateSelectedPhotos();

        ViewUtils.startThread(new WhatsNewTask(this));
        String screen = String.format("Select Photos - %s", product.getName());
        Analytics.sendScreen(this, screen);
    }

    /**
     * Coasters count as capped only when maxImageCount is not 1; a coaster with a cap of 1 falls
     * back to the 500 limit in isMaxPhotosSelected.
     */
    private boolean isCappedAtMaxImageCount() {
	
	if(productId==Constants.ProductIds.thickPrintsId || productId == Constants.ProductIds.magnetgramId
           || productId == Constants.ProductIds.minibooksId ||productId == Constants.ProductIds.tinybooksId
           || (ViewUtils.isCoasterType(productId) && maxImageCount != 1)) {
		return true;
	}else{
		return false;
	}
}
    private void updateImageCount() {
    	
    	// A productId of 0 means reloadProduct has not run yet, so nothing is shown.
    	if(productId != 0) {
    	
    	// Products with an open count show only the number selected, such as 7; others show
    	// selected over cap, such as 3/4, with the plural form chosen by the cap.
    	if (productId == Constants.ProductIds.metalMagnetsId || productId == Constants.ProductIds.printsId || productId == Constants.ProductIds.openQuantityProductId) {
    		imageCountView.setText(getResources().getQuantityString(R.plurals.Images, selectedPhotos.size(), selectedPhotos.size()));
    	}else{
    		imageCountView.setText(getResources().getQuantityString(R.plurals.Images, maxImageCount, (selectedPhotos.size()+"/"+maxImageCount)));
    		}
    	}
    }

    /**
     * isBackPress true clears the stored photos instead of saving them, so a back press into
     * customize does not carry this selection along.
     */
    public void openCustomize(boolean isBackPress) {
        // Make sure something is selected before continuing.
        if (selectedPhotos.isEmpty()) {
            Toast toast = Toast.makeText(this, getString(R.string.please_select_at_least_one_image), Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        // Pick the customize screen for this product type.
        Class<?> activity = null;
        // Types are checked in this order: known, legacy, photobook, coaster. Coasters of type 4
        // go to the list screen and type 1 to the product screen; any other coaster type or
        // unmatched product leaves activity null and nothing opens.
        if (ViewUtils.isKnownProductType(productId)) {
            activity = ActivityCustomizeProduct.class;
        } else if (ViewUtils.isLegacyType(productId)) {
            activity = ActivityCustomizeList.class;
        } else if (ViewUtils.isPhotobookType(productId)) {
            activity = ActivityCustomizePhotobook.class;
        } else if (ViewUtils.isCoasterType(productId)) {
            int productType;
            if (cartItem != null) {
                productType = cartItem.getProductType();
            } else {
                productType = getIntent().getIntExtra("PRODUCT_COASTERS_TYPE", 1);
            }

            if (productType == 4) {
                activity = ActivityCustomizeList.class;
            } else if (productType == 1) {
                activity = ActivityCustomizeProduct.class;
            }
        }

        if (activity == null) {
            return;
        }

        // Prepare the customize activity with necessary data.
        Intent intent = new Intent(this, activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The current extras are copied first, then PRODUCT_ID and PRODUCT_VARIANT_SKU are set
        // from this screen's state.
        intent.putExtras(getIntent());
        intent.putExtra("PRODUCT_ID", productId);
        intent.putExtra("PRODUCT_VARIANT_SKU", productVariant.getSku());
        if (!isBackPress) {
            PhotoStorage.savePhotos(this, photosToBundle(selectedPhotos));
        } else
            PhotoStorage.clearPhotos(this);
        // Removing ADD_MORE_PHOTOS means a later onResume adds the configured photos and a later
        // back press leaves normally instead of reopening customize.
        getIntent().removeExtra("ADD_MORE_PHOTOS");
        startActivityForResult(intent, CUSTOMIZE_RESULT);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // When editing a cart item this screen closes right away, so no result comes back to it.
        if (cartItem != null)
            finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the customize screen closes this one, passing OK on to its own
        // caller.
        if (requestCode == CUSTOMIZE_RESULT && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The navigator gets the first chance to handle back; only if it declines does the screen
        // react.
        if (navigator != null && navigator.onNavigateBack())
            return;

        if (navigator != null)
            navigator.pause();

        // When editing a cart item or adding more photos, back returns to customize with stored
        // photos cleared instead of leaving.
        if (cartItem != null || getIntent().getBooleanExtra("ADD_MORE_PHOTOS", false)) {
            openCustomize(true);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
    public void onClickBack(View buttonBack) {

        onBackPressed();
    }

    /**
     * Product ids not named here leave fullMessage null when the dialog is shown.
     */
    @Override
    public void onClickHelp(View view) {
        String fullMessage = null;
        String title = getString(R.string.select_photos_title);
        if (productId == Constants.ProductIds.canvasWrapsId
                ) {
            fullMessage = getString(R.string.help_select_photos_canvas);
        } else if (productId == Constants.ProductIds.metalMagnetsId) {
            fullMessage = getString(R.string.help_select_photos_metal_magnets);
        } else if (productId == Constants.ProductIds.tinybooksId
                || productId == Constants.ProductIds.minibooksId
                || productId == Constants.ProductIds.magnetgramId
                || productId == Constants.ProductIds.mousepadsId
                || productId == Constants.ProductIds.coastersId
                || productId == Constants.ProductIds.stoneCoastersId
                || productId == Constants.ProductIds.flatCardsId
                || productId == Constants.ProductIds.wallCalendarsId
                || productId == Constants.ProductIds.thickPrintsId
                ) {
            fullMessage = getString(R.string.help_select_photos_general, product.getName());
        } else if (productId == Constants.ProductIds.acrylicPrintsId
                || productId == Constants.ProductIds.framedPrintsId
                || productId == Constants.ProductIds.acrylicBlocksId
                || productId == Constants.ProductIds.wovenBlanketsId
                || productId == Constants.ProductIds.tabletCasesId
                || productId == Constants.ProductIds.showerCurtainsId
                || productId == Constants.ProductIds.phoneCasesId
                || productId == Constants.ProductIds.fleeceBlanketsId
                || productId == Constants.ProductIds.everythingBagsId
                || productId == Constants.ProductIds.throwPillowsId
                || productId == Constants.ProductIds.metalPrintsId
                || productId == Constants.ProductIds.openQuantityProductId
                || productId == Constants.ProductIds.dogBedsId
                || productId == Constants.ProductIds.canvasPostersId
                || productId == Constants.ProductIds.artPostersId
                || productId == Constants.ProductIds.wallClingsId
                || productId == Constants.ProductIds.canvasMinisId
                || productId == Constants.ProductIds.toteBagsId
                ) {
            fullMessage = getString(R.string.help_select_photos_general_2, product.getName(), product.getName(), product.getName());
        }
        DialogUtils.showMessage(this, fullMessage, title);
    }

    public void onClickNext(View nextButton) {
        String message1;
        String message2;
        // Known, photobook and coaster products with fewer photos than the cap ask for
        // confirmation first, for example 2 selected of 4; other products, or a full selection, go
        // straight on.
        if (selectedPhotos.size() < maxImageCount
                && (ViewUtils.isKnownProductType(productId)
                || ViewUtils.isPhotobookType(productId) || ViewUtils
                .isCoasterType(productId))) {
            String photos1 = getResources().getQuantityString(
                    R.plurals.images, selectedPhotos.size(),
                    selectedPhotos.size());
            String photos2 = getResources().getQuantityString(
                    R.plurals.images, maxImageCount, maxImageCount);
           message1 = getString(R.string.less_photos, photos1, photos2);
           message2 = getString(R.string.continue_with, photos1);
           DialogUtils.showConfirmDialog(ActivitySelectPhotos.this, Html.fromHtml(message1), message2, new ConfirmDialogs.Callback() {
				@Override
				public void onResult(BaseHelpDialog dialog, boolean ok) {
					if (ok)
						openCustomize(false);
				}
			});
        } else {
            openCustomize(false);
        }
    }

    /**
     * Does nothing until a source has been switched to, since there is no navigator before then.
     */
    public void onClickSelectAllButton(View selectAllButton) {
        if (navigator != null)
            navigator.selectionButtonOnClick();
    }
}

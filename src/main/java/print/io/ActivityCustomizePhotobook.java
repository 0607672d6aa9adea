/*
 * Drives the photobook customization screen, where the user fills each page's image layers with
 * added photos, edits text layers, switches templates and moves between pages toward the cart. On
 * the first ready empty page it fills every image layer of every page with random photos on a
 * background thread, tracking completion through a shared countdown and the isFillingSpaces and
 * spacesFilled flags. A bottom drawer lets the user swap the photo in one layer: opening it
 * records the layer id, a grid tap selects a photo, and Replace populates that layer. Saving to
 * the cart checks that the page is full and that default texts changed, with a design preview
 * exported first when on page zero.
 */
package print.io;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import print.io.beans.CustomizeProduct;
import print.io.beans.GenericPhoto;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.producttemplate.Space;
import print.io.imageloader.MyImageView;
import print.io.superactivities.SuperActivityCustomize;
import print.io.view.CustomizeProductView;

import unnamed.Analytics;
import unnamed.AnalyticsEvent;
import unnamed.BaseHelpDialog;
import unnamed.ConfirmDialogs;
import unnamed.DialogUtils;
import unnamed.ImageLoader;
import unnamed.LayerActionHandler;
import unnamed.LayerPhotoEditor;
import unnamed.OnCompleteListener;
import unnamed.OptionGridAdapter;
import unnamed.PageLabels;
import unnamed.PageSpinnerAdapter;
import unnamed.PhotobookPhotoAdapter;
import unnamed.PhotobookCustomizeListener;
import unnamed.StringUtils;
import unnamed.TaggedLogger;
import unnamed.ToggleListener;
import unnamed.ViewUtils;

/**
 * Page filling, replace-drawer state and template-picker visibility live in the fields below;
 * saveState and restoreState carry the drawer and picker state across recreation.
 */
@SuppressLint("ClickableViewAccessibility")
public class ActivityCustomizePhotobook extends SuperActivityCustomize {
    protected static final TaggedLogger log2 = new TaggedLogger(ActivityCustomizePhotobook.class);

    /**
     * Set once the random fill finishes; after that, onSpaceReady stops triggering a random fill
     * and fills empty pages with fillLayersWithPhotos instead.
     */
    private boolean spacesFilled;
    /**
     * True from the start of a random fill until the last image layer reports completion; it
     * blocks a second fill and makes Next and the fullness check act as if the page were not full.
     */
    private boolean isFillingSpaces;

    /**
     * Id of the layer whose photo the drawer would replace, or null when the drawer is closed;
     * onClickReplace resolves the layer from it.
     */
    private String replacePhotoLayerId;
    private MyImageView currentImageView;
    private GridView replacePhotoGrid;
    private ViewGroup replacePhotoDrawer;
    private Animation drawerSlideOutAnimation;
    private Animation drawerSlideInAnimation;
    private View forwardButtonLayout, saveToCartView;
    private PhotobookPhotoAdapter<GenericPhoto> photoAdapter;

    /**
     * Mirrors whether the template picker is open, so onSpaceReady can reopen it after
     * restoreState.
     */
    private boolean changeBookTemplateShown;

    /**
     * Walks the pages in order and stops at the first text layer whose non-blank default text is
     * still its current text. It then asks the user to confirm; on refusal it jumps to that page,
     * and either way passes the answer on. Only that first match is reported, and the callback
     * gets true at once when none exists.
     */
    private void checkDefaultTextsChanged(final ToggleListener callback2) {
        for (int spaceIndex=0;spaceIndex<getCustomizeProduct().getSpaces().size();spaceIndex++) {
            Space space=getCustomizeProduct().getSpaces().get(spaceIndex);

            for (Layer layer : space.getLayers(Layer.LayerType.TEXT)) {
                if (StringUtils.isNotBlank(layer.getDefaultText()) && layer.getDefaultText().equals(layer.getText())) {
                    final int capturedSpaceIndex=spaceIndex;
                    DialogUtils.showConfirmDialog(this, getString(R.string.default_text_not_changed), new ConfirmDialogs.Callback() {
                        @Override
                        public void onResult(BaseHelpDialog dialog, boolean confirmed) {
                            if (!confirmed) {
                                goToPage(capturedSpaceIndex);
                            }
                            callback2.onToggle(confirmed);
                        }
                    });
                    // Returning here keeps the final true from firing; the dialog callback
                    // delivers the answer instead.
                    return;
                }
            }
        }
        callback2.onToggle(true);
    }


    private void closeProductOptions() {
        ViewUtils.setVisibleOrGone(false, getProductOptionsLayout());
        onProductOptionsClosed();
    }


    /**
     * Clearing the id keeps onSpaceReady from reloading the drawer preview after the drawer is
     * closed.
     */
    private void closeReplacePhotoDrawer() {
        replacePhotoLayerId = null;
        photoAdapter.clearSelection();
        replacePhotoDrawer.startAnimation(drawerSlideOutAnimation);
        ViewUtils.setVisibleOrGone(false, replacePhotoDrawer);


    }


    private void updateForwardButton() {
        // Values 4 and 0 are View.INVISIBLE and View.VISIBLE: on the last page, e.g. index 9 of
        // 10, the forward button is hidden but still takes its space in the layout.
        ViewUtils.setVisibilityAll(getCurrentPageIndex() == getTotalPages() - 1 ? 4 : 0, forwardButtonLayout);

    }

    /**
     * Reports false while a random fill runs, when no page is shown, or when the page is not full;
     * only a finished, full page gives true.
     */
    private void checkSpaceFull(ToggleListener callback) {
        if (isFillingSpaces || getCustomizeView().getSpace() == null || !getCustomizeView().getSpace().isFull()) {
            callback.onToggle(false);
        } else {
            callback.onToggle(true);
        }
    }

    /**
     * Records the layer as the replace target and looks up the added photo that matches the
     * layer's current photo data, marking it selected in the grid. The preview is always cleared
     * first and reloaded at half the screen width only when a match is found, so a layer without a
     * container shows an empty preview.
     */
    private void loadReplacePhoto(Layer layer) {
        if (layer != null) {
            replacePhotoLayerId = layer.getId();
            GenericPhoto matchingPhoto = null;
            if (layer.getContainer() != null) {
                matchingPhoto = photoAdapter.findPhoto(layer.getContainer().photoData);
                photoAdapter.markSelected(matchingPhoto);
            }
            currentImageView.setImageDrawable(null);
            if (matchingPhoto != null) {
                ImageLoader.load(this, matchingPhoto.getImageUrl(), currentImageView, 0, ViewUtils.getScreenWidth(this) / 2, null);
                return;
            }
        }
    }

    /**
     * Hiding removes the forward button outright, while showing defers to updateForwardButton,
     * which keeps it invisible on the last page.
     */
    private void setSaveAndForwardButtonsVisible(boolean visible) {
        ViewUtils.setVisibleOrGone(visible, saveToCartView);
        if (visible) {
            updateForwardButton();
        } else {
            ViewUtils.setVisibleOrGone(false, forwardButtonLayout);
        }
    }


    // Fills every image layer of every page with a randomly chosen added photo
    private void fillSpacesWithRandomPhotos() {

        // The guard turns repeated calls during a running fill into no-ops; the flag is set on the
        // calling thread before the worker starts.
        if (!isFillingSpaces) {
            isFillingSpaces = true;
            getCustomizeView().clearSelection();
            ViewUtils.startThread(new Runnable() {
                @Override
                public void run() {
                    // acquire is paired with the release in the completion callback, which runs
                    // after the last image layer finishes loading.
                    acquire();
                    // Margins apply on both sides, so the usable area is the container minus twice
                    // the margin, e.g. a 1080 px wide container with a 12 px margin leaves 1056
                    // px.
                    int parentPadding = Math.round(2.0f * getResources().getDimension(R.dimen.customize_product_view_margins));
                    int maxWidth = getCustomizeContainer().getWidth() - parentPadding;
                    int maxHeight = getCustomizeContainer().getHeight() - parentPadding;
                    List<Space> pageList = getCustomizeProduct().getSpaces();
                    int imageLayersCount = 0;
                    for (Space space : pageList) {
                        imageLayersCount += space.getImageLayersCount();
                    }
                    // Counts down once per image layer completion, whether or not loading
                    // succeeded; the callback that reaches zero ends the fill and redraws the
                    // view.
                    final AtomicInteger layerCount = new AtomicInteger(imageLayersCount);
                    OnCompleteListener onLayerLoadFinish = new OnCompleteListener() {
                        @Override
                        public void onComplete(boolean success) {
                            if (layerCount.decrementAndGet() == 0) {
                                isFillingSpaces = false;
                                spacesFilled = true;
                                getCustomizeView().postInvalidate();
                                release();
                            }
                        }
                    };
                    for (Space space : pageList) {
                        // Each page gets its own scale for the available area, which is stored on
                        // the page and passed to every photo placed on it.
                        float globalScale = space.calculateGlobalScale(maxWidth, maxHeight);
                        space.setGlobalScale(globalScale);
                        for (Layer layer : space.getLayers()) {
                            if (layer.getType() == Layer.LayerType.IMAGE) {
                                // Math.random() times the photo count, cast to int, picks an index
                                // from 0 to count minus 1, e.g. 5 photos and 0.93 give 4.65, so
                                // index 4; the same photo may land on several layers.
                                layer.populateLayerWithImage(ActivityCustomizePhotobook.this, getAddedPhotos().get((int) (Math.random() * ((double) getAddedPhotos().size()))), globalScale, onLayerLoadFinish);
                            }
                        }
                    }
                }
            });
        }

    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_customize_photobook;
    }

    @Override
    protected BaseAdapter createOptionsAdapter(List<ProductBuildOption> buildOptions) {
        return new OptionGridAdapter(this, buildOptions, 0, 4, true);
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        // These keys must match the ones read in restoreState.
        outState.putString("REPLACE_PHOTO_LAYER_ID", replacePhotoLayerId);
        outState.putBoolean("IS_DRAWER_REPLACE_PHOTO_SHOWN", replacePhotoDrawer.isShown());
        outState.putBoolean("IS_CHANGE_BOOK_TEMPLATE_SHOWN", changeBookTemplateShown);
    }

    @Override
    protected void onPhotoRemoved(GenericPhoto photo) {
        // Keeps the drawer's photo grid in step with the activity's added photos.
        photoAdapter.getPhotos().remove(photo);
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPhotoSelectionChanged(GenericPhoto photo, boolean success) {
        // The photo is added regardless of the success flag.
        photoAdapter.getPhotos().add(photo);
        photoAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onBuildOptionChosen(final ProductBuildOption option, boolean swiped) {
        boolean showPopup = true;
        String oldTemplateName = getCustomizeProduct().getTemplateName();
        if (oldTemplateName != null) {
            String newTemplateName = option.getName();
            if (oldTemplateName.equalsIgnoreCase(newTemplateName)) {
                closeProductOptions();
                return;
            }
            // Templates whose names match apart from their last two words keep the placed photos
            String reversedOldName = new StringBuilder(oldTemplateName).reverse().toString();
            String reversedNewName = new StringBuilder(newTemplateName).reverse().toString();
            int previousIndex = -1;
            for (int i = 0; i < 2; i++) {
                previousIndex = reversedOldName.indexOf(' ', previousIndex + 1);
            }
            int newIndex = -1;
            for (int j = 0; j < 2; j++) {
                newIndex = reversedNewName.indexOf(' ', newIndex + 1);
            }
            if (previousIndex != -1 && newIndex != -1 && reversedOldName.substring(previousIndex).equalsIgnoreCase(reversedNewName.substring(newIndex))) {
                showPopup = false;
            }
        }
        if (showPopup) {
            DialogUtils.showConfirmDialog(this, getString(R.string.change_template_changes_will_be_lost), new ConfirmDialogs.Callback() {
                @Override
                public void onResult(BaseHelpDialog dialog, boolean confirmed) {
                    // The callback acts on the activity the dialog is attached to, applying the
                    // option with true on confirm or closing the picker on refusal.
                    if (confirmed) {
                        ((ActivityCustomizePhotobook) dialog.getActivity()).applyBuildOption(option, true);
                    } else {
                        ((ActivityCustomizePhotobook) dialog.getActivity()).closeProductOptions();
                    }
                }
            });
            return;
        }
        // The old product is kept before applying, so its image layers can be copied into the new
        // product; if copying fails the user is told and every page is refilled with random
        // photos.
        CustomizeProduct oldCustomizeProduct = getCustomizeProduct();
        applyBuildOption(option, false);
        if (!getCustomizeProduct().copyImageLayersFrom(oldCustomizeProduct)) {
            DialogUtils.showMessage(this, getString(R.string.copy_template_unsuccessful));
            fillSpacesWithRandomPhotos();
        }
    }


    /**
     * May add a text layer to the shown page first; with still no text layers it shows a toast and
     * stops. Otherwise it creates an edit box for each text layer lacking one and focuses the
     * first layer's box with the soft keyboard.
     */
    public void addTextEditors(CustomizeProductView customizeProductView) {
        customizeProductView.getSpace().addTextLayerIfNecessary();
        List<Layer> textLayers = customizeProductView.getTextLayers();
        if (textLayers.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.product_does_not_support_text, Toast.LENGTH_SHORT).show();
            return;
        }
        EditText editTextToFocus = null;
        for (Layer layer : textLayers) {
            if (layer.getEditText() == null) {
                customizeProductView.addEditTextForLayer(layer);
            }
            if (editTextToFocus == null) {
                editTextToFocus = layer.getEditText();
            }
        }
        if (editTextToFocus != null) {
            editTextToFocus.requestFocus();
            ViewUtils.showSoftInput(this, editTextToFocus);
        }
    }

    @Override
    protected void onPhotosArranged(boolean failed) {
        if (failed) {
            DialogUtils.showMessage(this, getString(R.string.problem_downloading_some_photos));
        }
    }

    @Override
    protected boolean onLayerTapped(Layer layer) {
        // Returns true while the text editor is open or when the layer was not added by the user;
        // false only for user-added layers with the editor closed.
        return isTextEditorShown() || !layer.isAddedByUser();
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        replacePhotoLayerId = savedInstanceState.getString("REPLACE_PHOTO_LAYER_ID");
        // The drawer is restored without its slide animation; its preview image is reloaded later
        // in onSpaceReady from the restored layer id.
        ViewUtils.setVisibleOrGone(savedInstanceState.getBoolean("IS_DRAWER_REPLACE_PHOTO_SHOWN"), replacePhotoDrawer);
        changeBookTemplateShown = savedInstanceState.getBoolean("IS_CHANGE_BOOK_TEMPLATE_SHOWN");
    }

    /**
     * A null layer leaves the drawer closed; otherwise the preview is loaded before the slide-in
     * starts.
     */
    public void openReplacePhotoDrawer(Layer layer) {
        if (layer != null) {
            loadReplacePhoto(layer);
            replacePhotoDrawer.startAnimation(drawerSlideInAnimation);
            ViewUtils.setVisibleOrGone(true, replacePhotoDrawer);

        }
    }


    @Override
    protected void setTextEditorShown(boolean shown) {
        ViewUtils.setVisibleOrGone(shown, getTextEditorLayout());
        // The title bar is hidden while the editor shows, and the keyboard is dismissed when it
        // closes.
        setTitleBarVisible(!shown);
        if (!shown) {
            ViewUtils.hideSoftInput(this, getTextEditorLayout());
        }
    }

    @Override
    protected CustomizeProductView.LayerDoubleTapListener createDoubleTapListener() {
        return new LayerPhotoEditor();
    }

    @Override
    protected CustomizeProductView.LayerSingleTapListener createSingleTapListener() {
        return new LayerActionHandler();
    }

    @Override
    public Boolean getStatusBarOverride() {
        // Always returns a boxed false.
        return Boolean.valueOf(false);
    }


    @Override
    protected OnTouchListener createTouchListener() {
        // Null means no extra touch listener for this screen.
        return null;
    }

    @Override
    protected CustomizeProductView.SwipeListener createSwipeListener() {
        return new PhotobookCustomizeListener(this);
    }

    @Override
    protected String getAnalyticsScreenNameFormat() {
        // The %s placeholder receives a value when the screen name is built.
        return "Customize Photobook - %s";
    }


    @Override
    protected void setupPageTitlesSpinner() {
        PageSpinnerAdapter adapter = null;
        if (getProduct().getId() == Constants.ProductIds.layflatPhotobooksId) {
            int editablePageIndex = 0;
            for (Space space : getCustomizeProduct().getSpaces()) {
                if (space.isEditable()) {
                    editablePageIndex++;
                }
            }
            PageLabels labelProvider = new PageLabels(this, editablePageIndex);
            List<Pair<Object, String>> itemsList = new ArrayList<>();
            int pageIndex = 0;
            for (Space space2 : getCustomizeProduct().getSpaces()) {
                if (space2.isEditable()) {
                    itemsList.add(Pair.create(Integer.valueOf(space2.getIndex() - 1), labelProvider.getPageLabel(pageIndex)));
                    pageIndex++;
                }
            }
            adapter = new PageSpinnerAdapter(this, itemsList, true);
        }
        if (adapter != null) {
            getPageTitlesSpinner().setAdapter(adapter);
            if (adapter instanceof PageSpinnerAdapter) {
                // The current page may be missing from the list, such as a non-editable page, in
                // which case -1 leaves the selection alone.
                int position = adapter.getPositionForPage(getCurrentPageIndex());
                if (position != -1) {
                    getPageTitlesSpinner().setSelection(position);
                }
            } else {
                getPageTitlesSpinner().setSelection(getCurrentPageIndex());
            }
            getPageTitlesSpinner().setOnItemSelectedListener(new OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    Object value = adapterView.getItemAtPosition(position);
                    // Only Pair entries whose first value is an Integer page index cause
                    // navigation.
                    if ((value instanceof Pair) && (((Pair) value).first instanceof Integer)) {
                        goToPage(((Integer) ((Pair) value).first).intValue());
                    }
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            ViewUtils.setVisibleOrGone(true, getPageTitlesSpinner());
        }

    }

    /**
     * Empty: this screen does nothing when layers are filled.
     */
    @Override
    protected void onLayersFilled() {
    }


    @Override
    protected void onSpaceShown() {
        // The cast assumes any spinner adapter is a PageSpinnerAdapter, which is the only kind
        // setupPageTitlesSpinner sets.
        PageSpinnerAdapter adapter = (PageSpinnerAdapter) getPageTitlesSpinner().getAdapter();
        if (adapter != null) {
            int position = adapter.getPositionForPage(getCurrentPageIndex());
            if (position != -1) {
                getPageTitlesSpinner().setSelection(position);
            }
        }
        updateForwardButton();
    }


    @Override
    protected void onSpaceReady() {
        // The random fill of all pages runs only when no fill has finished yet, the shown page is
        // empty and it is page 0; any other case fills an empty page with fillLayersWithPhotos and
        // restores the drawer preview and template picker.
        if (spacesFilled || !getCustomizeView().getSpace().isEmpty() || getCurrentPageIndex() != 0) {
            if (getCustomizeView().getSpace().isEmpty()) {
                fillLayersWithPhotos();
            }
            if (replacePhotoLayerId != null) {
                loadReplacePhoto(getCustomizeView().getSpace().getLayerById(replacePhotoLayerId));
            }
            if (changeBookTemplateShown) {
                showProductOptions();
            }
        } else {
            fillSpacesWithRandomPhotos();
        }
        // For a product not opened from a cart item, the first page-supplied text layer with an
        // edit box gets focus once per page; marking the page first stops this repeating on later
        // visits.
        if (getCartItem() == null && !getCustomizeView().getSpace().wasTextAutomaticallyFocused()) {
            List<Layer> layers = getCustomizeView().getTextLayers();
            if (!layers.isEmpty()) {
                for (Layer layer : layers) {
                    if (!layer.isAddedByUser() && layer.getEditText() != null) {
                        getCustomizeView().getSpace().markTextAutomaticallyFocused();
                        final Layer finalLayer = layer;
                        // Posting defers focus and the keyboard until the view has run its pending
                        // work.
                        getCustomizeView().post(new Runnable() {
                            @Override
                            public void run() {
                                finalLayer.getEditText().requestFocus();
                                ViewUtils.showSoftInput(ActivityCustomizePhotobook.this, finalLayer.getEditText());
                            }
                        });
                        return;
                    }
                }
            }
        }

    }


    @Override
    protected void onProductOptionsClosed() {
        // Restores the save and forward buttons, and the page spinner only if one was built.
        changeBookTemplateShown = false;
        setSaveAndForwardButtonsVisible(true);
        if (getPageTitlesSpinner().getAdapter() != null) {
            ViewUtils.setVisibleOrGone(true, getPageTitlesSpinner());
        }
    }


    @Override
    public void showProductOptions() {
        setSaveAndForwardButtonsVisible(false);
        ViewUtils.setVisibleOrGone(false, getPageTitlesSpinner());
        super.showProductOptions();
        // Taken from the layout after super runs, so the flag stays false when no options were
        // shown.
        changeBookTemplateShown = getProductOptionsLayout().isShown();
    }


    @Override
    public void goToNextPage() {
        // Leaving page 0 first exports a design preview; the page then advances whether the export
        // succeeded or not.
        if (getCurrentPageIndex() == 0) {
            exportDesignPreview(new OnCompleteListener() {
                @Override
                public void onComplete(boolean success) {
                    ActivityCustomizePhotobook.super.goToNextPage();
                }
            });
            return;
        }
        super.goToNextPage();
    }

    @Override
    public void onBackPressed() {
        // Back closes the template picker first, then the drawer, and only then falls through to
        // the default behaviour.
        if (getProductOptionsLayout().isShown()) {
            closeProductOptions();
        } else if (replacePhotoDrawer.isShown()) {
            closeReplacePhotoDrawer();
        } else {
            super.onBackPressed();
        }
    }

    public void onClickAddMorePhotos(View view) {
        Analytics.sendEvent(this, new AnalyticsEvent("Customize Photobook Screen Buttons", "Customize Photobook Screen - Add More Photos", "Customize Photobook Screen - Add More Photos", 0L));
        addMorePhotos();
    }

    public void onClickCloseReplacePhotoDrawer(View view) {
        closeReplacePhotoDrawer();
    }

    public void onClickLayout(View view) {
        Analytics.sendEvent(this, new AnalyticsEvent("Customize Photobook Screen Buttons", "Customize Photobook Screen - Change Layout", "Customize Photobook Screen - Change Layout", 0L));
        showProductOptionsIfAvailable();
    }

    public void onClickNext(View view) {
        // Ignored while a random fill runs or the page is not full; from the last editable page it
        // acts as Save to Cart.
        if (!isFillingSpaces && getCustomizeView().getSpace().isFull()) {
            if (!hasNextEditablePage()) {
                onClickSaveToCart(view);
            } else {
                goToNextPage();
            }
        }
    }

    public void onClickReplace(View view) {
        // The drawer must have been opened so replacePhotoLayerId names a layer on the shown page.
        // The layer is resolved before closeReplacePhotoDrawer clears that id, and the view
        // redraws only when loading succeeds.
        getCustomizeView().getSpace().getLayerById(replacePhotoLayerId).populateLayerWithImage(this, photoAdapter.getSelectedPhoto(), getCustomizeView().getGlobalScale(), new OnCompleteListener() {
            @Override
            public void onComplete(boolean success) {
                if (success) {
                    getCustomizeView().postInvalidate();
                }
            }
        });
        closeReplacePhotoDrawer();
    }

    public void onClickSaveToCart(View view) {
        // A page that is not full skips the text check and goes straight to confirmAddOrFinish. A
        // full page must pass the default-text check; if the user refuses, nothing else happens.
        // On page 0 the design preview is exported before confirming, on other pages confirmation
        // follows at once.
        checkSpaceFull(new ToggleListener() {
            @Override
            public void onToggle(boolean isFull) {
                if (isFull) {
                    checkDefaultTextsChanged(new ToggleListener() {
                        @Override
                        public void onToggle(boolean changed) {
                            if (changed) {
                                if (getCurrentPageIndex() != 0) {
                                    confirmAddOrFinish();
                                    return;
                                }
                                exportDesignPreview(new OnCompleteListener() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        confirmAddOrFinish();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    confirmAddOrFinish();
                }
            }
        });
    }


    @Override
    @SuppressLint({"HandlerLeak", "UseSparseArrays"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view, animation and adapter field that other methods use is assigned here, so
        // those methods expect onCreate to have run.
        saveToCartView = findViewById(R.id.textview_save_to_cart);

        forwardButtonLayout = findViewById(R.id.layout_forward_button);
        replacePhotoDrawer = (ViewGroup) findViewById(R.id.drawer_replace_photo);
        drawerSlideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        drawerSlideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
        currentImageView = (MyImageView) findViewById(R.id.imageview_current_image);
        replacePhotoGrid = (GridView) replacePhotoDrawer.findViewById(R.id.gridview_drawer_replace_photo);
        photoAdapter = new PhotobookPhotoAdapter<>(this);
        replacePhotoGrid.setAdapter(photoAdapter);
        replacePhotoGrid.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The grid selection is what onClickReplace later reads through getSelectedPhoto.
                photoAdapter.selectPhoto(position);
            }
        });
    }
}

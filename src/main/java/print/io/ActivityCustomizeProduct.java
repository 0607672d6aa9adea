/*
 * Runs the product customization screen, arranging a tab bar, a horizontal photo strip, an
 * edit-tools panel and a cart or next button around the customize view from the superclass.
 * onCreate binds the views and registers the activity through Layer's static setter as the
 * layer-modified listener; onStart sets it again and onStop clears it. Whenever layers are filled
 * or modified, or a space is shown, refreshPhotos rebuilds the strip from the photo data of the
 * image layers. Ordering passes two callback checks, a full design and then changed default text,
 * before a page-0 preview export and confirmAddOrFinish.
 */
package print.io;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import print.io.beans.GenericPhoto;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.superactivities.SuperActivityCustomize;
import print.io.view.CustomizeProductView;

import unnamed.AnalyticsEvent;
import unnamed.Analytics;
import unnamed.ArrangeDialog;
import unnamed.BaseHelpDialog;
import unnamed.ToggleListener;
import unnamed.ConfirmDialogs;
import unnamed.CustomizeViewFactory;
import unnamed.DialogUtils;
import unnamed.DragTouchListener;
import unnamed.LayerResolutionWarningHandler;
import unnamed.OnCompleteListener;
import unnamed.OptionGridAdapter;
import unnamed.PageSpinnerAdapter;
import unnamed.PhotoAdapter;
import unnamed.StringUtils;
import unnamed.TaggedLogger;
import unnamed.ViewUtils;

@SuppressLint("ClickableViewAccessibility")
public class ActivityCustomizeProduct extends SuperActivityCustomize implements Layer.OnLayersModifiedListener {

	protected static final TaggedLogger logger = new TaggedLogger(ActivityCustomizeProduct.class);

	private View nextButtonLayout;
	private View shoppingCartLayout;
	private TextView infoTextView;
	private View tabBar;
	private TextView textTabView;
	private TextView effectsTabView;
	private TextView layoutTabView;
	private TextView optionsTabView;

	private HListView photosListView;
	private PhotoAdapter<GenericPhoto> photoAdapter;
	private View addMorePhotosButton;
	private View editToolsView;

	/**
	 * Set once the arrange dialog is shown. showAutoArrangeDialog returns early while it is set,
	 * and only onCancel clears it, so the dialog is not offered twice unless it was cancelled.
	 */
	private ArrangeDialog arrangeDialog;
	/**
	 * Set after the first onSpaceReady, so the auto-arrange dialog or tooltip is offered once per
	 * activity instance.
	 */
	private boolean firstResumeDone;

	/**
	 * Stops at the first text layer whose text still equals its non-empty default and hands the
	 * confirm dialog's answer to the callback. If no layer matches, the callback gets true at
	 * once. The callback is called exactly once on either path.
	 */
	private void checkDefaultText(final ToggleListener callback) {
		for (Layer l : getCustomizeView().getSpace().getLayers(Layer.LayerType.TEXT)) {
			if (StringUtils.isNotEmpty(l.getDefaultText())) {
				if (l.getDefaultText().equals(l.getText())) {
					DialogUtils.showConfirmDialog(this, getString(R.string.default_text_not_changed), new ConfirmDialogs.Callback() {

						@Override
						public void onResult(BaseHelpDialog dialog, boolean confirmed) {
							callback.onToggle(confirmed);
						}

					});

					// Returning here keeps the callback from also receiving the true below.
					return;
				}
			}
		}

		callback.onToggle(true);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_customize_product;
	}

	@Override
	protected BaseAdapter createOptionsAdapter(List<ProductBuildOption> options) {
		return new OptionGridAdapter(this, options, 0, 4, false);
	}

	@Override
	protected void onPhotoRemoved(GenericPhoto photo) {
		// photoAdapter is null when photos are not shown in customize, so both photo hooks then do
		// nothing.
		if (photoAdapter != null) {
			photoAdapter.getPhotos().remove(photo);
			photoAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPhotoSelectionChanged(GenericPhoto photo, boolean success) {
		if (photoAdapter != null) {
			// The photo is added whether or not success is true.
			photoAdapter.getPhotos().add(photo);
			photoAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPhotosArranged(boolean showError) {
		if (showError) {
			DialogUtils.showMessage(this, getString(R.string.problem_downloading_some_photos));
		}
	}

	@Override
	protected CustomizeProductView.LayerDoubleTapListener createDoubleTapListener() {
		return new CustomizeViewFactory();
	}

	@Override
	protected CustomizeProductView.LayerSingleTapListener createSingleTapListener() {
		return new LayerResolutionWarningHandler(this);
	}

	@Override
	protected View.OnTouchListener createTouchListener() {
		return new DragTouchListener(this);
	}

	@Override
	protected CustomizeProductView.SwipeListener createSwipeListener() {
		return null;
	}

	@Override
	protected String getAnalyticsScreenNameFormat() {
		return "Customize Product - %s";
	}

	@Override
	protected boolean onLayerTapped(Layer layer) {
		// Returns false while the space is missing or not editable, and true otherwise.
		if (!isEditingEnabled()) {
			return false;
		}

		return true;
	}

	@Override
	protected void setTextEditorShown(final boolean editMode) {
		// The text editor and the tab bar always take opposite states. The photo strip and add
		// button follow the tab bar only when photos are shown in customize; otherwise they keep
		// what onCreate set.
		ViewUtils.setVisibleOrGone(editMode, getTextEditorLayout());

		final boolean notEditMode = !editMode;
		ViewUtils.setVisibleOrGone(notEditMode, tabBar);

		if (getPIOConfig().isShowPhotosInCustomize()) {
			ViewUtils.setVisibleOrGone(notEditMode, photosListView, addMorePhotosButton);
		}

		// The soft keyboard is hidden only when leaving edit mode.
		if (!editMode) {
			ViewUtils.hideSoftInput(this, getTextEditorLayout());
		}
	}

	@Override
	protected void setupPageTitlesSpinner() {
		// Only wall calendars and six-sided products get a page spinner. For other products no
		// adapter is set, and onSpaceShown then skips re-selecting a page.
		PageSpinnerAdapter adapter = null;

		if (getProduct().getId() == Constants.ProductIds.WALL_CALENDARS) {
			adapter = new PageSpinnerAdapter(this, Arrays.asList(getResources().getStringArray(R.array.wall_calendars_page_titles)));
		} else if (getProduct().getId() == Constants.ProductIds.SIX_SIDED) {
			List<String> titles = new ArrayList<String>(6);

			// Side titles run from 1 to 6, while spinner positions run from 0 to 5. Position p
			// passes straight to goToPage(p).
			for (int i = 1; i <= 6; ++i) {
				titles.add(getString(R.string.side_number, i));
			}

			adapter = new PageSpinnerAdapter(this, titles);
		}

		if (adapter != null) {
			getPageTitlesSpinner().setAdapter(adapter);
			// The selection is set before the listener is attached, so this first selection does
			// not trigger goToPage.
			getPageTitlesSpinner().setSelection(getCurrentPageIndex());
			getPageTitlesSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					ActivityCustomizeProduct.this.goToPage(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			ViewUtils.setVisibleOrGone(true, getPageTitlesSpinner());
		}
	}

	@Override
	protected void onLayersFilled() {
		refreshPhotos();
	}

	@Override
	protected void onProductOptionsClosed() {
		clearTabSelection();
	}

	@Override
	protected void onSpaceShown() {
		updateBottomBar();
		refreshPhotos();

		String infoText = null;

		// Phone and tablet cases share one info text. Any other product leaves the info view as
		// the layout defines it.
		if (getProduct().getId() == Constants.ProductIds.PHONE_CASES) {
			infoText = getString(R.string.phone_tablet_customize_info_text);
		} else if (getProduct().getId() == Constants.ProductIds.TABLET_CASES) {
			infoText = getString(R.string.phone_tablet_customize_info_text);
		}

		if (infoText != null) {
			infoTextView.setText(infoText);
			ViewUtils.setVisibleOrGone(true, infoTextView);

			// The margin below the info text shows only when neither photos nor options appear
			// under it. For example, both flags false gives true, and either flag true hides it.
			boolean showBelowInfoTextMargin = (!getPIOConfig().isShowPhotosInCustomize()) && (!getPIOConfig().isShowOptionsInCustomize());
			ViewUtils.setVisibleOrGone(showBelowInfoTextMargin, findViewById(R.id.view_info_text_margin));
		}

		if (getPageTitlesSpinner().getAdapter() != null) {
			getPageTitlesSpinner().setSelection(getCurrentPageIndex());
		}

		// The change-background tool is hidden for products without background support. For the
		// variant-background product it is hidden only when variant 2 is selected.
		if (ViewUtils.supportsBackgroundOption(getProduct().getId())) {
			if (getProduct().getId() == Constants.ProductIds.VARIANT_BACKGROUND && getSelectedVariant() == 2) {
				ViewUtils.setVisibleOrGone(false, findViewById(R.id.edit_tools_change_background));
			}
		} else {
			ViewUtils.setVisibleOrGone(false, findViewById(R.id.edit_tools_change_background));
		}
	}

	public void proceedToCheckout() {
		// Only page 0 exports the design preview before moving on. Checkout continues in the
		// completion callback, so nothing is returned or shown until the export ends.
		if (getCurrentPageIndex() == 0) {
			exportDesignPreview(new OnCompleteListener() {

				@Override
				public void onComplete(boolean refreshLayers) {
					ActivityCustomizeProduct.super.confirmAddOrFinish();
				}

			});

			return;
		}

		super.confirmAddOrFinish();
	}

	/**
	 * On page 0 the design preview is exported and confirmAddOrFinish runs from the completion
	 * callback, ignoring its refreshLayers flag. On any other page it runs at once.
	 */
	public void addToCart() {
		if (getCurrentPageIndex() == 0) {
			exportDesignPreview(new OnCompleteListener() {

				@Override
				public void onComplete(boolean refreshLayers) {
					ActivityCustomizeProduct.super.confirmAddOrFinish();
				}

			});

			return;
		}

		super.confirmAddOrFinish();
	}

	/**
	 * Resets the strip's selection, then adds each image layer's photo in layer order. Layers of
	 * other types, or with no container or no photo data, are skipped.
	 */
	private void refreshPhotos() {
		if (photoAdapter != null) {
			photoAdapter.clearSelection();

			for (final Layer l : getCustomizeView().getSpace().getLayers()) {
				if (l.getType() != Layer.LayerType.IMAGE) {
					continue;
				}

				final LayerImageContainer imageContainer = l.getContainer();

				if (imageContainer == null) {
					continue;
				}

				if (imageContainer.photoData == null) {
					continue;
				}

				photoAdapter.addPhoto(imageContainer.photoData);
			}

			// notifyDataSetChanged has to run on the UI thread. runOnUiThread runs it at once when
			// already there and posts it otherwise.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					photoAdapter.notifyDataSetChanged();					
				}
			});
		}
	}

	private void updateBottomBar() {
		if (isDirectCheckout()) {
			showNextButton();
		} else {
			showShoppingCart();
		}
	}

	private void showShoppingCart() {
		// Badges are brought up to date before the cart layout becomes visible.
		updateCartBadges();
		nextButtonLayout.setVisibility(View.GONE);
		shoppingCartLayout.setVisibility(View.VISIBLE);
	}

	private void showNextButton() {
		nextButtonLayout.setVisibility(View.VISIBLE);
		shoppingCartLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onSpaceReady() {
		// A space reporting empty gets the auto-arrange offer, and any other space gets the
		// tooltip balloon.
		if (!firstResumeDone) {
			if (getCustomizeView().getSpace().isEmpty()) {
				showAutoArrangeDialog();
			} else {
				showTooltipBalloon(true);
			}

			firstResumeDone = true;
		}
	}

	private void clearTabSelection() {
		textTabView.setSelected(false);
		effectsTabView.setSelected(false);
		layoutTabView.setSelected(false);
		optionsTabView.setSelected(false);
	}

	/**
	 * Does nothing while a dialog is pending or no photos were added. A single image layer fills
	 * at once. Two or more layers fill at once when auto-arrange is on, and otherwise get the
	 * dialog. Zero image layers does nothing.
	 */
	private void showAutoArrangeDialog() {
		if ((arrangeDialog != null) || (getAddedPhotos().size() == 0)) {
			return;
		}

		int numImages = getCustomizeView().getSpace().getImageLayersCount();
		if (numImages == 1) {
			fillLayersWithPhotos();
			showTooltipBalloon(true);
		} else if (numImages > 1) {
			if (getPIOConfig().isAutoArrange()) {
				fillLayersWithPhotos();
				showTooltipBalloon(true);
			} else if (isActivityResumed()) {
				arrangeDialog = DialogUtils.showArrangeDialog(this, new ArrangeDialog.ArrangeCallback() {

					@Override
					public void onManualDragAndDrop() {
						// Manual placement only records the event. The layers stay unfilled and
						// arrangeDialog stays set.
						Analytics.sendEvent(ActivityCustomizeProduct.this,
								new AnalyticsEvent("Customization Screen Buttons", "Customize Screen - Manual Drag and Drop", "Customize Screen - Manual Drag and Drop", 0L));
					}

					@Override
					public void onAutoRandomArrange() {
						Analytics.sendEvent(ActivityCustomizeProduct.this,
								new AnalyticsEvent("Customization Screen Buttons", "Customize Screen - Auto Random Arrange", "Customize Screen - Auto Random Arrange", 0L));

						fillLayersWithPhotos();
					}

					@Override
					public void onCancel() {
						arrangeDialog = null;
						showTooltipBalloon(true);
					}

				});
			}
		}
	}

	private void hideLayoutPanel() {
		// isShown also requires every ancestor to be visible, so a panel under a hidden parent is
		// left as it is.
		if (getProductOptionsLayout().isShown()) {
			ViewUtils.setVisibleOrGone(false, getProductOptionsLayout());
		}
	}

	private void hideOptionsPanel() {
		if (editToolsView.isShown()) {
			ViewUtils.setVisibleOrGone(false, editToolsView);
		}
	}

	public void hideAllPanels() {
		clearTabSelection();
		hideLayoutPanel();
		hideOptionsPanel();
	}

	@Override
	public void onBackPressed() {
		// Back closes the edit tools first, then the product options panel, and leaves the screen
		// only when neither is showing.
		if (editToolsView.isShown()) {
			clearTabSelection();
			hideOptionsPanel();
		} else if (getProductOptionsLayout().isShown()) {
			clearTabSelection();
			hideLayoutPanel();
			onProductOptionsClosed();
		} else {
			super.onBackPressed();
		}
	}

	public void onClickRandomize(View view) {
		Analytics.sendEvent(ActivityCustomizeProduct.this, new AnalyticsEvent("Customization Screen Buttons", "Customize Screen - Shuffle", "Customize Screen - Shuffle", 0L));

		clearTabSelection();
		hideLayoutPanel();
		hideOptionsPanel();
		fillLayersWithPhotos();
	}

	public void onClickText(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Customization Screen Buttons", "Customize Screen - Text", "Customize Screen - Text", 0L));

		clearTabSelection();
		hideLayoutPanel();
		hideOptionsPanel();

		// Only the first layer returned by getTextLayers gets focus and selection. With no text
		// layers, a toast is shown instead.
		final List<Layer> textLayers = getCustomizeView().getTextLayers();

		if (!textLayers.isEmpty()) {
			Layer l = textLayers.get(0);
			getCustomizeView().setFocusedTextLayer(l);
			getCustomizeView().setSelectedLayer(l);
			updateAlignmentButtons(l);
			setTextEditorShown(true);
		} else {
			Toast.makeText(getApplicationContext(), R.string.product_does_not_support_text, Toast.LENGTH_SHORT).show();
		}
	}

	public void onClickEffects(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Customization Screen Buttons", "Customize Screen - Effects", "Customize Screen - Effects", 0L));

		clearTabSelection();
		hideLayoutPanel();
		hideOptionsPanel();

		Toast.makeText(getApplicationContext(), R.string.coming_soon, Toast.LENGTH_SHORT).show();
	}

	public void onClickLayout(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Customization Screen Buttons", "Customize Screen - Layout", "Customize Screen - Layout", 0L));

		// Works as a toggle. If the options panel is shown, it closes. Otherwise the tab is marked
		// selected only when showProductOptionsIfAvailable returns true.
		clearTabSelection();

		hideOptionsPanel();

		if (getProductOptionsLayout().isShown()) {
			view.setSelected(false);
			hideLayoutPanel();
			onProductOptionsClosed();
		} else {
			view.setSelected(showProductOptionsIfAvailable());
		}
	}

	public void onClickOptions(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Customization Screen Buttons", "Customize Screen - Options", "Customize Screen - Options", 0L));

		clearTabSelection();
		hideLayoutPanel();

		// The edit tools panel and the tapped tab change together. The layout panel is always
		// closed first.
		if (editToolsView.isShown()) {
			view.setSelected(false);
			editToolsView.setVisibility(View.GONE);
		} else {
			view.setSelected(true);
			editToolsView.setVisibility(View.VISIBLE);
		}
	}

	public void onClickChangeBackground(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Customization Screen Buttons", "Customize Screen - Change Background", "Customize Screen - Change Background", 0L));

		clearTabSelection();
		hideLayoutPanel();
		hideOptionsPanel();

		openBackgroundOptions();
	}

	public void onClickAddMorePhotos(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Customization Screen Buttons", "Customize Screen - Add More Photos", "Customize Screen - Add More Photos", 0L));

		hideAllPanels();
		addMorePhotos();
	}

	public void onClickOrder(View view) {
		clearTabSelection();
		hideLayoutPanel();
		hideOptionsPanel();

		// Each of the two checks reports through a callback. A false from either one ends the
		// order with no further step.
		checkCompleteDesign(new ToggleListener() {

			@Override
			public void onToggle(boolean result) {
				if (result) {
					checkDefaultText(new ToggleListener() {

						@Override
						public void onToggle(boolean result) {
							if (result) {
								if (!isDirectCheckout()) {
									addToCart();
								} else {
									proceedToCheckout();
								}
							}
						}

					});
				}
			}

		});
	}

	@Override
	@SuppressLint({ "HandlerLeak", "UseSparseArrays" })
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Layer.setOnLayersModifiedListener(this);

		nextButtonLayout = findViewById(R.id.layout_next_button);
		shoppingCartLayout = findViewById(R.id.relativelayout_shopping_cart);
		infoTextView = (TextView) findViewById(R.id.textview_info_text);
		tabBar = findViewById(R.id.tab_bar);
		textTabView = (TextView) tabBar.findViewById(R.id.textview_text);
		effectsTabView = (TextView) tabBar.findViewById(R.id.textview_effects);
		layoutTabView = (TextView) tabBar.findViewById(R.id.textview_layout);
		optionsTabView = (TextView) tabBar.findViewById(R.id.textview_options);
		editToolsView = findViewById(R.id.edit_tools);
		addMorePhotosButton = findViewById(R.id.imageview_add_more_photos);

		if (!getPIOConfig().isShowOptionsInCustomize()) {
			// Collapse the tab bar when options are not shown
			LinearLayout.LayoutParams tabBarParams = (LinearLayout.LayoutParams) tabBar.getLayoutParams();
			// LayoutParams heights are in pixels, so the bar keeps a one-pixel height.
			tabBarParams.height = 1;
			tabBar.setLayoutParams(tabBarParams);
		}

		photosListView = (HListView) findViewById(R.id.hlistview_photos);

		if (getPIOConfig().isShowPhotosInCustomize()) {
			// photoAdapter is created only here. Every other use checks it for null, because it
			// stays null when photos are hidden.
			photoAdapter = new PhotoAdapter<GenericPhoto>(this, getCustomizeView());
			photosListView.setAdapter(photoAdapter);
		} else {
			photosListView.setVisibility(View.GONE);
		}

		// The button shows when photos are shown and photo sources are not disabled, or when
		// sources are enabled for this screen. For example, photos hidden with the
		// customize-product flag true still shows it.
		boolean showAddMorePhotos = (getPIOConfig().isShowPhotosInCustomize() && !getPIOConfig().isPhotosourcesDisabled())
				|| getPIOConfig().isPhotoSourcesEnabledInCustomizeProduct();
		ViewUtils.setVisibleOrGone(showAddMorePhotos, addMorePhotosButton);
	}

	@Override
	public void onLayersModified() {
		refreshPhotos();
	}

	@Override
	public void onStart() {
		super.onStart();
		Layer.setOnLayersModifiedListener(this);
	}

	@Override
	public void onStop() {
		// The listener is set again in onStart, so after a stop and restart, layer changes still
		// refresh the photo strip.
		Layer.setOnLayersModifiedListener(null);
		super.onStop();
	}

	/**
	 * The chosen variant is kept as a SKU only, with no variant number on this screen, so no
	 * numbered variant (such as variant 2 of the variant-background product) is ever reported.
	 */
	private int getSelectedVariant() {
		return 0;
	}

	/**
	 * No setting asks for checkout straight from this screen, so the design always goes to the cart.
	 */
	private boolean isDirectCheckout() {
		return false;
	}

	/**
	 * Layers can be touched while the shown space has image or text layers to edit.
	 */
	private boolean isEditingEnabled() {
		return getCustomizeView().getSpace() != null && getCustomizeView().getSpace().isEditable();
	}

	private void checkCompleteDesign(final ToggleListener callback) {
		// A missing space counts as incomplete. The message appears only while resumed, but the
		// callback gets false either way, so an order stops even when no message is seen.
		if ((getCustomizeView().getSpace() != null) && getCustomizeView().getSpace().isFull()) {
			callback.onToggle(true);
		} else {
			if (isActivityResumed()) {
				DialogUtils.showMessage(this, getString(R.string.complete_design));
			}

			callback.onToggle(false);
		}
	}

}

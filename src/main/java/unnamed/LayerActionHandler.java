/*
 * Handles single taps on layers of a photobook customize view. A tap stores the layer id and then
 * shows that layer's resolution warning, or selects the layer and opens an options dialog with
 * edit, replace and add-text actions. handleLayerAction carries out the chosen index, looking the
 * layer up again by the stored id and clearing the selection first. All callbacks cast the hosting
 * activity to ActivityCustomizePhotobook.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import print.io.ActivityCustomizePhotobook;
import print.io.Constants;
import print.io.R;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.piopublic.Dimension;
import print.io.view.CustomizeProductView;

public class LayerActionHandler implements CustomizeProductView.LayerSingleTapListener {
	/**
	 * True while the options dialog is open. It is cleared on cancel or on a selection, and while
	 * it is set a tap does not open another dialog.
	 */
	private boolean dialogShowing = false;
	/**
	 * Id of the most recently tapped layer. Dialog callbacks resolve their layer through it when
	 * they fire, so a later tap retargets them.
	 */
	private String layerId;

	private void showLayerActionsDialog(FragmentActivity activity) {
		dialogShowing = true;

		List<String> headers = new ArrayList<String>(1);
		headers.add(activity.getString(R.string.change_book_template));

		// handleLayerAction treats indexes 0, 1 and 2 as edit, replace and add text, the same
		// order as this list.
		List<String> optionTexts = new ArrayList<String>(3);
		optionTexts.add(activity.getString(R.string.edit_photo));
		optionTexts.add(activity.getString(R.string.replace_photo));
		optionTexts.add(activity.getString(R.string.add_text));

		OptionsDialog<String> dialog = new OptionsDialog<String>();
		dialog.setOptions(headers, optionTexts);
		dialog.setItemViewFactory(new OptionsDialog.ItemViewFactory<String>() {
			@Override
			public View createSeparatorView(LayoutInflater inflater, ViewGroup parent) {
				return inflater.inflate(R.layout.item_dialog_separator, parent, false);
			}

			@Override
			public View createItemView(LayoutInflater inflater, ViewGroup parent, String optionObject) {
				View result = inflater.inflate(R.layout.item_dialog_single_choice_two_columns, parent, false);
				((TextView)result.findViewById(R.id.item_text)).setText(optionObject);

				return result;
			}
		});
		dialog.setListener(new OptionsDialog.Listener<String>() {
			@Override
			public void onCancelled(BaseDialogFragment fragment) {
				// Cancelling also clears the selection that the tap set on the view.
				dialogShowing = false;
				((ActivityCustomizePhotobook)fragment.getActivity()).getCustomizeView().clearSelection();
			}

			@Override
			public void onOptionSelected(BaseDialogFragment fragment, int groupIndex, String optionObject) {
				// The action runs before the dismiss, while the fragment still gives access to the
				// activity.
				handleLayerAction(fragment, groupIndex);
				dialogShowing = false;
				fragment.dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show(activity.getSupportFragmentManager(), OptionsDialog.class.getName());
	}

	private void showResolutionWarnings(final FragmentActivity activity, Layer layer) {
		// The warning uses the layer's minimum required photo width and height.
		DialogUtils.showResolutionWarning(activity, new Dimension(layer.getMinRequiredPhotoWidth(), layer.getMinRequiredPhotoHeight()), new PhotoActionDialog.Listener() {
			public void onClosed(BaseDialogFragment fragment, boolean yes) {}

			public void onKeepPhoto(BaseDialogFragment fragment) {
				CustomizeProductView pv = ((ActivityCustomizePhotobook)fragment.getActivity()).getCustomizeView();
				// Keeping the photo dismisses the warnings on the current layer and redraws the
				// view.
				pv.getSpace().getLayerById(layerId).dismissResolutionWarnings();
				pv.invalidate();
			}

			public void onReplacePhoto(BaseDialogFragment fragment) {
				ActivityCustomizePhotobook a = (ActivityCustomizePhotobook)fragment.getActivity();
				a.openReplacePhotoDrawer(a.getCustomizeView().getSpace().getLayerById(layerId));
			}
		});
	}

	private void handleLayerAction(BaseDialogFragment fragment, int whichAction) {
		final ActivityCustomizePhotobook activity = (ActivityCustomizePhotobook)fragment.getActivity();
		final CustomizeProductView view = activity.getCustomizeView();
		// The lookup uses the stored layerId, so this is the layer from the last tap.
		final Layer layer = view.getSpace().getLayerById(layerId);

		view.clearSelection();

		switch (whichAction) {
			case 0: {
				LayerImageContainer influenceContainer = layer.getContainer();

				// Editing needs an image container; a layer without one does nothing.
				if (influenceContainer == null) { break; }

				// Loads the saved photo file named after the photo's unique id, at half the screen
				// width. For example, a 1080-pixel-wide screen requests 540. The callback then
				// opens the editor.
				ImageLoader.loadBitmap(
						activity,
						ImageStorage.getFilesDir(activity, Constants.Folders.PHOTOS).getAbsolutePath() + File.separatorChar + influenceContainer.photoData.getUniqueId() + ".jpg",
						ViewUtils.getScreenWidth(activity) / 2,
						new BitmapLoadCallback() {
							private Bitmap bitmap;

							@Override
							public void onBitmapLoaded(RecyclableBitmapDrawable bitmapRef) {
								// A null result means no bitmap, so the editor is not opened.
								if (bitmapRef == null) { return; }

								bitmap = bitmapRef.getBitmap();

								// Passes true only when getStatusBarOverride returns
								// Boolean.FALSE; a null or TRUE value passes false.
								ImageEditDialog dialog = new ImageEditDialog(Boolean.valueOf(Boolean.FALSE.equals(activity.getStatusBarOverride())));
								dialog.setEditListener(new ImageEditDialog.EditListener() {
									@Override
									public void onEditSaved(LayerImageContainer newImageContainer) {
										// Copies the edited values into the layer's existing
										// container, then requests a redraw with postInvalidate,
										// which can be called from any thread.
										layer.getContainer().copyFrom(newImageContainer);
										view.postInvalidate();
									}

									@Override
									public void onEditCancelled() {
										// The loaded bitmap is recycled only on cancel, and the
										// highlight is cleared.
										ViewUtils.recycleBitmap(bitmap);

										view.clearHighlight();
									}
								});
								dialog.setImageData(layer, bitmap, bitmapRef.getIndex(), view.getGlobalScale(), false, view.getSelectedColor());
								dialog.show(activity.getSupportFragmentManager(), null);
							}
						});
				break;
			}
			case 1: {
				activity.openReplacePhotoDrawer(layer);
				break;
			}
			case 2: {
				activity.addTextEditors(view);
				break;
			}
			// An index of -1 calls the activity's onClickLayout with no view.
			case -1: {
				activity.onClickLayout(null);
				break;
			}
			default:

		}
	}

	@Override
	public void onLayerSingleTap(CustomizeProductView view, String layerId) {
		this.layerId = layerId; // Save layer ID (to reference when handling layer actions)
		ActivityCustomizePhotobook activity = (ActivityCustomizePhotobook)view.getFragmentActivity();
		Layer layer = view.getSpace().getLayerById(layerId);

		// A layer with a resolution warning shows the warning dialog instead of the available actions
		if (layer.hasResolutionWarning(false)) { showResolutionWarnings(activity, layer); }
		else {
			view.setSelectedLayer(layer);

			// A tap while the dialog is open still updates layerId and the selection but opens no
			// second dialog.
			if (!dialogShowing) { showLayerActionsDialog(activity); }
		}
	}
}

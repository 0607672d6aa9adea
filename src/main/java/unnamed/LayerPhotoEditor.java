/*
 * Opens the image editor for a double-tapped photo layer. onLayerDoubleTap finds the layer and
 * loads its stored photo at half the screen width. The load callback then shows an
 * ImageEditDialog. Its listener either copies the edited container back into the layer and
 * redraws, or recycles the bitmap and clears the highlight. The callback reads the activity, view
 * and layer fields, which every double-tap overwrites.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;

import java.io.File;

import print.io.ActivitySideMenu;
import print.io.Constants;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.view.CustomizeProductView;

public class LayerPhotoEditor implements CustomizeProductView.LayerDoubleTapListener {

	private FragmentActivity activity;
	private CustomizeProductView productView;
	private Layer layer;

	@Override
	public void onLayerDoubleTap(CustomizeProductView view, String layerData) {
		this.productView = view;
		activity = productView.getFragmentActivity();
		layer = productView.getSpace().getLayerById(layerData);
		// A missing layer, or one reporting a resolution warning, opens no editor.
		if(layer==null || layer.hasResolutionWarning(false)) return;
		final LayerImageContainer container = layer.getContainer();
		if(container==null) return;
		// The photo is read from the pictures directory as <uniqueId>.jpg.
		final String imagePath = new StringBuilder(
			ImageStorage.getFilesDir(activity, Constants.Directories.picturesDirectory)
				.getAbsolutePath())
			.append(File.separatorChar)
			.append(container.photoData.getUniqueId())
			.append(".jpg")
			.toString()
		;
		int imageSize = ViewUtils.getScreenWidth(activity) / 2;
		ImageLoader.loadBitmap(activity, imagePath, imageSize, new BitmapLoadCallback() {

			Bitmap bitmap;
			
			@Override
			public void onBitmapLoaded(RecyclableBitmapDrawable holder) {
				if (holder != null) {
					bitmap = holder.getBitmap();
					// Only an ActivitySideMenu whose override is exactly Boolean.FALSE gives true;
					// a null override stays false.
					Boolean statusBar = false;
					if(activity instanceof ActivitySideMenu) {
						Boolean override = ((ActivitySideMenu)activity).getStatusBarOverride();
						statusBar = Boolean.FALSE.equals(override);
					}
					ImageEditDialog imageEditDialog = new ImageEditDialog(statusBar);
					imageEditDialog.setEditListener(new ImageEditDialog.EditListener() {

						@Override
						public void onEditSaved(LayerImageContainer container) {
							layer.getContainer().copyFrom(container);
							productView.postInvalidate();
						}

						@Override
						public void onEditCancelled() {
							// Only the cancel path recycles the bitmap.
							ViewUtils.recycleBitmap(bitmap);
							productView.clearHighlight();
						}
					});
					imageEditDialog.setImageData(layer, bitmap, holder.getIndex(), productView.getGlobalScale(), false, productView.getSelectedColor());
					imageEditDialog.show(activity.getSupportFragmentManager(), null);
				}
			}
		});
	}

}

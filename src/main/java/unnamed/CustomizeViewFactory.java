/*
 * Handles a double tap on a product layer. If the layer's photo is below the minimum required
 * size, it offers to keep or replace the photo; otherwise it opens the image editing dialog for
 * the layer's photo. onLayerDoubleTap stores the tapped view, its activity and the layer in
 * fields, and both helpers read those fields, so each tap overwrites what the previous one set.
 * The editor path loads the stored photo from disk and opens ImageEditDialog. Saving there copies
 * the edited container back into the layer and redraws the view.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;

import java.io.File;

import print.io.ActivityCustomizeProduct;
import print.io.ActivitySideMenu;
import print.io.Constants;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.piopublic.Dimension;
import print.io.view.CustomizeProductView;

public class CustomizeViewFactory implements CustomizeProductView.LayerDoubleTapListener {
    /**
     * Set by each double tap before either helper runs; null until the first tap.
     */
    private FragmentActivity activity;
    private Layer            layer;
    private CustomizeProductView productView;

    /**
     * Keeping the photo clears the layer's warnings and replacing it removes the image. Each
     * choice then redraws the product view so the change shows.
     */
    private void showResolutionWarning() {
        Dimension dimension = new Dimension(layer.getMinRequiredPhotoWidth(), layer.getMinRequiredPhotoHeight());
        PhotoActionDialog.Listener listener = new PhotoActionDialog.Listener() {

            @Override
            public void onKeepPhoto(BaseDialogFragment dialog) {
                layer.dismissResolutionWarnings();
                productView.invalidate();
            }

            @Override
            public void onClosed(BaseDialogFragment dialog, boolean checked) {
            }

            @Override
            public void onReplacePhoto(BaseDialogFragment dialog) {
                layer.removeImage();
                productView.invalidate();
            }
        };
        DialogUtils.showResolutionWarning(activity, dimension, listener);
    }

    private void openImageEditor() {
        LayerImageContainer container = layer.getContainer();
        // The photo file is the pictures directory plus the photo data's unique id with a .jpg
        // extension.
        File   primaryDir = ImageStorage.getFilesDir(productView.getContext(), Constants.Directories.picturesDirectory);
        String imageUrl = primaryDir.getAbsolutePath() + File.separatorChar + container.photoData.getUniqueId() + ".jpg";

        // Limits the decoded bitmap to the screen width in pixels.
        final int maxResolution = ViewUtils.getScreenWidth(productView.getContext());

        ImageLoader.loadBitmap(productView.getContext(), imageUrl, maxResolution, new BitmapLoadCallback() {
            Bitmap bitmap;

            @Override
            public void onBitmapLoaded(RecyclableBitmapDrawable held) {
                // With a null drawable nothing happens and no editor opens.
                if (held != null) {
                    bitmap = held.getBitmap();
                    int bitmapRotation = held.getIndex();

                    // True only when the activity is an ActivitySideMenu whose status bar override
                    // equals FALSE; a null override gives false.
                    Boolean statusBarHidden = false;
                    if (activity instanceof ActivitySideMenu) {
                        statusBarHidden = Boolean.FALSE.equals(((ActivitySideMenu) activity).getStatusBarOverride());
                    }

                    ImageEditDialog dialog = new ImageEditDialog(statusBarHidden);
                    dialog.setEditListener(new ImageEditDialog.EditListener() {

                        @Override
                        public void onEditCancelled() {
                            // Cancelling recycles the loaded bitmap and removes the layer
                            // highlight in the product view.
                            ViewUtils.recycleBitmap(bitmap);
                            productView.clearHighlight();
                        }

                        @Override
                        public void onEditSaved(LayerImageContainer newContainer) {
                            layer.getContainer().copyFrom(newContainer);
                            productView.postInvalidate();
                        }
                    });

                    // The dialog stores a clone of this layer, so this layer changes only when
                    // onEditSaved copies the new container into it.
                    dialog.setImageData(layer, bitmap, bitmapRotation, productView.getGlobalScale(), false, productView.getSelectedColor());
                    dialog.show(productView.getFragmentActivity().getSupportFragmentManager(), null);

                    if (activity instanceof ActivityCustomizeProduct) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ActivityCustomizeProduct) activity).hideAllPanels();
                            }
                        });
                    }

                }
            }
        });

    };

    @Override
    public void onLayerDoubleTap(CustomizeProductView view, String layerId) {
        productView = view;
        activity = productView.getFragmentActivity();
        layer = productView.getSpace().getLayerById(layerId);
        if (layer != null) {

            // A resolution warning takes precedence, and the editor opens only when there is none
            // and the layer has an image container. An unknown layer id does nothing.
            if (layer.hasResolutionWarning(false)) {
                showResolutionWarning();
            } else if (layer.getContainer() != null) {
                openImageEditor();
            }
        }
    }

}

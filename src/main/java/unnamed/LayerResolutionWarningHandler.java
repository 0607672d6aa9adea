/*
 * Shows a low-resolution warning when a tapped layer of the product view needs a larger photo,
 * then keeps or removes the photo according to the user's choice. The tapped view and layer are
 * stored in fields that the dialog callbacks read when they run. Both actions redraw the view, and
 * closing the dialog does nothing.
 */
package unnamed;

import android.support.v4.app.FragmentActivity;

import print.io.beans.producttemplate.Layer;
import print.io.piopublic.Dimension;
import print.io.view.CustomizeProductView;

public class LayerResolutionWarningHandler implements CustomizeProductView.LayerSingleTapListener {

    private FragmentActivity activity;
    private CustomizeProductView productView;
    private Layer layer;

    public LayerResolutionWarningHandler(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayerSingleTap(CustomizeProductView productView, String layerId) {
        this.productView = productView;

        layer = this.productView.getSpace().getLayerById(layerId);

        // Taps on an unknown id or on a layer without a warning do nothing.
        if (layer != null && layer.hasResolutionWarning(false)) {
            // The dialog is given the minimum photo width and height the layer requires.
            Dimension dim = new Dimension(
                    layer.getMinRequiredPhotoWidth(),
                    layer.getMinRequiredPhotoHeight());

            DialogUtils.showResolutionWarning(activity, dim, new PhotoActionDialog.Listener() {

                @Override
                public void onKeepPhoto(BaseDialogFragment pd) {
                    layer.dismissResolutionWarnings();

                    LayerResolutionWarningHandler.this.productView.invalidate();
                }

                @Override
                public void onReplacePhoto(BaseDialogFragment dialog) {
                    layer.removeImage();

                    LayerResolutionWarningHandler.this.productView.invalidate();
                }

                @Override
                public void onClosed(BaseDialogFragment pd, boolean isNoPhoto) {
                }
            });
        }
    }
}
